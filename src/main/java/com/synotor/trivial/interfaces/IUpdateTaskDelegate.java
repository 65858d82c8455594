/*
 * Delegate for an update check. It hears whether an update is available and whether a pop-up
 * should show, whether the update finished successfully, and it exposes a Context and an Activity.
 */
package com.synotor.trivial.interfaces;

import android.app.Activity;
import android.content.Context;

public interface IUpdateTaskDelegate {

	public void onUpdateExists(boolean isUpdateAvailable, boolean shouldShowPopUp);
	public void onUpdateFinished(boolean hasFinishedSuccessfuly);
	
	public Context getContext();
	public Activity getActivity();
}
