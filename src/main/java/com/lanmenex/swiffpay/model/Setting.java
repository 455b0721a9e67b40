/*
 * Holds the merchant, checkout and device settings of the payment app in public fields and
 * persists them through SecurePreferences, a SharedPreferences implementation. The constructor
 * sets fixed PIN and masking values, then refresh resets every field to defaults and overlays
 * stored values, while saveSetting writes most fields back in one commit. Many of the
 * single-purpose setters write only to the store and leave the matching field untouched. Most
 * getters read the store and fall back to the field only when a key is absent, so the store is
 * what they report. processActivationResults fills fields from an activation response and then
 * persists them, and the Context plus the amount format and length caches are static, so every
 * instance shares them.
 */
package com.lanmenex.swiffpay.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.fgsecure.auth.FGAccount;
import com.fgsecure.auth.FGAccountList;
import com.synemex.direct.R;
import com.lanmenex.swiffpay.utils.DatabaseHandler;
import com.lanmenex.swiffpay.utils.GlobalVariables;
import com.lanmenex.swiffpay.utils.Helper;
import com.lanmenex.swiffpay.utils.PropertyFileSetting;
import com.velsafen.sdk.MerchantSettings;
import com.velsafen.sdk.SecurePreferences;
import com.velsafen.sdk.VelsafenInterface;

import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;

public class Setting{

	// user settings
	public String mid;
	public String merchant_name;
	public String currency_code;
	public String currency_sign;
	public String ref1;
	public String ref2;
	public String ref3;
	public String ref4;
	public String ref1_value;
	public String ref2_value;
	public String ref3_value;
	public String ref4_value;
	/**
	 * Enable flags are strings: reset and the refresh defaults use "1" or "0", activation may copy
	 * "1" or "2" from the response, and any other response value becomes "0".
	 */
	public String ref1_enable;
	public String ref2_enable;
	public String ref3_enable;
	public String ref4_enable;
	public boolean void_enable;
	public boolean refund_enable;
	public boolean settle_enable;
	public boolean refund_supported;
	public boolean void_supported;
	public boolean tip_enable;
	public boolean exact_tip_enable;
	public boolean signature_enable;
	public boolean isEmailMandatory;
	public boolean isSmsMandatory;
	/**
	 * Tip rates are fractions; with no stored value they default to 0.05, 0.10 and 0.20 through
	 * the static defaults below.
	 */
	public float tip1_rate;
	public float tip2_rate;
	public float tip3_rate;
	public String printer_address;
	public boolean isSignatureAfter;
	public boolean isCashEnable;
	public boolean isTipDisplay;
	public boolean printer_enable;
	public boolean geo_loc_enable;
	/**
	 * isSettlementEnabled treats settlement as possible only when this value matches "TERMINAL",
	 * ignoring case.
	 */
	public String settlement_type;
	public String auto_settlement;
	public String auto_settlement_time;
	/**
	 * Epoch milliseconds as a decimal string, computed during activation when auto settlement is
	 * "1"; reset leaves it "0".
	 */
	public String next_settlement_time;
	public String ksn;
	public String enc;
	public boolean mobile_enable;
	/**
	 * Decimal string that useNonce parses and increments; refresh defaults it to "1".
	 */
	public String nonce;
	public static boolean backToFirstPage=false;
	/**
	 * Static and assigned only by the first constructed instance, so later instances keep using
	 * that first Context.
	 */
	private static Context context ;
	public int numberOfUsers;
	public String fgs_user_id;
	public String accName;
	public String userPin;
	public String newPin;
	public boolean start;
	public int max_pin_enter;
	/**
	 * Counts PIN attempts against max_pin_enter; reset sets it to 0 and refresh does not read it
	 * from the store.
	 */
	public int current_pin_enter;
	public int firstMaskedDigit;
	public int lastMaskedDigit;
	public int merchantpinLength;
	public int staffPinLength;
	public boolean void_by_other_staff;
	public boolean isVoidWithSignature;
	public String os_version;
	public String reader;
	public boolean tax_enable;
	public String tax_ratio;
	/**
	 * Zero means not yet computed; getAmountMaxLength fills it once, and activation overwrites it
	 * for the new currency.
	 */
	private static int maxAmountLength;
	/**
	 * Null until activation sets it, in which case getCurrencyFormat derives the pattern from the
	 * stored currency on each call.
	 */
	public static String amountDisplayFormat;
	private PropertyFileSetting propertySetting;
	private static float default_tip1rate = (float) 0.05;
	private static float default_tip2rate =  (float) 0.10;
	private static float default_tip3rate =  (float) 0.20;
	/**
	 * Tax ratio in hundredths, kept in sync by refresh, saveSetting, setTaxRatio and
	 * setTaxSettings; getTaxRatioRate returns it without reading the store.
	 */
	public long tax_ratio_rate_in_long;
	public boolean isCardPresentRefund = false;

	/**
	 * Context and propertySetting must be set before refresh runs, because reset and refresh read
	 * string resources and property-file values through them.
	 */
	public Setting(Context c){
		if(context==null)context=c;
		propertySetting = PropertyFileSetting.getInstance(c);
		max_pin_enter =3;
		firstMaskedDigit=4;
		lastMaskedDigit=4;
		merchantpinLength=4;
		// Unlike the other PIN values, the staff PIN length comes from the property file rather
		// than being fixed.
		staffPinLength=propertySetting.StaffPinDigit;
		refresh();
	}
	
	/**
	 * Called only from refresh, so every field it sets ends up holding either its stored value or
	 * this default. It leaves nonce, numberOfUsers, the account and PIN strings and the
	 * property-file flags unchanged.
	 */
	private void reset(){
		/*---used in user settings---*/
		start=true;
		mid ="";
		merchant_name = "";
		currency_code ="";
		currency_sign="";
		ref1 = context.getString(R.string.default_ref1_value);
		ref1_value = "";
		ref1_enable="1";
		ref2 = context.getString(R.string.default_ref2_value);
		ref2_value = "";
		ref2_enable="1";
		// ref3 and ref4 default to the same string resource as ref1.
		ref3 = context.getString(R.string.default_ref1_value);
		ref3_value = "";
		ref3_enable="0";
		ref4 = context.getString(R.string.default_ref1_value);
		ref4_value = "";
		ref4_enable="0";
		void_supported=true;
		refund_supported=true;
		signature_enable = false;
		printer_address="";
		printer_enable = false;
		geo_loc_enable = true;
		void_enable = true;
		refund_enable = true;
		settle_enable = false;
		tip_enable = false;
		tip1_rate = default_tip1rate;
		tip2_rate = default_tip2rate;
		tip3_rate = default_tip3rate;
		exact_tip_enable = false;
		settlement_type = "TERMINAL";
		auto_settlement = "1";
		auto_settlement_time = "00:00:00 +0000";
		next_settlement_time = "0";
		ksn="";
		enc="";
		mobile_enable = false;
		reader = "unimag";//default reader
		max_pin_enter = 3;
		current_pin_enter = 0;
		void_by_other_staff = false;
		os_version="";
		tax_enable=false;
		tax_ratio="0.00";
		tax_ratio_rate_in_long = (long)0;
		isCardPresentRefund = false;
	}
	
	/**
	 * Clears the fields in memory only. A later saveSetting writes the cleared fgs_user_id to the
	 * store.
	 */
	public void clearAddAccountData(){
		fgs_user_id="";
		accName="";
		userPin="";
		newPin="";
	}
	
	public void clearPinData(){
		userPin="";
		newPin="";
	}
	
	/**
	 * Starts from reset() defaults, then overlays stored values. printer_address,
	 * settlement_type, the settlement times, printer_enable, geo_loc_enable, numberOfUsers,
	 * fgs_user_id, void_by_other_staff and the pin counters are not read back here. They keep
	 * their reset values, and a later saveSetting writes those values over the stored keys.
	 */
	public void refresh(){
		reset();
		// A new SecurePreferences is built on every call here and in every other method, each time
		// over the shared static Context.
		SharedPreferences settings = new SecurePreferences(context);
		/*---used in user settings---*/
		start   = settings.getBoolean("start",true); 
		mid = settings.getString("mid", "");
		// These two defaults differ from reset: the merchant name falls back to a string resource
		// and the currency code to the property file.
		merchant_name = settings.getString("merchant_name", context.getString(R.string.default_merchant_name));
		currency_code = settings.getString("currency_code", propertySetting.currencyCode);
		currency_sign = settings.getString("currency_sign", context.getString(R.string.default_currency_sign));
		ref1 = settings.getString("ref1", context.getString(R.string.default_ref1_value));
		ref2 = settings.getString("ref2", context.getString(R.string.default_ref2_value));
		ref3 = settings.getString("ref3", context.getString(R.string.default_ref1_value));
		ref4 = settings.getString("ref4", context.getString(R.string.default_ref1_value));
		ref1_value = settings.getString("ref1_value", "");
		ref2_value = settings.getString("ref2_value", "");
		ref3_value = settings.getString("ref3_value", "");
		ref4_value = settings.getString("ref4_value", "");
		ref1_enable = settings.getString("ref1_enable", "1");
		ref2_enable = settings.getString("ref2_enable", "1");
		ref3_enable = settings.getString("ref3_enable", "0");
		ref4_enable = settings.getString("ref4_enable", "0");
		void_enable = settings.getBoolean("void_enable",  true);
		refund_enable = settings.getBoolean("refund_enable", true);
		settle_enable = settings.getBoolean("settle_enable", false);
		signature_enable = settings.getBoolean("signature_enable", false);
		auto_settlement = settings.getString("auto_settlement", "1");
		void_supported = settings.getBoolean("void_supported",true);
		refund_supported = settings.getBoolean("refund_supported",true);
		ksn=settings.getString("ksn", "");
		enc=settings.getString("enc", "");
		nonce=settings.getString("nonce", "1");
		mobile_enable = settings.getBoolean("mobile_enable", false);
		reader = settings.getString("reader", "unimag");//default reader
		Log.d("reader",reader);
		os_version = settings.getString("os_version", "");
		// properties to hide/unhide 'cash checkout' button
		// and tip checkout screen
		isCashEnable = propertySetting.isCashEnable;
		// These four flags always come from the property file, so values set on the fields are
		// lost on the next refresh.
		isEmailMandatory = propertySetting.isEmailMandatory;
		isTipDisplay = propertySetting.isTipDisplay;
		isSignatureAfter = propertySetting.isSignatureAfter;
		tip_enable = settings.getBoolean("tip_enable", false);
		tip1_rate = settings.getFloat("tip1_rate",default_tip1rate);
		tip2_rate = settings.getFloat("tip2_rate",default_tip2rate);
		tip3_rate = settings.getFloat("tip3_rate",default_tip3rate);
		exact_tip_enable = settings.getBoolean("exact_tip_enable", false);
		tax_enable = settings.getBoolean("tax_enable",false);
		tax_ratio = settings.getString("tax_ratio","0.00");
		// Rounded to the nearest hundredth, so "8.25" gives 825 and "4.35" gives 435. A stored
		// ratio that is not a number makes Double.parseDouble throw NumberFormatException, and
		// refresh (and so the constructor) fails.
		tax_ratio_rate_in_long = Math.round(Double.parseDouble(tax_ratio)*100);

	}
	
	/**
	 * Writes only the store; the start field keeps its value until the next refresh.
	 */
	public void saveStart(boolean b){
		SharedPreferences settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("start",b);
		editor.commit();
	}
	
	/**
	 * Writes nearly every field in one editor. Since reset supplies printer, settlement and user
	 * values that refresh does not reload, they overwrite what was stored unless the fields were
	 * set first.
	 */
	public void saveSetting(){
		SharedPreferences settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("mid",mid);
		editor.putString("merchant_name",merchant_name);
		editor.putString("currency_code",currency_code);
		editor.putString("currency_sign",currency_sign);
		editor.putString("ref1", ref1);
		editor.putString("ref2", ref2);
		editor.putString("ref3", ref3);
		editor.putString("ref4", ref4);
		editor.putString("ref1_value", ref1_value);
		editor.putString("ref2_value", ref2_value);
		editor.putString("ref3_value", ref3_value);
		editor.putString("ref4_value", ref4_value);
		editor.putString("printer_address", printer_address);
		editor.putString("ref1_enable", ref1_enable);
		editor.putString("ref2_enable", ref2_enable);
		editor.putString("ref3_enable", ref3_enable);
		editor.putString("ref4_enable", ref4_enable);
		editor.putBoolean("signature_enable", signature_enable);
		editor.putBoolean("printer_enable", printer_enable);
		editor.putBoolean("geo_loc_enable", geo_loc_enable);
		editor.putBoolean("refund_supported", refund_supported);
		editor.putBoolean("void_supported", void_supported);
		editor.putBoolean("void_enable",void_enable);
		editor.putBoolean("refund_enable",refund_enable);
		editor.putBoolean("settle_enable",settle_enable);
		editor.putBoolean("tip_enable", tip_enable);
		editor.putFloat("tip1_rate",tip1_rate);
		editor.putFloat("tip2_rate",tip2_rate);
		editor.putFloat("tip3_rate",tip3_rate);
		editor.putBoolean("exact_tip_enable", exact_tip_enable);		
		editor.putString("settlement_type", settlement_type);
		editor.putString("auto_settlement", auto_settlement);
		editor.putString("auto_settlement_time", auto_settlement_time);
		editor.putString("next_settlement_time", next_settlement_time);
		editor.putString("ksn", ksn);
		editor.putString("enc", enc);
		editor.putString("nonce",nonce);
		editor.putBoolean("mobile_enable",mobile_enable);
		editor.putString("reader",reader);
		editor.putInt("numberOfUsers", numberOfUsers);
		editor.putString("fgs_user_id", fgs_user_id);
		editor.putInt("max_pin_enter", max_pin_enter);
		editor.putInt("current_pin_enter", current_pin_enter);
		editor.putBoolean("void_by_other_staff",void_by_other_staff);
		editor.putString("os_version",os_version);
		editor.putBoolean("tax_enable",tax_enable);
		editor.putString("tax_ratio",tax_ratio);
		// Parsing happens before commit, so a non-numeric tax_ratio throws and none of the puts
		// above are committed.
		tax_ratio_rate_in_long = Math.round(Double.parseDouble(tax_ratio)*100);
		editor.commit();
	}


	/**
	 * Store-only write. The void_enable field is unchanged, but isVoidEnabled reads the store and
	 * sees the new value at once.
	 */
	public void enableVoid(boolean b){
		SharedPreferences settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("void_enable",b);
		editor.commit();
	}
	
	public void enableRefund(boolean b){
		SharedPreferences settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("refund_enable",b);
		editor.commit();
	}
	
	/**
	 * Store-only write. isTipEnabled reflects it immediately, and the tip_enable field catches up
	 * on the next refresh.
	 */
	public void enableTip(boolean b){
		SharedPreferences settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		Log.d("tip status", String.valueOf(b));
		editor.putBoolean("tip_enable",b);
		editor.commit();
	}

	public void enableExactTip(boolean b){
		SharedPreferences settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		Log.d("exact tip status", String.valueOf(b));
		editor.putBoolean("exact_tip_enable",b);
		editor.commit();
	}
	
	public void enableSettle(boolean b){
		SharedPreferences settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		Log.d("settle status", String.valueOf(b));
		editor.putBoolean("settle_enable",b);
		editor.commit();
	}
	
	public void enableTax(boolean enabled){
		SharedPreferences settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		Log.d("tax status", String.valueOf(enabled));
		editor.putBoolean("tax_enable",enabled);
		editor.commit();
	}
	
	/**
	 * Stores the ratio as Double.toString text and updates only the hundredths cache. For example,
	 * 7.5 stores "7.5" and sets the rate to 750, while the tax_ratio field keeps its old text
	 * until refresh.
	 */
	public void setTaxRatio(double ratio){
		SharedPreferences settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		Log.d("tax_ratio", String.valueOf(ratio));
		editor.putString("tax_ratio",Double.toString(ratio));
		tax_ratio_rate_in_long = Math.round(ratio*100);
		editor.commit();	
	}
	
	/**
	 * Writes both flags in one commit, so they are stored together; the fields are not touched.
	 */
	public void setPaymentSettings(boolean bIsVoidEnabled, boolean bIsRefundEnabled){
		SharedPreferences settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("void_enable",bIsVoidEnabled);
		editor.putBoolean("refund_enable",bIsRefundEnabled);
		editor.commit();
	}
		
	/**
	 * Same storage as enableTax plus setTaxRatio, but in one commit; the tax_ratio and tax_enable
	 * fields stay as they were.
	 */
	public void setTaxSettings(boolean bIsEnable, double nTaxRatio){
		SharedPreferences settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("tax_enable", bIsEnable);
		editor.putString("tax_ratio",Double.toString(nTaxRatio));
		tax_ratio_rate_in_long = Math.round(nTaxRatio*100);
		editor.commit();
	}
	
	/**
	 * Leaves tip_enable untouched; the three rates and the exact-tip flag go to the store in one
	 * commit, not to the fields.
	 */
	public void setTipSettings(float nTip1Rate, float nTip2Rate, float nTip3Rate, boolean bIsEnableExactTip){
		SharedPreferences settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat("tip1_rate",nTip1Rate);
		editor.putFloat("tip2_rate",nTip2Rate);
		editor.putFloat("tip3_rate",nTip3Rate);
		editor.putBoolean("exact_tip_enable", bIsEnableExactTip);
		editor.commit();
	}
	
	/**
	 * Stores the reference name and its enable string together; the ref1 fields change only after
	 * refresh.
	 */
	public void setRef1Setting(String refName, String nEnabled){
		SharedPreferences settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("ref1", refName);
		editor.putString("ref1_enable", nEnabled);
		editor.commit();
	}
	
	public void setRef2Setting(String refName, String nEnabled){
		SharedPreferences settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("ref2", refName);
		editor.putString("ref2_enable", nEnabled);
		editor.commit();
	}
	
	public void setRef3Setting(String refName, String nEnabled){
		SharedPreferences settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("ref3", refName);
		editor.putString("ref3_enable", nEnabled);
		editor.commit();
	}
	
	public void setRef4Setting(String refName, String nEnabled){
		SharedPreferences settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("ref4", refName);
		editor.putString("ref4_enable", nEnabled);
		editor.commit();
	}
	
	/**
	 * This key is not read by refresh or written by saveSetting, so it is only ever set here and
	 * read by hasGatewayMerchants.
	 */
	public void setHasGatewayMerchants(boolean hasGatewayMerchants){
		SharedPreferences settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("has_gateway_merchants",hasGatewayMerchants);
		editor.commit();
	}
	
	/**
	 * The field serves only as the fallback when the key has never been stored.
	 */
	public boolean isTipEnabled(){
		Log.d("setting", "before shared preferences");
		SharedPreferences settings = new SecurePreferences(context);
		return settings.getBoolean("tip_enable", tip_enable);
	}

	public boolean isExactTipEnabled(){
		Log.d("setting", "before shared preferences");
		SharedPreferences settings = new SecurePreferences(context);
		return settings.getBoolean("exact_tip_enable", exact_tip_enable);
	}	
	
	/**
	 * Returns the pattern cached by activation if there is one; otherwise it works the pattern out
	 * from the stored currency code on every call.
	 */
	public String getCurrencyFormat(){
		if(amountDisplayFormat==null){
			return getCurrencyFormat(null);
		}
		return amountDisplayFormat;
	}
	
	/**
	 * A null or empty code falls back to the stored currency_code and then the field.
	 * Currency.getInstance throws for a code it does not know, including an empty one.
	 */
	public String getCurrencyFormat(String currencyCode){
		String s = "#,##0.00";
		if(TextUtils.isEmpty(currencyCode)){
			SharedPreferences settings = new SecurePreferences(context);
			currencyCode = settings.getString("currency_code",currency_code);
		}
		Currency c = Currency.getInstance(currencyCode);
		// Only currencies with zero default fraction digits drop the decimals, so JPY gives
		// "#,##0" and USD gives "#,##0.00". Pseudo-currencies report -1 and keep the decimal
		// pattern.
		if(c.getDefaultFractionDigits()==0){
			s = "#,##0";
		}
		return s;
	}
	
	/**
	 * Computed once per process through the static cache, so a later currency change affects it
	 * only when activation resets the cache.
	 */
	public int getAmountMaxLength(){
		if(maxAmountLength==0){
			String s = getCurrencyFormat();
			// The check is for a "." in the pattern, which is present exactly when the currency
			// has decimals.
			if(s.contains(".")){
				maxAmountLength=GlobalVariables.MAXLENGTH_WITHDECIMAL;
			}else{
				maxAmountLength=GlobalVariables.MAXLENGTH_NODECIMAL;
			}
		}
		Log.d("Setting","maxAmountLength=>"+maxAmountLength);
		return maxAmountLength ;
	}

	/**
	 * Returns true only when the response holds a non-empty mid. Every failure appends a localized
	 * message to bodyMessage, and headerMessage is not written here.
	 */
	public boolean processActivationResults(HashMap<String, String> response, StringBuilder headerMessage, StringBuilder bodyMessage) {
		boolean isSuccess=false;
		if(response!=null){
			// activation only succeeds when a merchant id is returned
			if(!TextUtils.isEmpty(response.get("mid")))
			{
				this.mid = response.get("mid");
				// default_currency has to be a code Currency accepts; otherwise getInstance throws
				// before saveSetting runs, and nothing is persisted.
				currency_code = response.get("default_currency");
				Currency c = Currency.getInstance(currency_code);
				// Sets both static caches together, so getCurrencyFormat and getAmountMaxLength
				// stop deriving the values and use the activated currency.
				if(c.getDefaultFractionDigits()==0){
					amountDisplayFormat = "#,##0";
					maxAmountLength = GlobalVariables.MAXLENGTH_NODECIMAL;
				}else{
					amountDisplayFormat = "#,##0.00";
					maxAmountLength = GlobalVariables.MAXLENGTH_WITHDECIMAL;
				}
				Log.d("amountDisplayFormat", "processActivationResults.amountDisplayFormat=>"+amountDisplayFormat);
				String merchant = response.get("name");
				this.merchant_name = merchant;
				this.signature_enable=true;
				void_enable=true;
				refund_enable=true;
				settle_enable=true;
				this.settlement_type = response.get("settlement_type");
				// The flag is true only for the text "1" after trimming, and when the key is
				// absent the value read by refresh stays.
				if(response.containsKey("refund_supported")){
					refund_supported=response.get("refund_supported").trim().equals("1");
					Log.d("refund_supported", ""+refund_supported);
				}
				if(response.containsKey("void_supported")){
					Log.d("containsKey", "void_supported");
					void_supported=response.get("void_supported").trim().equals("1");
					Log.d("void_supported", ""+void_supported);
				}
				// For "1" or "2" the name and value are copied too. Any other value only sets the
				// flag to "0", and the previous name and value stay.
				if(response.containsKey("use_ref1")){
					// values 1 and 2 are different reference types, anything else disables it
					if(response.get("use_ref1").equals("1") || response.get("use_ref1").equals("2") ){
					    ref1_enable = response.get("use_ref1").toString();
					   	ref1 = response.get("ref1_name");
					    ref1_value = response.get("ref1_value");
				    }else {
					    ref1_enable = "0";
					}
				      
				}
				if(response.containsKey("use_ref2")){
					// values 1 and 2 are different reference types, anything else disables it
					if(response.get("use_ref2").equals("1") || response.get("use_ref2").equals("2")){
					    ref2_enable = response.get("use_ref2").toString();
					   	ref2 = response.get("ref2_name");
					    ref2_value = response.get("ref2_value");
				    }else {
					    ref2_enable = "0";
					}
				      
				}
				if(response.containsKey("use_ref3")){
					// values 1 and 2 are different reference types, anything else disables it
					if(response.get("use_ref3").equals("1") || response.get("use_ref3").equals("2")){
					    ref3_enable = response.get("use_ref3").toString();
					   	ref3 = response.get("ref3_name");
					    ref3_value = response.get("ref3_value");
				    }else {
					    ref3_enable = "0";
					}                     
				}
				if(response.containsKey("use_ref4")){
					// values 1 and 2 are different reference types, anything else disables it
					if(response.get("use_ref4").equals("1") || response.get("use_ref4").equals("2")){
					    ref4_enable = response.get("use_ref4").toString();
					   	ref4 = response.get("ref4_name");
					    ref4_value = response.get("ref4_value");
				    }else {
					    ref4_enable = "0";
					}
				              
				}
				// auto settlement
				if (!TextUtils.isEmpty(response.get("auto_settlement"))) {
				    if (response.get("auto_settlement").equals("1")) {
					auto_settlement = "1";
					auto_settlement_time = response.get("auto_settlement_time");
					// check settlement time in millisecond
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					String currentDate = sdf.format(new Date());
					// Builds today's local date, formatted as yyyy-MM-dd, followed by a space and
					// the response time; Helper turns that text into epoch milliseconds.
					String DateAndTime = currentDate.toString()+" "+response.get("auto_settlement_time");
					Log.d("SVA today settle time",DateAndTime);
					long checkUpdate = Helper.convertDateToMilSec(DateAndTime);
					
					// If today's settlement moment has already passed, the next one is 86,400,000
					// ms (24 hours) later. For example, a time of 00:00:00 read at midday moves to
					// the following midnight.
					if (System.currentTimeMillis()>checkUpdate) {
					    Log.d("SVA","add one day");
					    long next_settle_time = checkUpdate+86400000;
					    next_settlement_time = String.valueOf(next_settle_time);
					} else {
					    Log.d("SVA","check later today");
					    long next_settle_time = checkUpdate;
					    next_settlement_time = String.valueOf(next_settle_time);
					}
				    } else if (response.get("auto_settlement").equals("0")) {
					settle_enable = true;
					auto_settlement = "0";
				    }
				    
				}
				
				// enable SMS
				if (!TextUtils.isEmpty(response.get("sms_enable")) && response.get("sms_enable").equals("1")){
					mobile_enable=true;
				}
				
				// register the primary user after activation
				if (!VelsafenInterface.getInstance().isMerchantCode(context))
				{
					int no = FGAccountList.getInstance().getNumberOfAccounts();
					setNumberOfUsers(1); //Always first User should be primary user
					Log.d("SVA","number of user=>"+no);
					// when activation complete, the first user acount should be the primary user (number[0])
					FGAccount accountInfo = FGAccountList.getInstance().getAccountWithIndex(0);
					String account=accountInfo.toString();
					Log.d("SVA","accountinfo=>"+account);
					String accountName=accountInfo.getName(); 	
					Log.d("SVA","account name=>"+accountName);

					@SuppressWarnings("resource")
					DatabaseHandler db = new DatabaseHandler(context.getApplicationContext());

					// Uses "first last" only when both names are non-empty, otherwise the
					// account's own name. The same label goes to the database and to the
					// primaryUser key.
					if (TextUtils.isEmpty(response.get("first_name")) || TextUtils.isEmpty(response.get("last_name"))) {
						db.insertLabel(accountName);
						savePrimaryUser(accountName);
					}else{
						db.insertLabel(response.get("first_name")+" "+response.get("last_name"));
						savePrimaryUser(response.get("first_name")+" "+response.get("last_name"));
					}
				}
				
				// All field changes made above reach the store only through this single commit.
				saveSetting();
				isSuccess=true;
			}
			else if(!TextUtils.isEmpty(response.get("error")))
			{
				String error = "";
				// The two known error texts are matched ignoring case; any other error text gets
				// the generic activation-failed message.
				if(response.get("error").equalsIgnoreCase("Certificate Error"))
				{
					error = context.getString(R.string.error_certificate);
				}
				else if(response.get("error").equalsIgnoreCase("Connection Error"))
				{
					error = context.getString(R.string.error_connection);
				}
				else
				{
					error = context.getString(R.string.activate_failed);
				}
				bodyMessage.append(error);
			}
			else
			{
				bodyMessage.append(context.getResources().getString(R.string.activate_failed));
			}
		}
		else {
			// Check network availability
			if(!VelsafenInterface.getInstance().isNetworkAvailable(context))
			{
				bodyMessage.append(context.getResources().getString(R.string.error_no_internet));
			}
			else
			{
				bodyMessage.append(context.getResources().getString(R.string.error_invalid_activation));
			}
		}
        return  isSuccess;
	}
	
	/**
	 * Falls back to false, not to the field, when the key is absent.
	 */
	public boolean isTaxEnabled()
	{
		SharedPreferences settings = new SecurePreferences(context);
		return settings.getBoolean("tax_enable",false);
	}
	
	/**
	 * Parses the stored text on each call, so a non-numeric stored value throws
	 * NumberFormatException here.
	 */
	public double getTaxRatio()
	{
		SharedPreferences settings = new SecurePreferences(context);
		Log.d("setting", "getTaxRatio=>"+ settings.getString("tax_ratio","0.00"));
		Log.d("setting", "Double getTaxRatio=>"+  Double.parseDouble( settings.getString("tax_ratio", "0.00")));
		return Double.parseDouble( settings.getString("tax_ratio", "0.00"));
	}
	
	public long getTaxRatioRate()
	{
		return this.tax_ratio_rate_in_long;
	}
	
	/**
	 * The tip getters fall back to the static defaults rather than to the fields.
	 */
	public float getTip1Rate()
	{
		SharedPreferences settings = new SecurePreferences(context);
		return settings.getFloat("tip1_rate",default_tip1rate);
	}
	
	public float getTip2Rate()
	{
		SharedPreferences settings = new SecurePreferences(context);
		return settings.getFloat("tip2_rate",default_tip2rate);
	}
	
	public float getTip3Rate()
	{
		SharedPreferences settings = new SecurePreferences(context);
		return settings.getFloat("tip3_rate",default_tip3rate);
	}
	
	
	public boolean hasGatewayMerchants()
	{
		SharedPreferences settings = new SecurePreferences(context);
		return settings.getBoolean("has_gateway_merchants",false);
	}
	
	public int getNumberOfUsers(){
		SharedPreferences settings = new SecurePreferences(context);
		// numberOfUsers is not loaded by refresh, so the field is only a fallback, and it stays at
		// its last in-memory value.
		return settings.getInt("numberOfUsers", numberOfUsers);
	}
	
	/**
	 * Writes the store first and then the field, so both getNumberOfUsers and a later saveSetting
	 * see the same count.
	 */
	public void setNumberOfUsers(int no){
		SharedPreferences settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("numberOfUsers", no);
		editor.commit();
		numberOfUsers = no;
		
	}
	
	public boolean allowVoidByOtherStaff(){
		SharedPreferences settings = new SecurePreferences(context);
		// The store value comes from saveMerchantSettings or saveSetting, and this reads it
		// directly because refresh never loads it into the field.
		return settings.getBoolean("void_by_other_staff", void_by_other_staff);
	}
	public boolean isVoidEnabled(){
			Log.d("setting", "before shared preferences");
			SharedPreferences settings = new SecurePreferences(context);
			Log.d("setting", "after shared preferences");
			boolean void_enable = settings.getBoolean("void_enable", this.void_enable);
			Log.d("setting", "after getting boolean value");
			return (void_enable);
	}
	
	public boolean isRefundEnabled(){
		SharedPreferences settings = new SecurePreferences(context);
		return settings.getBoolean("refund_enable", this.refund_enable);
	}
	
	public boolean isSettlementEnabled(){
		SharedPreferences settings = new SecurePreferences(context);
		String s = settings.getString("settlement_type", this.settlement_type);
		// Both conditions must hold: the settlement type must be "TERMINAL" and settle_enable must
		// be true, each read from the store with the fields as fallback.
		return (true && s.equalsIgnoreCase("TERMINAL") && settings.getBoolean("settle_enable", this.settle_enable));
	}
	
	public boolean isAutoSettlement(){
		SharedPreferences settings = new SecurePreferences(context);
		String s = settings.getString("auto_settlement", this.auto_settlement);
		// Only the exact text "1" means auto settlement; "0" or anything else returns false.
		return (true && s.equalsIgnoreCase("1") );
	}
	
	/**
	 * Updates the field and the store, so refresh and saveSetting keep the same value.
	 */
	public void saveEnc(String enc){
		this.enc = enc;
		SharedPreferences settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("enc", enc);
		editor.commit();
	}
	
	/**
	 * Records the running Android release in the store only; checkOsVersion reads it back from
	 * there.
	 */
	public void updateOsVersion(){
		SharedPreferences settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("os_version", Build.VERSION.RELEASE);
		editor.commit();
	}
	
	/**
	 * Reads, increments and stores in turn, so a stored "1" returns 2 and leaves "2" in the store.
	 * The nonce field is only a fallback and is not updated. Non-numeric stored text throws before
	 * anything is written.
	 */
	public int useNonce(){
		//get current nonce from preference
		SharedPreferences settings = new SecurePreferences(context);
		String currentNonce = settings.getString("nonce", this.nonce);
		int currentNonceNumber = Integer.parseInt(currentNonce);
		//increase the nonce number
		currentNonceNumber++;
		//save the new nonce
		SharedPreferences settings2 = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings2.edit();
		editor.putString("nonce", String.valueOf(currentNonceNumber));
		editor.commit();
		//return the nonce number
		return currentNonceNumber;
	}

	public boolean isMobileEnabled(){
		SharedPreferences settings = new SecurePreferences(context);
		return settings.getBoolean("mobile_enable", this.mobile_enable);
	}

	public void savePrimaryUser(String label){
		SharedPreferences Settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = Settings.edit();
		editor.putString("primaryUser", label);
		editor.commit();
	}
	/**
	 * When no primary user has been saved, a string resource is returned instead.
	 */
	public String getPrimaryUser(){
		SharedPreferences settings = new SecurePreferences(context);
		return settings.getString("primaryUser", context.getString(R.string.primary_account));
	}
	
	public void saveAutoSettlement(String auto){
		SharedPreferences settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("auto_settlement", auto);
		editor.commit();
	}
	
	/**
	 * Writes the merchant's reference, void and refund options to the store in one commit without
	 * updating any field. The enable flags become String.valueOf of the merchant values.
	 */
	public void saveMerchantSettings(MerchantSettings merchantsettings){
		SharedPreferences settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings.edit();
	    editor.putString("ref1", merchantsettings.Ref1Name);
		editor.putString("ref2", merchantsettings.Ref2Name);
		editor.putString("ref3", merchantsettings.Ref3Name);
		editor.putString("ref4", merchantsettings.Ref4Name);
		editor.putBoolean("refund_supported", merchantsettings.RefundSupported);
		editor.putBoolean("void_supported", merchantsettings.VoidSupported);
		editor.putString("ref1_enable", String.valueOf(merchantsettings.UseRef1));
		editor.putString("ref2_enable", String.valueOf(merchantsettings.UseRef2));
		editor.putString("ref3_enable", String.valueOf(merchantsettings.UseRef3));
		editor.putString("ref4_enable", String.valueOf(merchantsettings.UseRef4));
		Log.d("merchant setting", String.valueOf(merchantsettings.VoidByOtherStaff));
		editor.putBoolean("void_by_other_staff",merchantsettings.VoidByOtherStaff);
		editor.commit();
	}

	public boolean isRefundSupported(){
		SharedPreferences settings = new SecurePreferences(context);
		// Defaults to true when absent, while isShowVoid below defaults to false, even though
		// reset treats both as supported.
		return settings.getBoolean("refund_supported", true);
	}
	
	public boolean isShowVoid(){
		SharedPreferences settings = new SecurePreferences(context);
		return settings.getBoolean("void_supported", false);
	}
	
	public String checkOsVersion(){
		SharedPreferences settings = new SecurePreferences(context);
		return settings.getString("os_version", "");
	}
	
	public void saveAudioReaderSetting(String reader){
		SharedPreferences settings = new SecurePreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("reader", reader);
		editor.commit();
	}
	
	/**
	 * Keeps the stored reader (default "unimag") when the SDK supports it. Otherwise it stores the
	 * first supported one in the order bbpos, unimag, goldenseed, and when none is supported the
	 * commit changes nothing.
	 */
	public void saveAudioReaderSetting(){
		Log.d("Setting", "saveAudioReaderSetting");
		SharedPreferences settings = new SecurePreferences(context);
		if(!VelsafenInterface.getInstance().getReaderSupportList().contains(settings.getString("reader", "unimag"))){
			Log.d("Setting", "saving new reader");
			SharedPreferences.Editor editor = settings.edit();
			if(VelsafenInterface.getInstance().getReaderSupportList().contains("bbpos")){
				Log.d("Setting", "bbpos");
				editor.putString("reader", "bbpos");
			}else if(VelsafenInterface.getInstance().getReaderSupportList().contains("unimag")){
				Log.d("Setting", "unimag");
				editor.putString("reader", "unimag");
			}else if(VelsafenInterface.getInstance().getReaderSupportList().contains("goldenseed")){
				Log.d("Setting", "goldenseed");
				editor.putString("reader", "goldenseed");
			}
			editor.commit();
		}
	}

}
