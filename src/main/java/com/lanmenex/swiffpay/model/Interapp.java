/*
 * Reads payment request data that another app passes through an Intent, and checks it before use.
 * The constructor takes each value from the first non-empty of several alias keys; a key ending in
 * _ne also locks that field against editing. It then validates amount, email and mobile, and on
 * failure shows a non-cancelable dialog at once. When a source was given, the dialog's return
 * button sets an OK result with response code -941 and the received values, then finishes the
 * activity.
 */
package com.lanmenex.swiffpay.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.utils.GlobalVariables;
import com.lanmenex.swiffpay.utils.Helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Interapp {

	/**
	 * Opaque caller string, only stored and echoed back in the result intent.
	 */
	public String inter_app_extra;
	public String inter_app_amount;
	
	public String inter_app_email;
	public String inter_app_sms;
	public String inter_app_ref1;
	public String inter_app_ref2;
	public String inter_app_ref3;
	public String inter_app_ref4;
	
	private Activity activity;
	/**
	 * When null, the return button only closes the dialog; no result is set and the activity is
	 * not finished.
	 */
	public String source;
	/**
	 * Not set by the constructor; only cleared by resetInterappData.
	 */
	public History inter_app_history;

	/**
	 * Each editable flag starts true and is cleared only when its value came from the matching _ne
	 * key; a locked email or mobile must be valid or the request fails.
	 */
	public boolean amount_editable = true;
	public boolean ref_1_editable = true;
	public boolean ref_2_editable = true;
	public boolean ref_3_editable = true;
	public boolean ref_4_editable = true;
	public boolean customer_email_editable = true;
	public boolean mobile_editable = true;
	
	public Interapp(Activity activity, Bundle extras, Intent intent) {
		this.activity = activity;
		inter_app_extra = intent.getStringExtra("extra");
		source = intent.getStringExtra("source");
		boolean interapp_fail = false;
		// The _ne lookup for amount, email and mobile only tests that the key exists, so even an
		// empty value there locks the field; extras must be non-null whenever the earlier keys are
		// empty.
		if (!TextUtils.isEmpty(intent.getStringExtra("amount"))) {
			inter_app_amount = intent.getStringExtra("amount");
		} else if (extras.containsKey("amount_ne")) {
			inter_app_amount = intent.getStringExtra("amount_ne");
			this.amount_editable = false;
		}
		// A value without a dot gets two decimals, e.g. "25" becomes "25.00". A missing amount
		// stays null and fails validateAmount below.
		if (inter_app_amount != null && !inter_app_amount.contains(".")) {
			inter_app_amount = inter_app_amount + ".00";
		}
		
		if (!TextUtils.isEmpty(intent.getStringExtra("email"))) {
			inter_app_email = intent.getStringExtra("email");
		} else if (!TextUtils.isEmpty(intent.getStringExtra("customer_email"))) {
			inter_app_email = intent.getStringExtra("customer_email");
		} else if (extras.containsKey("customer_email_ne")) {
			inter_app_email = intent.getStringExtra("customer_email_ne");
			this.customer_email_editable = false;
		}
		
		if (!TextUtils.isEmpty(intent.getStringExtra("sms"))) {
			inter_app_sms = intent.getStringExtra("sms");
		} else if (!TextUtils.isEmpty(intent.getStringExtra("mobile"))) {
			inter_app_sms = intent.getStringExtra("mobile");
		} else if (extras.containsKey("mobile_ne")) {
			inter_app_sms = intent.getStringExtra("mobile_ne");
			this.mobile_editable = false;
		}
		
		// For ref1 to ref4 the order is refN, then ref_N, then ref_N_ne, and the locking key
		// counts only when its value is non-empty.
		if (!TextUtils.isEmpty(intent.getStringExtra("ref1"))) {
			inter_app_ref1 = intent.getStringExtra("ref1");
		} else if (!TextUtils.isEmpty(intent.getStringExtra("ref_1"))) {
			inter_app_ref1 = intent.getStringExtra("ref_1");
		} else if (!TextUtils.isEmpty(intent.getStringExtra("ref_1_ne"))) {
			inter_app_ref1 = intent.getStringExtra("ref_1_ne");
			this.ref_1_editable = false;
		}
		
		if (!TextUtils.isEmpty(intent.getStringExtra("ref2"))) {
			inter_app_ref2 = intent.getStringExtra("ref2");
		} else if (!TextUtils.isEmpty(intent.getStringExtra("ref_2"))) {
			inter_app_ref2 = intent.getStringExtra("ref_2");
		} else if (!TextUtils.isEmpty(intent.getStringExtra("ref_2_ne"))) {
			inter_app_ref2 = intent.getStringExtra("ref_2_ne");
			this.ref_2_editable = false;
		}
		
		if (!TextUtils.isEmpty(intent.getStringExtra("ref3"))) {
			inter_app_ref3 = intent.getStringExtra("ref3");
		} else if (!TextUtils.isEmpty(intent.getStringExtra("ref_3"))) {
			inter_app_ref3 = intent.getStringExtra("ref_3");
		} else if (!TextUtils.isEmpty(intent.getStringExtra("ref_3_ne"))) {
			inter_app_ref3 = intent.getStringExtra("ref_3_ne");
			this.ref_3_editable = false;
		}
		
		if (!TextUtils.isEmpty(intent.getStringExtra("ref4"))) {
			inter_app_ref4 = intent.getStringExtra("ref4");
		} else if (!TextUtils.isEmpty(intent.getStringExtra("ref_4"))) {
			inter_app_ref4 = intent.getStringExtra("ref_4");
		} else if (!TextUtils.isEmpty(intent.getStringExtra("ref_4_ne"))) {
			inter_app_ref4 = intent.getStringExtra("ref_4_ne");
			this.ref_4_editable = false;
		}
		
		Log.d("Interapp", String.valueOf(interapp_fail));
		
		// An editable email is left for the user to correct, so only a locked, invalid one fails
		// here.
		if ((!isEmailValid(this.inter_app_email) && !this.customer_email_editable)) {
			interapp_fail = true;
		}
		
		if (!validateAmount(this.inter_app_amount)) {
			interapp_fail = true;
		}

		// Same rule as email: only a locked mobile that is not all digits fails.
		if ((!isNumeric(this.inter_app_sms) && !this.mobile_editable)) {
			interapp_fail = true;
		}
		
		if (interapp_fail) {
			Log.d("Inter app", "jumped to here");
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			String msg = activity.getResources().getString(R.string.interapp_invalid_msg);
			
			// A missing amount is shown as <empty>, and that text stays in inter_app_amount, so
			// the result intent echoes it too. Email and mobile are listed whenever invalid,
			// editable or not.
			if (!validateAmount(this.inter_app_amount)) {
				if (TextUtils.isEmpty(this.inter_app_amount))
					this.inter_app_amount = "<empty>";
				msg = msg + "\n" + activity.getResources().getString(R.string.interapp_amount) + this.inter_app_amount;
			}
			
			if (!isEmailValid(this.inter_app_email)) {
				msg = msg + "\n" + activity.getResources().getString(R.string.interapp_email) + this.inter_app_email;
			}

			if (!isNumeric(this.inter_app_sms)) {
				msg = msg + "\n" + activity.getResources().getString(R.string.interapp_mobile) + this.inter_app_sms;
			}
			
			AlertDialog alert = builder.setMessage(msg)
					   .setTitle(activity.getResources().getString(R.string.interapp_invalid_alert))
		               .setCancelable(false)
		               .setNegativeButton(activity.getResources().getString(R.string.interapp_return), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
	                 	dialog.cancel();
						if (source != null) {
	                		Intent intent = new Intent();
	                		
	                		Log.d("Interapp", "set result");
                			Interapp.this.activity.setResult(Activity.RESULT_OK, intent);
                			intent.putExtra("amount", inter_app_amount);
                			// Transaction fields go back empty, while amount, contact details,
                			// references and extra are echoed under both of their alias keys.
                			intent.putExtra("transaction_response_code", "-941");
                			intent.putExtra("transaction_number", "");
                	        intent.putExtra("transaction_ref", "");
                	        intent.putExtra("order_info", "");
                	        intent.putExtra("auth_code", "");
                	        intent.putExtra("card_type", "");
                	        intent.putExtra("cc_name", "");
                	        intent.putExtra("cc_number", "");
                	        intent.putExtra("currency", "");
                	        intent.putExtra("TSI","");
                	        intent.putExtra("TVR","");
                	        intent.putExtra("CVMResult","");
                	        intent.putExtra("customer_email", inter_app_email);
                	        intent.putExtra("email", inter_app_email);
                	        intent.putExtra("sms", inter_app_sms);
                	        intent.putExtra("mobile", inter_app_sms);
                	        intent.putExtra("ref1", inter_app_ref1);
                	        intent.putExtra("ref_1", inter_app_ref1);
                	        intent.putExtra("ref2", inter_app_ref2);
                	        intent.putExtra("ref_2", inter_app_ref2);
                	        intent.putExtra("ref3", inter_app_ref3);
                	        intent.putExtra("ref_3", inter_app_ref3);
                	        intent.putExtra("ref4", inter_app_ref4);
                	        intent.putExtra("ref_4", inter_app_ref4);
                	        intent.putExtra("extra", inter_app_extra);
                			// Reached only when source is set, so without a source the activity
                			// stays open after the dialog closes.
                			activity.finish();
                		}
					}
		               	})
		               	.create();
			alert.show();
		}
	}
	
	/**
	 * A null or blank string counts as numeric, so an empty mobile passes. Any non-digit, such
	 * as a leading + or a space, fails.
	 */
	public static boolean isNumeric(String str) {
		boolean bNumeric = true;
		if (str != null && !TextUtils.isEmpty(str.trim())) {
			if (!TextUtils.isEmpty(str)) {
			    // Character.isDigit also accepts digits from other scripts, so not only ASCII 0-9
			    // pass; for example, "0412345678" passes.
			    for (char c : str.toCharArray()) {
			        if (!Character.isDigit(c)) {
			        	bNumeric = false; 
			        	break;
			        }
			    }
			} else {
				bNumeric = false;    
	}
		}
	    return bNumeric;
	}
	
	public static boolean isEmailValid(String email) {
        boolean isValid = false;
 
        // Null or whitespace-only input counts as valid, as in isNumeric, so an absent email never
        // fails.
        if (email == null || TextUtils.isEmpty(email.trim())) {
        	isValid = true;
        } else {
	        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
	        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
	        Matcher matcher = pattern.matcher(email);
	        if (matcher.matches()) {
	           isValid = true;
	        }
        }
        return isValid;
 }
	
    /**
     * True only when the separator-stripped amount parses as a long above zero and its length is
     * within GlobalVariables.MAXLENGTH_WITHDECIMAL.
     */
    private boolean validateAmount(String amount) {
    	// A null amount throws on toString and unparsable text throws in parseLong; both land in
    	// the catch and give false.
    	try {
    		String amt = Helper.removeSeparator(amount.toString());
    		Log.d("interapp amount length", String.valueOf(amt.length()));
    		
    		if (Long.parseLong(amt) > 0 && amt.length() <= GlobalVariables.MAXLENGTH_WITHDECIMAL) { //only if the amount is above 0 and has at most 8 digits, we will continue
    			return true;
    		}
    	} catch (Exception e) {
    		Log.d("Validate", "Please fill in the amount");
    	}
		return false;
	}
	
	/**
	 * Returns every value to null and every field to editable; the activity reference is kept.
	 */
	public void resetInterappData() {
		inter_app_extra = null;
		inter_app_amount = null;
		source = null;
		inter_app_email = null;
		inter_app_sms = null;
		inter_app_history = null;
		inter_app_ref1 = null;
		inter_app_ref2 = null;
		inter_app_ref3 = null;
		inter_app_ref4 = null;
		
		amount_editable = true;
		ref_1_editable = true;
		ref_2_editable = true;
		ref_3_editable = true;
		ref_4_editable = true;
		customer_email_editable = true;
		mobile_editable = true;
	}
}
