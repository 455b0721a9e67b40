/*
 * Connects the app to a paired Bluetooth card reader of one of two kinds and passes that reader's
 * events to a ReaderListener during a payment. The constructor registers a receiver for adapter
 * and link broadcasts. Those broadcasts, and initReader, start a synchronized search of bonded
 * devices that tries each device whose name matches and waits up to three seconds for the SDK
 * status callback to wake it through lock. The status callbacks set readerName, which
 * startProcessing, sendOnlineProcessingResult and askPinBlock use to choose between st100Device
 * and miuraDevice. For the miura type a sale moves from startProcessing to a swipe or chip read,
 * then an online request, an optional PIN block, the host result sent back and a final reader
 * result, with bluetoothPhase tracking the step.
 */
package com.lanmenex.swiffpay.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.listener.FragmentListener;
import com.lanmenex.swiffpay.listener.ReaderListener;
import com.lanmenex.swiffpay.utils.GlobalVariables;
import com.lanmenex.swiffpay.utils.GlobalVariables.ReaderType;
import com.lanmenex.swiffpay.utils.Helper;
import com.velsafen.sdk.BluetoothChatService;
import com.velsafen.sdk.BluetoothInterfaceListener;
import com.velsafen.sdk.BluetoothReader;
import com.velsafen.sdk.MiuraInterfaceListener;
import com.velsafen.sdk.MyApplication;
import com.velsafen.sdk.SerialInterfaceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class BluetoothReaderDevice implements MiuraInterfaceListener, SerialInterfaceListener, BluetoothInterfaceListener {

	/**
	 * Each search branch nulls the other reader's field, so the branch that ran last leaves only
	 * its own reader set.
	 */
	public BluetoothReader miuraDevice = null;
	public BluetoothChatService st100Device = null;

	public BluetoothAdapter mBluetoothAdapter = null; 
	/**
	 * Monitor shared by the search thread and the status callbacks: the search waits on it after
	 * connect, and STATE_LISTEN or STATE_CONNECTED notifies it.
	 */
	final Object lock = new Object();
	/**
	 * Static and replaced by each search branch: the ST100 branch creates a new instance, the
	 * miura branch takes getInstance(). Its connection status is read after the wait to decide
	 * whether the search stops.
	 */
	public static MyApplication bluetoothApp = null;

	/**
	 * Counts STATE_NO_EMV events since the last STATE_READY or clearData; checkServiceCode reads
	 * it to decide whether a swipe is accepted.
	 */
	int chipFailureCount = 0;

	/**
	 * Empty while no reader is connected, otherwise the ReaderType name of the connected reader;
	 * it routes every reader call below.
	 */
	private String readerName = "";
	/**
	 * Set just before the search waits, so the status callbacks know a thread may be blocked on
	 * lock.
	 */
	private boolean isWaiting = false;
	/**
	 * Last status from either SDK callback; initReader searches only when it is 0 or 1.
	 */
	public int status = 0;
	/**
	 * Moves from none to start in processEmv, to online on the go-online request and to receive
	 * once the host result is sent. It returns to none on the reader result, a cancel, an error or
	 * card removal.
	 */
	public enum emvLvl2Phase{
		none,
		start,
		online,
		receive,
	};

	public emvLvl2Phase bluetoothPhase;

	/**
	 * Reacts to adapter and link events by trying to connect a paired reader on its own thread.
	 * ACL_DISCONNECTED of an ST100 or Miura device stops that reader and drops it, so the next
	 * attempt creates a new instance.
	 */
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{	
			Log.d("Bluetooth receive",intent.getAction());
			// Each trigger schedules a delayed search: a new bond waits 5000 ms and the other
			// events wait 1000 ms.
			if(intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_ACL_CONNECTED)){
				initializeBluetoothReaderAfter(1000);
			}else if(intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				// A missing extra yields -1, which matches no state, so no search starts.
				int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				Log.d("bondState",bondState + "");
				if(bondState == BluetoothDevice.BOND_BONDED){
					initializeBluetoothReaderAfter(5000);
				}
			}else if(intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)){
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				Log.d("state", state + "");
				if(state == BluetoothAdapter.STATE_ON){
					initializeBluetoothReaderAfter(1000);
				}

			}else if(intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)){
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
				Log.d("state", state + "");
				if(state == BluetoothAdapter.STATE_CONNECTED){
					initializeBluetoothReaderAfter(1000);
				}

			} else if(intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// A device or name that is null becomes "", so neither contains check passes and
				// nothing is stopped.
				String deviceBTName = (device == null || device.getName() == null) ? "" : device.getName();
				try{
					if (st100Device != null && deviceBTName.contains("ST100")) {
						st100Device.stop();
						st100Device = null;
					}

					if(miuraDevice != null && deviceBTName.contains("Miura")){
						miuraDevice.stop();
						miuraDevice = null;
					}
				} catch(Exception e){
					e.printStackTrace();
				}
			}

		}
	};

	/** Waits on a thread of its own, so a broadcast never blocks the main thread, then searches. */
	private void initializeBluetoothReaderAfter(final long delay){
		new Thread(){
			public void run(){
				try {
					// An interrupted sleep is only logged, and the search still runs.
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				initializeBluetoothReader();
			}
		}.start();
	}

	/**
	 * Starts the search without delay, and only when the adapter is enabled and the last status is
	 * 0 or 1.
	 */
	public void initReader()
	{
		if(mBluetoothAdapter.isEnabled() && (status == 0 || status == 1)){

			Thread t = new Thread(){
				public void run(){
					initializeBluetoothReader();
				}
			};
			t.start();
		}
	}

	/**
	 * Returns 0 while the adapter is off, otherwise the number of bonded devices, whatever their
	 * names.
	 */
	public int getPairedDevicesCount()
	{
		int i = 0;
		if(!mBluetoothAdapter.isEnabled())
			i = 0;
		else{

			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			i = pairedDevices.size();

		}
		return i;
	}

	/**
	 * Runs from the receiver's and from initReader's worker threads; being synchronized keeps two
	 * connection attempts from overlapping. A non-empty readerName means a reader is already
	 * connected, so it returns at once. Status 0 clears readerName, which lets the search run
	 * again.
	 */
	private synchronized void initializeBluetoothReader(){

		if(!readerName.equals("")){
			return;
		}

		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

		// If there are paired devices
		if (pairedDevices.size() > 0) {
			// The label lets the break inside the if leave the whole loop once a reader reports
			// connected.
			loop: for(BluetoothDevice device : pairedDevices){
				String deviceBTName = device.getName();
				String deviceAddress = device.getAddress();

				if(deviceBTName.contains("ST100")){

					miuraDevice = null;

					if(st100Device == null){
						// An existing st100Device is reused across searches; only the first match
						// creates it and wires it into a new MyApplication.
						st100Device = new BluetoothChatService(context, null, this);
						bluetoothApp = new MyApplication();
						bluetoothApp.setVelsafenConnectedThread(st100Device);
					}

					BluetoothDevice defaultDevice = mBluetoothAdapter.getRemoteDevice(deviceAddress);
					// After connect the thread waits up to 3000 ms; a STATE_LISTEN or
					// STATE_CONNECTED callback wakes it sooner. On timeout the status check
					// decides whether to try the next paired device.
					st100Device.connect(defaultDevice,true);
					synchronized (lock) {
						isWaiting = true;
						try {
							lock.wait(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// If not connected, the loop goes on to the next bonded device, so a later
					// matching device can still connect.
					if(bluetoothApp.getVelsafenConnectionStatus() == BluetoothChatService.STATE_CONNECTED)
						break loop;

				} else if(deviceBTName.contains("Miura")){

					st100Device = null;

					if(miuraDevice == null){
						miuraDevice = new BluetoothReader(context, null, this);
						bluetoothApp = MyApplication.getInstance();
						bluetoothApp.setBluetoothConnectedThread(miuraDevice);
					}

					BluetoothDevice defaultDevice = mBluetoothAdapter.getRemoteDevice(deviceAddress);                       
					// Same connect and wait pattern as the ST100 branch, with the miura status
					// read from bluetoothApp afterwards.
					miuraDevice.connect(defaultDevice);

					synchronized (lock) {
						isWaiting = true;
						try {
							lock.wait(3000);
						} catch (InterruptedException e) {						
							e.printStackTrace();
						}
					}

					if(bluetoothApp.getBluetoothConnectionStatus() == MiuraInterfaceListener.STATE_CONNECTED)
						break loop;
				}
			}
		}
	}

	@Override
	public void onReceiveBluetoothReaderResponse(HashMap<String, String> params) {
	}

	Context 			context;
	ReaderListener 		callback;
	boolean 			msr_fallback;
	private HashMap<String, String> 	onlineRequestData;
	private String 		maskedData;
	private ArrayList<String> 	aidKeyList;
	private boolean 	isStartProcessing;

	private HashMap<String, String> bluetoothTransactionData;
	private String currencyCode;
	public boolean isEmvTransaction;

	/**
	 * The one receiver is registered with five filters; the single unregisterReceiver in stop
	 * removes all of them.
	 */
	public BluetoothReaderDevice(Context c, ReaderListener _callback)
	{
		context = c;
		callback = _callback;
		msr_fallback = false;		
		// Every adapter call in this class goes through this field.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		isStartProcessing = false;
		bluetoothTransactionData = new HashMap<String, String>();
		bluetoothPhase = emvLvl2Phase.none;
		Log.d("register", "registerReceiver");
		context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
		context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
		context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
		context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
	}

	@Override
	public void onReceiveBTDeviceAddress(String address) {
	}

	@Override
	public void onReceiveBluetoothStatus(int status) {
	}

	@Override
	public void onReceiveAPDUResponse(String data) {
	}

	/**
	 * Handles status from the ST100 reader; several values share names with the miura set but are
	 * compared against SerialInterfaceListener's constants.
	 */
	@Override
	public void onReceiveSerialStatus(int status)
	{
		Log.d("BluetoothReader",  status + "");
		this.status = status;

		// Clearing readerName is what lets initializeBluetoothReader search again.
		if(status == SerialInterfaceListener.STATE_NONE){
			readerName = "";
			callback.setReaderConnected(ReaderType.none);
			callback.onReaderConnected(false);

		} else if (status == SerialInterfaceListener.STATE_LISTEN){
			// A listen state wakes the search as well, so a failed link ends the three-second wait
			// early and the status check then moves on.
			callback.setReaderConnected(ReaderType.none);
			if(isWaiting){
				synchronized (lock) {
					lock.notify();
				}
			}
			callback.onReaderConnected(false);

		}else if(status == SerialInterfaceListener.STATE_CONNECTING){

		} else if (status == SerialInterfaceListener.STATE_CONNECTED){
			callback.setReaderConnected(ReaderType.ST100);

			// From here on readerName routes startProcessing, askPinBlock and
			// sendOnlineProcessingResult to st100Device.
			readerName = GlobalVariables.ReaderType.ST100.name();
			if(isWaiting){
				synchronized (lock) {
					lock.notify();
				}
			}
			callback.onReaderConnected(true);

		} else if (status == SerialInterfaceListener.STATE_READY){

		} else if (status == SerialInterfaceListener.STATE_NO_EMV){

		} else if (status == SerialInterfaceListener.STATE_TIMEOUT){
			// Each failure status below ends the transaction phase and replaces the current dialog
			// with a message, all under the same header string.
			bluetoothPhase = emvLvl2Phase.none;
			callback.getPaymentListener().dismissDialog();
			callback.getPaymentListener().showDialog(
					context.getResources().getString(R.string.header_st100_timeout), 
					context.getResources().getString(R.string.alert_st100_timeout));
		} else if (status == SerialInterfaceListener.STATE_CANCEL){
			bluetoothPhase = emvLvl2Phase.none;
			callback.getPaymentListener().dismissDialog();
			callback.getPaymentListener().showDialog(
					context.getResources().getString(R.string.header_st100_timeout), 
					context.getResources().getString(R.string.alert_st100_cancel));
		} else if (status == SerialInterfaceListener.STATE_CARDERROR){
			bluetoothPhase = emvLvl2Phase.none;
			callback.getPaymentListener().dismissDialog();
			callback.getPaymentListener().showDialog(
					context.getResources().getString(R.string.header_st100_timeout), 
					context.getResources().getString(R.string.alert_st100_card_error));
		} else if (status == SerialInterfaceListener.STATE_CARDREMOVED){
			bluetoothPhase = emvLvl2Phase.none;
			callback.getPaymentListener().dismissDialog();
			callback.getPaymentListener().showDialog(
					context.getResources().getString(R.string.header_st100_timeout), 
					context.getResources().getString(R.string.alert_st100_card_remove));
		} else if (status == SerialInterfaceListener.STATE_ERROR){
			bluetoothPhase = emvLvl2Phase.none;
			callback.getPaymentListener().dismissDialog();
			callback.getPaymentListener().showDialog(
					context.getResources().getString(R.string.header_st100_timeout), 
					context.getResources().getString(R.string.alert_st100_error));
		}
	}

	@Override
	public void onReceiveStatusResponse(String arg0) {		
	}

	@Override
	public void onReceiveDeviceAddress(String arg0) {		
	}	
	
	@Override
	public void onReceiveMagSwipeResponse(HashMap<String, String> data) {

		// Swipes are ignored unless startProcessing armed a Miura transaction. An accepted swipe,
		// processEmv and abortMiura disarm it.
		if(isStartProcessing){
			// If ksn or cipher_text is empty, an error dialog with a settings button is shown, and
			// isStartProcessing stays true so another swipe is accepted.
			if(TextUtils.isEmpty(data.get("ksn"))
					|| TextUtils.isEmpty(data.get("cipher_text"))){				
				callback.getPaymentListener().dismissDialog();
				callback.getPaymentListener().showDialog("", 
								context.getResources().getString(R.string.error_get_data), 
								null, 
								goToSettingsListener, 
								context.getResources().getString(R.string.cancel_label), 
								context.getResources().getString(R.string.go_to_settings));
						
			} else {
				miuraDevice.writeDisplayText(context.getResources().getString(R.string.card_swiped_label));

				// A swipe without service_code only updates the reader display and leaves the
				// transaction armed.
				if(data.containsKey("service_code")){					
					if(checkServiceCode(data.get("service_code"))){						
						isEmvTransaction = false;
						maskedData = data.get("masked_data");
						data.put("reader", readerName);
						callback.getPaymentListener().showMessageOnDialog(context.getResources().getString(R.string.msg_processing));
						// The swipe map itself becomes bluetoothTransactionData, so a later PIN
						// block response is merged into it.
						bluetoothTransactionData = data;
						isStartProcessing = false;
						callback.onReceiveMakeTransaction(data);

					} else {

						// A refused swipe leaves the transaction armed; an inserted card then
						// gives STATE_READY and processEmv.
						callback.getPaymentListener().showDialog("", context.getResources().getString(R.string.error_insert_card));
						miuraDevice.writeDisplayText(context.getResources().getString(R.string.insert_card_label));
					}
				}
			}
		}
	}

	/**
	 * A service code starting with "2" or "6" is refused until three chip reads have failed.
	 * Status STATE_READY resets chipFailureCount to 0 and each STATE_NO_EMV adds one. After three
	 * STATE_NO_EMV events chipFailureCount is 3, so the swipe is accepted. With counts 0 to 2 the
	 * card holder is asked to insert the card.
	 */
	private boolean checkServiceCode(String serviceCode)
	{
		boolean returnValue = true;

		// Example: "201" starts with "2", so it is refused while chipFailureCount is 0, 1 or 2;
		// "101" is accepted at any count.
		if (serviceCode.startsWith("6") || serviceCode.startsWith("2")) {
			if (chipFailureCount < 3) {
				returnValue = false;
			}

		}

		return returnValue;
	}
	/**
	 * Disarms swipe handling, resets the phase and reports the reader as not connected before
	 * telling miuraDevice to abort.
	 */
	public void abortMiura(){
		this.isStartProcessing = false;	
		this.bluetoothPhase = emvLvl2Phase.none;
		callback.onReaderConnected(false);
		miuraDevice.abort();
	}

	/**
	 * Handles status from the miura reader; the connection states mirror onReceiveSerialStatus but
	 * set ReaderType.miura.
	 */
	@Override
	public void onReceiveMiuraStatus(int status) {
		this.status = status;

		if(status == MiuraInterfaceListener.STATE_NONE){
			readerName = "";
			callback.setReaderConnected(ReaderType.none);
			callback.onReaderConnected(false);

		} else if (status == MiuraInterfaceListener.STATE_LISTEN){
			callback.setReaderConnected(ReaderType.none);
			if(isWaiting){
				synchronized (lock) {
					lock.notify();
				}
			}
			callback.onReaderConnected(false);

		}else if(status == MiuraInterfaceListener.STATE_CONNECTING){

		} else if (status == MiuraInterfaceListener.STATE_CONNECTED){
			callback.setReaderConnected(ReaderType.miura);

			readerName = GlobalVariables.ReaderType.miura.name();
			if(isWaiting){
				synchronized (lock) {
					lock.notify();
				}
			}
			callback.onReaderConnected(true);

		} else if (status == MiuraInterfaceListener.STATE_READY && isStartProcessing){
			chipFailureCount = 0;
			processEmv();
		} else if (status == MiuraInterfaceListener.STATE_NO_EMV && isStartProcessing){
			// Example: the first two NO_EMV events give counts 1 and 2, show a read failure and
			// ask for swipe or chip. The third gives 3, shows the fallback text, and
			// checkServiceCode then accepts the swipe.
			chipFailureCount++;
			if (chipFailureCount > 2) {				
				writeText(context.getResources().getString(R.string.error_chip_error_fallback));

			} else {
				writeText(context.getResources().getString(R.string.error_chip_read_failure));
				callback.getPaymentListener().showMessageOnDialog(context.getResources().getString(R.string.msg_swipe_or_chip));
			}
		} else if (status == MiuraInterfaceListener.STATE_CHIP_ERROR){

		} else if (status == MiuraInterfaceListener.STATE_USER_CANCELLED){
			bluetoothPhase = emvLvl2Phase.none;
			callback.getPaymentListener().dismissDialog();
			callback.getPaymentListener().showDialog(
					context.getResources().getString(R.string.error_title), 
					context.getResources().getString(R.string.error_user_cancelled)); 
		} else if (status == MiuraInterfaceListener.STATE_CARD_REMOVED){
			// Card removal during start shows a not-found error; during receive, after the host
			// result was sent, it asks the listener for a reversal. In any other phase nothing is
			// shown, but the phase is reset either way.
			if(bluetoothPhase == emvLvl2Phase.start){
				callback.getPaymentListener().dismissDialog();
				callback.getPaymentListener().showDialog(
						context.getResources().getString(R.string.error_title), 
						context.getResources().getString(R.string.error_card_not_found)); 
			} else if(bluetoothPhase == emvLvl2Phase.receive){
				callback.requestReversal();
			}
			bluetoothPhase = emvLvl2Phase.none;
		}

	}

	@Override
	public void onReceiveNameConnectedDevice(String arg0) {		
	}


	@Override
	public void onReceiveRequestGoOnline(HashMap<String, String> data, String iccData) {
		// Kept so onReceiveResponseReader can merge the final result into this request's fields.
		onlineRequestData = data;
		boolean requestPinEntry = false;
		HashMap<String, String> dataSend = new HashMap<String, String>();

		bluetoothPhase = emvLvl2Phase.online;

		// An empty mode marks a chip transaction; any other mode is handled as a non-EMV one.
		if(TextUtils.isEmpty(data.get("mode"))){
			dataSend.put("mode", "emv_chip");
			isEmvTransaction = true;
		} else 
			isEmvTransaction = false;

		dataSend.put("cipher_text", data.get("cipher_text"));
		dataSend.put("ksn", data.get("ksn"));
		dataSend.put("reader", readerName);
		dataSend.put("emvData", iccData);
		dataSend.put("pin_ksn", data.get("pin_ksn"));
		dataSend.put("pin_cipher_text", data.get("pin_cipher_text"));

		if(!TextUtils.isEmpty(data.get("cc_name"))){
			dataSend.put("ccname", data.get("cc_name"));
		} else 
			dataSend.put("ccname", "");

		if(!TextUtils.isEmpty(data.get("cc_number"))){
			dataSend.put("ccnum", data.get("cc_number"));
		} else 
			dataSend.put("ccnum", "");

		// Fixed placeholders are sent in place of a real expiry.
		dataSend.put("expiry_yyyy", "xxxx");
		dataSend.put("expiry_mm", "xx");

		// A requireSignature of "0" asks for a PIN, but only on the non-EMV path below.
		if(data.containsKey("requireSignature")){
			if(!TextUtils.isEmpty(data.get("requireSignature"))){
				dataSend.put("requireSignature", data.get("requireSignature"));
				if(data.get("requireSignature").equalsIgnoreCase("0"))
					requestPinEntry = true;
			}
		}

		if(data.containsKey("fallback_msr")){
			if(!TextUtils.isEmpty(data.get("fallback_msr"))){
				dataSend.put("fallback_msr", data.get("fallback_msr"));
			}
		}

		bluetoothTransactionData = dataSend;
		// only the keys are logged, the values hold card data
		Log.d("bluetoothTransactionData", bluetoothTransactionData.keySet().toString());

		// Chip data goes online at once. A non-EMV read that needs a PIN first asks the reader for
		// a PIN block, and onReceivePinBlockResponse sends the merged map instead.
		if(isEmvTransaction)
			callback.onReceiveMakeTransaction(dataSend);
		else {

			if(requestPinEntry)
				askPinBlock("", currencyCode);
			else	

				callback.onReceiveMakeTransaction(dataSend);
		}

	}

	/**
	 * Merges the PIN block fields into the go-online or swipe map and sends the result; after
	 * clearData the map is null, so a new one is created first.
	 */
	@Override
	public void onReceivePinBlockResponse(HashMap<String, String> data) {

		if(bluetoothTransactionData == null)
			bluetoothTransactionData = new HashMap<String, String>();

		bluetoothTransactionData.putAll(data);		
		// only the keys are logged, the values hold card data
		Log.d("bluetoothTransactionData", bluetoothTransactionData.keySet().toString());

		callback.onReceiveMakeTransaction(bluetoothTransactionData);

	}

	@Override
	public void onReceiveResponseReader(HashMap<String, String> data) {

		bluetoothPhase = emvLvl2Phase.none;

		// Missing keys give null here, and the equalsIgnoreCase calls below rely on both values
		// being present.
		String response_code = data.get("transaction_response_code");
		String msg = data.get("transaction_message");

		// For "-100" the reader's English message is swapped for a local string; an unmatched
		// message gets the generic error string.
		if(response_code.equalsIgnoreCase("-100")){
			if(msg.equalsIgnoreCase("Declined offline"))
				data.put("transaction_message", 
						context.getResources().getString(R.string.recp_declined_offline)); 
			else if(msg.equalsIgnoreCase("Card not supported"))
				data.put("transaction_message", 
						context.getResources().getString(R.string.card_not_supported));
			else if(msg.equalsIgnoreCase("Card invalid"))
				data.put("transaction_message", 
						context.getResources().getString(R.string.card_invalid));
			else if (msg.equalsIgnoreCase("ICC reader error"))
				data.put("transaction_message", 
						context.getResources().getString(R.string.icc_reader_error));
			else
				data.put("transaction_message", 
						context.getResources().getString(R.string.error))	;
		}

		// Only the miura reader is told to show the remove-card text.
		if(readerName.equals(ReaderType.miura.name()))
			miuraDevice.writeDisplayText(context.getResources().getString(R.string.error_remove_card));

		// The listener gets the request fields plus the reader result; on the swipe path
		// onlineRequestData is null and the reader data alone is passed on.
		if(onlineRequestData != null)
			onlineRequestData.putAll(data);
		else
			onlineRequestData = data;

		callback.onReceiveReaderResult(onlineRequestData);
	}

	@Override
	public void onReceiveSW(String msg)
	{		
	}


	@Override
	public void onReceiveSelectAIDs(LinkedHashMap<String, String> list) {

		// Both lists keep the LinkedHashMap order, so index i in the displayed labels refers to
		// key i in aidKeyList.
		ArrayList<String> keyList = new ArrayList<String>();
		ArrayList<String> aidList = new ArrayList<String>();
		for (Map.Entry<String, String> entry : list.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			keyList.add(key);
			// Each value is converted from hex to text for display; the key stays as it came.
			aidList.add(Helper.convertHexToString(value));
		}

		aidKeyList = keyList;

		callback.getPaymentListener().showAIDList(aidList);
	}

	/**
	 * The index must come from the list shown by showAIDList, and aidKeyList must not have been
	 * cleared since.
	 */
	public void selectAid(int index) {
		miuraDevice.selectAIDItem(aidKeyList.get(index));
	}

	/**
	 * Reports the connection from readerName alone; a miura reader also gets the title label
	 * written to its display.
	 */
	public void checkReader() {
		Log.d("BluetoothReader", "checkReader");
		if(!TextUtils.isEmpty(readerName)){
			if(readerName.equals(ReaderType.miura.name())){
				Log.d("label", context.getResources().getString(R.string.velsafen_title_label));
				writeText(context.getResources().getString(R.string.velsafen_title_label));
				callback.onReaderConnected(true);
			}

			else if(readerName.equals(ReaderType.ST100.name()))
				callback.onReaderConnected(true);

		} else {
			callback.onReaderConnected(false);
		}
	}

	/**
	 * Only the first non-empty currency code is kept: after calls with "A" and then "B", the code
	 * stays "A", because clearData does not reset it.
	 */
	public void startProcessing(String currencyCode) {
		if(TextUtils.isEmpty(this.currencyCode))
			this.currencyCode = currencyCode;

		// Resets the chip failure count and the previous transaction's maps before the new one
		// starts.
		clearData();

		// The ST100 reader starts its transaction at once, while the miura path only arms itself
		// and waits for a swipe or STATE_READY.
		if(readerName.equals(ReaderType.ST100.name())){
			st100Device.startTransaction(callback.getPaymentListener().getAmount(), this.currencyCode);
		}
		else if(readerName.equals(ReaderType.miura.name()))
		{			
			isStartProcessing = true;
			callback.getPaymentListener().showMessageOnDialog(context.getResources().getString(R.string.msg_swipe_or_chip));
		}
	}

	private void clearData() {
		chipFailureCount = 0;
		maskedData = "";
		onlineRequestData = null;
		bluetoothTransactionData = null;
		aidKeyList = null;
	}

	/**
	 * Called on STATE_READY: starts the EMV transaction with the current amount, sets phase start
	 * and disarms the swipe handling.
	 */
	private void processEmv() {
		miuraDevice.writeDisplayText(context.getResources().getString(R.string.card_present_label));
		callback.getPaymentListener().showMessageOnDialog(context.getResources().getString(R.string.msg_processing));
		miuraDevice.startTransaction(callback.getPaymentListener().getAmount(), this.currencyCode);
		bluetoothPhase = emvLvl2Phase.start;
		isStartProcessing = false;
		isEmvTransaction = true;
	}

	/**
	 * Forwards the host's response fields; only the ST100 reader takes isSendField55. Phase
	 * receive is set first, so a card removal from now on requests a reversal.
	 */
	public void sendOnlineProcessingResult(String ARC, String IAD, String IS, boolean isSendField55) {

		Log.d("Bluetooth", "sendOnlineProcessingResult");
		bluetoothPhase = emvLvl2Phase.receive;
		if(readerName.equals(ReaderType.ST100.name()))
			st100Device.continueTransaction(ARC, IAD, IS, isSendField55);
		else if(readerName.equals(ReaderType.miura.name()))
			miuraDevice.continueTransaction(ARC, IAD, IS);

	}

	/**
	 * The ST100 reader needs no arguments. The miura request carries the amount, the label, the
	 * masked PAN saved from the swipe and the currency code.
	 */
	public void askPinBlock(String application_label, String currency_code) {
		callback.getPaymentListener().showMessageOnDialog(context.getResources().getString(R.string.msg_processing));
		if(readerName.equals(ReaderType.ST100.name()))
			st100Device.requestPinBlock();
		else if(readerName.equals(ReaderType.miura.name())){
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("amount", callback.getPaymentListener().getAmount());
			data.put("application_label", application_label);
			data.put("masked_data", maskedData);
			data.put("currency_code", currency_code);
			miuraDevice.requestPinBlock(data);
		}
	}

	/**
	 * Writes to miuraDevice regardless of readerName.
	 */
	public void writeText(String text){
		miuraDevice.writeDisplayText(text);
	}

	public void sendCardStatus(){
		miuraDevice.sendCardStatus();
	}

	/**
	 * Unregisters the broadcasts first so no new search starts, then stops whichever readers
	 * exist; readerName is left as it was.
	 */
	public void stop()
	{
		context.unregisterReceiver(bluetoothReceiver);

		if(st100Device != null)
			st100Device.stop();

		if(miuraDevice != null)
			miuraDevice.stop();
	}

	/**
	 * The settings button on the swipe error dialog asks the hosting context, which must be a
	 * FragmentListener, to show fragment 5.
	 */
	private DialogInterface.OnClickListener goToSettingsListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface arg0, int arg1) {
			((FragmentListener)context).selectFragment(5);
		}
	};
}
