// Stand-in for the WMAds ad manager: full-screen ads show nothing; a reward video is available
// for a location that a started reward network serves, and "showing" it plays nothing and tells
// the delegate at once, in order: onWillDisplayRewardVideo, rewardVideoGiveReward(true),
// videoDidHide. With no such network the delegate gets rewardVideoGiveReward(false).
package com.synotor.wmads;

import android.app.Activity;
import android.util.Log;

import com.synotor.wmads.interfaces.IWMRewardVideoDelegate;
import com.synotor.wmads.networks.WMSuperAd;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WMAdManager {

    public static boolean isPremium = false;
    public static final List<WMSuperAd> fullScreenNetworks = new CopyOnWriteArrayList<>();
    public static final List<WMSuperAd> rewardVideosNetworks = new CopyOnWriteArrayList<>();

    private WMAdManager() {
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    /** No ad is ever on screen, so a back press is never taken. */
    public static boolean onBackPressed() {
        return false;
    }

    public static void loadFullScreenAds(Activity activity, WMSuperAd.WMAdsLocation location) {
        Log.d("WMAdManager", "full-screen ads not loaded (stand-in): " + location);
    }

    public static boolean checkRewardVideoForZone(WMSuperAd.WMAdsLocation location) {
        for (WMSuperAd network : rewardVideosNetworks) {
            if (network.servesLocation(location)) {
                return true;
            }
        }
        return false;
    }

    public static void showRewardVideoWithDelegate(IWMRewardVideoDelegate delegate, WMSuperAd.WMAdsLocation location) {
        if (!checkRewardVideoForZone(location)) {
            delegate.rewardVideoGiveReward(false);
            return;
        }
        delegate.onWillDisplayRewardVideo();
        delegate.rewardVideoGiveReward(true);
        delegate.videoDidHide();
    }
}
