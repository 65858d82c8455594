package com.synotor.trivial.interfaces;

import android.app.Activity;
import android.content.Context;

/**
 * Callbacks for an update being found and for it finishing, plus access to the host.
 */
public interface IUpdateTaskDelegate {

	public void onUpdateExists(boolean language, boolean arg);
	public void onUpdateFinished(boolean arg);
	
	public Context getContext();
	public Activity getActivity();
}
