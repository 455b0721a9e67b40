/*
 * Runs a card payment in the background from a map of payment fields. The location fallback, the
 * mock-location check and the error reporting work the same way as in the EMV task. A non-zero
 * check code skips the transaction entirely and is sent to geoCallback on the UI thread.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.HashMap;

public class MakeTransactionTask extends AsyncTask<String, Void, Integer> {

    Activity activity;
    TransactionInterfaceListener callback;
    GeoLocationInterfaceListener geoCallback;
    HashMap<String, String> paymentData;

    public MakeTransactionTask(Activity activityParam, TransactionInterfaceListener callbackParam, GeoLocationInterfaceListener geoCallbackParam, HashMap<String, String> paymentDataParam) {
        activity = activityParam;
        callback = callbackParam;
        geoCallback = geoCallbackParam;
        paymentData = paymentDataParam;
    }

    @Override
    protected void onPreExecute() {
        if(SdkState.lastLocation == null){
            LocationHelper locationObj = new LocationHelper(activity);
            SdkState.lastLocation = locationObj.findLastKnownLocation();
        }
    }

    @Override
    protected Integer doInBackground(String... params) {

        // Any non-zero value is treated as an error code and blocks the payment.
        int checkResult = ConfigUtils.checkMockLocation(activity);

        if(checkResult == 0) {
            VelsafenController.prepareTransaction();
            // The result is delivered through callback inside the controller, so onPostExecute
            // handles only check failures.
            VelsafenController.makeTransaction(activity, callback, paymentData);
        }

        return checkResult;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if(result != 0){
            geoCallback.onReceiveErrorMsg(result);
        }
    }

}
