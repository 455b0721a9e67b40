/*
 * A lazily made singleton that starts AsyncTasks through ConfigUtils.executeTask and forwards each
 * result callback to the listener of the latest submit. PIN checks take two steps. First,
 * submitPinVerification or submit(VerifyStaffPinTask) stores the waiting task, clears the other
 * one and has Fgsecure check the PIN. Then onFgsPinVerified acts on the stored task on the main
 * thread. The transaction methods are static and go through a LocationTask that wraps the
 * transaction or network task.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * VelsafenController runs the SDK's tasks, keeps the readers in use and hands each task's result to the
 * listener that asked for it.
 */
final class VelsafenController {

	private static VelsafenController instance;
	/**
	 * A later submit(listener, task) replaces this listener, so results of an earlier task reach
	 * whichever listener submitted last.
	 */
	private VelsafenInterfaceListener listener;
	private UsbReaderReceiver usbReceiver;
	private VelsafenReader velsafenReader;
	// the task that waits for the sign-in service's answer to a PIN
	private VerifyFgsPinTask pinTask;
	/**
	 * At most one of pinTask and staffPinTask is set. Each submit path clears the other, and
	 * onFgsPinVerified clears both after acting on one.
	 */
	private VerifyStaffPinTask staffPinTask;

	public static VelsafenController getInstance() {
		if (instance == null) {
			instance = new VelsafenController();
		}
		return instance;
	}

	public void submit(AsyncTask task) {
		ConfigUtils.executeTask(task);
	}

	/**
	 * Runs the task; its result goes to the listener.
	 */
	public void submit(VelsafenInterfaceListener listener, AsyncTask task) {
		this.listener = listener;
		submit(task);
	}

	/**
	 * Runs the task, which asks the sign-in service about the staff PIN; the answer goes to the task.
	 */
	public void submit(VerifyStaffPinTask task) {
		staffPinTask = task;
		pinTask = null;
		// Unlike a VerifyFgsPinTask, this task runs at once; later, onFgsPinVerified only calls
		// its processWithResult.
		submit((AsyncTask) task);
	}

	/**
	 * Asks the sign-in service about the PIN, then runs the task, which reads the answer.
	 */
	public void submitPinVerification(VerifyFgsPinTask task, final String pin) {
		pinTask = task;
		staffPinTask = null;
		// A fresh thread per call keeps Fgsecure's check off the caller's thread; the stored task
		// waits until onFgsPinVerified.
		new Thread() {
			@Override
			public void run() {
				Fgsecure.getInstance().verifyFgsPin(pin);
			}
		}.start();
	}

	public void submitWithPin(VerifyFgsPinTask task, String pin) {
		submitPinVerification(task, pin);
	}

	/**
	 * Called by Fgsecure once the answer about a PIN is in RequestState.
	 */
	public void onFgsPinVerified() {
		// Posting to the main looper keeps the task start and processWithResult on the main
		// thread, whichever thread Fgsecure calls from. The fields are read when the post runs, so
		// a task stored in between is the one used.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A waiting VerifyFgsPinTask takes precedence over a staff task. Both are cleared
				// afterwards, so a second answer with nothing stored does nothing.
				if (pinTask != null) {
					submit(pinTask);
				} else if (staffPinTask != null) {
					staffPinTask.processWithResult();
				}
				pinTask = null;
				staffPinTask = null;
			}
		});
	}

	/**
	 * Links the device after the staff PIN is verified.
	 */
	public void linkDevice(Activity activity, LinkDeviceInterfaceListener listener, HashMap<String, String> linkData) {
		LinkDeviceTask linkTask = new LinkDeviceTask(activity, listener, linkData);
		// staff_pin is both the PIN handed to Fgsecure and the one given to VerifyFgsPinTask along
		// with linkTask; a map without it passes null to both.
		submitWithPin(new VerifyFgsPinTask(activity, listener, linkTask, linkData.get("staff_pin")),
				linkData.get("staff_pin"));
	}

	/**
	 * Logs in to the server that the handshake has verified.
	 */
	public void initialize(Context context, String developerId, String secret, String providerName,
			InitializeDeveloperInterfaceListener listener, String url, String authUrl) {
		// The listener goes only to LoginTask, not to the listener field, so login results do not
		// pass through the forwarders below.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "login"));
		params.add(new BasicNameValuePair("provider_name", providerName));
		params.add(new BasicNameValuePair("developer_id", developerId));
		params.add(new BasicNameValuePair("secret", secret));
		// the provider that LoginTask accepts is a value of the first commit's login, so it stays hidden
		submit(new LoginTask(context, params, AesCipher.decrypt(""), listener, url, providerName, developerId, authUrl));
	}

	/**
	 * Clears the location of the last transaction; the next one takes the current one.
	 */
	public static void prepareTransaction() {
		RequestState.getInstance().lastLocation = "";
	}

	/**
	 * Posts the transaction once the location is known.
	 */
	public static void makeTransaction(Activity activity, TransactionInterfaceListener listener,
			HashMap<String, String> paymentData) {
		// The method is static, so it touches no controller state; TransactionTask reads
		// RequestState.lastLocation only when its background step runs.
		ConfigUtils.executeTask(new LocationTask(activity, new TransactionTask(activity, listener, paymentData)));
	}

	/**
	 * Opens the connection to the EMV server and sends the request on it once the location is known.
	 */
	public static void makeEmvTransaction(Activity activity, NetworkTaskInterfaceListener listener, String emvRequest) {
		SecureSocketTask networkTask = VelsafenInterface.getInstance().NetworkTask(activity, listener);
		ConfigUtils.executeTask(new LocationTask(activity, networkTask, emvRequest));
	}

	public void setUsbReceiver(UsbReaderReceiver usbReceiver) {
		this.usbReceiver = usbReceiver;
	}

	public UsbReaderReceiver getReceiver() {
		return usbReceiver;
	}

	/**
	 * getReceiver and getReaderManager return the same stored receiver.
	 */
	public UsbReaderReceiver getReaderManager() {
		return usbReceiver;
	}

	public void setVelsafenReader(VelsafenReader velsafenReader) {
		this.velsafenReader = velsafenReader;
	}

	public VelsafenReader getApduSender() {
		return velsafenReader;
	}

	/**
	 * This method and the ones below pass their arguments unchanged to the listener field.
	 */
	public void onUserInfoResult(String code, String message, UserInfo user) {
		listener.onReceiveUserDetail(code, message, user);
	}

	public void onLinkedUsersResult(String code, String message, ArrayList<UserInfo> users) {
		listener.onReceiveUserList(code, message, users);
	}

	public void onLinkedUserIdsResult(String code, String message, ArrayList<String> userIds) {
		listener.onReceiveLinkedUserList(code, message, userIds);
	}

	public void onDeviceDetailResult(String code, String message, DeviceInfo device) {
		listener.onReceiveDeviceDetail(code, message, device);
	}

	public void onDeviceListResult(String code, String message, ArrayList<DeviceInfo> devices) {
		listener.onReceiveDeviceList(code, message, devices);
	}

	public void onCreateDeviceResult(String code, String message) {
		listener.onReceiveCreateDevice(code, message);
	}

	public void onEditDeviceResult(String code, String message) {
		listener.onReceiveEditDevice(code, message);
	}

	/**
	 * userId reaches the listener as its userName parameter.
	 */
	public void onCreateUserResult(String code, String message, String userId, String pin) {
		listener.onReceiveCreateUser(code, message, userId, pin);
	}

	public void onEditUserResult(String code, String message) {
		listener.onReceiveEditUser(code, message);
	}

	public void onResendUserPinResponse(String code, String message) {
		listener.onReceiveResendUserPin(code, message);
	}

	public void onChangeUserPinResult(String code, String message) {
		listener.onReceiveChangeUserPin(code, message);
	}

	public void onChangeMerchantPinResult(String code, String message) {
		listener.onReceiveChangeMerchantPin(code, message);
	}

	public void onCheckMerchantResult(String code, String message) {
		listener.onReceiveCheckMerchantResult(code, message);
	}
}
