/*
 * Shows one staff member's settings and lets the operator reset that member's PIN or change it
 * through the VelsafenInterface singleton. onCreate wires the two row buttons and then reads the
 * target user id and a Setting. Each button opens a dialog, and confirming it builds a string map
 * with a nonce from Setting and the user id, shows a processing dialog and sends the request. The
 * activity is also the listener, so the matching onReceive callback closes that processing dialog
 * and shows the server's message; callbacks for other operations are left empty.
 */
package com.lanmenex.swiffpay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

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
 * Implements the SDK listener so the same instance can be passed as the callback for both PIN
 * requests; only the two PIN callbacks and the SSL callback do anything here.
 */
public class StaffDetailsActivity extends ActionBarActivity implements VelsafenInterfaceListener {
    /**
     * Id of the staff member being edited, read from the "user_id" intent extra and sent as
     * "UserId" in both requests.
     */
    private String user_id;
    /**
     * Created in initializePage; supplies the nonce for every request and the PIN length the
     * change dialog checks against.
     */
    private Setting setting;
	private LinearLayout btnReset, btnChangePin;
	
	//Staff Details View Onclick Listener
    private View.OnClickListener btnResetListener = new View.OnClickListener() {
        // Only asks for confirmation; the reset itself is sent from resetBtnClickListener, which
        // is handed to the dialog as the action for its reset button.
        public void onClick(View v) {
            //reset staff pin dialog
            Helper.showDialogWithCancel(StaffDetailsActivity.this, getResources().getString(R.string.header_reset_staff_pin),
                    getResources().getString(R.string.alert_reset_staff_pin), StaffDetailsActivity.this.resetBtnClickListener,
                    getResources().getString(R.string.reset_btn));
        }
    };

    /**
     * The which argument is not checked, so any dialog button routed to this listener starts the
     * reset.
     */
    private DialogInterface.OnClickListener resetBtnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            //reset staff pin
            StaffDetailsActivity.this.resetStaffPin();
        }
    };
    
    private View.OnClickListener btnChangePinListener = new View.OnClickListener() {
        public void onClick(View v) {
            //change staff pin dialog
            StaffDetailsActivity.this.showChangeStaffPinDialog();
        }
    };

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.settingstaff);
        
        btnReset = (LinearLayout) findViewById(R.id.reset_staff_pin);
        btnChangePin = (LinearLayout) findViewById(R.id.change_staff_pin);
        
        //Set btnReset Onclick listener
        btnReset.setOnClickListener(btnResetListener);
        
        //Set btnChangePin Onclick listener
        btnChangePin.setOnClickListener(btnChangePinListener);

        //set action bar
        Helper.initActionBar(this, getResources().getString(
                R.string.staff_setting_label));
        
        // Runs after the listeners are set, but no press can arrive before onCreate returns, so
        // setting and user_id are ready before either request builder or the PIN check reads them.
        initializePage();
    }
    
    // reset pin
    private void resetStaffPin() {
        Helper.showProcessingDialog(this);

        //Prepare Data
        HashMap<String, String> request = new HashMap<String, String>();
        // useNonce is called once for each request, and its value is turned into text by string
        // concatenation because the request map holds only strings.
        request.put("DeviceNonce", "" + setting.useNonce());
        // The boolean goes as the string form of true, again because every value in the map is a
        // String.
        request.put("Reset", String.valueOf(true));
        request.put("UserId", user_id);

        // The activity is passed both as context and as listener, so the answer comes back to
        // onReceiveResendUserPin, which closes the processing dialog opened above.
        VelsafenInterface.getInstance().resendUserPin(this, this, request);

    }
    
    //change pin
    private void changeStaffPin(String oldpin, String newpin) {
        Helper.showProcessingDialog(this);

        //Prepare Data
        HashMap<String, String> request = new HashMap<String, String>();
        request.put("DeviceNonce", "" + setting.useNonce());
        request.put("NewPin", newpin);
        request.put("OldPin", oldpin);
        request.put("UserId", user_id);

        // The answer comes back to onReceiveChangeUserPin, which closes the processing dialog
        // opened above.
        VelsafenInterface.getInstance().changeUserPin(this, this, request);

    }
    
    //Show change staff pin dialog
    private void showChangeStaffPinDialog() {
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialog_view = inflater.inflate(R.layout.change_staffpin_dialog, null);

        final EditText old_pin = (EditText) dialog_view.findViewById(R.id.staff_pin_old);
        final EditText new_pin = (EditText) dialog_view.findViewById(R.id.staff_pin_new);
        final EditText confirm_pin = (EditText) dialog_view.findViewById(R.id.staff_pin_confirm);

        builder.setView(dialog_view).setTitle(R.string.header_staff_pin_change)
                .setPositiveButton(R.string.change_btn_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {     
                        // Only sends when every check passes; a failed check shows its own error
                        // dialog, and because the positive button closes this dialog, the user has
                        // to open it again to retry.
                        if(validateChangeStaffPinDialog(old_pin.getText().toString(), new_pin.getText().toString(), confirm_pin.getText().toString())) {
                        	changeStaffPin(old_pin.getText().toString(), new_pin.getText().toString());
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
    
    //Validate change staff pin dialog data
    private boolean validateChangeStaffPinDialog(String oldpin, String newpin, String confirmpin) {
    	// Checks stop at the first failure, so only one error is shown. Both PINs are measured
    	// against setting.merchantpinLength. Example with a length of 6: old "1234" fails the
    	// second check; old "123456", new "654321" and confirm "654320" pass four checks and fail
    	// the match.
    	boolean validationStatus = true;
        if(oldpin.equals("")) {
        	Helper.showDialog(this, "", getResources().getString(R.string.old_staff_pin_error_1));
        	validationStatus = false;
        } else if(oldpin.length() != setting.merchantpinLength) {
        	Helper.showDialog(this, "", getResources().getString(R.string.old_staff_pin_error_2));
        	validationStatus = false;
        } else if(newpin.equals("")) {
        	Helper.showDialog(this, "", getResources().getString(R.string.new_staff_pin_error_1));
        	validationStatus = false;
        } else if(newpin.length() != setting.merchantpinLength) {
        	Helper.showDialog(this, "", getResources().getString(R.string.new_staff_pin_error_2));
        	validationStatus = false;
        } else if(!newpin.equals(confirmpin)) {
        	Helper.showDialog(this, "", getResources().getString(R.string.confirm_staff_pin_error_1));
        	validationStatus = false;
        }
        
        return validationStatus;
    }
    
    @Override
    protected void onResume() {
        // Phones, and any device older than HONEYCOMB, are locked to sensor portrait; tablets on
        // HONEYCOMB or later keep whatever orientation is otherwise set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        super.onResume();
    }
    
    private void initializePage() {
    	setting = new Setting(this);
    	// getExtras() returns null when the launching intent carries no extras, so whoever starts
    	// this screen must supply the "user_id" extra.
    	user_id = getIntent().getExtras().getString("user_id");
    }


    @Override
    public void onReceiveChangeUserPin(String errorCode, String responseMessage) {
        // Closes the processing dialog from changeStaffPin and shows the server's message whatever
        // errorCode is.
        Helper.dismissDialog();

        //show result dialog
        Helper.showDialog(this, "", responseMessage);
    }

    @Override
    public void onReceiveResendUserPin(String errorCode, String responseMessage) {
        // Closes the processing dialog from resetStaffPin and shows the server's message whatever
        // errorCode is.
        Helper.dismissDialog();

        //show result dialog
        Helper.showDialog(this, "", responseMessage);
    }

    /**
     * Turns the SSL error code into text through Helper before showing it.
     */
    @Override
    public void onReceiveSSLError(int errorCode) {
        //show connection error dialog and close the app when the button is pressed
        Helper.showCustomCloseAppDialog(this, "", Helper.getVerifyServerErrorMsg(this, errorCode));
    }
    

	/**
	 * Left empty because this screen sends none of the matching requests, but the listener
	 * interface requires every callback.
	 */
	@Override
	public void onReceiveCheckMerchantResult(String responseCode,
			String responseMessage) {
		
	}

	@Override
	public void onReceiveChangeMerchantPin(String responseCode,
			String responseMessage) {
		
	}

	@Override
	public void onReceiveCreateUser(String responseCode, String responseMessage,
			String userid, String pin) {
		
	}

	@Override
	public void onReceiveUserDetail(String responseCode,
			String responseMessage, UserInfo userInfo) {
		
	}



	@Override
	public void onReceiveUserList(String responseCode, String responseMessage,
			ArrayList<UserInfo> userlist) {
		
	}

	@Override
	public void onReceiveEditUser(String responseCode, String responseMessage) {
		
	}

	@Override
	public void onReceiveLinkedUserList(String responseCode,
			String responseMessage, ArrayList<String> linkeduserlist) {
		
	}

	@Override
	public void onReceiveCreateDevice(String responseCode,
			String responseMessage) {
		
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
	public void onReceiveCheckAutoSettlement(HashMap<String, String> response) {
		
	}
}
