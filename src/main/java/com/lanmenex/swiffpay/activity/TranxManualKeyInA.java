/*
 * Lets a merchant type an amount on an on-screen number pad, key in a card number, holder name and
 * expiry by hand, and fill up to four reference fields, then run a pay, void or refund through the
 * shared PaymentController. onCreate binds views and listeners. initializePage then resets the
 * page from a fresh Setting, and init refills it from the launching intent, so that order must
 * hold. Continue opens a tips or receipt screen. On RESULT_OK, onActivityResult starts the
 * transaction, and the controller reports back through the PaymentListener callbacks.
 * showTransactionDialog hands the outcome to a receipt screen, and when that screen returns,
 * clearCardPage makes leaving report RESULT_OK.
 */
package com.lanmenex.swiffpay.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.device.PaymentController;
import com.lanmenex.swiffpay.listener.PaymentListener;
import com.lanmenex.swiffpay.model.History;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.GlobalVariables.RequestCode;
import com.lanmenex.swiffpay.utils.Helper;
import com.velsafen.sdk.VelsafenInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Acts as the PaymentListener that PaymentController calls back during a manual key-in
 * transaction. The getters below supply amount, tip, tax, references and merchant data, and the
 * show methods render progress and results.
 */
public class TranxManualKeyInA extends ActionBarActivity implements
		PaymentListener {

	/**
	 * Set when the result screen returns, so closeDialog then finishes with RESULT_OK. It is reset
	 * to false in onCreate, setFromCardValues and closeDialog.
	 */
	private boolean clearCardPage;
	private TextView currency, amountDisplayText, amountWithTaxDisplayText;
	private Spinner merchantName;
	private Button btnContinue, btnProvideCardDetails, numpad_0, numpad_1,
			numpad_2, numpad_3, numpad_4, numpad_5, numpad_6, numpad_7,
			numpad_8, numpad_9, numpad_00;
	private LinearLayout manualkeyin_section, numpad_back, payment_tax_section,
			payment_tax_field, ref1_section, ref2_section, ref3_section,
			ref4_section;
	private TextView expiryDate, including_tax_field_rate, totalAmountCurrency,
			mActionBarTitle, ref1_label, ref2_label, ref3_label, ref4_label;
	/**
	 * Track whether the card number has at least 12 characters and whether an expiry date was
	 * picked; enableContinueButton shows Continue only when both hold.
	 */
	private boolean bHasExpiryDate, bHasManualCardNumber;
	private EditText ref1, ref2, ref3, ref4, manualCardNumber,
			manualCardHolderName;
	/**
	 * Created in init on the thread running onCreate, so runnables that showMsg,
	 * showMessageOnDialog and onActivityResult post to it run on the UI thread.
	 */
	private Handler handler;
	private DatePickerDialog monthYearPicker;
	History currentHistory;
	PaymentController paymentController;
	PaymentListener paymentListener;
	/**
	 * command is the transaction type from the intent, defaulting to pay. currentAmount holds the
	 * typed amount as an unformatted digit string and totalAmount that amount plus tax. tax is the
	 * formatted tax handed to the controller, tax_amount_in_cent its unformatted form, and taxRate
	 * the displayed rate.
	 */
	private String command = "", currentAmount = "", totalAmount = "", tip = "",
			pin, tax_amount_in_cent = "", tax = "", taxRate = "";
	String sAmount;
	private Dialog processingDialog;
	private Setting setting;
	/**
	 * Maximum number of digits the number pad accepts for currentAmount.
	 */
	private int amountLength = 8;

	/**
	 * Each digit key appends its digit, the double-zero key appends two zeros, and the back key
	 * removes the last digit.
	 */
	private android.view.View.OnClickListener numPadClickListener = new OnClickListener() {
		@Override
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
	 * Tapping the amount takes focus off every text field, which runs their focus listeners so the
	 * soft keyboard hides and the hints come back.
	 */
	private android.view.View.OnClickListener amountClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			manualCardNumber.clearFocus();
			manualCardHolderName.clearFocus();
			ref1.clearFocus();
			ref2.clearFocus();
			ref3.clearFocus();
			ref4.clearFocus();
		}
	};

	/**
	 * Needs a non-empty amount other than zero and every visible required reference filled. It
	 * then opens the tips screen when tips are enabled, otherwise the receipt screen; both answer
	 * through onActivityResult, where the payment starts.
	 */
	private android.view.View.OnClickListener continueBtnListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!currentAmount.equals("") && !currentAmount.equals("0")) {
				if (!validateReference()) {
					Helper.showDialog(TranxManualKeyInA.this, getResources()
							.getString(R.string.error), getResources()
							.getString(R.string.error_ref_required_field));
				} else {
					if (setting.isTipEnabled()) {
						showTipsPage();
					} else {
						showSendReceiptPage();
					}
				}

			} else {
				Helper.showDialog(
						TranxManualKeyInA.this,
						getResources().getString(
								R.string.header_enter_amount),
						getResources().getString(R.string.alert_amount_msg));
			}

		};
	};

	/**
	 * This button is shown in place of Continue while card details are incomplete, so a tap with a
	 * valid amount only explains that a card number and expiry are needed.
	 */
	private android.view.View.OnClickListener provideCardDetailsBtnListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!currentAmount.equals("") && !currentAmount.equals("0")) {
				if (!bHasManualCardNumber || !bHasExpiryDate) {
					Helper.showDialog(TranxManualKeyInA.this, getResources()
							.getString(R.string.no_card_details), getResources()
							.getString(R.string.no_card_details_msg));
				}
			} else {
				Helper.showDialog(
						TranxManualKeyInA.this,
						getResources().getString(
								R.string.header_enter_amount),
						getResources().getString(R.string.alert_amount_msg));
			}

		};
	};

	/**
	 * Posted after a completed result screen so the page is reset on the handler's thread.
	 */
	private Runnable initializeHandler = new Runnable() {
		public void run() {
			initializePage();
		}
	};

	/**
	 * The action bar back arrow closes the screen the same way as the back key.
	 */
	private android.view.View.OnClickListener onActionBarClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			closeDialog();
		};
	};

	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		setContentView(R.layout.cardview);

		clearCardPage = false;

		Helper.initActionBar(this,
				getResources().getString(R.string.title_card_manualkeyin),
				onActionBarClickListener, false);

		btnContinue = (Button) findViewById(R.id.reader_continue);
		btnProvideCardDetails = (Button) findViewById(R.id.reader_none);

		amountDisplayText = (TextView) findViewById(R.id.total_amount);
		currency = (TextView) findViewById(R.id.currency);

		payment_tax_section = (LinearLayout) findViewById(R.id.payment_tax_section);
		payment_tax_field = (LinearLayout) findViewById(R.id.payment_tax_field);
		including_tax_field_rate = (TextView) findViewById(R.id.including_tax_field_rate);
		totalAmountCurrency = (TextView) findViewById(R.id.total_amount_currency);
		amountWithTaxDisplayText = (TextView) findViewById(R.id.total_with_tax_amount);

		manualkeyin_section = (LinearLayout) findViewById(R.id.manualkeyin_section);
		manualkeyin_section.setVisibility(View.VISIBLE);
		merchantName = (Spinner) findViewById(R.id.manual_merchant_name);
		expiryDate = (TextView) findViewById(R.id.manual_expiry_date);
		manualCardNumber = (EditText) findViewById(R.id.manual_card_number);
		manualCardHolderName = (EditText) findViewById(R.id.manual_cardholder);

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

		// init numpad
		initNumPad();

		amountDisplayText = (TextView) findViewById(R.id.total_amount);

		// Both flags start false, so enableContinueButton shows the card-details button rather
		// than Continue.
		bHasManualCardNumber = false;
		bHasExpiryDate = false;

		// enable/disable continue button
		enableContinueButton();

		amountDisplayText.setOnClickListener(amountClickListener);

		// Recomputes the card-number flag on every edit and then refreshes which button is
		// visible.
		manualCardNumber.addTextChangedListener(new TextWatcher() {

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
				String sValue = s.toString().trim();

				// Fewer than 12 trimmed characters, including an empty field, count as no card
				// number; for example '12345' has 5 characters, so the flag stays false.
				if (!TextUtils.isEmpty(sValue) && sValue.length() >= 12) {
					bHasManualCardNumber = true;
				} else {
					bHasManualCardNumber = false;
				}

				enableContinueButton();
			}
		});

		// Hides the hint while typing, and restores it with the keyboard hidden when focus leaves.
		manualCardNumber.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((EditText) v).setHint("");
					showKeyboard((EditText) v);
				} else {
					((EditText) v).setHint(getResources().getString(
							R.string.manual_card_num_hint));
					hideKeyboard((EditText) v);
				}
			}
		});

		// The expiry field only changes through the month-year picker, so any non-empty text
		// counts as a chosen expiry.
		expiryDate.addTextChangedListener(new TextWatcher() {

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
				String sValue = s.toString().trim();

				if (!TextUtils.isEmpty(sValue)) {
					bHasExpiryDate = true;
				} else {
					bHasExpiryDate = false;
				}

				enableContinueButton();
			}
		});

		manualCardHolderName
				.setOnFocusChangeListener(new OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							((EditText) v).setHint("");
							showKeyboard((EditText) v);
						} else {
							((EditText) v).setHint(getResources().getString(
									R.string.manual_cardholder_hint));
							hideKeyboard((EditText) v);
						}
					}
				});

		// init merchant list
		initMerchantList();

		// Not focusable, so a tap opens the picker instead of a keyboard; the picker is built once
		// here and reused on every tap.
		expiryDate.setFocusable(false);
		expiryDate.setClickable(true);
		monthYearPicker = customMonthYearPicker();
		expiryDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				monthYearPicker.show();
			}
		});

		// reference fields: hints and keyboard on focus change
		ref1.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("hasFocus", String.valueOf(hasFocus));
				if (hasFocus) {
					ref1.setHint("");
					showKeyboard(ref1);
				} else {
					// On blur the hint reads optional for setting '1' or required for '2'; ref2 to
					// ref4 below follow the same rule with their own settings.
					if (setting.ref1_enable.equals("1")) {
						ref1.setHint(getResources()
								.getString(R.string.optional));
					} else if (setting.ref1_enable.equals("2")) {
						ref1.setHint(getResources()
								.getString(R.string.required));
					}
					hideKeyboard(ref1);
				}
			}
		});

		ref2.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("hasFocus", String.valueOf(hasFocus));
				if (hasFocus) {
					ref2.setHint("");
					showKeyboard(ref2);
				} else {
					if (setting.ref2_enable.equals("1")) {
						ref2.setHint(getResources()
								.getString(R.string.optional));
					} else if (setting.ref2_enable.equals("2")) {
						ref2.setHint(getResources()
								.getString(R.string.required));
					}
					hideKeyboard(ref2);
				}
			}
		});

		ref3.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("hasFocus", String.valueOf(hasFocus));
				if (hasFocus) {
					ref3.setHint("");
					showKeyboard(ref3);
				} else {
					if (setting.ref3_enable.equals("1")) {
						ref3.setHint(getResources()
								.getString(R.string.optional));
					} else if (setting.ref3_enable.equals("2")) {
						ref3.setHint(getResources()
								.getString(R.string.required));
					}
					hideKeyboard(ref3);
				}
			}
		});

		ref4.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("hasFocus", String.valueOf(hasFocus));
				if (hasFocus) {
					ref4.setHint("");
					showKeyboard(ref4);
				} else {
					if (setting.ref4_enable.equals("1")) {
						ref4.setHint(getResources()
								.getString(R.string.optional));
					} else if (setting.ref4_enable.equals("2")) {
						ref4.setHint(getResources()
								.getString(R.string.required));
					}
					hideKeyboard(ref4);
				}
			}
		});

		btnContinue.setOnClickListener(continueBtnListener);
		btnProvideCardDetails.setOnClickListener(provideCardDetailsBtnListener);

		// initializePage must run before init: it creates setting, which setFromCardValues reads,
		// and clears the fields that init then refills from the intent; swapping them would wipe
		// the intent values.
		initializePage();
		init();
	}

	/**
	 * Only tablets on Honeycomb or later resize the pad, with 40sp keys in landscape and 80sp
	 * otherwise. Phones are held in portrait by onResume, so they need no resize.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checks the orientation of the screen
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (getResources().getBoolean(R.bool.is_tablet)) {
				int orientation = newConfig.orientation;
				Log.d("orientation", orientation + "");
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setTextSize(40);
				} else {
					setTextSize(80);
				}
			}
		}
	}

	/**
	 * Applies one sp size to all eleven digit keys; the back key is a layout and keeps its look.
	 */
	private void setTextSize(int size) {
		numpad_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		numpad_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		numpad_3.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		numpad_4.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		numpad_5.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		numpad_6.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		numpad_7.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		numpad_8.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		numpad_9.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		numpad_00.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		numpad_0.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	/**
	 * Both keyboard helpers go through InputMethodManager: hiding uses the field's window token,
	 * and showing targets the field itself.
	 */
	private void hideKeyboard(EditText currentEditText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(currentEditText.getWindowToken(), 0);
	}

	private void showKeyboard(EditText currentEditText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(currentEditText, 0);
	}

	/**
	 * Looks up the pad keys and routes them all to numPadClickListener, which tells them apart by
	 * view id.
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
	 * Makes every pad key, back included, neither focusable nor clickable; the click listeners
	 * stay attached.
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
	 * A leading 0 or 00 is ignored, so the amount never starts with zero. Input that would go past
	 * amountLength is rejected whole rather than cut: with '1234567' (7 digits), '00' would make 9
	 * > 8 and is dropped, while '5' gives '12345675'. With tax on, the taxed total is refreshed
	 * after each accepted digit.
	 */
	private void appendNumber(String numberInput) {
		if ((numberInput.equals("0") || numberInput.equals("00"))
				&& currentAmount.length() == 0) {
			return;
		} else if (currentAmount.length() + numberInput.length() <= amountLength) {
			currentAmount = currentAmount + numberInput;

			amountDisplayText.setText(Helper.formatNumberToCurrency(
					currentAmount, setting.currency_code));

			if (setting.isTaxEnabled()) {
				totalAmount = getTotalAmount(currentAmount);
				amountWithTaxDisplayText.setText(Helper.formatNumberToCurrency(
						totalAmount, setting.currency_code));
			}
		}
	}

	/**
	 * Drops the last digit, so '125' becomes '12'. totalAmount is reset to '0' first and
	 * recomputed only when digits remain and tax is on, so removing the final digit shows zero for
	 * both the amount and the taxed total.
	 */
	private void deleteNumber() {
		if (!TextUtils.isEmpty(currentAmount)) {
			currentAmount = currentAmount.substring(0,
					currentAmount.length() - 1);

			totalAmount = "0";
			if (currentAmount.equals("")) {
				// clear amount when deleting everything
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
	 * Returns the amount unchanged when tax is off. Otherwise it adds the Helper-computed tax as a
	 * long, and also stores that tax in tax_amount_in_cent, which the tips and receipt pages later
	 * format into tax. For example, a tax of 70 on '1000' gives '1070'. A non-numeric input makes
	 * parseLong throw NumberFormatException.
	 */
	private String getTotalAmount(String amount_in_cent) {
		String totalamount_in_cent = amount_in_cent;
		if (setting.isTaxEnabled()) {
			Long amount = Long.parseLong(amount_in_cent);
			Long taxAmount = Helper.computeTaxInLong(amount_in_cent,
					setting.getTaxRatioRate());
			tax_amount_in_cent = String.valueOf(taxAmount);

			totalamount_in_cent = String.valueOf(amount + taxAmount);
		}

		return totalamount_in_cent;
	}

	/**
	 * Takes the transaction type from the 'type' extra, defaulting to pay when it is absent or
	 * empty, and locks the merchant picker for void and refund. It must run before
	 * setFromCardValues, which branches on command.
	 */
	public void initMerchantList() {

		// get command type
		if (!TextUtils.isEmpty(getIntent().getStringExtra("type"))) {
			command = getIntent().getStringExtra("type");
		} else {
			command = "pay";
		}

		boolean bEnableMerchantList = true;
		if (command.equals("void") || command.equals("refund")) {
			bEnableMerchantList = false;
		}

		Helper.initializeMerchantList(this, merchantName, bEnableMerchantList);
	}

	/**
	 * The handler is created only once, so repeated calls keep the same instance; the intent
	 * values are then loaded.
	 */
	private void init() {
		btnProvideCardDetails.setText(getResources().getString(
				R.string.no_card_details));

		if (handler == null) {
			handler = new Handler();
		}

		setFromCardValues();
	}

	/**
	 * Loads the amount, totals, tax, tip, merchant position and references that the launching
	 * intent carries, after the void or refund branch below has applied the stored transaction.
	 */
	private void setFromCardValues() {
		clearCardPage = false;

		if (command.equals("void") || command.equals("refund")) // get
																// transaction
		{
			// Void and refund act on an existing transaction. Its local_mid is the spinner
			// position that getCurrentMerchantLocalId recorded, with 0 used when it is empty, and
			// parseInt throws if it is not numeric.
			currentHistory = getIntent().getParcelableExtra("History");

			Log.d("History amount", currentHistory.amount);

			int localMerchantId = 0;
			if (currentHistory.local_mid != null
					&& !TextUtils.isEmpty(currentHistory.local_mid)) {
				localMerchantId = Integer.parseInt(currentHistory.local_mid);
			}

			merchantName.setSelection(localMerchantId);

			if (command.equals("void")) {
				btnContinue.setText(getResources().getString(R.string.void_label));
			} else if (command.equals("refund")) {
				btnContinue.setText(getResources().getString(R.string.refund_label));
			}

		}

		// get the input values
		String currentMerchant = getIntent().getStringExtra("merchant_position");
		currentAmount = getIntent().getStringExtra("amount");
		// A passed-in amount of '0' becomes empty, so the first pad digit starts a new amount
		// instead of appending to zero.
		if (currentAmount != null && currentAmount.equalsIgnoreCase("0")) {
			currentAmount = "";
		}

		totalAmount = getIntent().getStringExtra("total_amount");
		tax = getIntent().getStringExtra("tax");
		tip = getIntent().getStringExtra("tip");
		// The unformatted tax is what showTipsPage and showSendReceiptPage reformat into tax, so a
		// passed-in tax lasts until getTotalAmount recomputes it.
		tax_amount_in_cent = Helper.removeSeparator(tax);

		String strRef1 = getIntent().getStringExtra("ref1");
		String strRef2 = getIntent().getStringExtra("ref2");
		String strRef3 = getIntent().getStringExtra("ref3");
		String strRef4 = getIntent().getStringExtra("ref4");

		if (!TextUtils.isEmpty(currentAmount)) {
			amountDisplayText.setText(Helper.formatNumberToCurrency(
					currentAmount, setting.currency_code));
		} else {
			amountDisplayText.setText(Helper.formatNumberToCurrency("0",
					setting.currency_code));
		}

		if (setting.isTaxEnabled()) {
			if (!TextUtils.isEmpty(currentAmount)) {
				amountWithTaxDisplayText.setText(Helper.formatNumberToCurrency(
						totalAmount, setting.currency_code));
			} else {
				amountWithTaxDisplayText.setText(Helper.formatNumberToCurrency(
						"0", setting.currency_code));
			}
		}

		// Applied after any local_mid selection, so an explicit merchant_position wins.
		if (currentMerchant != null && !TextUtils.isEmpty(currentMerchant)) {
			merchantName.setSelection(Integer.parseInt(currentMerchant));
		}

		// References are refilled only for fields that setReferences shows, that is, those set to
		// '1' or '2'.
		if (setting.ref1_enable.equals("1") || setting.ref1_enable.equals("2")) {
			ref1.setText(strRef1);
		}
		if (setting.ref2_enable.equals("1") || setting.ref2_enable.equals("2")) {
			ref2.setText(strRef2);
		}
		if (setting.ref3_enable.equals("1") || setting.ref3_enable.equals("2")) {
			ref3.setText(strRef3);
		}
		if (setting.ref4_enable.equals("1") || setting.ref4_enable.equals("2")) {
			ref4.setText(strRef4);
		}

		// Registers this activity with the singleton so controller callbacks land here; this also
		// replaces any controller given earlier through setPaymentController.
		paymentController = PaymentController.getInstance();
		paymentController.setListener(this, null);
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
	 * Runs on create and again after a completed result screen. It builds a fresh Setting, blanks
	 * every field and amount, then applies the currency, tax display and reference fields from it.
	 * setting must exist before clearPage, which formats zero in its currency.
	 */
	public void initializePage() {

		// pan the window so the focused field stays visible above the keyboard
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		setting = new Setting(this);

		clearPage();

		currency.setText(setting.currency_code);
		totalAmountCurrency.setText(setting.currency_code + " ");

		// initialize set tax
		setTax();

		// initialize reference textviews
		setReferences();
	}

	/**
	 * Checks ref1 to ref4 in order and stops at the first visible field marked required ('2') that
	 * is empty, moving focus there. Optional or hidden fields never fail, and true is returned
	 * when none fail.
	 */
	private boolean validateReference() {
		boolean ret = true;
		if (ref1_section.getVisibility() == View.VISIBLE
				&& setting.ref1_enable.equals("2")
				&& (ref1.getText().toString().equals("") || ref1.getText()
						.toString() == null)) {
			ref1.requestFocus();
			ret = false;
		} else if (ref2_section.getVisibility() == View.VISIBLE
				&& setting.ref2_enable.equals("2")
				&& (ref2.getText().toString().equals("") || ref2.getText()
						.toString() == null)) {
			ref2.requestFocus();
			ret = false;
		} else if (ref3_section.getVisibility() == View.VISIBLE
				&& setting.ref3_enable.equals("2")
				&& (ref3.getText().toString().equals("") || ref3.getText()
						.toString() == null)) {
			ref3.requestFocus();
			ret = false;
		} else if (ref4_section.getVisibility() == View.VISIBLE
				&& setting.ref4_enable.equals("2")
				&& (ref4.getText().toString().equals("") || ref4.getText()
						.toString() == null)) {
			ref4.requestFocus();
			ret = false;
		}

		return ret;
	}

	/**
	 * With tax on, shows the tax row in its 'on' colour with a rate label built from the tax
	 * ratio, and keeps that text in taxRate for getTaxRate. With tax off, it hides the row and
	 * clears the label.
	 */
	private void setTax() {
		setting = new Setting(this);

		if (setting.isTaxEnabled()) {
			payment_tax_field.setVisibility(View.VISIBLE);
			payment_tax_section.setBackgroundColor(getResources().getColor(
					R.color.tax_field_on));

			Double taxRatio = setting.getTaxRatio();
			taxRate = Helper.formatTrim(taxRatio, setting.currency_code);

			including_tax_field_rate.setText(taxRate + "%");
		} else {
			payment_tax_field.setVisibility(View.GONE);
			payment_tax_section.setBackgroundColor(getResources().getColor(
					R.color.tax_field_off));
			including_tax_field_rate.setText("");
		}
	}

	/**
	 * A reference section is shown only when its enable value is '1' (optional) or '2' (required);
	 * its label then comes from setting and its hint says optional or required. Any other value
	 * hides the section, which also exempts it from validateReference.
	 */
	private void setReferences() {
		setting = new Setting(this);

		if (!setting.ref1_enable.equals("1")
				&& !setting.ref1_enable.equals("2")) {
			ref1_section.setVisibility(View.GONE);
		} else {
			ref1_section.setVisibility(View.VISIBLE);

			ref1_label.setText(setting.ref1);

			ref1.setHint(setting.ref1_value);
			if (setting.ref1_enable.equals("1")) {
				ref1.setHint(getResources().getString(R.string.optional));
			} else if (setting.ref1_enable.equals("2")) {
				ref1.setHint(getResources().getString(R.string.required));
			}
		}

		if (!setting.ref2_enable.equals("1")
				&& !setting.ref2_enable.equals("2")) {
			ref2_section.setVisibility(View.GONE);
		} else {
			ref2_section.setVisibility(View.VISIBLE);

			ref2_label.setText(setting.ref2);
			ref2.setHint(setting.ref2_value);
			if (setting.ref2_enable.equals("1")) {
				ref2.setHint(getResources().getString(R.string.optional));
			} else if (setting.ref2_enable.equals("2")) {
				ref2.setHint(getResources().getString(R.string.required));
			}
		}

		if (!setting.ref3_enable.equals("1")
				&& !setting.ref3_enable.equals("2")) {
			ref3_section.setVisibility(View.GONE);
		} else {
			ref3_section.setVisibility(View.VISIBLE);

			ref3_label.setText(setting.ref3);
			ref3.setHint(setting.ref3_value);
			if (setting.ref3_enable.equals("1")) {
				ref3.setHint(getResources().getString(R.string.optional));
			} else if (setting.ref3_enable.equals("2")) {
				ref3.setHint(getResources().getString(R.string.required));
			}
		}

		if (!setting.ref4_enable.equals("1")
				&& !setting.ref4_enable.equals("2")) {
			ref4_section.setVisibility(View.GONE);
		} else {
			ref4_section.setVisibility(View.VISIBLE);

			ref4_label.setText(setting.ref4);
			ref4.setHint(setting.ref4_value);
			if (setting.ref4_enable.equals("1")) {
				ref4.setHint(getResources().getString(R.string.optional));
			} else if (setting.ref4_enable.equals("2")) {
				ref4.setHint(getResources().getString(R.string.required));
			}
		}
	}

	/**
	 * Resets the merchant, card fields and references, which also clears the card and expiry flags
	 * through their text watchers. It blanks all amount state and shows zero in both displays.
	 */
	private void clearPage() {
		merchantName.setSelection(0);
		expiryDate.setText("");
		manualCardNumber.setText("");
		manualCardHolderName.setText("");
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
	 * Lighter variant that only refreshes setting and the two currency labels, leaving fields and
	 * amounts untouched.
	 */
	public void initializePage(Bundle bundle) {
		setting = new Setting(this);

		currency.setText(setting.currency_code);
		totalAmountCurrency.setText(setting.currency_code + " ");
	}

	/**
	 * Request codes are RequestCode ordinals passed to startActivityForResult in this class, so
	 * the index turns the code back into the enum.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("onActivityResult requestCode", String.valueOf(requestCode));
		Log.d("onActivityResult resultCode", String.valueOf(resultCode));
		switch (RequestCode.values()[requestCode]) {
		case result_dialog_intent:
			// Set whatever the result code, so a later exit reports RESULT_OK; only RESULT_OK also
			// resets the page for a new transaction.
			clearCardPage = true;
			if (resultCode == RESULT_OK) {
				handler.post(initializeHandler);
			}
			break;
		case tips_dialog_intent:
		case receipt_dialog_intent:
			if (resultCode == RESULT_OK) {
				// The tips and receipt screens return a signature, contact details and, with tips
				// on, the tip. The processing dialog is shown before processPayment hands the card
				// data to the controller.
				String signature = data.getStringExtra("signature");
				String email = data.getStringExtra("customer_email");
				String sms = data.getStringExtra("mobile");

				// A charge slip is requested when an email or a mobile number is given, and goes
				// to each one given.
				if (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(sms)) {
					paymentController.setSendChargeSlip(true);
				} else {
					paymentController.setSendChargeSlip(false);
				}
				paymentController.setRecipient(email, sms);
				paymentController.setSignature(signature);

				// With tips off, tip keeps the value loaded from the intent.
				if (setting.isTipEnabled()) {
					tip = data.getStringExtra("tip");
				}

				// do payment transaction
				showMessageOnDialog(getResources().getString(
						R.string.msg_processing));

				processPayment();

			}
			break;
		}
	}

	private void showToastText(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Splits the expiry text at '/', so the picker's month/year form gives the month and year; any
	 * other shape, such as an empty field, sends both as empty strings. References are read
	 * straight from the fields.
	 */
	private void processPayment() {
		String ccnum = manualCardNumber.getText().toString();
		String ccname = manualCardHolderName.getText().toString();
		String[] expiry_date = expiryDate.getText().toString().split("/");

		String expiry_mm = "", expiry_yyyy = "";
		if (expiry_date.length == 2) {
			expiry_mm = expiry_date[0];
			expiry_yyyy = expiry_date[1];
		}

		paymentController.startProcessingManualKeyIn(command, ccnum, ccname,
				expiry_mm, expiry_yyyy, getRef1(), getRef2(), getRef3(),
				getRef4());
	}

	/**
	 * Phones and pre-Honeycomb devices are held in sensor portrait; tablets on Honeycomb or later
	 * may rotate, which is when onConfigurationChanged resizes the pad.
	 */
	public void onResume() {
		Log.d("Manual Key In", "onResume");

		// set screen orientation
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !this.getResources().getBoolean(R.bool.is_tablet)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		super.onResume();
	}

	/**
	 * Exactly one of Continue and the card-details button is visible after each call.
	 */
	private void enableContinueButton() {
		if (bHasManualCardNumber && bHasExpiryDate) {
			btnContinue.setVisibility(View.VISIBLE);
			btnProvideCardDetails.setVisibility(View.GONE);
		} else {
			btnContinue.setVisibility(View.GONE);
			btnProvideCardDetails.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds a runnable for the handler. If the processing dialog is already up, it only swaps in
	 * a non-empty message. Otherwise it creates a full-screen, non-cancelable dialog with a
	 * blinking message, or with the message hidden when none is given. Nothing is shown once the
	 * activity is finishing.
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
						processingDialog = new Dialog(TranxManualKeyInA.this,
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
	 * Attaches the blink animation to the dialog's message view.
	 */
	private void animate(Dialog dialog) {
		TextView bodyMessage = (TextView) dialog.findViewById(R.id.bodyMessage);
		Animation fadeIn = AnimationUtils.loadAnimation(this,
				R.anim.blink);
		bodyMessage.setAnimation(fadeIn);
	}

	// show error message
	private Runnable showErrorMsg(final String header, final String msg) {
		return new Runnable() {
			public void run() {
				Helper.showDialog(TranxManualKeyInA.this, header, msg);
			}
		};
	}

	/**
	 * With tax on, formats the stored tax and sends the taxed total as amount_in_cent and the
	 * pre-tax amount as initial_amount_in_cent; with tax off, only the typed amount goes. The card
	 * number, holder and the card type Helper derives from the number go along, and the answer
	 * arrives as tips_dialog_intent.
	 */
	public void showTipsPage() {
		Intent i = new Intent(this, TranxTipsA.class);

		if (setting.isTaxEnabled()) {
			tax = Helper.formatNumberWithDecimal(String.valueOf(
					tax_amount_in_cent)).toString();
			i.putExtra("amount_in_cent", totalAmount);
			i.putExtra("initial_amount_in_cent", currentAmount);
		} else {
			i.putExtra("amount_in_cent", currentAmount);
		}
		i.putExtra("header_text",
				getResources().getString(R.string.manual_keyin_label));

		String ccnum = manualCardNumber.getText().toString();
		String ccname = manualCardHolderName.getText().toString();

		i.putExtra("ccname", ccname);
		i.putExtra("ccnum", ccnum);

		String card_type = Helper.getCardType(ccnum);
		i.putExtra("card_type", card_type);

		startActivityForResult(i, RequestCode.tips_dialog_intent.ordinal());
	}

	/**
	 * Same tax split as showTipsPage, but the amount is passed already formatted as currency, and
	 * the action bar and a signature are requested; the answer arrives as receipt_dialog_intent.
	 */
	public void showSendReceiptPage() {
		Intent i = new Intent(this, SendingReceiptActivity.class);

		if (setting.isTaxEnabled()) {
			tax = Helper.formatNumberWithDecimal(String.valueOf(
					tax_amount_in_cent)).toString();
			i.putExtra("amount", Helper.formatNumberToCurrency(totalAmount,
					setting.currency_code));
		} else {
			i.putExtra("amount", Helper.formatNumberToCurrency(currentAmount,
					setting.currency_code));
		}

		i.putExtra("show_actionbar", true);
		i.putExtra("show_signature", true);

		String ccnum = manualCardNumber.getText().toString();
		String ccname = manualCardHolderName.getText().toString();

		i.putExtra("ccname", ccname);
		i.putExtra("ccnum", ccnum);

		i.putExtra("card_type", Helper.getCardType(ccnum));

		startActivityForResult(i, RequestCode.receipt_dialog_intent.ordinal());
	}

	/**
	 * Amount without tip or tax, which Helper builds from the typed digit string.
	 */
	@Override
	public String getInitialAmount() {
		return Helper.processTotalAmount(currentAmount, "", "");
	}

	/**
	 * Amount for the controller: Helper combines the typed amount with the current tip and tax.
	 */
	@Override
	public String getAmount() {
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

	/**
	 * Turns the controller's result map into extras for PaymentReceiptA and opens it as
	 * result_dialog_intent, which later marks this page for clearing. A null map means no server
	 * contact. A map without transaction_response_code carries only its message or a generic
	 * server-response error.
	 */
	@Override
	public void showTransactionDialog(HashMap<String, String> result) {

		setting = new Setting(this);

		Intent intent = new Intent(this, PaymentReceiptA.class);

		if (result == null) {
			intent.putExtra("reason_msg",
					getResources().getString(R.string.error_connecting_server));
		} else if (result.containsKey("transaction_response_code")) {

			// The type falls back to pay here as well when command is empty.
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
				intent.putExtra("reason_msg", result.get("transaction_message"));
			}

			if (result.containsKey("cc_name")) {
				intent.putExtra("name", result.get("cc_name"));
			}
			if (result.containsKey("cc_number")) {
				intent.putExtra("ccnum", result.get("cc_number"));
			}
			// The amount is copied only when both amount and currency are present.
			if (result.containsKey("amount")
					&& result.containsKey("currency")) {
				intent.putExtra("currency", result.get("currency"));
				intent.putExtra("amount", Helper.formatNumberToCurrencyDisplay(
						result.get("amount"), setting.currency_code, true));
			}
			if (result.containsKey("tip")) {
				intent.putExtra("tip", Helper.formatNumberToCurrencyDisplay(
						result.get("tip"), setting.currency_code, true));
			}
			if (result.containsKey("initial_amount")) {
				intent.putExtra("initial_amount", Helper.formatNumberToCurrencyDisplay(
						result.get("initial_amount"), setting.currency_code, true));
			}
			// Tax and rate come from this screen's own state, not from the result map.
			if (setting.isTaxEnabled()) {
				intent.putExtra("tax", Helper.formatNumberToCurrencyDisplay(
						getTax(), setting.currency_code, true));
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

				// The transaction reference is also stored on the VelsafenInterface singleton as
				// the last one.
				VelsafenInterface.getInstance().setLastTransactionRef(
						result.get("transaction_ref"));
			}
			if (result.containsKey("history_id")) {
			}
			if (result.containsKey("tsi")) {
				intent.putExtra("tsi", result.get("tsi"));
			}
			// Checked after the lowercase key, so an uppercase TSI wins when both appear.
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

			// Only response code '0' counts as approved and every other code is declined; '-998'
			// also replaces the reason with a fixed host timeout text.
			if (result.get("transaction_response_code").equalsIgnoreCase("0")) {
				intent.putExtra("status", "approved");
			} else {
				intent.putExtra("status", "declined");
				if (result.get("transaction_response_code").equalsIgnoreCase("-998")) {
					intent.putExtra("reason_msg",
							"Host Time out. Reversal sent from the server");
				}
			}

			if (result.containsKey("requireSignature")) {
				intent.putExtra("requireSignature",
						result.get("requireSignature"));
			}

			// references
			intent.putExtra("ref1_label", setting.ref1);
			intent.putExtra("ref2_label", setting.ref2);
			intent.putExtra("ref3_label", setting.ref3);
			intent.putExtra("ref4_label", setting.ref4);
			// Labels come from setting, while values come from the result's ref_1 to ref_4
			// entries.
			intent.putExtra("ref1_value", result.get("ref_1"));
			intent.putExtra("ref2_value", result.get("ref_2"));
			intent.putExtra("ref3_value", result.get("ref_3"));
			intent.putExtra("ref4_value", result.get("ref_4"));

			intent.putExtra("merchant_id", result.get("pg_mid"));
			intent.putExtra("terminal_id", result.get("pg_setting1"));

		} else if (result.containsKey("transaction_message")) {
			intent.putExtra("reason_msg", result.get("transaction_message"));
		} else {
			intent.putExtra("reason_msg",
					getResources().getString(R.string.error_server_response));
		}

		startActivityForResult(intent, RequestCode.result_dialog_intent.ordinal());
	}

	/**
	 * A single entry is selected at once with index 0. Otherwise the names are offered in a dialog
	 * on the UI thread, and the tapped row's index goes to selectAid. No dialog appears once the
	 * activity is finishing.
	 */
	public void showAIDList(ArrayList<String> list) {
		if (list.size() != 1) {
			String[] aidNames = new String[list.size()];
			for (int i = 0; i < aidNames.length; i++) {
				aidNames[i] = list.get(i);
			}

			runOnUiThread(new Runnable() {
				public void run() {
					if (!isFinishing()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								TranxManualKeyInA.this);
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
				}
			});

		} else
			paymentController.selectAid(0);
	}

	@Override
	public void readerConnected(boolean isConnected) {
	}

	@Override
	public void showBatteryLevel(int batteryLevel) {
	}

	@Override
	public void showReaderError() {
	}

	/**
	 * Posting through handler puts the error dialog on the UI thread.
	 */
	@Override
	public void showMsg(String header, String msg) {
		handler.post(showErrorMsg(header, msg));
	}

	@Override
	public void onRequestPinEntry() {

	}

	@Override
	public void showMessageOnDialog(String msg) {
		handler.post(showDialogMessage(msg));
	}

	/**
	 * Dismisses on the UI thread, and does nothing when no processing dialog was ever created.
	 */
	@Override
	public void dismissDialog() {
		Log.d("TranxManualKeyIn", "dismissDialog");
		if (TranxManualKeyInA.this != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (processingDialog != null) {
						processingDialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * References are read live from the fields each time the controller asks.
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

	/**
	 * This overload, the two-argument one and showCloseDialog hop to the UI thread, so they can be
	 * called from any thread.
	 */
	@Override
	public void showDialog(final String title, final String message,
			final DialogInterface.OnClickListener negative,
			final DialogInterface.OnClickListener positive,
			final String negativeLabel, final String positiveLabel) {
		runOnUiThread(new Runnable() {
			public void run() {
				com.lanmenex.swiffpay.utils.Helper.showDialog(
						TranxManualKeyInA.this, title, message, negative,
						positive, negativeLabel, positiveLabel);
			}
		});
	}

	@Override
	public void showDialog(final String title, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				com.lanmenex.swiffpay.utils.Helper.showDialog(
						TranxManualKeyInA.this, title, message);
			}
		});
	}

	@Override
	public void showCloseDialog(final String title, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				com.lanmenex.swiffpay.utils.Helper.showCustomCloseAppDialog(
						TranxManualKeyInA.this, title, message);
			}
		});
	}

	@Override
	public void showBluetooth() {

	}

	/**
	 * The home item closes through closeDialog like the back key; other items go to the
	 * superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			closeDialog();
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
		}
		return returnVal;
	}

	/**
	 * Builds the expiry picker starting at the current month on day 1, with earlier dates blocked
	 * by setMinDate and the calendar view turned off. The chosen month is zero-based, so it is
	 * shifted by one and padded: month index 2 gives '03/' followed by the year, the form
	 * processPayment splits.
	 */
	private DatePickerDialog customMonthYearPicker() {
		Calendar now = Calendar.getInstance();
		int currentYear = now.get(Calendar.YEAR);
		int currentMonth = now.get(Calendar.MONTH);

		Log.d("customMonthYearPicker", expiryDate.getText().toString());

		DatePickerDialog expiryDateDialog = new DatePickerDialog(this,
				new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						expiryDate.setText(String.format("%02d/%d",
								monthOfYear + 1, year));

					}
				}, currentYear, currentMonth, 1) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				// Finds the platform's day spinner by resource name; when the id is 0 or the view
				// is missing, the day column stays visible.
				int dayId = getContext().getResources().getIdentifier("android:id/day", null, null);
				if (dayId != 0) {
					View dayPicker = findViewById(dayId);
					if (dayPicker != null) {
						// hide the day column so only month and year can be picked
						dayPicker.setVisibility(View.GONE);
					}
				}
			}
		};

		expiryDateDialog.getDatePicker().setMinDate(now.getTimeInMillis());
		expiryDateDialog.setTitle("");
		expiryDateDialog.getDatePicker().setCalendarViewShown(false);
		return expiryDateDialog;
	}

	/**
	 * The merchant account, sub id and PIN are each looked up by Helper from the spinner's current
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

	/**
	 * The spinner position doubles as the local merchant id, which setFromCardValues restores from
	 * a History's local_mid.
	 */
	@Override
	public String getCurrentMerchantLocalId() {
		return String.valueOf(merchantName.getSelectedItemPosition());
	}

	/**
	 * True only while the processing dialog exists and is on screen.
	 */
	@Override
	public boolean isProcessingShowing() {
		return (processingDialog != null && processingDialog.isShowing());
	}

	@Override
	public void showReaderSyncFail() {
	}

	@Override
	public void onRequestSignature(HashMap<String, String> transaction_resp) {
	}

	/**
	 * Back goes through closeDialog, so a completed transaction still reports RESULT_OK.
	 */
	@Override
	public void onBackPressed() {
		closeDialog();
	}

	/**
	 * After a result screen, clears the flag and finishes with RESULT_OK and an empty intent.
	 * Otherwise it finishes without setting a result, so the caller sees RESULT_CANCELED.
	 */
	private void closeDialog() {
		// close activity
		if (clearCardPage) {
			clearCardPage = false;
			Intent resultIntent = new Intent();
			setResult(RESULT_OK, resultIntent);
			finish();
		} else {
			finish();
		}
	}

}
