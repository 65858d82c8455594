/*
 * Backs a grid of multiplayer opponents, where one list may mix ParseUser, DuelObj and DuelHistory
 * items. getView recycles rows through a ViewHolder. For each item it resolves the person to show
 * with getUser, the category badge with getCategory and the badge text with getNotificationText,
 * then loads the photo with Universal Image Loader. Duel and history items are matched against
 * MultiplayerManager's friend list by the opponent's id, where the opponent is the player who is
 * not the local user id read at construction. Notification badges compare each item's update date
 * with the last-open time passed in.
 */
package com.synotor.trivial.listas;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.synotor.trivial.R;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.objetos.DuelHistory;
import com.synotor.trivial.objetos.DuelObj;
import com.synotor.trivial.objetos.ParseUser;
import com.synotor.trivial.utils.Constants;
import com.synotor.trivial.utils.GameManager;
import com.synotor.trivial.utils.MultiplayerManager;
import com.synotor.trivial.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MultiplayerGridAdapter extends BaseAdapter {

	List<?> _userList;
	/**
	 * The constructor replaces this with the parsed MultiplayerManager.privateUserId. If that
	 * string is not a whole number, Integer.parseInt throws NumberFormatException and construction
	 * fails.
	 */
	int _selfId = Integer.parseInt(Constants.DEFAULT_USER_ID);
	boolean _showCategories = true;
	boolean _isInvitable = false;
	/**
	 * Reference time for notification badges: only items updated after this time are flagged.
	 */
	Calendar _lastOpen;

	public MultiplayerGridAdapter(List<?> userList, boolean showCategories, Calendar lastOpen) {
		
		super();
		
		_userList = userList;
		_selfId = Integer.parseInt(MultiplayerManager.privateUserId);
		_showCategories = showCategories;
		_lastOpen = lastOpen;
	}
	
	public MultiplayerGridAdapter(List<?> userList, boolean showCategories, boolean isInvitable, Calendar lastOpen) {
		
		this(userList, showCategories, lastOpen);
		_isInvitable = isInvitable;
	}

	/**
	 * Observers are not stored, so notifyDataSetChanged reaches no attached view through this
	 * adapter.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		
	}

	@Override
	public boolean areAllItemsEnabled() {
		
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		
		return true;
	}

	@Override
	public int getCount() {
		
		// A null list counts as zero items instead of throwing.
		return _userList == null ? 0 : _userList.size();
	}

	@Override
	public Object getItem(int position) {
		
		return _userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public boolean hasStableIds() {
		
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		ViewHolder holder;

		// Only a fresh row inflates the layout and looks up its children. A recycled row reuses
		// the ViewHolder kept in its tag.
		if (view == null) {

			view = LayoutInflater.from(App.getContext()).inflate(R.layout.item_multiplayer, parent, false);

			holder = new ViewHolder();

			holder.btn_categoriaAtual = (ImageButton) view.findViewById(R.id.btn_categoriaAtual);
			holder.img_player = (ImageView) view.findViewById(R.id.img_player);
			holder.txt_notification = (TextView) view.findViewById(R.id.txt_notification);
			holder.txt_player_name = (TextView) view.findViewById(R.id.txt_player_name);
			// The category button only displays; making it unclickable stops it from taking the
			// row's touches.
			holder.btn_categoriaAtual.setClickable(false);

			view.setTag(holder);

		} else
			holder = (ViewHolder) view.getTag();

		ParseUser user = getUser(position);

		// A DuelHistory with no friend match and no games yields null. The empty ParseUser lets
		// the field reads below proceed.
		if (user == null)
			user = new ParseUser();
		
		String playerName = user.name;

		// Keep at most the first two words of the name
		try {

			String shortName = "";
			// For example, "Ana Maria Silva" becomes "Ana Maria". A null name makes split throw;
			// the exception is caught and playerName stays null.
			String[] names = playerName.split(" ");

			for (int i = 0; i < names.length && i < 2; i++)
				shortName += (Utils.isEmpty(shortName) ? "" : " ") + names[i];

			playerName = shortName;

		} catch (Exception e) {
			e.printStackTrace();
		}

		holder.txt_player_name.setText(playerName);

		// The button is hidden with INVISIBLE rather than GONE, so the row layout stays the same
		// whatever the flag is.
		if (!_showCategories)
			holder.btn_categoriaAtual.setVisibility(View.INVISIBLE);
		else {

			holder.btn_categoriaAtual.setVisibility(View.VISIBLE);
			// Returns -1 for items that are not duels, or whose category cannot be parsed.
			int category = getCategory(position);
			holder.btn_categoriaAtual.setBackgroundResource(GameManager.getBackgroundForCategory(category));
			holder.btn_categoriaAtual.setImageResource(GameManager.getImageForCategory(category));
		}

		String notifications = getNotificationText(getItem(position));

		// Visibility is set in both branches because a recycled row keeps its previous badge
		// state.
		if (Utils.isEmpty(notifications))
			holder.txt_notification.setVisibility(View.INVISIBLE);
		else {

			holder.txt_notification.setVisibility(View.VISIBLE);
			holder.txt_notification.setText(notifications);
		}

		int defaulImgResId = App.getMyDrawable("img_default_user");

		// The default avatar shows while loading, on failure, and for an empty URI. Images are
		// cached in memory and on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(defaulImgResId).showImageOnFail(defaulImgResId)
				.showImageOnLoading(defaulImgResId).imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true).cacheOnDisk(true).build();

		if (!Utils.isEmpty(user.photoUrl)) {

			// Values starting with "http" load over the network; any other value is treated as the
			// name of a bundled avatar drawable.
			if (user.photoUrl.startsWith("http")) {

				int width = App.getMyResources().getDimensionPixelSize(R.dimen.image_height_medium);
				int height = App.getMyResources().getDimensionPixelSize(R.dimen.image_height_medium);
				holder.img_player.setBackgroundColor(Color.TRANSPARENT);
				// A "?type=large" suffix is swapped for an explicit size. For example, with
				// image_height_medium at 96 px it becomes "?width=96&height=96". URLs without that
				// suffix pass through unchanged.
				ImageLoader.getInstance().displayImage(user.photoUrl.replace("?type=large", "?width="+ width +"&height="+ height), holder.img_player, options);
			} else {
				
				holder.img_player.setBackgroundResource(R.drawable.circle_cat_acumulado);
				// Maps a name such as "icnMultiplayerAvatar3" to the drawable
				// "icn_multiplayer_avatar_3" and loads it by resource id. getIdentifier returns 0
				// when no drawable has that name.
				ImageLoader.getInstance().displayImage("drawable://" + App.getContext().getResources().getIdentifier(user.photoUrl.replace("icnMultiplayerAvatar", "icn_multiplayer_avatar_"), "drawable", App.getContext().getPackageName()), holder.img_player, options);
			}
		} else {
			holder.img_player.setBackgroundColor(Color.TRANSPARENT);
			ImageLoader.getInstance().displayImage("drawable://" + defaulImgResId, holder.img_player, options);
		}

		// The row is made unclickable and unfocusable, and its children are blocked from taking
		// focus, so the grid's own item click handling gets the touch.
		view.setClickable(false);
		view.setFocusable(false);
		view.setFocusableInTouchMode(false);
		((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		return view;
	}

	@Override
	public int getItemViewType(int position) {
		
		// There is a single view type, so any recycled row can be reused at any position.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		
		return 1;
	}

	@Override
	public boolean isEmpty() {
		
		return _userList == null || _userList.size() == 0;
	}

	/**
	 * Resolves the person shown at a position by passing the item to the type-based overload.
	 */
	public ParseUser getUser(int position) {

		return getUser(getItem(position));
	}

	/**
	 * A ParseUser item is returned as is. For a duel or a history, the method finds the opponent,
	 * which is the player whose id differs from the local id. Null or any other type gives null.
	 */
	public ParseUser getUser(Object obj) {

		ParseUser user = null;

		if (obj != null) {

			if (obj instanceof ParseUser)
				user = (ParseUser) obj;
			else if (obj instanceof DuelObj) {

				DuelObj temp = ((DuelObj) obj);
				
				// If neither player has the local id, player1 is taken as the opponent.
				long playerId = temp.player1.playerID == _selfId ? temp.player2.playerID : temp.player1.playerID;
				user = temp.player1.playerID == _selfId ? temp.player2 : temp.player1;

				// When a friend has the same id, that friend entry replaces the duel's player
				// object. A null friend list is treated as empty.
				ArrayList<ParseUser> friends = MultiplayerManager.getUserFriends();
				
				if (friends == null)
					friends = new ArrayList<ParseUser>();
				
				for (ParseUser player : friends) 
					if (player.playerID == playerId) {

						user = player;
						break;
					}
			} else if (obj instanceof DuelHistory) {

				DuelHistory lastGame = (DuelHistory) obj;
				long pLastAdv = lastGame.player1ID == _selfId ? lastGame.player2ID : lastGame.player1ID;

				ArrayList<ParseUser> friends = MultiplayerManager.getUserFriends();
				
				if (friends == null)
					friends = new ArrayList<ParseUser>();

				for (ParseUser player : friends) 
					if (player.playerID == pLastAdv) {

						user = player;
						break;
					}

				// With no friend match, the method falls back to the opponent in the first game.
				// With no games, the result stays null.
				if (user == null && lastGame.games.size() > 0) {

					DuelObj temp = lastGame.games.get(0);
					user = temp.player1.playerID == _selfId ? temp.player2 : temp.player1;
				}
			}
		}

		return user;
	}

	/**
	 * Parses the "category" string from a duel's values, so "3" gives 3. Any exception, or a
	 * non-duel item, leaves -1.
	 */
	private int getCategory(int position) {

		int category = -1;
		Object obj = getItem(position);

		if (obj != null) {

			if (obj instanceof DuelObj) {

				DuelObj duel = (DuelObj) obj;

				try {
					category = Integer.parseInt(duel.values.getString("category"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return category;
	}

	/**
	 * Builds the badge text. Users get an empty string, and a duel updated after the last open
	 * gets "!". A history gets the count of its leading recent games.
	 */
	private String getNotificationText(Object obj) {

		String notification = "";

		if (obj != null) {

			if (obj instanceof ParseUser)
				notification = "";
			else if (obj instanceof DuelObj) {

				DuelObj temp = ((DuelObj) obj);

				if (temp.updatedate.after(_lastOpen))
					notification = "!";
			} else if (obj instanceof DuelHistory) {

				DuelHistory temp = ((DuelHistory) obj);
				int count = 0;

				// Count the leading games updated since the last open
				for (DuelObj duel : temp.games) 
					if (duel.updatedate.after(_lastOpen))
						count++;
					else
						break;

				// Counting stops at the first older game, so games dated newer, newer, older,
				// newer give "2". A count of zero leaves the text empty.
				if (count > 0)
					notification = "" + count;
			}
		}
		
		return notification;
	}

	/**
	 * Holds a row's child views in the row tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {

		public ImageButton btn_categoriaAtual;
		public TextView txt_player_name;
		public ImageView img_player;
		public TextView txt_notification;
	}
}
