/*
 * Loads the History entries off the main thread through the support-library loader framework.
 * loadInBackground runs on a worker thread, gets a cursor from the shared DBModel instance and
 * turns it into a list of History objects. deliverResult then hands that list to the registered
 * callbacks only while the loader is started.
 */
package com.lanmenex.swiffpay.utils;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.lanmenex.swiffpay.model.History;
import com.velsafen.sdk.DBModel;

import java.util.List;

public class HistoryLoader extends AsyncTaskLoader<List<History>> {
	private Context context;

	public HistoryLoader(Context context) {
		super(context);
		this.context = context;
	}

	/****************************************************/
	/** (1) A task that performs the asynchronous load **/
	/****************************************************/

	@Override
	public List<History> loadInBackground() {

		// Create corresponding History
		DBModel db = DBModel.getInstance(context);
		Cursor history_cursor = db.getHistory();
		List<History> entries = History.initWithCursor(history_cursor);

		return entries;
	}

	/********************************************************/
	/** (2) Deliver the results to the registered listener **/
	/********************************************************/

	@Override
	public void deliverResult(List<History> data) {
		// A result that arrives after a reset goes to onReleaseResources, which does nothing here.
		// A reset loader is not started, so the result is then dropped rather than delivered.
		if (isReset()) {
			if (data != null) {
				onReleaseResources(data);
			}
		}
		if (isStarted()) {
			super.deliverResult(data);
		}

	}

	/*********************************************************/
	/** (3) Implement the Loader's state-dependent behavior **/
	/*********************************************************/

	protected void onReleaseResources(List<History> data) {

		// nothing to do
	}

}
