// Stand-in for the WMAnalytics manager: hands each event to the added trackers, which only log
// it; nothing is sent.
package com.synotor.wmanalytics;

import android.app.Activity;

import com.synotor.wmanalytics.trackers.WMTracker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WMAnalyticsManager {

    private static final List<WMTracker> trackers = new CopyOnWriteArrayList<>();

    private WMAnalyticsManager() {
    }

    /** A tracker replaces an earlier one of its own kind, so a second start adds no duplicates. */
    public static void addTracker(WMTracker tracker) {
        for (WMTracker known : trackers) {
            if (known.getClass() == tracker.getClass()) {
                trackers.remove(known);
            }
        }
        trackers.add(tracker);
    }

    public static void sendEvent(String category, String action, String label) {
        for (WMTracker tracker : trackers) {
            tracker.sendEvent(category, action, label);
        }
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }
}
