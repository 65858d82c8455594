// Stand-in for the WMAds AdColony network: reward videos for the given locations; plays nothing.
package com.synotor.wmads.networks;

import android.app.Activity;

import com.synotor.wmads.utils.WMDictionary;

public class WMAdColony extends WMSuperAd {

    private WMAdColony(WMDictionary zones) {
        super(zones);
    }

    public static WMAdColony startFullScreenNetwork(Activity activity, String appId, WMDictionary zones) {
        return new WMAdColony(zones);
    }
}
