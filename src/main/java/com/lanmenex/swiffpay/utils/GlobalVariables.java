/*
 * Holds process-wide static state and string constants shared across the app: reader support flags
 * and lists, lists of devices, merchants and users, request and reader enums, fragment tags, and
 * the status, type and card-type strings that transaction history rows are compared against.
 * Nothing here is synchronized, and the fields not marked final can be reassigned by any caller.
 */
package com.lanmenex.swiffpay.utils;

import com.velsafen.sdk.DeviceInfo;
import com.velsafen.sdk.MerchantInfo;
import com.velsafen.sdk.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GlobalVariables {
	public static boolean isFGSInitialize = false;
	
	/**
	 * No initializer, so these lists stay null until some code assigns them.
	 */
	public static ArrayList<DeviceInfo> deviceList;
	public static List<MerchantInfo> merchantList;
	public static ArrayList<UserInfo> userList;
	public static final int  FGS_ERROR_FAILED_CONNECT = -1;
	public static final int  FGS_ERROR_INVALID_PIN = 307;
	public static final int  FGS_ERROR_DEVICE_BLOCKED = 403;
	public static final int MAXLENGTH_NODECIMAL = 6;
	public static final int MAXLENGTH_WITHDECIMAL = 8;
	/**
	 * Not final, so any code may change these values at runtime.
	 */
	public static int SETTLEMENT_MINUTES = 15;
	public static long USER_RESPONSE_TIMEOUT = 65000;
	/**
	 * Enum order fixes each constant's ordinal, so inserting a value in the middle shifts the
	 * ordinals of those after it.
	 */
	public static enum ReversalType {
		none,
		standard,
		reader
	}
	public static enum PaymentStatus {
		processing,
		swipeonly,
		swipeorchip,
		chip
	}
	public static enum ReaderType {
		none,
		ibank,
		magswipeonly,
		bbpos,
		miura,
		ST100
	}
	public static enum RequestCode {
		none,
		pin_dialog_intent,
		result_dialog_intent,
		signature_dialog_intent,
		activation_dialog_intent,
		receipt_dialog_intent,
		request_enable_bt,
		setupgateway_dialog_intent,
		cash_dialog_intent,
		tips_dialog_intent,
		manualkeyin_intent
	}
	/**
	 * Fragment tag strings, each equal to its own name; non-final like the URLs below.
	 */
	public static String FRAG_HISTORYDETAIL = "FRAG_HISTORYDETAIL";
	public static String FRAG_PAYMENT  = "FRAG_PAYMENT";
	public static String FRAG_SETTINGS = "FRAG_SETTINGS";
	public static String FRAG_ACCOUNT  = "FRAG_ACCOUNT";
	public static String FRAG_HELP     = "FRAG_HELP";
	public static String FRAG_ABOUT    = "FRAG_ABOUT";
	public static String FRAG_PAYMENT_CARD  = "FRAG_PAYMENT_CARD";
	public static String FRAG_PAYMENT_CASH = "FRAG_PAYMENT_CASH";
	public static String FRAG_PAYMENT_ACH = "FRAG_PAYMENT_ACH";
	public static String FRAG_HISTORY  = "FRAG_HISTORY";
	
	/**
	 * Reader names use the lowercase strings declared below. "st100" differs in case from
	 * ReaderType.ST100, so a plain equals between the two gives false.
	 */
	public static ArrayList<String> audioReaderList = new ArrayList<String>(Arrays.asList("bbpos","unimag","goldenseed"));	
	public static ArrayList<String> usbReaderList = new ArrayList<String>(Arrays.asList("ibank"));
	public static ArrayList<String> bluetoothReaderList = new ArrayList<String>(Arrays.asList("miura", "st100"));
	
	public static final String bbpos  = "bbpos";
	public static final String miura   = "miura";
	public static final String st100   = "st100";
	public static final String ibank  = "ibank";
	public static final String unimag = "unimag";
	public static final String goldenseed = "goldenseed";
	
	/**
	 * All start false and are non-final.
	 */
	public static boolean isAudioReadersSupported     = false;
	public static boolean isUSBReadersSupported       = false;
	public static boolean isBluetoothReadersSupported = false;
	
	public static String PRIVACY_POLICY_URL = "https://www.paymerchant.example/about/privacy-policy/";
	public static String TERMS_USE_URL = "https://www.paymerchant.example/about/mobileappterms/";
	public static String FAQ_URL = "https://www.paymerchant.example/faq/";
	
	public static final String ach = "ach";//additional receipt type
	public static final String cash = "cash";//additional receipt type
	public static final String card = "card";//additional receipt type
	//payment status
	public static final String STATUS_SETTLED = "settled";
	public static final String STATUS_APPROVED = "approved";
	public static final String STATUS_DECLINED = "declined";
	public static final String STATUS_REFUNDED = "refunded";
	public static final String STATUS_VOIDED = "voided";
	
	//payment type
	public static final String TYPE_PAYMENT = "pay";
	public static final String TYPE_VOID = "void";
	public static final String TYPE_REFUND = "refund";
	public static final String TYPE_SETTLEMENT = "settlement";
	/**
	 * Holds the same string as cash above.
	 */
	public static final String TYPE_CASH_PAYMENT = "cash";
	
	//card type
	public static final String visa       = "visa";
	public static final String mastercard = "mastercard";
	public static final String amex       = "amex";
	public static final String jcb        = "jcb";
	public static final String discover   = "discover";
	/**
	 * Lists only card brands; unlike CardTypeChecker's matchers it has no cash or ach entry.
	 */
	public static ArrayList<String> cardTypes = new ArrayList<String>(Arrays.asList(visa, mastercard, amex, jcb, discover));
	
	public static final String modulus = "00C33DD257CE99962BF65C7438994525E00B495CECF5AD89231998E5C72EF0AA45A4F1C2B461B97C82C9E91A02BBC6FBDAD1DFF3DC1296AA20D696D22BF3978CAC7C2206B43DC371532B49F1B214C5393D0C9777DFB72DC33128DEBD5C8AD95AC8183A76252310C26DCF6232382DE1F7F1650616DC01FD8E297AF586FB20275DEB8EF6A88AF372BA627C1087ED0810C329AEE0A7D46CF3B769C45E70D7B80A4D177B7E67009BA36C07D91D3030D0C6CC694090D09C07E5FAF5F685E9FD924C866309C866F1BCE7E9668F97497728990D3CD46E3EE836EB96B05DD70E02DE6C6779C6228C9774916520C7C7F4E59A7DE3F384B70354D59A92AAF44911A9AD3FB1A1";
}
