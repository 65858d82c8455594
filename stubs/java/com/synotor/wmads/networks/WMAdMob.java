// Stand-in for the WMAds AdMob network: full-screen ads for the given locations; shows nothing.
package com.synotor.wmads.networks;

import com.synotor.wmads.utils.WMDictionary;

public class WMAdMob extends WMSuperAd {

    private WMAdMob(WMDictionary zones) {
        super(zones);
    }

    public static WMAdMob startFullScreenNetwork(WMDictionary zones) {
        return new WMAdMob(zones);
    }
}
