/*
 * Collects a cash payment amount on an on-screen numpad, along with up to four reference fields
 * and an optional tax, then hands the result to a tips or cash activity. onCreateView binds the
 * views and listeners. The host must then call setActionBarTitleView and initializePage, because
 * the key, focus and page methods read the Setting and the title view those calls store. Each key
 * press edits the digit string currentAmount and, when tax is on, recomputes totalAmount and
 * tax_amount_in_cent. Continue checks the amount and references before starting an activity, and
 * onActivityResult clears or rebuilds the page when that activity returns.
 */
package com.lanmenex.swiffpay.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.activity.TranxCashA;
import com.lanmenex.swiffpay.activity.TranxTipsA;
import com.lanmenex.swiffpay.listener.FragmentListener;
import com.lanmenex.swiffpay.model.History;
import com.lanmenex.swiffpay.model.Interapp;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.GlobalVariables;
import com.lanmenex.swiffpay.utils.Helper;

public class TranxCashVF extends Fragment {

	/**
	 * amountDisplayText shows the entered amount; amountWithTaxDisplayText shows that amount plus
	 * tax and is only updated while tax is enabled.
	 */
	private TextView mActionBarTitle, amountDisplayText,  currency, totalAmountCurrency, amountWithTaxDisplayText,including_tax_field_rate;
	private Dialog processingDialog;
	private EditText ref1, ref2, ref3, ref4;
	private LinearLayout ref1_section, ref2_section, ref3_section, ref4_section,merchantname_section,payment_tax_section,payment_tax_field;
	private Button numpad_1, numpad_2, numpad_3, numpad_4, numpad_5, numpad_6,
			numpad_7, numpad_8, numpad_9, numpad_00, numpad_0;
	private LinearLayout numpad_back;
	private Button btnContinue, btnCashDetails;
	private Setting setting;
	private Handler handler;
	FragmentListener fragmentListener;
	private TextView ref1_label, ref2_label, ref3_label, ref4_label;
	/**
	 * currentAmount and totalAmount are unformatted digit strings, and tax_amount_in_cent is set
	 * as a side effect of getTotalAmount. tax holds the decimal-formatted tax, and tip is only
	 * ever set to empty in this class.
	 */
	private String command = "", currentAmount = "", totalAmount="", tip="",tax_amount_in_cent="",tax="";
	private String pin;
	@SuppressWarnings("unused")
	private History inter_app_history;
	public Interapp interapp;
	String sAmount;
	/**
	 * Caps the number of digits appendNumber accepts into currentAmount.
	 */
	private int amountLength=GlobalVariables.MAXLENGTH_WITHDECIMAL;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout also holds a merchant name row, which is hidden here, and a second reader
		// button, which enableContinueButton hides.
		View rootView = inflater.inflate(R.layout.cardview, container, false);
		btnContinue = (Button) rootView.findViewById(R.id.reader_continue);
		btnCashDetails = (Button) rootView.findViewById(R.id.reader_none);
		amountDisplayText = (TextView) rootView
				.findViewById(R.id.total_amount);
		currency = (TextView) rootView.findViewById(R.id.currency);
		//tax field
		payment_tax_section=(LinearLayout)rootView.findViewById(R.id.payment_tax_section);
		payment_tax_field=(LinearLayout)rootView.findViewById(R.id.payment_tax_field);
		including_tax_field_rate =(TextView) rootView.findViewById(R.id.including_tax_field_rate);
		totalAmountCurrency=(TextView)rootView.findViewById(R.id.total_amount_currency);
		amountWithTaxDisplayText = (TextView) rootView
				.findViewById(R.id.total_with_tax_amount);
		//not visible
		merchantname_section=(LinearLayout)rootView.findViewById(R.id.merchantname_section);
		merchantname_section.setVisibility(View.GONE);
		// textfield
		ref1 = (EditText) rootView.findViewById(R.id.ref_1);
		ref2 = (EditText) rootView.findViewById(R.id.ref_2);
		ref3 = (EditText) rootView.findViewById(R.id.ref_3);
		ref4 = (EditText) rootView.findViewById(R.id.ref_4);
		//text label
		ref1_label = (TextView) rootView.findViewById(R.id.ref1_label);
		ref2_label = (TextView) rootView.findViewById(R.id.ref2_label);
		ref3_label = (TextView) rootView.findViewById(R.id.ref3_label);
		ref4_label = (TextView) rootView.findViewById(R.id.ref4_label);
		//section
		ref1_section = (LinearLayout) rootView.findViewById(R.id.ref1_section);
		ref2_section = (LinearLayout) rootView.findViewById(R.id.ref2_section);
		ref3_section = (LinearLayout) rootView.findViewById(R.id.ref3_section);
		ref4_section = (LinearLayout) rootView.findViewById(R.id.ref4_section);
		
		initNumPad(rootView);
		amountDisplayText = (TextView) rootView
				.findViewById(R.id.total_amount);

		enableContinueButton();
		amountDisplayText.setOnClickListener(amountClickListener);
		
		// Each reference field clears its hint and shows the keyboard on focus. On focus loss it
		// restores "optional" for enable value "1" or "required" for "2" and hides the keyboard.
		// It reads setting, so setting must already be loaded.
		ref1.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("hasFocus",String.valueOf(hasFocus));
				if(hasFocus){
					ref1.setHint("");
					showKeyboard(ref1);
				}else{
					if(setting.ref1_enable.equals("1")){
						ref1.setHint(getResources().getString(R.string.optional));
					}else if(setting.ref1_enable.equals("2")){
						ref1.setHint(getResources().getString(R.string.required));
					}
					hideKeyboard(ref1);
				}
			}
		});
		ref2.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("hasFocus",String.valueOf(hasFocus));
				if(hasFocus){
					ref2.setHint("");
					showKeyboard(ref2);
				}else{
					if(setting.ref2_enable.equals("1")){
						ref2.setHint(getResources().getString(R.string.optional));
					}else if(setting.ref2_enable.equals("2")){
						ref2.setHint(getResources().getString(R.string.required));
					}
					hideKeyboard(ref2);
				}
			}
		});
		ref3.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("hasFocus",String.valueOf(hasFocus));
				if(hasFocus){
					ref3.setHint("");
					showKeyboard(ref3);
				}else{
					if(setting.ref3_enable.equals("1")){
						ref3.setHint(getResources().getString(R.string.optional));
					}else if(setting.ref3_enable.equals("2")){
						ref3.setHint(getResources().getString(R.string.required));
					}
					hideKeyboard(ref3);
				}
			}
		});
		ref4.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("hasFocus",String.valueOf(hasFocus));
				if(hasFocus){
					ref4.setHint("");
					showKeyboard(ref4);
				}else{
					if(setting.ref4_enable.equals("1")){
						ref4.setHint(getResources().getString(R.string.optional));
					}else if(setting.ref4_enable.equals("2")){
						ref4.setHint(getResources().getString(R.string.required));
					}
					hideKeyboard(ref4);
				}
			}
		});
		// The host activity must implement FragmentListener, otherwise this cast throws
		// ClassCastException.
		fragmentListener = (FragmentListener) getActivity();
		btnContinue.setOnClickListener(continueBtnListener);
		init();
		return rootView;
	}
	/**
	 * Hides the soft keyboard attached to the given field's window.
	 */
	private void hideKeyboard(EditText currentEditText) {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(currentEditText.getWindowToken(), 0);
	}
	/**
	 * Asks the input method to show the keyboard for the given field.
	 */
	private void showKeyboard(EditText currentEditText) {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
		imm.showSoftInput(currentEditText,0);
	}
	/**
	 * Binds all eleven digit keys and the back key to the single numPadClickListener, which tells
	 * them apart by view id.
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
	 * Makes every numpad key, back included, neither clickable nor focusable.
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
	 * Maps each key id to the digits it appends; the back key removes one digit instead.
	 */
	private View.OnClickListener numPadClickListener = new View.OnClickListener() {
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
			default:
				break;
			}
		}
	};
	/**
	 * A two-digit "00" is accepted or rejected as a whole. For example, with 5 digits entered and
	 * a cap of 6, "0" is appended but "00" is ignored, because 5+2 exceeds 6. Pressing "1" then
	 * "00" on an empty amount gives "100".
	 */
	private void appendNumber(String numberInput) {
		// leading zeros and input beyond the maximum length are ignored
		if(((numberInput.equals("0") || numberInput.equals("00")) && (currentAmount.length() == 0)) || currentAmount.length()+numberInput.length()>amountLength){
		}
		else {
			currentAmount += numberInput;
			amountDisplayText.setText(Helper.formatNumberToCurrency(currentAmount, setting.currency_code));
			// The tax total is only recomputed when tax is on, so the with-tax display stays at
			// its cleared value otherwise.
			if(setting.isTaxEnabled()){
				totalAmount=getTotalAmount(currentAmount);
				amountWithTaxDisplayText.setText(Helper.formatNumberToCurrency(totalAmount, setting.currency_code));
				}
		}
	}
	
	/**
	 * Removes the last digit, so "105" becomes "10". totalAmount is first set to "0" so that
	 * deleting the final digit shows zero in the with-tax display instead of a stale total.
	 */
	private void deleteNumber() {
		if (!TextUtils.isEmpty(currentAmount)) {
			currentAmount = currentAmount.substring(0,
					currentAmount.length() - 1);
			totalAmount="0";
			if (currentAmount.equals("")) {
				amountDisplayText.setText(Helper.formatNumberToCurrency("0",setting.currency_code));
			} else {
				amountDisplayText.setText(Helper.formatNumberToCurrency(currentAmount, setting.currency_code));
				if(setting.isTaxEnabled()){
					totalAmount=getTotalAmount(currentAmount);
				}
			}
			if(setting.isTaxEnabled()){
			amountWithTaxDisplayText
					.setText(Helper.formatNumberToCurrency(totalAmount, setting.currency_code));
			}
		}
	}
	/**
	 * Returns the amount plus the tax that Helper.computeTaxInLong derives from the tax ratio
	 * rate. If that helper returned 70 for "1000", the result would be "1070" and
	 * tax_amount_in_cent would become "70". Only digits are ever appended and their count is
	 * capped, so parseLong receives a plain number. With tax off, the input is returned unchanged
	 * and tax_amount_in_cent is left as it was.
	 */
	private String getTotalAmount(String amount_in_cent) {
		String totalamount_in_cent = amount_in_cent;

		if (setting.isTaxEnabled()) {
			Long amount = Long.parseLong(amount_in_cent);
			
			Long taxAmount = Helper.computeTaxInLong(amount_in_cent,setting.getTaxRatioRate());
			
			tax_amount_in_cent = String.valueOf(taxAmount);
			totalamount_in_cent = String.valueOf(amount + taxAmount);
		}
		return totalamount_in_cent;
	}
	/**
	 * Tapping the amount removes focus from all four reference fields, which fires their focus
	 * listeners, restoring the hints and hiding the keyboard.
	 */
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
	 * The Handler is created once, on the thread running onCreateView, so runnables posted to it
	 * later run on that thread. command is set to "pay".
	 */
	private void init() {
		if (handler == null)
			handler = new Handler();
		command = "pay";
	}
	public void setActionBarTitleView(TextView mActionBarTitle) {
		this.mActionBarTitle = mActionBarTitle;
	}

	/**
	 * Requires setActionBarTitleView to have been called first. Setting is loaded before clearPage
	 * because clearPage formats zero with setting.currency_code.
	 */
	public void initializePage() {

		// Pan mode moves the window so a focused reference field stays visible above the keyboard.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setting = new Setting(getActivity());
		clearPage();

		currency.setText(setting.currency_code);
		totalAmountCurrency.setText(setting.currency_code+" ");
		mActionBarTitle.setText(getActivity().getResources().getString(
				R.string.cash_menu));
		setTax();
		setReferences();
	}
	/**
	 * Checks the visible fields marked required ("2") in order 1 to 4. It focuses only the first
	 * empty one and returns false, or returns true when none is empty. Optional fields and hidden
	 * sections never fail the check.
	 */
	private boolean validateReference() {
		if (ref1_section.getVisibility() == View.VISIBLE
				&& setting.ref1_enable.equals("2")
				&& (ref1.getText().toString().equals("") || ref1.getText()
						.toString() == null))
			ref1.requestFocus();
		else if (ref2_section.getVisibility() == View.VISIBLE
				&& setting.ref2_enable.equals("2")
				&& (ref2.getText().toString().equals("") || ref2.getText()
						.toString() == null))
			ref2.requestFocus();
		else if (ref3_section.getVisibility() == View.VISIBLE
				&& setting.ref3_enable.equals("2")
				&& (ref3.getText().toString().equals("") || ref3.getText()
						.toString() == null))
			ref3.requestFocus();
		else if (ref4_section.getVisibility() == View.VISIBLE
				&& setting.ref4_enable.equals("2")
				&& (ref4.getText().toString().equals("") || ref4.getText()
						.toString() == null))
			ref4.requestFocus();
		else
			return true;
		return false;
	}

	/**
	 * With tax on, shows the tax row with the tax ratio, trimmed by Helper.formatTrim and suffixed
	 * with "%". With tax off, hides the row and blanks the rate. Each path also sets the section
	 * background colour matching the state.
	 */
	private void setTax() {
		setting = new Setting(getActivity());
		if (setting.isTaxEnabled()) {
			payment_tax_field.setVisibility(View.VISIBLE);
			payment_tax_section.setBackgroundColor(getResources().getColor(R.color.tax_field_on));
			
			Double taxAmount = Double.parseDouble(String.valueOf(setting.getTaxRatio()));
			String tax = (Helper.formatTrim(taxAmount,setting.currency_code));
			including_tax_field_rate.setText(tax+"%");
			
		} else {
			payment_tax_field.setVisibility(View.GONE);
			payment_tax_section.setBackgroundColor(getResources().getColor(R.color.tax_field_off));
			including_tax_field_rate.setText("");
		}
	}

	
	/**
	 * Enable value "1" shows a reference as optional and "2" as required; any other value hides
	 * its section. The ref value set as hint is replaced straight away by the optional or required
	 * hint, since those two values are the only ones that reach that line.
	 */
	private void setReferences() {

		setting = new Setting(getActivity());

		if (setting.ref1_enable.equals("1") || setting.ref1_enable.equals("2")) {
			ref1_section.setVisibility(View.VISIBLE);
			ref1_label.setText(setting.ref1);
			ref1.setHint(setting.ref1_value);
			if(setting.ref1_enable.equals("1")){
				ref1.setHint(getActivity().getResources().getString(R.string.optional));
			}else if(setting.ref1_enable.equals("2")){
				ref1.setHint(getActivity().getResources().getString(R.string.required));
			}
			
		} else {
			ref1_section.setVisibility(View.GONE);
		}
		if (setting.ref2_enable.equals("1") || setting.ref2_enable.equals("2")) {
			ref2_section.setVisibility(View.VISIBLE);
			ref2_label.setText(setting.ref2);
			ref2.setHint(setting.ref2_value);
			if(setting.ref2_enable.equals("1")){
				ref2.setHint(getActivity().getResources().getString(R.string.optional));
			}else if(setting.ref2_enable.equals("2")){
				ref2.setHint(getActivity().getResources().getString(R.string.required));
			}
		} else {
			ref2_section.setVisibility(View.GONE);
		}
		if (setting.ref3_enable.equals("1") || setting.ref3_enable.equals("2")) {
			ref3_section.setVisibility(View.VISIBLE);
			ref3_label.setText(setting.ref3);
			ref3.setHint(setting.ref3_value);
			if(setting.ref3_enable.equals("1")){
				ref3.setHint(getResources().getString(R.string.optional));
			}else if(setting.ref3_enable.equals("2")){
				ref3.setHint(getResources().getString(R.string.required));
			}
		} else {

			ref3_section.setVisibility(View.GONE);
		}
		if (setting.ref4_enable.equals("1") || setting.ref4_enable.equals("2")) {
			ref4_section.setVisibility(View.VISIBLE);
			ref4_label.setText(setting.ref4);
			ref4.setHint(setting.ref4_value);
			if(setting.ref4_enable.equals("1")){
				ref4.setHint(getResources().getString(R.string.optional));
			}else if(setting.ref4_enable.equals("2")){
				ref4.setHint(getResources().getString(R.string.required));
			}
		} else {

			ref4_section.setVisibility(View.GONE);
		}
	}
	/**
	 * Resets all entry state and both amount displays to a formatted zero. setting must be
	 * non-null here.
	 */
	private void clearPage() {
		ref1.setText("");
		ref2.setText("");
		ref3.setText("");
		ref4.setText("");
		currentAmount = "";
		totalAmount = "";
		tax_amount_in_cent = "";
		tax = "";
		tip = "";
		amountDisplayText.setText(Helper.formatNumberToCurrency("0",setting.currency_code));
		amountWithTaxDisplayText.setText(Helper.formatNumberToCurrency("0",setting.currency_code));
	}
	/**
	 * Only reloads settings and the currency labels. It neither clears the entered amount nor
	 * reads the bundle.
	 */
	public void initializePage(Bundle bundle) {
		setting = new Setting(getActivity());
		currency.setText(setting.currency_code);
		totalAmountCurrency.setText(setting.currency_code+" ");
	}
	/**
	 * The request code is turned back into the enum by ordinal, matching the ordinals passed to
	 * startActivityForResult below. A code outside the enum's range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.d("onActivityResult requestCode", String.valueOf(requestCode));
		Log.d("onActivityResult resultCode", String.valueOf(resultCode));
		
		switch (GlobalVariables.RequestCode.values()[requestCode]) {
	
		case result_dialog_intent:
			if (resultCode == Activity.RESULT_OK) {
				// Re-initialization is posted through the handler rather than run inline, so it
				// happens after this callback returns.
				handler.post(initializeHandler);
			}
			break;
			
		case tips_dialog_intent:
			if (resultCode == Activity.RESULT_OK) {
				// The tips activity can report, through the exceed_max extra, that the amount it
				// produced was too large; an error dialog is then shown.
				if (data.getBooleanExtra("exceed_max", false)) {
					Helper.showDialog(getActivity(), "", getResources()
							.getString(R.string.error_amount_exceed));
				}
			}
			// falls through: the page is also cleared after the tips page
		case cash_dialog_intent:
			if (resultCode == Activity.RESULT_OK) {
				Log.d("cash_dialog_intent","clearPage");
				clearPage();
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
	 * With tax on, the tax is formatted and the amount plus tip and tax is checked against the
	 * limit before anything starts. The tax total then goes out as amount_in_cent and the pre-tax
	 * digits as initial_amount_in_cent. With tax off, only the plain amount is sent, and tax keeps
	 * whatever clearPage left in it.
	 */
	public void showTipsPage() {
		Intent i = new Intent(getActivity(), TranxTipsA.class);
		if(setting.isTaxEnabled()){
			tax = Helper.formatNumberWithDecimal(tax_amount_in_cent);
			if(Helper.isAmountExceed(Helper.processTotalAmount(currentAmount, tip, tax))){
				Helper.showDialog(getActivity(), "", getResources()
						.getString(R.string.error_amount_exceed));
				return;
			}
			i.putExtra("amount_in_cent", totalAmount);
			  i.putExtra("initial_amount_in_cent", currentAmount);
		}else{
			 i.putExtra("amount_in_cent", currentAmount);
		}
		i.putExtra("header_text", getResources().getString(R.string.cash_menu));
	    i.putExtra("amount",Helper.processTotalAmount(currentAmount, "", ""));
	    // total_amount here passes an empty tip, so it covers only the amount and tax.
	    i.putExtra("total_amount", Helper.processTotalAmount(currentAmount, "", tax));
	    i.putExtra("tax", tax);
	    i.putExtra("ref1", ref1.getText().toString());
	    i.putExtra("ref2", ref2.getText().toString());
	    i.putExtra("ref3", ref3.getText().toString());
	    i.putExtra("ref4", ref4.getText().toString());
	    i.putExtra("card_type", "cash");
	    startActivityForResult(i,GlobalVariables.RequestCode.tips_dialog_intent.ordinal());
	}
	
	/**
	 * Performs the same tax formatting and limit check as showTipsPage, then starts the cash
	 * activity with the amount, the amount plus tip and tax, and the references.
	 */
	public void showCashPage(){
		
		if(setting.isTaxEnabled()){
			tax = Helper.formatNumberWithDecimal(tax_amount_in_cent);
			if(Helper.isAmountExceed(Helper.processTotalAmount(currentAmount, tip, tax))){
				
				Helper.showDialog(getActivity(), "", getResources()
						.getString(R.string.error_amount_exceed));
				return;
			}
			
			
		}
		Intent i = new Intent(getActivity(), TranxCashA.class);
		  i.putExtra("amount",Helper.processTotalAmount(currentAmount, "", ""));
		  i.putExtra("total_amount", Helper.processTotalAmount(currentAmount, tip, tax));
		  i.putExtra("tax", tax);
		  i.putExtra("ref1", ref1.getText().toString());
		  i.putExtra("ref2", ref2.getText().toString());
		  i.putExtra("ref3", ref3.getText().toString());
		  i.putExtra("ref4", ref4.getText().toString());
		  startActivityForResult(i,GlobalVariables.RequestCode.cash_dialog_intent.ordinal());
	}
	@Override
	public void onResume() {
		Log.d("Cash","onResume");
		super.onResume();
	}
	/**
	 * Checks run in a fixed order: a non-empty amount first, then the required references. Only
	 * then does the tip setting pick between the tips page and the direct cash page.
	 */
	private View.OnClickListener continueBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			if (currentAmount.equals("")) {
				Helper.showDialog(getActivity(), getActivity().getResources().getString(R.string.header_enter_amount), getActivity().getResources().getString(R.string.alert_amount_msg));
				
			}else{
				if (!validateReference()) {
					Helper.showDialog(getActivity(), getActivity().getResources().getString(R.string.error),getActivity().getResources().getString(R.string.error_ref_required_field));
				} else {
					
					if(setting.isTipEnabled()){
								showTipsPage();
					}else{
							
								showCashPage();
							
						}
				}
			}
		}
	};
	/**
	 * Puts the cash payment label on the continue button and hides the other reader button.
	 */
	private void enableContinueButton() {

		btnContinue.setText(getResources().getString(R.string.cash_payment_label));
		btnContinue.setVisibility(View.VISIBLE);
		btnCashDetails.setVisibility(View.GONE);
	
	}
	/**
	 * Asks the host, through FragmentListener, to select fragment index 5.
	 */
	private DialogInterface.OnClickListener settingsBtnClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			fragmentListener.selectFragment(5);
		}

	};
	/**
	 * Posted by onActivityResult to rebuild the page after the result dialog returns OK.
	 */
	private Runnable initializeHandler = new Runnable() {
		@Override
		public void run() {
			initializePage();
		}
	};
	@SuppressWarnings("unused")
	private synchronized Runnable showDialogMessage(final String msg) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (!getActivity().isFinishing()) {
					if (processingDialog != null && processingDialog.isShowing()) {
						if (!TextUtils.isEmpty(msg)) {
							((TextView) processingDialog.findViewById(R.id.bodyMessage))
									.setVisibility(View.VISIBLE);
							((TextView) processingDialog.findViewById(R.id.bodyMessage))
									.setText(msg);
						}
					} else {
						processingDialog = new Dialog(getActivity(),
								android.R.style.Theme_Light);
						processingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						processingDialog.setContentView(R.layout.initialize);
						animate(processingDialog);
						if (!TextUtils.isEmpty(msg)) {
							((TextView) processingDialog.findViewById(R.id.bodyMessage))
									.setText(msg);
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
	 * Attaches the blink animation to the dialog's message text.
	 */
	private void animate(Dialog dialog) {
		TextView bodyMessage = ((TextView) dialog.findViewById(R.id.bodyMessage));
		Animation fadeIn = AnimationUtils.loadAnimation(
				getActivity(), R.anim.blink);
		bodyMessage.setAnimation(fadeIn);
	}
	/**
	 * Wraps Helper.showDialog in a runnable so the error can be posted to a handler and shown
	 * later.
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

}
