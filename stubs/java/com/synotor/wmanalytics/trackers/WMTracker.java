// Stand-in for the WMAnalytics tracker type: what WMAnalyticsManager hands each event to.
package com.synotor.wmanalytics.trackers;

public interface WMTracker {

    void sendEvent(String category, String action, String label);
}
