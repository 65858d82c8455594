/*
 * Checks a server-side question database version and, when it is newer, downloads question images
 * and a replacement database file. startUpdateCheck runs CheckUpdateTask, which compares the
 * server "Versao" with the stored "VersaoOnline", collects image entries and reports through
 * onUpdateExists. startDBUpdate works only after that check found an update; it runs UpdateTask,
 * which downloads the images, then the database, stores the new version, recreates the DB and ends
 * with stop. The static flags are shared by all instances and block a second start. Each instance
 * tracks one task and cancels it before starting another.
 */
package com.synotor.trivial.task;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.synotor.trivial.R;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.interfaces.IUpdateTaskDelegate;
import com.synotor.trivial.utils.Constants;
import com.synotor.trivial.utils.CrossPromotionManager;
import com.synotor.trivial.utils.ExternalAccess;
import com.synotor.trivial.utils.FileCopy;
import com.synotor.trivial.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class Update {
	
	/**
	 * Set by the start methods and cleared only in stop, so once a check finishes, no new check on
	 * any instance starts until stop runs.
	 */
	public static boolean isCheckingUpdate = false;
	public static boolean isUpdating = false;
	
	private boolean _showPopUp = false;
	private boolean _hasUpdate = false;
	private ProgressDialog _pd;
	/**
	 * Server version read by CheckUpdateTask; UpdateTask writes it to the DB on success.
	 */
	private int _onlineVersion = 0;
	private AsyncTask<String, Void, Boolean> _currentTask;
	/**
	 * Server entries with "id" and "url" keys. The list is replaced on each check and nulled by
	 * stop.
	 */
	private ArrayList<JSONObject> _imgsToDownload;

	private IUpdateTaskDelegate _delegate;
	
	public Update (IUpdateTaskDelegate delegate, boolean showPopUp) {
		this._delegate = delegate;
		this._showPopUp = showPopUp;
	}

	/**
	 * The first call stores now plus DAYS_BETWEEN_UPDATES and returns false. Later calls return
	 * true only once that moment has passed, and they move the next moment forward from the
	 * current time, not from the old timestamp.
	 */
	public static boolean checkIfShouldDoUpdateCheck () {

		boolean ret = false;
		long today;
		String timestamp_db = App.DB().getValue("proximo_update");

		if(Utils.isEmptyDB(timestamp_db)) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, Constants.DAYS_BETWEEN_UPDATES);
			App.DB().insertValue("" + c.getTimeInMillis(), "proximo_update");

		} else {
			// A non-numeric stored value makes parseLong throw, and this method does not catch it.
			long nextUpdate = Long.parseLong(timestamp_db);

			today = Calendar.getInstance().getTimeInMillis();
			if(today > nextUpdate) {

				Calendar c = Calendar.getInstance();
				c.add(Calendar.DATE, Constants.DAYS_BETWEEN_UPDATES);
				App.DB().insertValue( ""+c.getTimeInMillis() , "proximo_update");
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Start the check of an update.
	 */
	public void startUpdateCheck () {
		// Without a delegate nothing can receive the result, so no check starts.
		if(_delegate == null || isCheckingUpdate) {
			return;
		}
		
		isCheckingUpdate = true;
		isUpdating = false;
		
		_hasUpdate = false;
		_onlineVersion = 0;
		_imgsToDownload = new ArrayList<JSONObject>();
		
		if(_currentTask != null) {
			try {
				_currentTask.cancel(true);
			} catch (Exception e) {}
		}
		
		_currentTask = new CheckUpdateTask();
		_currentTask.execute();
	}
	
	/**
	 * Start the update...
	 */
	public void startDBUpdate() {
		// _hasUpdate comes only from a finished CheckUpdateTask on this same instance.
		if(!_hasUpdate || _delegate == null || isUpdating) {
			return;
		}
		
		isUpdating = true;
		
		if(_currentTask != null) {
			try {
				_currentTask.cancel(true);
			} catch (Exception e) {}
		}
		
		_currentTask = new UpdateTask();
		_currentTask.execute();
	}
	
	/**
	 * UpdateTask calls this when it finishes, so this instance needs a fresh check before it can
	 * run another update.
	 */
	public void stop() {
		_delegate = null;
		hideProgressDialog();
		
		if(_currentTask != null) {
			try {
				_currentTask.cancel(true);
			} catch (Exception e) {}
		}
		
		isCheckingUpdate = false;
		isUpdating = false;
		
		_hasUpdate = false;
		_onlineVersion = 0;
		_imgsToDownload = null;
	}
	
	private void buildProgressDialog (int messageId) {
		hideProgressDialog();
		if(_delegate != null) {
			_pd = new ProgressDialog(_delegate.getContext());
			_pd.setIndeterminate(true);
			_pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_pd.setCancelable(true);
			_pd.setMessage(App.getMyString(messageId));
			// When the user dismisses the spinner, the running task is cancelled too, not just
			// hidden.
			_pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					hideProgressDialog();
					if(_currentTask != null) {
						try {
							_currentTask.cancel(true);
						} catch (Exception e) {}
					}
				}
				
			});
		}
	}
	
	private void hideProgressDialog() {
		if(_pd != null) {
			try {
				_pd.dismiss();
			} catch (Exception e) { }
		}
	}
	
	private class CheckUpdateTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(_showPopUp) {
				buildProgressDialog(R.string.a_verificar);
				if(_pd != null) {
					try {
						_pd.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			hideProgressDialog();
		}

		/**
		 * Reloads cross-promotion only when the server version exceeds the stored
		 * CROSSPROMOTION_VERSION; an empty stored value counts as 0.
		 */
		private void checkCrossPromotionVersion (int newVersion) {
			String value = App.DB().getValue("CROSSPROMOTION_VERSION");
			if(Utils.isEmptyDB(value)) {
				value = "0";
			}

			int internalCPVersion = Integer.parseInt(value);
			if(internalCPVersion < newVersion) {
				CrossPromotionManager.loadCrossPromotion(false, newVersion);
			}

		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			if(!isCancelled()) {
				String localDBVersion = App.DB().getValue("VersaoOnline");
				// Sends the local version as "idv". If the stored value is not an integer,
				// parseInt below throws, and the check reports no update.
				JSONArray ja = ExternalAccess.downloadData("getVersao", new String[]{"idv"}, new String[]{localDBVersion});
				if(ja != null && ja.length() > 0) {
					try {
						JSONObject jo = ja.getJSONObject(0);

						this.checkCrossPromotionVersion(jo.getInt("VersaoRSS"));
						
						// Assigned before the comparison, so it holds the server version even when
						// no update is reported.
						Update.this._onlineVersion = jo.getInt("Versao");
						
						int vDB = Integer.parseInt(localDBVersion);
						if(Update.this._onlineVersion > vDB) {
							try {
								// A missing or malformed "Imagens" array is ignored and the update
								// is still reported; entries added before a failure stay in the
								// list.
								JSONArray jArray = jo.getJSONArray("Imagens");
								for(int i = 0; i < jArray.length(); i++){
									Update.this._imgsToDownload.add(jArray.getJSONObject(i));
								}
							} catch (Exception e) {
								
							}
							return true;
						}
					} catch (Exception e) {
						
					}
				}
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean val) {
			hideProgressDialog();
			_hasUpdate = val;
			if(_delegate != null) {
				try {
					_delegate.onUpdateExists(_hasUpdate, _showPopUp);
				} catch (Exception e) {}
			}
		}
	}
	
	private class UpdateTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			buildProgressDialog(R.string.a_atualizar);
			if(_pd != null) {
				try {
					_pd.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * All URL updates run inside one transaction. The first image whose download returns an
		 * empty path stops the loop and fails the update, as does any JSON or download exception.
		 */
		private boolean downloadImgs () {
			boolean toRet = true;
			if(_imgsToDownload != null) {
				App.DB().beginTransaction();
				try {
					for(JSONObject jObject : _imgsToDownload){
						String questionId = jObject.getString("id");
						String questionUrl = jObject.getString("url");
						String innerUrl = FileCopy.downloadImg(questionUrl, "question_imgs", true);
						if(Utils.isEmpty(innerUrl)) {
							toRet = false;
							break;
						}
						
						App.DB().updateQuestionUrl(questionId, questionUrl);
					}
				} catch (Exception e) {
					toRet = false;
				}
				App.DB().endTransaction(true);
			}
			
			return toRet;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// && short-circuits, so the database file is fetched only after every image download
			// succeeds. It goes to this context's database path, with the language string sent as
			// "idl".
			return (downloadImgs() && ExternalAccess.downloadFile(
					"getDB", 
					Update.this._delegate.getContext().getDatabasePath("Trivial_Questions_SynoTor"), //destination file
					this, //task
					new String[] {"idl"}, //[lingua]
					new String[] {App.getMyString(R.string.lingua)}));
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			hideProgressDialog();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			hideProgressDialog();
			if(_delegate != null) {
				// The new version is stored and the DB recreated only on success, and only while a
				// delegate is still attached.
				if(result) {
					App.DB().updateVersion(_onlineVersion);
					App.RecreateDB();
				}
				try {
					_delegate.onUpdateFinished(result);
				} catch (Exception e) {}
			}
			// Resets the static flags, so any instance can start a new check.
			stop();
		}
	}
}
