package com.synotor.trivial.utils;

import com.crashlytics.android.Crashlytics;

/**
 * Records the app's events in the crash reports' log.
 */
public class FabricsEventManager {

    /**
     * Forbid external access
     */
    private FabricsEventManager() {
    }

    /**
     * Records that a game was started, with the place it was started from (for example "Home").
     */
    public static void eventGameStart(String from) {
        Crashlytics.log("Game start: " + from);
    }
}
