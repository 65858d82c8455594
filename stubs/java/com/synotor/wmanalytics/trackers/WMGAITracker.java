// Stand-in for the WMAnalytics Google Analytics tracker: logs each event (tag "WMGAITracker");
// nothing is sent.
package com.synotor.wmanalytics.trackers;

import android.app.Activity;
import android.util.Log;

public class WMGAITracker implements WMTracker {

    public static WMGAITracker init(Activity activity, int configResId) {
        return new WMGAITracker();
    }

    @Override
    public void sendEvent(String category, String action, String label) {
        Log.d("WMGAITracker", category + " / " + action + " / " + label);
    }
}
