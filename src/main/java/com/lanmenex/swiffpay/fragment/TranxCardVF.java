package com.lanmenex.swiffpay.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.activity.ActivationViewA;
import com.lanmenex.swiffpay.activity.MerchantGatewayTabA;
import com.lanmenex.swiffpay.activity.PaymentReceiptA;
import com.lanmenex.swiffpay.activity.SGVA;
import com.lanmenex.swiffpay.activity.SendingReceiptActivity;
import com.lanmenex.swiffpay.activity.TranxTipsA;
import com.lanmenex.swiffpay.device.PaymentController;
import com.lanmenex.swiffpay.listener.FragmentListener;
import com.lanmenex.swiffpay.listener.PaymentListener;
import com.lanmenex.swiffpay.listener.ReaderStatusListener;
import com.lanmenex.swiffpay.model.History;
import com.lanmenex.swiffpay.model.Interapp;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.GlobalVariables;
import com.lanmenex.swiffpay.utils.Helper;
import com.velsafen.sdk.VelsafenInterface;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements both listener interfaces itself, so one instance is the screen, the source of payment
 * data and the receiver of reader events.
 */
public class TranxCardVF extends Fragment implements PaymentListener,
		ReaderStatusListener {

	/**
	 * Merchant selector. Its current selection feeds the merchant getters and
	 * getCurrentMerchantLocalId, and clearPage resets it to position 0.
	 */
	private Spinner merchantName;

	/**
	 * Supplied from outside by setActionBarTitleView and not found in this layout.
	 * initializePage(boolean) dereferences it, so it must be set before that call.
	 */
	private TextView mActionBarTitle;

	/**
	 * Digit keys. numPadClickListener sends each key's digit, or "00", to appendNumber, and
	 * setTextSize rescales them on tablets.
	 */
	private Button numpad_1;
	private Button numpad_2;
	private Button numpad_3;
	private Button numpad_4;
	private Button numpad_5;
	private Button numpad_6;
	private Button numpad_7;
	private Button numpad_8;
	private Button numpad_9;
	private Button numpad_00;
	private Button numpad_0;
	/**
	 * The back key is a layout, not a Button, so it carries no text for setTextSize. Pressing it
	 * calls deleteNumber.
	 */
	private LinearLayout numpad_back;

	/**
	 * Injected by setPaymentController and never created here. initializePage, onActivityResult,
	 * the page launchers and the PIN and AID callbacks all call it.
	 */
	PaymentController paymentController;
	PaymentListener paymentListener;

	/**
	 * Created once in init on the thread that runs onCreateView. Reader callbacks and dialog
	 * requests post their view work onto it.
	 */
	private Handler handler;
	private Button btnContinue;
	private Button btnReaderConnect;
	private Setting setting;
	/**
	 * Transaction type. init sets "pay", checkInterapp may replace it with the caller's command,
	 * and showTransactionDialog passes it as the receipt type.
	 */
	private String command = "";

	String sAmount;
	private TextView amountDisplayText;
	/**
	 * Amount typed so far, as bare digits in minor units with no separator. Empty means nothing
	 * has been entered, which continueBtnListener rejects.
	 */
	private String currentAmount = "";
	/**
	 * Amount plus tax in minor units, kept current only while tax is enabled. getTotalAmount
	 * produces it and deleteNumber resets it to "0".
	 */
	private String totalAmount = "";
	/**
	 * Tip text from the tips page. It stays empty unless tips are enabled when that page returns.
	 */
	private String tip = "";
	/**
	 * Tax in minor units, written as a side effect of getTotalAmount. getTax and getAmount format
	 * it into tax, and clearPage empties it.
	 */
	private String tax_amount_in_cent = "";
	private String tax = "";
	private TextView currency;
	/**
	 * Tax percentage text formatted by setTax. It is displayed with a percent sign and returned as
	 * is by getTaxRate.
	 */
	private String taxRate = "";

	private TextView totalAmountCurrency;
	private TextView amountWithTaxDisplayText;

	private EditText ref1;
	private EditText ref2;
	private EditText ref3;
	private EditText ref4;
	private TextView ref1_label;
	private TextView ref2_label;
	private TextView ref3_label;
	private TextView ref4_label;

	private LinearLayout ref1_section;
	private LinearLayout ref2_section;
	private LinearLayout ref3_section;
	private LinearLayout ref4_section;
	private LinearLayout pinpad;
	/**
	 * Non-null only after checkInterapp found a source extra. It switches on prefilling and the
	 * returning of results to the calling app.
	 */
	public Interapp interapp;
	/**
	 * History parcel returned by the receipt screen. Its transaction fields are copied into the
	 * result for the calling app.
	 */
	private History inter_app_history;
	History currentHistory;
	private String pin;

	private TextView including_tax_field_rate;
	private LinearLayout payment_tax_field;
	private LinearLayout payment_tax_section;
	/**
	 * Played as the battery banner hides when its countdown ends.
	 */
	private Animation slideDown;
	/**
	 * Most recent battery-banner countdown. readerOff cancels it, so a pending onFinish does not
	 * slide the banner after the reader is gone.
	 */
	private CountDownTimer timer;
	private LinearLayout battery_status;
	private TextView battery_message;
	private ImageView battery_icon;
	private TextView battery_percentage;
	/**
	 * Last level passed to showBatteryLevel. It is stored before posting so the banner runnables
	 * can print it.
	 */
	private int battery_value;
	/**
	 * Cap on the number of digits in currentAmount. appendNumber drops any key that would exceed
	 * it.
	 */
	private int amountLength = GlobalVariables.MAXLENGTH_WITHDECIMAL;
	/**
	 * The host activity, cast in onCreateView. selectFragment switches pages, so a host that does
	 * not implement FragmentListener makes that cast throw ClassCastException.
	 */
	FragmentListener fragmentListener;

	/**
	 * Binds every view and wires the keypad, the reference focus handlers and both buttons, then
	 * calls init. It reads no settings itself, and the focus handlers read setting, which stays
	 * null until one of the initializePage methods assigns it.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.cardview, container, false);

		btnContinue = (Button) rootView.findViewById(R.id.reader_continue);
		btnReaderConnect = (Button) rootView
				.findViewById(R.id.reader_none);
		amountDisplayText = (TextView) rootView
				.findViewById(R.id.total_amount);
		currency = (TextView) rootView.findViewById(R.id.currency);
		payment_tax_section = (LinearLayout) rootView
				.findViewById(R.id.payment_tax_section);
		payment_tax_field = (LinearLayout) rootView
				.findViewById(R.id.payment_tax_field);

		including_tax_field_rate = (TextView) rootView
				.findViewById(R.id.including_tax_field_rate);
		totalAmountCurrency = (TextView) rootView
				.findViewById(R.id.total_amount_currency);
		amountWithTaxDisplayText = (TextView) rootView
				.findViewById(R.id.total_with_tax_amount);

		merchantName = (Spinner) rootView
				.findViewById(R.id.manual_merchant_name);
		ref1 = (EditText) rootView.findViewById(R.id.ref_1);
		ref2 = (EditText) rootView.findViewById(R.id.ref_2);
		ref3 = (EditText) rootView.findViewById(R.id.ref_3);
		ref4 = (EditText) rootView.findViewById(R.id.ref_4);

		ref1_label = (TextView) rootView.findViewById(R.id.ref1_label);
		ref2_label = (TextView) rootView.findViewById(R.id.ref2_label);
		ref3_label = (TextView) rootView.findViewById(R.id.ref3_label);
		ref4_label = (TextView) rootView.findViewById(R.id.ref4_label);

		ref1_section = (LinearLayout) rootView.findViewById(R.id.ref1_section);
		ref2_section = (LinearLayout) rootView.findViewById(R.id.ref2_section);
		ref3_section = (LinearLayout) rootView.findViewById(R.id.ref3_section);
		ref4_section = (LinearLayout) rootView.findViewById(R.id.ref4_section);
		pinpad = (LinearLayout) rootView.findViewById(R.id.pinpad_layout);

		initNumPad(rootView);

		amountDisplayText = (TextView) rootView
				.findViewById(R.id.total_amount);
		slideDown = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slidebardown);
		battery_status = (LinearLayout) rootView
				.findViewById(R.id.reader_status_bg);
		battery_message = (TextView) rootView
				.findViewById(R.id.battery_message);
		battery_icon = (ImageView) rootView.findViewById(R.id.battery_logo);
		battery_percentage = (TextView) rootView
				.findViewById(R.id.battery_percentage);
		// Starts with the connect prompt visible and continue hidden. Only runReaderConnected
		// swaps them back.
		enableContinueButton(false);

		// Tapping the amount clears focus from all four references, which fires their focus
		// handlers to restore hints and hide the keyboard.
		amountDisplayText.setOnClickListener(amountClickListener);
		// On gaining focus the hint is blanked and the keyboard shown. On losing focus the hint
		// becomes the optional text for enable value "1" or the required text for "2". Any other
		// value leaves the hint blank.
		ref1.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				Log.d("hasFocus", String.valueOf(hasFocus));
				if (hasFocus) {
					ref1.setHint("");
					showKeyboard(ref1);
				} else {

					if (setting.ref1_enable.equals("1")) {
						ref1.setHint(getResources().getString(
								R.string.optional));
					} else if (setting.ref1_enable.equals("2")) {
						ref1.setHint(getResources().getString(
								R.string.required));
					}
					hideKeyboard(ref1);
				}
			}
		});

		// Same focus handling as ref1, keyed on ref2_enable.
		ref2.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				Log.d("hasFocus", String.valueOf(hasFocus));
				if (hasFocus) {
					ref2.setHint("");
					showKeyboard(ref2);
				} else {

					if (setting.ref2_enable.equals("1")) {
						ref2.setHint(getResources().getString(
								R.string.optional));
					} else if (setting.ref2_enable.equals("2")) {
						ref2.setHint(getResources().getString(
								R.string.required));
					}
					hideKeyboard(ref2);
				}
			}
		});

		// Same focus handling as ref1, keyed on ref3_enable.
		ref3.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				Log.d("hasFocus", String.valueOf(hasFocus));
				if (hasFocus) {
					ref3.setHint("");
					showKeyboard(ref3);
				} else {

					if (setting.ref3_enable.equals("1")) {
						ref3.setHint(getResources().getString(
								R.string.optional));
					} else if (setting.ref3_enable.equals("2")) {
						ref3.setHint(getResources().getString(
								R.string.required));
					}
					hideKeyboard(ref3);
				}
			}
		});

		// Same focus handling as ref1, keyed on ref4_enable.
		ref4.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				Log.d("hasFocus", String.valueOf(hasFocus));
				if (hasFocus) {
					ref4.setHint("");
					showKeyboard(ref4);
				} else {

					if (setting.ref4_enable.equals("1")) {
						ref4.setHint(getResources().getString(
								R.string.optional));
					} else if (setting.ref4_enable.equals("2")) {
						ref4.setHint(getResources().getString(
								R.string.required));
					}
					hideKeyboard(ref4);
				}
			}
		});

		fragmentListener = (FragmentListener) getActivity();
		btnContinue.setOnClickListener(continueBtnListener);
		btnReaderConnect.setOnClickListener(readerConnectBtnListener);
		// Runs after the listeners are attached, so the handler exists before any callback could
		// post to it.
		init();
		return rootView;
	}

	/**
	 * Opens gateway setup. A RESULT_OK return reloads the page through initializeHandler.
	 */
	private void showMerchantGatewaySetup() {
		Intent i = new Intent(getActivity(), MerchantGatewayTabA.class);
		startActivityForResult(i,
				GlobalVariables.RequestCode.setupgateway_dialog_intent.ordinal());
	}

	/**
	 * Only tablets on Honeycomb or later resize the keypad text: 40 sp in landscape, and 80 sp for
	 * portrait or an undefined orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (getResources().getBoolean(R.bool.is_tablet)) {
				int orientation = newConfig.orientation;
				Log.d("orientation", orientation + "");
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setTextSize(40);
				} else {
					setTextSize(80);
				}
				getView().invalidate();
			}
		}
	}

	/**
	 * Applies the size in scaled pixels to the eleven text keys. The back key has no text and is
	 * skipped.
	 */
	private void setTextSize(int textSize) {
		numpad_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		numpad_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		numpad_3.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		numpad_4.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		numpad_5.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		numpad_6.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		numpad_7.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		numpad_8.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		numpad_9.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		numpad_00.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		numpad_0.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
	}

	/**
	 * Opens activation. Its result either switches to page 6 or reloads this page.
	 */
	private void showActivation() {
		Intent i = new Intent(getActivity(), ActivationViewA.class);
		startActivityForResult(i,
				GlobalVariables.RequestCode.activation_dialog_intent.ordinal());
	}

	/**
	 * Needs the field's window token, so it only has an effect while the field is attached to a
	 * window.
	 */
	private void hideKeyboard(EditText currentEditText) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(currentEditText.getWindowToken(), 0);
	}

	private void showKeyboard(EditText currentEditText) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(currentEditText, 0);
	}

	/**
	 * All twelve keys share numPadClickListener, which dispatches on the view id.
	 */
	private void initNumPad(View rootView) {
		numpad_1 = (Button) rootView.findViewById(R.id.btn_one);
		numpad_2 = (Button) rootView.findViewById(R.id.btn_two);
		numpad_3 = (Button) rootView.findViewById(R.id.btn_three);
		numpad_4 = (Button) rootView.findViewById(R.id.btn_four);
		numpad_5 = (Button) rootView.findViewById(R.id.btn_five);
		numpad_6 = (Button) rootView.findViewById(R.id.btn_six);
		numpad_7 = (Button) rootView.findViewById(R.id.btn_seven);
		numpad_8 = (Button) rootView.findViewById(R.id.btn_eight);
		numpad_9 = (Button) rootView.findViewById(R.id.btn_nine);
		numpad_00 = (Button) rootView.findViewById(R.id.btn_doublezero);
		numpad_0 = (Button) rootView.findViewById(R.id.btn_zero);
		numpad_back = (LinearLayout) rootView.findViewById(R.id.btn_back);

		numpad_1.setOnClickListener(numPadClickListener);
		numpad_2.setOnClickListener(numPadClickListener);
		numpad_3.setOnClickListener(numPadClickListener);
		numpad_4.setOnClickListener(numPadClickListener);
		numpad_5.setOnClickListener(numPadClickListener);
		numpad_6.setOnClickListener(numPadClickListener);
		numpad_7.setOnClickListener(numPadClickListener);
		numpad_8.setOnClickListener(numPadClickListener);
		numpad_9.setOnClickListener(numPadClickListener);
		numpad_0.setOnClickListener(numPadClickListener);
		numpad_00.setOnClickListener(numPadClickListener);
		numpad_back.setOnClickListener(numPadClickListener);

	}

	/**
	 * Turns off focus and clicks on every key, the back key included, so a fixed amount from a
	 * caller cannot be edited. No code here turns them back on, so they stay locked for this view.
	 */
	private void disableNumPad() {
		numpad_1.setFocusable(false);
		numpad_1.setClickable(false);
		numpad_2.setFocusable(false);
		numpad_2.setClickable(false);
		numpad_3.setFocusable(false);
		numpad_3.setClickable(false);
		numpad_4.setFocusable(false);
		numpad_4.setClickable(false);
		numpad_5.setFocusable(false);
		numpad_5.setClickable(false);
		numpad_6.setFocusable(false);
		numpad_6.setClickable(false);
		numpad_7.setFocusable(false);
		numpad_7.setClickable(false);
		numpad_8.setFocusable(false);
		numpad_8.setClickable(false);
		numpad_9.setFocusable(false);
		numpad_9.setClickable(false);
		numpad_00.setFocusable(false);
		numpad_00.setClickable(false);
		numpad_0.setFocusable(false);
		numpad_0.setClickable(false);

		numpad_back.setFocusable(false);
		numpad_back.setClickable(false);

	}

	/**
	 * Appends a key to the minor-unit digit string. A 0 or 00 on an empty amount is ignored, so
	 * the amount never starts with zero, and a key that would push the length past amountLength is
	 * dropped whole. For example, with a cap of 6 and "1234" entered, "00" gives "123400", and a
	 * further "5" is refused because 7 exceeds 6.
	 */
	private void appendNumber(String numberInput) {
		if (numberInput.equals("0") || numberInput.equals("00")) {
			if (currentAmount.length() == 0) {
				return;
			}
		}
		if (currentAmount.length() + numberInput.length() <= amountLength) {
			currentAmount = currentAmount + numberInput;
			amountDisplayText.setText(Helper.formatNumberToCurrency(
					currentAmount, setting.currency_code));

			// The total is refreshed only with tax on. Otherwise totalAmount is left alone and is
			// not displayed.
			if (setting.isTaxEnabled()) {
				totalAmount = getTotalAmount(currentAmount);
				amountWithTaxDisplayText.setText(Helper.formatNumberToCurrency(
						totalAmount, setting.currency_code));
			}
		}

	}

	/**
	 * Removes the last digit and does nothing on an empty amount. totalAmount is set to "0" first,
	 * so emptying the amount also shows a zero total. For example, "5" followed by back gives "",
	 * and both displays show 0.
	 */
	private void deleteNumber() {
		if (!TextUtils.isEmpty(currentAmount)) {
			currentAmount = currentAmount.substring(0,
					currentAmount.length() - 1);
			totalAmount = "0";

			if (currentAmount.equals("")) {
				amountDisplayText.setText(Helper.formatNumberToCurrency("0",
						setting.currency_code));
			} else {
				amountDisplayText.setText(Helper.formatNumberToCurrency(
						currentAmount, setting.currency_code));

				if (setting.isTaxEnabled()) {
					totalAmount = getTotalAmount(currentAmount);
				}

			}

			if (setting.isTaxEnabled()) {
				amountWithTaxDisplayText.setText(Helper.formatNumberToCurrency(
						totalAmount, setting.currency_code));
			}
		}

	}

	/**
	 * Parses the digits as a long and gets the tax from Helper.computeTaxInLong with the tax ratio
	 * rate. It records that tax in tax_amount_in_cent and returns the sum as digits. With tax off
	 * it returns its input unchanged. appendNumber and deleteNumber call it only with a non-empty
	 * amount, since Long.parseLong throws on an empty string.
	 */
	private String getTotalAmount(String amount_in_cent) {
		String totalamount_in_cent = amount_in_cent;
		if (setting.isTaxEnabled()) {
			Long amount = Long.parseLong(amount_in_cent);
			Long taxAmount = Helper.computeTaxInLong(amount_in_cent,
					setting.getTaxRatioRate());
			tax_amount_in_cent = String.valueOf(taxAmount);
			totalamount_in_cent = String.valueOf(amount.longValue()
					+ taxAmount.longValue());
		}
		return totalamount_in_cent;
	}

	/**
	 * Creates the handler only once, so a second view creation keeps the same one, and resets
	 * command to "pay".
	 */
	private void init() {
		if (handler == null) {
			handler = new Handler();
		}
		command = "pay";
	}

	/**
	 * Refills the merchant spinner through Helper on every initializePage(boolean).
	 */
	public void initMerchantList() {
		Helper.initializeMerchantList(getActivity(), merchantName, true);
	}

	public void setActionBarTitleView(TextView mActionBarTitle) {
		this.mActionBarTitle = mActionBarTitle;
	}

	public void setPaymentController(PaymentController paymentController) {
		this.paymentController = paymentController;
	}

	public void setPaymentListener(PaymentListener paymentListener) {
		this.paymentListener = paymentListener;
	}

	/**
	 * Main load and reload. It reads fresh settings and clears the page. With no gateway merchants
	 * it opens gateway setup; otherwise it checks for an interapp caller and prefills from it.
	 * Merchant list, tax display, references and the reader check then run in both cases.
	 */
	public void initializePage(boolean firstInit) {
		// Pan mode moves the window instead of resizing it when the keyboard opens over the
		// reference fields.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setting = new Setting(getActivity());
		// clearPage formats zeros with setting.currency_code, so setting must be assigned before
		// this call.
		clearPage();
		currency.setText(setting.currency_code);
		totalAmountCurrency.setText(setting.currency_code + " ");
		mActionBarTitle.setText(getActivity().getResources().getString(
				R.string.card_menu));
		if (!setting.hasGatewayMerchants()) {
			showMerchantGatewaySetup();
		} else {
			checkInterapp();
			if (interapp != null) {
				// For a caller-driven payment the title shows the merchant name instead of the
				// card menu label.
				mActionBarTitle.setText(" " + setting.merchant_name);
				setInterappValues();
			}
		}
		initMerchantList();
		setTax();
		// Runs after the prefill. It sets visibility, labels and hints but no text, so prefilled
		// reference values survive.
		setReferences();
		// Runs last, once amounts, tax and references are in place.
		paymentController.checkReaderConnection();
	}

	/**
	 * Treats the launch as a call from another app only when the intent has a non-empty source
	 * extra. In that case command comes from the command extra, defaulting to "pay", and an
	 * Interapp is built from the extras and the intent. Without a source, interapp keeps whatever
	 * value it had.
	 */
	private void checkInterapp() {
		Log.d("TranxCardVF", "check interapp");
		Intent intent = getActivity().getIntent();
		String source = intent.getStringExtra("source");
		Log.d("TranxCardVF", "source = " + source);

		if (!TextUtils.isEmpty(source)) {
			Bundle extras = intent.getExtras();
			command = intent.getStringExtra("command");
			if (TextUtils.isEmpty(command)) {
				command = "pay";
			}
			interapp = new Interapp(getActivity(), extras, intent);
		}
	}

	/**
	 * Shows the caller's amount in grouped two-decimal form and stores its digits as currentAmount,
	 * e.g. 1234.5 shows "1,234.50" and stores "123450", 0.5 shows ".50" and stores "50". A
	 * non-editable amount also locks the keypad. References are filled only for enabled sections;
	 * non-editable ones lose focus and click.
	 */
	private void setInterappValues() {
		if (!TextUtils.isEmpty(interapp.inter_app_amount)) {
			Double inter_app_amount_double = Double
					.parseDouble(interapp.inter_app_amount);
			Log.d("interapp.inter_app_amount", interapp.inter_app_amount);
			DecimalFormat dec = new DecimalFormat("#,###.00");
			String inter_app_amount_decimal_format = dec
					.format(inter_app_amount_double);
			amountDisplayText.setText(inter_app_amount_decimal_format);
			currentAmount = Helper.removeSeparator(inter_app_amount_decimal_format);
			// As on a key, the total follows the amount when tax is on.
			if (setting.isTaxEnabled()) {
				totalAmount = getTotalAmount(currentAmount);
				amountWithTaxDisplayText.setText(Helper.formatNumberToCurrency(
						totalAmount, setting.currency_code));
			}

			if (interapp.amount_editable == false) {
				amountDisplayText.setFocusable(false);
				amountDisplayText.setClickable(false);
				disableNumPad();
			}
		}
		if (setting.ref1_enable.equals("1") || setting.ref1_enable.equals("2")) {
			ref1.setText(interapp.inter_app_ref1);
			Log.d("TranxCard", String.valueOf(interapp.ref_1_editable));
			if (interapp.ref_1_editable == false) {
				Log.d("TranxCard", "ref1 not editable");
				ref1.setFocusable(false);
				ref1.setClickable(false);
			}
		}
		if (setting.ref2_enable.equals("1") || setting.ref2_enable.equals("2")) {
			ref2.setText(interapp.inter_app_ref2);
			if (interapp.ref_2_editable == false) {
				ref2.setFocusable(false);
				ref2.setClickable(false);
			}
		}
		if (setting.ref3_enable.equals("1") || setting.ref3_enable.equals("2")) {
			ref3.setText(interapp.inter_app_ref3);
			if (interapp.ref_3_editable == false) {
				ref3.setFocusable(false);
				ref3.setClickable(false);
			}
		}
		if (setting.ref4_enable.equals("1") || setting.ref4_enable.equals("2")) {
			ref4.setText(interapp.inter_app_ref4);
			if (interapp.ref_4_editable == false) {
				ref4.setFocusable(false);
				ref4.setClickable(false);
			}
		}

	}

	/**
	 * Checks the references in order, stops at the first visible, required ("2") field that is
	 * empty and moves focus to it. That focus change runs the field's handler, which blanks the
	 * hint and shows the keyboard. Hidden sections and optional fields always pass.
	 */
	private boolean validateReference() {
		boolean validated = true;

		if (ref1_section.getVisibility() == View.VISIBLE
				&& setting.ref1_enable.equals("2")
				&& (ref1.getText().toString().equals("") || ref1.getText()
						.toString() == null)) {
			validated = false;
			ref1.requestFocus();
		} else if (ref2_section.getVisibility() == View.VISIBLE
				&& setting.ref2_enable.equals("2")
				&& (ref2.getText().toString().equals("") || ref2.getText()
						.toString() == null)) {
			validated = false;
			ref2.requestFocus();
		} else if (ref3_section.getVisibility() == View.VISIBLE
				&& setting.ref3_enable.equals("2")
				&& (ref3.getText().toString().equals("") || ref3.getText()
						.toString() == null)) {
			validated = false;
			ref3.requestFocus();
		} else if (ref4_section.getVisibility() == View.VISIBLE
				&& setting.ref4_enable.equals("2")
				&& (ref4.getText().toString().equals("") || ref4.getText()
						.toString() == null)) {
			validated = false;
			ref4.requestFocus();
		}

		return validated;
	}

	/**
	 * Re-reads settings, then shows or hides the tax row and colours the section for on or off.
	 * The ratio is turned into a Double through its string form and formatted by Helper.formatTrim
	 * into taxRate. With tax off, the label is cleared but taxRate keeps its earlier text.
	 */
	private void setTax() {
		setting = new Setting(getActivity());
		if (setting.isTaxEnabled()) {
			payment_tax_field.setVisibility(View.VISIBLE);
			payment_tax_section.setBackgroundColor(getResources().getColor(
					R.color.tax_field_on));
			Double taxAmount = Double.parseDouble(String.valueOf(setting
					.getTaxRatio()));

			taxRate = Helper.formatTrim(taxAmount, setting.currency_code);
			including_tax_field_rate.setText(taxRate + "%");

		} else {
			payment_tax_field.setVisibility(View.GONE);
			payment_tax_section.setBackgroundColor(getResources().getColor(
					R.color.tax_field_off));
			including_tax_field_rate.setText("");
		}
	}

	/**
	 * For each reference, enable value "1" or "2" shows the section with its configured label. The
	 * configured value is set as the hint first and then overwritten by the optional or required
	 * text. Any other value hides the section, which also exempts it from validateReference.
	 */
	private void setReferences() {
		setting = new Setting(getActivity());

		if (setting.ref1_enable.equals("1") || setting.ref1_enable.equals("2")) {
			ref1_section.setVisibility(View.VISIBLE);
			ref1_label.setText(setting.ref1);
			ref1.setHint(setting.ref1_value);

			if (setting.ref1_enable.equals("1")) {
				ref1.setHint(getActivity().getResources().getString(
						R.string.optional));
			} else if (setting.ref1_enable.equals("2")) {
				ref1.setHint(getActivity().getResources().getString(
						R.string.required));
			}
		} else {
			ref1_section.setVisibility(View.GONE);
		}

		if (setting.ref2_enable.equals("1") || setting.ref2_enable.equals("2")) {
			ref2_section.setVisibility(View.VISIBLE);
			ref2_label.setText(setting.ref2);
			ref2.setHint(setting.ref2_value);

			if (setting.ref2_enable.equals("1")) {
				ref2.setHint(getActivity().getResources().getString(
						R.string.optional));
			} else if (setting.ref2_enable.equals("2")) {
				ref2.setHint(getActivity().getResources().getString(
						R.string.required));
			}
		} else {
			ref2_section.setVisibility(View.GONE);
		}

		if (setting.ref3_enable.equals("1") || setting.ref3_enable.equals("2")) {
			ref3_section.setVisibility(View.VISIBLE);
			ref3_label.setText(setting.ref3);
			ref3.setHint(setting.ref3_value);

			if (setting.ref3_enable.equals("1")) {
				ref3.setHint(getResources().getString(R.string.optional));
			} else if (setting.ref3_enable.equals("2")) {
				ref3.setHint(getResources().getString(R.string.required));
			}
		} else {
			ref3_section.setVisibility(View.GONE);
		}
		if (setting.ref4_enable.equals("1") || setting.ref4_enable.equals("2")) {
			ref4_section.setVisibility(View.VISIBLE);
			ref4_label.setText(setting.ref4);
			ref4.setHint(setting.ref4_value);

			if (setting.ref4_enable.equals("1")) {
				ref4.setHint(getResources().getString(R.string.optional));
			} else if (setting.ref4_enable.equals("2")) {
				ref4.setHint(getResources().getString(R.string.required));
			}
		} else {
			ref4_section.setVisibility(View.GONE);
		}

	}

	/**
	 * Resets references, amount, total, tax and tip to empty and both displays to zero. command
	 * and interapp are left as they are.
	 */
	private void clearPage() {
		merchantName.setSelection(0);
		ref1.setText("");
		ref2.setText("");
		ref3.setText("");
		ref4.setText("");
		currentAmount = "";
		totalAmount = "";
		tax_amount_in_cent = "";
		tax = "";
		tip = "";

		amountDisplayText.setText(Helper.formatNumberToCurrency("0",
				setting.currency_code));
		amountWithTaxDisplayText.setText(Helper.formatNumberToCurrency("0",
				setting.currency_code));
	}

	/**
	 * Lighter refresh that only reloads settings and the two currency labels. Amount, references
	 * and interapp state are untouched.
	 */
	public void initializePage(Bundle bundle) {
		setting = new Setting(getActivity());
		currency.setText(setting.currency_code);
		totalAmountCurrency.setText(setting.currency_code + " ");
	}

	/**
	 * With an interapp call active, any key (keyCode is not checked) returns RESULT_OK to the
	 * caller with response code "-999". The result carries the caller's own amount, contact and
	 * reference values, and the transaction fields are empty; the interapp data is then reset and
	 * the activity finished. Without an interapp call nothing happens.
	 */
	public void fragOnKeyDown(int keyCode) {
		Log.d("TranxCardVF", "on keydown");

		if (interapp != null) {
			Intent intentReturn = new Intent();
			// setResult keeps this Intent object, so the extras added after it still reach the
			// caller when finish runs.
			getActivity().setResult(Activity.RESULT_OK, intentReturn);

			intentReturn.putExtra("amount", interapp.inter_app_amount);
			intentReturn.putExtra("transaction_response_code", "-999");
			intentReturn.putExtra("transaction_number", "");
			intentReturn.putExtra("transaction_ref", "");
			intentReturn.putExtra("order_info", "");
			intentReturn.putExtra("auth_code", "");
			intentReturn.putExtra("card_type", "");
			intentReturn.putExtra("cc_name", "");
			intentReturn.putExtra("cc_number", "");
			intentReturn.putExtra("currency", "");
			intentReturn.putExtra("TSI", "");
			intentReturn.putExtra("TVR", "");
			intentReturn.putExtra("CVMResult", "");
			// Each value is put under two key spellings (email and customer_email, sms and mobile,
			// ref1 and ref_1), so a caller reading either name gets it.
			intentReturn.putExtra("customer_email", interapp.inter_app_email);
			intentReturn.putExtra("email", interapp.inter_app_email);
			intentReturn.putExtra("sms", interapp.inter_app_sms);
			intentReturn.putExtra("mobile", interapp.inter_app_sms);
			intentReturn.putExtra("ref1", interapp.inter_app_ref1);
			intentReturn.putExtra("ref_1", interapp.inter_app_ref1);
			intentReturn.putExtra("ref2", interapp.inter_app_ref2);
			intentReturn.putExtra("ref_2", interapp.inter_app_ref2);
			intentReturn.putExtra("ref3", interapp.inter_app_ref3);
			intentReturn.putExtra("ref_3", interapp.inter_app_ref3);
			intentReturn.putExtra("ref4", interapp.inter_app_ref4);
			intentReturn.putExtra("ref_4", interapp.inter_app_ref4);
			intentReturn.putExtra("extra", interapp.inter_app_extra);
			interapp.resetInterappData();
			getActivity().finish();

		}
	}

	/**
	 * Maps the request code back to a RequestCode by ordinal, so every code sent here by
	 * startActivityForResult must match that enum's order. A code outside the enum throws
	 * ArrayIndexOutOfBoundsException. Only RESULT_OK is acted on, so a cancelled child leaves the
	 * page as it was.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d("onActivityResult requestCode", requestCode + "");
		Log.d("onActivityResult resultCode", resultCode + "");

		switch (GlobalVariables.RequestCode.values()[requestCode]) {
		case result_dialog_intent:
			if (resultCode == Activity.RESULT_OK) {
				Log.d("onActivityResult", "result_dialog_intent");
				// The reload is posted and runs after this method. For an interapp call the
				// activity is already finishing by then.
				handler.post(initializeHandler);

				if (interapp != null) {

					data.getStringExtra("test");
					// Transaction fields come from the returned History parcel. Contact and
					// reference values come from interapp, not from what was typed on this page.
					inter_app_history = data.getParcelableExtra("History");
					Intent intentSuccessReturn = new Intent();

					intentSuccessReturn.putExtra("amount",
							inter_app_history.amount);
					intentSuccessReturn.putExtra("transaction_response_code",
							inter_app_history.response_code);
					intentSuccessReturn.putExtra("transaction_number",
							inter_app_history.transaction_num);
					intentSuccessReturn.putExtra("transaction_ref",
							inter_app_history.transaction_ref);
					intentSuccessReturn.putExtra("order_info",
							inter_app_history.order_info);
					intentSuccessReturn.putExtra("auth_code",
							inter_app_history.auth_code);
					intentSuccessReturn.putExtra("card_type",
							inter_app_history.card_type);
					intentSuccessReturn.putExtra("cc_name",
							inter_app_history.ccname);
					intentSuccessReturn.putExtra("cc_number",
							inter_app_history.ccnum);
					// Currency comes from the current settings rather than from the History.
					intentSuccessReturn.putExtra("currency",
							setting.currency_code);
					intentSuccessReturn.putExtra("TSI", inter_app_history.tsi);
					intentSuccessReturn.putExtra("TVR", inter_app_history.tvr);
					intentSuccessReturn.putExtra("CVMResult",
							inter_app_history.cvm_result);

					// adding values in intentSuccessReturn based on the values
					// from interapp class
					intentSuccessReturn.putExtra("customer_email",
							interapp.inter_app_email);
					intentSuccessReturn.putExtra("email",
							interapp.inter_app_email);
					intentSuccessReturn.putExtra("sms", interapp.inter_app_sms);
					intentSuccessReturn.putExtra("mobile",
							interapp.inter_app_sms);
					intentSuccessReturn
							.putExtra("ref1", interapp.inter_app_ref1);
					intentSuccessReturn.putExtra("ref_1",
							interapp.inter_app_ref1);
					intentSuccessReturn
							.putExtra("ref2", interapp.inter_app_ref2);
					intentSuccessReturn.putExtra("ref_2",
							interapp.inter_app_ref2);
					intentSuccessReturn
							.putExtra("ref3", interapp.inter_app_ref3);
					intentSuccessReturn.putExtra("ref_3",
							interapp.inter_app_ref3);
					intentSuccessReturn
							.putExtra("ref4", interapp.inter_app_ref4);
					intentSuccessReturn.putExtra("ref_4",
							interapp.inter_app_ref4);
					intentSuccessReturn.putExtra("extra",
							interapp.inter_app_extra);

					getActivity().setResult(Activity.RESULT_OK,
							intentSuccessReturn);
					interapp.resetInterappData();
					getActivity().finish();
				}
			}
			break;
		case signature_dialog_intent:
			if (resultCode == Activity.RESULT_OK) {
				Log.d("onActivityResult", "signature_dialog_intent");
				String signature = data.getStringExtra("signature");
				// The signature is handed to the controller before continueProcessing is called,
				// so processing carries on with it.
				paymentController.setSignature(signature);
				paymentController.continueProcessing();
			}
			break;
		case activation_dialog_intent:
			if (resultCode == Activity.RESULT_OK) {
				boolean contactSupport = data.getBooleanExtra("contactSupport",
						false);
				if (contactSupport) {
					// contactSupport opens the support page (6) instead of reloading this page.
					fragmentListener.selectFragment(6);
				} else {
					handler.post(initializeHandler);
				}
			}
			break;
		case receipt_dialog_intent:
			if (resultCode == Activity.RESULT_OK) {
				Log.d("onActivityResult", "receipt_dialog_intent");
				String email = data.getStringExtra("customer_email");
				String sms = data.getStringExtra("mobile");
				// A charge slip is sent when an email or a mobile number came back; neither
				// turns it off. Both are passed as recipients.
				if (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(sms)) {
					paymentController.setSendChargeSlip(true);
				} else {
					paymentController.setSendChargeSlip(false);
				}
				paymentController.setRecipient(email, sms);
				// Processing starts only after the recipient choice is known.
				processPayment();
			}
			break;
		case setupgateway_dialog_intent:
			if (resultCode == Activity.RESULT_OK) {
				// After a successful setup the reload finds merchants and goes on to the normal
				// page setup.
				handler.post(initializeHandler);
			}
			break;
		case tips_dialog_intent:
			if (resultCode == Activity.RESULT_OK) {
				Log.d("onActivityResult", "tips_dialog_intent");
				// The tip is read only when tips are enabled. Recipient handling then matches the
				// receipt case.
				if (setting.isTipEnabled()) {
					tip = data.getStringExtra("tip");
				}
				String email = data.getStringExtra("customer_email");
				String sms = data.getStringExtra("mobile");
				if (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(sms)) {
					paymentController.setSendChargeSlip(true);
				} else {
					paymentController.setSendChargeSlip(false);
				}
				paymentController.setRecipient(email, sms);
				processPayment();
			}
			break;
		default:
			break;
		}

	}

	private void showToastText(String message) {
		Toast toast = Toast.makeText(getActivity(), message,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Always starts a "pay" transaction, whatever command holds.
	 */
	private void processPayment() {
		paymentController.startProcessing("pay");
	}

	@Override
	public void onResume() {
		Log.d("Card", "onResume");
		super.onResume();

	}

	/**
	 * Exactly one of continue and connect is visible at a time. Continue is shown only by
	 * runReaderConnected.
	 */
	private void enableContinueButton(boolean value) {
		if (value) {
			btnContinue.setVisibility(View.VISIBLE);
			btnReaderConnect.setVisibility(View.GONE);
		} else {
			btnContinue.setVisibility(View.GONE);
			btnReaderConnect.setVisibility(View.VISIBLE);
		}

	}

	private Runnable readerSynch = new Runnable() {
		public void run() {
		}
	};

	private Runnable miurareaderReady = new Runnable() {
		public void run() {
		}
	};

	private Runnable insertCard = new Runnable() {
		public void run() {
			Log.d("TVA", "insertCard");
		}
	};

	private Runnable runReaderConnected = new Runnable() {
		public void run() {
			Log.d("TVA", "runReaderConnected");
			enableContinueButton(true);
		}
	};

	private Runnable initializeHandler = new Runnable() {
		public void run() {
			initializePage(false);
		}
	};

	private Runnable readyToProcess = new Runnable() {
		public void run() {
			Log.d("TVA", "readerToProcess");
		}
	};

	private Runnable serialReadyToProcess = new Runnable() {
		public void run() {
			Log.d("TVA", "serialreaderToProcess");
		}
	};

	private Runnable readerReadyProcess = new Runnable() {
		public void run() {
			Log.d("TVA", "readerReadyProcess");
		}
	};

	/**
	 * Closes any processing dialog and falls back to the connect prompt with the not-detected
	 * label.
	 */
	private Runnable readerError = new Runnable() {
		public void run() {
			dismissDialog();
			enableContinueButton(false);
			btnReaderConnect.setText(getActivity().getResources().getString(
					R.string.reader_not_detected));
		}
	};

	/**
	 * Same as readerError, plus a message dialog that showMsg posts back onto the handler.
	 */
	private Runnable readerSyncFail = new Runnable() {

		@Override
		public void run() {
			dismissDialog();
			enableContinueButton(false);
			btnReaderConnect.setText(getActivity().getResources().getString(
					R.string.reader_not_detected));
			showMsg(
					getActivity().getResources().getString(
							R.string.reader_sync_fail_header),
					getActivity().getResources().getString(
							R.string.reader_sync_fail_label));
		}

	};

	/**
	 * Besides the readerError steps, it cancels the battery countdown and hides the banner at
	 * once. The getActivity check skips the label update when the fragment is detached.
	 */
	private Runnable readerOff = new Runnable() {
		public void run() {

			Log.d("TVA", "readerOff");
			dismissDialog();
			if (timer != null) {
				timer.cancel();
			}
			battery_status.clearAnimation();
			battery_status.setVisibility(View.GONE);

			enableContinueButton(false);
			if (getActivity() != null) {
				btnReaderConnect.setText(getActivity().getResources()
						.getString(R.string.reader_not_detected));
			}
		}
	};

	/**
	 * Shows a green banner at 100% and hides it with slideDown after 5000 ms. onTick is empty, so
	 * only onFinish acts.
	 */
	private Runnable batteryFull = new Runnable() {
		public void run() {
			battery_status.setVisibility(View.VISIBLE);
			battery_status.setBackgroundResource(R.drawable.footer_bg_green);
			battery_message.setText(getResources().getString(
					R.string.battery_full));
			battery_icon.setVisibility(View.VISIBLE);
			battery_icon.setBackgroundResource(R.drawable.battery_full);
			battery_percentage.setText(" " + "100%");
			timer = new CountDownTimer(5000, 1000) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					battery_status.startAnimation(slideDown);
					battery_status.setVisibility(View.GONE);
				}

			}.start();
		}
	};

	/**
	 * Levels 61 to 99: green banner with the high icon and the reported percentage.
	 */
	private Runnable batteryHigh = new Runnable() {
		public void run() {
			battery_status.setVisibility(View.VISIBLE);
			battery_status.setBackgroundResource(R.drawable.footer_bg_green);
			battery_message.setText(getResources().getString(
					R.string.battery_high));
			battery_icon.setVisibility(View.VISIBLE);
			battery_icon.setBackgroundResource(R.drawable.battery_high);
			battery_percentage.setText(" " + battery_value + "%");

			timer = new CountDownTimer(5000, 1000) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					battery_status.startAnimation(slideDown);
					battery_status.setVisibility(View.GONE);
				}

			}.start();
		}
	};

	/**
	 * Levels 31 to 60: green banner with the battery_high text and the mid icon.
	 */
	private Runnable batteryMid = new Runnable() {
		public void run() {
			battery_status.setVisibility(View.VISIBLE);
			battery_status.setBackgroundResource(R.drawable.footer_bg_green);
			battery_message.setText(getResources().getString(
					R.string.battery_high));
			battery_icon.setVisibility(View.VISIBLE);
			battery_icon.setBackgroundResource(R.drawable.battery_mid);
			battery_percentage.setText(" " + battery_value + "%");

			timer = new CountDownTimer(5000, 1000) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					battery_status.startAnimation(slideDown);
					battery_status.setVisibility(View.GONE);
				}

			}.start();
		}
	};

	/**
	 * Levels 11 to 30: orange banner with the battery_mid text and the low icon.
	 */
	private Runnable batteryNormalLow = new Runnable() {
		public void run() {
			battery_status.setVisibility(View.VISIBLE);
			battery_status.setBackgroundResource(R.drawable.footer_bg_orange);
			battery_message.setText(getResources().getString(
					R.string.battery_mid));
			battery_icon.setVisibility(View.VISIBLE);
			battery_icon.setBackgroundResource(R.drawable.battery_low);
			battery_percentage.setText(" " + battery_value + "%");
			timer = new CountDownTimer(5000, 1000) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					battery_status.startAnimation(slideDown);
					battery_status.setVisibility(View.GONE);
				}

			}.start();
		}
	};

	/**
	 * Every level the other banners do not take: red banner with the battery_low text and the
	 * critical icon.
	 */
	private Runnable batteryCritical = new Runnable() {
		public void run() {
			battery_status.setVisibility(View.VISIBLE);
			battery_status.setBackgroundResource(R.drawable.footer_bg_red);
			battery_message.setText(getResources().getString(
					R.string.battery_low));

			battery_icon.setBackgroundResource(R.drawable.battery_critical);
			battery_icon.setVisibility(View.VISIBLE);
			battery_percentage.setText(" " + battery_value + "%");
			timer = new CountDownTimer(5000, 1000) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					battery_status.startAnimation(slideDown);
					battery_status.setVisibility(View.GONE);
				}

			}.start();
		}
	};

	/**
	 * Returns a runnable for the handler that shows the blocking processing dialog with msg, or
	 * updates the one already showing rather than stacking a second. An empty msg hides the body
	 * text. The dialog is not cancelable, so only dismissDialogMessage closes it, and
	 * isProcessingShowing reads the same processingDialog.
	 */
	private synchronized Runnable showDialogMessage(final String msg) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// Skips all work once the activity is finishing, so no dialog is attached to a
				// window that is going away.
				if (!getActivity().isFinishing()) {
					if (processingDialog != null && processingDialog.isShowing()) {

						if (!TextUtils.isEmpty(msg)) {
							((TextView) processingDialog.findViewById(R.id.bodyMessage))
									.setVisibility(View.VISIBLE);
							((TextView) processingDialog.findViewById(R.id.bodyMessage))
									.setText(msg);
						} else {
							((TextView) processingDialog.findViewById(R.id.bodyMessage))
									.setVisibility(View.GONE);
						}
					} else {
						// Theme_Light is not a dialog theme, so the dialog fills the screen and
						// covers the page during processing.
						processingDialog = new Dialog(getActivity(),
								android.R.style.Theme_Light);
						processingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						processingDialog.setContentView(R.layout.initialize);
						// The animation is attached before the dialog is shown, so it plays from
						// the first frame.
						animate(processingDialog);
						if (!TextUtils.isEmpty(msg)) {
							((TextView) processingDialog.findViewById(R.id.bodyMessage))
									.setText(msg);
							((TextView) processingDialog.findViewById(R.id.bodyMessage))
									.setVisibility(View.VISIBLE);
						} else {
							((TextView) processingDialog.findViewById(R.id.bodyMessage))
									.setVisibility(View.GONE);
						}
						processingDialog.setCancelable(false);
						processingDialog.show();
					}

				}
			}
		};
		return r;
	}

	/**
	 * The one processing dialog shared by showDialogMessage, dismissDialogMessage and
	 * isProcessingShowing. It stays non-null after dismissal, so isShowing is what tells whether
	 * it is up.
	 */
	private Dialog processingDialog;

	/**
	 * Attaches the blink animation to the body text, and the animation starts when the view is
	 * first drawn.
	 */
	private void animate(Dialog dialog) {

		TextView bodyMessage = (TextView) dialog.findViewById(R.id.bodyMessage);
		Animation fadeIn = AnimationUtils.loadAnimation(
				getActivity(), R.anim.blink);
		bodyMessage.setAnimation(fadeIn);

	}

	/**
	 * Does nothing if no dialog has been created yet.
	 */
	private Runnable dismissDialogMessage = new Runnable() {
		@Override
		public void run() {
			if (processingDialog != null) {
				processingDialog.dismiss();
			}
		}
	};

	/**
	 * Wraps Helper.showDialog in a runnable so showMsg can post it to the handler.
	 */
	private Runnable showErrorMsg(final String header, final String msg) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Helper.showDialog(getActivity(), header, msg);
			}
		};
		return r;
	}

	private View.OnClickListener amountClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			ref1.clearFocus();
			ref2.clearFocus();
			ref3.clearFocus();
			ref4.clearFocus();
		}
	};

	/**
	 * Dispatches on the tapped view's id. Digits and "00" go to appendNumber and the back key to
	 * deleteNumber.
	 */
	private View.OnClickListener numPadClickListener = new View.OnClickListener() {
		public void onClick(View numpad) {
			switch (numpad.getId()) {
			case R.id.btn_one:
				appendNumber("1");
				break;
			case R.id.btn_two:
				appendNumber("2");
				break;
			case R.id.btn_three:
				appendNumber("3");
				break;
			case R.id.btn_four:
				appendNumber("4");
				break;
			case R.id.btn_five:
				appendNumber("5");
				break;
			case R.id.btn_six:
				appendNumber("6");
				break;
			case R.id.btn_seven:
				appendNumber("7");
				break;
			case R.id.btn_eight:
				appendNumber("8");
				break;
			case R.id.btn_nine:
				appendNumber("9");
				break;
			case R.id.btn_doublezero:
				appendNumber("00");
				break;
			case R.id.btn_zero:
				appendNumber("0");
				break;
			case R.id.btn_back:
				deleteNumber();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Checks run in order: an empty amount first, then required references. Only then does the
	 * flow branch to the tips page when tips are on, or straight to the receipt page. Either
	 * page's RESULT_OK result starts processing in onActivityResult.
	 */
	private View.OnClickListener continueBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (currentAmount.equals("")) {
				Helper.showDialog(
						getActivity(),
						getActivity().getResources().getString(
								R.string.header_enter_amount),
						getActivity().getResources().getString(
								R.string.alert_amount_msg));

			} else if (validateReference() == false) {
				Helper.showDialog(
						getActivity(),
						getActivity().getResources().getString(
								R.string.error),
						getActivity().getResources().getString(
								R.string.error_ref_required_field));
			} else {
				if (setting.isTipEnabled()) {
					showTipsPage();
				} else {
					showSendReceiptPage();
				}
			}
		}
	};

	/**
	 * With tax on, the tips page gets the taxed total as amount_in_cent and the pre-tax amount as
	 * initial_amount_in_cent. With tax off it gets only the typed amount. tax is refreshed from
	 * tax_amount_in_cent here so that later getters agree with it.
	 */
	public void showTipsPage() {
		Intent i = new Intent(getActivity(), TranxTipsA.class);

		if (setting.isTaxEnabled()) {
			tax = Helper.formatNumberWithDecimal(tax_amount_in_cent);
			i.putExtra("amount_in_cent", totalAmount);
			i.putExtra("initial_amount_in_cent", currentAmount);
		} else {
			i.putExtra("amount_in_cent", currentAmount);
		}

		i.putExtra("header_text", getResources().getString(R.string.card_menu));
		// Passes the name of the controller's connected-reader enum constant.
		i.putExtra("reader", paymentController.getReaderConnected().name());
		startActivityForResult(i,
				GlobalVariables.RequestCode.tips_dialog_intent.ordinal());
	}

	/**
	 * Shows the formatted amount, using the taxed total when tax is on, and the tip when tips are
	 * on. It adds the cardholder name and number when params carry them, and the card type is
	 * derived from a non-empty number through Helper.getCardType. A null params map just leaves
	 * out the card fields.
	 */
	public void showSignaturePage(HashMap<String, String> params) {
		Intent i = new Intent(getActivity(), SGVA.class);

		if (setting.isTaxEnabled()) {
			tax = Helper.formatNumberWithDecimal(tax_amount_in_cent);
			i.putExtra(
					"amount",
					Helper.formatNumberToCurrency(totalAmount,
							setting.currency_code));
		} else {
			i.putExtra(
					"amount",
					Helper.formatNumberToCurrency(currentAmount,
							setting.currency_code));
		}
		i.putExtra("show_actionbar", false);

		if (setting.isTipEnabled()) {
			i.putExtra("tip", tip);
		}

		if (params != null) {
			if (params.containsKey("ccname")) {
				i.putExtra("ccname", params.get("ccname"));
			}

			if (params.containsKey("ccnum")) {
				String ccnum = params.get("ccnum");
				if (!TextUtils.isEmpty(ccnum)) {
					i.putExtra("ccnum", ccnum);
					i.putExtra("card_type", Helper.getCardType(ccnum));
				}
			}
		}

		startActivityForResult(i,
				GlobalVariables.RequestCode.signature_dialog_intent.ordinal());
	}

	/**
	 * Opens the recipient page. Its result decides whether a charge slip is sent and then starts
	 * processing.
	 */
	private void showSendReceiptPage() {
		Intent i = new Intent(getActivity(), SendingReceiptActivity.class);
		i.putExtra("show_actionbar", true);
		startActivityForResult(i,
				GlobalVariables.RequestCode.receipt_dialog_intent.ordinal());
	}

	/**
	 * Dialog button handler that switches to page 5.
	 */
	private DialogInterface.OnClickListener settingsBtnClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			fragmentListener.selectFragment(5);
		}
	};
	/**
	 * Shown instead of continue while no reader is connected. It only asks the user to connect a
	 * device.
	 */
	private View.OnClickListener readerConnectBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Helper.showDialog(
					getActivity(),
					getActivity().getResources().getString(
							R.string.header_connect_device),
					getActivity().getResources().getString(
							R.string.alert_connect_msg));

		}
	};

	/**
	 * Posts to the handler instead of touching views directly, so the call may come from any
	 * thread.
	 */
	@Override
	public void readerConnected(boolean isConnected) {
		if (isConnected) {
			handler.post(runReaderConnected);
		} else {
			handler.post(readerOff);
		}
	}

	@Override
	public void showReaderError() {
		handler.post(readerError);
	}

	@Override
	public void showReaderSyncFail() {
		handler.post(readerSyncFail);
	}

	/**
	 * Stores the level, then picks a banner: exactly 100 is full, 61 to 99 high, 31 to 60 mid and
	 * 11 to 30 low. Anything else (10 or less, negative, or above 100) is critical. For example,
	 * 45 fails the first two tests and passes 45 < 61 && 45 > 30, so batteryMid runs.
	 */
	@Override
	public void showBatteryLevel(int batteryLevel) {
		battery_value = batteryLevel;
		if (batteryLevel == 100) {
			handler.post(batteryFull);
		} else if (batteryLevel < 100 && batteryLevel > 60) {
			handler.post(batteryHigh);
		} else if (batteryLevel < 61 && batteryLevel > 30) {
			handler.post(batteryMid);
		} else if (batteryLevel < 31 && batteryLevel > 10) {
			handler.post(batteryNormalLow);
		} else {
			handler.post(batteryCritical);
		}

	}

	@Override
	public void showMsg(final String header, final String msg) {
		handler.post(showErrorMsg(header, msg));
	}

	/**
	 * Amount before tip and tax, built by Helper.processTotalAmount with an empty tip and tax.
	 */
	@Override
	public String getInitialAmount() {
		return Helper.processTotalAmount(currentAmount, "", "");
	}

	/**
	 * Refreshes tax from tax_amount_in_cent, then combines amount, tip and tax through
	 * Helper.processTotalAmount. With tax off, tax_amount_in_cent stays empty after clearPage.
	 */
	@Override
	public String getAmount() {
		tax = Helper.formatNumberWithDecimal(tax_amount_in_cent);
		return Helper.processTotalAmount(currentAmount, tip, tax);
	}

	@Override
	public String getTip() {
		return Helper.processAmount(tip);
	}

	@Override
	public String getTax() {
		tax = Helper.formatNumberWithDecimal(tax_amount_in_cent);
		return tax;
	}

	/**
	 * Returns the text last set by setTax, without the percent sign.
	 */
	@Override
	public String getTaxRate() {
		return taxRate;
	}

	/**
	 * Builds the receipt screen from the result map. A null map shows a connection error. A map
	 * without transaction_response_code shows the server message, or a generic error when there is
	 * none. Otherwise each known key is copied under the receipt's own key name. The receipt
	 * screen reports back under result_dialog_intent.
	 */
	@Override
	public void showTransactionDialog(HashMap<String, String> result) {
		// Settings are re-read so the currency and reference labels match the current
		// configuration.
		setting = new Setting(getActivity());
		Intent intent = new Intent(getActivity(), PaymentReceiptA.class);

		if (result == null) {
			intent.putExtra("reason_msg", getResources().getString(
					R.string.error_connecting_server));
		} else {

			if (result.containsKey("transaction_response_code")) {

				// Falls back to "pay" if command is empty.
				if (!TextUtils.isEmpty(command)) {
					intent.putExtra("type", command);
				} else {
					intent.putExtra("type", "pay");
				}

				intent.putExtra("transaction_resp_code",
						result.get("transaction_response_code"));

				Log.d("TVA", result.get("transaction_response_code"));

				intent.putExtra("date", Helper.getCurrentDeviceTime());

				if (result.containsKey("transaction_message")) {
					intent.putExtra("reason_msg",
							result.get("transaction_message"));
				}
				if (result.containsKey("cc_name")) {
					intent.putExtra("name", result.get("cc_name"));
				}

				if (result.containsKey("cc_number")) {
					intent.putExtra("ccnum", result.get("cc_number"));
				}

				// amount and currency are copied only as a pair. The amount is formatted with the
				// settings currency, while the currency extra holds the result's own value.
				if (result.containsKey("amount")
						&& result.containsKey("currency")) {
					intent.putExtra("currency", result.get("currency"));
					intent.putExtra("amount", Helper
							.formatNumberToCurrencyDisplay(
									result.get("amount"),
									setting.currency_code, true));
				}

				if (result.containsKey("tip")) {
					intent.putExtra("tip", Helper
							.formatNumberToCurrencyDisplay(result.get("tip"),
									setting.currency_code, true));
				}

				if (result.containsKey("initial_amount")) {
					intent.putExtra("initial_amount", Helper
							.formatNumberToCurrencyDisplay(
									result.get("initial_amount"),
									setting.currency_code, true));
				}

				// Tax comes from this page's state, not from the result map, and only while tax is
				// enabled.
				if (setting.isTaxEnabled()) {
					intent.putExtra("tax", Helper
							.formatNumberToCurrencyDisplay(getTax(),
									setting.currency_code, true));
					intent.putExtra("tax_rate", getTaxRate());
				}

				if (result.containsKey("card_type")) {
					intent.putExtra("card_type", result.get("card_type"));
				}

				if (result.containsKey("auth_code")) {
					intent.putExtra("auth_code", result.get("auth_code"));
				}

				if (result.containsKey("order_info")) {
					intent.putExtra("order_info", result.get("order_info"));
				}

				if (result.containsKey("transaction_number")) {
					intent.putExtra("trans_num",
							result.get("transaction_number"));
				}

				if (result.containsKey("transaction_ref")) {
					intent.putExtra("trans_ref", result.get("transaction_ref"));
					// The transaction reference is also stored as the last one through
					// VelsafenInterface.
					VelsafenInterface.getInstance().setLastTransactionRef(
							result.get("transaction_ref"));
				}

				if (result.containsKey("history_id")) {
				}
				// Both "tsi" and "TSI" write the same extra. When both are present the uppercase
				// one wins, because it is written last.
				if (result.containsKey("tsi")) {
					intent.putExtra("tsi", result.get("tsi"));
				}
				if (result.containsKey("TSI")) {
					intent.putExtra("tsi", result.get("TSI"));
				}
				if (result.containsKey("TVR")) {
					intent.putExtra("tvr", result.get("TVR"));
				}
				if (result.containsKey("TC")) {
					intent.putExtra("tc", result.get("TC"));
				}
				if (result.containsKey("CVMResult")) {
					intent.putExtra("cvm_result", result.get("CVMResult"));
				}
				if (result.containsKey("application_label")) {
					intent.putExtra("application_label",
							result.get("application_label"));
				}
				if (result.containsKey("AID")) {
					intent.putExtra("aid", result.get("AID"));
				}

				// Only a response code equal to "0" is approved. Every other code is declined.
				if (result.get("transaction_response_code").equalsIgnoreCase(
						"0")) {
					intent.putExtra("status", "approved");
				} else {
					intent.putExtra("status", "declined");
				}

				if (result.containsKey("requireSignature")) {
					intent.putExtra("requireSignature",
							result.get("requireSignature"));
				}

				intent.putExtra("ref1_label", setting.ref1);
				intent.putExtra("ref2_label", setting.ref2);
				intent.putExtra("ref3_label", setting.ref3);
				intent.putExtra("ref4_label", setting.ref4);

				// Reference values come from the result map, not from the fields. A missing key
				// gives a null extra.
				intent.putExtra("ref1_value", result.get("ref_1"));
				intent.putExtra("ref2_value", result.get("ref_2"));
				intent.putExtra("ref3_value", result.get("ref_3"));
				intent.putExtra("ref4_value", result.get("ref_4"));
				
				// Merchant and terminal ids are taken from the pg_mid and pg_setting1 entries.
				intent.putExtra("merchant_id",  result.get("pg_mid"));
				intent.putExtra("terminal_id",  result.get("pg_setting1"));

			} else {
				if (result.containsKey("transaction_message")) {
					intent.putExtra("reason_msg",
							result.get("transaction_message"));
				} else {
					intent.putExtra("reason_msg", getResources().getString(
							R.string.error_server_response));
				}
			}

			// For an interapp call, the receipt screen also gets the caller's email and mobile and
			// whether each may be edited.
			if (interapp != null) {
				intent.putExtra("inter_app_email", interapp.inter_app_email);
				intent.putExtra("customer_email_editable",
						interapp.customer_email_editable);
				intent.putExtra("inter_app_sms", interapp.inter_app_sms);
				intent.putExtra("mobile_editable", interapp.mobile_editable);
			}

		}
		startActivityForResult(intent,
				GlobalVariables.RequestCode.result_dialog_intent.ordinal());
	}

	/**
	 * A single AID is picked automatically at index 0. Otherwise the names are copied into an
	 * array, and a list dialog on the UI thread sends the tapped index to selectAid. An empty list
	 * also takes the dialog path and shows no items. Closing the dialog without a tap calls
	 * selectAid not at all.
	 */
	@Override
	public void showAIDList(ArrayList<String> aidlist) {

		if (aidlist.size() == 1) {
			this.paymentController.selectAid(0);
		} else {
			final String aidNames[] = new String[aidlist.size()];

			for (int i = 0; i < aidNames.length; i++) {
				aidNames[i] = aidlist.get(i);
			}

			getActivity().runOnUiThread(new Runnable() {
				public void run() {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle("Select AIDs");
					builder.setItems(aidNames,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {

									paymentController.selectAid(item);
								}
							});
					AlertDialog alert = builder.create();
					alert.show();

				}
			});

		}

	}

	/**
	 * The field's current text, whether typed or prefilled. It is empty when nothing was entered.
	 */
	@Override
	public String getRef1() {
		return ref1.getText().toString();
	}

	@Override
	public String getRef2() {
		return ref2.getText().toString();
	}

	@Override
	public String getRef3() {
		return ref3.getText().toString();
	}

	@Override
	public String getRef4() {
		return ref4.getText().toString();
	}

	@Override
	public String getPin() {
		return pin;
	}

	/**
	 * Confirm passes the typed text and cancel passes an empty string, so each button makes
	 * exactly one sendPin call. Back answers as cancel does.
	 */
	@Override
	public void onRequestPinEntry() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.pin_dialog);
		dialog.setTitle("Enter Pin");
		dialog.findViewById(R.id.confirmButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String pin = ((EditText) dialog
								.findViewById(R.id.pinEditText)).getText()
								.toString();
						paymentController.sendPin(pin);
						dialog.dismiss();
					}
				});

		dialog.findViewById(R.id.cancelButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						paymentController.sendPin("");
						dialog.dismiss();
					}
				});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				paymentController.sendPin("");
			}
		});

		dialog.show();

	}

	/**
	 * Handler posting runs dialog work in call order, so a later dismissDialog closes the dialog
	 * this shows.
	 */
	@Override
	public void showMessageOnDialog(final String msg) {
		handler.post(showDialogMessage(msg));
	}

	/**
	 * Posted rather than run directly, so it comes after any showMessageOnDialog still pending on
	 * the handler.
	 */
	@Override
	public void dismissDialog() {

		Log.d("TranxCard", "dismissDialog");
		handler.post(dismissDialogMessage);
	}

	/**
	 * Runs Helper.showDialog on the UI thread, so it can be called from any thread.
	 */
	@Override
	public void showDialog(final String title, final String message) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Helper.showDialog(getActivity(), title, message);
			}
		});

	}

	@Override
	public void showCloseDialog(final String title, final String message) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Helper.showCustomCloseAppDialog(getActivity(), title, message);
			}
		});
	}

	/**
	 * Shows the dialog only while this fragment is visible. Otherwise the request is dropped and
	 * neither button handler is ever called.
	 */
	@Override
	public void showDialog(final String title, final String message,
			final DialogInterface.OnClickListener negative,
			final DialogInterface.OnClickListener positive,
			final String negativeLabel, final String positiveLabel) {
		if (this.isVisible()) {

			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					Helper.showDialog(getActivity(), title, message, negative,
							positive, negativeLabel, positiveLabel);

				}
			});
		}
	}

	@Override
	public void showBluetooth() {
	}

	/**
	 * Reads from the spinner's current selection through Helper.
	 */
	@Override
	public String getMerchantAcctID() {
		return Helper.getMerchantAcctID(merchantName);
	}

	@Override
	public String getMerchantSubID() {
		return Helper.getMerchantSubID(merchantName);
	}

	@Override
	public String getMerchantPIN() {
		return Helper.getMerchantPIN(merchantName);
	}

	/**
	 * The selected spinner position as text, for example "0" for the first entry, which clearPage
	 * selects.
	 */
	@Override
	public String getCurrentMerchantLocalId() {
		return String.valueOf(merchantName.getSelectedItemPosition());
	}

	@Override
	public History getCurrentHistory() {
		return currentHistory;

	}

	/**
	 * True only while the shared processing dialog is on screen.
	 */
	@Override
	public boolean isProcessingShowing() {
		return processingDialog != null && processingDialog.isShowing();
	}

	/**
	 * Opens the signature page. Its RESULT_OK result hands the signature to the controller and
	 * continues processing.
	 */
	@Override
	public void onRequestSignature(HashMap<String, String> params) {
		showSignaturePage(params);
	}
}
