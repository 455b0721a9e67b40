package com.velsafen.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VelsafenInterface {

	private static VelsafenInterface instance = null;
	private EMVReader emvReader;
	private static String developerId = "";
	private static String providerName;
	private SecureSocketTask networkTask;

	public static VelsafenInterface getInstance() {
		if (instance == null) {
			instance = new VelsafenInterface();
		}

		return instance;
	}

	private VelsafenInterface() {
		developerId = "";
		RequestState.getInstance().reset();
	}

	/***
	 * Fun: Gets the FGS username Input: None Output: String FGS username
	 * details
	 ***/
	public String getFgsLogin() {
		return SdkState.hostName;
	}

	/***
	 * Fun: Gets the FGS password Input: None Output: String FGS password
	 * details
	 ***/
	public String getFgsPassword() {
		return SdkState.apiBaseUrl;
	}

	/***
	 * Fun: Starts an EMV transaction with the given payment data and pin
	 * Input: Activity, NetworkTaskInterfaceListener callback,
	 * GeoLocationInterfaceListener, String payment data, String pin, String
	 * reader Output: Boolean true if the task was started
	 ***/
	public boolean makeEmvTransaction(Activity activity,
			NetworkTaskInterfaceListener _callback,
			GeoLocationInterfaceListener _GeoFencingCallback, String emvRequest,
			String pin, String reader) {
		boolean success;
		boolean definedDevID = isDeveloperIdSet();
		if (!definedDevID || _callback == null || activity == null
				|| emvRequest == null) {
			String dialogMessage = AesCipher.decrypt("");
			String dialogTitle = "";
			ConfigUtils.showMessageDialog(activity, dialogTitle,
					dialogMessage);
			success = false;
		} else {
			SdkState.readerType = reader;
			if (reader.equals(AesCipher.decrypt(""))) {
				emvRequest += AesCipher.decrypt("");
			}
			MakeEmvTransactionTask makeEmvTransactionTask = new MakeEmvTransactionTask(
					activity, _callback, _GeoFencingCallback, emvRequest, pin);
			VelsafenController.getInstance().submit(makeEmvTransactionTask);
			success = true;
		}
		return success;
	}

	public boolean makeEmvTransaction(Activity activity,
			NetworkTaskInterfaceListener _callback,
			GeoLocationInterfaceListener _GeoFencingCallback, String emvRequest,
			String pin, String reader, VerifyServerInterfaceListener verifyServerCallback) {
		boolean success;
		boolean definedDevID = isDeveloperIdSet();
		if (!definedDevID || _callback == null || activity == null
				|| emvRequest == null) {
			String dialogMessage = AesCipher.decrypt("");
			String dialogTitle = "";
			ConfigUtils.showMessageDialog(activity, dialogTitle,
					dialogMessage);
			success = false;
		} else {
			SdkState.readerType = reader;
			if (reader.equals(AesCipher.decrypt(""))) {
				emvRequest += AesCipher.decrypt("");
			}
			MakeEmvTransactionTask makeEmvTransactionTask = new MakeEmvTransactionTask(
					activity, _callback, _GeoFencingCallback, emvRequest, pin);
			if (isSessionKeyExpired()) {
				verifyServerCallback.onReceiveVerifyServerResponse(-10);
			}else{
			VelsafenController.getInstance().submit(makeEmvTransactionTask);
			}
			success = true;
		}
		return success;
	}

	/***
	 * Fun: Initialize with server using generated user name and password.
	 * Input: Context context, String developer_id, String secret, String
	 * provider_name, Output: boolean true
	 ***/
	public boolean initializeWithDeveloperID(Context context, String developer_id, String secret,
			String provider_name, InitializeDeveloperInterfaceListener _callback, String url, String authurl,
			boolean isProduction, VerifyServerInterfaceListener _callBack, String modulus,
			int _keyLength) {
		AppConfig.getInstance(context);
		ConfigStore configStore = ConfigStore.getInstance(context, isProduction);
		// stored properties take precedence over the given values
		configStore.developerId = configStore.properties.getProperty(AesCipher.decrypt(""), developer_id);
		configStore.secret = configStore.properties.getProperty(AesCipher.decrypt(""), secret);
		configStore.providerName = configStore.properties.getProperty(AesCipher.decrypt(""), provider_name);
		configStore.url = configStore.properties.getProperty(AesCipher.decrypt(""), url);
		configStore.authUrl = configStore.properties.getProperty(AesCipher.decrypt(""), authurl);
		configStore.modulus = configStore.properties.getProperty(AesCipher.decrypt(""), modulus);
		if (authurl.equals(AesCipher.decrypt(""))) {
			configStore.authUrl = null;
		}
		VerifyServerTask delTask = new VerifyServerTask(context, _callBack, configStore.developerId,
				configStore.secret, configStore.providerName, _callback, configStore.url, configStore.authUrl,
				configStore.modulus, _keyLength);
		ConfigUtils.executeTask(delTask);
		return true;
	}

	/***
	 * Fun: Provides the Provider Name Input: None Output: String Provider Name.
	 ***/
	public String getProviderName() {
		return providerName;
	}

	/***
	 * Fun: Checks if developer id is entered Input: None Output: Boolean true
	 * or false
	 ***/
	private static boolean isDeveloperIdSet() {
		return !TextUtils.isEmpty(developerId);
	}

	/**
	 * Set userAccount variable value to User
	 *
	 */
	public void setUserAccountWithIndex(int userAccountIndex) {
		SdkState.fgsAccountIndex = userAccountIndex;
	}

	/**
	 * Get userAccount variable value from User
	 *
	 */
	public int getUserAccountIndex() {
		return SdkState.fgsAccountIndex;
	}

	/***
	 * Fun: Checks if device is rooted Input: None Output: Boolean true or false
	 ***/
	public boolean isDeviceRooted() {
		return ConfigUtils.isTestBuild() || ConfigUtils.hasRootMarker();
	}

	/***
	 * Fun: Checks if device is activated with FGS Input: Context Output: Boolean
	 * true or false
	 ***/
	public boolean isActivatedWithFGS(final Context context) {
		return SettingsStore.getInstance(context).hasSessionToken()
				&& !SettingsStore.getInstance(context).getUserName()
						.equalsIgnoreCase(AesCipher.decrypt(""));
	}

	/***
	 * Fun: Gets the currently activated device Id Input: Context Output: String
	 * Device ID
	 ***/
	public String getDeviceId(final Context context) {
		return SettingsStore.getInstance(context).getUserName();
	}

	/***
	 * Fun: Gets the Status of "Reference #1" Input: Context Output: Boolean
	 * true or false
	 ***/
	public boolean UseRef1(final Context context) {
		return SettingsStore.getInstance(context).isUseRef1();
	}

	/***
	 * Fun: Gets the Status of "Reference #2" Input: Context Output: Boolean
	 * true or false
	 ***/
	public boolean UseRef2(final Context context) {
		return SettingsStore.getInstance(context).isUseRef2();
	}

	/***
	 * Fun: Gets the Status of "Reference #3" Input: Context Output: Boolean
	 * true or false
	 ***/
	public boolean UseRef3(final Context context) {
		return SettingsStore.getInstance(context).isUseRef3();
	}

	/***
	 * Fun: Gets the Status of "Reference #4" Input: Context Output: Boolean
	 * true or false
	 ***/
	public boolean UseRef4(final Context context) {
		return SettingsStore.getInstance(context).isUseRef4();
	}

	/***
	 * Fun: Gets the name of "Reference #1" Input: Context Output: String
	 * Reference #1 Name
	 ***/
	public String getRef1Name(final Context context) {
		return SettingsStore.getInstance(context).getRef1Name();
	}

	/***
	 * Fun: Gets the name of "Reference #2" Input: Context Output: String
	 * Reference #2 Name
	 ***/
	public String getRef2Name(final Context context) {
		return SettingsStore.getInstance(context).getRef2Name();
	}

	/***
	 * Fun: Gets the name of "Reference #3" Input: Context Output: String
	 * Reference #3 Name
	 ***/
	public String getRef3Name(final Context context) {
		return SettingsStore.getInstance(context).getRef3Name();
	}

	/***
	 * Fun: Gets the name of "Reference #4" Input: Context Output: String
	 * Reference #4 Name
	 ***/
	public String getRef4Name(final Context context) {
		return SettingsStore.getInstance(context).getRef4Name();
	}

	/***
	 * Fun: Gets the value of "Reference #1" Input: Context Output: String
	 * Reference #1 value
	 ***/
	public String getRef1Value(final Context context) {
		return SettingsStore.getInstance(context).getRef1Value();
	}

	/***
	 * Fun: Gets the value of "Reference #2" Input: Context Output: String
	 * Reference #2 value
	 ***/
	public String getRef2Value(final Context context) {
		return SettingsStore.getInstance(context).getRef2Value();
	}

	/***
	 * Fun: Gets the value of "Reference #3" Input: Context Output: String
	 * Reference #3 value
	 ***/
	public String getRef3Value(final Context context) {
		return SettingsStore.getInstance(context).getRef3Value();
	}

	/***
	 * Fun: Gets the value of "Reference #4" Input: Context Output: String
	 * Reference #4 value
	 ***/
	public String getRef4Value(final Context context) {
		return SettingsStore.getInstance(context).getRef4Value();
	}

	/***
	 * Fun: Starts the location task Input: Activity Output: boolean true
	 ***/
	public boolean geoLocation(final Activity activity) {
		LocationTask task = new LocationTask(activity);
		task.execute();
		return true;
	}

	/***
	 * Fun: Gets the card present void setting Input: None Output: String
	 * CardPresentVoid
	 ***/
	public String getCardPresentVoid() {
		return SdkState.defaultMode;
	}

	/***
	 * Fun: Gets the Refund Status Input: None Output: Boolean true or false
	 ***/
	public boolean getRefundEnable() {
		return true;
	}

	/***
	 * Fun: Check the Auto Close or Settlement data Input: Activity
	 * CheckAutoSettlementInterfaceListener callback, HashMap
	 * CheckAutoSettlementData Output: Boolean true or false
	 ***/
	public boolean CheckAutoSettlement(Activity activity,
			CheckAutoSettlementInterfaceListener _callback, HashMap<String, String> checkAutoSettlementData, VerifyServerInterfaceListener verifyServerCallback) {
		boolean success;
		if (_callback == null || activity == null || checkAutoSettlementData == null) {
			success = false;
		} else {
			if (isSessionKeyExpired()) {
				verifyServerCallback.onReceiveVerifyServerResponse(-10);
			}else{
			ConfigUtils.executeTask(new SettlementCheckTask(activity, _callback, checkAutoSettlementData));
			}
			success = true;
		}
		return success;
	}

	/***
	 * Fun: Sends the OS version update data Input: Activity
	 * InitializeDeveloperInterfaceListener callback, HashMap
	 * UpdateOSVersionData Output: Boolean true or false
	 ***/
	public boolean UpdateOSVersion(Activity activity,
			InitializeDeveloperInterfaceListener _callback, HashMap<String, String> UpdateOSVersionData, VerifyServerInterfaceListener verifyServerCallback) {
		boolean success;
		if (_callback == null || activity == null || UpdateOSVersionData == null) {
			String dialogMessage = AesCipher.decrypt("");
			String dialogTitle = "";
			ConfigUtils.showMessageDialog(activity, dialogTitle,
					dialogMessage);
			success = false;
		} else {
				ConfigUtils.executeTask(new OsUpdateTask(activity, UpdateOSVersionData, _callback));
			success = true;
		}
		return success;
	}

	/***
	 * Fun: LinkDevice Input: Activity LinkDeviceInterfaceListener callback,
	 * HashMap LinkDeviceData Output: Boolean true or false
	 ***/
	public boolean LinkDevice(Activity activity,
			LinkDeviceInterfaceListener _callback,
			HashMap<String, String> LinkDeviceData) {
		boolean success;
		if (_callback == null || activity == null || LinkDeviceData == null) {
			success = false;
		} else {
			VelsafenController.getInstance().linkDevice(activity, _callback,
					LinkDeviceData);
			success = true;
		}
		return success;
	}
	
	public boolean LinkDeviceAllowed(Activity activity,
			LinkDeviceAllowedInterfaceListener _callback,
			HashMap<String, String> LinkDeviceAllowedData, final VerifyServerInterfaceListener verifyServerCallback) {
		boolean success;
		if (_callback == null || activity == null || LinkDeviceAllowedData == null) {
			success = false;
		} else {
			if (isSessionKeyExpired()) {
				verifyServerCallback.onReceiveVerifyServerResponse(-10);
			}else{
			ConfigUtils.executeTask(new LinkDeviceAllowed(activity, _callback, LinkDeviceAllowedData));
			}
			success = true;
		}
		return success;
	}

	public void setVerifyPin(boolean verifyPinFlag) {
		SdkState.verifyPin = verifyPinFlag;
	}

	/***
	 * Fun: Starts a transaction with the given transaction data Input:
	 * Activity, TransactionInterfaceListener callback,
	 * GeoLocationInterfaceListener, VerifyServerInterfaceListener, HashMap
	 * transactionData Output: Boolean true if the task was started
	 ***/
	public boolean makeTransaction(Activity activity,
			TransactionInterfaceListener _callback,
			GeoLocationInterfaceListener _GeoFencingCallback, VerifyServerInterfaceListener verifyServerCallback,
			HashMap<String, String> transactionData) {
		boolean success;
		boolean definedDevID = isDeveloperIdSet();
		if (!definedDevID || _callback == null || activity == null
				|| transactionData == null) {
			String dialogMessage = AesCipher.decrypt("");
			String dialogTitle = "";
			ConfigUtils.showMessageDialog(activity, dialogTitle,
					dialogMessage);
			success = false;

		} else {
			MakeTransactionTask makeTransactionTask = new MakeTransactionTask(
					activity, _callback, _GeoFencingCallback, transactionData);
			if (isSessionKeyExpired()) {
				verifyServerCallback.onReceiveVerifyServerResponse(-10);
			}else{
			VelsafenController.getInstance().submit(makeTransactionTask);
			}
			success = true;
		}
		return success;
	}
	    
	/***
	 * Fun: Verifies FGS Pin. Input: Activity TransactionInterfaceListener
	 * callback, String fgsPin Output: Boolean true or false
	 ***/
	public boolean verifyFgsPin(Activity activity,
			TransactionInterfaceListener _callback, String fgsPin) {
		boolean findExecuteStatus = true;
		if (!isDeveloperIdSet()) {
			String dialogMessage = AesCipher.decrypt("");
			String dialogTitle = "";
			ConfigUtils.showMessageDialog(activity, dialogTitle,
					dialogMessage);
			findExecuteStatus = false;
		} else {
			VerifyFgsPinTask verifyFgsPinTask = new VerifyFgsPinTask(activity,
					_callback, fgsPin);
			VelsafenController.getInstance().submitPinVerification(
					verifyFgsPinTask, fgsPin);
			findExecuteStatus = true;
		}
		return findExecuteStatus;

	}

	/***
	 * Fun: Makes a settlement after verifying the FGS Pin. Input: Activity
	 * SettlementInterfaceListener callback, HashMap settlementData Output:
	 * Boolean true or false
	 ***/
	public boolean makeSettlement(Activity activity,
			SettlementInterfaceListener _callback, VerifyServerInterfaceListener verifyServerCallback, HashMap<String, String> settlementData) {
		boolean success;
		if (_callback == null || activity == null || settlementData == null) {
			String dialogMessage = AesCipher.decrypt("");
			String dialogTitle = "";
			ConfigUtils.showMessageDialog(activity, dialogTitle,
					dialogMessage);
			success = false;
		} else {
			SettlementTask settlementTask = new SettlementTask(activity, _callback, settlementData);
			if (isSessionKeyExpired()) {
				verifyServerCallback.onReceiveVerifyServerResponse(-10);
			}else{
			VerifyFgsPinTask verifyFgsPinTask = new VerifyFgsPinTask(activity,
					_callback, settlementTask, settlementData.get(AesCipher.decrypt("")));
			VelsafenController.getInstance().submitWithPin(verifyFgsPinTask,
					settlementData.get(AesCipher.decrypt("")));
			}
			success = true;
		}
		return success;
	}

	/***
	 * Fun: Sends data to secure network task Input: String data, String
	 * reader flag, Activity Output: Boolean True
	 ***/
	public boolean sendDataToNetwork(String data, String flag, Activity activity) {
		if (flag.equals(AesCipher.decrypt(""))) {
			data += AesCipher.decrypt("");
		}
		networkTask.sendMessage(data);
		return true;
	}

	/***
	 * Fun: Sends array of bytes to secure network task Input: bytes of data
	 * Output: Boolean True
	 * @param data
	 ***/
	public boolean sendPlainDataToNetwork(byte[] data) {
		networkTask.sendBytes(data);
		return true;
	}

	public boolean disconnectNetworkTask(Activity activity) {
		if (networkTask != null) {
			networkTask.cancel(true);
		}
		return true;
	}

	public void setUsbReceiver(UsbReaderReceiver usbReceiver) {
		VelsafenController.getInstance().setUsbReceiver(usbReceiver);
	}

	/***
	 * Fun: Register Velsafen Reader Input: VelsafenReader Output: None
	 ***/
	public void setVelsafenReader(VelsafenReader velsafenReader) {
		VelsafenController.getInstance().setVelsafenReader(velsafenReader);
	}

	/***
	 * Fun: Start EMV Reader Task Input: Context Output: Boolean true;
	 ***/
	public boolean EMVReader(Context context,
			EMVReaderInterfaceListener _callback) {
		emvReader = new EMVReader(context, _callback);
		emvReader.execute();
		return true;
	}

	/***
	 * Fun: Start Secure Socket Task Input: Activity, Callback Output:
	 * SecureSocketTask
	 ***/
	public SecureSocketTask NetworkTask(Activity activity,
			NetworkTaskInterfaceListener _callback) {

		networkTask = new SecureSocketTask(activity, _callback);
		ConfigUtils.executeTask(networkTask);
		return networkTask;
	}

	public void setFgsMessage(String fgsMessage) {
        RequestState.getInstance().fgsPasscode = fgsMessage;
    }

    /***
	 * Fun: Saves UID and UserName to use for ChargeSlip Input: String Uid,
	 * String UserName Output: none
	 ***/
	public void saveUIDAndUserName(String uid, String userName) {
		SdkState.chargeSlipUid = uid;
		SdkState.chargeSlipUserName = userName;
	}

	/***
	 * Fun: Clears the saved UID and UserName Input: none Output: none
	 ***/
	public void clearUIDAndUserName() {
		SdkState.chargeSlipUid = "";
		SdkState.chargeSlipUserName = "";
	}

	/***
	 * Fun: Edit Last Link Status to be used by deviceInfo Input: String
	 * LinkStatus Output: none
	 ***/
	public void editLastLinkStatus(String linkStatus) {
		SdkState.lastLinkStatus = linkStatus;
	}

	/***
	 * Fun: Get Last Link Status which is used by deviceInfo Input: none Output:
	 * String LastLinkStatus
	 ***/
	public String getLastLinkStatus() {
		return SdkState.lastLinkStatus;
	}

	public boolean requestChargeSlip(Activity activity,
			ChargeSlipInterfaceListener _callback,
			HashMap<String, String> requestChargeSlipData, VerifyServerInterfaceListener verifyServerCallback) {
		boolean success;
		if (_callback == null || activity == null || requestChargeSlipData == null) {
			success = false;
		} else {
			ConfigUtils.executeTask(new ChargeSlipRequestTask(activity, _callback, requestChargeSlipData));
			success = true;
		}
		return success;
	}
	public boolean getMerchantPin(Activity activity,
			GetMerchantPinInterfaceListener _callback,
			VerifyServerInterfaceListener verifyServerCallback, HashMap<String, String> getMerchantPinData) {
		boolean success;
		if (_callback == null || activity == null || getMerchantPinData == null) {
			success = false;
		} else {
			GetMerchantPinTask getMerchantPinTask = new GetMerchantPinTask(activity, _callback, getMerchantPinData);
			if (isSessionKeyExpired()) {
				verifyServerCallback.onReceiveVerifyServerResponse(-10);
			}else{
			ConfigUtils.executeTask(getMerchantPinTask);
			}
			success = true;
		}
		return success;
	}
	public boolean sendSignature(Activity activity,
			SendSignatureInterfaceListener _callback,
			VerifyServerInterfaceListener verifyServerCallback, HashMap<String, String> sendSignatureData) {
		boolean success;
		if (_callback == null || activity == null || sendSignatureData == null) {
			success = false;
		} else {
			SendSignatureTask sendSignatureTask = new SendSignatureTask(activity, _callback, sendSignatureData);
			if (isSessionKeyExpired()) {
				verifyServerCallback.onReceiveVerifyServerResponse(-10);
			}else{
			ConfigUtils.executeTask(sendSignatureTask);
			}
			success = true;
		}
		return success;
	}

	public void setProviderNameAndDeveloperId() {
		developerId = SdkState.reference;
		providerName = SdkState.description;
	}

	public boolean isSDKInitialized() {
		return SdkState.enabled;
	}

	public boolean isSessionKeyExpired() {
		return System.currentTimeMillis() > SdkState.lastUpdateTime;
	}

	public boolean isMobileEnabled() {
		return SdkState.mobileEnabled;
	}

	public String getMID() {
		return SdkState.merchantId;
	}

	public String getLastTransactionRef() {
		return SdkState.transactionId;
	}

	public void setLastTransactionRef(String transactionRef) {
		SdkState.transactionId = transactionRef;
	}
	/***
	 * 
	 * Fun: To Get Mock Location Settings ON/OFF Input: Context
	 * Output true/false
	 ***/
	public boolean isMockSettingsON(Context context) {
		// returns true if mock location enabled, false if not enabled or absent.
		String mockSetting = Settings.Secure.getString(context.getContentResolver(),
				AesCipher.decrypt(""));
		if (mockSetting == null || mockSetting.equals(AesCipher.decrypt(""))) {
			return false;
		} else {
			return true;
		}
	}

	/***
	 * 
	 * Fun: Returns true if at least one app is granted permission to mock
	 * location. Input: Context Output true/false
	 ***/
	public boolean areThereMockPermissionApps(Context context) {
		int count = 0;

		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> packages =
				pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo applicationInfo : packages) {
			try {
				PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName,
						PackageManager.GET_PERMISSIONS);

				// Get Permissions
				String[] requestedPermissions = packageInfo.requestedPermissions;

				if (requestedPermissions != null) {
					for (int i = 0; i < requestedPermissions.length; i++) {
						if (requestedPermissions[i].equals(AesCipher.decrypt(""))
								&& !applicationInfo.packageName.equals(context.getPackageName())) {
							count++;
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(AesCipher.decrypt(""), e.getMessage());
			}
		}

		if (count > 0)
			return true;
		return false;
	}

	public boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(AesCipher.decrypt(""));
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public boolean isNetworkWifi(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(AesCipher.decrypt(""));
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		boolean isWifi = false;
		if (activeNetworkInfo != null) {
			isWifi = activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
		}
		return isWifi;
	}

	public String getGeoInfo() {
		return RequestState.getInstance().lastLocation;
	}

	public int useDeviceNonce() {
		return ++SdkState.deviceNonce;
	}

	public boolean containsEmvReader() {
		return SdkState.verbose;
	}

	public void createMerchant(Activity activity,
			CreateMerchantInterfaceListener callback,
			HashMap<String, String> postData) {
		ConfigUtils
				.executeTask(new CreateMerchant(activity, callback, postData));

	}

	public void registerMerchant(Activity activity,
			RegisterMerchantInterfaceListener callback,
			HashMap<String, String> postData) {
		ConfigUtils
				.executeTask(new RegisterMerchant(activity, callback, postData));

	}

	public void verifyStaffPin(Activity activity,
			TransactionInterfaceListener _callback,
			String fgsPin) {
		boolean definedDevID = isDeveloperIdSet();
		if (!definedDevID || _callback == null || activity == null || "".equals(fgsPin)) {
			String dialogMessage = AesCipher.decrypt("");
			String dialogTitle = "";
			ConfigUtils.showMessageDialog(activity, dialogTitle,
					dialogMessage);
		} else {
			VerifyStaffPinTask verifyStaffPinTask = new VerifyStaffPinTask(
					activity, _callback, fgsPin);
			VelsafenController.getInstance().submit(verifyStaffPinTask);
		}
	}
	public boolean isMerchantCreated(final Context context) {
		return SettingsStore.getInstance(context).isCardReaderEnabled();
	}

	public void getUserDetail(Activity activity, VelsafenInterfaceListener velsafenInterfaceListener, HashMap<String, String> postData) {
		if (isSessionKeyExpired()) {
			velsafenInterfaceListener.onReceiveSSLError(-8);
		}else{
			VelsafenController.getInstance().submit(velsafenInterfaceListener, new GetUserInfoTask(activity, postData));
		}
	}
	public void getLinkedUserList(Activity activity, VelsafenInterfaceListener velsafenInterfaceListener, String PostData) {
		if (isSessionKeyExpired()) {
			velsafenInterfaceListener.onReceiveSSLError(-8);
		}else{
		VelsafenController.getInstance().submit(velsafenInterfaceListener, new GetLinkedUserIdsTask(activity, PostData));
		}

	}
	public void getUserList(Activity activity, VelsafenInterfaceListener velsafenInterfaceListener, String PostData) {
		if (isSessionKeyExpired()) {
			velsafenInterfaceListener.onReceiveSSLError(-8);
		}else{
		VelsafenController.getInstance().submit(velsafenInterfaceListener, new GetLinkedUsersTask(activity, PostData));
		}
	}
	public void getUsersLinkedWithDevice(Activity activity, VelsafenInterfaceListener velsafenInterfaceListener, String PostData) {
		if (isSessionKeyExpired()) {
			velsafenInterfaceListener.onReceiveSSLError(-8);
		}else{
		VelsafenController.getInstance().submit(velsafenInterfaceListener, new GetUsersLinkedWithDevice(activity, PostData));
		}
	}
	public void getDeviceDetail(Activity activity, VelsafenInterfaceListener velsafenInterfaceListener, HashMap<String, String> postData) {
		if (isSessionKeyExpired()) {
			velsafenInterfaceListener.onReceiveSSLError(-8);
		}else{
		VelsafenController.getInstance().submit(velsafenInterfaceListener, new GetDeviceDetailTask(activity, postData));
		}
	}
	public void getDeviceList(Activity activity, VelsafenInterfaceListener velsafenInterfaceListener, HashMap<String, String> postData) {
		if (isSessionKeyExpired()) {
			velsafenInterfaceListener.onReceiveSSLError(-8);
		}else{
		VelsafenController.getInstance().submit(velsafenInterfaceListener, new DeviceInfoTask(activity, postData));
		}
	}
	public void createDevice(Activity activity, VelsafenInterfaceListener velsafenInterfaceListener, HashMap<String, String> postData) {
		if (isSessionKeyExpired()) {
			velsafenInterfaceListener.onReceiveSSLError(-8);
		}else{
		VelsafenController.getInstance().submit(velsafenInterfaceListener, new CreateDeviceTask(activity, postData));
		}
	}
	public void editDevice(Activity activity, VelsafenInterfaceListener velsafenInterfaceListener, HashMap<String, String> postData) {
		if (isSessionKeyExpired()) {
			velsafenInterfaceListener.onReceiveSSLError(-8);
		}else{
		VelsafenController.getInstance().submit(velsafenInterfaceListener, new EditDeviceTask(activity, postData));
		}
	}
	public void createUser(Activity activity, VelsafenInterfaceListener velsafenInterfaceListener, HashMap<String, String> postData) {
		if (isSessionKeyExpired()) {
			velsafenInterfaceListener.onReceiveSSLError(-8);
		}else{
		VelsafenController.getInstance().submit(velsafenInterfaceListener, new CreateUserTask(activity, postData));
		}
	}
	public void editUser(Activity activity, VelsafenInterfaceListener velsafenInterfaceListener, HashMap<String, String> postData) {
		if (isSessionKeyExpired()) {
			velsafenInterfaceListener.onReceiveSSLError(-8);
		}else{
		VelsafenController.getInstance().submit(velsafenInterfaceListener, new EditUserTask(activity, postData));
		}
	}
	public void resendUserPin(Activity activity, VelsafenInterfaceListener velsafenInterfaceListener, HashMap<String, String> postData) {
		if (isSessionKeyExpired()) {
			velsafenInterfaceListener.onReceiveSSLError(-8);
		}else{
		VelsafenController.getInstance().submit(velsafenInterfaceListener, new ResendUserPinTask(activity, postData));
		}
	}
	public void resendUserPinWithoutSession(Activity activity, VelsafenInterfaceListener velsafenInterfaceListener, HashMap<String, String> postData) {
		if (isSessionKeyExpired()) {
			velsafenInterfaceListener.onReceiveSSLError(-8);
		}else{
		VelsafenController.getInstance().submit(velsafenInterfaceListener, new ResendUserPinWithoutSession(activity, postData));
		}
	}
	public void changeUserPin(Activity activity, VelsafenInterfaceListener velsafenInterfaceListener, HashMap<String, String> postData) {
		if (isSessionKeyExpired()) {
			velsafenInterfaceListener.onReceiveSSLError(-8);
		}else{
		VelsafenController.getInstance().submit(velsafenInterfaceListener, new ChangeUserPinTask(activity, postData));
		}
	}
	public void changeUserPinWithoutSession(Activity activity, VelsafenInterfaceListener velsafenInterfaceListener, HashMap<String, String> postData) {
		if (isSessionKeyExpired()) {
			velsafenInterfaceListener.onReceiveSSLError(-8);
		}else{
		VelsafenController.getInstance().submit(velsafenInterfaceListener, new ChangeUserPinWithoutSession(activity, postData));
		}
	}
	public void changeMerchantPin(Activity activity, VelsafenInterfaceListener velsafenInterfaceListener, HashMap<String, String> postData) {
		if (isSessionKeyExpired()) {
			velsafenInterfaceListener.onReceiveSSLError(-8);
		}else{
		VelsafenController.getInstance().submit(velsafenInterfaceListener, new ChangeMerchantPinTask(activity, postData));
		}
	}
	public void Logout(Activity activity) {
		JsonPostTask jsonPostTask;
		jsonPostTask = new JsonPostTask(activity);
		jsonPostTask.execute();
	}

	public void getMerchantSettings(Activity activity,
			InitializeDeveloperInterfaceListener initializeListener,
			String nonce) {
		ConfigUtils.executeTask(new GetMerchantSettingsTask(activity, nonce,
				initializeListener));

	}
	public ArrayList<String> getReaderSupportList() {
		return SdkState.supportedModes;
	}
	public boolean isMerchantCode(final Context context) {
		return SettingsStore.getInstance(context).isActivated();
	}

	public void startRKI(Context context, BluetoothReader deviceDiscovery, RemoteKeyInterfaceListener remotkeyCallback, VerifyServerInterfaceListener verifyServerCallback) {
		if (isSessionKeyExpired()) {
			verifyServerCallback.onReceiveVerifyServerResponse(-10);
		}else{
		P2peKeyExchange exchange = new P2peKeyExchange(context, deviceDiscovery, remotkeyCallback);
		exchange.startP2PE();
		}
	}

	public void startRKI(Context context, final BluetoothChatService mChatService, RemoteKeyInterfaceListener remotkeyCallback, VerifyServerInterfaceListener verifyServerCallback) {
		if (isSessionKeyExpired()) {
			verifyServerCallback.onReceiveVerifyServerResponse(-10);
		}else{
		new RemoteKeySession(context, mChatService, remotkeyCallback).start();
		}
	}
}
