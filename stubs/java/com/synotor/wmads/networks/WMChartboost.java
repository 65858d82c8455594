// Stand-in for the WMAds Chartboost network: full-screen ads; shows nothing.
package com.synotor.wmads.networks;

import android.app.Activity;

public class WMChartboost extends WMSuperAd {

    private WMChartboost() {
        super(null);
    }

    public static WMChartboost startFullScreenNetwork(Activity activity, String appId, String appSignature) {
        return new WMChartboost();
    }
}
