// Stand-in for Fabric (crash reporting host): starting it only logs the kits; nothing is sent.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d("Fabric", "kit started: " + kit.getClass().getSimpleName());
        }
    }
}
