/*
 * Shows a full-screen popup with two grids of the user's friends: those who can be challenged
 * directly and those who can only be invited. On show it inflates the layout once, fills both
 * grids from MultiplayerManager filtered by the current search text, and attaches to the delegate
 * activity's decor view, retrying later if that fails. Each edit of the search bar normalises the
 * text and rebuilds both grids. A tap in the first grid starts a duel and notifies the delegate; a
 * tap in the second checks the connection and opens a Facebook game request. The delegate must be
 * set before show, and App.isPopUpShowing mirrors whether the popup is on screen.
 */
package com.synotor.trivial.views.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.synotor.trivial.R;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.interfaces.IPopUpDelegate;
import com.synotor.trivial.interfaces.IPopUpView;
import com.synotor.trivial.listas.MultiplayerGridAdapter;
import com.synotor.trivial.objetos.ParseUser;
import com.synotor.trivial.utils.MultiplayerManager;
import com.synotor.trivial.utils.PopUp;
import com.synotor.trivial.utils.TestConnection;
import com.synotor.trivial.utils.Utils;
import com.synotor.trivial.views.extended.WMGrowGridView;
import com.synotor.wmanalytics.WMAnalyticsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PopUpSelectFriendView extends PopupWindow implements View.OnClickListener, IPopUpView, TextWatcher, AdapterView.OnItemClickListener {
	private WMGrowGridView _friendGridView;
	private WMGrowGridView _invitableFriendGridView;
	private IPopUpDelegate _delegate;
	private MultiplayerGridAdapter _currentAdapter;
	private MultiplayerGridAdapter _currentInvitableAdapter;
	/**
	 * Counts delayed show attempts; show resets it to 0 before the first retry.
	 */
	private int retry = 0;
	/**
	 * Guards inflate so the grids, listeners and animation style are set up only once per
	 * instance.
	 */
	private boolean _isInflated = false;
    /**
     * Kept lowercased (English locale) and passed through Utils.removeAccents; an empty value
     * means no filtering.
     */
    private String _searchQuery = "";

	public PopUpSelectFriendView() {
		super();
	}

	public PopUpSelectFriendView(Context context) {
		super(context);
	}

	public PopUpSelectFriendView(View contentView) {
		super(contentView);
	}

	public PopUpSelectFriendView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PopUpSelectFriendView(int width, int height) {
		super(width, height);
	}

	public PopUpSelectFriendView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public PopUpSelectFriendView(View contentView, int width, int height) {
		super(contentView, width, height);
	}

	@SuppressLint("NewApi")
	public PopUpSelectFriendView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public PopUpSelectFriendView(View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
	}

	public PopUpSelectFriendView(Context context, int width, int height, boolean focusable) {
		super(View.inflate(context, R.layout.popup_challenge_a_friend, null), width, height, focusable);
	}

	/**
	 * Content view and full-screen size go to super, so inflate(false) only wires views; focusable
	 * lets the search bar take input.
	 */
	public PopUpSelectFriendView(IPopUpDelegate delegate) {
		super(View.inflate(delegate.getContext(), R.layout.popup_challenge_a_friend, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		_delegate = delegate;
		inflate(false);
	}

	/**
	 * Faz o trabalho de inflar a view e deixar ela pronta para ser exibida
	 * @param setContentView seta a view como o contentView do popup, necessário caso o popup tenha sido inicializado
	 * sem um contentView, no caso do construtor vazio, onde é  exibido o layout por cima da tela.
	 */
	private void inflate(boolean setContentView) {
		if (!_isInflated) {
			if (setContentView) {
				setContentView(View.inflate(_delegate.getActivity(), R.layout.popup_challenge_a_friend, null));
			}
			setAnimationStyle(R.style.popup_animation_style);
			initViews();
			_isInflated = true;
		}
	}

	@Override
	public void setDelegate(IPopUpDelegate delegate) {
		_delegate = delegate;
	}

	@Override
	public void show() {
		// Covers instances built without this layout; setDelegate must have been called first,
		// since inflate reads the delegate's activity.
		if (!_isInflated) {
			inflate(true);
		}
		try {
			Crashlytics.log(getClass().getSimpleName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Grids are rebuilt on every show, so they reflect the manager's current lists and the
		// last search text.
		buildFriendList();
		try {
			showAtLocation(_delegate.getActivity().getWindow().getDecorView(),	Gravity.CENTER, 0, 0);
			update();
			App.isPopUpShowing = true;
		} catch (Exception e) {
			// Starts the delayed retry cycle instead of letting the failure propagate to the
			// caller.
			retry = 0;
			retryShow();
		}
	}

	/**
	 * Each attempt runs 2000 ms later on the calling thread's looper. Trace from retry 0: attempts
	 * run with retry 1, 2, 3 and 4, and after the fourth failure 4 < 4 is false, so at most four
	 * retries happen. Unlike show, a retry does not call update().
	 */
	private void retryShow() {
		retry++;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					showAtLocation(_delegate.getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
					App.isPopUpShowing = true;
				} catch (Exception e) {
					if (retry < 4) {
						retryShow();
					}
				}
			}
		}, 2000);
	}

	/**
	 * The delegate's context must be an Activity because of the cast below.
	 */
	private void initViews() {
        _friendGridView = (WMGrowGridView) getContentView().findViewById(R.id.grid_friends);
        _invitableFriendGridView = (WMGrowGridView) getContentView().findViewById(R.id.grid_invitable_friends);
        final TextView searchBar = (TextView) getContentView().findViewById(R.id.txt_search_friend);
        setListener(R.id.btn_close_popup);
        // The text is cleared before the watcher is added, so this does not trigger a rebuild.
        searchBar.setText("");
        searchBar.setSingleLine(true);
        searchBar.addTextChangedListener(this);

		// One item cell is measured once and its size drives both grids; with AUTO_FIT the column
		// count follows the grid width.
		View v = ((Activity) _delegate.getContext()).getLayoutInflater().inflate(R.layout.item_multiplayer, _friendGridView, false);
		Utils.measureView(_delegate.getContext(), v);
		_friendGridView.rowHeight = v.getMeasuredHeight();
		_friendGridView.setOnItemClickListener(this);
        _friendGridView.setColumnWidth(v.getMeasuredWidth());
		_friendGridView.setNumColumns(GridView.AUTO_FIT);

		_invitableFriendGridView.rowHeight = v.getMeasuredHeight();
		_invitableFriendGridView.setOnItemClickListener(this);
		_invitableFriendGridView.setColumnWidth(v.getMeasuredWidth());
		_invitableFriendGridView.setNumColumns(GridView.AUTO_FIT);
	}

	private void setListener(int resId) {
		View view = getContentView().findViewById(resId);
		if (view != null) {
			view.setOnClickListener(this);
		}
	}

	/**
	 * Each call builds new adapters rather than filtering the old ones. A friend matches when the
	 * normalised name contains the query as a substring, for example query "ana" matches
	 * "Mariana". A null list counts as empty and hides the grid.
	 */
	private void buildFriendList() {
		List<ParseUser> friendList = MultiplayerManager.getUserFriends() ;
		if (friendList == null) {
            friendList = new ArrayList<ParseUser>();
		}

		List<ParseUser> friendToShow = new ArrayList<ParseUser>();

		if (friendList != null && friendList.size() != 0) {

			if (Utils.isEmpty(_searchQuery)) {
				friendToShow = friendList;
			} else {

				for (ParseUser u : friendList) {
					String name = u.name.toLowerCase(Locale.ENGLISH);
					name = Utils.removeAccents(name);
					if (name.contains(_searchQuery)) {
						friendToShow.add(u);
					}
				}
			}

			// Visibility depends on the unfiltered list, so a search with no matches shows an
			// empty grid, not a hidden one.
			_friendGridView.setVisibility(View.VISIBLE);
			_currentAdapter = new MultiplayerGridAdapter(friendToShow, false, Calendar.getInstance());
			_friendGridView.setAdapter(_currentAdapter);
		}
		else
		{
			_friendGridView.setVisibility(View.GONE);
		}
		// The invitable list also controls the txt_header view, which is shown or hidden with its
		// grid.
		friendList = MultiplayerManager.getUserInvitableFriends();
		if (friendList != null && friendList.size() != 0) {
			_invitableFriendGridView.setVisibility(View.VISIBLE);
			getContentView().findViewById(R.id.txt_header).setVisibility(View.VISIBLE);
			friendToShow = new ArrayList<ParseUser>();

			if (friendList != null && friendList.size() != 0) {
				if (Utils.isEmpty(_searchQuery)) {
					friendToShow = friendList;
				} else {

					for (ParseUser u : friendList) {
						String name = u.name.toLowerCase(Locale.ENGLISH);
						name = Utils.removeAccents(name);
						if (name.contains(_searchQuery)) {
							friendToShow.add(u);
						}
					}
				}
			}

			_currentInvitableAdapter = new MultiplayerGridAdapter(friendToShow, false, Calendar.getInstance());
			_invitableFriendGridView.setAdapter(_currentInvitableAdapter);
		}
		else
		{
			_invitableFriendGridView.setVisibility(View.GONE);
			getContentView().findViewById(R.id.txt_header).setVisibility(View.GONE);
		}
	}

	@Override
	public void dismiss() {
		// Clearing the delegate makes later close taps do nothing.
		_delegate = null;
		App.isPopUpShowing = false;
		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		// The close button acts only while a delegate is set, so a second tap after dismissal is
		// ignored.
		if (v.getId() == R.id.btn_close_popup) {
			if (_delegate != null) {
				_delegate.onCloseButton();
				dismiss();
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
        // Normalised the same way as friend names in buildFriendList, so the match ignores case;
        // every keystroke rebuilds both grids.
        _searchQuery = s.toString().toLowerCase(Locale.ENGLISH);
        _searchQuery = Utils.removeAccents(_searchQuery);
        buildFriendList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Grids are told apart by view id; position indexes that grid's latest adapter, which
        // holds the filtered list.
        if (parent.getId() == _friendGridView.getId()) {
            ParseUser selectedFriend = _currentAdapter.getUser(position);
            MultiplayerManager.createDuelWith(selectedFriend);
            if (_delegate != null) {
                _delegate.onOptionChoosen(null, "popup_friend_select");
            }
        }

		else  if (parent.getId() == _invitableFriendGridView.getId()) {

			// With no connection, a one-button popup appears whose button only hides it.
			if(!TestConnection.test())
			{
				PopUp.show(_delegate.getActivity(), PopUp.POPUP_ONE_BUTTON);
				PopUp.setMessage(App.getMyString(R.string.erro_necessario_conexao));
				PopUp.setButtonTextAndListener(App.getMyString(R.string.ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PopUp.hide();
					}
				}, PopUp.BUTTON_ONE);

			}
			else
			{
				// The analytics event is sent before canShow is checked, so it is counted even
				// when no dialog opens.
				WMAnalyticsManager.sendEvent("Multiplayer", "Invite Friends", null);

				if (GameRequestDialog.canShow()) {
					// The request goes to the tapped friend's tempFacebookID, looked up by
					// position in the invitable adapter.
					GameRequestContent gameRequestContent = new GameRequestContent.Builder()
							.setTo(_currentInvitableAdapter.getUser(position).tempFacebookID)
							.setTitle(App.getMyString(R.string.inviteFriends))
							.setMessage(App.getMyString(R.string.inviteFriendsSentence))
							.build();
					GameRequestDialog.show(_delegate.getActivity(),gameRequestContent);
				}
			}

		}
	}


}
