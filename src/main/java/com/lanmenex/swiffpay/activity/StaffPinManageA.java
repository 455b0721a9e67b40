/*
 * Lists the staff users linked to this device and, when one is tapped, opens StaffChangeResetA for
 * that user. Each time the screen comes to the front, onResume runs initializeStaffManagePage.
 * That method asks the VelsafenInterface singleton for the linked users, with this activity as the
 * listener. The reply arrives in onReceiveUserList, which stores the list in
 * GlobalVariables.userList and builds the ListView from it. onReceiveUserDetail opens
 * StaffDetailsActivity for a result. Of the remaining callbacks, only the SSL error handler does
 * anything.
 */
package com.lanmenex.swiffpay.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.GlobalVariables;
import com.lanmenex.swiffpay.utils.Helper;
import com.lanmenex.swiffpay.utils.StaffListViewAdapter;
import com.velsafen.sdk.DeviceInfo;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.VelsafenInterfaceListener;
import com.velsafen.sdk.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class StaffPinManageA extends ActionBarActivity implements VelsafenInterfaceListener {

	private String pin;
	private String name;
	private String fgsid;
	private LinearLayout createStaff;
	private Setting setting;
	private ListView allStaffList;
	private ArrayList<String> linkedUserList;
	/**
	 * Request code passed to startActivityForResult when showStaffDetails opens
	 * StaffDetailsActivity.
	 */
	private static final int staffsettings_intent_code = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("StaffManageA", "onCreate");
		setContentView(R.layout.staffmanagementview_pin);
		
		Helper.initActionBar(this, getResources().getString(R.string.staff_setting_label));
		
		allStaffList = (ListView) findViewById(R.id.stafflistview);
	}

	private void initializeStaffManagePage() {
		
		// A new Setting is built on every refresh, and its useNonce() value goes with the
		// user-list request as a string.
		setting = new Setting(StaffPinManageA.this);
		
		// The isDialogShowing check means that when a dialog is already up, no second processing
		// dialog is put on top of it.
		if(!Helper.isDialogShowing())
			Helper.showProcessingDialog(this);
		
		// Clearing the adapter empties the list while the request is pending, so rows from the
		// previous load cannot be tapped while GlobalVariables.userList is about to be replaced.
		allStaffList.setAdapter(null);
			
		VelsafenInterface.getInstance().getUsersLinkedWithDevice(StaffPinManageA.this, StaffPinManageA.this, String.valueOf(setting.useNonce()));
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	protected void onResume() {
		// The refresh runs here rather than in onCreate, so the list reloads after returning from
		// StaffChangeResetA or StaffDetailsActivity.
		initializeStaffManagePage();
		// Pre-Honeycomb devices and non-tablets (is_tablet false) are locked to sensor portrait;
		// tablets keep free rotation.
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || getResources().getBoolean(R.bool.is_tablet)==false)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		super.onResume();
	}
	
	@Override
	public void onReceiveUserList(String returnCode, String returnMessage, ArrayList<UserInfo> userList) {
		Helper.dismissDialog();
		Log.d("onReceiveUserList", returnCode + " " + returnMessage);
		// The list is stored before the return code is checked, so it is replaced even on failure.
		// The click handler below reads this global rather than the adapter.
		GlobalVariables.userList = userList;
		// "0" is the success code here and in onReceiveUserDetail.
		if(returnCode.equals("0")){
			allStaffList.setAdapter(new StaffListViewAdapter(StaffPinManageA.this,userList,null));
			allStaffList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						Helper.showProcessingDialog(StaffPinManageA.this);
						// The row position is used directly as an index into
						// GlobalVariables.userList, which works because the adapter was built from
						// the same list.
						UserInfo userinfo = GlobalVariables.userList.get(position);
						
						Intent intent = new Intent(StaffPinManageA.this,StaffChangeResetA.class);
						intent.putExtra("user_id", userinfo.userid);
						intent.putExtra("first_name", userinfo.firstname);
						intent.putExtra("last_name", userinfo.lastname);
						startActivity(intent);
					}
				  });
			
		}else{
			// On failure the SDK's returnMessage is shown, unless a dialog is already visible.
			if(!Helper.isDialogShowing())
				Helper.showDialog(StaffPinManageA.this, "", returnMessage);
		}
	}
	
	@Override
	public void onReceiveChangeUserPin(String returnCode, String returnMessage) {
		
	}

	@Override
	public void onReceiveCheckAutoSettlement(HashMap<String, String> results) {
		
	}

	@Override
	public void onReceiveCheckMerchantResult(String errorCode, String message) {
		
	}

	@Override
	public void onReceiveCreateUser(String returnCode, String returnMessage,
			String userid, String pin) {
		
	}

	@Override
	public void onReceiveEditUser(String returnCode, String returnMessage) {
		
	}

	@Override
	public void onReceiveUserDetail(String returnCode, String returnMessage,
			UserInfo userinfo) {
		Helper.dismissDialog();
		
		if(returnCode.equals("0")){
			// On success, StaffDetailsActivity is opened using only the userid from the returned
			// UserInfo.
			showStaffDetails(userinfo.userid);
		}else{
			if(!Helper.isDialogShowing())
				Helper.showDialog(StaffPinManageA.this, "", returnMessage);
		}
	}
	
	private void showStaffDetails(String userid) {
		Intent intent = new Intent(StaffPinManageA.this,StaffDetailsActivity.class);
		intent.putExtra("user_id", userid);
		startActivityForResult(intent, staffsettings_intent_code);
	}

	@Override
	public void onReceiveChangeMerchantPin(String errorCode, String message) {
		
	}

	@Override
	public void onReceiveCreateDevice(String returnCode, String returnMessage) {
		
	}

	@Override
	public void onReceiveDeviceDetail(String returnCode, String returnMessage,
			DeviceInfo deviceinfo) {
		
	}

	@Override
	public void onReceiveEditDevice(String returnCode, String returnMessage) {
		
	}

	@Override
	public void onReceiveDeviceList(String returnCode, String returnMessage,
			ArrayList<DeviceInfo> deviceList) {
		
	}


	@Override
	public void onReceiveSSLError(int error) {
		// The numeric SSL error is turned into a message and shown through the close-app dialog
		// helper.
		String error_msg = Helper.getVerifyServerErrorMsg(this, error);
		Helper.showCustomCloseAppDialog(this, "", error_msg);
	}

	@Override
	public void onReceiveLinkedUserList(String returnCode,
			String returnMessage, ArrayList<String> userList) {
		
	}

	@Override
	public void onReceiveResendUserPin(String returnCode, String returnMessage) {
		
	}
}
