// Stand-in for the WMAds Unity Ads network: reward videos for the given locations; plays nothing.
package com.synotor.wmads.networks;

import android.app.Activity;

import com.synotor.wmads.utils.WMDictionary;

public class WMUnityAds extends WMSuperAd {

    private WMUnityAds(WMDictionary zones) {
        super(zones);
    }

    public static WMUnityAds startFullScreenNetwork(Activity activity, String appId, WMDictionary zones) {
        return new WMUnityAds(zones);
    }
}
