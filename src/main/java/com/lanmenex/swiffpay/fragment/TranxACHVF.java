/*
 * Collects an ACH payment: an amount typed on an on-screen keypad as a string of cents, the three
 * ACH account fields, and up to four reference fields that Setting configures. Continue checks
 * these inputs in a fixed order, then opens either the tips activity or the receipt activity. When
 * that activity returns OK, onActivityResult gives the recipient and signature to
 * PaymentController and starts ACH processing. The PaymentListener methods supply amount, tax,
 * tip, references and merchant data, and show dialogs. showTransactionDialog opens the result
 * screen, whose OK result resets the page. initializePage must run after onCreateView, because it
 * builds the setting that most other methods read.
 */
package com.lanmenex.swiffpay.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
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
import com.lanmenex.swiffpay.activity.PaymentReceiptA;
import com.lanmenex.swiffpay.activity.SendingReceiptActivity;
import com.lanmenex.swiffpay.activity.TranxTipsA;
import com.lanmenex.swiffpay.device.PaymentController;
import com.lanmenex.swiffpay.listener.FragmentListener;
import com.lanmenex.swiffpay.listener.PaymentListener;
import com.lanmenex.swiffpay.model.History;
import com.lanmenex.swiffpay.model.Interapp;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.GlobalVariables;
import com.lanmenex.swiffpay.utils.Helper;
import com.velsafen.sdk.VelsafenInterface;

import java.util.ArrayList;
import java.util.HashMap;

public class TranxACHVF extends Fragment implements PaymentListener {

	private Spinner merchantName;
	
	private TextView mActionBarTitle;
	private Button btnContinue;
	private Button btnProvideACHDetails;
	/**
	 * Holds a battery value as a plain int field.
	 */
	private int battery_value;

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
	private CountDownTimer timer;
	/**
	 * Set to "pay" by init. showTransactionDialog sends it as the result screen's "type" and falls
	 * back to "pay" when it is blank.
	 */
	private String command = "";
	private TextView battery_percentage;
	private Setting setting;
	History currentHistory;
	private Dialog processingDialog;
	private Handler handler;
	/**
	 * Decimal tax text that Helper.formatNumberWithDecimal builds from tax_amount_in_cent. The
	 * page launchers, getAmount and getTax rebuild it before use, so a stale value is not read.
	 */
	private String tax = "";
	private String pin;
	public Interapp interapp;
	private History inter_app_history;
	private Animation slideDown;
	private LinearLayout payment_tax_section;
	private LinearLayout payment_tax_field;
	private TextView including_tax_field_rate;
	private TextView totalAmountCurrency;
	private TextView currency;
	private TextView amountDisplayText;
	private TextView amountWithTaxDisplayText;

	private ImageView battery_icon;
	private TextView battery_message;
	private LinearLayout battery_status;

	FragmentListener fragmentListener;
	PaymentListener paymentListener;
	
	// controller
	PaymentController paymentController;
	
	// ACH
	private LinearLayout ach_section;
	private EditText ach_acctname;
	private EditText ach_acct_number;
	private EditText ach_aba;
	private EditText ref1; // reference field section
	private EditText ref2; // reference field section
	private EditText ref3; // reference field section
	private EditText ref4; // reference field section

	private TextView ref1_label;
	private TextView ref2_label;
	private TextView ref3_label;
	private TextView ref4_label;

	private LinearLayout ref1_section;
	private LinearLayout ref2_section;
	private LinearLayout ref3_section;
	private LinearLayout ref4_section;
	
	/**
	 * Each flag is true only while its ACH field holds non-blank trimmed text. The text watchers
	 * refresh them, and enableContinueButton needs all three to show Continue.
	 */
	private boolean bHasACHAccountName;
	private boolean bHasACHAccountNumber;
	private boolean bHasACHABA;
	
	String sAmount;

	/**
	 * Keypad digits read as cents; getTotalAmount parses them as a long, and showTipsPage sends
	 * them as "amount_in_cent". An empty string means no amount, which Continue refuses.
	 */
	private String currentAmount = "";
	/**
	 * currentAmount plus tax, in cents. It is only recomputed while tax is enabled, and
	 * deleteNumber sets it to "0" before recomputing.
	 */
	private String totalAmount = "";

	/**
	 * Written only by getTotalAmount while tax is enabled; clearPage empties it. getTax and
	 * getAmount format it into the tax text.
	 */
	private String tax_amount_in_cent = "";

	/**
	 * Filled from the tips activity's "tip" extra when tips are enabled; clearPage empties it.
	 */
	private String tip = "";
	/**
	 * Formatted rate text from setTax. It is shown with a "%" suffix and sent to the result screen
	 * as "tax_rate".
	 */
	private String taxRate = "";


	/**
	 * Binds every view in the layout and attaches the keypad, focus and text listeners. The three
	 * ACH flags are reset before the first enableContinueButton call, so a fresh view shows the
	 * missing-details button instead of Continue. The setting these listeners read is only built
	 * later, by initializePage.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.cardview, container, false);
		btnContinue = (Button) rootView.findViewById(R.id.reader_continue);
		btnProvideACHDetails = (Button) rootView.findViewById(R.id.reader_none);
		amountDisplayText = (TextView) rootView.findViewById(R.id.total_amount);
		currency = (TextView) rootView.findViewById(R.id.currency);

		payment_tax_section = (LinearLayout) rootView.findViewById(R.id.payment_tax_section);
		payment_tax_field = (LinearLayout) rootView.findViewById(R.id.payment_tax_field);
		including_tax_field_rate = (TextView) rootView.findViewById(R.id.including_tax_field_rate);
		totalAmountCurrency = (TextView) rootView.findViewById(R.id.total_amount_currency);
		amountWithTaxDisplayText = (TextView) rootView.findViewById(R.id.total_with_tax_amount);
		

		merchantName = (Spinner) rootView.findViewById(R.id.manual_merchant_name);
		
		// ACH
		ach_section = (LinearLayout) rootView.findViewById(R.id.ach_section);
		
		// The ACH section is forced visible, so this fragment always shows the account inputs.
		ach_section.setVisibility(View.VISIBLE);
		
		ach_acctname= (EditText) rootView.findViewById(R.id.ach_acctname);
		ach_acct_number= (EditText) rootView.findViewById(R.id.ach_acct_number);
		ach_aba= (EditText) rootView.findViewById(R.id.ach_aba);
		
		ref1 = (EditText) rootView.findViewById(R.id.ref_1); // reference field
																// section
		ref2 = (EditText) rootView.findViewById(R.id.ref_2); // reference field
																// section
		ref3 = (EditText) rootView.findViewById(R.id.ref_3); // reference field
																// section
		ref4 = (EditText) rootView.findViewById(R.id.ref_4); // reference field
																// section

		ref1_label = (TextView) rootView.findViewById(R.id.ref1_label);
		ref2_label = (TextView) rootView.findViewById(R.id.ref2_label);
		ref3_label = (TextView) rootView.findViewById(R.id.ref3_label);
		ref4_label = (TextView) rootView.findViewById(R.id.ref4_label);

		ref1_section = (LinearLayout) rootView.findViewById(R.id.ref1_section);
		ref2_section = (LinearLayout) rootView.findViewById(R.id.ref2_section);
		ref3_section = (LinearLayout) rootView.findViewById(R.id.ref3_section);
		ref4_section = (LinearLayout) rootView.findViewById(R.id.ref4_section);
		

		initNumPad(rootView);

		amountDisplayText = (TextView) rootView.findViewById(R.id.total_amount);

		slideDown = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slidebardown);

		battery_status = (LinearLayout) rootView
				.findViewById(R.id.reader_status_bg);
		battery_message = (TextView) rootView.findViewById(R.id.battery_message);
		battery_icon = (ImageView) rootView.findViewById(R.id.battery_logo);
		battery_percentage = (TextView) rootView.findViewById(R.id.battery_percentage);

		// Reset before enableContinueButton below so the first layout pass hides Continue.
		bHasACHAccountName = false; // 1st time OnView is loaded, false
		bHasACHAccountNumber = false; // 1st time OnView is loaded, false
		bHasACHABA = false;
		
		enableContinueButton();
		
		amountDisplayText.setOnClickListener(amountClickListener);

		/*** ACH ***/
		ach_acctname.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// The text is trimmed before the check, so input made only of spaces counts as
				// empty and keeps Continue hidden.
				String sValue = s.toString().trim();

				if (!TextUtils.isEmpty(sValue)) {
					bHasACHAccountName = true;
				} else {
					bHasACHAccountName = false;
				}
				
				enableContinueButton();
				
				
			}

		});

		ach_acctname.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The hint is cleared while the field has focus and restored from resources when
				// focus leaves. The soft keyboard is shown or hidden to match.
				if (hasFocus) {
					((EditText) v).setHint("");
					showKeyboard((EditText) v);
				} else {
					((EditText) v).setHint(getResources().getString(R.string.ach_acctname_hint));
					hideKeyboard((EditText) v);
				}

			}

		});

		ach_acct_number.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Same trimmed non-empty rule as the account name, feeding bHasACHAccountNumber.
				String sValue = s.toString().trim();

				if (!TextUtils.isEmpty(sValue)) {
					bHasACHAccountNumber = true;
				} else {
					bHasACHAccountNumber = false;
				}

				enableContinueButton();
				
			}

		});

		ach_acct_number.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((EditText) v).setHint("");
					showKeyboard((EditText) v);
				} else {
					((EditText) v).setHint(getResources().getString(R.string.ach_acctnum_hint));
					hideKeyboard((EditText) v);
				}

			}

		});
		
		ach_aba.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Only non-emptiness is tracked here; the nine-character minimum for the ABA field
				// is checked later, when Continue is pressed.
				String sValue = s.toString().trim();

				if (!TextUtils.isEmpty(sValue)) {
					bHasACHABA = true;
				} else {
					bHasACHABA = false;
				}

				enableContinueButton();
				
			}

		});

		ach_aba.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((EditText) v).setHint("");
					showKeyboard((EditText) v);
				} else {
					((EditText) v).setHint(getResources().getString(R.string.ach_aba_hint));
					hideKeyboard((EditText) v);
				}

			}

		});

		//
		// ref1
		//
		ref1.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// Focus loss restores the hint from setting.ref1_enable: "1" gives optional and
				// "2" gives required. Any other value leaves the hint empty. setting must already
				// be built by initializePage when this runs.
				Log.d("hasFocus", String.valueOf(hasFocus));

				if (hasFocus) {
					ref1.setHint("");
					showKeyboard(ref1);
				} else {
					if (setting.ref1_enable.equals("1")) {
						ref1.setHint(getResources().getString(R.string.optional));
					} else if (setting.ref1_enable.equals("2")) {
						ref1.setHint(getResources().getString(R.string.required));
					}
					hideKeyboard(ref1);
				}

			}

		});

		//
		// ref2
		//
		ref2.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("hasFocus", String.valueOf(hasFocus));

				if (hasFocus) {
					ref2.setHint("");
					showKeyboard(ref2);
				} else {
					// Same hint rule as ref1, read from setting.ref2_enable.
					if (setting.ref2_enable.equals("1")) {
						ref2.setHint(getResources().getString(R.string.optional));
					} else if (setting.ref2_enable.equals("2")) {
						ref2.setHint(getResources().getString(R.string.required));
					}
					hideKeyboard(ref2);
				}

			}

		});

		//
		// ref3
		//
		ref3.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("hasFocus", String.valueOf(hasFocus));
				if (hasFocus) {
					ref3.setHint("");
					showKeyboard(ref3);
				} else {
					// Same hint rule as ref1, read from setting.ref3_enable.
					if (setting.ref3_enable.equals("1")) {
						ref3.setHint(getResources().getString(R.string.optional));
					} else if (setting.ref3_enable.equals("2")) {
						ref3.setHint(getResources().getString(R.string.required));
					}
					hideKeyboard(ref3);
				}

			}

		});

		//
		// ref4
		//
		ref4.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("hasFocus", String.valueOf(hasFocus));
				if (hasFocus) {
					ref4.setHint("");
					showKeyboard(ref4);
				} else {
					// Same hint rule as ref1, read from setting.ref4_enable.
					if (setting.ref4_enable.equals("1")) {
						ref4.setHint(getResources().getString(R.string.optional));
					} else if (setting.ref4_enable.equals("2")) {
						ref4.setHint(getResources().getString(R.string.required));
					}
					hideKeyboard(ref4);
				}

			}

		});
		
		// The host activity must implement FragmentListener; otherwise this cast throws
		// ClassCastException while the view is being created.
		fragmentListener = (FragmentListener) getActivity();

		/** Set fragment button click listener **/
		btnContinue.setOnClickListener(continueBtnListener);
		btnProvideACHDetails.setOnClickListener(provideACHDetailsBtnListener);
		
	
		// Runs last, so the ACH details button already exists when its text is set, and the
		// handler exists before any dialog message is posted.
		init();

		return rootView;
	}

	/**
	 * The window token comes from the given field, so it must be attached to a window for the
	 * keyboard to close.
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
	 * Turns off focus and clicks on every keypad key, which stops further amount entry.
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
	 * Maps each key id to the digits it appends, or to one-character deletion for the back key;
	 * the "00" key appends two characters at once.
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

			}

		}
	};
	
	/**
	 * Upper bound on the length of currentAmount. appendNumber checks the combined length, so with
	 * a hypothetical limit of 7 and six digits entered, "0" still fits but "00" (6 + 2 > 7) is
	 * refused.
	 */
	private int amountLength = GlobalVariables.MAXLENGTH_WITHDECIMAL;
	/**
	 * Tapping the amount clears focus from all seven text fields. Each field's focus listener then
	 * restores its hint and hides the keyboard.
	 */
	private View.OnClickListener  amountClickListener= new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {

			ach_acctname.clearFocus();
			ach_acct_number.clearFocus();
			ach_aba.clearFocus();
			
			ref1.clearFocus();
			ref2.clearFocus();
			ref3.clearFocus();
			ref4.clearFocus();
		}
	};
	
	private void appendNumber(String numberInput) {

		// no leading zeros
		if ((numberInput.equals("0") || numberInput.equals("00"))
				&& this.currentAmount.length() == 0) {
			return;
		}

		if (this.currentAmount.length() + numberInput.length() <= amountLength) {
			this.currentAmount += numberInput;
			// The display is refreshed only when the digit was accepted; an over-length press
			// changes nothing on screen.
			amountDisplayText.setText((Helper.formatNumberToCurrency(this.currentAmount, setting.currency_code)));
	
			// With tax enabled, each key press also recomputes totalAmount and tax_amount_in_cent
			// through getTotalAmount.
			if (setting.isTaxEnabled()) {
				totalAmount = getTotalAmount(this.currentAmount);
				amountWithTaxDisplayText.setText(Helper.formatNumberToCurrency(totalAmount, setting.currency_code));
			}
		}

	}
	
	/**
	 * Drops the last digit, for example "125" becomes "12". Deleting from an empty amount does
	 * nothing. When the last digit goes, both displays show zero, because totalAmount stays "0"
	 * instead of being recomputed.
	 */
	private void deleteNumber() {
		if (!TextUtils.isEmpty(currentAmount)) {
			currentAmount = currentAmount.substring(0, currentAmount.length() - 1);
			totalAmount = "0";
			
			if (currentAmount.equals("")) {
				amountDisplayText.setText(Helper.formatNumberToCurrency("0", setting.currency_code));
			} else {
				amountDisplayText.setText(Helper.formatNumberToCurrency(currentAmount, setting.currency_code));
				
				if (setting.isTaxEnabled()) {
					totalAmount = getTotalAmount(currentAmount);
				}
			}
			if (setting.isTaxEnabled()) {
				amountWithTaxDisplayText.setText(Helper.formatNumberToCurrency(totalAmount, setting.currency_code));
			}
		}

	}
	
	/**
	 * Returns the cent string unchanged when tax is off. Otherwise it adds
	 * Helper.computeTaxInLong's tax to the parsed amount; for example, "1000" with a computed tax
	 * of 80 gives "1080". As a side effect it stores that tax in tax_amount_in_cent. The input
	 * must be a non-empty digit string, or parseLong throws.
	 */
	private String getTotalAmount(String amount_in_cent){
		String totalamount_in_cent = amount_in_cent;
		
		if(setting.isTaxEnabled()){
			Long amount = Long.parseLong(amount_in_cent);
			Long taxAmount = Helper.computeTaxInLong(amount_in_cent, setting.getTaxRatioRate());
			tax_amount_in_cent = String.valueOf(taxAmount);
			totalamount_in_cent = String.valueOf(amount + taxAmount);
		}
		return totalamount_in_cent;
	}
	
	private void init() {

		btnProvideACHDetails.setText(getResources().getString(R.string.no_ach_details));
		// The handler is created only once, so handlers posted earlier stay valid. A no-argument
		// Handler binds to the calling thread's looper, here the one running onCreateView.
		if (handler == null) {
			handler = new Handler();
		}

		command = "pay";

		// The shared controller instance is used by default; setPaymentController can replace it
		// later.
		paymentController = PaymentController.getInstance();

	}

	public void initMerchantList(){
		Helper.initializeMerchantList(this.getActivity(), merchantName, true);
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
	 * Resets the page for a new payment. The setting is built before clearPage, which reads its
	 * currency code. mActionBarTitle must already have been given through setActionBarTitleView.
	 * setTax and setReferences each build their own Setting again.
	 */
	public void initializePage() {

		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		setting = new Setting(getActivity());

		clearPage();

		currency.setText(setting.currency_code);
		totalAmountCurrency.setText(setting.currency_code+" ");

		mActionBarTitle.setText(getActivity().getResources().getString(R.string.ach_menu));
		initMerchantList();
		setTax();
		setReferences();
	}

	/**
	 * Checks reference fields 1 to 4 in order and focuses the first visible, required ("2") field
	 * whose text is empty, returning false. For example, an empty optional ref1 and an empty
	 * required ref2 focus ref2. Only one field is focused per call, and true means no required
	 * field is empty.
	 */
	private boolean validateReference() {
		boolean isvalid = false;

		if ((ref1_section.getVisibility() == View.VISIBLE)
				&& setting.ref1_enable.equals("2")
				&& (ref1.getText().toString().equals("") || ref1.getText()
						.toString() == null)) {
			ref1.requestFocus();
		} else if ((ref2_section.getVisibility() == View.VISIBLE)
				&& setting.ref2_enable.equals("2")
				&& (ref2.getText().toString().equals("") || ref2.getText()
						.toString() == null)) {
			ref2.requestFocus();
		} else if ((ref3_section.getVisibility() == View.VISIBLE)
				&& setting.ref3_enable.equals("2")
				&& (ref3.getText().toString().equals("") || ref3.getText()
						.toString() == null)) {
			ref3.requestFocus();
		} else if ((ref4_section.getVisibility() == View.VISIBLE)
				&& setting.ref4_enable.equals("2")
				&& (ref4.getText().toString().equals("") || ref4.getText()
						.toString() == null)) {
			ref4.requestFocus();
		} else {
			isvalid = true;
		}

		return isvalid;
	}

	/**
	 * A tax-enabled setting shows the tax row on the "on" background colour and fills the rate
	 * label. Otherwise the row is hidden, the "off" colour is used and the label is blanked.
	 */
	private void setTax() {

		setting = new Setting(getActivity());
		
		if(setting.isTaxEnabled()){
			payment_tax_field.setVisibility(View.VISIBLE);
			payment_tax_section.setBackgroundColor(getResources().getColor(R.color.tax_field_on));
			
			// The ratio is turned into text and back into a Double so that Helper.formatTrim, with
			// the currency code, produces the rate shown before the "%".
			Double taxAmount = Double.parseDouble(String.valueOf(setting.getTaxRatio()));
		
			taxRate = Helper.formatTrim((taxAmount), setting.currency_code);
			
			including_tax_field_rate.setText(taxRate+"%");	
		} else {
			payment_tax_field.setVisibility(View.GONE);
			payment_tax_section.setBackgroundColor(getResources().getColor(R.color.tax_field_off));
			including_tax_field_rate.setText("");
		}

	}
	
	/**
	 * For each reference, an enable value of "1" or "2" shows the section with its label from the
	 * setting, and "1" or "2" picks the optional or required hint. Any other value hides the
	 * section, and validateReference then skips it.
	 */
	private void setReferences() {
		setting = new Setting(getActivity());

		// reference 1 field
		if (setting.ref1_enable.equals("1") || setting.ref1_enable.equals("2")) {

			ref1_section.setVisibility(View.VISIBLE);

			ref1_label.setText(setting.ref1);
			ref1.setHint(setting.ref1_value);

			if (setting.ref1_enable.equals("1")) {
				ref1.setHint(getActivity().getResources().getString(R.string.optional));
			} else if (setting.ref1_enable.equals("2")) {
				ref1.setHint(getActivity().getResources().getString(R.string.required));
			}

		} else {
			ref1_section.setVisibility(View.GONE);
		}

		// reference 2 field
		if (setting.ref2_enable.equals("1") || setting.ref2_enable.equals("2")) {

			ref2_section.setVisibility(View.VISIBLE);

			ref2_label.setText(setting.ref2);
			ref2.setHint(setting.ref2_value);

			if (setting.ref2_enable.equals("1")) {
				ref2.setHint(getActivity().getResources().getString(R.string.optional));
			} else if (setting.ref2_enable.equals("2")) {
				ref2.setHint(getActivity().getResources().getString(R.string.required));
			}

		} else {
			ref2_section.setVisibility(View.GONE);
		}

		// reference 3 field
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

		// reference 4 field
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
	 * Empties every input and amount field and selects the first merchant. Setting the field text
	 * to "" also fires the ACH text watchers, which clear the three flags and hide Continue.
	 */
	private void clearPage() {
		
		merchantName.setSelection(0);
		ach_acctname.setText("");
		ach_acct_number.setText("");
		ach_aba.setText("");
		
		ref1.setText("");
		ref2.setText("");
		ref3.setText("");
		ref4.setText("");

		currentAmount = "";
		totalAmount = "";
		tax_amount_in_cent = "";
		tax = "";
		tip = "";

		amountDisplayText.setText(Helper.formatNumberToCurrency("0", setting.currency_code));
		amountWithTaxDisplayText.setText(Helper.formatNumberToCurrency("0", setting.currency_code));

	}
	 
	/**
	 * Refreshes the setting and currency labels only. It keeps the typed amount and fields, unlike
	 * initializePage().
	 */
	public void initializePage(Bundle bundle) {
		setting = new Setting(getActivity());
		
		currency.setText(setting.currency_code);
		totalAmountCurrency.setText(setting.currency_code+" ");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.d("onActivityResult requestCode", String.valueOf(requestCode));
		Log.d("onActivityResult resultCode",String.valueOf(resultCode));

		// Request codes are ordinals of GlobalVariables.RequestCode set at startActivityForResult,
		// so they index straight back into values(). A code outside that range would throw.
		switch (GlobalVariables.RequestCode.values()[requestCode]) {

		case result_dialog_intent:
			if (resultCode == Activity.RESULT_OK) {
				// Posting initializeHandler resets the page once the result screen returns OK,
				// ready for the next payment.
				handler.post(initializeHandler);
			}
			break;
		case receipt_dialog_intent:
		// Tips and receipt results are handled the same way; either one carries the signature and
		// the customer's email or mobile.
		case tips_dialog_intent:

			if (resultCode == Activity.RESULT_OK) {

				String signature = data.getStringExtra("signature");
				String email = data.getStringExtra("customer_email");
				String sms = data.getStringExtra("mobile");

				// A charge slip is sent when an email or a mobile number came back; neither
				// gives false.
				if (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(sms)) {
					paymentController.setSendChargeSlip(true);
				} else {
					paymentController.setSendChargeSlip(false);
				}

				paymentController.setRecipient(email, sms);
				paymentController.setSignature(signature);

				// The tip extra is only read when tips are enabled, so with tips off the tip
				// cleared by clearPage stays in place.
				if (setting.isTipEnabled()) {
					tip = data.getStringExtra("tip");
				}
				
				// The processing dialog is posted before the ACH request starts, so it is queued
				// on the handler first.
				showMessageOnDialog(getResources().getString(R.string.msg_processing));
				processPayment();
			}
			break;
		default:
			break;
		}

	}
	
	/**
	 * Checks run in this order: an amount is entered, required references are filled, and the ACH
	 * name, number and ABA are non-blank after trimming. The ABA must also be at least nine
	 * characters, so "12345678" is refused. Each failure shows one dialog and focuses the
	 * offending field. Passing all checks opens the tips page when tips are enabled, and otherwise
	 * the receipt page.
	 */
	private View.OnClickListener continueBtnListener= new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			if (currentAmount.equals("")) {

				Helper.showDialog(getActivity(), getActivity().getResources()
						.getString(R.string.header_enter_amount),
						getActivity().getResources().getString(
								R.string.alert_amount_msg));

			} else {

				if (validateReference()) {
					
					// validate ACH Account Name
					if (TextUtils.isEmpty(ach_acctname.getText().toString().trim())) {
						bHasACHAccountName = false;
						Helper.showDialog(getActivity(), "",
								getActivity().getResources().getString(
								R.string.error_no_ach_acctname_msg));
						ach_acctname.requestFocus();
						
					} else if (TextUtils.isEmpty(ach_acct_number.getText().toString().trim())) {
						
						// validate check number
						bHasACHAccountNumber = false;
						Helper.showDialog(getActivity(), "",
								getActivity().getResources().getString(
								R.string.error_no_ach_checknumber_msg));
						ach_acct_number.requestFocus();
					} else {
						
						// validate ABA number 
						String ABA = ach_aba.getText().toString().trim();
						if (TextUtils.isEmpty(ABA)) {
							bHasACHABA = false;
							Helper.showDialog(getActivity(), "",
									getActivity().getResources().getString(
									R.string.error_no_ach_abanumber_msg));
							ach_aba.requestFocus();
						} else if (ABA.length() < 9) {
							bHasACHABA = false;
							Helper.showDialog(getActivity(), "",
									getActivity().getResources().getString(
									R.string.error_invalid_ach_abanumber_msg));
							ach_aba.requestFocus();
						} else {

							if (setting.isTipEnabled()) {
								showTipsPage();
							} else {
								showSendReceiptPage();
							}
							
						}
						
					} // End Validate Check Number
						
				} else {

					Helper.showDialog(getActivity(), getActivity().getResources()
							.getString(R.string.error),
							getActivity().getResources().getString(
									R.string.error_ref_required_field));

				}
			}

		}
	};
	
	/**
	 * Dialog button handler that asks the host activity to switch to fragment index 5.
	 */
	private DialogInterface.OnClickListener settingsBtnClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			fragmentListener.selectFragment(5);

		};

	};
	
	/**
	 * Wrapped as a Runnable so onActivityResult can post the page reset through the handler.
	 */
	private Runnable initializeHandler = new Runnable() {

		@Override
		public void run() {
			initializePage();
		}
	};
	
	/**
	 * This button is only visible while at least one ACH flag is false, so tapping it shows the
	 * message that ACH details are missing.
	 */
	private View.OnClickListener provideACHDetailsBtnListener= new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			
			if (!bHasACHAccountName || !bHasACHAccountNumber || !bHasACHABA) {
				
				Helper.showDialog(getActivity(), getResources()
						.getString(R.string.no_ach_details),
						getResources().getString(R.string.no_ach_details_msg));
				
			} 
			
		}
	};
	
	private void showToastText(String message) {

		Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
		toast.show();

	}

	/**
	 * Passes the three ACH fields as typed, with the fixed command "pay". Recipient and signature
	 * must already be set on the controller, as onActivityResult does just before.
	 */
	private void processPayment() {
		String acctName = ach_acctname.getText().toString();
		String acctNum = ach_acct_number.getText().toString();
		String acctABA = ach_aba.getText().toString();
		
		paymentController.startProcessingACH("pay", acctName, acctNum, acctABA);
	}

	/**
	 * With tax on, the tips activity receives the taxed total as "amount_in_cent" and the pre-tax
	 * amount as "initial_amount_in_cent". With tax off, only the typed amount is sent. Its result
	 * comes back under tips_dialog_intent.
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
		i.putExtra("header_text", getResources().getString(R.string.ach_menu));
		i.putExtra("card_type", "ach");
		startActivityForResult(i, GlobalVariables.RequestCode.tips_dialog_intent.ordinal());

	}

	/**
	 * Sends the amount as formatted currency text, the taxed total when tax is on. It asks for a
	 * signature screen and an action bar, and its result comes back under receipt_dialog_intent.
	 */
	public void showSendReceiptPage() {

		Intent i = new Intent(getActivity(), SendingReceiptActivity.class);

		if (setting.isTaxEnabled()) {
			tax = Helper.formatNumberWithDecimal(tax_amount_in_cent);

			i.putExtra("amount", Helper.formatNumberToCurrency(
					totalAmount, setting.currency_code));

		} else {
			i.putExtra("amount", Helper.formatNumberToCurrency(
					currentAmount, setting.currency_code));

		}

		i.putExtra("show_actionbar", true);
		i.putExtra("show_signature", true);
		i.putExtra("type", "ach");
		i.putExtra("card_type", "ach");
		startActivityForResult(i, GlobalVariables.RequestCode.receipt_dialog_intent.ordinal());

	}

	/**
	 * The amount with an empty tip and tax, as combined by Helper.processTotalAmount.
	 */
	@Override
	public String getInitialAmount() {

		return Helper.processTotalAmount(currentAmount, "", "");
	}

	@Override
	public String getAmount() {

		// Tax text is rebuilt from tax_amount_in_cent before it is combined with the typed amount
		// and the tip.
		tax = Helper.formatNumberWithDecimal(tax_amount_in_cent);
		
		return Helper.processTotalAmount(currentAmount, tip, tax);

	}

	@Override
	public String getTip() {

		return tip;

	}

	@Override
	public String getTax() {

		tax = Helper.formatNumberWithDecimal(
				tax_amount_in_cent);
		
		return tax;

	}
	
	@Override
	public String getTaxRate() {

		return taxRate;

	}

	/**
	 * Builds the result screen from the result map. A null map yields only a connection error
	 * message. A map with "transaction_response_code" copies every present field. A map without
	 * that code yields the server's message, or a generic error. Inter-app contact extras are
	 * added for any non-null map. The screen is opened under result_dialog_intent, so an OK return
	 * resets this page.
	 */
	@Override
	public void showTransactionDialog(HashMap<String, String> result) {

		setting = new Setting(getActivity());
		
		Intent intent = new Intent(getActivity(), PaymentReceiptA.class);
		
		if (result == null) {
			intent.putExtra("reason_msg", getResources().getString(R.string.error_connecting_server));

		} else {
			
			if (result.containsKey("transaction_response_code")) {

				if(!TextUtils.isEmpty(command)){
					intent.putExtra("type", command);
				}else{
					intent.putExtra("type", "pay");
				}
				
				intent.putExtra("transaction_resp_code", result.get("transaction_response_code"));
				Log.d("TVA", result.get("transaction_response_code"));

				intent.putExtra("date", Helper.getCurrentDeviceTime());

				if (result.containsKey("transaction_message")) {
					intent.putExtra("reason_msg", result.get("transaction_message"));
				} 

				if (result.containsKey("cc_name")) {
					intent.putExtra("name", result.get("cc_name"));
				}

				if (result.containsKey("cc_number")) {
					intent.putExtra("ccnum", result.get("cc_number"));
				}

				if (result.containsKey("amount") && result.containsKey("currency")) {
					intent.putExtra("currency", result.get("currency"));
					intent.putExtra("amount", Helper.formatNumberToCurrencyDisplay(result.get("amount"), setting.currency_code, true));
				}

				if (result.containsKey("tip")) {
					intent.putExtra("tip", Helper.formatNumberToCurrencyDisplay(result.get("tip"), setting.currency_code, true));
				}

				if (result.containsKey("initial_amount")) {
					intent.putExtra("initial_amount",Helper.formatNumberToCurrencyDisplay(result.get("initial_amount"), setting.currency_code, true));
				}

				// Tax and rate come from this fragment's own state, not from the result map.
				if (setting.isTaxEnabled()) {
					intent.putExtra("tax", Helper.formatNumberToCurrencyDisplay(getTax(), setting.currency_code, true));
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
					intent.putExtra("trans_num", result.get("transaction_number"));
				}
				
				if (result.containsKey("transaction_ref")) {	
					intent.putExtra("trans_ref", result.get("transaction_ref"));
					// The transaction reference is also stored on the VelsafenInterface singleton
					// as its last transaction reference.
					VelsafenInterface.getInstance().setLastTransactionRef(result.get("transaction_ref"));
				}

				if (result.containsKey("history_id")) {

				}

				if (result.containsKey("tsi")) {
					intent.putExtra("tsi", result.get("tsi"));
				}
				
				// Put after the lowercase key, so "TSI" wins when a map holds both.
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
					intent.putExtra("application_label", result.get("application_label"));
				}
				
				if (result.containsKey("AID")) {
					intent.putExtra("aid", result.get("AID"));
				}

				// Only the code "0" counts as approved. A "-998" code is declined, and its reason
				// message replaces any transaction_message set above.
				if (result.get("transaction_response_code").equalsIgnoreCase("0")) {
					intent.putExtra("status", "approved");
				} else {
					intent.putExtra("status", "declined");
					
					if(result.get("transaction_response_code").equalsIgnoreCase("-998")){
						intent.putExtra("reason_msg", "Host Time out. Reversal sent from the server");
					}
				}
				
				if (result.containsKey("requireSignature")) {
					intent.putExtra("requireSignature", result.get("requireSignature"));
				}
				
				// Reference labels come from the setting. The values come from the result map, so
				// a missing key puts null into the extra.
				intent.putExtra("ref1_label", setting.ref1);
				intent.putExtra("ref2_label", setting.ref2);
				intent.putExtra("ref3_label", setting.ref3);
				intent.putExtra("ref4_label", setting.ref4);
				
				intent.putExtra("ref1_value", result.get("ref_1"));
				intent.putExtra("ref2_value", result.get("ref_2"));
				intent.putExtra("ref3_value", result.get("ref_3"));
				intent.putExtra("ref4_value", result.get("ref_4"));
				
				intent.putExtra("merchant_id", result.get("pg_mid"));
				intent.putExtra("terminal_id", result.get("pg_setting1"));
				
			} else {
				if (result.containsKey("transaction_message")) {
					intent.putExtra("reason_msg", result.get("transaction_message"));
				} else {
					intent.putExtra("reason_msg", getResources().getString(R.string.error_server_response));
				}
				
			}

			if (interapp != null) {

				intent.putExtra("inter_app_email", interapp.inter_app_email);
				intent.putExtra("customer_email_editable", interapp.customer_email_editable);
				intent.putExtra("inter_app_sms", interapp.inter_app_sms);
				intent.putExtra("mobile_editable", interapp.mobile_editable);

			}
		}

		startActivityForResult(intent, GlobalVariables.RequestCode.result_dialog_intent.ordinal());

	}

	/**
	 * A single AID is selected at once with index 0 and no dialog. Any other size, including an
	 * empty list, goes through the chooser, where the tapped row index is passed to selectAid.
	 */
	@Override
	public void showAIDList(ArrayList<String> list) {
		// The names are copied into an array because AlertDialog.Builder.setItems takes an array.
		// The dialog is built through runOnUiThread, so this method can be called from a non-UI
		// thread.
		if (list.size() != 1) {

			String[] aidNames = new String[list.size()];
			for (int i = 0; i < aidNames.length; i++) {
				aidNames[i] = list.get(i);

			}

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Select AIDs");
					
					builder.setItems(aidNames, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							paymentController.selectAid(item);
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}

			});

		} else {
			paymentController.selectAid(0);
		}
	}
	
	/**
	 * Reader, battery, signature and PIN callbacks are left empty in this fragment, so those
	 * events are ignored.
	 */
	@Override
	public void readerConnected(boolean isConnected) {
	}

	@Override
	public void showBatteryLevel(int batteryLevel) {
	}


	@Override
	public void onRequestSignature(HashMap<String, String> params) {
	}

	@Override
	public void onRequestPinEntry() {
	}


	@Override
	public void onResume() {
		Log.d("ACH", "onResume");
		super.onResume();
	}
	
	/**
	 * Continue and the missing-details button take turns: exactly one is visible. Continue shows
	 * only when all three ACH flags are true.
	 */
	private void enableContinueButton() {
		
		if (bHasACHAccountName && bHasACHAccountNumber && bHasACHABA) {
			btnContinue.setText(getResources().getString(R.string.process_ach_label));
			btnContinue.setVisibility(View.VISIBLE);
			btnProvideACHDetails.setVisibility(View.GONE);
		} else {
			btnProvideACHDetails.setText(getResources().getString(R.string.no_ach_details));
			btnContinue.setVisibility(View.GONE);
			btnProvideACHDetails.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Returns a Runnable for the handler rather than touching views directly. It does nothing once
	 * the activity is finishing. A showing dialog is reused and only its message is updated; an
	 * empty message then leaves the old text. Otherwise a new full-screen, non-cancelable dialog
	 * is created.
	 */
	private synchronized Runnable showDialogMessage(final String msg) {

		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (!getActivity().isFinishing()) {
					if (processingDialog != null && processingDialog.isShowing()) {
						if (!TextUtils.isEmpty(msg)) {
							((TextView) processingDialog.findViewById(R.id.bodyMessage)).setVisibility(View.VISIBLE);
							((TextView) processingDialog.findViewById(R.id.bodyMessage)).setText(msg);
						}
					} else {
						processingDialog = new Dialog(getActivity(), android.R.style.Theme_Light);
						processingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						processingDialog.setContentView(R.layout.initialize);
						animate(processingDialog);

						if (!TextUtils.isEmpty(msg)) {
							((TextView) processingDialog.findViewById(R.id.bodyMessage)).setText(msg);
						} else {
							((TextView) processingDialog.findViewById(R.id.bodyMessage)).setVisibility(View.GONE);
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
	 * Starts the blink animation on the dialog's message text.
	 */
	private void animate(Dialog dialog) {
		TextView bodyMessage = (TextView) dialog.findViewById(R.id.bodyMessage);
		// load the animation
		Animation fadeIn = AnimationUtils.loadAnimation(
				getActivity(), R.anim.blink);
		bodyMessage.setAnimation(fadeIn);

	}

	/**
	 * Wraps Helper.showDialog in a Runnable so a header and message can be posted to a thread.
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

	@Override
	public void showMsg(String header, String msg) {

	}

	@Override
	public void showMessageOnDialog(final String msg) {
		// Goes through the handler, which init created on the thread that ran onCreateView, so the
		// dialog is built there.
		handler.post(showDialogMessage(msg));
	}

	@Override
	public void dismissDialog() {
		Log.d("TranxACH", "dismissDialog");
		// Skipped when the fragment is detached, because runOnUiThread needs the activity. The
		// dialog reference is kept after dismissal, so isProcessingShowing then returns false.
		if(getActivity() != null){
			getActivity().runOnUiThread(new Runnable() {
	
				@Override
				public void run() {
					if (processingDialog != null) {
						processingDialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * Reference getters return the field text as typed, including for hidden sections, whose text
	 * clearPage empties.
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

	@Override
	public History getCurrentHistory() {
		return currentHistory;
	}

	@Override
	public void showDialog(final String title, final String message, final DialogInterface.OnClickListener negative, final DialogInterface.OnClickListener positive, final String negativeLabel, final String positiveLabel) {
		
		// The dialog variants hop to the UI thread through runOnUiThread, so they can be called
		// from any thread while the fragment has an activity.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Helper.showDialog(getActivity(), title, message, negative, positive, negativeLabel, positiveLabel);
			}
		});
		
		
	};
	
	@Override
	public void showDialog(final String title, final String message) {
		
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Helper.showDialog(getActivity(), title, message);
			}
		});
		
	}
	
	@Override
	public void showCloseDialog(final String title, final String message) {
		
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Helper.showCustomCloseAppDialog(getActivity(), title, message);
			}
		});
		
	}

	@Override
	public void showBluetooth() {

	}

	/**
	 * Merchant account, sub ID and PIN are looked up by Helper from the spinner's current
	 * selection.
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

	@Override
	public String getCurrentMerchantLocalId() {
		// The spinner's selected position as text; Spinner reports -1 when nothing is selected.
		return String.valueOf(merchantName.getSelectedItemPosition()); 
	}
	
	@Override
	public boolean isProcessingShowing() {
		// True only while a processing dialog exists and is on screen.
		return processingDialog != null && processingDialog.isShowing();
	}


	@Override
	public void showReaderSyncFail() {
		
	}

	@Override
	public void showReaderError() {
	}

}
