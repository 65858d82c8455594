package host;

import com.synotor.trivial.classes.App;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the phone installs it: Android grants the manifest's normal permissions at install, before
 * the application starts, so they hold when App.onCreate starts Parse. Named in robolectric.properties.
 */
public class InstalledApp extends App {

    @Override
    public synchronized void onCreate() {
        shadowOf(this).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE,
                android.Manifest.permission.VIBRATE, android.Manifest.permission.WAKE_LOCK);
        super.onCreate();
    }
}
