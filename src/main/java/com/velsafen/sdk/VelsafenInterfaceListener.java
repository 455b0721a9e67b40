/*
 * Callbacks for user, device and merchant requests; most take a code and a message string, and
 * some also take the returned user or device data. VelsafenController's result methods each
 * forward to one of these, but onReceiveCheckAutoSettlement and onReceiveSSLError are not among
 * them.
 */
package com.velsafen.sdk;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives the results of the user, device and merchant requests made through VelsafenInterface.
 */
public interface VelsafenInterfaceListener {

	void onReceiveChangeMerchantPin(String code, String message);

	void onReceiveCheckAutoSettlement(HashMap<String, String> result);

	void onReceiveCheckMerchantResult(String code, String message);

	/**
	 * VelsafenController passes the new user's ID here as userName, together with the PIN.
	 */
	void onReceiveCreateUser(String code, String message, String userName, String userPin);

	void onReceiveResendUserPin(String code, String message);

	void onReceiveChangeUserPin(String code, String message);

	void onReceiveUserList(String code, String message, ArrayList<UserInfo> userList);

	void onReceiveLinkedUserList(String code, String message, ArrayList<String> userIds);

	void onReceiveDeviceList(String code, String message, ArrayList<DeviceInfo> devices);

	void onReceiveUserDetail(String code, String message, UserInfo user);

	void onReceiveDeviceDetail(String code, String message, DeviceInfo deviceInfo);

	void onReceiveCreateDevice(String code, String message);

	void onReceiveEditUser(String code, String message);

	void onReceiveEditDevice(String code, String message);

	void onReceiveSSLError(int errorCode);
}
