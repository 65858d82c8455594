package com.synotor.trivial.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.synotor.trivial.classes.App;

/**
 * Class to test internet or WiFi connections.
 */
public class TestConnection {
    private static final int maxTries = 10;
    private static boolean stateOk = false;

    /**
     * Forbid external access
     */
    private TestConnection() {
    }

    /**
     * Test if a connection is going to work.
     *
     * @return <code>true</code> if a connection is active or a WiFi network is connected.
     */
    public static boolean test() {
        // An active or connecting network of any kind is enough; WiFi state is inspected only when
        // there is none.
        if (connectionFound())
            return true;

        WifiManager wifiManager;
        wifiManager = (WifiManager) App.getContext().getSystemService(Context.WIFI_SERVICE);

        stateOk = false;
        int mTries = 0;
        WifiInfo wInfo;

        // Setting stateOk ends the loop, so ENABLING, and ENABLED without a network, return false
        // after one pass. Only DISABLING, UNKNOWN and other states are read again, up to maxTries
        // times, with no wait between reads.
        while (stateOk == false && mTries < maxTries) {
            switch (wifiManager.getWifiState()) {  // Get WiFi status
                case WifiManager.WIFI_STATE_DISABLING:
                    mTries++;
                    stateOk = false;
                    break;

                case WifiManager.WIFI_STATE_DISABLED:
                    stateOk = true;
                    return false;

                case WifiManager.WIFI_STATE_ENABLING:
                    mTries++;
                    stateOk = true;
                    break;

                case WifiManager.WIFI_STATE_ENABLED:
                    stateOk = true;
                    wInfo = wifiManager.getConnectionInfo();

                    // A network id of -1 means WiFi is on but not associated with any network.
                    if (wInfo.getNetworkId() == -1)
                        mTries++;
                    else
                        return true;

                    break;

                case WifiManager.WIFI_STATE_UNKNOWN:
                    mTries++;
                    stateOk = false;
                    break;

                default:
                    mTries++;
                    stateOk = false;
            }
        }

        // No connected WiFi network was found
        return false;
    }

    /**
     * Tests if a connection is available. Tests only common internet connections.
     *
     * @return <code>true</code> if a connection is available
     */
    public static boolean connectionFound() {
        ConnectivityManager cm =
                (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when there is no default network.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
