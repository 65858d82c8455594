/*
 * Base activity for the app's screens. It forwards lifecycle calls to the analytics and ad
 * managers and runs App's one-time process setup on the first onCreate. It keeps background music
 * in step with window focus and visibility, using isRunning and isStartingActivity to tell leaving
 * the app from moving between its own screens. A "killGlobal" broadcast closes every screen except
 * MainScreenActivity. Updates run in this order: startUpdateCheck, then Update calls back
 * onUpdateExists, then the user accepts, then startDBUpdate, then onUpdateFinished.
 */
package com.synotor.trivial.classes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.parse.ParseAnalytics;
import com.synotor.trivial.MainScreenActivity;
import com.synotor.trivial.QuestionActivity;
import com.synotor.trivial.R;
import com.synotor.trivial.SettingsActivity;
import com.synotor.trivial.interfaces.IPopUpDelegate;
import com.synotor.trivial.interfaces.IPopUpView;
import com.synotor.trivial.interfaces.IUpdateTaskDelegate;
import com.synotor.trivial.task.Update;
import com.synotor.trivial.utils.CrossPromotionManager;
import com.synotor.trivial.utils.FabricsEventManager;
import com.synotor.trivial.utils.GameManager;
import com.synotor.trivial.utils.InApp;
import com.synotor.trivial.utils.MultiplayerManager;
import com.synotor.trivial.utils.PopUp;
import com.synotor.trivial.utils.Utils;
import com.synotor.trivial.views.WMQuickActionView;
import com.synotor.trivial.views.popup.PopUpCategoryView;
import com.synotor.wmads.WMAdManager;
import com.synotor.wmanalytics.WMAnalyticsManager;

public class SuperActivity extends Activity implements IUpdateTaskDelegate, IPopUpDelegate {
    /**
     * The category picker opened by doButtonNewGame; the delegate callbacks and onDestroy dismiss
     * it.
     */
    protected IPopUpView _popup;

    BroadcastReceiver br_killMain;

    /**
     * True between onResume and onPause; it gates focus-driven music and the update popups, so a
     * paused screen shows none.
     */
    protected boolean isRunning = false;
    /**
     * Set when this screen navigates away itself (startActivity, back, finish), so the focus loss
     * that follows is not taken as leaving the app; it is cleared on the next focus loss.
     */
    boolean isStartingActivity = false;

    @Override
    public void onStart() {
        super.onStart();
        WMAnalyticsManager.onStart(this);
        WMAdManager.onStart(this);
    }

    @Override
    public void onStop() {

        super.onStop();
        WMAnalyticsManager.onStop(this);
        WMAdManager.onStop(this);
        // Music pauses only when another app's activity is on top, so switching between this app's
        // screens keeps it playing.
        if (App.isApplicationSentToBackground(this)) {
            try {
                if (App.Music().isPlaying) {
                    App.Music().pause();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus-driven music control applies only on API 21 and above.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            if (hasFocus && isRunning) {
                // A QuestionActivity in time-trial mode plays only the time-trial track.
                if (this instanceof QuestionActivity && ((QuestionActivity) this).shouldPlayTimeTrialMusic) {// then only time trial sound
                    if (!((QuestionActivity) this).isFinishing()) {
                        if (!App.Music().isPlayingTT) { //should play time trial music but not playing
                            App.Music().playTimeTrialMusic();
                        }
                    }
                } else { //should Play normal music
                    if (!App.Music().isPlaying) {
                        // A QuestionActivity without time trial never starts the normal music
                        // here.
                        if (!(this instanceof QuestionActivity)) {
                            App.Music().start();
                        }
                    }
                }
            } else if (!hasFocus && !isRunning && !App.isPopUpShowing && !isStartingActivity) {
                if (this instanceof QuestionActivity && ((QuestionActivity) this).shouldPlayTimeTrialMusic) {// then only time trial sound
                    App.Music().stopTimeTrialMusic();
                } else {
                    if (!(this instanceof QuestionActivity)) {
                        App.Music().pause();
                    }
                }

            } else if (!hasFocus && App.isPopUpShowing) {
                App.isPopUpShowing = false;
            } else if (!hasFocus && isStartingActivity) {
                isStartingActivity = false;
            }
        }
    }


    /**
     * The single active update task; every path that ends a check stops it and nulls it.
     */
    Update _update;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setUpBroadcast();
        // The static flag makes this block run once per process, in whichever subclass is created
        // first.
        if (App.firstRunSinceClose) {
            App.firstRunSinceClose = false;
            App.initAnalytics(this);
            App.initAdNetwork(this);
            ParseAnalytics.trackAppOpenedInBackground(getIntent());
            MultiplayerManager.closeAllMyOpenGames();
            if (Update.checkIfShouldDoUpdateCheck()) {
                startUpdateCheck(false);
            }

            // Cross-promotion data loads only when the stored CROSSPROMOTION_VERSION is empty (per
            // Utils.isEmptyDB) and no promoted apps are stored.
            if (Utils.isEmptyDB(App.DB().getValue("CROSSPROMOTION_VERSION")) && App.DB().getCrossPromotionApps().size() == 0) {
                CrossPromotionManager.loadCrossPromotion();
            }
        }

        WMAdManager.onCreate(this);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. MainScreenActivity ignores the
     * broadcast, so it survives a global close.
     */
    private void setUpBroadcast() {
        br_killMain = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!(SuperActivity.this instanceof MainScreenActivity)) {
                    finish();
                }

            }
        };
        registerReceiver(br_killMain, new IntentFilter("killGlobal"));
    }

    protected void startUpdateCheck(boolean shouldShowPopUp) {

        // Any previous task is stopped first, so callbacks come from only one Update.
        if (_update != null) {
            try {
                _update.stop();
            } catch (Exception e) {
            }
            _update = null;
        }

        _update = new Update(this, shouldShowPopUp);
        _update.startUpdateCheck();

    }

    protected void onPause() {
        super.onPause();
        WMAdManager.onPause(this);
        this.isRunning = false;
        try {
            PowerManager mPowerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // Music also pauses when the screen is off, for example on lock, even if the app is
            // still on top.
            if (App.isApplicationSentToBackground(this) || !mPowerManager.isScreenOn()) {
                App.Music().pause();
            }
        } catch (Exception e) {
        }

        Log.e(getLocalClassName(), "F: " + (this.isFinishing() ? "TRUE" : "FALSE"));
    }

    protected void onResume() {
        super.onResume();
        WMAdManager.onResume(this);
        this.isRunning = true;
        // Resuming any screen restarts normal music if it is not playing.
        if (!App.Music().isPlaying) {
            App.Music().start();
        }
        try {
            Crashlytics.log(getClass().getSimpleName());
        } catch (Exception e) {
        }
    }

    public void onDestroy() {
        WMAdManager.onDestroy(this);
        if (br_killMain != null) {
            unregisterReceiver(br_killMain);
            br_killMain = null;
        }
        if (_update != null) {
            _update.stop();
            _update = null;
        }
        if (_popup != null) {
            try {
                _popup.dismiss();
                _popup = null;
            } catch (Exception e) {
            }
        }
        // The shared popup and quick-action view are hidden, so they do not outlive this
        // activity's window.
        PopUp.hide();
        WMQuickActionView.hideQuickAction();
        super.onDestroy();

        // Destroying the main screen calls realPause instead of pause.
        if (this instanceof MainScreenActivity) {
            App.Music().realPause();
        }

        Log.e(getLocalClassName(), "DESTROY");

    }

    public void doButtonSettings(View v) {
        startActivity(new Intent(this, SettingsActivity.class));
    }


    public void doButtonNewGame(View v) {
        showCategoryPopUp();
    }

    private void showCategoryPopUp() {
        _popup = new PopUpCategoryView(SuperActivity.this, false);
        _popup.setDelegate(SuperActivity.this);
        _popup.show();
    }

    public void startGame() {
        startGame(null);
    }

    public void startGame(int[] ids) {
        GameManager.initGame(this, ids);

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void startActivity(Intent intent) {
        // A null intent is ignored. Intents carrying the AdMob overlay key or
        // "turn_music_off_please" do not set isStartingActivity, so the focus loss they cause
        // pauses music like leaving the app.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle == null || (!bundle.containsKey("com.google.android.gms.ads.internal.overlay.useClientJar") && !bundle.containsKey("turn_music_off_please"))) {
                isStartingActivity = true;
            }
            // setFlags replaces any flags the caller set with FLAG_ACTIVITY_CLEAR_TOP alone.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            super.startActivity(intent);
        }

    }

    @Override
    public void onBackPressed() {
        // When WMAdManager.onBackPressed returns true, the ad layer has consumed back and the
        // activity stays.
        if (!WMAdManager.onBackPressed()) {
            isStartingActivity = true;
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        isStartingActivity = true;
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Purchase handling errors are swallowed so super still receives the result.
            InApp.activityResult(requestCode, resultCode, data);
        } catch (Exception e) {

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //IUPDATETASKDELEGATE VVVVVVVVVVVVVVVV

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onUpdateExists(boolean isUpdateAvailable, boolean shouldShowPopUp) {

        // Results arriving while paused are ignored.
        if (this.isRunning) {

            // There are three outcomes: an update gives a yes/no popup, no update on a manual
            // check gives an info popup, and no update on a silent check just drops the task.
            if (isUpdateAvailable) {
                PopUp.show(SuperActivity.this, PopUp.POPUP_TWO_BUTTONS);
                PopUp.setMessage(getString(R.string.exite_atualizacao));
                PopUp.setButtonTextAndListener(getString(R.string.sim), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        PopUp.hide();
                        // Accepting keeps the task alive and starts the database update; its
                        // result arrives in onUpdateFinished.
                        _update.startDBUpdate();

                    }
                }, PopUp.BUTTON_ONE);
                PopUp.setButtonTextAndListener(getString(R.string.nao), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        PopUp.hide();
                        try {
                            _update.stop();
                        } catch (Exception e) {
                        }
                        _update = null;

                    }
                }, PopUp.BUTTON_TWO);
            } else {
                if (shouldShowPopUp) {
                    PopUp.show(SuperActivity.this, PopUp.POPUP_ONE_BUTTON);
                    PopUp.setMessage(getString(R.string.nao_existe_atualizacao));
                    PopUp.setButtonTextAndListener("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            PopUp.hide();

                        }
                    }, PopUp.BUTTON_ONE);
                } else {
                    try {
                        _update.stop();
                    } catch (Exception e) {
                    }
                    _update = null;
                }
            }
        }


    }

    @Override
    public void onUpdateFinished(boolean hasFinishedSuccessfuly) {

        if (this.isRunning) {
            try {
                // The task is always discarded here, before the outcome popup.
                _update.stop();
            } catch (Exception e) {
            }
            _update = null;

            if (hasFinishedSuccessfuly) {
                PopUp.show(SuperActivity.this, PopUp.POPUP_ONE_BUTTON);
                PopUp.setMessage(getString(R.string.sucesso_vai_reiniciar));
                PopUp.setButtonTextAndListener("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        PopUp.hide();
                        // After a successful update, the broadcast closes every other
                        // SuperActivity, this one finishes, and MainScreenActivity starts afresh.
                        sendBroadcast(new Intent("killGlobal"));
                        finish();
                        startActivity(new Intent(SuperActivity.this, MainScreenActivity.class));


                    }
                }, PopUp.BUTTON_ONE);
            } else {
                PopUp.show(SuperActivity.this, PopUp.POPUP_ONE_BUTTON);
                PopUp.setMessage(getString(R.string.erro_atualizar));
                PopUp.setButtonTextAndListener("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        PopUp.hide();

                    }
                }, PopUp.BUTTON_ONE);
            }
        }

    }

    //IUPDATETASKDELEGATE ^^^^^^^^^^^^^^^^


    //IPopUpDelegate VVVVVVVVVVVV

    @Override
    public void onOptionChoosen(String pOption, String pField) {
        _popup.dismiss();

        // Only the "popup_category" field acts: it stores the chosen option under
        // "CategoriaSelecionada", logs a game start from "Home" and starts a game with null
        // category ids.
        if (pField.equals("popup_category")) {
            App.DB().insertValue(pOption, "CategoriaSelecionada");
            FabricsEventManager.eventGameStart("Home");

            startGame();
        }
    }

    @Override
    public void onCloseButton() {
        _popup.dismiss();
    }

    //IPopUpDelegate ^^^^^^^^^^^^

}
