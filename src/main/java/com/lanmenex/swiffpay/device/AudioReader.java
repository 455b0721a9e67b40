/*
 * Drives a card-reader session through the Velsafen SDK. initReader builds the reader and starts
 * listening, and startProcessing then asks for a swipe or a card check depending on readerType.
 * The SDK's status and data callbacks route to the ReaderListener and its payment listener. A
 * card-present status leads to processEmv, which picks level-one or full EMV using the firmware
 * flag set in onReceiveDeviceInfo. Swipe data and online-process requests become transaction maps
 * passed to onReceiveMakeTransaction, and dialog buttons loop back into startProcessing() or
 * dismiss the dialog.
 */
package com.lanmenex.swiffpay.device;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import com.bbpos.emvswipe.EmvSwipeController;
import com.synemex.direct.R;
import com.lanmenex.swiffpay.listener.ReaderListener;
import com.lanmenex.swiffpay.utils.GlobalVariables;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.VelsafenReader;
import com.velsafen.sdk.VelsafenReaderInterfaceListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Turns reader SDK callbacks into ReaderListener calls. Per-transaction state (chipFailureCount,
 * msr_fallback) is reset only by startProcessing(String).
 */
public class AudioReader implements VelsafenReaderInterfaceListener {
	Context context;
	/**
	 * Set once: startProcessing(String) stores a code only while this field is empty, so later
	 * codes are ignored. onReceiveSetAmount forwards it, and it is null if startProcessing(String)
	 * never ran.
	 */
	private String currencyCode;
	ReaderListener callback;
	VelsafenReader velsafenReader;
	String readerType;
	/**
	 * Becomes true on the third chip failure in a transaction. The next accepted bbpos swipe then
	 * carries fallback_msr=1.
	 */
	boolean msr_fallback;
	/**
	 * True only when the device reports firmware version 4.11; processEmv then calls
	 * startEmvLevelOne instead of startEmv.
	 */
	public boolean isWebKernel;
	/**
	 * Set true when a card-exists status starts EMV, and false when swipe data is forwarded.
	 */
	public boolean isEmvTransaction;
	/**
	 * Counts chip read failures (status CHIP_ERROR) since the last startProcessing(String). It
	 * decides when swipe fallback is allowed.
	 */
	int chipFailureCount=0;
	public AudioReader(Context c, ReaderListener _callback, String type) {
		this.context = c;
		this.callback = _callback;
		msr_fallback = false;
		this.readerType = type;
	}

    public void initReader() {
    	// Each call builds a new VelsafenReader for the current readerType and starts listening right
    	// away.
    	velsafenReader = new VelsafenReader(context, this, this.readerType);  
    	startListen();
    }
      
    /**
     * Later calls such as startListen, stopListen and release use the new readerType.
     */
    public void initReader(String reader){
    	this.readerType = reader;
    	initReader();
    }
    
    /**
     * This method, stopListen and release do nothing until initReader has built the reader; most
     * other methods call velsafenReader without this check.
     */
    public void startListen() {
    	if (velsafenReader != null) {
    		velsafenReader.registerListen(this.readerType);
    	}
    }
   
    public void stopListen() {
    	if (velsafenReader != null) {
            velsafenReader.stopListen(this.readerType);
    	}
    }    
    
    public void release() {
    	if(velsafenReader != null) {
    		velsafenReader.release(this.readerType);
    	}    
    }
    
	@Override
	public void onReceiveDeviceInfo(HashMap<String, String> deviceInfo) {
        // Both keys must be present: a missing firmwareVersion throws NullPointerException at
        // equals, and a non-numeric battery value makes parseInt throw NumberFormatException.
        String batteryPercentage = deviceInfo.get("battery");
        if (deviceInfo.get("firmwareVersion").equals("4.11")){
        	isWebKernel = true;
        }else{
        	isWebKernel = false; 
        }
        int batteryLevel = Integer.parseInt(batteryPercentage);
    	callback.getPaymentListener().showBatteryLevel(batteryLevel);
        // Connection is reported only after the battery level has been shown.
        callback.onReaderConnected(true);
	}
	
	@Override
	public void onReceiveEmvTransactionResult(HashMap<String, String> result, String emvData) {
		callback.onReceiveReaderResult(result);
	}

	@Override
	public void onReceiveReaderStatus(int status) {
		Log.d("onReceiveReaderStatus", ""+status);
		if(status == READER_READY){
            callback.setReaderConnected(GlobalVariables.ReaderType.magswipeonly);
            callback.onReaderConnected(true);
	}	else if (status == READER_ERROR) {
			callback.setReaderConnected(GlobalVariables.ReaderType.none);
			callback.getPaymentListener().showReaderError();
		} else if (status == READER_OFF) {
            // The connection is dropped only if a bbpos or swipe-only reader was marked connected,
            // so other states are left unchanged and no disconnect is reported.
            if(callback.getReaderConnected() == GlobalVariables.ReaderType.bbpos || callback.getReaderConnected() == GlobalVariables.ReaderType.magswipeonly) {
            	 callback.setReaderConnected(GlobalVariables.ReaderType.none);
                 callback.onReaderConnected(false);
            }
		} else if (status == READER_TIMEOUT) {
			// Cancel closes the dialog; Retry calls startProcessing(), which keeps
			// chipFailureCount and msr_fallback.
			callback.getPaymentListener().showDialog(context.getResources().getString(R.string.header_card_timeout), context.getResources().getString(R.string.alert_card_timeout_msg), cancelClickListener, checkCardClickListener, context.getResources().getString(R.string.cancel), context.getResources().getString(R.string.retry));
		} else if (status == READER_SYNCH_FAIL) {
			callback.setReaderConnected(GlobalVariables.ReaderType.none);
			callback.getPaymentListener().showReaderSyncFail();
		} else if (status == CARD_EXISTS) {
			processEmv();
		} else if (status == BBPOSError) {
			callback.getPaymentListener().dismissDialog();
			// The cast requires the context to be an Activity.
			VelsafenInterface.getInstance().disconnectNetworkTask((Activity) context);
			callback.getPaymentListener().showMsg("Reader Error", context.getResources().getString(R.string.error_bbpos_reader_response));
		} else if (status == BBPOS) {
			// The device info reply arrives in onReceiveDeviceInfo, which sets isWebKernel and
			// reports the connection.
			velsafenReader.getDeviceInfo();
            callback.setReaderConnected(GlobalVariables.ReaderType.bbpos);
		} else if (status == CHIP_ERROR) {
			chipFailureCount++;
			// The first two failures offer a retry. On the third (chipFailureCount 3), swipe
			// fallback is announced and the next swipe is tagged as fallback.
			if (chipFailureCount > 2) {
				// Only OK is offered here. Pressing it calls startProcessing() with
				// chipFailureCount still 3, so checkServiceCode now accepts the swipe of a chip
				// card.
				callback.getPaymentListener().showDialog(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_chip_error_fallback), null, checkCardClickListener, null, context.getResources().getString(R.string.ok));
				msr_fallback = true;
			} else {
				callback.getPaymentListener().showDialog(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_chip_read_failure), cancelClickListener, checkCardClickListener, context.getResources().getString(R.string.cancel), context.getResources().getString(R.string.retry));
			}
		} else if (status == CARD_NOT_EXISTS) {
			callback.getPaymentListener().showDialog(context.getResources().getString(R.string.header_card_timeout), context.getResources().getString(R.string.alert_card_timeout_msg), cancelClickListener, checkCardClickListener, context.getResources().getString(R.string.cancel), context.getResources().getString(R.string.retry));
		}
	}

	@Override
	public void onReceiveRequestTerminalTime() {
	    Date today = new Date();
	    // Gives twelve digits: two each for year, month, day, hour, minute and second, in the
	    // default time zone.
	    SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
	    String formatted = formatter.format(today);
    	velsafenReader.sendTerminalTime(formatted);		
	}
	
	/**
	 * The one-second sleep blocks the calling thread before EMV begins. If the sleep is
	 * interrupted, the exception is only printed and EMV still starts.
	 */
	private void processEmv() {
        callback.getPaymentListener().showMessageOnDialog(context.getResources().getString(R.string.msg_processing));
        isEmvTransaction = true;
        try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}       
        if (isWebKernel) {
        	velsafenReader.startEmvLevelOne();
        } else {
        	velsafenReader.startEmv();
        }
	}
	
	@Override
	public void onReceiveResponseReadCard(HashMap<String, String> response) {
		Log.d("onReceiveResponseReadCard", response.keySet().toString());
		// A read error shows a dialog whose OK button restarts card checking.
		if (response.containsKey("error_message")) {
			callback.getPaymentListener().showDialog(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_swipe), null, checkCardClickListener, null, context.getResources().getString(R.string.ok));
		} else {
			// For bbpos, chip cards are refused until there have been three chip failures. Other
			// reader types forward every swipe without a service code check.
			if (this.readerType.equals("bbpos")) {
				if (checkServiceCode(response.get("service_code"))) {
					isEmvTransaction = false;
					if (msr_fallback) {
						// Adds the flag to the SDK's own map before it is forwarded.
						response.put("fallback_msr", "1");
					}
					callback.getPaymentListener().showMessageOnDialog(context.getResources().getString(R.string.msg_processing));
					callback.onReceiveMakeTransaction(response);
				} else {
					callback.getPaymentListener().showDialog(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_insert_card), null, checkCardClickListener, null, context.getResources().getString(R.string.ok));
				}
			} else {
				isEmvTransaction = false;
				callback.getPaymentListener().showMessageOnDialog(context.getResources().getString(R.string.msg_processing));
				callback.onReceiveMakeTransaction(response);
			}
		}
	}

	/**
	 * Returns false, forcing a chip insert, for bbpos cards whose service code starts with 6 or 2
	 * while chipFailureCount is below 3. With chipFailureCount 2 the swipe is rejected; with 3 it
	 * is accepted. A null serviceCode throws NullPointerException.
	 */
	private boolean checkServiceCode(String serviceCode) {
		boolean returnValue = true;
		if (this.readerType.equals("bbpos")) {
	        //service code starts with '6' or '2' for EMV
            if (serviceCode.startsWith("6") || serviceCode.startsWith("2")) {
            	if (chipFailureCount < 3)
            		returnValue = false;
            }
		}
		return returnValue;
	}

	@Override
	public void onReceiveSetAmount() {
		// The amount comes from the payment listener and is always sent as a PAYMENT transaction.
		velsafenReader.setAmount(callback.getPaymentListener().getAmount(), currencyCode, EmvSwipeController.TransactionType.PAYMENT);
	}

	@Override
	public void onRecieveBBPosAPDUCommand(String apduCommand) {}

	@Override
	public void onRequestFinalConfirm() {
        // Always confirms without asking the user.
        velsafenReader.sendFinalConfirm(true);
	}

	@Override
	public void onRequestOnlineProcess(HashMap<String, String> data) {
		// Builds an emv_chip map. cipher_text and ksn are copied as given, even if null; ccname
		// and ccnum default to empty strings; emvData and the expiry fields are empty.
		HashMap<String, String> transactionData = new HashMap<String, String>();
		transactionData.put("mode", "emv_chip");
		transactionData.put("cipher_text", data.get("cipher_text"));
		transactionData.put("ksn", data.get("ksn"));
		transactionData.put("reader", "bbpos");
		transactionData.put("emvData", "");
		transactionData.put("ccname", (data.get("ccname") == null) ? "":data.get("ccname"));
		transactionData.put("ccnum",  (data.get("ccnum") == null) ? "":data.get("ccnum"));
		transactionData.put("expiry_yyyy", "");
		transactionData.put("expiry_mm", "");
		callback.onReceiveMakeTransaction(transactionData);
	}	
	/**
	 * An empty pin cancels PIN entry at the reader. A null pin throws NullPointerException.
	 */
	public void sendPin(String pin) {
		if(pin.equals("")) {
			velsafenReader.cancelPinEntry(); 
		} else {
			velsafenReader.sendPinEntryResult(pin);
		}
	}
	
	@Override
	public void onRequestPinEntry() {
		callback.getPaymentListener().onRequestPinEntry();
	}

	/**
	 * The index is passed unchanged to selectApplication, matching a position in the AID list
	 * given to showAIDList.
	 */
	public void selectAid(int index) {
		velsafenReader.selectApplication(index);
	}
	
	@Override
	public void onRequestSelectApplication(ArrayList<String> aidList) {
		callback.getPaymentListener().showAIDList(aidList);
	}

	@Override
	public void onRequestServerConnectivity() {
        // Always reports server connectivity as available.
        velsafenReader.sendServerConnectivity(true);
	}

	@Override
	public void onReturnPowerOnIccResult(boolean result, String ksn, String atr) {
		// On failure the dialog is only dismissed, and no transaction is started.
		if (result) {
			HashMap<String, String> transactionData = new HashMap<String, String>();
			transactionData.put("ksn", ksn);
			transactionData.put("reader", "bbpos");
			// Hands this reader to VelsafenInterface before reporting the power-on result.
			VelsafenInterface.getInstance().setVelsafenReader(velsafenReader);
			callback.onReceiveMakeEmvTransaction(transactionData);
		} else {
			callback.getPaymentListener().dismissDialog();
		}
	}

	private DialogInterface.OnClickListener checkCardClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
            // Calls the no-argument overload, so failure counts and the fallback flag carry over
            // across retries.
            startProcessing();
		}
	};

	private DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			// Cancels the dialog it was pressed in, then asks the payment listener to dismiss its
			// dialog too.
			dialog.cancel();
			callback.getPaymentListener().dismissDialog();
		}
	};
	
    public void startProcessing(String currencyCode) {
    	if (TextUtils.isEmpty(this.currencyCode)) {
        	this.currencyCode = currencyCode;
    	}
    	// Reset here rather than in startProcessing(), so retries from dialogs keep adding to
    	// chipFailureCount until a new transaction starts.
    	msr_fallback = false;
    	chipFailureCount = 0;
    	startProcessing();
    }
    
    public void startProcessing() {
    	// Any readerType other than unimag, goldenseed or bbpos starts nothing and shows no
    	// message.
    	if (this.readerType.equals("unimag") || this.readerType.equals("goldenseed")) {
            velsafenReader.startSwipeCard(this.readerType);
            callback.getPaymentListener().showMessageOnDialog(context.getResources().getString(R.string.msg_swipe));
    	} else if (this.readerType.equals("bbpos")) {
			velsafenReader.checkCard(this.readerType);
			callback.getPaymentListener().showMessageOnDialog(context.getResources().getString(R.string.msg_swipe_or_chip));
    	}
    }

    public void sendOnlineProcessingResult(String ARC, String IAD, String IS) {
    	Log.d("AudioReader", "sendOnlineProcessingResult");
    	// ARC, IAD and IS are passed through unchanged to the reader.
    	velsafenReader.sendOnlineProcessingResult(ARC, IAD, IS);
    }

    public void checkReader() {
    	Log.d("checkReader", "AudioReader");
    	// bbpos is confirmed later through the device info reply. unimag and goldenseed report
    	// connected at once, and other types report nothing.
    	if (this.readerType.equals("bbpos")) {
    		velsafenReader.getDeviceInfo();
    	} else if(this.readerType.equals("unimag")) {
    		 callback.onReaderConnected(true);
    	} else if(this.readerType.equals("goldenseed")){
    		 callback.onReaderConnected(true);
    	}
     }
}
