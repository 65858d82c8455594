// Stand-in for the Facebook SDK's access token: the signed-in account of the stand-in login
// (see com.facebook.login.LoginManager), kept in memory until logOut. Graph requests answer
// from the account it holds.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {

    private static volatile AccessToken currentAccessToken;

    final JSONObject account;

    public AccessToken(JSONObject account) {
        this.account = account;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        currentAccessToken = token;
    }

    public boolean isExpired() {
        return false;
    }
}
