/*
 * Calls FGAccountList's initialize with the activity and URL given at construction, on a
 * background thread; it yields null and has no onPostExecute.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.os.AsyncTask;

import com.fgsecure.auth.FGAccountList;

/**
 * FGSInitializationTask points the sign-in service library at the sign-in server of the session.
 */
final class FGSInitializationTask extends AsyncTask<Object, Void, Void> {
	private Activity activity;
	private String fgsServerUrl;

	public FGSInitializationTask(Activity activity, String fgsServerUrl) {
		this.activity = activity;
		this.fgsServerUrl = fgsServerUrl;
	}

	@Override
	protected Void doInBackground(Object... params) {
		FGAccountList.getInstance().initialize(activity, fgsServerUrl);
		return null;
	}
}
