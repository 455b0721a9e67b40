package com.velsafen.sdk;

import android.app.Activity;
import android.os.AsyncTask;

public class VerifyStaffPinTask extends AsyncTask<String, Void, Void> {
	Activity activity;
	TransactionInterfaceListener listener;
	String staffPin = "";
	
	/**
	 * verify the pin entered by staff
	 * @param self activity  refers the current activity
	 * @param myListener the listener that receives the result of the verification
	 * @param myPin the pin entered by staff
	 */
	public VerifyStaffPinTask(Activity self, TransactionInterfaceListener myListener, String myPin)
	{
		activity = self;
		listener = myListener;
		staffPin = myPin;
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			Thread.sleep(50);
			Fgsecure.getInstance().verifyFgsPin(staffPin);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}	
	
	 
	public void processWithResult()
	 {
			String verifyPin = RequestState.getInstance().fgsPasscode;
		              
		if(verifyPin.equals(""))
		{
			int errCode = RequestState.getInstance().fgsErrorCode;
			listener.onReceiveFailedVerifyFgsPin(errCode);
		}
		else 
		{
			listener.onReceivePassVerifyFgsPin(true);
		}
	 }
}
