/*
 * Runs the main menu. Each resume refreshes the point total, the Facebook prompt, the unlock
 * button and the multiplayer notification badge from stored state, and menu taps lead to game
 * modes or other screens. The chosen game mode is written to the database under
 * ModoJogoSelecionado before doButtonNewGame or the multiplayer screen is reached. Callbacks from
 * LoginTask, in-app purchases and Facebook login re-run the same refresh methods. On the first
 * launch where the marker is unset, checkStats clamps stored records and then records
 * pref_did_check_stats.
 */
package com.synotor.trivial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Profile;
import com.facebook.login.widget.LoginButton;
import com.kskkbys.rate.RateThisApp;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.classes.SuperActivity;
import com.synotor.trivial.interfaces.IFacebookLoginDelegate;
import com.synotor.trivial.interfaces.ISyncTaskDelegate;
import com.synotor.trivial.interfaces.OnInAppListener;
import com.synotor.trivial.task.LoginTask;
import com.synotor.trivial.utils.FacebookManager;
import com.synotor.trivial.utils.InApp;
import com.synotor.trivial.utils.MultiplayerManager;
import com.synotor.trivial.utils.PopUp;
import com.synotor.trivial.utils.Stats;
import com.synotor.trivial.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainScreenActivity extends SuperActivity implements View.OnClickListener, ISyncTaskDelegate, OnInAppListener, IFacebookLoginDelegate {

	// Facebook Manager
	FacebookManager _facebookManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecra_principal);

		Utils.setMainImageSize(R.id.img_logoApp, this);
		setListeners();
		
		_facebookManager = new FacebookManager(this);
		_facebookManager.onCreate((LoginButton)findViewById(R.id.btn_loginFacebook));
		
		// Runs once per creation, while the view refreshes sit in onResume so that returning from
		// login, purchase or multiplayer screens updates them.
		checkStats();
	}

	@Override
	protected void onResume() {
		super.onResume();
	
		setUpLogin();
		checkInApps();
		checkMultiplayerNotifications();
		
		// The shared flag is consumed before showing, so the rate prompt is considered at most
		// once per setting. RateThisApp.onStart records the launch before showRateDialogIfNeeded
		// decides whether to show the dialog.
		if (App.shouldShowRateApp) {
			App.shouldShowRateApp = false;
			RateThisApp.onStart(this);
			RateThisApp.showRateDialogIfNeeded(this);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    _facebookManager.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		_facebookManager.onDestroy();
		_facebookManager = null;
	}

	private void setListeners() {
		// These buttons are made non-clickable so they do not consume touches themselves. The
		// listeners below are registered on other views, such as the rl_ containers.
		findViewById(R.id.btn_desbloquear).setClickable(false);
		findViewById(R.id.btn_modo_classico).setClickable(false);
		findViewById(R.id.btn_notification).setClickable(false);
		findViewById(R.id.btn_modo_duelo).setClickable(false);

		findViewById(R.id.btn_login_facebook).setOnClickListener(this);
		findViewById(R.id.btn_novoJogo).setOnClickListener(this);
		findViewById(R.id.rl_btn_modo_classico).setOnClickListener(this);
		findViewById(R.id.rl_btn_multiplayer_mode).setOnClickListener(this);
		findViewById(R.id.btn_ranking).setOnClickListener(this);
		findViewById(R.id.btn_estatisticas).setOnClickListener(this);
		findViewById(R.id.btn_outrasApps).setOnClickListener(this);
		findViewById(R.id.btn_definicoes).setOnClickListener(this);
	}
	
	// One-time clamp of the stored records to their maximum values
	private void checkStats() {
		try {
			String value = "";
			
			// The marker is written in the same insertValues batch as the clamped values, so an
			// exception before the write leaves it unset and the check runs again on the next
			// creation.
			if (Utils.isEmptyDB(App.DB().getValue("pref_did_check_stats"))) {
				ArrayList<String> arrFields = new ArrayList<String>();
				ArrayList<String> arrValues = new ArrayList<String>();
				arrFields.add("pref_did_check_stats");
				arrValues.add("1");
				ArrayList<String> arrFieldsSelectedValues = new ArrayList<String>();
				
				// Five keys are collected per category so that every stored record is read in a
				// single getValues call.
				for (int i : Stats.CATEGORIES) {
					arrFieldsSelectedValues.add("MelhorSerie" + i);
					arrFieldsSelectedValues.add("MelhorSerieTemp" + i);					
					arrFieldsSelectedValues.add("RecordPontosJogo" + i);
					arrFieldsSelectedValues.add("RecordPontosPergunta" + i);
					arrFieldsSelectedValues.add("RecordPontosPerguntaTemp" + i);
				}
				
				Bundle checkValues = App.DB().getValues(arrFieldsSelectedValues.toArray(new String[arrFieldsSelectedValues.size()]));
				
				for (int i : Stats.CATEGORIES) {
					value = checkValues.getString("MelhorSerie"+i);
					if (!Utils.isEmptyDB(value)) {
						// Best series values use a limit of 10. Game points use 4310 and question
						// points use 830. Only keys with a stored value are added, so empty
						// records stay untouched.
						value = Stats.checkMaxValue(value, 10, true) + "";
						arrFields.add("MelhorSerie"+i);	
						arrValues.add(value);	
					}
					
					value = checkValues.getString("MelhorSerieTemp"+i);
					if (!Utils.isEmptyDB(value)) {
						value = Stats.checkMaxValue(value, 10, true) + "";
						arrFields.add("MelhorSerieTemp"+i);	
						arrValues.add(value);	
					}
					
					value = checkValues.getString("RecordPontosJogo"+i);
					if (!Utils.isEmptyDB(value)) {
						value = Stats.checkMaxValue(value, 4310, true) + "";
						arrFields.add("RecordPontosJogo"+i);	
						arrValues.add(value);	
					}
					
					value = checkValues.getString("RecordPontosPergunta"+i);
					if (!Utils.isEmptyDB(value)) {
						value = Stats.checkMaxValue(value, 830, true) + "";
						arrFields.add("RecordPontosPergunta"+i);	
						arrValues.add(value);	
					}
					
					value = checkValues.getString("RecordPontosPerguntaTemp"+i);
					if (!Utils.isEmptyDB(value)) {
						value = Stats.checkMaxValue(value, 830, true) + "";
						arrFields.add("RecordPontosPerguntaTemp"+i);	
						arrValues.add(value);	
					}
				}
				
				// arrFields and arrValues are always appended in pairs starting with the marker,
				// so index n of one matches index n of the other.
				App.DB().insertValues(arrFields.toArray(new String[arrFields.size()]), arrValues.toArray(new String[arrValues.size()]));
			}
		} catch (Exception e) {
			// The failure is only logged, and the marker stays unwritten.
			e.printStackTrace();
		}
	}
	
	public void setUpLogin() {
		((TextView)findViewById(R.id.txt_pontos)).setText(Utils.formatPoints(Stats.getPointTotal()));

		// Check if has Facebook ID
		boolean hasFacebook = !Utils.isEmptyDB(App.DB().getValue("idFacebook"));
		// The Facebook prompt row is hidden once a Facebook id is stored.
		findViewById(R.id.rl_facebook).setVisibility((hasFacebook ? View.GONE : View.VISIBLE));
	}
	
	private void checkInApps() {
		boolean hasInAppRelax = InApp.hasInAppModoJogo();
		// The unlock button disappears once the game-mode purchase is owned.
		findViewById(R.id.btn_desbloquear).setVisibility((hasInAppRelax ? View.GONE : View.VISIBLE));
	}
	
	private void checkMultiplayerNotifications() {
		int total = MultiplayerManager.getNumberOfNotifications();
		boolean has = total > 0;
		
		Button button = (Button)findViewById(R.id.btn_notification);
		button.setText("" + total);
		// INVISIBLE keeps the badge's layout space. The count text is set even when it is zero.
		button.setVisibility((has ? View.VISIBLE : View.INVISIBLE));
	}

	public void doButtonStats(View v) {
		// Show Stats
		startActivity(new Intent(this, StatsActivity.class));
	}

	public void doButtonRanking(View v) {
		// Show Ranking
		startActivity(new Intent(this, RankingActivity.class));
	}

	public void doButtonOtherGames(View v) {
		// Show Other Apps
		startActivity(new Intent(this, OtherAppsActivity.class));
	}
	
	public void doButtonLoginFacebook() {
		findViewById(R.id.btn_loginFacebook).performClick();
	}

	public void doButtonNewGameTimeTrial(View v) {
		App.DB().insertValue("desafio", "ModoJogoSelecionado");		
		doButtonNewGame(v);
	}

	public void doButtonNewGameNoTime(View v) {
		// Without the purchase, the purchase flow is started instead. onInAppComplete only calls
		// checkInApps, so the user must tap again to start this mode.
		if (InApp.hasInAppModoJogo()) {
			App.DB().insertValue("fun", "ModoJogoSelecionado");
			doButtonNewGame(v);
		}
		else {
			InApp.beginPurchase(this, App.getMyString(R.string.in_app_modo_jogo_fun));
		}
	}
	public void doButtonMultiplayer(View v) {
		// Multiplayer requires a stored idUtilizador. Without one, a two-button popup offers to
		// open LoginActivity or close.
		if (Utils.isEmptyDB(App.DB().getValue("idUtilizador"))) {
			// Show Pop-up
			PopUp.show(this, PopUp.POPUP_TWO_BUTTONS);
			PopUp.setMessage(getString(R.string.need_login));
			PopUp.setButtonTextAndListener(getString(R.string.login), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopUp.hide();
					startActivity(new Intent(MainScreenActivity.this, LoginActivity.class));
				}
			}, PopUp.BUTTON_ONE);
			PopUp.setButtonTextAndListener(getString(R.string.close_message), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopUp.hide();
				}
			}, PopUp.BUTTON_TWO);
			
		}
		else {			
			App.DB().insertValue("multiplayer", "ModoJogoSelecionado");
			// The multiplayer state is initialised before the challenge screen is opened.
			MultiplayerManager.init();	
			startActivity(new Intent(this, MultiplayerChallengeActivity.class));
		}
	}

	////////////////////
	//  OnClickListener
	////////////////////
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			// Botão - Novo Jogo
			case R.id.btn_novoJogo:
				doButtonNewGameTimeTrial(v);
				break;
			// Botão - Modo Relax
			case R.id.rl_btn_modo_classico:
				doButtonNewGameNoTime(v);
				break;
			// Botão - Multiplayer
			case R.id.rl_btn_multiplayer_mode:
				doButtonMultiplayer(v);
				break;
			// Botão - Login Face
			case R.id.btn_login_facebook:
				doButtonLoginFacebook();
				break;
			// Botão - Ranking
			case R.id.btn_ranking:
				doButtonRanking(v);
				break;
			// Botão - Estatisticas
			case R.id.btn_estatisticas:
				doButtonStats(v);
				break;
			// Botão - Outras Apps
			case R.id.btn_outrasApps:
				doButtonOtherGames(v);
				break;
			// Botão - Definicoes
			case R.id.btn_definicoes:
				doButtonSettings(v);
				break;
				
			}
		}
	}

	////////////////////////
	// ISyncTaskDelegate
	///////////////////////
	@Override
	public void onTaskFinished(boolean success, JSONObject jObject) {
		// Refreshes the points and the Facebook row whatever the result, so a failed login leaves
		// the screen as it was.
		setUpLogin();
	}

	///////////////////////////////
	// OnInAppListener
	///////////////////////////////
	@Override
	public void onInAppComplete(boolean sucesso) {
		checkInApps();
	}
	

	@Override
	public void onFacebookFriendsResult(JSONArray users) {
	}

	@Override
	public void onFacebookLoginResult(boolean success) {
		if (success) {
			Profile user = Profile.getCurrentProfile();
			// Passes -100000 in the id slot when there is no current Profile. Unlike
			// LoginActivity, it also passes the stored idUtilizador as a fifth argument.
			new LoginTask(this).execute("", "", (user == null ? -100000 : user.getId()), user, App.DB().getValue("idUtilizador"));
		} else {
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
}
