/*
 * Shows the end-of-round screen. On creation it wires the buttons, checks the finished round
 * against the stored statistics for the selected category, then fills in the category art, a
 * phrase, the best and achieved scores and an optional cross-promotion carousel. The record fields
 * are static and shared across instances, so the record check runs only while currentRecord is
 * empty, and later screens reuse the stored values. Clicks arrive in onClick and go to the replay,
 * exit, share or reward-video handlers. The reward-video callbacks pause and restart the music and
 * grant extra seconds for the next game.
 */
package com.synotor.trivial;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.dolphinwang.imagecoverflow.CoverFlowAdapter;
import com.dolphinwang.imagecoverflow.CoverFlowView;
import com.dolphinwang.imagecoverflow.CoverFlowView.CoverFlowListener;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.classes.SuperActivity;
import com.synotor.trivial.objetos.CrossApp;
import com.synotor.trivial.utils.FabricsEventManager;
import com.synotor.trivial.utils.GameManager;
import com.synotor.trivial.utils.PopUp;
import com.synotor.trivial.utils.Stats;
import com.synotor.trivial.utils.TestConnection;
import com.synotor.trivial.utils.Utils;
import com.synotor.trivial.views.popup.LevelUpDialogFragment;
import com.synotor.wmads.WMAdManager;
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate;
import com.synotor.wmads.networks.WMSuperAd;
import com.synotor.wmanalytics.WMAnalyticsManager;

import java.util.ArrayList;
import java.util.Random;

/**
 * Acts as its own click listener and as the reward-video delegate handed to WMAdManager.
 */
public class FinalScreenActivity extends SuperActivity implements
		OnClickListener, IWMRewardVideoDelegate {

	/**
	 * Static, so the value outlives this activity. isRecord chooses between the good and bad
	 * phrase arrays in setUpScreen.
	 */
	public static boolean isRecord = false;
	/**
	 * An empty currentRecord means the record check still has to run. previousRecord holds the
	 * points of the round just played and is shown on screen and in the share text.
	 */
	public static String currentRecord = "", previousRecord = "";

	/**
	 * Kept so the back button can close the level-up dialog instead of leaving the screen.
	 */
	private LevelUpDialogFragment _levelUpFragment;
	/**
	 * Set true in onResume and false in onPause.
	 */
	boolean isResumed = false;
	/**
	 * Placeholder until checkRecords reads the selected category from the database.
	 */
	int _currentCategory = -10;

	@Override
	protected synchronized void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecra_final);

		try {
			// Log internet status
			Crashlytics.log("Internet status: "
					+ (TestConnection.test() ? "Connected" : "Not connected"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Order matters: checkRecords sets the category and record fields that setUpScreen reads.
		setListeners();

		checkRecords();

		setUpScreen();
	}

	/**
	 * The category parse sits outside the try, so a non-numeric stored value propagates out of
	 * onCreate. The score steps run only on first entry.
	 */
	private void checkRecords() {
		// Fetch my current category
		_currentCategory = Integer.parseInt(App.DB().getValue(
				"CategoriaSelecionada"));

		// Check for personal records and set records view
		if (currentRecord.equals("")) {
			try {
				// Check for level up
				int level = Integer.parseInt(Stats
						.getCurrentLevel(_currentCategory));
				currentRecord = Stats.getGamePointRecord(_currentCategory);

				// Check if this is a record
				isRecord = Stats.checkRecords();
				// The current game points are captured here, before the reset below, so the
				// achieved value and the share text still show them.
				previousRecord = Stats.getCurrentGamePoints();

				if (level < Integer.parseInt(Stats
						.getCurrentLevel(_currentCategory))) {
					App.Music().playSoundEffect(R.raw.level_up_sound);
					_levelUpFragment = new LevelUpDialogFragment();
					_levelUpFragment.setCurrentCategory(_currentCategory);
					_levelUpFragment.show(getFragmentManager(),
							"level_up_fragment");
				}
				// Clear stats for a new game
				Stats.resetGameScore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void setListeners() {
		findViewById(R.id.btn_sair).setOnClickListener(this);
		findViewById(R.id.btn_jogar).setOnClickListener(this);
		findViewById(R.id.btn_partilhar).setOnClickListener(this);
		// Pre load rewardedvideo
		WMAdManager
				.checkRewardVideoForZone(WMSuperAd.WMAdsLocation.VideoDefault);

		findViewById(R.id.ll_ExtraTimeButton).setOnClickListener(this);
		findViewById(R.id.btn_bonus).setClickable(false);
		findViewById(R.id.icn_tick).setVisibility(View.INVISIBLE);
	}

	/**
	 * This method simply sets up the screen components according to my current
	 * category and how I performed on my last round
	 */
	private void setUpScreen() {
		// Fetch my current category
		int myCategory = _currentCategory;

		// Fetch current category resource ids
		int categoryBackground = GameManager.getBackgroundForCategory(myCategory);
		int categoryImage = GameManager.getImageForCategory(myCategory);
		String categoryTitle = GameManager.getTitleForCategory(myCategory);

		// Set background and icon image
		ImageButton imgCategoria = (ImageButton) findViewById(R.id.btn_categoriaAtual);
		imgCategoria.setBackgroundResource(categoryBackground);
		imgCategoria.setImageResource(categoryImage);

		// Set play button background image
		ImageButton btnPlay = (ImageButton) findViewById(R.id.btn_jogar);
		btnPlay.setBackgroundResource(categoryBackground);

		// Set share button background image
		ImageButton btnShare = (ImageButton) findViewById(R.id.btn_partilhar);
		btnShare.setBackgroundResource(categoryBackground);

		// Set category title
		TextView txtCategoryTitle = (TextView) findViewById(R.id.txt_tituloCategoria);
		txtCategoryTitle.setText(categoryTitle);

		// Add some randomness to the final screen phrases
		try {
			String[] phrases = getResources().getStringArray(
					isRecord ? R.array.frases_ecra_final_boas
							: R.array.frases_ecra_final_mas);
			// nextInt(n) yields 0 to n-1, so with 5 phrases the index is 0 to 4. An empty array
			// makes nextInt throw; the catch absorbs it and the three texts stay unset.
			String phrase = phrases[new Random(System.currentTimeMillis())
					.nextInt(phrases.length)];
			String pointRecord = Utils.formatPoints(currentRecord);

			// Set phrase
			((TextView) findViewById(R.id.txt_titulo)).setText(phrase);
			// Set valor melhor resultado
			((TextView) findViewById(R.id.txt_valorMelhorResultado))
					.setText(pointRecord);
			// Set previous record
			((TextView) findViewById(R.id.txt_valorAtingido))
					.setText(Utils.formatPoints(previousRecord));

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Init cover flow
		initCoverFlow();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isResumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isResumed = true;
	}

	private void initCoverFlow() {
		// Get apps
		ArrayList<CrossApp> apps = App.DB().getCrossPromotionApps();

		// If no apps or is loading don't display coverflows
		if (apps.size() == 0
				|| App.DB().getValue("key_cross_promotion_is_loading")
						.equals("1")) {
			findViewById(R.id.rl_crossPromotion).setVisibility(View.GONE);
			return;
		}

		// Set downloads label
		TextView lbl_numeroDownloads = (TextView) findViewById(R.id.lbl_numeroDownloads);
		lbl_numeroDownloads.setText(App.DB().getValue(
				"key_cross_promotion_num_downloads"));

		// Setup coverflow
		CoverFlowView<MyCoverFlowAdapter> mCoverFlowView = (CoverFlowView<MyCoverFlowAdapter>) findViewById(R.id.apps_coverflow);
		MyCoverFlowAdapter adapter = new MyCoverFlowAdapter();
		// The list is assigned before the adapter is attached, so it is in place when the view
		// first queries the adapter.
		adapter.apps = apps;
		mCoverFlowView.setAdapter(adapter);
		mCoverFlowView
				.setCoverFlowListener(new CoverFlowListener<MyCoverFlowAdapter>() {

					@Override
					public void topImageClicked(
							CoverFlowView<MyCoverFlowAdapter> coverFlowView,
							int position) {
						WMAnalyticsManager
								.sendEvent(
										"CrossPromotion",
										coverFlowView.getAdapter().apps.get(
												position).name, "Click");

						String url = coverFlowView.getAdapter().apps.get(
								position).url;

						// Takes the text after the last '='. For example, "...details?id=a.b"
						// gives "a.b". With no '=', lastIndexOf returns -1, the start becomes 0
						// and the whole url is used.
						String applicationId = url
								.substring(url.lastIndexOf("=") + 1);
						// Try to open up application
						if (!Utils.openApp(applicationId,
								FinalScreenActivity.this)) {
							startActivity(new Intent(Intent.ACTION_VIEW)
									.setData(Uri.parse(url)));
						}
					}

					@Override
					public void invalidationCompleted() {
					}

					@Override
					public void imageOnTop(
							CoverFlowView<MyCoverFlowAdapter> coverFlowView,
							int position, float left, float top, float right,
							float bottom) {

					}
				});
	}

	private class MyCoverFlowAdapter extends CoverFlowAdapter {

		/**
		 * Set by initCoverFlow. The positions passed to getCount and getImage index this list.
		 */
		public ArrayList<CrossApp> apps;

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Bitmap getImage(int position) {
			// Each call decodes the file at the app's img path into a new ARGB_8888 bitmap.
			// BitmapFactory.decodeFile returns null when the file cannot be decoded.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeFile(apps.get(position).img,
					options);
			return bitmap;
		}

	}

	/**
	 * Starts a new game, then finishes this screen so it is not left underneath.
	 */
	public void doButtonPlayAgain(View v) {
		WMAnalyticsManager.sendEvent("Ecrã Final", "Jogar de novo", "-");
		FabricsEventManager.eventGameStart("Final Screen");

		// Start a new game
		startGame();

		// Destroy the current activity
		finish();
	}

	/**
	 * Resets the game score before finishing, like the reset done in checkRecords.
	 */
	public void doButtonExit(View v) {
		WMAnalyticsManager.sendEvent("Ecrã Final", "Sair", "-");

		// Clear stats for a new game
		Stats.resetGameScore();
		// Finish activity
		finish();
	}

	public void doButtonShare(View v) {
		WMAnalyticsManager.sendEvent("Ecrã Final", "Partilhar", "-");

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		// The share text embeds previousRecord, the points of the round just played, followed by
		// the store link string.
		sharingIntent.putExtra(Intent.EXTRA_TEXT,
				getString(R.string.partilha_total_fb, previousRecord) + " "
						+ getString(R.string.link_google_play));
		startActivity(Intent.createChooser(sharingIntent,
				getString(R.string.partilha_pergunta)));
	}

	public void doButtonWatchVideo(View v) {
		// If there is no internet connection show an error popup
		if (!TestConnection.test()) {
			PopUp.show(FinalScreenActivity.this, PopUp.POPUP_ONE_BUTTON);
			PopUp.setMessage(getString(R.string.erro_necessario_conexao));
			PopUp.setButtonTextAndListener(getString(R.string.ok),
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							PopUp.hide();
						}
					}, PopUp.BUTTON_ONE);
			return;
		}
		
		// Show reward video
		WMAnalyticsManager.sendEvent("Ecrã Final", "Ver vídeo", "-");
		WMAnalyticsManager.sendEvent("Vídeo", "Ecrã Final", "-");
		// The ad manager reports back through this activity's delegate methods below.
		WMAdManager.showRewardVideoWithDelegate(this,
				WMSuperAd.WMAdsLocation.VideoDefault);
	}

	@Override
	public void onClick(View v) {
		// Handle clicks on my buttons
		if (v != null) {
			// Routes the four registered buttons to their handlers. Any other id is ignored.
			switch (v.getId()) {
			case R.id.btn_sair:
				doButtonExit(v);
				break;
			case R.id.btn_jogar:
				doButtonPlayAgain(v);
				break;
			case R.id.btn_partilhar:
				doButtonShare(v);
				break;
			case R.id.ll_ExtraTimeButton:
				doButtonWatchVideo(v);
				break;
			default:
				break;
			}

		}

	}

	// Listener to the reward video
	@Override
	public void rewardVideoGiveReward(boolean validReward) {
		// A valid reward sets the static GameManager.hasExtraSeconds flag for the next game and
		// shows the tick icon that setListeners hid.
		if (validReward) {
			GameManager.hasExtraSeconds = true;
			
			findViewById(R.id.icn_tick).setVisibility(View.VISIBLE);
		} else {
			// Popup with video error
			PopUp.show(FinalScreenActivity.this, PopUp.POPUP_ONE_BUTTON);
			PopUp.setMessage(getString(R.string.video_nao_disponivel));
			PopUp.setButtonTextAndListener(getString(R.string.ok),
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							PopUp.hide();
						}
					}, PopUp.BUTTON_ONE);
		}
		// Music restarts in both branches, undoing the realPause done before the video.
		App.Music().start();
	}

	@Override
	public void onWillDisplayRewardVideo() {
		// Pauses the music so it does not play over the video.
		App.Music().realPause();
	}

	@Override
	public void videoDidHide() {		
	}
	
	 @Override
	    public void onBackPressed() {
		// If the level up fragment is visible, dismiss it instead of leaving
		if (_levelUpFragment != null) {
			if (_levelUpFragment.isVisible()) {
				try {
					// Remove the fragment
					_levelUpFragment.dismiss();
					_levelUpFragment = null;
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		super.onBackPressed();
	    }
}
