/*
 * Shows an activation screen and handles the velsafen SDK callbacks for activation and server
 * verification. onCreate binds the views, wires the close button and info icon to dialogs, and
 * creates the Setting that later interprets activation responses. Results go back to the caller
 * through setResult: RESULT_OK with no extras after a successful activation, or RESULT_OK with
 * contactSupport set to true when support is requested. Choosing to activate later finishes
 * without a result, so the caller sees RESULT_CANCELED.
 */
package com.lanmenex.swiffpay.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.Helper;
import com.velsafen.sdk.ActivationInterfaceListener;
import com.velsafen.sdk.VerifyServerInterfaceListener;

import java.util.HashMap;

public class ActivationViewA extends Activity implements ActivationInterfaceListener, VerifyServerInterfaceListener{

	Button close_button, activate_button; 
	EditText activation_code; 
	ImageView activation_info;
	Setting setting;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		this.setContentView (R.layout.activation);
		this.close_button = (Button) findViewById(R.id.close_button);
		this.activate_button = (Button) findViewById(R.id.activate_button);
		this.activation_code = (EditText) findViewById(R.id.activation_code);
		this.activation_info = (ImageView) findViewById(R.id.activation_info);
		
		/*
		 * close button listener
		 */
		this.close_button.setOnClickListener(closeBtnListener);
	
		/*
		 * activation info listener
		 */
		this.activation_info.setOnClickListener(activationInfoListener);
		
		// Kept for the activity's lifetime because onReceiveActivationResponse hands every server
		// response to it for parsing.
		setting = new Setting(this);
	}
	
	/*
	 * ask whether to activate later
	 */
	private View.OnClickListener closeBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Passes retryActivateListener, which does nothing and so leaves this screen open, and
			// activationLaterButtonListener, which closes it, along with the cancel and ok labels.
			Helper.showDialog(ActivationViewA.this, getResources().getString(R.string.label_activate_later), getResources().getString(R.string.activate_later), retryActivateListener , activationLaterButtonListener, getResources().getString(R.string.cancel), getResources().getString(R.string.ok));
		}
	};
	
	private View.OnClickListener activationInfoListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Only contactSupport is supplied as a listener; the null slot means the other choice
			// runs no code of this activity.
			Helper.showDialog(ActivationViewA.this, getResources().getString(R.string.header_activation_info), getResources().getString(R.string.alert_activation_info),null , contactSupport, getResources().getString(R.string.close), getResources().getString(R.string.contact_support_label));
		}
	};
	
	/*
	 * When user clicks contact support, return to the caller with the contactSupport flag.
	 */
	private DialogInterface.OnClickListener contactSupport = new DialogInterface.OnClickListener() {   
	    @Override
	    public void onClick(DialogInterface dialog, int which) {  
	    	Intent resultIntent = new Intent();
	    	boolean contactSupport = true;
	    	// Both this path and a successful activation return RESULT_OK, so the caller tells
	    	// them apart by this extra alone.
	    	resultIntent.putExtra("contactSupport", contactSupport);
	    	setResult(Activity.RESULT_OK, resultIntent);
	    	finish();
	    }
	};
	
	private DialogInterface.OnClickListener activationLaterButtonListener = new DialogInterface.OnClickListener() {   
		@Override
		public void onClick(DialogInterface dialog, int which) {  
			// Finishes without calling setResult, so the caller receives RESULT_CANCELED.
			finish();
		}
	};
	
	private DialogInterface.OnClickListener retryActivateListener = new DialogInterface.OnClickListener() {   
		@Override
		public void onClick(DialogInterface dialog, int which) {  
			// Returning without action leaves the activity and the entered code as they are, so
			// the user can try again.
			return;
		}
	};
	
	/*
	 * Activation callback
	 * Handle the result of activation
	 * 
	 */
	@Override
	public void onReceiveActivationResponse(HashMap<String, String> response){
		Log.d("SVA", "response from server = " + response);
		// Empty builders that processActivationResults fills with a failure title and text; they
		// are read only when it returns false.
		StringBuilder headerMessage = new StringBuilder("");
		StringBuilder bodyMessage = new StringBuilder("");
		// Closes any dialog Helper is showing before a result dialog is opened.
		Helper.dismissDialog();
		if (setting.processActivationResults(response, headerMessage, bodyMessage)) {
			Helper.showDialog(ActivationViewA.this, "", getResources().getString(R.string.activate_success), null , activationOKButtonListener, null, getResources().getString(R.string.ok));
			// Uses the activate button's window token to hide the keyboard left open from typing
			// the code.
			Helper.hideSoftKeyboard(this, activate_button.getWindowToken());
		} else {
			Helper.showDialog(ActivationViewA.this, headerMessage.toString(), bodyMessage.toString());
		}
	}
	
	private DialogInterface.OnClickListener activationOKButtonListener = new DialogInterface.OnClickListener() {   
	    @Override
	    public void onClick(DialogInterface dialog, int which) {  
	    	Intent resultIntent = new Intent();
	    	// No extras, which is what distinguishes plain success from the contactSupport result.
	    	setResult(Activity.RESULT_OK, resultIntent);
	    	finish();
	    }
	};

	@Override
	public void onReceiveVerifyServerResponse(int responseCode) {
		// Every verify-server response ends in a close-app dialog whose text Helper derives from
		// responseCode.
		Helper.showCustomCloseAppDialog(ActivationViewA.this, "", Helper.getVerifyServerErrorMsg(this, responseCode));
	}
}
