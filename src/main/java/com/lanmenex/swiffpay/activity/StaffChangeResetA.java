/*
 * Takes the staff member's id and names from the starting intent, shows the name, and lets the
 * user tap one of two sections. Reset asks for confirmation first. Change opens a dialog for the
 * old, new and confirmed PINs, which are checked locally before anything is sent. Either way a
 * processing dialog is shown and a request map with a device nonce and the user id is built; the
 * matching callback then replaces that dialog with the server's message, whose OK button closes
 * the screen.
 */
package com.lanmenex.swiffpay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.Helper;
import com.velsafen.sdk.DeviceInfo;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.VelsafenInterfaceListener;
import com.velsafen.sdk.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Screen for one staff member's PIN, offering reset or change. Both requests go through
 * VelsafenInterface without a session. Only the resend and change-user-PIN callbacks act. The other
 * callbacks are empty because this screen issues no other requests.
 */
public class StaffChangeResetA extends ActionBarActivity implements VelsafenInterfaceListener {

	private TextView selected_staff;
	private LinearLayout reset_staff_pin;
	private LinearLayout change_staff_pin;

	/**
	 * Sent as UserId in both requests; read once in onCreate from the user_id extra.
	 */
	private String user_id;
	private String firstname;
	private String lastname;

	/**
	 * Supplies the nonce for each request and the PIN length the validation requires.
	 */
	private Setting setting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("StaffChangeResetA", "onCreate");

		setContentView(R.layout.staff_changeresend);

		Helper.initActionBar(this, getResources().getString(
				R.string.manage_staffpin_label));

		//Get data from previous activity
		Intent intent = getIntent();
		this.user_id = intent.getStringExtra("user_id");
		this.firstname = intent.getStringExtra("first_name");
		this.lastname = intent.getStringExtra("last_name");

		setting = new Setting(this);

		selected_staff = (TextView) findViewById(R.id.selected_staff);
		// getStringExtra returns null for a missing extra, and this concatenation would then show
		// the word null.
		selected_staff.setText(firstname + " " + lastname);

		reset_staff_pin = (LinearLayout) findViewById(R.id.reset_staff_section);
		change_staff_pin = (LinearLayout) findViewById(R.id.change_staff_section);

		reset_staff_pin.setOnClickListener(btnResetListener);
		change_staff_pin.setOnClickListener(btnChangePinListener);

		// Close any dialog that is still showing
		if (Helper.isDialogShowing()) {
			Helper.dismissDialog();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			// Nothing needs saving on this screen, so home just closes it and returns true to mark
			// the item handled.
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	protected void onResume() {

		// Phones, and any device below Honeycomb, are held in sensor portrait; tablets on
		// Honeycomb or later keep their default orientation.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
				|| !getResources().getBoolean(R.bool.is_tablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		super.onResume();
	}


	/* Function region */

	private void resetStaffPin() {

		// The processing dialog stays up until onReceiveResendUserPin dismisses it.
		Helper.showProcessingDialog(this);

		HashMap<String, String> request = new HashMap<String, String>();
		// useNonce is called once per request, and its value is sent as a string; Reset is sent as
		// the text true.
		request.put("DeviceNonce", "" + setting.useNonce());
		request.put("Reset", String.valueOf(true));
		request.put("UserId", user_id);

		//Action
		VelsafenInterface.getInstance().resendUserPinWithoutSession(this, this, request);

	}

	private void changeStaffPin(String oldpin, String newpin) {
		// As with the reset, the processing dialog shown here stays until onReceiveChangeUserPin
		// dismisses it; the PINs are sent as typed, after validateChangeStaffPinDialog has passed
		// them.
		Helper.showProcessingDialog(this);

		HashMap<String, String> request = new HashMap<String, String>();
		request.put("DeviceNonce", ""+setting.useNonce());
		request.put("NewPin", newpin);
		request.put("OldPin", oldpin);
		request.put("UserId", user_id);

		//Action
		VelsafenInterface.getInstance().changeUserPinWithoutSession(this, this, request);
	}

	/* Listeners */

	private View.OnClickListener btnResetListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Nothing is sent on this tap; the confirm dialog is given resetBtnClickListener,
			// which starts the request, and its message ends with the staff member's first and
			// last name from selected_staff.
			Helper.showDialogWithCancel(
					StaffChangeResetA.this,
					getResources().getString(R.string.header_reset_staff_pin),
					getResources().getString(R.string.alert_reset_staff_pin) + " " + selected_staff.getText(),
					resetBtnClickListener, getResources().getString(R.string.reset_btn));
		}

	};

	private View.OnClickListener btnChangePinListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			showChangeStaffPinDialog();
		}

	};


	private DialogInterface.OnClickListener resetBtnClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			resetStaffPin();
		}

	};

	/**
	 * Used as the OK action of both result dialogs; it ignores the result code, so the screen
	 * closes after success and failure alike.
	 */
	private DialogInterface.OnClickListener backToStaffManageListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}

	};


	// Change pin dialog region
	private void showChangeStaffPinDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();
		// Inflated with no parent because the builder sets it as the dialog's content.
		View dialogView = inflater.inflate(R.layout.change_staffpin_dialog, null);

		final EditText old_pin
		= (EditText) dialogView.findViewById(R.id.staff_pin_old);
		final EditText new_pin
		= (EditText) dialogView.findViewById(R.id.staff_pin_new);
		final EditText confirm_pin
		= (EditText) dialogView.findViewById(R.id.staff_pin_confirm);

		builder.setView(dialogView)
		.setTitle(R.string.header_staff_pin_change)
		.setPositiveButton(R.string.change_btn_label, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

				// An AlertDialog button closes its dialog after this runs, so a failed check shows
				// only its own error dialog. To retry, the user taps change again and gets a
				// freshly inflated dialog with empty fields.
				if(validateChangeStaffPinDialog(
						old_pin.getText().toString(),
						new_pin.getText().toString(),
						confirm_pin.getText().toString()))
				{
					changeStaffPin(
							old_pin.getText().toString(),
							new_pin.getText().toString());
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


	/**
	 * Checks run in a fixed order and stop at the first failure, which shows one message: old PIN
	 * empty, old PIN length, new PIN empty, new PIN length, then a mismatch with the confirmation.
	 * Both PINs must have exactly setting.merchantpinLength characters, so with a length of 4,
	 * both 123 and 12345 fail.
	 */
	private boolean validateChangeStaffPinDialog(String oldpin, String newpin, String confirmpin) {

		boolean isValidated = true;


		if (oldpin.equals("")) {

			Helper.showDialog(this, "", getResources().getString(R.string.old_staff_pin_error_1));
			isValidated = false;

		} else if (oldpin.length() != setting.merchantpinLength) {

			Helper.showDialog(this, "", getResources().getString(R.string.old_staff_pin_error_2));
			isValidated = false;
			
		} else if (newpin.equals("")) {

			Helper.showDialog(this, "", getResources().getString(R.string.new_staff_pin_error_1));
			isValidated = false;

		} else if (newpin.length() != setting.merchantpinLength) {

			Helper.showDialog(this, "", getResources().getString(R.string.new_staff_pin_error_2));
			isValidated = false;

		} else if (!newpin.equals(confirmpin)) {

			Helper.showDialog(this, "", getResources().getString(R.string.confirm_staff_pin_error_1));
			isValidated = false;

		}

		return isValidated;

	}

	/* Implements region */

	@Override
	public void onReceiveChangeMerchantPin(String result, String message) {

	}

	@Override
	public void onReceiveChangeUserPin(String result, String message) {

		// Whatever the result code, the processing dialog is closed and the server's message is
		// shown with a single OK that finishes the screen.
		Helper.dismissDialog();
		Helper.showDialog(this, "", message, null, backToStaffManageListener, null,
				getResources().getString(R.string.ok));

	}

	@Override
	public void onReceiveCheckAutoSettlement(HashMap<String, String> result) {

	}

	@Override
	public void onReceiveCheckMerchantResult(String result, String message) {

	}

	@Override
	public void onReceiveCreateDevice(String result, String message) {

	}

	@Override
	public void onReceiveCreateUser(String result, String message, String userId,
			String pin) {

	}

	@Override
	public void onReceiveDeviceDetail(String result, String message,
			DeviceInfo deviceinfo) {

	}

	@Override
	public void onReceiveDeviceList(String statusCode, String message,
			ArrayList<DeviceInfo> deviceList) {

	}

	@Override
	public void onReceiveEditDevice(String result, String message) {

	}

	@Override
	public void onReceiveEditUser(String result, String message) {

	}

	@Override
	public void onReceiveLinkedUserList(String result, String message,
			ArrayList<String> linkedUserIDList) {

	}

	@Override
	public void onReceiveResendUserPin(String result, String message) {

		// The reset result is handled the same way as a PIN change result.
		Helper.dismissDialog();

		Helper.showDialog(this, "", message, null, backToStaffManageListener, null,
				getResources().getString(R.string.ok));
	}

	@Override
	public void onReceiveUserDetail(String result, String message,
			UserInfo userinfo) {

	}

	@Override
	public void onReceiveUserList(String statusCode, String message,
			ArrayList<UserInfo> userList) {

	}

	@Override
	public void onReceiveSSLError(int statusCode) {

		// The dialog text comes from statusCode via Helper.getVerifyServerErrorMsg and is shown in
		// Helper's close-app dialog.
		Helper.showCustomCloseAppDialog(this, "", Helper.getVerifyServerErrorMsg(this, statusCode));

	}

}
