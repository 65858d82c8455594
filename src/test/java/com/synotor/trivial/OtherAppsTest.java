/*
 * Boots the app through the host Phone helper and checks what the other-apps screen hands to its
 * web view: the publisher's category page, whether it is opened from the main screen's button or
 * booted directly with no network. Offline, the pop-up text asks for a connection. The @After step
 * ends the background work each test started, so it can't carry into the next test.
 */
package com.synotor.trivial;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.synotor.trivial.utils.PopUp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The other apps page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OtherAppsTest {

    /** The background work that the test started ends with it. */
    @After
    public void finishBackground() throws Exception {
        Phone.finishBackground();
    }

    private static String loaded(Phone phone) {
        // Asks Robolectric's WebView shadow for the last URL given to the web view of the activity
        // on top, so the page is checked by its address alone.
        return shadowOf((WebView) phone.top().findViewById(R.id.webview_apps)).getLastLoadedUrl();
    }

    @Test
    public void otherAppsPageLoads() {
        Phone phone = new Phone().boot(MainScreenActivity.class);
        phone.tap("btn_outrasApps", 1);
        phone.settle(200);
        assertTrue(phone.top() instanceof OtherAppsActivity);
        assertEquals("http://www.publisher.example/?cat=10", loaded(phone));
        assertFalse(PopUp.isOpen);
    }

    @Test
    public void offlineItSaysSo() {
        Context app = RuntimeEnvironment.getApplication();
        // No active network and Wi-Fi off are both set before boot, because the message is
        // asserted straight after boot with no settle step.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        Phone phone = new Phone().boot(OtherAppsActivity.class);
        assertEquals("You need an internet connection for this.", ((TextView) phone.find("txt_pergunta", 1)).getText().toString());
        // The page URL is still given to the web view when offline, the same as online.
        assertEquals("http://www.publisher.example/?cat=10", loaded(phone));
    }
}
