/*
 * Reads config.properties from the app assets once and exposes its settings as public fields of a
 * lazily created single instance. getInstance builds the object on its first call, and the
 * constructor loads the file and parses each key, taking a built-in default when a key is absent.
 * Later calls return the same object, so the values read at first use stay fixed for the process.
 */
package com.lanmenex.swiffpay.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyFileSetting {
	
	// Singleton
	static PropertyFileSetting instance;
	
	// Config properties
	public boolean isEmailMandatory;
	public boolean isSmsMandatory;
	public boolean isSignatureAfter;
	public boolean isVoidWithSignature;
	public boolean isCashEnable;
	public boolean isTipDisplay;
	public boolean isShowActionBarLogo;
	public boolean isProduction;
	
	public int MerchantPinTries;
	public int StaffPinDigit;
	public int FirstMaskDigit;
	public int LastMaskDigit;
	public int keyLength;
	
	public String currencyCode;
	public String amountDisplayFormat;
	// SDK start (VelsafenInterface.initializeWithDeveloperID)
	public String developerId;
	public String secret;
	public String providerName;
	public String url;
	public String authUrl;

	
	private PropertyFileSetting(Context context) {
		
		Resources resources = context.getResources();
		AssetManager assetManager = resources.getAssets();
		Properties properties = new Properties();
		// If the file is missing or unreadable, the exception is only printed, properties stays
		// empty, and every field below takes its default.
		try (InputStream inputStream = assetManager.open("config.properties")) {
		properties.load(inputStream);
		} catch (IOException exception) {
			exception.printStackTrace();
		}
		
		// Set values, falling back to defaults for missing keys
		this.isEmailMandatory = Boolean.parseBoolean(properties.getProperty("isEmailMandatory","false"));
		this.isSmsMandatory = Boolean.parseBoolean(properties.getProperty("isSmsMandatory","false"));
		this.isVoidWithSignature  = Boolean.parseBoolean(properties.getProperty("isVoidWithSignature","true"));
		this.isCashEnable  = Boolean.parseBoolean(properties.getProperty("isCashEnable","true"));
		// Integer fields throw NumberFormatException out of the constructor, and so out of
		// getInstance, when a present value is not a whole number. Boolean.parseBoolean instead
		// gives false for anything but a case-insensitive "true", so isCashEnable=yes gives false.
		this.MerchantPinTries  = Integer.parseInt(properties.getProperty("MerchantPinTries","3"));
		this.StaffPinDigit  = Integer.parseInt(properties.getProperty("StaffPinDigit","4"));
		this.isTipDisplay  = Boolean.parseBoolean(properties.getProperty("isTipDisplay","true"));		
		// currencyCode is read from the key currency, not from a key named after the field.
		this.currencyCode= properties.getProperty("currency","USD");
		this.isSignatureAfter = Boolean.parseBoolean(properties.getProperty("isSignatureAfter","false"));
		this.amountDisplayFormat = properties.getProperty("amountDisplayFormat","#,##0.00");
		this.FirstMaskDigit  = Integer.parseInt(properties.getProperty("FirstMaskDigit","4"));
		this.LastMaskDigit  = Integer.parseInt(properties.getProperty("LastMaskDigit","4"));
		this.isShowActionBarLogo = Boolean.parseBoolean(properties.getProperty("isShowActionBarLogo","false"));
		this.developerId = properties.getProperty("developerId","");
		this.secret = properties.getProperty("secret","");
		this.providerName = properties.getProperty("providerName","");
		this.url = properties.getProperty("url","http://127.0.0.1:8080/");
		this.authUrl = properties.getProperty("authUrl","http://127.0.0.1:8080/");
		this.isProduction = Boolean.parseBoolean(properties.getProperty("isProduction","false"));
		this.keyLength  = Integer.parseInt(properties.getProperty("keyLength","16"));
	}
	
	public static PropertyFileSetting getInstance(Context context)
	{
		// Only the first caller's context is used; once instance is set, later contexts are
		// ignored.
		if(instance == null)
		{
			instance = new PropertyFileSetting(context);
		}
		
		return instance;
	}

}
