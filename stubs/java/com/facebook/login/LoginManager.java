// Stand-in for the Facebook SDK's login manager: signs in the account that a setting names,
// without any network or Facebook app.
//
// The setting: a JSON file. Its path is the Java system property "facebook.account"; when that
// property is unset or empty, it is the file "facebook-account.json" in the app's files dir
// (Context.getFilesDir()). Shape:
//   {"id": "1001", "name": "Ann", "email": "ann@example.com",
//    "friends": [{"id": "1002", "name": "Bob"}],
//    "invitable_friends": [{"id": "1003", "name": "Cy", "picture": "http://127.0.0.1/cy.png"}]}
// Login reads the file each time. No file (or an empty one) -> onCancel; a file that is not such
// JSON (or has no "id") -> onError; else the account becomes the current AccessToken and Profile
// and onSuccess follows. The result is posted to the main thread, as the SDK delivers it after
// its login screen closes. logOut clears the token and profile.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;

public class LoginManager {

    private static final String ACCOUNT_PROPERTY = "facebook.account";
    private static final String ACCOUNT_FILE = "facebook-account.json";

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** The result of the next login goes to the callback registered last. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        String path = System.getProperty(ACCOUNT_PROPERTY);
        File file = path == null || path.isEmpty() ? new File(activity.getFilesDir(), ACCOUNT_FILE) : new File(path);
        JSONObject account = null;
        FacebookException error = null;
        if (file.isFile() && file.length() > 0) {
            try {
                account = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                account.getString("id");
            } catch (Exception e) {
                account = null;
                error = new FacebookException("Cannot read Facebook account " + file + ": " + e.getMessage());
            }
        }
        if (account != null) {
            AccessToken.setCurrentAccessToken(new AccessToken(account));
            Profile.setCurrentProfile(new Profile(account.optString("id"), account.optString("name")));
        }
        Log.d("LoginManager", "login from " + file + ": " + (account != null ? "signed in" : error != null ? "error" : "cancelled"));
        final JSONObject signedIn = account;
        final FacebookException failure = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (signedIn != null) {
                    target.onSuccess(new LoginResult());
                } else if (failure != null) {
                    target.onError(failure);
                } else {
                    target.onCancel();
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
