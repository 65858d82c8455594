/*
 * Sets up the app process on start: crash reporting, the Facebook SDK, background music, the local
 * database, the image loader, in-app purchases and Parse push. It also exposes static accessors
 * for that single instance, so any class can reach the database, music, resources and strings.
 * Most accessors read the static _instance, which only exists after onCreate has run.
 * SuperActivity calls initAnalytics and initAdNetwork on its first onCreate in each process, which
 * fills the ad and analytics managers' shared lists.
 */
package com.synotor.trivial.classes;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.synotor.trivial.R;
import com.synotor.trivial.db.DBAdapter;
import com.synotor.trivial.utils.BackgroundMusic;
import com.synotor.trivial.utils.InApp;
import com.synotor.wmads.WMAdManager;
import com.synotor.wmads.networks.WMAdColony;
import com.synotor.wmads.networks.WMAdMob;
import com.synotor.wmads.networks.WMChartboost;
import com.synotor.wmads.networks.WMSuperAd;
import com.synotor.wmads.networks.WMUnityAds;
import com.synotor.wmads.utils.WMDictionary;
import com.synotor.wmanalytics.WMAnalyticsManager;
import com.synotor.wmanalytics.trackers.WMFlurryTracker;
import com.synotor.wmanalytics.trackers.WMGAITracker;

import io.fabric.sdk.android.Fabric;

import java.util.List;

public class App extends Application {



    /**
     * Set in onCreate; getMyResources and getMyDrawable use it without a null check, so they must
     * not run before onCreate.
     */
    private static App _instance = null;
    /**
     * Shared database handle, opened in onCreate; DB() reopens it lazily when null and RecreateDB
     * replaces it.
     */
    private static DBAdapter _db = null;

    public static final boolean isDebug = false;
    /**
     * Static flags last for the whole process; SuperActivity.onCreate clears this one after its
     * one-time setup, so that setup runs once per process.
     */
    public static boolean firstRunSinceClose = true;
    public static boolean didComeFromSignUpSuccessfully = false;
    public static boolean isPopUpShowing = false;
    public static boolean isFirstGame = true;
    public static boolean shouldShowRateApp = false;

    private BackgroundMusic MusicManager;



    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here, before onCreate, lets classes in secondary dex files load when
        // onCreate first touches them.
        MultiDex.install(this);
    }

    /**
     * _instance must be assigned first, because getMyString and the SDK setup below read it.
     */
    public synchronized void onCreate() {

        super.onCreate();
        _instance = this;
        Fabric.with(_instance, new Crashlytics());
        FacebookSdk.sdkInitialize(_instance.getApplicationContext());
        _instance.MusicManager = BackgroundMusic.getInstance();
        _db = new DBAdapter(_instance);
        _db.open();
        // The memory cache is 10*1024*1024 = 10,485,760 bytes (10 MiB) and the disk cache is 100
        // MiB, with 10 loader threads; decoded images kept in memory are bounded to 480x800.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(_instance).memoryCacheExtraOptions(480, 800).memoryCacheSize(10*1024*1024).diskCacheSize(100 * 1024 * 1024).threadPoolSize(10).build();
        ImageLoader.getInstance().init(config);
        InApp.init();


        Parse.setLogLevel(Parse.LOG_LEVEL_VERBOSE);
        Parse.initialize(_instance, getMyString(R.string.parse_app_id), getMyString(R.string.parse_client_key));
        ParseInstallation.getCurrentInstallation().saveInBackground();
        // A failing subscription is only printed, so onCreate still completes.
        try {
            ParsePush.subscribeInBackground("global");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onTerminate() {
        // Errors while stopping music are ignored so super.onTerminate always runs; Android calls
        // onTerminate only in emulated process environments.
        try {
            _instance.MusicManager.stop();

        }
        catch (Exception e){

        }
        super.onTerminate();
    }

    /**
     * Registers two trackers with WMAnalyticsManager: Google Analytics configured from
     * R.xml.app_tracker, and Flurry keyed by a string resource.
     */
    public static void initAnalytics(Activity acitivity) {

        WMGAITracker gAITracker = WMGAITracker.init(acitivity, R.xml.app_tracker);
        WMFlurryTracker flurryTracker = WMFlurryTracker.init(acitivity, App.getMyString(R.string.flurry_api_key));
        WMAnalyticsManager.addTracker(gAITracker);
        WMAnalyticsManager.addTracker(flurryTracker);
    }

    /**
     * Premium status is copied into WMAdManager before the networks start. Full-screen ads go to
     * AdMob and Chartboost, rewarded videos to Unity Ads and AdColony. Each WMDictionary maps one
     * ad location to one ID resource.
     */
    public static void initAdNetwork(Activity activity) {
        WMAdManager.isPremium = InApp.isPremium();

        WMDictionary networksIDs = WMDictionary.initWithKeysAndValues(new WMSuperAd.WMAdsLocation[]{WMSuperAd.WMAdsLocation.FullScreenDefault}, new String[]{App.getMyString(R.string.admob_id)});
        WMAdMob wmAdMob = WMAdMob.startFullScreenNetwork(networksIDs);

        WMChartboost wmChartboost = WMChartboost.startFullScreenNetwork(activity, App.getMyString(R.string.chartboost_app_id), App.getMyString(R.string.chartboost_app_signature));

        WMAdManager.fullScreenNetworks.add(wmAdMob);
        WMAdManager.fullScreenNetworks.add(wmAdMob);
        WMAdManager.fullScreenNetworks.add(wmChartboost);

        networksIDs = WMDictionary.initWithKeysAndValues(new WMSuperAd.WMAdsLocation[]{WMSuperAd.WMAdsLocation.VideoDefault}, new String[]{App.getMyString(R.string.unity_zone_id_default)});
        WMUnityAds unityAds = WMUnityAds.startFullScreenNetwork(activity, App.getMyString(R.string.unity_app_id), networksIDs);

        networksIDs = WMDictionary.initWithKeysAndValues(new WMSuperAd.WMAdsLocation[]{WMSuperAd.WMAdsLocation.VideoDefault}, new String[]{App.getMyString(R.string.adcolony_zone_id)});
        WMAdColony adColony = WMAdColony.startFullScreenNetwork(activity, App.getMyString(R.string.adcolony_app_id), networksIDs);

        WMAdManager.rewardVideosNetworks.add(unityAds);
        WMAdManager.rewardVideosNetworks.add(adColony);
    }

    /**
     * Looks only at the top task: returns true when its top activity belongs to another package,
     * and false when it is this app's or the list is empty.
     */
    public static boolean isApplicationSentToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Synchronized so that concurrent callers share one handle; the lazy path depends on
     * getContext(), which is null before onCreate.
     */
    public static synchronized DBAdapter DB() {
        if (_db == null) {
            _db = new DBAdapter(App.getContext());
            _db.open();
        }
        return _db;
    }

    /**
     * Only rebuilds when a handle exists. Errors from close are ignored, then DB() opens a fresh
     * adapter.
     */
    public static synchronized void RecreateDB() {
        if (_db != null) {
            try {
                _db.close();
            } catch (Exception e) {
            }
            _db = null;

            DB();
        }
    }
    public static BackgroundMusic Music(){
        // Returns null before onCreate; otherwise fetches the BackgroundMusic singleton once and
        // caches it on the instance.
        return _instance !=null ? ((_instance.MusicManager == null) ? _instance.MusicManager = BackgroundMusic.getInstance() : _instance.MusicManager) : null ;

    }


    public static Resources getMyResources() {
        return _instance.getResources();
    }

    public static Context getContext() {
        return _instance == null ? null : _instance.getBaseContext();
    }

    public static String getMyString(int id){
        return getMyString(id, null);
    }

    /**
     * Any failure, including a missing resource or a null _instance, yields "". A non-null param
     * is passed as the single format argument.
     */
    public static String getMyString(int id, String param) {
        String str = "";

        try {
            str = param == null ? _instance.getResources().getString(id) : _instance.getResources().getString(id, param);
        } catch (Exception e) {
        }

        return str;
    }

    /**
     * On tablets it first looks for nome + "_tablet" (for "logo", "logo_tablet"). getIdentifier
     * returns 0 when nothing is found, so it then falls back to the plain name, and that result
     * can also be 0.
     */
    public static int getMyDrawable(String nome) {

        if (getMyResources().getBoolean(R.bool.isTablet)) {
            int id = getMyResources().getIdentifier(nome + "_tablet", "drawable", getContext().getPackageName());

            if (id != 0) {
                return id;
            }
        }

        return getMyResources().getIdentifier(nome, "drawable", getContext().getPackageName());
    }
}
