/*
 * Shows a leaderboard screen with a friends list and a global list for one category and one
 * ranking type, either total points or best game. onCreate restores the saved category and type
 * from App.DB. It then loads the ranking at once when no Facebook id is stored; otherwise it first
 * fetches Facebook friends, opening a session if the token is missing or expired, and the friends
 * callback calls getRanking. getRanking starts a RankingTask, which sends the request in the
 * background and parses the reply into its own lists; onPostExecute swaps those lists into the
 * activity and calls buildRanking to inflate the rows. The category popup, the type buttons and
 * the expand rows all lead back to getRanking or buildFriendsRanking, and systemTime marks the
 * latest task so only its result is applied.
 */
package com.synotor.trivial;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.widget.LoginButton;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.classes.SuperActivity;
import com.synotor.trivial.interfaces.IFacebookLoginDelegate;
import com.synotor.trivial.interfaces.IPopUpDelegate;
import com.synotor.trivial.interfaces.ISyncTaskDelegate;
import com.synotor.trivial.listas.RankingListItem;
import com.synotor.trivial.objetos.User;
import com.synotor.trivial.task.LoginTask;
import com.synotor.trivial.task.SyncUserTask;
import com.synotor.trivial.utils.Constants;
import com.synotor.trivial.utils.ExternalAccess;
import com.synotor.trivial.utils.FacebookManager;
import com.synotor.trivial.utils.GameManager;
import com.synotor.trivial.utils.PopUp;
import com.synotor.trivial.utils.Stats;
import com.synotor.trivial.utils.TestConnection;
import com.synotor.trivial.utils.Utils;
import com.synotor.trivial.views.WMQuickActionView;
import com.synotor.trivial.views.popup.PopUpCategoryView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingActivity extends SuperActivity implements View.OnClickListener, IPopUpDelegate, ISyncTaskDelegate, IFacebookLoginDelegate {

	/**
	 * Task now loading; getRanking cancels and replaces it, and onDestroy cancels it and closes
	 * its dialog.
	 */
	private RankingTask rt;
	/**
	 * Stamp given to the newest RankingTask; a task whose own time differs discards its results in
	 * onPostExecute.
	 */
	private long systemTime;
	/**
	 * Category picker; set to null when it is closed, when an option is chosen, or when the screen
	 * is destroyed.
	 */
	private PopUpCategoryView _popup; 
	/**
	 * Facebook friends; null until onFacebookFriendsResult runs, which replaces a null reply with
	 * an empty array.
	 */
	private JSONArray friendArray = null;
	
	/**
	 * Becomes true after the first layout pass of the root; getRanking uses it to choose between
	 * showing its no-connection popup now or on the next layout pass.
	 */
	private boolean isLoaded = false;
	
	/**
	 * Ids set on the inflated expand rows so onClick can route them: 101 expands the friends list
	 * in place, 102 asks the server for the next global page.
	 */
	@IdRes private static final int ID_EXPANDABLE_VIEW = 101;
	@IdRes private static final int ID_EXPANDABLE_VIEW_GLOBAL = 102;

	/**
	 * Type codes sent as "idr" and stored under "RankingSelecionado": "1" ranks by total points,
	 * "2" by best game.
	 */
	private static final String RANKING_POINTS = "1";
	private static final String RANKING_BEST_GAME = "2";

	/**
	 * -10 means the category has not been read yet; initVars only loads the stored category while
	 * this value is still set.
	 */
	private int _currentCategory = -10;
	private String _currentRankingType = RANKING_POINTS;
	/**
	 * Kept across buildRanking calls so that a reload leaves the friends list expanded or
	 * collapsed as it was.
	 */
	private boolean _isFriendsExpanded = false;
	
	/**
	 * Player positions from the last reply; a row is marked as the player when its RankingPosition
	 * equals RankingFriendsPosition in the friends list or RankingPosition in the global list.
	 */
	private User _currentUser = new User();
	
	/**
	 * Total holds every ranked friend; Top and Rest are the rows shown above and below the expand
	 * row while the list is collapsed.
	 */
	private ArrayList<User> rankingFriendsTotal = new ArrayList<User>();
	private ArrayList<User> rankingFriendsTop = new ArrayList<User>();
	private ArrayList<User> rankingFriendsRest = new ArrayList<User>();
	/**
	 * Global rows shown above and below the load-more row.
	 */
	private ArrayList<User> rankingGlobalTop = new ArrayList<User>();
	private ArrayList<User> rankingGlobalRest = new ArrayList<User>();
	/**
	 * Page sent as "idpag"; only the global expand row increments it.
	 */
	private int _currentPage = 0;
	/**
	 * Taken from "TotalUsers"; buildRanking adds a load-more row while the global top list holds
	 * fewer users than this.
	 */
	private int _totalUsersOnRanking = 0;
	
	/**
	 * Row image size in pixels, measured once from the category button's height; -1 means it has
	 * not been measured yet.
	 */
	private int _imageSize = -1;
	
	private FacebookManager _facebookManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ranking);

		//Detecta quando o root layout esta carregado e realiza alteracoes apenas neste momento.
		LinearLayout layout = (LinearLayout) findViewById(R.id.ll_root_ranking);
		ViewTreeObserver vto = layout.getViewTreeObserver(); 
		// The listener removes itself on its first call, so isLoaded is set once, after the root
		// has a real layout.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		    @Override 
		    public void onGlobalLayout() { 
		    	findViewById(R.id.ll_root_ranking).getViewTreeObserver().removeOnGlobalLayoutListener(this);
				isLoaded = true;
		    } 
		});
		
		// Created before any load so that openSession and getFriends below have a manager to use.
		_facebookManager = new FacebookManager(this);
		_facebookManager.onCreate();
		
		// initVars must run first: it sets _currentCategory and _currentRankingType, which the
		// next three calls read.
		initVars();
		setListeners();
		setCategoryColors();
		setButtonSelection();

		// With no stored Facebook id the ranking loads without friends; otherwise friends come
		// first and onFacebookFriendsResult then calls getRanking, and after openSession the
		// outcome arrives in onFacebookLoginResult.
		if (Utils.isEmptyDB(App.DB().getValue("idFacebook"))) {
			getRanking();
		} else {
			AccessToken token = AccessToken.getCurrentAccessToken();
			if (token != null && !token.isExpired()) {
				getFriends();
			} else {
				_facebookManager.openSession(this);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Attached again on every resume, using whatever category is current.
		WMQuickActionView.showQuickActionForView(this, findViewById(R.id.ll_categoriaAtual), _currentCategory, "category_quick_action_view", R.layout.quickaction_category_item, R.string.choose_category);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes results on so the Facebook login flow can finish.
		_facebookManager.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroy(){
		// Errors from dismiss are printed and ignored so that the rest of the teardown still runs.
		if(_popup != null && _popup.isShowing()) {
			try {
				_popup.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		_popup = null;
		// A ranking still loading is cancelled and its dialog closed with the screen.
		if (rt != null) {
			rt.cancel(true);
			rt.hideProgressDialog();
		}
		super.onDestroy();
		// The manager is set to null here; buildFriendsRanking creates a new one if it needs a
		// login button later.
		_facebookManager.onDestroy();
		_facebookManager = null;
	}

	/**************************************************************************
	 * INIT AND SETTUP LOGIC
	 **************************************************************************/

	private void initVars() {
		// Both keys are read in one call. Each empty one gets a default, category "-2" or
		// RANKING_POINTS, and all defaults are written back in one insertValues call; on a first
		// launch that stores fields ["RankingCategoriaSelecionada","RankingSelecionado"] with
		// values ["-2","1"].
		Bundle bundle = App.DB().getValues(new String[]{"RankingCategoriaSelecionada", "RankingSelecionado"});
		ArrayList<String> fields = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();

		if (_currentCategory == -10) {
			String cat = bundle.getString("RankingCategoriaSelecionada");
			if (Utils.isEmptyDB(cat)) {
				cat = "-2";
				fields.add("RankingCategoriaSelecionada");
				values.add(cat);
			}
			// parseInt throws NumberFormatException if the stored category is not numeric.
			_currentCategory = Integer.parseInt(cat);
		}

		_currentRankingType = bundle.getString("RankingSelecionado");
		if (Utils.isEmptyDB(_currentRankingType)) {
			_currentRankingType = RANKING_POINTS;
			fields.add("RankingSelecionado");
			values.add(_currentRankingType);
		}

		if (fields.size() > 0) {
			App.DB().insertValues(fields.toArray(new String[fields.size()]), values.toArray(new String[values.size()]));
		}
	}

	private void setListeners() {
		// The button itself does not take clicks, so taps on it reach ll_categoriaAtual, which
		// opens the picker.
		findViewById(R.id.btn_categoriaAtual).setClickable(false);
		findViewById(R.id.ll_categoriaAtual).setOnClickListener(this);
		findViewById(R.id.btn_gamecenter).setOnClickListener(this);
		findViewById(R.id.btn_rankingSerie).setOnClickListener(this);
		findViewById(R.id.btn_rankingPontos).setOnClickListener(this);
	}

	private void setCategoryColors() {
		int bgId = GameManager.getBackgroundForCategory(_currentCategory);
		int iconId = GameManager.getImageForCategory(_currentCategory);
		String categoryTitle = GameManager.getTitleForCategory(_currentCategory);
		ImageButton categoryView = (ImageButton) findViewById(R.id.btn_categoriaAtual);
		categoryView.setBackgroundResource(bgId);
		categoryView.setImageResource(iconId);
		((TextView) findViewById(R.id.txt_tituloCategoria)).setText(categoryTitle);
	}

	protected void setButtonSelection() {
		// The active type's button is shown pressed and disabled and the other one enabled, so
		// only a switch to the other type can be tapped.
		boolean isRankingPoints = _currentRankingType.equals(RANKING_POINTS);
		View btn_rankingPoints = findViewById(R.id.btn_rankingPontos);
		btn_rankingPoints.setPressed(isRankingPoints);
		btn_rankingPoints.setEnabled(!isRankingPoints);
		View btn_rankingBestGame = findViewById(R.id.btn_rankingSerie);
		btn_rankingBestGame.setPressed(!isRankingPoints);
		btn_rankingBestGame.setEnabled(isRankingPoints);
	}

	/**
	 * Puts the stored Facebook id first, unquoted, followed by each friend id in single quotes,
	 * separated by commas; own id "10" with friends "20" and "30" gives "10,'20','30'". Friends
	 * are added only when the own id is not empty and friendArray is set, and a friend entry that
	 * fails to read is skipped.
	 */
	private String getFacebookFriendsString(){
		String ret = ""+App.DB().getValue("idFacebook");
		
		if ( !Utils.isEmptyDB(ret) && friendArray != null ) {
			for (int i = 0 ; i < friendArray.length() ; i++ ) {
				try {
					JSONObject user = friendArray.getJSONObject(i);
					ret +=  (ret.equals("")?"":",") + "'" +user.optString("id") + "'" ;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**************************************************************************
	 * USER INTERACTION LOGIC
	 **************************************************************************/

	private void doButtonSelectCategory() {
		// Any open picker is closed before a new one is shown, so only one is ever visible; the
		// choice comes back through onOptionChoosen.
		if(_popup != null && _popup.isShowing()) {
			try {
				_popup.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		_popup = new PopUpCategoryView(this, true);
		_popup.show();
	}

	@SuppressWarnings("deprecation")
	public void doButtonChangeRankingType(View v) {
		// Only a change to the other type counts; tapping the active type changes nothing and
		// sends no request.
		if (v != null) {
			boolean didChange = false;

			if (v.getId() == R.id.btn_rankingPontos && !_currentRankingType.equals(RANKING_POINTS)) {
				_currentRankingType = RANKING_POINTS;
				didChange = true;

			} else if (v.getId() == R.id.btn_rankingSerie && !_currentRankingType.equals(RANKING_BEST_GAME)) {
				_currentRankingType = RANKING_BEST_GAME;
				didChange = true;
			}

			if (didChange) {
				// The value comes first and the key second, as in the category call in
				// onOptionChoosen.
				App.DB().insertValue(_currentRankingType, "RankingSelecionado");
				setButtonSelection();
				getRanking();
			}
		}
	}

	public void doButtonShowLeaderboard(View v) {
	}

	/**************************************************************************
	 * LOAD RANKING LOGIC
	 **************************************************************************/

	private void buildFriendsRanking(boolean shouldExpand) {
		// The state is saved so that a later buildRanking redraws the list the same way.
		_isFriendsExpanded = shouldExpand;
		LinearLayout ll_friends = (LinearLayout) findViewById(R.id.ll_ranking);
		ll_friends.removeAllViews();

		
		// With no friends, a Facebook login button is shown only when no Facebook id is stored;
		// otherwise the list is left empty.
		if(rankingFriendsTotal.size() == 0) {
			if (Utils.isEmptyDB(App.DB().getValue("idFacebook"))) {
				View.inflate(this, R.layout.item_ranking_facebook_button, ll_friends);
				try {
					// onDestroy may have set the manager to null, so a new one is created and
					// started before the button is attached.
					if(_facebookManager == null){
						_facebookManager = new FacebookManager(this);
						_facebookManager.onCreate();
					}
					_facebookManager.setLoginButton((LoginButton) ll_friends.findViewById(R.id.btn_loginFacebook));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if(_isFriendsExpanded) {
			// Expanded shows every friend in order, with no expand row.
			for (User user : rankingFriendsTotal) {
				View.inflate(this, R.layout.item_ranking, ll_friends);

				// inflate with a root attaches the new row as the last child, which is why the
				// last child is the row that was just added.
				RankingListItem cli = ((RankingListItem)ll_friends.getChildAt(ll_friends.getChildCount() - 1));
				cli.setListItem(user, _currentCategory, _imageSize);
				
				if (user.RankingPosition == _currentUser.RankingFriendsPosition) {
					cli.setItsMe(true);
				}
			}
		} else {
			// Collapsed shows Top, then an expand row if Top is shorter than Total, then Rest.
			// With 12 friends, a Top of 3 and a Rest of 3, that gives 3 rows, the expand row and 3
			// rows; tapping the expand row redraws all 12.
			for (User user : rankingFriendsTop) {
				View.inflate(this, R.layout.item_ranking, ll_friends);

				RankingListItem cli = ((RankingListItem)ll_friends.getChildAt(ll_friends.getChildCount() - 1));
				cli.setListItem(user, _currentCategory, _imageSize);
				
				if (user.RankingPosition == _currentUser.RankingFriendsPosition) {
					cli.setItsMe(true);
				}
			}

			if (rankingFriendsTop.size() < rankingFriendsTotal.size()) {
				View.inflate(this, R.layout.item_ranking_expand, ll_friends);

				View viewExpand = ll_friends.getChildAt(ll_friends.getChildCount() - 1);
				viewExpand.setId(ID_EXPANDABLE_VIEW);
				viewExpand.setOnClickListener(this);
			}

			if (rankingFriendsRest.size() > 0) {
				for (User user : rankingFriendsRest) {
					View.inflate(this, R.layout.item_ranking, ll_friends);

					RankingListItem cli = ((RankingListItem)ll_friends.getChildAt(ll_friends.getChildCount() - 1));
					cli.setListItem(user, _currentCategory, _imageSize);
					
					if (user.RankingPosition == _currentUser.RankingFriendsPosition) {
						cli.setItsMe(true);
					}
				}
			}
		}
	}

	protected synchronized void buildRanking() {
		// Measured on the first build only; every later build reuses the stored size.
		if (_imageSize == -1) {
			_imageSize = findViewById(R.id.btn_categoriaAtual).getHeight();
		}

		LinearLayout ll_global = (LinearLayout) findViewById(R.id.ll_rankingTodos);
		ll_global.removeAllViews();

		// The friends list is redrawn too, keeping its expand state.
		buildFriendsRanking(_isFriendsExpanded);
		for (User user : rankingGlobalTop) {
			View.inflate(this, R.layout.item_ranking, ll_global);
			
			RankingListItem cli = ((RankingListItem)ll_global.getChildAt(ll_global.getChildCount() - 1));
			cli.setListItem(user, _currentCategory, _imageSize);
			
			if (user.RankingPosition == _currentUser.RankingPosition) {
				cli.setItsMe(true);
			}
		}

		// With a TotalUsers of 500 and 10 rows in the top list, a load-more row is added; tapping
		// it increments _currentPage and calls getRanking.
		if (rankingGlobalTop.size() < _totalUsersOnRanking) {
			View.inflate(this, R.layout.item_ranking_expand, ll_global);

			View viewExpand = ll_global.getChildAt(ll_global.getChildCount() - 1);
			viewExpand.setId(ID_EXPANDABLE_VIEW_GLOBAL);
			viewExpand.setOnClickListener(this);
		}
		
		if (rankingGlobalRest.size() > 0) {
			for (User user : rankingGlobalRest) {
				View.inflate(this, R.layout.item_ranking, ll_global);
				
				RankingListItem cli = ((RankingListItem)ll_global.getChildAt(ll_global.getChildCount() - 1));
				cli.setListItem(user, _currentCategory, _imageSize);
				
				if (user.RankingPosition == _currentUser.RankingPosition) {
					cli.setItsMe(true);
				}
			}
		}
	}

	protected void getRanking() {
		// When there is a connection, every list and _currentUser are cleared before the new task
		// starts, so a failed or empty reply shows empty lists and not old rows.
		if ( TestConnection.test()) {
			rankingFriendsTotal = new ArrayList<User>();
			rankingFriendsTop = new ArrayList<User>();
			rankingFriendsRest = new ArrayList<User>();
			rankingGlobalTop = new ArrayList<User>();
			rankingGlobalRest = new ArrayList<User>();
			_currentUser = new User();

			// A cancelled AsyncTask does not run onPostExecute; its onCancelled closes its dialog.
			if (rt != null) {
				try {
					rt.cancel(true);
					rt = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The new stamp also makes any older task that is still running drop its results.
			systemTime = System.currentTimeMillis();
			rt = new RankingTask(systemTime);
			rt.execute();
		} else {
			
			// Without a connection, the popup is shown now if the root has been laid out;
			// otherwise it waits for the next layout pass of the decor view, and that listener
			// removes itself after one use.
			if(isLoaded){
				PopUp.show(this, PopUp.POPUP_ONE_BUTTON);
				PopUp.setMessage(getString(R.string.erro_necessario_conexao));
				PopUp.setButtonTextAndListener(getString(R.string.ok), new View.OnClickListener() { @Override public void onClick(View v) { PopUp.hide(); }}, PopUp.BUTTON_ONE);
			} else {
				getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
						PopUp.show(RankingActivity.this, PopUp.POPUP_ONE_BUTTON);
						PopUp.setMessage(getString(R.string.erro_necessario_conexao));
						PopUp.setButtonTextAndListener(getString(R.string.ok), new View.OnClickListener() { @Override public void onClick(View v) { PopUp.hide(); }}, PopUp.BUTTON_ONE);
					}
				});
			}
		}
	}

	/**************************************************************************
	 * INTERFACE LOGIC
	 **************************************************************************/

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.ll_categoriaAtual:
				doButtonSelectCategory();
				break;

			case R.id.btn_gamecenter:
				doButtonShowLeaderboard(v);
				break;

			case R.id.btn_rankingPontos:
			case R.id.btn_rankingSerie:
				doButtonChangeRankingType(v);
				break;

			// Redraws the friends list in place, with no request.
			case ID_EXPANDABLE_VIEW:
				buildFriendsRanking(true);
				break;

			// Asks the server for the next global page.
			case ID_EXPANDABLE_VIEW_GLOBAL:
				_currentPage++;
				getRanking();
				break;
			}
		}
	}

	/**************************************************************************
	 * HANDLE MENU SELECTION
	 **************************************************************************/
	@Override
	public void onCloseButton() {
		_popup = null;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void onOptionChoosen(String option, String field) {
		// Only the "popup_category" field is handled. The option is parsed as an int, and picking
		// the category already shown just closes the popup.
		if (field.equals("popup_category")) {
			Integer selectedCategory = Integer.parseInt(option);
			if (_currentCategory != selectedCategory) {
				_currentCategory = selectedCategory;
				// The choice is saved so the next launch opens on this category through initVars.
				App.DB().insertValue(_currentCategory + "", "RankingCategoriaSelecionada");
				setCategoryColors();
				getRanking();
			}

			if (_popup != null) {
				try {
					_popup.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			_popup = null;
		}
	}
	
	/**************************************************************************
	 * FACEBOOK LOGIC
	 **************************************************************************/
	@Override
	public void onFacebookLoginResult(boolean success) {
		if (success) {
			//verificar se ja existe um id de facebook
			if (Utils.isEmptyDB(App.DB().getValue("idFacebook"))) {
				Profile user = Profile.getCurrentProfile();
				LoginTask loginTask = new LoginTask(this);
				loginTask.execute("", "", user.getId(), user);
			} else {
				getFriends();
			}
		} else {
			// A failed login only shows the general error popup and does not load the ranking.
			PopUp.show(this, PopUp.POPUP_ONE_BUTTON);
			PopUp.setMessage(getString(R.string.erro_geral));
			PopUp.setButtonTextAndListener(getString(R.string.ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopUp.hide();
				}
			}, PopUp.BUTTON_ONE);
		}
	}

	@Override
	public void onFacebookFriendsResult(JSONArray users) {
		// A null reply becomes an empty array, so the request still runs and just carries no
		// friend ids.
		if (users != null) {
			friendArray = users;
		} else {
			friendArray = new JSONArray();
		}

		getRanking();
	}

	private void getFriends() {
		_facebookManager.getFriends();
	}
	
	/**
	 * Success and payload are ignored: friends are fetched after either outcome.
	 */
	@Override
	public void onTaskFinished(boolean success, JSONObject jObject) {
		getFriends();
	}

	/**************************************************************************
	 * GET RANKING LOGIC
	 **************************************************************************/

	protected class RankingTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * Compared with systemTime to tell whether this task is still the latest.
		 */
		final long time;

		ProgressDialog pd;
		
		ArrayList<User> usersFriends;
		ArrayList<User> usersFriendsTop;
		ArrayList<User> usersFriendsRest;
		ArrayList<User> usersGlobalTop;
		ArrayList<User> usersGlobalRest;
		
		User loadingUser;

		public RankingTask(final long time) {
			super();
			this.time = time;

			usersFriends = new ArrayList<User>();
			usersFriendsTop = new ArrayList<User>();
			usersFriendsRest = new ArrayList<User>();
			usersGlobalTop = new ArrayList<User>();
			usersGlobalRest = new ArrayList<User>();
			loadingUser = new User();
		}

		private void showProgressDialog() {
			// After hideProgressDialog, pd is always null, so each call builds a new dialog;
			// cancelling it with back cancels the task.
			hideProgressDialog();

			try {

				if (pd == null) {
					pd = new ProgressDialog(RankingActivity.this);
				}

				pd.setIndeterminate(true);
				pd.setCancelable(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						RankingTask.this.cancel(true);
					}
				});
				pd.setMessage(App.getMyString(R.string.a_carregar));

				pd.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void hideProgressDialog() {
			if (pd != null) {
				try {
					pd.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			pd = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showProgressDialog();
		}

		/**
		 * Each element becomes a User. An element with any of the five keys missing, or with an ID
		 * or Posicao that is not an int, is skipped while the others are kept; a null or empty
		 * array adds nothing.
		 */
		private void fillArray(JSONArray jsonArray, ArrayList<User> array) {
			if (jsonArray != null && jsonArray.length() > 0) {

				int jsonLength = jsonArray.length();
				for (int i = 0; i < jsonLength; i++) {
					try {
						JSONObject jsonObject = jsonArray.getJSONObject(i);

						User newUser = new User();
						newUser.ID = jsonObject.getInt("ID");
						newUser.RankingPosition = jsonObject.getInt("Posicao");
						newUser.Name = jsonObject.getString("Nome");
						newUser.Points = jsonObject.getString("Pontos");
						newUser.Photo = jsonObject.getString("Foto");
						
						array.add(newUser);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			//User id
			String idid = App.DB().getValue("idUtilizador");
			// With no stored user id, DEFAULT_USER_ID is sent and the stats sync is skipped.
			if (Utils.isEmptyDB(idid)) {
				idid = Constants.DEFAULT_USER_ID;
			}

			//Sync user
			if (!idid.equals(Constants.DEFAULT_USER_ID)) {
				new SyncUserTask().syncUserStats();
			}

			// Fields and values pair by index: idid user id, idr type, idaf friend id string, idc
			// category, idpa the player's total or best-game points depending on the type, idpag
			// page.
			String[] fields = { "idid", "idr", "idaf", "idc", "idpa", "idpag" };
			
			String currentPoints;
			if (_currentRankingType.equals(RANKING_POINTS)) {
				currentPoints = Stats.getPointTotal(_currentCategory);
			}else {
				currentPoints = Stats.getGamePointRecord(_currentCategory);
			}
			
			String[] values = { idid, _currentRankingType, getFacebookFriendsString(), _currentCategory + "", currentPoints, _currentPage + "" };	
			JSONArray temp = ExternalAccess.downloadData("getRanking", fields, values);
			
			// Only the first element of the reply is read; a null or empty reply leaves every list
			// empty, and the task still returns 0.
			if (temp != null && temp.length() > 0) {
				
				try {
					JSONObject dataObject = temp.getJSONObject(0);
					
					if (dataObject != null) {
						
						// The user block has its own try, so a bad or missing "Utilizador" (or a
						// non-numeric id or position) leaves loadingUser at its defaults while the
						// lists are still read.
						try {
							JSONObject user = dataObject.getJSONObject("Utilizador");
							if (user != null) {
								loadingUser.RankingFriendsPosition = Integer.parseInt(Stats.setToZero(user.getString("PosicaoAmigos")));
								loadingUser.RankingPosition = user.getInt("PosicaoGlobal");
								loadingUser.Points = user.getString("Pontos");
								loadingUser.ID = Integer.parseInt(user.getString("ID"));
								loadingUser.Name = user.getString("Nome");
								loadingUser.Photo = user.getString("Foto");
							}
						} catch (JSONException | NumberFormatException e) {
							e.printStackTrace();
						}
						
						// A missing key from here on throws a JSONException that the outer catch
						// takes, so the lists filled before it keep their rows and the later ones
						// stay empty.
						_totalUsersOnRanking = dataObject.getInt("TotalUsers");

						// This local variable shadows the activity's friendArray; it holds the
						// server's ranked friends, not the Facebook reply.
						JSONArray friendArray = dataObject.getJSONArray("Amigos");
						fillArray(friendArray, usersFriends);
						
						JSONObject friendRankingObject = dataObject.getJSONObject("AmigosTopAndRest");
						JSONObject globalRankingObject = dataObject.getJSONObject("Global");
						
						JSONArray friendTopArray = friendRankingObject.getJSONArray("Top");
						fillArray(friendTopArray, usersFriendsTop);
						
						JSONArray friendRestArray = friendRankingObject.getJSONArray("Resto");
						fillArray(friendRestArray, usersFriendsRest);
	
						JSONArray globalTopArray = globalRankingObject.getJSONArray("Top");
						fillArray(globalTopArray, usersGlobalTop);
						
						JSONArray globalRestArray = globalRankingObject.getJSONArray("Resto");
						fillArray(globalRestArray, usersGlobalRest);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}			
			}
			
			return 0;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			hideProgressDialog();
		}

		@Override
		protected void onPostExecute(Integer res) {

			// Only the latest task applies its lists. For example, task A is stamped 1000 and task
			// B sets systemTime to 1500; if A finishes late, 1000 does not match and only its
			// dialog is closed.
			if (time == systemTime) {
				rankingFriendsRest = usersFriendsRest;
				rankingFriendsTop = usersFriendsTop;
				rankingFriendsTotal = usersFriends;
				
				rankingGlobalRest = usersGlobalRest;
				rankingGlobalTop = usersGlobalTop;
				
				_currentUser = loadingUser;

				buildRanking();
			}
			
			hideProgressDialog();
		}

	}

}
