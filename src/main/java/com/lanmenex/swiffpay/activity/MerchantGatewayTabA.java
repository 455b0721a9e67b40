/*
 * Setup screen with two tabs, register and get started, each a fragment run by a FragmentTabHost,
 * plus an about button. Back returns to SS instead of leaving normally, and
 * closeSetupGatewayDialog ends the screen with RESULT_OK for whoever started it.
 */
package com.lanmenex.swiffpay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.fragment.SetupGatewayMerchantVF;
import com.lanmenex.swiffpay.fragment.SetupRegisterMerchantVF;
import com.lanmenex.swiffpay.utils.Helper;

public class MerchantGatewayTabA extends FragmentActivity {

    private FragmentTabHost mTabHost;
    
    Button about_button;
    
    private View.OnClickListener aboutButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Helper.showInformationDialog(MerchantGatewayTabA.this);
		}
	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.init_merchant_tabhost);
        
        about_button = (Button) findViewById(R.id.about_button);
        about_button.setOnClickListener(aboutButtonListener);
        mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        // setup must run before any addTab; tab pages are built from the given classes with no
        // arguments.
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        
        mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.tab_register)).setIndicator(prepareTabView(getString(R.string.lbl_register))), SetupRegisterMerchantVF.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.tab_getstarted)).setIndicator(prepareTabView(getString(R.string.lbl_getstarted))), SetupGatewayMerchantVF.class, null);
        
    }
    
    @Override
    public void onBackPressed() {
        // CLEAR_TOP brings back an SS already in the task and removes the activities above it,
        // this one included; this activity does not call finish itself.
        Intent intent = new Intent(MerchantGatewayTabA.this, SS.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private View prepareTabView(String strText) {
        // Inflated with no parent because the tab host attaches the indicator view itself.
        View view = LayoutInflater.from(this).inflate(R.layout.loginregister_tab, null);
        TextView tv = (TextView) view.findViewById(R.id.tab_login_text);
        tv.setText(strText);
        return view;
    }
    
    public void closeSetupGatewayDialog() {
		Intent intent = new Intent();
		// The result carries an empty intent; only RESULT_OK tells the caller setup is done.
		setResult(RESULT_OK, intent);
		finish();
    }
}
