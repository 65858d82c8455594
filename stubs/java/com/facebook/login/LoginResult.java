// Stand-in for the Facebook SDK's login result: the callers only need to know that a login
// succeeded; the signed-in account is AccessToken.getCurrentAccessToken() and Profile.
package com.facebook.login;

public class LoginResult {
}
