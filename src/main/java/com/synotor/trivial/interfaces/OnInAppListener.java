/*
 * Callback that reports whether an in-app operation completed successfully, and exposes a Context
 * and an Activity.
 */
package com.synotor.trivial.interfaces;

import android.app.Activity;
import android.content.Context;

public interface OnInAppListener {

	public void onInAppComplete(boolean result);
	
	public Context getContext();
	public Activity getActivity();
}
