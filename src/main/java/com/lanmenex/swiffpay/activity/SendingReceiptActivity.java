/*
 * Collects a customer's email and mobile number after a payment and hands them back to the calling
 * app as an activity result, optionally after a signature screen whose result is added to them.
 * onCreate reads the retry, show_actionbar and show_signature extras, which choose between banner
 * and action bar, hide Skip, and decide whether Skip and Send finish at once or first launch SGVA.
 * Skip and Send store the chosen values in strEmail and strSMS, which onActivityResult reads once
 * the signature returns. The SDK listener callbacks show completion or failure dialogs whose OK
 * button finishes with RESULT_OK.
 */
package com.lanmenex.swiffpay.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.GlobalVariables;
import com.lanmenex.swiffpay.utils.Helper;
import com.velsafen.sdk.ChargeSlipInterfaceListener;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.VerifyServerInterfaceListener;
import com.velsafen.sdk.SendSignatureInterfaceListener;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SendingReceiptActivity extends ActionBarActivity implements SendSignatureInterfaceListener, ChargeSlipInterfaceListener, VerifyServerInterfaceListener {
	
	private Setting setting;
	private Button skipBtn;
	private Button sendBtn;
	private EditText email;
	private EditText sms;
	private RelativeLayout sms_section;
	
	/**
	 * Mode flags, set once in onCreate from boolean extras that default to false.
	 */
	private boolean retry = false;
	private boolean show_actionbar = false;
	private boolean show_signature = false;
	
	private String amount;
	private String tip;
	private String ccname;
	private String ccnum;
	private String card_type;
	private String TSI;
	private String TC;
	private String signature;
	/**
	 * Contact values captured when Skip or Send is pressed; onActivityResult reads them after the
	 * signature screen, so they must be set before showSignaturePage runs.
	 */
	private String strEmail;
	private String strSMS;
	private String transaction_ref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		if(getIntent().getBooleanExtra("retry", false)){
			retry=true;
		}
		if(getIntent().getBooleanExtra("show_actionbar", false)){
			show_actionbar=true;
		}
		if(getIntent().getBooleanExtra("show_signature", false)){
			show_signature=true;
		}
		
		// The action bar is hidden unless retry or show_actionbar is set; initialize hides the
		// banner in exactly those cases, so only one header is shown.
		if(!retry && !show_actionbar)
			getSupportActionBar().hide();
		
		setContentView(R.layout.sendreceipt_page);
		
		email=(EditText) findViewById(R.id.email);
		sms=(EditText) findViewById(R.id.sms);
		sms_section = (RelativeLayout) findViewById(R.id.sms_section);
		
		skipBtn=(Button) findViewById(R.id.skip_btn);
		sendBtn=(Button) findViewById(R.id.send_btn);
		skipBtn.setOnClickListener(skip_Listener);
		sendBtn.setOnClickListener(send_Listener);
		
		// Must run after the findViewById calls, because initialize changes skipBtn, email, sms
		// and sms_section.
		initialize();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bConsumed = false;
		switch (item.getItemId()) {
			// Up finishes without setResult, so the caller receives Android's default
			// RESULT_CANCELED and no contact extras.
			case android.R.id.home: {
				finish();
				bConsumed = true;
				break;
			}
			default:
				bConsumed = super.onOptionsItemSelected(item);
		}
		return bConsumed;
	}
	
	private void initialize()
	{
		// Created here and read later by send_Listener (isEmailMandatory) and showSignaturePage
		// (isTipEnabled), so both listeners depend on initialize having run.
		setting = new Setting(this);
		
		Intent intent = getIntent();
		amount=intent.getStringExtra("amount");
		tip=intent.getStringExtra("tip");
		ccname=intent.getStringExtra("ccname");
		ccnum=intent.getStringExtra("ccnum");
		card_type=intent.getStringExtra("card_type");
		TSI=intent.getStringExtra("TSI");
		TC=intent.getStringExtra("TC");
		transaction_ref=intent.getStringExtra("transaction_ref");
		signature=intent.getStringExtra("signature");
		
		if(retry || show_actionbar){
			RelativeLayout banner = (RelativeLayout) findViewById(R.id.banner);
			banner.setVisibility(View.GONE);
			
			String title = getResources().getString(R.string.recp_send_title);
			Helper.initActionBar(this, title);
			
			if(retry){
				skipBtn.setVisibility(View.GONE);
			}
		}
		
		//If inter_app_email is passed from partner app, drop it in email box.
		
		if(!TextUtils.isEmpty(intent.getStringExtra("inter_app_email"))){
			email.setText(intent.getStringExtra("inter_app_email"));
			//If customer_email_editable is false, disable the email box (non-editable).
			if(!intent.getBooleanExtra("customer_email_editable", true)){
				// Turning off click and focus blocks editing while the prefilled text stays
				// visible and is still read by getText.
				email.setClickable(false);
				email.setFocusable(false);
			}
		}
		
		//If inter_app_sms is passed from partner app, drop it in sms box.
		if(!TextUtils.isEmpty(intent.getStringExtra("inter_app_sms"))){
			sms.setText(intent.getStringExtra("inter_app_sms"));
			//If mobile_editable is false, disable the sms box (non-editable).
			if(!intent.getBooleanExtra("mobile_editable", true)){
				sms.setClickable(false);
				sms.setFocusable(false);
			}
		}
		
		// Only the section is hidden; send_Listener still reads the sms box, so a prefilled
		// inter_app_sms is still returned.
		if(!setting.mobile_enable){
			sms_section.setVisibility(View.GONE);
		}
		
	}
	
	private View.OnClickListener skip_Listener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// Clearing both means a later signature result returns empty strings for email and
			// mobile.
			strEmail="";
			strSMS="";
			
			if(show_signature)
				showSignaturePage();
			else
				requestChargeSlip("","");
		}
	};
	
	private View.OnClickListener send_Listener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// Checks run in order: format first (blank passes), then a required email, then both
			// fields empty. For example, email "" and sms "" with isEmailMandatory false reach the
			// third branch. Only the email is trimmed, so an sms of spaces passes the length check
			// and is returned as typed.
			if(!isEmailValid(email.getText().toString())){
				Helper.showDialog(SendingReceiptActivity.this, "", getResources().getString(R.string.error_email_invalid));
			}else if(email.getText().toString().trim().length()==0 && setting.isEmailMandatory){
				Helper.showDialog(SendingReceiptActivity.this, getResources().getString(R.string.recp_cannot_send), getResources().getString(R.string.error_email_required));
			}else if(email.getText().toString().trim().length()==0 && sms.getText().toString().length()==0){
				Helper.showDialog(SendingReceiptActivity.this, getResources().getString(R.string.recp_cannot_send), getResources().getString(R.string.recp_no_contact));
			}else{
				strEmail=email.getText().toString().trim();
				strSMS=sms.getText().toString();
				
				if(show_signature)
					showSignaturePage();
				else
					requestChargeSlip(strEmail,strSMS);
			}
			
		}
	};

	public static boolean isEmailValid(String email) {
	    
	    //check empty
	    if(TextUtils.isEmpty(email.trim())){
	    	return true;
	    }
	    
	    boolean isValid = false;
	    
	    String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
	    
	    Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
	    Matcher matcher = pattern.matcher(email);
	    
	    if (matcher.matches()) {
	        isValid = true;
	    }
	    return isValid;
	}
	
	/**
	 * Finishes at once with RESULT_OK, returning the two values as extras and turning null into an
	 * empty string.
	 */
	public void requestChargeSlip(String email, String sms)
	{
		//Pass the email and mobile number back to the calling app.
		//If show_signature is true, the email and mobile number are passed back together with the signature instead.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("customer_email", (email==null)?"":email);
		resultIntent.putExtra("mobile", (sms==null)?"":sms);
						
		setResult(RESULT_OK, resultIntent);
    	finish();	
	}
	
	@SuppressWarnings("unused")
	private void sendSignature(String email, String sms){
		
		// The SDK answers through onReceiveSendSignatureResult, which dismisses this processing
		// dialog.
		Helper.showProcessingDialog(this);
		
		new Setting(this);
		
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("signature",signature);
		// TSI and TC are added only when non-empty; email and sms must be non-null, since isEmpty
		// is called on them.
		if(!TextUtils.isEmpty(TSI)){
			result.put("TSI",TSI);
		}
		if(!TextUtils.isEmpty(TC)){
			result.put("TC",TC);
		}
		if(!email.isEmpty()){
			result.put("customer_email",email);
		}
		if(!sms.isEmpty()){
			result.put("mobile",sms);
		}
		
		VelsafenInterface.getInstance().sendSignature(this, this, this, result);

	}
	
	public void showSignaturePage(){
		// Optional extras are added only when present, and tip only when tips are enabled; the
		// request code is an enum ordinal so onActivityResult can map it back through values().
		Intent i = new Intent(this, SGVA.class);
		i.putExtra("amount", amount);
		i.putExtra("show_actionbar", true);
		if(setting.isTipEnabled())
			i.putExtra("tip", tip);
    	if(!TextUtils.isEmpty(ccname))
    		i.putExtra("ccname", ccname);
    	if(!TextUtils.isEmpty(ccnum))
    		i.putExtra("ccnum", ccnum);
    	if(!TextUtils.isEmpty(card_type))
    		i.putExtra("card_type", card_type);
    	startActivityForResult(i, GlobalVariables.RequestCode.signature_dialog_intent.ordinal());
	}
	
	@Override
	protected void onResume()
	{
		Log.d("PaymentReceipt", "SendingReceipt Activity");
		// Tablets on API 11 and above keep whatever orientation they have; every other device is
		// held to portrait on each resume.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB &&
		   getResources().getBoolean(R.bool.is_tablet)){
			//don't force portrait orientation in tablet
		}else{
			//Force portrait orientation on phones and below API 11
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		super.onResume();
	}

	private String formMessageWithTip(String amount, String tip)
	{
		int intTip = 0;
		String tip_message = "";
		if(!TextUtils.isEmpty(tip)){
			// Drops the first four characters of tip, removes separators with Helper and parses
			// the rest as an int; a tip shorter than four characters or a non-numeric rest throws.
			intTip = Integer.parseInt(Helper.removeSeparator(tip.substring(4)));
		}
		// Only a parsed tip above zero adds the tip sentence.
		if(!TextUtils.isEmpty(tip) && intTip>0){
			tip_message = String.format(getResources().getString(R.string.sign_tip_message_2), tip);
		}
		
		// With no tip sentence this leaves the amount followed by a single space.
		amount = amount +" "+ tip_message;
		
		String message = String.format(getResources().getString(R.string.sign_approve_message), amount);
		
		return message;
	}

	/**
	 * Shared OK handler for the result dialogs; it finishes with RESULT_OK and an empty intent, so
	 * the caller gets no contact extras on this path.
	 */
	private DialogInterface.OnClickListener OKBtnClickListener = new DialogInterface.OnClickListener()
	{
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
			
			Intent resultIntent = new Intent();
	    	setResult(RESULT_OK, resultIntent);
			finish();
		}
	};

	@SuppressWarnings("unused")
	@Override
	public void onReceiveSendSignatureResult(HashMap<String, String> result)
	{
		Log.d("SendingReceiptActivity", "onReceiveSendSignatureResult");
		
		Helper.dismissDialog();
		
		String response_code = result.get("transaction_response_code");
		String response_message = result.get("transaction_message");
		
    	//Show message & Go back to partner app
    	if(!TextUtils.isEmpty(response_code) && response_code.equals("0")){
    		String message = formMessageWithTip(amount, tip);
    		Helper.showDialog(this, getResources().getString(R.string.title_transaction_complete), message, null, OKBtnClickListener, null, getResources().getString(R.string.ok));
    	}else{
    		
    		//Prefer the server's response message, fall back to the default message.
	    	
	    	String message;
	    	
	    	// The server's text is used when present; otherwise the default message is formatted
	    	// with the amount.
	    	if(!TextUtils.isEmpty(response_message))
	    		message = response_message;
	    	else
	    		message = String.format(getResources().getString(R.string.sign_default_message), amount);
			
			Helper.showDialog(this, getResources().getString(R.string.title_send_receipt_failed), message, null, OKBtnClickListener, getResources().getString(R.string.retry), getResources().getString(R.string.ok));
    	}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so this screen can be left only through Skip, Send or, when the action
		// bar is shown, Up.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) 
		{
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onReceiveChargeSlipResult(HashMap<String, String> result)
	{
		Log.d("SendingReceiptActivity", "onReceiveChargeSlipResult");
		
		Helper.dismissDialog();
		
		String response_code = result.get("transaction_response_code");
		String response_message = result.get("transaction_message");
		
		// In retry mode only success gets OKBtnClickListener; failure shows the two-text dialog
		// without it.
		if(retry){
			if(!TextUtils.isEmpty(response_code) && response_code.equals("0"))
				Helper.showDialog(this, getResources().getString(R.string.header_receipt_successful), getResources().getString(R.string.alert_receipt_successful), null, OKBtnClickListener, null, getResources().getString(R.string.ok));
			else
				Helper.showDialog(this, getResources().getString(R.string.header_receipt_failed), getResources().getString(R.string.alert_receipt_failed));
		}else{
			//Show message & Go back to partner app
	    	if(!TextUtils.isEmpty(response_code) && response_code.equals("0")){
	    		String message = formMessageWithTip(amount, tip);
	    		Helper.showDialog(this, getResources().getString(R.string.title_transaction_complete), message, null, OKBtnClickListener, null, getResources().getString(R.string.ok));
	    	}else{
	    		
	    		//Prefer the server's response message, fall back to the default message.
		    	
		    	String message;
		    	
		    	if(!TextUtils.isEmpty(response_message))
		    		message = response_message;
		    	else
		    		message = String.format(getResources().getString(R.string.sign_default_message), amount);
				
				Helper.showDialog(this, getResources().getString(R.string.title_send_receipt_failed), message, null, OKBtnClickListener, getResources().getString(R.string.retry), getResources().getString(R.string.ok));
	    	}
		}
		
		
	}

	@Override
	public void onReceiveVerifyServerResponse(int responseCode) {
		// Maps the server-verification code to a message through Helper and shows the close-app
		// dialog.
		Helper.showCustomCloseAppDialog(this, "", Helper.getVerifyServerErrorMsg(this,responseCode));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.v("SendingReceiptActivity", "OnActivityResult="+ resultCode);
		
		// Depends on request codes being RequestCode ordinals, as showSignaturePage sends them.
		switch (GlobalVariables.RequestCode.values()[requestCode]) {
		case signature_dialog_intent:{
			// Data is read only on RESULT_OK; any other result leaves this screen open so the user
			// can choose again.
			if(resultCode == RESULT_OK){
				//Pass the signature back with the customer email and mobile number to external app.
				Intent resultIntent = new Intent();
				resultIntent.putExtra("customer_email", TextUtils.isEmpty(strEmail)?"":strEmail);
				resultIntent.putExtra("mobile", TextUtils.isEmpty(strSMS)?"":strSMS);
				resultIntent.putExtra("signature", data.getStringExtra("signature"));
				
				setResult(RESULT_OK, resultIntent);
		    	finish();
			}
		}
		break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
