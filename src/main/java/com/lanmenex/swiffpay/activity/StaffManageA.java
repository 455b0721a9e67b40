/*
 * Lists users and lets the operator link a user who is not yet linked to this device as staff.
 * Each onResume fetches the list of linked user ids, then, on success, the full user list, and
 * binds both to StaffListViewAdapter. Tapping a row whose link icon is hidden fetches that user's
 * details and opens a PIN dialog. A valid PIN is kept in the name, fgsid and pin fields and drives
 * a chain of callbacks: a permission check, adding the account through Fgsecure, then LinkDevice,
 * whose result either removes the added account again or stores a label and marks the user as
 * linked. The processing dialog opened at the start of each chain is closed on failure or on the
 * final result.
 */
package com.lanmenex.swiffpay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fgsecure.auth.FGAccountList;
import com.synemex.direct.R;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.DatabaseHandler;
import com.lanmenex.swiffpay.utils.GlobalVariables;
import com.lanmenex.swiffpay.utils.Helper;
import com.lanmenex.swiffpay.utils.StaffListViewAdapter;
import com.velsafen.sdk.DeviceInfo;
import com.velsafen.sdk.Fgsecure;
import com.velsafen.sdk.LinkDeviceAllowedInterfaceListener;
import com.velsafen.sdk.LinkDeviceInterfaceListener;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.VelsafenInterfaceListener;
import com.velsafen.sdk.UserInfo;
import com.velsafen.sdk.VerifyServerInterfaceListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements four listener interfaces so the one instance receives server, device-link,
 * link-permission and server-verification callbacks.
 */
public class StaffManageA extends ActionBarActivity implements VelsafenInterfaceListener, LinkDeviceInterfaceListener, LinkDeviceAllowedInterfaceListener,VerifyServerInterfaceListener {
	
	private Setting setting;
	private ListView allStaffList;
	private LinearLayout createStaff;
	/**
	 * Ids of users already linked; set from onReceiveLinkedUserList, extended with currentUserID
	 * after a successful link, and passed to the adapter together with the user list.
	 */
	private ArrayList<String> linkedUserList;
	/**
	 * name, pin and fgsid hold the user chosen in the PIN dialog across the asynchronous link
	 * steps; only setFGSLinkTempData writes them.
	 */
	private String name;
	private String pin;
	private String fgsid;
	/**
	 * Set when user details arrive and added to linkedUserList once the link succeeds.
	 */
	private String currentUserID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Log.d("StaffManageA","onCreate");
		setContentView(R.layout.staffmanagementview);
		Helper.initActionBar(this, getResources().getString(R.string.staff_management_label));
		
		//Initialize fields
		allStaffList = (ListView) findViewById(R.id.stafflistview);
		createStaff = (LinearLayout) findViewById(R.id.create_staff_btn);
	}

	/**
	 * Clearing the adapter empties the list while the two chained requests run; the processing
	 * dialog shown here stays up until the user list arrives or the first request fails.
	 */
	private void initializeStaffManagePage() {
		setting = new Setting(this);
		Helper.showProcessingDialog(this);
		allStaffList.setAdapter(null);
		VelsafenInterface.getInstance().getLinkedUserList(StaffManageA.this, StaffManageA.this, String.valueOf(setting.useNonce()));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            this.finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void onResume() {
		// Called on every resume, so coming back to this screen reloads both lists from the
		// server.
		initializeStaffManagePage();
		
		//don't allow landscape mode on mobile devices
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getResources().getBoolean(R.bool.is_tablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		
		super.onResume();
	}
	/**
	 * Must run before LinkDeviceAllowed, because every later step in the link chain reads these
	 * fields.
	 */
	private void setFGSLinkTempData(String name, String fgsid, String pin){
		this.name = name;
		this.fgsid = fgsid;
		this.pin = pin;
	}
	
	/**
	 * First step of linking: sends the merchant id, the chosen user's fgsid and this device's id,
	 * with the activity passed as the listener so the answer reaches onReceiveLinkDeviceAllowed.
	 */
	public void LinkDeviceAllowed() {
		Helper.showProcessingDialog(this);

		//Preparing data
		HashMap<String, String> linkDeviceData = new HashMap<String, String>();
		linkDeviceData.put("mid", setting.mid);
		linkDeviceData.put("fgs_user_id",fgsid);
		linkDeviceData.put("device_id",VelsafenInterface.getInstance().getDeviceId(this));
		VelsafenInterface.getInstance().LinkDeviceAllowed(this,this, linkDeviceData,this);

	}
	/**
	 * Last step, called from onReceiveAddAccountSuccessful. Unlike the permission check it also
	 * sends the staff PIN, and it opens no processing dialog because the one from
	 * LinkDeviceAllowed is still showing.
	 */
	public void LinkDevice() {		

		HashMap<String, String> linkDeviceData = new HashMap<String, String>();
		linkDeviceData.put("mid", setting.mid);		
		linkDeviceData.put("fgs_user_id",fgsid);
		linkDeviceData.put("staff_pin",pin);
		linkDeviceData.put("device_id",VelsafenInterface.getInstance().getDeviceId(this));
		VelsafenInterface.getInstance().LinkDevice(this,this, linkDeviceData);
		
	}
	/**
	 * The activation status is only logged. The account is added from the name, fgsid and pin
	 * fields; the only caller passes those same fields as arguments.
	 */
	public void addAccountTo4GS(String accName,String fgsUserId, String newPin) {
		 boolean activationstatus = VelsafenInterface.getInstance().isActivatedWithFGS(this);
		 if(activationstatus)
			 Log.d("SVA","fgs activated");
		 else
			 Log.d("SVA","fgs not activated");
		Fgsecure.getInstance().addAccount(this,name,fgsid,pin);
	}
	
	

	
	
	/**
	 * Left empty: this screen sends none of the matching requests, but the listener interface
	 * requires each callback.
	 */
	@Override
	public void onReceiveChangeMerchantPin(String responseCode,
			String responseMessage) {
		
	}

	@Override
	public void onReceiveChangeUserPin(String responseCode,
			String responseMessage) {
		
	}

	@Override
	public void onReceiveCheckAutoSettlement(HashMap<String, String> response) {
		
	}

	@Override
	public void onReceiveCheckMerchantResult(String responseCode,
			String responseMessage) {
		
	}

	@Override
	public void onReceiveCreateDevice(String responseCode,
			String responseMessage) {
		
	}

	@Override
	public void onReceiveCreateUser(String responseCode, String responseMessage,
			String userid, String pin) {
		
	}

	@Override
	public void onReceiveDeviceDetail(String responseCode,
			String responseMessage, DeviceInfo deviceInfo) {
		
	}

	@Override
	public void onReceiveDeviceList(String responseCode,
			String responseMessage, ArrayList<DeviceInfo> deviceList) {
		
	}

	@Override
	public void onReceiveEditDevice(String responseCode,
			String responseMessage) {
		
	}

	@Override
	public void onReceiveEditUser(String responseCode, String responseMessage) {
		
	}

	@Override
	public void onReceiveLinkedUserList(String responseCode,
			String responseMessage, ArrayList<String> userlist) {
		Log.d("onReceiveLinkedUserList",responseCode + " "+ responseMessage);
		
		
		
		// Code "0" is success. The linked ids are stored before the user list is requested because
		// onReceiveUserList needs both for the adapter, and the processing dialog stays open until
		// that second answer arrives.
		if (responseCode.equals("0")) {
			linkedUserList = userlist;
			VelsafenInterface.getInstance().getUserList(StaffManageA.this, StaffManageA.this, String.valueOf(setting.useNonce()));
		}
		else {
			Helper.dismissDialog();
			Helper.showCustomDialog(this, "",
					responseMessage);
		}
		
		
	}

	@Override
	public void onReceiveResendUserPin(String responseCode,
			String responseMessage) {
		
	}

	@Override
	public void onReceiveUserDetail(String responseCode,
			String responseMessage, UserInfo userinfo) {
		// On success, keeps the user id for the later link result and opens the PIN dialog with
		// first and last name joined by a space; otherwise shows the code and message.
		if (responseCode.equals("0")) {
			currentUserID = userinfo.userid;
			showAddStaffPinDialog(userinfo.firstname+" "+userinfo.lastname, userinfo.fgsid);
		}			
		else
			Helper.showDialog(this, responseCode, responseMessage);
		
	}
	/**
	 * Parameters are final so the button listener can capture them when it stores the link data.
	 */
	private void showAddStaffPinDialog(final String name, final String fgsid) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View dialog_view = inflater.inflate(R.layout.addstaff_dialog, null);

		final TextView staffname = (TextView) dialog_view.findViewById(R.id.staff_name);
		final EditText staffpin = (EditText) dialog_view.findViewById(R.id.staff_pin);

		staffname.setText(name);
		
		builder.setView(dialog_view).setTitle(R.string.header_add_staff)
				.setPositiveButton(R.string.add_staff_label, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {     
						// An invalid PIN shows an error and the dialog closes without starting the
						// link.
						if(validateAddStaffDialog(staffpin.getText().toString())) {
							StaffManageA.this.setFGSLinkTempData(name, fgsid, staffpin.getText().toString());
							//Check whether the device may be linked
							StaffManageA.this.LinkDeviceAllowed();
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		builder.show();
	}
	private boolean validateAddStaffDialog(String pin) {        
		// Only the length is checked, against setting.staffPinLength, which is also formatted into
		// the error text; with a length of 4, "12345" fails and "1234" passes.
		boolean isValid = false;
		
		if(pin.length() != setting.staffPinLength) {
			String errorMsg = String.format(getResources().getString(R.string.error_staffpin_length), setting.staffPinLength);
			 Helper.showDialog(StaffManageA.this, getResources().getString(R.string.error), errorMsg);
		} else {
			isValid = true;
		}
		return isValid;
	}

	@Override
	public void onReceiveUserList(String responseCode, String responseMessage,
			ArrayList<UserInfo> userlist) {
		Helper.dismissDialog();
		Log.d("onReceiveUserList",responseCode + " "+ responseMessage);
		// Stored before the code is checked, so a failed response still replaces
		// GlobalVariables.userList; later row clicks index into this list by position.
		GlobalVariables.userList = userlist;
		
		if (responseCode.equals("0")) {
			
			allStaffList.setAdapter(new StaffListViewAdapter(StaffManageA.this, userlist, linkedUserList));
			allStaffList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				// Only rows whose link icon is GONE react, and position is used directly as an
				// index into GlobalVariables.userList.
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					//if non-staff
					if(view.findViewById(R.id.icon_link).getVisibility() == View.GONE) {
						Log.d("isLink","false");
						UserInfo userinfo = GlobalVariables.userList.get(position);
						
			            //Prepare Data
						HashMap<String, String> request = new HashMap<String, String>();
			            request.put("user_id", userinfo.userid);
			            request.put("device_nonce", String.valueOf(setting.useNonce()));
			            // The reply goes to onReceiveUserDetail, which opens the PIN dialog for
			            // that user.
			            VelsafenInterface.getInstance().getUserDetail(StaffManageA.this, StaffManageA.this, request);
					}
				}
			});
		}
		else {
			Helper.showDialog(this, "",
					responseMessage);
		}
		
	}
	@Override
	public void onReceiveLinkDeviceAllowed(HashMap<String, String> response) {
		Log.d("linkdeviceallowed",response.toString());
		String transaction_code = response.get("transaction_response_code");
		String transaction_msg = response.get("transaction_message");

		// A non-zero transaction code ends the chain here; with "0" the processing dialog stays
		// open while the account is added.
		if (!transaction_code.equals("0")) {
				Helper.dismissDialog();
				Helper.showDialog(StaffManageA.this, transaction_code,transaction_msg);
			
			
		} else {
			//Add Account to 4GS
			addAccountTo4GS(name, fgsid, pin);
		}
		
		
	}
	@Override
	public void onReceiveAddAccountSuccessful() {
		Log.d("SVA","onReceiveAddAccountSuccessful");
		
		// Selects the last account as the one just added, at index count minus one (3 accounts
		// give index 2), before LinkDevice sends the request.
		int numberOfAccounts = Fgsecure.getInstance().getNumberOfAccounts();
		VelsafenInterface.getInstance().setUserAccountWithIndex(numberOfAccounts-1);
		LinkDevice();
		
	}
	@Override
	public void onReceiveAddFailed(int errorCode) {
		Helper.dismissDialog();
		Log.d("onReceiveAddFailed","code=" + errorCode);
		String resultMsg = "";
		// Code 1 maps to the retry message and code 2 to the network message; any other code, 0
		// included, gets the generic add-account error.
		switch (errorCode) {
			case 1:
				resultMsg = getResources().getString(R.string.error_retry);
				break;
		
			case 2:
				resultMsg = getResources().getString(R.string.error_network);
	
				break;
			default:
				resultMsg = getResources().getString(R.string.error_add_account);
		}
		Helper.showDialog(StaffManageA.this, "", resultMsg);
		
		
	}
	@Override
	public void onReceiveFailedVerifyFgsLink(String responseMessage) {
		
	}
	/**
	 * Closes the processing dialog and lets Helper.getFGSMessage turn errorCode into the text
	 * shown.
	 */
	@Override
	public void onReceiveFailedVerifyFgsPin(int errorCode) {
		Helper.dismissDialog();
		Helper.showDialog(this, "", Helper.getFGSMessage(this, errorCode));
		
	}
	@Override
	public void onReceiveLinkDeviceResult(HashMap<String, String> response) {
		Helper.dismissDialog();
		Log.d("linkdeviceresult",response.toString());
		String transaction_code = response.get("transaction_response_code");
		String transaction_msg = response.get("transaction_message");
		
		// On failure, the last account is removed again, undoing the add made before LinkDevice;
		// with 3 accounts, index 2 is removed.
		if (!transaction_code.equals("0")){
			Helper.showDialog(StaffManageA.this, transaction_code,transaction_msg);
			int index = FGAccountList.getInstance().getNumberOfAccounts()-1;
			Log.d("current index", String.valueOf(index));
			//Remove Account from 4GS
			FGAccountList.getInstance().removeAccountWithIndex(index);
			
		} else {
			// On success, the name is stored as a label, currentUserID joins linkedUserList, and
			// the adapter and click listener are rebuilt from GlobalVariables.userList without
			// asking the server again.
			DatabaseHandler db = new DatabaseHandler(getApplicationContext());
			Log.d("current index", String.valueOf(FGAccountList.getInstance().getSelectedAccountIndex()));
			db.insertLabel(name);
		
			//Re-initialize Staff List
			linkedUserList.add(currentUserID);
			allStaffList.setAdapter(new StaffListViewAdapter(StaffManageA.this, GlobalVariables.userList, linkedUserList));
			allStaffList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				// Same click rule as in onReceiveUserList: only rows with a hidden link icon fetch
				// user details.
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					//if non-staff
					if(view.findViewById(R.id.icon_link).getVisibility() == View.GONE) {
						//show staff pin dialog
						
						UserInfo userinfo = GlobalVariables.userList.get(position);
						
			            //Prepare Data
						HashMap<String, String> request = new HashMap<String, String>();
			            request.put("user_id", userinfo.userid);
			            request.put("device_nonce", String.valueOf(setting.useNonce()));
			            VelsafenInterface.getInstance().getUserDetail(StaffManageA.this, StaffManageA.this, request);
						
					}
				}
			});
			Helper.showDialog(StaffManageA.this, "", getResources().getString(R.string.link_success));
		}
		
		
	}
	/**
	 * Shows the SSL error as text from Helper through a dialog that closes the app.
	 */
	@Override
	public void onReceiveSSLError(int errorCode)
	{
		//show connection error dialog and close the app when the button is pressed
		Helper.showCustomCloseAppDialog(this, "", Helper.getVerifyServerErrorMsg(this, errorCode));
	}
	
	/**
	 * Shows the server-verification error as text from Helper through a dialog that closes the
	 * app.
	 */
	@Override
	public void onReceiveVerifyServerResponse(int errorCode) {
		//show internal error dialog and close the app when the button is pressed
		Helper.showCustomCloseAppDialog(this, "", Helper.getVerifyServerErrorMsg(this, errorCode));
	}
}
