/*
 * Refreshes the cross-promotion app list at most once per DELAY_BETWEEN_CROSS_APP_RETRY, and only
 * while a connection test passes. loadCrossPromotion compares the stored timestamp against the
 * clock, then runs the refresh on an AsyncTask pool thread or on the caller's thread. doFinalLoad
 * writes the new timestamp and version only when the refreshed list is non-empty, so an empty
 * result leaves the old marker in place and the next call tries again.
 */
package com.synotor.trivial.utils;

import android.os.AsyncTask;

import com.synotor.trivial.classes.App;

public class CrossPromotionManager {

	public static void loadCrossPromotion(){
		// Defaults to a background run with version 0.
		loadCrossPromotion(true, 0);
	}

	public static void loadCrossPromotion(boolean doAsync, int newVersion){
		if(TestConnection.test()){
			//check if current date is above allow for loading the Cross Promotion
			String updateDate = App.DB().getValue(Constants.CROSS_PROMOTION_UPDATE_DATE);
			// An empty marker always updates. With a stored 1000, an update happens once the clock
			// passes 1000 + 86,400,000. A non-numeric value throws NumberFormatException.
			boolean shouldUpdate = (Utils.isEmptyDB(updateDate) || (Long.parseLong(updateDate)+Constants.DELAY_BETWEEN_CROSS_APP_RETRY) < System.currentTimeMillis());//set delay

			if(shouldUpdate){
				updateDate = ""+System.currentTimeMillis();//set a new marker to cross promotion
				final String finalUpdateDate = updateDate;
				if(doAsync){
					AsyncTask<String, Void, Void> myTask = new AsyncTask<String, Void, Void>(){

						@Override
						protected Void doInBackground(String... params) {							
							App.DB().updateCrossApps();
							if(App.DB().getCrossPromotionApps().size()>0){
								App.DB().insertValue(params[0], Constants.CROSS_PROMOTION_UPDATE_DATE);
							}
							doFinalLoad(finalUpdateDate, newVersion);
							return null;
						}
					};
					// Uses the thread pool so this task runs in parallel rather than queuing
					// behind other AsyncTasks.
					myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, updateDate);
				} else {
					doFinalLoad(updateDate, newVersion);
				}
			}
		}
	}
	
	public static void doFinalLoad(String updateDate, int newVersion){
		App.DB().updateCrossApps();

		if(App.DB().getCrossPromotionApps().size()>0){
			// Marker and version are written together in one insertValues call.
			String[] temp = new String[2];
			temp[0] = Constants.CROSS_PROMOTION_UPDATE_DATE;
			temp[1] = "CROSSPROMOTION_VERSION";
			String[] values = new String[2];
			values[0] = updateDate;
			values[1] = ""+newVersion;
			App.DB().insertValues(temp, values);
		}
	}

}
