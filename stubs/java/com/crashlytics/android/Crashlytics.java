// Stand-in for Crashlytics (crash reports): log lines go to android.util.Log (tag "Crashlytics");
// nothing is sent.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void log(String message) {
        Log.d("Crashlytics", String.valueOf(message));
    }
}
