/*
 * Logs the user out behind a progress dialog. The background step clears the session in the local
 * DB and logs out of the Facebook SDK. Afterwards the dialog is dismissed, and if the hosting
 * screen is a SettingsActivity or MainScreenActivity, it refreshes its login UI through
 * setUpLogin. The same refresh runs when the task is cancelled.
 */
package com.synotor.trivial.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.facebook.login.LoginManager;
import com.synotor.trivial.MainScreenActivity;
import com.synotor.trivial.SettingsActivity;
import com.synotor.trivial.classes.App;

public class LogoutTask extends AsyncTask<String, Integer, String> {

	Context mContext;
	final ProgressDialog pd;

	public LogoutTask(Context ctx) {
		super();

		mContext = ctx;

		pd = new ProgressDialog(mContext);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage("");
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (pd != null) {
			try {
				pd.show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected String doInBackground(String... params) {
		App.DB().logout();

		LoginManager.getInstance().logOut();

		return null;
	}

	/**
	 * Cancelling can happen before or after the logout calls run, so the login UI is rebuilt from
	 * whatever state remains.
	 */
	@Override
	protected void onCancelled() {
		try {
			if (pd != null) {
				pd.dismiss();
			}
		} catch (Exception e) {

		}

		try {
			if (mContext instanceof SettingsActivity) {
				((SettingsActivity) mContext).setUpLogin();
			} else if(mContext instanceof MainScreenActivity) {
				((MainScreenActivity) mContext).setUpLogin();
			}
		} catch (Exception e) {

		}
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			if (pd != null) {
				pd.dismiss();
			}
		} catch (Exception e) {

		}

		try {
			if (mContext instanceof SettingsActivity) {
				((SettingsActivity) mContext).setUpLogin();
			} else if(mContext instanceof MainScreenActivity) {
				((MainScreenActivity) mContext).setUpLogin();
			}
		} catch (Exception e) {

		}
	}

}
