/*
 * Starts the app. It loads SQLCipher's native libraries, reads the property file and starts the
 * SDK with those credentials, with this activity as the listener for every reply. On a zero login
 * result it requests the merchant settings and reports the OS version if it changed. It then
 * starts Main with this intent's extras, and Main's result goes straight to whoever started this
 * activity. A nonzero login result shows the same close-app dialog as a failed server check, and
 * its OK ends the whole task.
 */
package com.lanmenex.swiffpay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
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

import net.sqlcipher.database.SQLiteDatabase;

import java.util.HashMap;

/**
 * Launcher screen: shows the splash logo, reads the settings file, starts the SDK and, once the SDK has
 * logged in, opens Main with this intent's extras, handing Main's result on to the caller. It stays as
 * the task's root: merchant setup returns here with CLEAR_TOP, and coming back to the front ends the app.
 */
public class SS extends Activity implements InitializeDeveloperInterfaceListener, VerifyServerInterfaceListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs first because later code, such as Helper.saveMerchant, opens SQLCipher
		// databases and needs the native libraries loaded.
		SQLiteDatabase.loadLibs(this);
		setContentView(R.layout.splash);
		PropertyFileSetting property = PropertyFileSetting.getInstance(this);
		new ServerConfigurable(this);
		VelsafenInterface.getInstance().initializeWithDeveloperID(this, property.developerId, property.secret,
				property.providerName, this, property.url, property.authUrl, property.isProduction, this,
				GlobalVariables.modulus, property.keyLength);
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
		// Nonzero codes go through getVerifyServerErrorMsg, so for example -8 shows the connection
		// error.
		if (result != 0) {
			onReceiveVerifyServerResponse(result);
			return;
		}
		Setting setting = new Setting(this);
		VelsafenInterface.getInstance().getMerchantSettings(this, this, setting.mid);
		// The stored OS version is compared with the running one. Only a change sends an update,
		// and its reply stores the new version through updateOsVersion.
		if (!setting.checkOsVersion().equals(Build.VERSION.RELEASE)) {
			HashMap<String, String> osVersionData = new HashMap<String, String>();
			osVersionData.put("mid", setting.mid);
			VelsafenInterface.getInstance().UpdateOSVersion(this, this, osVersionData, this);
		}
		// FORWARD_RESULT hands whatever result Main sets directly to this activity's caller, so
		// this activity never receives it.
		Intent intent = new Intent(this, Main.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		startActivity(intent);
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
