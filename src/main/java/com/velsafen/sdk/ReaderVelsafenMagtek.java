/*
 * Drives a card swipe reader through a MagTekSCRA instance, turning its handler messages, headset
 * jack broadcasts and a one-second polling timer into status and card-data callbacks on a
 * VelsafenReaderInterfaceListener. The constructor builds the SCRA around the message handler,
 * records the current music volume, registers both broadcast receivers and starts the timer.
 * stopReader or destroy later undo the registrations. The timer thread, the receivers and the
 * handler callback all read and write the same status fields. When card data arrives, the callback
 * parses it with MagTekCardReader, stores the result in the RequestState singleton and hands the
 * listener a map of selected fields.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.magtek.mobile.android.scra.MTSCRAException;
import com.magtek.mobile.android.scra.MagTekSCRA;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

final class ReaderVelsafenMagtek {
	private Activity activity;
	private VelsafenReaderInterfaceListener listener;
	private  boolean headsetConnected;
	/**
	 * Only the value 1 is ever assigned in this class; the timer reports status only while it
	 * equals 1.
	 */
	private int statusEnabled;
	/**
	 * Mirrors the last state seen: 0 off, 1 ready, 2 synch. The handler sets all three and the
	 * timer sets 1. The timer repeats READER_OFF for a disconnected reader only while this is 0.
	 */
	private int readerStatus;
	String configXml = "";
	/**
	 * Music volume captured at construction and restored when the handler receives state 0.
	 */
	private int originalVolume;
	private AudioManager audioManager;
	/**
	 * Tick counter for the timer. While connected, starting from 0: ticks one and two raise it to
	 * 1 and 2, and the third tick reports READY and resets it. After that, READY is reported every
	 * second tick.
	 */
	private  long elapsedSeconds;
	private Context context;
	private  MagTekSCRA scra;
	private Timer statusTimer;
	public ReaderVelsafenMagtek(Context context, VelsafenReaderInterfaceListener pl) throws MTSCRAException{
		
		listener = pl;
		this.context = context;
		if (this.scra == null) {
			// The handler field initializer has already run before this body, so the SCRA posts
			// its messages to MessageCallback.
			this.scra = new MagTekSCRA(handler);
		
		}
    	scra.clearBuffers();
    	
    	elapsedSeconds = 0;
		headsetConnected = false;
		originalVolume = 0;
		statusEnabled = 1;
		readerStatus=0;
    	
    	audioManager = (AudioManager) context
    	   .getSystemService(AesCipher.decrypt(""));
    	// Read before anything here changes the volume, so the restore in the handler goes back to
    	// the user's level.
    	originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    	 
    	// These registrations are undone by stopReader or destroy.
    	registerReceivers();
    
    	statusTimer = new Timer();
    	
    	// Polls the reader connection once per second and reports its status
    	statusTimer.scheduleAtFixedRate(new TimerTask() {

						@Override
						public void run() {
							// Runs on the Timer's background thread, so listener callbacks from
							// here do not arrive on the main thread.
							if(scra.isDeviceConnected()){
								if(elapsedSeconds >= 2){
									
									if (scra.isDeviceConnected()) {
										if (statusEnabled == 1) {
											readerStatus=1;
											listener.onReceiveReaderStatus(VelsafenReaderInterfaceListener.READER_READY);
										}
									}
									else {
										listener.onReceiveReaderStatus(VelsafenReaderInterfaceListener.READER_OFF);
									}
									elapsedSeconds = 0;
								}							
							}
							else {
								// Sends READER_OFF every second while disconnected, as long as
								// readerStatus is still 0.
								if ( (statusEnabled == 1) && (readerStatus==0)){
									listener.onReceiveReaderStatus(VelsafenReaderInterfaceListener.READER_OFF);
								}
									
							}
							// Also counts while disconnected, so after a gap of two or more
							// seconds, the first connected tick reports READY at once.
							elapsedSeconds++;
						}   
    		
    		   }, 0, 1000);
	}
	public  boolean isDeviceConnected()
    {
        return scra.isDeviceConnected();
    }
	public  void setDeviceType(int deviceType)
    {
		scra.setDeviceType(deviceType);
    }
    public  void setDeviceId(String id) { scra.setDeviceID(id); }
    /**
     * Leaves the status timer running; only destroy cancels it. Both receivers must still be
     * registered, since Context.unregisterReceiver throws IllegalArgumentException for one that is
     * not.
     */
    public  void stopReader() {
    	this.context.unregisterReceiver(headsetReceiver);
		this.context.unregisterReceiver(noisyAudioReceiver);  	
    	if (this.scra != null) {
			this.scra.closeDevice();
		}
    }
    public  void destroy() {
    	statusTimer.cancel();
    	this.context.unregisterReceiver(headsetReceiver);
		this.context.unregisterReceiver(noisyAudioReceiver);  	
    	if (this.scra != null) {
			this.scra.closeDevice();
		}
    }
	/**
	 * Both filter actions come from AesCipher.decrypt; the receivers check their actions again on
	 * delivery.
	 */
	public  void  registerReceivers() {
		
		this.context.registerReceiver(headsetReceiver, new IntentFilter(
				AesCipher.decrypt("")));
		this.context.registerReceiver(noisyAudioReceiver, new IntentFilter(
				AesCipher.decrypt("")));

	}
	/**
	 * Reads a whole app-private file into a string, sizing the buffer from available(). Any
	 * exception, such as a missing file, yields an empty string, which connectDevice treats as no
	 * configuration.
	 */
	private  String readConfigFile() {
		try {
			FileInputStream fis = context.openFileInput(AesCipher.decrypt(""));
			InputStreamReader isr = new InputStreamReader(fis);
			char[] buff = new char[fis.available()];
			isr.read(buff);
			String s = new String(buff);
			isr.close();
			fis.close();
			if (s != null)
				return s;

		} catch (Exception e) {
		}
		try {
			// If the file cannot be loaded, return empty string
			return "";
		} catch (Exception e) {
		}
		return "";
	}
	/**
	 * Closes the reader only when it is of device type 1 and connected, then reports READER_OFF.
	 */
	public class NoisyAudioStreamReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AesCipher.decrypt("")
					.equals(intent.getAction())) {
				headsetConnected = false;
				if ((scra.getDeviceType() == 1)&&(scra.isDeviceConnected())){
					scra.closeDevice();
					listener.onReceiveReaderStatus(VelsafenReaderInterfaceListener.READER_OFF);
				}
			}
		}
	}
	// BroadcastReceiver for plugging/unplugging a device into the audio jack
	public class HeadsetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null action throws inside this try and is ignored, as is any SCRA exception.
			try {
				if (intent.getAction().compareTo(
						AesCipher.decrypt("")) == 0) {
					int state = intent.getIntExtra(
							AesCipher.decrypt(""), 0);
					int microphone = intent
							.getIntExtra(AesCipher.decrypt(""), 0);
					// Both extras default to 0, so the reader opens only when both are 1. State 1
					// with microphone 0 takes the close branch.
					if ((state == 1) && (microphone == 1)) {
						headsetConnected = true;
						// Open the reader in audio mode if it is not connected yet
						if (scra.isDeviceConnected() == false)
						{
							scra.setDeviceType(1);
							// The resulting connection state comes back later as a handler
							// message.
							scra.openDevice();
						}
					}
					else {
						headsetConnected = false;
						if ((scra.getDeviceType() == 1)&&(scra.isDeviceConnected())){
							scra.closeDevice();
							listener.onReceiveReaderStatus(VelsafenReaderInterfaceListener.READER_OFF);
						}
					}
				} 
			} catch (Exception e) {
			}
		}
	}
	final NoisyAudioStreamReceiver noisyAudioReceiver = new NoisyAudioStreamReceiver();
    final HeadsetReceiver headsetReceiver = new HeadsetReceiver();
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the object must
	 * be built on a thread that has one, such as the main thread.
	 */
	final Handler mainHandler = new Handler();
	private Handler handler = new Handler(new MessageCallback());
	/**
	 * Returns true only when a message is consumed, and false for unhandled messages or any
	 * exception. msg.what 1 carries a connection state in arg1, 3 carries card data, and 4 reports
	 * a swipe error.
	 */
	private class MessageCallback implements Handler.Callback {
		public boolean handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 1:
					switch (msg.arg1) {
					case 1:
						statusEnabled = 1;
						readerStatus = 1;
						// Raises music output to maximum while the reader is ready; case 0
						// restores originalVolume.
						audioManager.setStreamVolume(
								AudioManager.STREAM_MUSIC,
								audioManager
										.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
								AudioManager.FLAG_SHOW_UI);
						listener
						.onReceiveReaderStatus(VelsafenReaderInterfaceListener.READER_READY);
						break;
					case 2:
						readerStatus = 2;
						listener
						.onReceiveReaderStatus(VelsafenReaderInterfaceListener.READER_SYNCH);
						break;
					case 0:
						readerStatus = 0;
						audioManager.setStreamVolume(
								AudioManager.STREAM_MUSIC,
								originalVolume,
								AudioManager.FLAG_SHOW_UI);
						listener
						.onReceiveReaderStatus(VelsafenReaderInterfaceListener.READER_OFF);
						break;
					}
					break;
				case 3:
					if (msg.obj != null) {
						scra.getResponseData();

						String data = "";
						
						
						data += AesCipher.decrypt("");
						data += scra.getEncryptionStatus();
						data += AesCipher.decrypt("");
						data += AesCipher.decrypt("");
						data += scra.getSDKVersion();
						data += AesCipher.decrypt("");
						data += AesCipher.decrypt("");
						data += scra.getDeviceType();
						data += AesCipher.decrypt("");
						data += AesCipher.decrypt("");
						data += scra.getTrackDecodeStatus();
						data += AesCipher.decrypt("");
						data += AesCipher.decrypt("");
						data += scra.getKSN();
						data += AesCipher.decrypt("");
						data += AesCipher.decrypt("");
						data += scra.getTrack1Masked();
						data += AesCipher.decrypt("");

						data += AesCipher.decrypt("");
						data += scra.getTrack2Masked();
						data += AesCipher.decrypt("");

						data += AesCipher.decrypt("");
						data += scra.getTrack3Masked();
						data += AesCipher.decrypt("");
						data += AesCipher.decrypt("");
						data += scra.getTrack1();
						data += AesCipher.decrypt("");

						data += AesCipher.decrypt("");
						data += scra.getTrack2();
						data += AesCipher.decrypt("");

						data += AesCipher.decrypt("");
						data += scra.getTrack3();
						data += AesCipher.decrypt("");

						data += AesCipher.decrypt("");
						data += scra.getMagnePrint();
						data += AesCipher.decrypt("");

						data += AesCipher.decrypt("");
						data += scra.getMagnePrintStatus();
						data += AesCipher.decrypt("");

						data += AesCipher.decrypt("");
						data += scra.getCardIIN();
						data += AesCipher.decrypt("");

						data += AesCipher.decrypt("");
						data += scra.getCardName();
						data += AesCipher.decrypt("");

						data += AesCipher.decrypt("");
						data += scra.getCardLast4();
						data += AesCipher.decrypt("");

						data += AesCipher.decrypt("");
						data += scra.getCardExpDate();
						data += AesCipher.decrypt("");

						data += AesCipher.decrypt("");
						data += scra.getCardServiceCode();
						data += AesCipher.decrypt("");
						data += AesCipher.decrypt("");
						data += scra.getCardPANLength();
						data += AesCipher.decrypt("");

						data += AesCipher.decrypt("");
						data += scra.getDeviceSerial();
						data += AesCipher.decrypt("");
						data += AesCipher.decrypt("");
						data += scra.getSessionID();
						data += AesCipher.decrypt("");
						
						// Resets the singleton before each swipe so fields from an earlier card
						// never survive a failed read.
						RequestState settings = RequestState.getInstance();
						settings.reset();
						
						MagTekCardReader reader = new MagTekCardReader();
						// On success the token fields are copied into RequestState. On failure the
						// map holds only swipeErrorMsg.
						boolean isSuccess=reader.readEncyrptedData(scra);
						
						HashMap<String, String> hashMap = new HashMap<String, String>();
						if (isSuccess)
						{
							settings.cardHolderName=reader.tokenCCName;
							// Only the masked card number reaches RequestState and the map.
							settings.maskedCardNumber=ConfigUtils.maskString(reader.tokenCCNum);
							settings.ksn=reader.ksn;
							settings.cipherText=reader.cipherText;
							
							settings.expiryYear=reader.tokenExpDateYYYY;
							settings.expiryMonth=reader.tokenExpDateMM;
							settings.track1Length=reader.cipherTextSplitLength;
							
							hashMap.put(AesCipher.decrypt(""),settings.cardHolderName);
							hashMap.put(AesCipher.decrypt(""),settings.maskedCardNumber);
							hashMap.put(AesCipher.decrypt(""),settings.expiryYear);
							hashMap.put(AesCipher.decrypt(""), settings.expiryMonth);
						}
						else
						{
							hashMap.put(AesCipher.decrypt(""),reader.swipeErrorMsg);
						}
						
						// The map holds four entries on success and one on failure.
						listener.onReceiveResponseReadCard(hashMap);			
						msg.obj = null;
						// configXml holds the loaded XML only from connectDevice until the next
						// card-data message.
						if (configXml.length() > 0) {
							configXml = "";
						}
						return true;
					}
					break;
				case 2:
					if (msg.obj != null) {
						return true;
					}
					break;
				// Uses the swipeErrorMsg of a newly built MagTekCardReader, without checking
				// msg.obj.
				case 4:
					HashMap<String, String> hashMap = new HashMap<String, String>();
					MagTekCardReader reader = new MagTekCardReader();
					hashMap.put(AesCipher.decrypt(""),reader.swipeErrorMsg);
					listener.onReceiveResponseReadCard(hashMap);
					return true;
				default:
					if (msg.obj != null) {
						return true;
					}
					break;
				}
			} catch (Exception ex) {
				return false;
			}
			return false;
		}
	}
	/**
	 * Matches the upper-cased Build.MODEL first by substring, then by exact equality in two
	 * groups, each group selecting its own parameter string. A model matching none leaves the SCRA
	 * parameters unchanged.
	 */
	private  void applyConfigurationParams() throws MTSCRAException {
		// Retrieve device information:
		String deviceName = Build.MODEL.toUpperCase();

		try {
			if (deviceName.contains(AesCipher.decrypt("")) || deviceName.toUpperCase().contains(AesCipher.decrypt(""))) {
				scra.setConfigurationParams(AesCipher.decrypt(""));
			} else {
				if ((deviceName.equals(AesCipher.decrypt(""))) || (deviceName.equals(AesCipher.decrypt("")))
						|| (deviceName.equals(AesCipher.decrypt(""))) || (deviceName.equals(AesCipher.decrypt("")))
						|| (deviceName.equals(AesCipher.decrypt("")))) {
					scra.setConfigurationParams(AesCipher.decrypt(""));
				} else if ((deviceName.equals(AesCipher.decrypt("")))
						|| (deviceName.equals(AesCipher.decrypt("")))
						|| (deviceName.equals(AesCipher.decrypt("")))
						|| (deviceName.equals(AesCipher.decrypt("")))
						|| (deviceName.equals(AesCipher.decrypt("")))
						|| (deviceName.equals(AesCipher.decrypt("")))
						|| (deviceName.equals(AesCipher.decrypt("")))
						|| (deviceName.equals(AesCipher.decrypt("")))
						|| (deviceName.equals(AesCipher.decrypt("")))) {
					scra.setConfigurationParams(AesCipher.decrypt(""));
				}
			}
		} catch (MTSCRAException ex) {
			// Rethrows with the same message, losing the original stack.
			throw new MTSCRAException(ex.getMessage());
		}
	}
	/**
	 * For device type 1, a saved configuration XML file takes priority over model-based
	 * parameters; other types open directly. Every MTSCRAException, including one from openDevice,
	 * ends in the empty catch, so the caller gets no signal.
	 */
	protected  void connectDevice(){
		try {
			if (scra.getDeviceType() == 1){
				try {
					String s = readConfigFile();
					
					if (s.length() > 0) {
						scra.setConfigurationXML(s);
						configXml = s;
					} else {
						// No configuration file: fall back to model-based parameters
						try {
							applyConfigurationParams();
						} catch (MTSCRAException ex) {
							throw new MTSCRAException(ex.getMessage());
						}
					}
				} catch (MTSCRAException ex) {
					throw new MTSCRAException(ex.getMessage());
				}
			}
			scra.openDevice();

		} catch (MTSCRAException ex) {
			
		}
	}
	
}
