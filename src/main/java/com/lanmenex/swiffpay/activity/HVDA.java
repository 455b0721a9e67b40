/*
 * Shows the detail of one History record from the launching intent's "history" extra and offers
 * void and refund follow-ups for it. onCreate maps the record onto the layout and calls
 * setButtons, which picks the visible action buttons from the record's response code, type and
 * status plus Setting and SDK flags. The void and refund buttons start TranxVoidA or TranxRefundA
 * for a result, and onActivityResult closes this screen once such a transaction reports success.
 * It also takes the SDK's charge-slip callback and reports whether the receipt was sent.
 */
package com.lanmenex.swiffpay.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.model.History;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.Helper;
import com.velsafen.sdk.ChargeSlipInterfaceListener;
import com.velsafen.sdk.VelsafenInterface;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HVDA extends ActionBarActivity  implements ChargeSlipInterfaceListener{

	private Button  
					send_receipt_btn, 
					void_btn, 
					refund_btn, 
					cash_refund_btn;
	
	private History history;
	private Setting setting; 
	private String email, sms;
	private String requireChargeSlip = "0";
	/**
	 * Distinct request codes let onActivityResult route each returning activity; two equal values
	 * would merge their cases.
	 */
	private static final int void_intent_code = 10, refund_intent_code = 11, cash_refund_intent_code = 12, charge_slip_intent_code = 13;
	
	@Override
	public void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		setContentView(R.layout.historyview_detail);
		Helper.initActionBar(this, getResources().getString(R.string.title_receipt));
		
		this.void_btn = (Button) findViewById(R.id.void_btn);
		this.refund_btn = (Button) findViewById(R.id.refund_btn);
		this.cash_refund_btn = (Button) findViewById(R.id.cash_refund_btn);
		
		history = getIntent().getParcelableExtra("history");
		setting = new Setting(this);
		
		//Hide banner
		RelativeLayout banner = (RelativeLayout) findViewById(R.id.banner);
		banner.setVisibility(View.GONE);
		
		// Fills the screen's views from the record through the content root, so it has to run
		// after setContentView.
		Helper.mappingHistoryValue(history, findViewById(android.R.id.content));
		
		//Show correct buttons
		setButtons();
	}
	
	private void setButtons(){
		// Every action button starts hidden; only the branches below can reveal one, and only for
		// records whose response code is "0".
		findViewById(R.id.void_btn).setVisibility(View.GONE);
		findViewById(R.id.refund_btn).setVisibility(View.GONE);
		findViewById(R.id.cash_refund_btn).setVisibility(View.GONE);
		
		if(history.response_code.equalsIgnoreCase("0")){
			//pay screen: show void/refund
			if(history.type.equalsIgnoreCase("pay")){
				if(history.status.equalsIgnoreCase("settled")){
					// A settled payment offers refund only, and only when Setting reports refund
					// both supported and enabled.
					if (setting.refund_supported && setting.refund_enable) {
						findViewById(R.id.refund_btn).setVisibility(View.VISIBLE);
					}
				}else if(history.status.equalsIgnoreCase("voided")){
					
				}else if(history.status.equalsIgnoreCase("refunded")){
					
				}else if(setting.void_supported){
					// Reached for a pay record whose status is anything but settled, voided or
					// refunded, for example approved, and only when void is supported.
					findViewById(R.id.void_btn).setVisibility(View.VISIBLE);
				}
				
			}else if(history.type.equalsIgnoreCase("refund")){
				//1. if is settled is, do not show refund btn
				if(history.status.equalsIgnoreCase("settled")){
					findViewById(R.id.refund_btn).setVisibility(View.GONE);		
				//2. 	if is approved, do not show either
				}else if(history.status.equalsIgnoreCase("approved")){
					findViewById(R.id.refund_btn).setVisibility(View.GONE);
					findViewById(R.id.void_btn).setVisibility(View.GONE);		
				//3.	if it is not have those types above, show refund
				}else{	
					//If refund is enabled, then show refund
					if(VelsafenInterface.getInstance().getRefundEnable() 
							&& setting.refund_enable){
						// Refund here needs both the SDK-wide flag from VelsafenInterface and the
						// local Setting flag.
						findViewById(R.id.refund_btn).setVisibility(View.VISIBLE);		
					}
				}
			}else if(history.type.equalsIgnoreCase("void")){	
				// A void record that is neither approved nor settled can show the void button,
				// provided void is supported.
				if(!history.status.equalsIgnoreCase("approved") && !history.status.equalsIgnoreCase("settled")){
					
					if(setting.void_supported){
						findViewById(R.id.void_btn).setVisibility(View.VISIBLE);
					}else{
						findViewById(R.id.void_btn).setVisibility(View.GONE);
					}
					
				}else{
					findViewById(R.id.void_btn).setVisibility(View.GONE);
				}
			}else if(history.type.equalsIgnoreCase("cash")){	
				if(history.status.equalsIgnoreCase("approved")){
					// Only an approved cash record shows the cash refund button.
					findViewById(R.id.cash_refund_btn).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.cash_refund_btn).setVisibility(View.GONE);
				}
			}
		
		}
		
		// Listeners are attached whatever the visibility; a hidden button just cannot be tapped.
		void_btn.setOnClickListener(voidButtonListener);
		refund_btn.setOnClickListener(refundButtonListener);
		cash_refund_btn.setOnClickListener(cashRefundListener);
		
		// Applied last so the enable flags override every branch above: a pay record with status
		// approved and void_supported true shows void first, then loses it here if void_enable is
		// false.
		if(!setting.void_enable){
			void_btn.setVisibility(View.GONE);
		}
		if(!setting.refund_enable){
			refund_btn.setVisibility(View.GONE);
		}
	}
	
	private void setRecipient(String email, String sms){
		this.email = email;
		this.sms = sms;
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		getMenuInflater ().inflate (R.menu.action, menu);
		return super.onCreateOptionsMenu (menu);
	}
	 
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		return super.onPrepareOptionsMenu (menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    switch(item.getItemId())
	    {
	        case android.R.id.home:
	            // The action bar's home (up) item just closes this screen.
	            this.finish(); //go to previous activity
	            break;
	        default:
	            result = super.onOptionsItemSelected(item);
	            break;
	    }
	    return result;
	}
	
	private View.OnClickListener voidButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Transaction information
			Intent i = new Intent(HVDA.this, TranxVoidA.class);
			i.putExtra("command", "void");
			i.putExtra("History", history);
			// The outcome returns to onActivityResult under void_intent_code; the record travels
			// under the "History" key.
			startActivityForResult(i,void_intent_code);
		}
		
	};
	
	private View.OnClickListener refundButtonListener = new View.OnClickListener() {
	
		@Override
		public void onClick(View view) {
			// Transaction information
			Intent i= new Intent(HVDA.this, TranxRefundA.class);
			i.putExtra("command","refund");
			i.putExtra("History", history);
			startActivityForResult(i,refund_intent_code);
		}
	
	};
	
	private View.OnClickListener cashRefundListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
		}
	
	};
	
	private void showSendReceiptPage() {
		Intent i = new Intent(HVDA.this, SendingReceiptActivity.class);
		i.putExtra("transaction_ref", history.transaction_ref);
		i.putExtra("TSI", history.tsi);
		i.putExtra("TC", history.tc);
		i.putExtra("amount", history.amount);
		i.putExtra("tip", history.tip);
		i.putExtra("retry", true);
		// Uses charge_slip_intent_code, whose result onActivityResult accepts without any action.
		startActivityForResult(i, charge_slip_intent_code);
	}
	
    public static boolean isEmailValid(String email)
    {
        boolean isValid = false;
        // Blank or whitespace-only input is rejected before any pattern is compiled.
        if (TextUtils.isEmpty(email.trim()))
        {
            isValid = false;
        }
        else
        {
            String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(email);
            if (matcher.matches())
            {
                isValid = true;
            }
        }
        return isValid;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
         super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data); 
    	switch (requestCode) {
    		case void_intent_code:
    			// && short-circuits, so the extras are read only for RESULT_OK; a result without
    			// "success" defaults to false and keeps this screen open.
    			if (resultCode == RESULT_OK && data.getBooleanExtra("success", false) == true ) {
    				this.finish();
    			}
    			break;
    		case refund_intent_code:
    			if (resultCode == RESULT_OK && data.getBooleanExtra("success", false) == true ) {
    				this.finish();
    			}
    			break;
    		case cash_refund_intent_code:
    			Log.i("HVDA", "activity result");
    			// Closes this screen whatever the result code.
    			this.finish();
    			break;
    		case charge_slip_intent_code:
    			// Returning from the receipt page changes nothing here.
    			break;
    	}
    }
    
    private String formMessageWithTip(String amount, String tip){
    	String tip_message = "";
		// Separators are stripped by Helper before the tip is parsed as an int.
		int intTip = Integer.parseInt(Helper.removeSeparator(tip));
		// Tip text is added only for a positive tip: with amount "10.00" and tip "0", tip_message
		// stays empty and amount_message becomes "10.00 " with a trailing space.
		if(!TextUtils.isEmpty(tip) && intTip > 0){
			tip_message = String.format(getResources().getString(R.string.sign_tip_message_2),tip);
		}
		String amount_message = amount + " " + tip_message;
		return String.format(getResources().getString(R.string.sign_approve_message), amount_message);
    }

	@Override
	public void onReceiveChargeSlipResult(HashMap<String, String> result) {
		// Clears any Helper dialog before the receipt outcome is shown.
		Helper.dismissDialog();
		String response_code = result.get("transaction_response_code");
		String transactionMessage = result.get("transaction_message");
		
		String message = this.getResources().getString(R.string.recp_send_message_default);
		// Any code other than "0" switches the default text to the error text.
		if(!response_code.equals("0")){
			message = this.getResources().getString(R.string.recp_send_message_error);
		}
		Helper.showDialog(this, this.getResources().getString(R.string.title_receipt), 
				message
		);
		
	}
	
	
	 @Override
    protected void onResume(){
		 // Phones, and any device below Honeycomb, are locked to sensor portrait; tablets on
		 // Honeycomb or later keep their default orientation.
		 if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !this.getResources().getBoolean(R.bool.is_tablet))
			{
			 	this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); //Set Orientation PORTRAIT
			}
		 super.onResume();
    }

}
