// Stand-in for the WMAnalytics Flurry tracker: logs each event (tag "WMFlurryTracker"); nothing
// is sent.
package com.synotor.wmanalytics.trackers;

import android.app.Activity;
import android.util.Log;

public class WMFlurryTracker implements WMTracker {

    public static WMFlurryTracker init(Activity activity, String apiKey) {
        return new WMFlurryTracker();
    }

    @Override
    public void sendEvent(String category, String action, String label) {
        Log.d("WMFlurryTracker", category + " / " + action + " / " + label);
    }
}
