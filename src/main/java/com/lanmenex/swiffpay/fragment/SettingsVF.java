/*
 * Provides a settings menu with three sections. Each section opens its own settings activity with
 * a distinct request code. Setting is rebuilt whenever the view is created, initializePage is
 * called or the fragment resumes, and the reset flag is cleared in the last two cases. The
 * fragment is registered as an SDK listener, but only the SSL-error and verify-server callbacks do
 * anything: they show a dialog with a message derived from the response code.
 */
package com.lanmenex.swiffpay.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.activity.SettingMerchantListA;
import com.lanmenex.swiffpay.activity.SettingPaymentA;
import com.lanmenex.swiffpay.activity.SettingReaderListA;
import com.lanmenex.swiffpay.listener.FragmentListener;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.Helper;
import com.velsafen.sdk.DeviceInfo;
import com.velsafen.sdk.VelsafenInterfaceListener;
import com.velsafen.sdk.UserInfo;
import com.velsafen.sdk.VerifyServerInterfaceListener;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsVF extends Fragment implements VelsafenInterfaceListener,VerifyServerInterfaceListener {
    /**
     * These request codes tell apart the activities started from this screen. onActivityResult
     * does not branch on them yet.
     */
    private static final int editmerchant_intent_code = 1;
    private static final int editpayment_intent_code = 2;
    private static final int editreader_intent_code= 3;
    
    private String pin_code_intent;
    private Context context;
    private Setting setting;   
    private LinearLayout edit_merchant_section, edit_payment_section, edit_reader_section ;
    
    /**
     * Cleared in initializePage and onResume.
     */
    boolean reset =  false;
    /**
     * A compile-time constant that turns the onActivityResult logging on.
     */
    private static final boolean D = true;
    private String entered_pin;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.settingform, container, false);
		edit_merchant_section = (LinearLayout) rootView.findViewById(R.id.edit_merchant_section);
		edit_payment_section = (LinearLayout) rootView.findViewById(R.id.edit_payment_section);
		edit_reader_section = (LinearLayout) rootView.findViewById(R.id.edit_reader_section);
		
		edit_merchant_section.setOnClickListener(editMerchantButtonListener);
		edit_payment_section.setOnClickListener(editPaymentButtonListener);
		edit_reader_section.setOnClickListener(editReaderButtonListener);
		
        initializeSettingPage();
        
		return rootView;
	}
	
	/**
	 * Lets the host re-initialise the page. It also sets the window to resize when the soft
	 * keyboard opens.
	 */
	public  void initializePage(){
		reset = false;
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		initializeSettingPage();
	}
	
	@Override
    public void onResume() {
		// The flag is cleared and Setting is reloaded before super.onResume, so changes saved in a
		// settings activity are picked up on return.
		reset = false;
        initializeSettingPage();
	    super.onResume();
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(D) Log.d("onActivityResult requestCode",Integer.toString(requestCode));
    	if(D) Log.d("onActivityResult resultCode",Integer.toString(resultCode));
    	
        // Only the default branch exists, so every result, including codes 1 to 3, goes to the
        // base class.
        switch (requestCode) {
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }
    
    private void initializeSettingPage(){
    	setting = new Setting(getActivity());
    }
    
	private View.OnClickListener editMerchantButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), SettingMerchantListA.class);
	        // Uses request code 1.
	        startActivityForResult(intent, editmerchant_intent_code);
		}
	};
	
	private View.OnClickListener editPaymentButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), SettingPaymentA.class);
	        // Uses request code 2.
	        startActivityForResult(intent, editpayment_intent_code);
		}
	};
	
	private View.OnClickListener editReaderButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), SettingReaderListA.class);
	        // Uses request code 3.
	        startActivityForResult(intent, editreader_intent_code);
		}
	};

	/**
	 * These callbacks are required by VelsafenInterfaceListener, and this screen ignores their
	 * results.
	 */
	@Override
	public void onReceiveCheckMerchantResult(String code, String message) {
	}

	@Override
	public void onReceiveUserList(String code, String message,
			ArrayList<UserInfo> users) {
	}

	@Override
	public void onReceiveDeviceDetail(String code, String message,
			DeviceInfo device) {
	}

	@Override
	public void onReceiveDeviceList(String code, String message,
			ArrayList<DeviceInfo> devices) {
	}

	@Override
	public void onReceiveUserDetail(String code, String message, UserInfo user) {
	}

	@Override
	public void onReceiveCreateDevice(String code, String message) {
	}

	@Override
	public void onReceiveEditDevice(String code, String message) {
	}

	@Override
	public void onReceiveEditUser(String code, String message) {
	}

	@Override
	public void onReceiveResendUserPin(String code, String message) {
	}

	@Override
	public void onReceiveChangeUserPin(String code, String message) {
	}

	@Override
	public void onReceiveCreateUser(String code, String message, String userId,
			String userPin) {
	}

	@Override
	public void onReceiveLinkedUserList(String code, String message,
			ArrayList<String> linkedUsers) {
	}

	@Override
	public void onReceiveChangeMerchantPin(String code, String message) {
	}

	@Override
	public void onReceiveCheckAutoSettlement(HashMap<String, String> result) {
	}

	@Override
	public void onReceiveSSLError(int responseCode) {
		// Shows the same dialog as onReceiveVerifyServerResponse but does not call
		// Helper.dismissDialog first.
		Helper.showCustomCloseAppDialog(getActivity(), "", Helper.getVerifyServerErrorMsg(getActivity(), responseCode));	
	}
	
	@Override
	public void onReceiveVerifyServerResponse(int responseCode) {
		// Dismisses any processing dialog before showing the message derived from responseCode.
		Helper.dismissDialog();
		Helper.showCustomCloseAppDialog(getActivity(), "", Helper.getVerifyServerErrorMsg(getActivity(), responseCode));	
	}
	
	/**
	 * Casts the host to FragmentListener and selects fragment 6. A host that does not implement
	 * FragmentListener throws ClassCastException here.
	 */
	private DialogInterface.OnClickListener contactSupport = new DialogInterface.OnClickListener() {	
    	@Override
    	public void onClick(DialogInterface dialog,int which)
        {
    		((FragmentListener)getActivity()).selectFragment(6);
        }
    };
}
