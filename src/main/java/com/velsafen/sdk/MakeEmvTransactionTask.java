/*
 * Runs an EMV payment off the main thread. onPreExecute fills the shared SdkState.lastLocation on
 * the UI thread if it is unset. doInBackground calls VelsafenController only when the
 * mock-location check returns 0. onPostExecute passes any non-zero code to geoCallback. The
 * payment outcome reaches callback through VelsafenController, not through the task's result.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.os.AsyncTask;

public class MakeEmvTransactionTask extends AsyncTask<String, Void, Integer> {

    Activity activity;
    NetworkTaskInterfaceListener callback;
    GeoLocationInterfaceListener geoCallback;
    String pin;

    String paymentData;

    public MakeEmvTransactionTask(Activity activityParam, NetworkTaskInterfaceListener callbackParam, GeoLocationInterfaceListener geoCallbackParam
    , String paymentDataParam, String pinParam) {
        activity = activityParam;
        callback = callbackParam;
        geoCallback = geoCallbackParam;
        paymentData = paymentDataParam;
        pin = pinParam;
    }

    @Override
    protected void onPreExecute() {
        // The location is looked up only while the shared field is still null.
        if(SdkState.lastLocation == null){
            LocationHelper locationObj = new LocationHelper(activity);
            SdkState.lastLocation = locationObj.findLastKnownLocation();
        }
    }

    @Override
    protected Integer doInBackground(String... param) {

        int checkResult = ConfigUtils.checkMockLocation(activity);

        if(checkResult == 0) {
            // prepareTransaction runs before the EMV call on the same background thread.
            VelsafenController.prepareTransaction();
            VelsafenController.makeEmvTransaction(activity, callback, paymentData);
        }

        return checkResult;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // A zero result reports nothing here, because the transaction path reports through
        // callback instead.
        if(result != 0){
            geoCallback.onReceiveErrorMsg(result);
        }
    }

}
