/*
 * Shows a popup that searches for a random multiplayer opponent and flips between two avatar image
 * views while the request runs. show() places the window and calls finalViewSetup(), which asks
 * MultiplayerManager for a random duel, with this object as the callback, and starts flipView().
 * receivedDuels(DuelObj) only stores the duel in _duel. flipView() checks that field after each
 * flip and, once at least three flips have run, shows the opponent's name and accepts the duel two
 * seconds later. The fetch and accept results come back through duelsNotReceivedDueTo and
 * duelAcceptedSuccessful, which report to the delegate or show an error popup whose button closes
 * everything.
 */
package com.synotor.trivial.views.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.synotor.trivial.R;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.interfaces.IPopUpDelegate;
import com.synotor.trivial.interfaces.IPopUpView;
import com.synotor.trivial.interfaces.MultiplayerAcceptProtocol;
import com.synotor.trivial.interfaces.MultiplayerObjectDelegate;
import com.synotor.trivial.interfaces.MultiplayerSendDuelProtocol;
import com.synotor.trivial.objetos.DuelObj;
import com.synotor.trivial.utils.MultiplayerManager;
import com.synotor.trivial.utils.PopUp;
import com.synotor.trivial.utils.Utils;
import com.synotor.trivial.views.animation.FlipAnimation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class PopUpRandomView extends PopupWindow implements OnClickListener, IPopUpView, MultiplayerObjectDelegate, MultiplayerAcceptProtocol {

	/**
	 * Index of the avatar chosen last, always from 1 to 5; changeRandomImage uses it to avoid
	 * showing the same picture twice in a row.
	 */
	private int _randomImgIndex = 1;
	private Random randomGenerator;

	// --- Behavior vars ---
	private int _rotationCount = 0;
	/**
	 * Set by the fetch callback and read by flipView. dismiss() clears it, and so does the accept
	 * runnable, so the duel is accepted at most once.
	 */
	private DuelObj _duel = null;

	// --- External vars ---
	private IPopUpDelegate _delegate;
	private boolean _isInflated = false;
	
	/**
	 * Counts delayed show attempts; show() resets it before the first retry.
	 */
	private int retry = 0;

	// ---------------
	// Constructors
	// ---------------

	public PopUpRandomView() {
		super();
	}

	public PopUpRandomView(Context context) {
		super(context);
	}

	public PopUpRandomView(View contentView) {
		super(contentView);
	}

	public PopUpRandomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PopUpRandomView(int width, int height) {
		super(width, height);
	}

	public PopUpRandomView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public PopUpRandomView(View contentView, int width, int height) {
		super(contentView, width, height);
	}

	@SuppressLint("NewApi")
	public PopUpRandomView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public PopUpRandomView(View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
	}

	public PopUpRandomView(Context context, int width, int height, boolean focusable) {
		super(View.inflate(context, R.layout.popup_random_opponent, null), width, height, focusable);
	}

	public PopUpRandomView(IPopUpDelegate delegate) {
		// The delegate supplies the context before the field is set. inflate(false) runs initViews
		// on the content view that super provides and does not need _delegate.
		super(View.inflate(delegate.getContext(), R.layout.popup_random_opponent, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		
		inflate(false);
		_delegate = delegate;
	}

	// ---------------
	// Inflate
	// ---------------

	private void inflate(boolean setContentView) {
		
		if (!_isInflated) {
			
			// inflate(true) reads _delegate.getActivity(), so an instance built with any other
			// constructor needs setDelegate before show().
			if (setContentView)
				setContentView(View.inflate(_delegate.getActivity(), R.layout.popup_random_opponent, null));
			
			setAnimationStyle(R.style.popup_animation_style);
	 
			// call initViews to init the rest of the layout
			initViews();
	
			_isInflated = true;
		}
	}

	@Override
	public void setDelegate(IPopUpDelegate delegate) {
		_delegate = delegate;
	}

	// ---------------
	// Public methods
	// ---------------

	/**
	 * Shows popup window.
	 * Inflates if needed and configures views by setting the initial state.
	 */
	@Override
	public void show() {

		if (!_isInflated)
			inflate(true);

		try {
			Crashlytics.log(this.getClass().getSimpleName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			showAtLocation(_delegate.getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			update();
			// The opponent request and the flip loop start only after the window is placed; if
			// placement throws, the retry path runs them instead.
			finalViewSetup();
			App.isPopUpShowing = true;
		} catch (Exception e) {
			retry = 0;
			retryShow();
		}
	}
	
	private void retryShow() {
		// Each attempt runs 2000 ms after the last failure. Because show() resets retry, at most
		// four delayed attempts (retry 1 to 4) run before the loop stops silently.
		retry++;
		
		// The Handler binds to the calling thread's looper, so this must run on a looper thread
		// such as the UI thread.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				try {
					showAtLocation(_delegate.getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
					finalViewSetup();
					App.isPopUpShowing = true;
				}
				catch (Exception e) {
					if (retry < 4)
						retryShow();
				}
			}
		}, 2000);
	}

	// ---------------
	// Private methods
	// ---------------

	/**
	 * Initialize layout stuff
	 */
	private void initViews() {

		// set listener on close button
		setListener(R.id.btn_close_popup);

		// opponent name stays hidden until an opponent is found
		getContentView().findViewById(R.id.txt_random_opponent_name).setVisibility(View.INVISIBLE);

		// pick a random avatar image
		if (randomGenerator == null)
			randomGenerator = new Random(System.currentTimeMillis());

		// nextInt(5) returns 0 to 4, so the index runs from 1 to 5, matching the avatar drawable
		// names.
		_randomImgIndex = randomGenerator.nextInt(5) + 1;

		ImageView viewFace = (ImageView) getContentView().findViewById(R.id.img_random_opponent_face);

		viewFace.setImageResource(App.getMyDrawable("icn_multiplayer_avatar_" + _randomImgIndex));
		// Loads a second, different avatar onto the hidden view, so the first flip reveals a new
		// face.
		changeRandomImage();
	}

	private void setListener(int obj_id) {
		View btn = getContentView().findViewById(obj_id);
		if (btn != null)
			btn.setOnClickListener(this);
	}

	private void finalViewSetup() {

		// request a random opponent
		MultiplayerManager.getRandomWithDelegate(this);

		// animate, animate, animate!!!
		flipView();
	}

	private void changeRandomImage() {
		if (randomGenerator == null)
			randomGenerator = new Random(System.currentTimeMillis());

		int tempIndex = _randomImgIndex;
		// Draws again until the index differs from the current one; each draw repeats with a
		// chance of 1 in 5. Example: current 3, draws 3 and then 5, so 5 is used.
		while (tempIndex == _randomImgIndex)
			tempIndex = randomGenerator.nextInt(5) + 1;

		_randomImgIndex = tempIndex;

		int drawableId = App.getMyDrawable("icn_multiplayer_avatar_" + _randomImgIndex);

		ImageView viewFace = (ImageView) getContentView().findViewById(R.id.img_random_opponent_face);
		ImageView viewBack = (ImageView) getContentView().findViewById(R.id.img_random_opponent_back);

		// The new image goes to whichever view is hidden, which is the one the next flip will
		// reveal.
		if (viewFace.getVisibility() == View.INVISIBLE)
			viewFace.setImageResource(drawableId);
		else
			viewBack.setImageResource(drawableId);
	}

	private void flipView() {

		// check for qualifying conditions
		if (_rotationCount >= 3 && _duel != null) {

			// stop animating
			stopAnimating();

			// get name from PLAYER 1
			TextView playerNameLbl = (TextView) getContentView().findViewById(R.id.txt_random_opponent_name);
			playerNameLbl.setVisibility(View.VISIBLE);
			playerNameLbl.setText(_duel.player1.name);

			// hide random label
			getContentView().findViewById(R.id.txt_random_opponent).setVisibility(View.INVISIBLE);
			
			// if empty, change player image
			if (Utils.isEmpty(_duel.player1.photoUrl))
				_duel.player1.photoUrl = "icnMultiplayerAvatar" + _randomImgIndex;

			// wait two seconds and... go on
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				public void run() {
					// _duel is checked again because dismiss() can clear it during the two-second
					// wait. Clearing it after the call keeps the duel from being accepted twice.
					if (_duel != null) {
						MultiplayerManager.acceptWorldChallengeWithCompletionDelegate(_duel, PopUpRandomView.this);
						_duel = null;
					}
				}
			}, 2000);
		}
		
		// no condition met, keep animating
		else {
			
			// Counted before the animation starts, so the check above sees the number of flips
			// begun.
			_rotationCount++;

			View rootLayout = getContentView().findViewById(R.id.rl_random_opponent);

			View viewFace = getContentView().findViewById(R.id.img_random_opponent_face);
			View viewBack = getContentView().findViewById(R.id.img_random_opponent_back);

			FlipAnimation flipAnimation = null;

			// The visibility test sets the direction, so the flip always goes from the visible
			// view to the hidden one.
			if (viewFace.getVisibility() == View.INVISIBLE)
				flipAnimation = new FlipAnimation(viewBack, viewFace);
			else
				flipAnimation = new FlipAnimation(viewFace, viewBack);

			flipAnimation.setDuration(500);
			// Each cycle is a 1000 ms pause followed by a 500 ms flip.
			flipAnimation.setStartOffset(1000);
			flipAnimation.setRepeatCount(0);

			flipAnimation.setAnimationListener(new AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {

					changeRandomImage();

					// Calling flipView again from the end listener keeps the loop running one flip
					// at a time and checks the stop condition again each time.
					flipView();
				}
			});
			rootLayout.startAnimation(flipAnimation);
		}
	}

	private void stopAnimating() {
		try {
			// Clears any animation set on the content root view; exceptions are only printed.
			getContentView().clearAnimation();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void dismiss() {

		stopAnimating();
		// With _duel null, a pending accept runnable skips its work; with _delegate null, later
		// multiplayer callbacks do not reach the delegate.
		_duel = null;
		_delegate = null;
		App.isPopUpShowing = false;

		super.dismiss();
	}

	// ---------------
	// Click / Touch
	// ---------------

	@Override
	public void onClick(View v) {

		int obj_id = v.getId();

		switch (obj_id) {

		case R.id.btn_close_popup:

			// With no delegate, the close button does nothing and the popup stays open.
			if (_delegate != null) {
				_delegate.onCloseButton();
				dismiss();
			}
			break;
		}
	}

	// ---------------
	// Multiplayer delegate methods
	// ---------------

	@Override public void receivedDuels(HashMap<MultiplayerManager.MultiplayerReturnType, ArrayList<DuelObj>> duels) { }

	@Override
	public void receivedDuels(DuelObj duel) {
		// Only stored here; flipView picks it up at the end of the current flip.
		_duel = duel;
	}

	@Override
	public void duelsNotReceivedDueTo(MultiplayerSendDuelProtocol.MultiplayerSendErrors erro) {

		// The error popup needs a live context; without one the failure is dropped and the flip
		// loop keeps running.
		if (_delegate != null && _delegate.getContext() != null) {

			PopUp.show(_delegate.getContext(), PopUp.POPUP_ONE_BUTTON);
			PopUp.setButtonTextAndListener(App.getMyString(R.string.erro_geral), new OnClickListener() {
				@Override
				public void onClick(View v) {
					PopUp.hide();
					// Closing the error popup also notifies the delegate and closes this popup.
					stopAnimating();
					if (_delegate != null)
						_delegate.onCloseButton();
					dismiss();
				}
			}, PopUp.BUTTON_ONE);
		}
	}

	@Override
	public void duelAcceptedSuccessful(boolean success, MultiplayerAcceptProtocol.MultiplayerAcceptedErrors erro) {

		// On success the delegate is notified; this method does not close the popup.
		if (success) {
			if (_delegate != null)
				_delegate.onOptionChoosen(null, "popup_random_select");
		}
		else if (_delegate != null && _delegate.getContext() != null) {

			// Handled the same way as a failed fetch: a one-button error popup whose button closes
			// both popups.
			PopUp.show(_delegate.getContext(), PopUp.POPUP_ONE_BUTTON);
			PopUp.setButtonTextAndListener(App.getMyString(R.string.erro_geral), new OnClickListener() {
				@Override
				public void onClick(View v) {
					PopUp.hide();
					stopAnimating();
					if (_delegate != null)
						_delegate.onCloseButton();
					dismiss();
				}
			}, PopUp.BUTTON_ONE);
		}
	}
}
