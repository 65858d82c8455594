/*
 * Callback that reports whether a Facebook login succeeded and passes on the fetched friends as a
 * JSON array.
 */
package com.synotor.trivial.interfaces;

import org.json.JSONArray;

public interface IFacebookLoginDelegate {

	public void onFacebookLoginResult(boolean result);
	public void onFacebookFriendsResult(JSONArray array);
}
