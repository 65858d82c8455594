/*
 * Delegate for a sync task. It is told whether the task succeeded, along with a JSON object of
 * values, and it exposes a Context and an Activity.
 */
package com.synotor.trivial.interfaces;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

public interface ISyncTaskDelegate {

	public void onTaskFinished(boolean result, JSONObject values);

	public Context getContext();
	public Activity getActivity();
}
