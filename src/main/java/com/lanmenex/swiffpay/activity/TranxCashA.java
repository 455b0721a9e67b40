/*
 * Records a cash payment. The screen shows the amount due from the launching intent and lets the
 * cashier type the cash received on a keypad. The change is recomputed after each key press, and
 * Continue appears once the received amount covers the amount due. onCreate binds the views, then
 * initializePage loads the settings and zeroes the page, then init fills the amounts, reference
 * fields and tax/tip line from the intent extras. Continue checks the required reference fields,
 * then processPayment calls PaymentController.startProcessingCash and shows a success dialog whose
 * button finishes with RESULT_OK. The activity also registers itself as the controller's
 * PaymentListener, serving it amounts, tip, tax and references, and showing its dialogs on the UI
 * thread.
 */
package com.lanmenex.swiffpay.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.device.PaymentController;
import com.lanmenex.swiffpay.listener.PaymentListener;
import com.lanmenex.swiffpay.model.History;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.GlobalVariables;
import com.lanmenex.swiffpay.utils.Helper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Doubles as the PaymentListener that setFromCardValues registers with the PaymentController
 * singleton, so the controller's callbacks and getters land on this instance.
 */
public class TranxCashA extends ActionBarActivity implements PaymentListener {

	/**
	 * Set to "cash" by init and handed to startProcessingCash; it stays empty until init has run.
	 */
	private String command = "";
	/**
	 * Built lazily by showDialogMessage and only dismissed by dismissDialog, so the reference
	 * survives dismissal and isProcessingShowing has to check isShowing as well as null.
	 */
	private Dialog processingDialog;
	private TextView amountDisplayText;
	private TextView currency;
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
	private LinearLayout numpad_back;
	private LinearLayout payment_amount_section;
	private LinearLayout payment_tax_section;
	private LinearLayout including_cashtax;
	private TextView including_cashtax_field_rate;
	private TextView cashtaxtip_and;
	private LinearLayout payment_taxtip_field;
	private LinearLayout including_cashtip;
	private TextView including_cashtip_currency;
	private TextView including_cashtip_field_amt;
	private TextView mActionBarTitle;
	/**
	 * Reassigned to the singleton on every setFromCardValues call, so a controller passed to
	 * setPaymentController is replaced the next time init runs.
	 */
	PaymentController paymentController;
	PaymentListener paymentListener;
	/**
	 * Created once in init on the UI thread and reused across re-initialisation. showMsg,
	 * showMessageOnDialog and onActivityResult post to it, so they depend on init having run
	 * first.
	 */
	private Handler handler;
	/**
	 * Base amount from the "amount" extra. It is the amount due for change only when both tax and
	 * tip are disabled, and it is the base passed to Helper.processTotalAmount.
	 */
	private String currentAmount = "";
	/**
	 * The "total_amount" extra, used as the amount due whenever tax or tip is enabled in the
	 * settings.
	 */
	private String totalAmount = "";
	private String tip = "";
	private String tax = "";
	/**
	 * Formatted tax ratio, filled by setTaxTip only when tax is enabled. It stays empty otherwise,
	 * and that emptiness is what hides the tax label.
	 */
	private String taxRate = "";
	private Button btnContinue, btnEnterReceivedAmt;
	/**
	 * Upper limit on the digits in cashReceivedAmount, enforced by appendNumber. Eight digits keep
	 * Long.parseLong in getChangeAmount far from overflow.
	 */
	private int amountLength = 8;
	/**
	 * Digits keyed on the keypad, with no separators and never a leading zero. It is cleared by
	 * clearPage and shortened by deleteNumber.
	 */
	private String cashReceivedAmount = "";
	private String cashChangeAmount = "";
	private LinearLayout cash_section, merchantname_section;
	private TextView cashReceivedText, cashChangeText;
	String sAmount;
	private String pin;
	private EditText ref1;
	private TextView ref1_label;
	private LinearLayout ref1_section;
	private EditText ref2;
	private TextView ref2_label;
	private LinearLayout ref2_section;
	private EditText ref3;
	private TextView ref3_label;
	private LinearLayout ref3_section;
	private EditText ref4;
	private TextView ref4_label;
	private LinearLayout ref4_section;
	/**
	 * Rebuilt by initializePage, setReferences and setTaxTip. The focus listeners and every
	 * currency format read it, so it must exist before any of them run; that is why onCreate calls
	 * initializePage before init.
	 */
	private Setting setting;
	History currentHistory;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		this.setContentView(R.layout.cardview);
		Helper.initActionBar(this, getResources().getString(R.string.title_cash));
		btnContinue = (Button) findViewById(R.id.reader_continue);
		btnEnterReceivedAmt = (Button) findViewById(R.id.reader_none);
		btnContinue.setText(this.getResources().getString(R.string.recp_btn_ok));
		btnContinue.setBackgroundResource(R.drawable.btn_green_lg);
		btnEnterReceivedAmt.setText(this.getResources().getString(R.string.cash_enter_received_amt));
		payment_amount_section = (LinearLayout) findViewById(R.id.payment_amount_section);
		amountDisplayText = (TextView) findViewById(R.id.total_amount);
		currency = (TextView) findViewById(R.id.currency);
		payment_tax_section = (LinearLayout) findViewById(R.id.payment_tax_section);
		payment_taxtip_field = (LinearLayout) findViewById(R.id.payment_taxtip_field);
		including_cashtax = (LinearLayout) findViewById(R.id.including_cashtax);
		including_cashtax_field_rate = (TextView) findViewById(R.id.including_cashtax_field_rate);
		cashtaxtip_and = (TextView) findViewById(R.id.cashtaxtip_and);
		including_cashtip = (LinearLayout) findViewById(R.id.including_cashtip);
		including_cashtip_currency = (TextView) findViewById(R.id.including_cashtip_currency);
		including_cashtip_field_amt = (TextView) findViewById(R.id.including_cashtip_field_amt);

		cash_section = (LinearLayout) findViewById(R.id.cash_section);
		// The cash received/change block is forced visible, and the merchant name block is hidden
		// on this screen.
		cash_section.setVisibility(View.VISIBLE);
		cashReceivedText = (TextView) findViewById(R.id.cash_received);
		cashChangeText = (TextView) findViewById(R.id.cash_change);

		merchantname_section = (LinearLayout) findViewById(R.id.merchantname_section);
		merchantname_section.setVisibility(View.GONE);

		ref1 = (EditText) findViewById(R.id.ref_1);
		ref2 = (EditText) findViewById(R.id.ref_2);
		ref3 = (EditText) findViewById(R.id.ref_3);
		ref4 = (EditText) findViewById(R.id.ref_4);

		ref1_label = (TextView) findViewById(R.id.ref1_label);
		ref2_label = (TextView) findViewById(R.id.ref2_label);
		ref3_label = (TextView) findViewById(R.id.ref3_label);
		ref4_label = (TextView) findViewById(R.id.ref4_label);

		ref1_section = (LinearLayout) findViewById(R.id.ref1_section);
		ref2_section = (LinearLayout) findViewById(R.id.ref2_section);
		ref3_section = (LinearLayout) findViewById(R.id.ref3_section);
		ref4_section = (LinearLayout) findViewById(R.id.ref4_section);

		initNumPad();
		// The amount is centred and its width is switched to WRAP_CONTENT, so the centring takes
		// effect on the text rather than on a full-width view.
		payment_amount_section.setGravity(Gravity.CENTER);
		ViewGroup.LayoutParams params = amountDisplayText.getLayoutParams();
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		amountDisplayText.setLayoutParams(params);
		amountDisplayText.setTextColor(getResources().getColor(R.color.cash_amount));

		// The amount due cannot be edited here; it only ever comes from the intent extras.
		amountDisplayText.setEnabled(false);

		// The screen starts with Continue hidden and the enter-received-amount button shown, until
		// getChangeAmount finds the received cash covering the amount due.
		enableContinueButton(false);

		// On focus the hint is cleared and the soft keyboard opened. On losing focus the hint is
		// restored from ref1_enable, where "1" gives the optional hint and "2" the required one;
		// any other value leaves the hint blank. The three listeners below follow the same pattern
		// for their own field and setting.
		ref1.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("hasFocus",String.valueOf(hasFocus));
				if (hasFocus) {
					ref1.setHint("");
					showKeyboard(ref1);
				} else {
					if (setting.ref1_enable.equals("1")) {
						ref1.setHint(getResources().getString(
								R.string.optional));
					} else if (setting.ref1_enable.equals("2")) {
						ref1.setHint(getResources()
								.getString(R.string.required));
					}
					hideKeyboard(ref1);
				}
			}
		});
		ref2.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("hasFocus",String.valueOf(hasFocus));
				if (hasFocus) {
					ref2.setHint("");
					showKeyboard(ref2);
				} else {
					if (setting.ref2_enable.equals("1")) {
						ref2.setHint(getResources().getString(
								R.string.optional));
					} else if (setting.ref2_enable.equals("2")) {
						ref2.setHint(getResources()
								.getString(R.string.required));
					}
					hideKeyboard(ref2);
				}
			}
		});

		ref3.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("hasFocus",String.valueOf(hasFocus));
				if (hasFocus) {
					ref3.setHint("");
					showKeyboard(ref3);
				} else {
					if (setting.ref3_enable.equals("1")) {
						ref3.setHint(getResources().getString(
								R.string.optional));
					} else if (setting.ref3_enable.equals("2")) {
						ref3.setHint(getResources()
								.getString(R.string.required));
					}
					hideKeyboard(ref3);
				}
			}
		});

		ref4.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("hasFocus",String.valueOf(hasFocus));
				if (hasFocus) {
					ref4.setHint("");
					showKeyboard(ref4);
				} else {
					if (setting.ref4_enable.equals("1")) {
						ref4.setHint(getResources().getString(
								R.string.optional));
					} else if (setting.ref4_enable.equals("2")) {
						ref4.setHint(getResources()
								.getString(R.string.required));
					}
					hideKeyboard(ref4);
				}
			}
		});

		btnContinue.setOnClickListener(continueBtnListener);
		btnEnterReceivedAmt.setOnClickListener(enterAmountBtnListener);
		// initializePage zeroes the amounts and the page, and init then refills them from the
		// intent; reversing these two calls would wipe the values just loaded.
		initializePage();
		init();
	}
	
	/**
	 * The keyboard is hidden through the field's window token with no flags, so it works whichever
	 * field had focus.
	 */
	private void hideKeyboard(EditText currentEditText) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
  		imm.hideSoftInputFromWindow(currentEditText.getWindowToken(), 0);
	}
	
	private void showKeyboard(EditText currentEditText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(currentEditText, 0);
	}

	/**
	 * All twelve keys share numPadClickListener, which tells them apart by view id. The back key
	 * is a LinearLayout rather than a Button.
	 */
	private void initNumPad() {
		numpad_1 = (Button) findViewById(R.id.btn_one);
		numpad_2 = (Button) findViewById(R.id.btn_two);
		numpad_3 = (Button) findViewById(R.id.btn_three);
		numpad_4 = (Button) findViewById(R.id.btn_four);
		numpad_5 = (Button) findViewById(R.id.btn_five);
		numpad_6 = (Button) findViewById(R.id.btn_six);
		numpad_7 = (Button) findViewById(R.id.btn_seven);
		numpad_8 = (Button) findViewById(R.id.btn_eight);
		numpad_9 = (Button) findViewById(R.id.btn_nine);
		numpad_00 = (Button) findViewById(R.id.btn_doublezero);
		numpad_0 = (Button) findViewById(R.id.btn_zero);
		numpad_back = (LinearLayout) findViewById(R.id.btn_back);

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
	 * Makes each keypad key non-focusable and non-clickable, the back key included.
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
	 * Input is rejected when it would start the amount with "0" or "00", or when it would push the
	 * length past amountLength. For example, "1234567" plus "00" would make 9 digits and is
	 * ignored, while plus "0" makes 8 and is accepted. On success the received display is
	 * refreshed, and getChangeAmount recomputes the change and toggles Continue.
	 */
	private void appendNumber(String numberInput) {
		if (!(((numberInput.equals("0") || numberInput.equals("00")) && cashReceivedAmount
				.length() == 0)
				|| (cashReceivedAmount.length() + numberInput.length()) > amountLength)) {
			this.cashReceivedAmount = this.cashReceivedAmount + numberInput;
			cashReceivedText.setText(Helper.formatNumberToCurrency(
					this.cashReceivedAmount, setting.currency_code));
			cashChangeAmount = getChangeAmount(cashReceivedAmount);
			cashChangeText.setText(Helper.formatNumberToCurrency(
					this.cashChangeAmount, setting.currency_code));
		}
	}

	/**
	 * Removes the last digit. When the amount becomes empty, the change stays "0" and
	 * getChangeAmount is not called, so the Continue button keeps its last state; the continue
	 * listener's empty check covers that case. Otherwise the change is recomputed from the
	 * shortened amount.
	 */
	private void deleteNumber() {
		if (!TextUtils.isEmpty(cashReceivedAmount)) {
			this.cashReceivedAmount = this.cashReceivedAmount.substring(0,
					this.cashReceivedAmount.length() - 1);
			cashChangeAmount = "0";
			if (this.cashReceivedAmount.equals("")) {
				cashReceivedText.setText(Helper.formatNumberToCurrency("0",setting.currency_code));
			} else {
				cashReceivedText.setText(Helper.formatNumberToCurrency(
					this.cashReceivedAmount, setting.currency_code));
				cashChangeAmount = getChangeAmount(cashReceivedAmount);
			} 
			cashChangeText.setText(Helper.formatNumberToCurrency(
					this.cashChangeAmount, setting.currency_code));

		}
	}

	/**
	 * The amount due is totalAmount when tax or tip is enabled, otherwise currentAmount. Both
	 * strings must already be plain digits, because unlike tip no separator is removed here, and a
	 * null or empty value makes Long.parseLong throw NumberFormatException. For example, with
	 * "1500" due, "2000" received returns "500" and shows Continue, while "1000" returns "0"
	 * (clamped) and hides it.
	 */
	private String getChangeAmount(String received_amount_in_cent) {
		String amount_in_cent = currentAmount;
		if(setting.isTaxEnabled() || setting.isTipEnabled()) {
			amount_in_cent = totalAmount;			
		}
		Long amount = Long.parseLong(amount_in_cent);
		Long received_amount = Long.parseLong(received_amount_in_cent);
		Long change_amount = received_amount - amount;
		if (change_amount < 0) {
			change_amount = 0l;
		} 
		String change_amount_in_cent = String.valueOf(change_amount);
		// This compares the unclamped values, so an exact payment gives zero change and still
		// enables Continue.
		if (received_amount >= amount) {
			enableContinueButton(true);
		} else {
			enableContinueButton(false);
		}
		return change_amount_in_cent;
	}

	/**
	 * The order matters: setReferences decides which reference sections are visible before
	 * setFromCardValues copies text into them, and the amounts must be loaded before setTaxTip
	 * reads tip.
	 */
	private void init() {

		if (handler == null) {
			handler = new Handler();
		}

		command = "cash";

		setReferences();
		setFromCardValues();
		setTaxTip();
	}

	/**
	 * Reads the amounts, tax, tip and references from the launching intent. A reference's text is
	 * copied only when its enable value is "1" or "2", matching the sections setReferences made
	 * visible.
	 */
	private void setFromCardValues() {
		currentAmount = this.getIntent().getStringExtra("amount");
		totalAmount = this.getIntent().getStringExtra("total_amount");
		tax = this.getIntent().getStringExtra("tax");
		tip = this.getIntent().getStringExtra("tip");

		String strRef1 = this.getIntent().getStringExtra("ref1");
		String strRef2 = this.getIntent().getStringExtra("ref2");
		String strRef3 = this.getIntent().getStringExtra("ref3");
		String strRef4 = this.getIntent().getStringExtra("ref4");
		if (setting.ref1_enable.equals("1")
				|| setting.ref1_enable.equals("2")) {
			ref1.setText(strRef1);

		}
		if (setting.ref2_enable.equals("1")
				|| setting.ref2_enable.equals("2")) {
			ref2.setText(strRef2);

		}
		if (setting.ref3_enable.equals("1")
				|| setting.ref3_enable.equals("2")) {
			ref3.setText(strRef3);

		}
		if (setting.ref4_enable.equals("1")
				|| setting.ref4_enable.equals("2")) {
			ref4.setText(strRef4);

		}

		Log.d("TranxCashA", "setFromCardValues.currentAmount:" + currentAmount);
		Log.d("TranxCashA", "setFromCardValues.totalAmount:" + totalAmount);
		// The displayed amount follows the same choice as getChangeAmount: total when tax or tip
		// is on, base amount otherwise. A missing value is shown as zero.
		if (!setting.isTaxEnabled() && !setting.isTipEnabled()) {
			if (!TextUtils.isEmpty(currentAmount)) {
				amountDisplayText.setText(Helper.formatNumberToCurrency(
						currentAmount, setting.currency_code));
			} else {
				amountDisplayText.setText(Helper.formatNumberToCurrency("0",setting.currency_code));
			}
		} else {
			if(!TextUtils.isEmpty(totalAmount)) {
				amountDisplayText.setText(Helper.formatNumberToCurrency(
						totalAmount, setting.currency_code));
			} else {
				amountDisplayText.setText(Helper.formatNumberToCurrency("0",setting.currency_code));
			}
		}
		// Only the displays are zeroed here; clearPage is what empties cashReceivedAmount itself.
		cashReceivedText
		.setText(Helper.formatNumberToCurrency("0",setting.currency_code));
		cashChangeText
		.setText(Helper.formatNumberToCurrency("0",setting.currency_code));
		// Registers this activity as the singleton's listener, with null as the second argument.
		paymentController = PaymentController.getInstance();
		paymentController.setListener(this, null);
	}

	public void setActionBarTitleView(TextView mActionBarTitleView) {

		this.mActionBarTitle = mActionBarTitleView;
	}

	public void setPaymentController(PaymentController paymentController) {
		this.paymentController = paymentController;
	}

	public void setPaymentListener(PaymentListener paymentListener) {
		this.paymentListener = paymentListener;
	}

	/**
	 * SOFT_INPUT_ADJUST_PAN makes the keyboard pan the window over the reference fields instead of
	 * resizing the layout. The setting is built before clearPage because clearPage formats with
	 * its currency code.
	 */
	public void initializePage() {
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setting = new Setting(this);
		clearPage();
		currency.setText(setting.currency_code);

	}

	/**
	 * Fields are checked in order 1 to 4. The first visible, required ("2") and empty field gets
	 * focus and the method returns false, so only one field is focused per call. For example, with
	 * ref2 and ref3 both required and blank, ref2 is focused and ref3 is not checked until the
	 * next press.
	 */
	private boolean validateReference() {
		boolean validReference = false;

		if (ref1_section.getVisibility() == View.VISIBLE
				&& setting.ref1_enable.equals("2")
				&& (ref1.getText().toString().equals("") || ref1.getText()
						.toString() == null)) {
			ref1.requestFocus();
		} else if (ref2_section.getVisibility() == View.VISIBLE
				&& setting.ref2_enable.equals("2")
				&& (ref2.getText().toString().equals("") || ref2.getText()
						.toString() == null)) {
			ref2.requestFocus();
		} else if (ref3_section.getVisibility() == View.VISIBLE
				&& setting.ref3_enable.equals("2")
				&& (ref3.getText().toString().equals("") || ref3.getText()
						.toString() == null)) {
			ref3.requestFocus();
		} else if (ref4_section.getVisibility() == View.VISIBLE
				&& setting.ref4_enable.equals("2")
				&& (ref4.getText().toString().equals("") || ref4.getText()
						.toString() == null)) {
			ref4.requestFocus();
		} else {
			validReference = true;
		}
		return validReference;
	}

	// Set Tax and Tip based on Setting
	private void setTaxTip() {
		// The settings are re-read here, so tax enablement and the tax ratio reflect the current
		// stored values even when this runs on re-initialisation.
		setting = new Setting(this);
		Double taxRatio = 0d;
		taxRate = "";
		if (setting.isTaxEnabled()) {
			taxRatio = setting.getTaxRatio();
			taxRate = Helper.formatTrim(taxRatio, setting.currency_code);
		}
		// Separators are stripped from tip before parsing; any other non-digit content would make
		// Long.parseLong throw.
		Long tipAmount = 0l;
		if (!TextUtils.isEmpty(tip)) {
			tipAmount = Long.parseLong(Helper.removeSeparator(tip));
		}
		// There are four cases: tax with a positive tip shows the rate, the word between them and
		// the tip; tax alone shows only the rate; a positive tip alone shows only the tip; neither
		// hides the field and applies the off colour. The tip part depends only on the tip extra,
		// not on whether tip is enabled in the settings.
		if (!TextUtils.isEmpty(taxRate)) {
			payment_taxtip_field.setVisibility(View.VISIBLE);
			payment_tax_section.setBackgroundColor(this.getResources().getColor(
					R.color.tax_field_on));
			including_cashtax.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(tip) && tipAmount > 0l) {
				cashtaxtip_and.setVisibility(View.VISIBLE);
				including_cashtip.setVisibility(View.VISIBLE);
				including_cashtip_currency.setText(setting.currency_code + " ");
				including_cashtip_field_amt.setText(Helper
						.formatNumberToCurrency(tip, setting.currency_code));
			}
			including_cashtax_field_rate.setText(taxRate + "%");
		} else {
			if (!TextUtils.isEmpty(tip) && tipAmount > 0l) {
				payment_taxtip_field.setVisibility(View.VISIBLE);
				payment_tax_section.setBackgroundColor(this.getResources().getColor(
						R.color.tax_field_on));
				including_cashtip.setVisibility(View.VISIBLE);
				including_cashtip_currency.setText(setting.currency_code + " ");
				including_cashtip_field_amt.setText(Helper
						.formatNumberToCurrency(tip, setting.currency_code));
			} else {
				payment_taxtip_field.setVisibility(View.GONE);
				payment_tax_section.setBackgroundColor(this.getResources().getColor(
						R.color.tax_field_off));
			}
		}

	}

	/**
	 * For each reference, enable value "1" (optional) or "2" (required) shows its section with the
	 * configured label and matching hint. Any other value hides the section, which
	 * validateReference then skips because it checks visibility first.
	 */
	private void setReferences() {
		setting = new Setting(this);
		if (setting.ref1_enable.equals("1")
				|| setting.ref1_enable.equals("2")) {
			ref1_section.setVisibility(View.VISIBLE);
			ref1_label.setText(setting.ref1);
			ref1.setHint(setting.ref1_value);
			if (setting.ref1_enable.equals("1")) {
				ref1.setHint(getResources().getString(R.string.optional));
			} else if (setting.ref1_enable.equals("2")) {
				ref1.setHint(getResources().getString(R.string.required));
			}
		} else {
			ref1_section.setVisibility(View.GONE);
		}
		if (setting.ref2_enable.equals("1")
				|| setting.ref2_enable.equals("2")) {
			ref2_section.setVisibility(View.VISIBLE);
			ref2_label.setText(setting.ref2);
			ref2.setHint(setting.ref2_value);
			if (setting.ref2_enable.equals("1")) {
				ref2.setHint(getResources().getString(R.string.optional));
			} else if (setting.ref2_enable.equals("2")) {
				ref2.setHint(getResources().getString(R.string.required));
			}
		} else {
			ref2_section.setVisibility(View.GONE);
		}
		if (setting.ref3_enable.equals("1")
				|| setting.ref3_enable.equals("2")) {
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
		if (setting.ref4_enable.equals("1")
				|| setting.ref4_enable.equals("2")) {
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
	 * Resets the reference fields, both amounts, the received amount and the three displayed
	 * totals. Only setFromCardValues restores currentAmount and totalAmount.
	 */
	private void clearPage() {
		ref1.setText("");
		ref2.setText("");
		ref3.setText("");
		ref4.setText("");

		currentAmount = "";
		totalAmount = "";
		cashReceivedAmount = "";

		this.cashReceivedText
				.setText(Helper.formatNumberToCurrency("0",setting.currency_code));
		this.cashChangeText
				.setText(Helper.formatNumberToCurrency("0",setting.currency_code));
		amountDisplayText
				.setText(Helper.formatNumberToCurrency("0",setting.currency_code));

	}

	/**
	 * Unlike the no-argument form, this only refreshes the setting and the currency label, leaving
	 * the fields and amounts as they are.
	 */
	public void initializePage(Bundle formInitialStateBundle) {
		setting = new Setting(this);
		currency.setText(setting.currency_code);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("onActivityResult requestCode", requestCode + "");
		Log.d("onActivityResult resultCode", resultCode + "");
		// The request code is used as an index into GlobalVariables.RequestCode.values(), so a
		// code outside that array's range throws ArrayIndexOutOfBoundsException.
		switch (GlobalVariables.RequestCode.values()[requestCode]) {
		case result_dialog_intent:
			// On success the page is re-initialised through the handler.
			if (resultCode == RESULT_OK) {
				handler.post(initializeHandler);
			}
			break;
		default:
			break;
		}

	}

	private void showToastText(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * The command set by init is passed to the controller. The success message quotes the text of
	 * the displayed amount due, not the cash received, and it uses the tip variant only when the
	 * parsed tip is above zero.
	 */
	private void processPayment() {
		paymentController.startProcessingCash(command);
		Long tipAmount = 0l;
		if(tip != null && !TextUtils.isEmpty(tip)) {
			tipAmount = Long.parseLong(Helper.removeSeparator(tip));
		}
		String successMessage = "";
		if(tipAmount > 0l) {
			successMessage = String.format(getResources().getString(R.string.cashtip_successful_message),
					(this.setting.currency_code + " " + amountDisplayText.getText().toString()),
					Helper.formatNumberToCurrency(tip, this.setting.currency_code));
		} else {
			successMessage = String.format(getResources().getString(
					R.string.cash_successful_message), (this.setting.currency_code + " " + amountDisplayText.getText().toString()));
		}
		// The listener goes in the positive slot, following the argument order in showDialog
		// below. Tapping that button returns RESULT_OK to the caller and closes the screen.
		Helper.showDialog(TranxCashA.this, 
				getResources().getString(R.string.cash_successful_header),
				successMessage, 
				null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						Intent intentSuccessReturn = new Intent();
						setResult(RESULT_OK, intentSuccessReturn);
						finish(); 
					}
				}, "", "");
	}

	/**
	 * Posted from onActivityResult, so the reset runs on the handler's UI thread after the result
	 * callback has returned.
	 */
	private Runnable initializeHandler = new Runnable() {
		@Override
		public void run() {
			// As in onCreate, init refills the amounts that initializePage clears.
			initializePage();
			init();
		}
	};

	private View.OnClickListener numPadClickListener = new View.OnClickListener() {

		// Each key is routed by view id to appendNumber with its digit string, except the back
		// key, which calls deleteNumber. Ids not listed fall through doing nothing.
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
			case R.id.btn_zero:
				appendNumber("0");
				break;
			case R.id.btn_doublezero:
				appendNumber("00");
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
	 * An empty received amount, or one equal to "0", brings up the enter-amount alert. After that,
	 * a failed reference check shows the required-field error, with the offending field already
	 * focused by validateReference. Only when both checks pass does processPayment run.
	 */
	private View.OnClickListener continueBtnListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (cashReceivedAmount.equals("")
					|| cashReceivedAmount.equals("0")) {
				Helper.showDialog(
						TranxCashA.this,
						getResources().getString(
								R.string.header_enter_amount), 
						getResources().getString(
								R.string.alert_amount_msg));
			} else {
				if(!validateReference()) {
					Helper.showDialog(TranxCashA.this,getResources().getString(
							R.string.error),getResources().getString(
									R.string.error_ref_required_field) );
				} else {
					processPayment();
				}
			}
		}
	};

	/**
	 * This button is shown while the received cash is short, and it only displays the
	 * incorrect-amount alert.
	 */
	private View.OnClickListener enterAmountBtnListener = new View.OnClickListener() {
		public void onClick(View view) {
			Helper.showDialog(TranxCashA.this,"", 
					getResources().getString(R.string.alert_incorrect_amount));
		}
	};

	@Override
	public void onResume() {
		Log.d("Cash", "onResume");
		super.onResume();
	}


	/**
	 * Exactly one of the two buttons is visible at any time: Continue when enabled, the
	 * enter-received-amount button otherwise.
	 */
	private void enableContinueButton(boolean bEnable) {
		if(bEnable) {
			btnContinue.setVisibility(View.VISIBLE);
			btnEnterReceivedAmt.setVisibility(View.GONE);
		} else {
			btnContinue.setVisibility(View.GONE);
			btnEnterReceivedAmt.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The synchronized modifier covers only the building of the Runnable; its body runs later on
	 * the thread it is posted to. If the dialog is already showing, only a non-empty message
	 * replaces its body text. Otherwise a full-screen, non-cancelable, untitled dialog is built
	 * with the blinking body, and the body is hidden when the message is empty.
	 */
	private synchronized Runnable showDialogMessage(final String msg) {
		return new Runnable() {
			public void run() {
				if (!isFinishing()) {
					if (processingDialog != null && processingDialog.isShowing()) {
						if (!TextUtils.isEmpty(msg)) {
							processingDialog.findViewById(R.id.bodyMessage)
							.setVisibility(View.VISIBLE);
							((TextView) processingDialog.findViewById(R.id.bodyMessage))
							.setText(msg);
						}
					} else {
						processingDialog = new Dialog(TranxCashA.this,
								android.R.style.Theme_Light);
						processingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						processingDialog.setContentView(R.layout.initialize);
						animate(processingDialog);
						if (!TextUtils.isEmpty(msg)) {
							((TextView) processingDialog.findViewById(R.id.bodyMessage))
							.setText(msg);
						} else {
							processingDialog.findViewById(R.id.bodyMessage)
							.setVisibility(View.GONE);
						}
						processingDialog.setCancelable(false);
						processingDialog.show();
					}
				}
			}
		};
	}

	/**
	 * Attaches the blink animation to the dialog's body text view before the dialog is shown.
	 */
	private void animate(Dialog dialog) {

		TextView bodyMessage = ((TextView) dialog.findViewById(R.id.bodyMessage));
		Animation fadeIn = AnimationUtils.loadAnimation(this,
				R.anim.blink);
		bodyMessage.setAnimation(fadeIn);
	}

	private Runnable showErrorMsg(final String header, final String msg) {
		return new Runnable() {
			public void run() {
				Helper.showDialog(TranxCashA.this, header, msg);
			}
		};
	}

	/**
	 * The home/up item finishes without calling setResult, so the caller receives Android's
	 * default RESULT_CANCELED.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public String getInitialAmount() {
		Log.d("TranxCashA", String.format("getInitialAmount %s %s", currentAmount, tax));
		return Helper.processTotalAmount(currentAmount, "", tax);
	}

	@Override
	public String getAmount() {
		Log.d("TranxCashA", String.format("getAmount %s %s %s", currentAmount, tip, tax));
		return Helper.processTotalAmount(currentAmount, tip, tax);
	}

	@Override
	public String getTip() {
		return tip;
	}

	@Override
	public String getTax() {
		return tax;
	}

	@Override
	public String getTaxRate() {
		return taxRate;
	}

	@Override
	public void showTransactionDialog(HashMap<String, String> result) {
	}

	@Override
	public void showAIDList(ArrayList<String> list) {

	}

	@Override
	public void readerConnected(boolean isConnected) {

	}

	@Override
	public void showReaderError() {

	}

	/**
	 * Delivered through handler, so the alert is shown on the UI thread even when the controller
	 * calls from elsewhere.
	 */
	@Override
	public void showMsg(String header, String msg) {
		handler.post(showErrorMsg(header, msg));
	}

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

	@Override
	public History getCurrentHistory() {
		return currentHistory;
	}

	/**
	 * Both showDialog overloads wrap Helper.showDialog in runOnUiThread, so the controller may
	 * call them from any thread.
	 */
	@Override
	public void showDialog(final String title, final String message,
			final DialogInterface.OnClickListener negative,
			final DialogInterface.OnClickListener positive,
			final String negativeLabel, final String positiveLabel) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Helper.showDialog(TranxCashA.this, title, message, negative,
						positive, negativeLabel, positiveLabel);
			}

		});
	}

	@Override
	public void showDialog(final String title, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Helper.showDialog(TranxCashA.this, title, message);
			}

		});
	}

	@Override
	public void showCloseDialog(final String title, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Helper.showCustomCloseAppDialog(TranxCashA.this, title, message);

			}

		});
	}

	/**
	 * The dialog is dismissed but processingDialog is kept. isProcessingShowing then reports false,
	 * and the next showDialogMessage builds a fresh dialog.
	 */
	@Override
	public void dismissDialog() {
		Log.d("TranxCard", "dismissDialog");
		if (this != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (processingDialog != null) {
						processingDialog.dismiss();
					}
				}

			});
		}
	}

	@Override
	public void showBatteryLevel(int batteryLevel) {

	}

	@Override
	public void onRequestPinEntry() {

	}

	@Override
	public void onRequestSignature(HashMap<String, String> data) {

	}

	@Override
	public void showBluetooth() {
	}

	@Override
	public void showReaderSyncFail() {

	}

	/**
	 * Posts the Runnable built by showDialogMessage, which either updates the open processing
	 * dialog or creates a new one.
	 */
	@Override
	public void showMessageOnDialog(String msg) {
		handler.post(showDialogMessage(msg));
	}

	/**
	 * This screen supplies no merchant identifiers, so each of these four getters returns an empty
	 * string.
	 */
	@Override
	public String getMerchantAcctID() {
		return "";
	}

	@Override
	public String getMerchantSubID() {
		return "";
	}

	@Override
	public String getMerchantPIN() {
		return "";
	}

	@Override
	public String getCurrentMerchantLocalId() {
		return "";
	}

	@Override
	public boolean isProcessingShowing() {
		return processingDialog != null && processingDialog.isShowing();
	}

}
