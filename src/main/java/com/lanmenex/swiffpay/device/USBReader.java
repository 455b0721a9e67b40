/*
 * Adapts the callbacks of a USB EMV card reader to the app's ReaderListener. initReader creates
 * and registers a UsbReaderReceiver, and that receiver then reports numeric status codes to
 * onReceiveEMVReaderStatus. Connect and disconnect codes update isConnected and report the reader
 * type to the callback. startProcessing restarts the check-card thread and arms isStartProcessing,
 * so that the next card insertion runs processEmv. processEmv builds a map holding the KSN and a
 * reader tag, gives the receiver to the VelsafenInterface singleton and passes the map to the
 * callback. startProcessing and stop both use usbReceiver, so initReader has to run before either
 * of them.
 */
package com.lanmenex.swiffpay.device;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.listener.ReaderListener;
import com.lanmenex.swiffpay.utils.GlobalVariables;
import com.lanmenex.swiffpay.utils.Helper;
import com.velsafen.sdk.EMVReaderInterfaceListener;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.UsbReaderReceiver;

import java.util.HashMap;

public class USBReader implements EMVReaderInterfaceListener

{
	/**
	 * Created only in initReader, and only on API level HONEYCOMB_MR1 or later; its cr member
	 * drives card detection, connection and KSN retrieval.
	 */
	private UsbReaderReceiver usbReceiver;
	
	Context context;
	ReaderListener callback;
	
	/**
	 * Set by startProcessing and cleared by processEmv, so one armed session turns one card
	 * insertion into one transaction request.
	 */
	private boolean isStartProcessing = false;
		
	/**
	 * Holds the last connect or disconnect status, so checkReader can answer from memory without
	 * asking the hardware.
	 */
	private boolean isConnected = false;
	
	public USBReader(Context context, ReaderListener callback)
	{
		this.context = context;
		this.callback = callback;
		this.isStartProcessing = false;
	}
	
    public void initReader() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                usbReceiver = new UsbReaderReceiver(context, this);
        		usbReceiver.registerListener();
        }	
	}
	
    public void startProcessing() {
 		// The running check-card thread is stopped before a new one is created, so each call to
 		// startProcessing restarts card detection.
 		usbReceiver.cr.stopCheckCardThread();
 		usbReceiver.cr.createCheckCardThread();

		isStartProcessing = true;
			
        callback.getPaymentListener().showMessageOnDialog(context.getResources().getString(R.string.msg_chip));
     }

    public void checkReader() {
    	if(isConnected) {
    		callback.onReaderConnected(true);
    	}
    	else {
    		callback.onReaderConnected(false);
    	}
     }
    
    @Override
    public void onReceiveCustomerData(String[] customerData) {
    }
    
    public void stop() {
    	usbReceiver.unregisterListener();
    }
    

	@Override
	public void onReceiveEMVReaderStatus(int status) {
		 Log.d("onReceiveEmvReaderStatus", status + "");
	        // Only codes 0 to 4 lead to an action; any other status is just logged.
	        switch (status) {
	            case 0: // reader connected
	                processReaderConnected();
	                break;
	            case 1: // card not readable
	            	processCardNotReadable();
	                break;
	            case 2: // card removed
	                processCardRemove();
	                break;
	            case 3: // card inserted
	                processCardInserted();
	                break;
	            case 4: // reader disconnected
	                processReaderDisconnected();
	                break;
	            default:
	                break;
	        }
	}
	
	private void processEmv() {
		
		callback.getPaymentListener().showMessageOnDialog(context.getResources().getString(R.string.msg_processing));
		
		 // Cleared before connecting, so a second insertion starts nothing until startProcessing
		 // arms the flag again.
		 isStartProcessing = false;
		 usbReceiver.cr.connect();
		 
         // The reader's KSN bytes become hex text so they fit the string-valued transaction map.
         String ksn = Helper.Bytes2HexString(usbReceiver.cr.getKSN());
         
		HashMap<String, String> transactionData = new HashMap<String, String>();
		transactionData.put("ksn", ksn);
		transactionData.put("reader", "ibank");
		
		// The singleton gets this receiver before the callback runs, so the receiver is in place
		// when the transaction request is handled.
		VelsafenInterface.getInstance().setUsbReceiver(usbReceiver);
		
		callback.onReceiveMakeEmvTransaction(transactionData);
		
	}
	
	private void processReaderConnected() {
		isConnected = true;
		callback.setReaderConnected(GlobalVariables.ReaderType.ibank);
		callback.onReaderConnected(true);
	}
	
	private void processCardInserted() {
		
		// An insertion also reports the reader type as ibank, but it does not change isConnected.
		callback.setReaderConnected(GlobalVariables.ReaderType.ibank);
		
		
		// If startProcessing has not been called, an inserted card only updates the reader type.
		if(isStartProcessing) {
			processEmv();
		}
	}
	
	private void processCardRemove() {
		
	}
	
	private void processReaderDisconnected() {
		isConnected = false;
		
		callback.setReaderConnected(GlobalVariables.ReaderType.none);
		callback.onReaderConnected(false);
	}
	
	private void processCardNotReadable() 
	{
		
	}
}
