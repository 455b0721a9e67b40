package com.lanmenex.swiffpay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.model.ServerConfigurable;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.GlobalVariables;
import com.lanmenex.swiffpay.utils.Helper;
import com.lanmenex.swiffpay.utils.PropertyFileSetting;
import com.velsafen.sdk.InitializeDeveloperInterfaceListener;
import com.velsafen.sdk.MerchantSettings;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.VerifyServerInterfaceListener;

/**
 * Launcher screen: shows the splash logo, reads the settings file, starts the SDK and opens Main with
 * this intent's extras. It stays as the task's root: merchant setup returns here with CLEAR_TOP, and
 * coming back to the front ends the app.
 */
public class SS extends Activity implements InitializeDeveloperInterfaceListener, VerifyServerInterfaceListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		PropertyFileSetting property = PropertyFileSetting.getInstance(this);
		new ServerConfigurable(this);
		VelsafenInterface.getInstance().initializeWithDeveloperID(this, property.developerId, property.secret,
				property.providerName, this, property.url, property.authUrl, property.isProduction, this,
				GlobalVariables.modulus, property.keyLength);
		Intent intent = new Intent(this, Main.class);
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		startActivity(intent);
	}

	/**
	 * Back from Main or from merchant setup (singleTop, CLEAR_TOP): leave the app.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		finish();
	}

	@Override
	public void onReceiveLoginServerResponse(Integer result) {
		// the SDK keeps the login itself
	}

	@Override
	public void onReceiveUpdateOSVersionResult(String versionOs, String versionSdk) {
		new Setting(this).updateOsVersion();
	}

	@Override
	public void onReceiveGetMerchantSettings(String status, String message, MerchantSettings merchantSettings) {
		// the SDK gives no settings when the request failed
		if (merchantSettings != null) {
			new Setting(this).saveMerchantSettings(merchantSettings);
		}
	}

	@Override
	public void onReceiveVerifyServerResponse(int responseCode) {
		Helper.showCustomCloseAppDialog(this, "", Helper.getVerifyServerErrorMsg(this, responseCode));
	}
}
