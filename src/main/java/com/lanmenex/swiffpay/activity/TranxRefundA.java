/*
 * Runs the refund screen for one past transaction, taken from the launching intent as a History.
 * Its amount is shown, can be edited on an on-screen number pad, and also becomes the ceiling the
 * refund may not exceed. checkRefundAmount runs after every edit and every reader-connected event,
 * and shows either the continue button or an error button in the same place. Reader and payment
 * callbacks from PaymentController may arrive off the main thread, so they are posted through
 * handler or runOnUiThread. The outcome opens PaymentReceiptA, and a backToHistory reply from it
 * closes this screen with a success result.
 */
package com.lanmenex.swiffpay.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

import com.synemex.direct.R;
import com.lanmenex.swiffpay.device.PaymentController;
import com.lanmenex.swiffpay.listener.PaymentListener;
import com.lanmenex.swiffpay.listener.ReaderStatusListener;
import com.lanmenex.swiffpay.model.History;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.GlobalVariables;
import com.lanmenex.swiffpay.utils.Helper;
import com.velsafen.sdk.VelsafenInterface;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * As both listeners, the activity hands the controller its amount, the tip and tax from the
 * history, the reference texts and the merchant credentials through the getters below, and
 * receives reader state, PIN, AID and result callbacks.
 */
public class TranxRefundA extends ActionBarActivity implements PaymentListener,ReaderStatusListener{	
	/**
	 * The transaction being refunded, read from the "History" intent extra in init; getTip, getTax
	 * and getTaxRate return its fields unchanged.
	 */
	History currentHistory;
	/**
	 * Re-created in init, setReferences, initializePage(Bundle) and showTransactionDialog; the
	 * focus listeners and the number pad read it, so it must be set before they fire.
	 */
	private Setting setting;
	private EditText ref1, ref2, ref3, ref4;
	private TextView ref1_label, ref2_label, ref3_label, ref4_label,currency;
	private LinearLayout ref1_section, ref2_section, ref3_section, ref4_section;
	/**
	 * Both buttons sit in the same place and enableContinueButton keeps exactly one of them
	 * visible; btnRefundError's label switches between the amount error and reader_not_detected.
	 */
	private Button btnContinue,btnRefundError;

	private Animation slideDown;
	private Dialog processingDialog;
	private LinearLayout battery_status;
	private ImageView battery_icon;
	private TextView battery_message, battery_percentage;
	/**
	 * Holds the most recently started banner countdown; readerOff cancels it.
	 */
	private CountDownTimer timer;

	/**
	 * Set from PaymentController.getInstance() in init, or replaced through setPaymentController.
	 */
	PaymentController paymentController;
	PaymentListener paymentListener;
	/**
	 * Last level passed to showBatteryLevel; the battery runnables read it for the percentage
	 * text.
	 */
	private int battery_value;
	private Spinner merchantName;

	private Button numpad_1,numpad_2,numpad_3,numpad_4,numpad_5,numpad_6,
	numpad_7,numpad_8,numpad_9,numpad_0,numpad_00;
	private LinearLayout numpad_back;
	private TextView  amountDisplayText;

	/*Velsafen Section*/
	String sAmount;
	private String pin;
	/**
	 * Created once in init, which runs inside onCreate on the main thread, so every runnable
	 * posted to it touches views on that thread.
	 */
	private Handler handler;
	private String inter_app_extra;
	/**
	 * Set to "refund" in init and copied into the receipt intent as its "type".
	 */
	private String command = "";
	private String currentUser= "0";

	/**
	 * currentAmount is the edited amount as a digit string; currentRefundAmount is the ceiling,
	 * fixed in init to the history amount. checkRefundAmount compares both with Long.parseLong.
	 */
	private String currentAmount="",currentRefundAmount="";
	// Set while the reader reports connected; a card-present refund shows continue only then.
	private boolean readerDetected = false;
	/**
	 * Maximum number of digits in currentAmount; "1234567" plus "00" would make 9 and is refused,
	 * while plus "0" gives "12345670".
	 */
	private int amountLength= 8;

	/**
	 * Maps each key id to the digits it appends; the back key is a LinearLayout but shares this
	 * listener and deletes one digit.
	 */
	private View.OnClickListener numPadClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View numpad) {

			Log.d("numPadClickListener", "onClick");
			switch (numpad.getId()) 
			{										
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
	 * Checks run in order: an empty or exactly "0" amount is refused first, then
	 * validateReference, and only then is the processing dialog requested and the refund started.
	 */
	private View.OnClickListener continueBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (currentAmount.equals("") || currentAmount.equals("0"))
				Helper.showDialog(TranxRefundA.this, getResources().getString(R.string.header_enter_amount),
						getResources().getString(R.string.alert_amount_msg));
			else {
				if (!validateReference())
					Helper.showDialog(TranxRefundA.this, getResources().getString(R.string.error),
							getResources().getString(R.string.error_ref_required_field));
				else {
					// showMessageOnDialog only posts to handler, so the dialog appears after this
					// click returns, while processPayment runs at once.
					showMessageOnDialog(getResources().getString(
							R.string.msg_processing));
					processPayment();
				}
			}
		}
	};

	/**
	 * Shows the refund-amount error whatever the button's current label says, including when it
	 * reads reader_not_detected.
	 */
	private View.OnClickListener refundExceedBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Helper.showDialog(TranxRefundA.this,"", getResources().getString(R.string.error_refund_amount_msg));

		}
	};

	/***
	 * Reader's Action
	 */
	private Runnable batteryFull = new Runnable() {
		// Each battery runnable shows the banner with its colour, message and icon, then starts a
		// 5 second countdown whose onFinish slides the banner down and hides it; the ticks do
		// nothing.
		public void run() {
			battery_status.setVisibility(View.VISIBLE);
			battery_status
			.setBackgroundResource(R.drawable.footer_bg_green);

			battery_message.setText(getResources().getString(
					R.string.battery_full));
			battery_icon.setVisibility(View.VISIBLE);
			battery_icon.setBackgroundResource(R.drawable.battery_full);

			battery_percentage.setText(" 100%");
			// 5000 ms total with 1000 ms ticks; only onFinish has an effect.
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
	 * Posted for levels 61 to 99, with a green banner.
	 */
	private Runnable batteryHigh = new Runnable() {
		public void run() {
			battery_status.setVisibility(View.VISIBLE);
			battery_status
			.setBackgroundResource(R.drawable.footer_bg_green);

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
	 * Posted for levels 31 to 60; it uses the green banner and the battery_high message text, with
	 * the battery_mid icon.
	 */
	private Runnable batteryMid = new Runnable() {
		public void run() {
			battery_status.setVisibility(View.VISIBLE);
			battery_status
			.setBackgroundResource(R.drawable.footer_bg_green);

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
	 * Posted for levels 11 to 30; orange banner with the battery_mid message text and the
	 * battery_low icon.
	 */
	private Runnable batteryNormalLow = new Runnable() {
		public void run() {
			battery_status.setVisibility(View.VISIBLE);
			battery_status
			.setBackgroundResource(R.drawable.footer_bg_orange);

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
	 * Posted for 10 and below and for any value above 100, since showBatteryLevel sends everything
	 * unmatched here; red banner.
	 */
	private Runnable batteryCritical = new Runnable() {
		public void run() {
			battery_status.setVisibility(View.VISIBLE);
			battery_status.setBackgroundResource(R.drawable.footer_bg_red);

			battery_message.setText(getResources().getString(
					R.string.battery_low));
			battery_icon
			.setBackgroundResource(R.drawable.battery_critical);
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

	/**
	 * Posted by readerConnected(true).
	 */
	private Runnable runReaderConnected = new Runnable() {
		public void run() {
			Log.d("TVA", "runReaderConnected");
			// Shows continue when the typed amount is within the ceiling.
			readerDetected = true;
			checkRefundAmount();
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
	 * Posted by showReaderError; it hides continue and relabels the error button but leaves
	 * readerDetected as it was, unlike readerOff.
	 */
	private Runnable readerError = new Runnable() {
		public void run() {
			dismissDialog();
			enableContinueButton(false);
			btnRefundError.setText(getResources().getString(R.string.reader_not_detected));
		}
	};

	/**
	 * Cancels the banner countdown and clears its animation so a pending slide-down cannot replay
	 * after the banner is hidden. Clearing readerDetected stops checkRefundAmount from showing
	 * continue again for a card-present refund until the reader reconnects.
	 */
	private Runnable readerOff = new Runnable() {
		public void run() {
			Log.d("TVA", "readerOff");

			dismissDialog();
			if(null!=timer)
				timer.cancel();
			battery_status.clearAnimation();
			battery_status.setVisibility(View.GONE);
			readerDetected = false;
			enableContinueButton(false);
			btnRefundError.setText(getResources().getString(R.string.reader_not_detected));
		}
	};

	private Runnable startSwipe = new Runnable() {
		public void run() {
			Log.d("TVA", "startSwipe");

		}
	};

	/**
	 * Views are bound first, the merchant list is filled, continue is hidden, and init runs last
	 * because it writes into those views, selects a spinner entry and may start reader callbacks.
	 */
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.cardview);
		Helper.initActionBar(this,getResources().getString(R.string.title_card_refund));
		btnContinue = (Button) findViewById(R.id.reader_continue);
		btnRefundError = (Button) findViewById(R.id.reader_none);
		amountDisplayText = (TextView)findViewById(R.id.total_amount);
		currency = (TextView)findViewById(R.id.currency);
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

		/***
		 * Auto Hide Report in LinearLayout
		 ***/
		slideDown = AnimationUtils.loadAnimation(this, R.anim.slidebardown);
		battery_status = (LinearLayout) findViewById(R.id.reader_status_bg);
		battery_message = (TextView) findViewById(R.id.battery_message);
		battery_icon = (ImageView) findViewById(R.id.battery_logo);
		battery_percentage = (TextView) findViewById(R.id.battery_percentage);
		merchantName = (Spinner) findViewById(R.id.manual_merchant_name);
		
		/***
		 * Change the background color of the tax field for graying out
		 */
		 View taxView= findViewById(R.id.payment_tax_section);
		 // The tax section is only greyed; getTax and getTaxRate still return the history's
		 // values.
		 taxView.setBackgroundColor(getResources().getColor(R.color.tax_field_off));
		
		// Filled before init so that init's merchantName.setSelection has entries to pick from.
		initMerchantList();
		// Hidden until init (for a non-card-present refund) or checkRefundAmount shows it.
		enableContinueButton(false);
		/***
		 *  Edittext hint handling
		 **/

		ref1.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			// On focus the hint is cleared and the keyboard shown; on losing focus the hint
			// becomes optional for "1" or required for "2", while any other value leaves it empty.
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("hasFocus", String.valueOf(hasFocus));
				if (hasFocus) {
					((EditText) v).setHint("");
					showKeyboard(ref1);
				} else {

					if (setting.ref1_enable.equals("1"))
						((EditText) v).setHint(getResources().getString(
								R.string.optional));
					else if (setting.ref1_enable.equals("2"))
						((EditText) v).setHint(getResources().getString(
								R.string.required));
					hideKeyboard(ref1);
				}
			}
		});

		ref2.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			// Same hint and keyboard handling as ref1, driven by ref2_enable.
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("hasFocus", String.valueOf(hasFocus));
				if (hasFocus) {
					((EditText) v).setHint("");
					showKeyboard(ref2);
				} else {
					if (setting.ref2_enable.equals("1"))
						((EditText) v).setHint(getResources().getString(
								R.string.optional));
					else if (setting.ref2_enable.equals("2"))
						((EditText) v).setHint(getResources().getString(
								R.string.required));
					hideKeyboard(ref2);
				}
			}
		});

		ref3.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			// Same hint and keyboard handling as ref1, driven by ref3_enable.
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("hasFocus", String.valueOf(hasFocus));
				if (hasFocus) {
					((EditText) v).setHint("");
					showKeyboard(ref3);
				} else {
					if (setting.ref3_enable.equals("1"))
						((EditText) v).setHint(getResources().getString(
								R.string.optional));
					else if (setting.ref3_enable.equals("2"))
						((EditText) v).setHint(getResources().getString(
								R.string.required));
					hideKeyboard(ref3);
				}
			}
		});

		ref4.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			// Same hint and keyboard handling as ref1, driven by ref4_enable.
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("hasFocus", String.valueOf(hasFocus));
				if (hasFocus) {
					((EditText) v).setHint("");
					showKeyboard(ref4);
				} else {
					if (setting.ref4_enable.equals("1"))
						((EditText) v).setHint(getResources().getString(
								R.string.optional));
					else if (setting.ref4_enable.equals("2"))
						((EditText) v).setHint(getResources().getString(
								R.string.required));
					hideKeyboard(ref4);
				}
			}
		});

		btnContinue.setOnClickListener(continueBtnListener);
		btnRefundError.setOnClickListener(refundExceedBtnListener);
		// Runs last because it loads setting, which the focus listeners above and the number pad
		// depend on.
		init();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.action, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Only tablets on Honeycomb or later resize the keys; phones are locked to portrait in
		// onResume.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		{
			if(getResources().getBoolean(R.bool.is_tablet))
			{
				int orientation = newConfig.orientation;
				Log.d("orientation", ""+orientation);
				// Landscape gets 40sp and any other orientation gets 80sp.
				switch(orientation)
				{ 
				case Configuration.ORIENTATION_LANDSCAPE: 
					// The device is currently in landscape orientation 
					setTextSize(40);
					break; 
				default:
					setTextSize(80);
					break;
				}
			}
		} 
	} 

	/**
	 * Resizes the eleven digit buttons only; the back key is a layout and keeps its size.
	 */
	private void setTextSize(int size)
	{
		numpad_1.setTextSize(TypedValue.COMPLEX_UNIT_SP,size);
		numpad_2.setTextSize(TypedValue.COMPLEX_UNIT_SP,size);
		numpad_3.setTextSize(TypedValue.COMPLEX_UNIT_SP,size);
		numpad_4.setTextSize(TypedValue.COMPLEX_UNIT_SP,size);
		numpad_5.setTextSize(TypedValue.COMPLEX_UNIT_SP,size);
		numpad_6.setTextSize(TypedValue.COMPLEX_UNIT_SP,size);
		numpad_7.setTextSize(TypedValue.COMPLEX_UNIT_SP,size);
		numpad_8.setTextSize(TypedValue.COMPLEX_UNIT_SP,size);
		numpad_9.setTextSize(TypedValue.COMPLEX_UNIT_SP,size);
		numpad_00.setTextSize(TypedValue.COMPLEX_UNIT_SP,size);
		numpad_0.setTextSize(TypedValue.COMPLEX_UNIT_SP,size);
	}
	/**
	 * Hides the keyboard through the field's window token, so the field must be attached to a
	 * window.
	 */
	private void hideKeyboard(EditText currentEditText) {

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(currentEditText.getWindowToken(), 0);
	}

	private void showKeyboard(EditText currentEditText) {

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(currentEditText, 0);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The home arrow finishes without setResult, so the caller receives RESULT_CANCELED.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}


	/**
	 * Binds the eleven digit buttons and the back layout, all to numPadClickListener; must run
	 * before setTextSize can be used.
	 */
	private void initNumPad()
	{
		numpad_1 = (Button)findViewById(R.id.btn_one);
		numpad_2 = (Button)findViewById(R.id.btn_two);
		numpad_3 = (Button)findViewById(R.id.btn_three);
		numpad_4 = (Button)findViewById(R.id.btn_four);
		numpad_5 = (Button)findViewById(R.id.btn_five);
		numpad_6 = (Button)findViewById(R.id.btn_six);
		numpad_7 = (Button)findViewById(R.id.btn_seven);
		numpad_8 = (Button)findViewById(R.id.btn_eight);
		numpad_9 = (Button)findViewById(R.id.btn_nine);
		numpad_00 = (Button)findViewById(R.id.btn_doublezero);
		numpad_0 = (Button)findViewById(R.id.btn_zero);
		numpad_back = (LinearLayout)findViewById(R.id.btn_back);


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
	 * Zero keys are ignored while the amount is empty, so it never gains a leading zero, and any
	 * key is dropped when the new length would pass amountLength. checkRefundAmount runs even when
	 * the digit was dropped. Because init preloads the history amount, typing appends to it: with
	 * ceiling "1500", pressing 5 gives "15005" and the error button appears.
	 */
	private void appendNumber(String numberInput)
	{
		Log.d("currentAmount.length", "" + currentAmount.length());
		if (numberInput.equals("0") || numberInput.equals("00"))
		{
			// Leading zeros are ignored
			if (currentAmount.length() != 0)
			{
				if ((currentAmount.length() + numberInput.length()) <= amountLength)
				{
					currentAmount = currentAmount + numberInput;
					amountDisplayText.setText(Helper.formatNumberToCurrency(currentAmount,setting.currency_code));
				}
				checkRefundAmount();
			}
		}
		else
		{
			if ((currentAmount.length() + numberInput.length()) <= amountLength)
			{
				currentAmount = currentAmount + numberInput;
				amountDisplayText.setText(Helper.formatNumberToCurrency(currentAmount,setting.currency_code));
			}
			checkRefundAmount();
		}
	}
	/**
	 * Removes the last digit; once the amount is empty the display shows a formatted "0" while
	 * currentAmount stays "", which continueBtnListener then refuses.
	 */
	private void deleteNumber()
	{
		if (!TextUtils.isEmpty(currentAmount))
		{
			currentAmount = currentAmount.substring(0,currentAmount.length() - 1);
			if(currentAmount.equals(""))
			{
				amountDisplayText.setText(Helper.formatNumberToCurrency("0",setting.currency_code));
			}
			else
			{
				amountDisplayText.setText(Helper.formatNumberToCurrency(currentAmount,setting.currency_code));	
			}
		}
		checkRefundAmount();
	}
	
	/**
	 * An empty amount or ceiling counts as "0", and an empty ceiling is also written back as "0".
	 * For example, ceiling "1500" with amount "1600" shows the amount error, while "900" shows
	 * continue unless this is a card-present refund with no reader. Long.parseLong throws
	 * NumberFormatException if either string holds a non-digit character.
	 */
	private void checkRefundAmount()
	{
		String currentAmtInCent = currentAmount;
		if (TextUtils.isEmpty(currentAmtInCent))
			currentAmtInCent = "0";
		if (TextUtils.isEmpty(currentRefundAmount))
			currentRefundAmount = "0";
		
		if (Long.parseLong(currentAmtInCent) > Long.parseLong(currentRefundAmount))
		{
			btnRefundError.setText(getResources().getString(R.string.error_refund_amount));
			enableContinueButton(false);
		}
		else
		{
			btnRefundError.setText(getResources().getString(R.string.reader_not_detected));
			// A card-present refund needs the reader as well.
			enableContinueButton(readerDetected || !setting.isCardPresentRefund);
		}
	}

	/**
	 * Setting must load before the currency label and the reference sections use it. A
	 * card-present refund registers this activity for reader status and asks for the connection
	 * state, so continue waits for runReaderConnected; otherwise the reader listener is null and
	 * continue shows at once.
	 */
	private void init()
	{
		setting= new Setting(this);
		command = "refund";
		currency.setText(setting.currency_code);
		btnContinue.setText(getResources().getString(R.string.confirm_refund));
		// Created only once, so a repeated init keeps the handler that earlier posts went to.
		if(null==handler)
			handler = new Handler();
		paymentController = PaymentController.getInstance();
		if(setting.isCardPresentRefund)
		{
			paymentController.setListener(this,this);
			paymentController.checkReaderConnection();
		}
		else
		{
			paymentController.setListener(this,null);
			enableContinueButton(true);
		}
		// The launching intent must carry a History under "History"; the log on the next line
		// dereferences it straight away.
		currentHistory = getIntent().getParcelableExtra("History");
		Log.d("History amount",currentHistory.amount);
		// The separator-free history amount is both the starting amount and the ceiling, so the
		// refund starts at the full amount and can only be lowered.
		currentAmount = Helper.removeSeparator(currentHistory.amount);
		currentRefundAmount = currentAmount;
		
		/***
		 * Set the preselected merchant from the history
		 */
		int localMerchantId = 0;
		// local_mid is taken as the spinner position; null or empty gives 0, and a non-numeric
		// value makes Integer.parseInt throw.
		if(currentHistory.local_mid!=null&&!TextUtils.isEmpty(currentHistory.local_mid))
			localMerchantId = Integer.parseInt(currentHistory.local_mid);
		merchantName.setSelection(localMerchantId);
		// Displays currentHistory.amount itself, not the separator-free currentAmount.
		setHistoryData();
	}

	public void initMerchantList() {

		Helper.initializeMerchantList(this, merchantName, false);
	}

	private void setHistoryData()
	{
		setReferences();
		amountDisplayText.setText(Helper.formatNumberToCurrency(currentHistory.amount,setting.currency_code));
	}

	public void setPaymentController(PaymentController paymentController) 
	{
		this.paymentController = paymentController;
	}
	public void setPaymentListener(PaymentListener paymentListener) 
	{
		this.paymentListener = paymentListener;
	}
	/**
	 * Sets the soft input mode, then resets the merchant, references and amount through clearPage;
	 * the ceiling is left as it was.
	 */
	public void initializePage() 
	{
		// Pan the window when the soft keyboard shows
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		clearPage();
	}
	/**
	 * For each reference, "1" shows the section as optional and "2" as required, and any other
	 * value hides it. For a visible section the stored value is set as hint first and then
	 * replaced, so the hint ends as the optional or required text.
	 */
	private void setReferences() {

		setting= new Setting(this);

		if (setting.ref1_enable.equals("1") || setting.ref1_enable.equals("2")) {
			ref1_section.setVisibility(View.VISIBLE);
			ref1_label.setText(setting.ref1);
			ref1.setHint(setting.ref1_value);
			if (setting.ref1_enable.equals("1"))
				ref1.setHint(getResources().getString(R.string.optional));
			else if (setting.ref1_enable.equals("2"))
				ref1.setHint(getResources().getString(R.string.required));
		} else {
			ref1_section.setVisibility(View.GONE);
		}

		if (setting.ref2_enable.equals("1") || setting.ref2_enable.equals("2")) {
			ref2_section.setVisibility(View.VISIBLE);
			ref2_label.setText(setting.ref2);
			ref2.setHint(setting.ref2_value);
			if (setting.ref2_enable.equals("1"))
				ref2.setHint(getResources().getString(R.string.optional));
			else if (setting.ref2_enable.equals("2"))
				ref2.setHint(getResources().getString(R.string.required));
		} else {
			ref2_section.setVisibility(View.GONE);

		}

		if (setting.ref3_enable.equals("1") || setting.ref3_enable.equals("2")) {
			ref3_section.setVisibility(View.VISIBLE);
			ref3_label.setText(setting.ref3);
			ref3.setHint(setting.ref3_value);
			if (setting.ref3_enable.equals("1"))
				ref3.setHint(getResources().getString(R.string.optional));
			else if (setting.ref3_enable.equals("2"))
				ref3.setHint(getResources().getString(R.string.required));
		} else {
			ref3_section.setVisibility(View.GONE);

		}
		if (setting.ref4_enable.equals("1") || setting.ref4_enable.equals("2")) {
			ref4_section.setVisibility(View.VISIBLE);
			ref4_label.setText(setting.ref4);
			ref4.setHint(setting.ref4_value);
			if (setting.ref4_enable.equals("1"))
				ref4.setHint(getResources().getString(R.string.optional));
			else if (setting.ref4_enable.equals("2"))
				ref4.setHint(getResources().getString(R.string.required));
		} else {
			ref4_section.setVisibility(View.GONE);
		}

	}

	/**
	 * Checks references 1 to 4 in order, and stops at the first visible, required and empty field,
	 * focusing it. It returns true only when none match; hidden or optional fields are never
	 * checked.
	 */
	private boolean validateReference() 
	{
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

	/**
	 * Resets the merchant to position 0, empties the references and the amount and shows a
	 * formatted "0", without calling checkRefundAmount.
	 */
	private void clearPage()
	{
		merchantName.setSelection(0);
		ref1.setText("");
		ref2.setText("");
		ref3.setText("");
		ref4.setText("");
		currentAmount = "";
		amountDisplayText.setText(Helper.formatNumberToCurrency("0",setting.currency_code));
	}
	/**
	 * Ignores the bundle; it only reloads setting and refreshes the currency label.
	 */
	public void initializePage(Bundle bundle)
	{
		setting= new Setting(this);
		currency.setText(setting.currency_code);

	}
	/**
	 * Phones, and any device before Honeycomb, are locked to sensor portrait; tablets may rotate,
	 * and onConfigurationChanged resizes their keys.
	 */
	@Override
	public void onResume() {
		Log.d("TranxVoid","onResume");
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		{
			if(!getResources().getBoolean(R.bool.is_tablet))
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		super.onResume();
	}
	/**
	 * requestCode is used as an index into RequestCode.values(), both in the log and in the
	 * switch, so it must be a valid ordinal or an ArrayIndexOutOfBoundsException follows. With
	 * RESULT_OK, data is read without a null check.
	 */
	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		Log.d("onActivityResult requestCode", "" + requestCode);
		Log.d("onActivityResult resultCode", String.valueOf(resultCode));
		Log.d("RequestCode.values()[requestCode]", "" + GlobalVariables.RequestCode.values()[requestCode]);

		switch (GlobalVariables.RequestCode.values()[requestCode]) {

		case result_dialog_intent:
			if (resultCode == RESULT_OK) {
				boolean backToHistory = data.getBooleanExtra(
						"backToHistory", false);
				// Passes success back to whoever opened this screen and closes it; without
				// backToHistory the refund screen stays open.
				if (backToHistory) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("success", true);
					setResult(RESULT_OK, resultIntent);
					finish();
				}
			}
			break;

		default:
			break;
		}
	}
	/**
	 * Passes the literal "refund" to the controller, independently of the command field.
	 */
	private void processPayment() 
	{
		paymentController.startProcessing("refund");
	}
	/**
	 * true shows continue and hides the error button; false does the reverse.
	 */
	private void enableContinueButton(boolean value)
	{
		if(value)
		{
			btnContinue.setVisibility(View.VISIBLE);
			btnRefundError.setVisibility(View.GONE);
		}else
		{
			btnContinue.setVisibility(View.GONE);
			btnRefundError.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only building the runnable is synchronized; the work happens when handler runs it. If the
	 * dialog is already showing, only a non-empty message replaces its body. Otherwise a new
	 * full-screen, non-cancelable dialog is created. Nothing happens while the activity is
	 * finishing.
	 */
	private synchronized Runnable showDialogMessage(final String msg) {
		return new Runnable() {
			public void run() {

				if (!isFinishing()) {

					if (null != processingDialog && processingDialog.isShowing())
					{
						if(!TextUtils.isEmpty(msg))
						{
							processingDialog.findViewById(R.id.bodyMessage)
							.setVisibility(View.VISIBLE);
							((TextView) processingDialog.findViewById(R.id.bodyMessage))
							.setText(msg);
						}
					}
					else {
						processingDialog = new Dialog(TranxRefundA.this,android.R.style.Theme_Light);
						processingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						processingDialog.setContentView(R.layout.initialize);
						animate(processingDialog);
						if(!TextUtils.isEmpty(msg))
							((TextView) processingDialog.findViewById(R.id.bodyMessage)).setText(msg);
						else
							processingDialog.findViewById(R.id.bodyMessage).setVisibility(View.GONE);	

						processingDialog.setCancelable(false);
						processingDialog.show();

					}
				}
			}
		};

	}

	/**
	 * Attaches the blink animation to the dialog's body text, which must exist in
	 * R.layout.initialize.
	 */
	private void animate(Dialog dialog) {
		TextView bodyMessage = (TextView) dialog.findViewById(R.id.bodyMessage);

		Animation fadeIn = AnimationUtils.loadAnimation(this,
				R.anim.blink);
		bodyMessage.setAnimation(fadeIn);

	}

	/**
	 * Captures header and msg so showMsg can post the dialog to the main thread.
	 */
	private Runnable showErrorMsg(final String header,final String msg) {
		return new Runnable() {

			@Override
			public void run() {
				Helper.showDialog(TranxRefundA.this,header,msg);
			}
		};
	}

	/**
	 * Both this and getAmount return the edited refund amount, not the history's original amount.
	 */
	@Override
	public String getInitialAmount() {
		return currentAmount;
	}

	@Override
	public String getAmount() {
		return currentAmount;
	}

	@Override
	public String getTip() {
		return currentHistory.tip;
	}


	@Override
	public String getTax() {
		return currentHistory.tax;
	}
	@Override 
	public String getTaxRate() 
	{
		return currentHistory.tax_rate;
	}

	/**
	 * A null result leads to a receipt carrying only the connection error. A result with
	 * transaction_response_code copies each key present into receipt extras, formatting money
	 * values with the current currency code. Without that code, the transaction message or a
	 * generic server error is sent. Every path opens the receipt for a result, which
	 * onActivityResult handles.
	 */
	@Override
	public void showTransactionDialog(HashMap<String, String> result) {
		setting = new Setting(this);
		Intent intent = new Intent(this, PaymentReceiptA.class);

		if (result == null) {
			intent.putExtra("reason_msg", getResources().getString(R.string.error_connecting_server));
		} else {
			if (result.containsKey("transaction_response_code")) {

				if (!TextUtils.isEmpty(command)) {
					intent.putExtra("type", command);
				} else {
					intent.putExtra("type", "pay");

				}
				intent.putExtra("transaction_resp_code",result.get("transaction_response_code"));
				Log.d("TVA",result.get("transaction_response_code"));
				intent.putExtra("date", Helper.getCurrentDeviceTime());
				if (result.containsKey("transaction_message")) {
					intent.putExtra("reason_msg",result.get("transaction_message"));
				}
				if (result.containsKey("cc_name")) {
					intent.putExtra("name", result.get("cc_name"));
				}
				if (result.containsKey("cc_number")) {
					intent.putExtra("ccnum", result.get("cc_number"));
				}
				// The amount is copied only when both amount and currency are present; either one
				// alone is dropped.
				if (result.containsKey("amount") && result.containsKey("currency")) {
					intent.putExtra("currency", result.get("currency"));
					intent.putExtra("amount",Helper.formatNumberToCurrencyDisplay(result.get("amount"),setting.currency_code,true));
				}
				if(result.containsKey("tip"))
				{
					intent.putExtra("tip",Helper.formatNumberToCurrencyDisplay(result.get("tip"),setting.currency_code,true));
				}

				if(result.containsKey("initial_amount"))
				{
					intent.putExtra("initial_amount",Helper.formatNumberToCurrencyDisplay(result.get("initial_amount"),setting.currency_code,true));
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
					intent.putExtra("trans_num",result.get("transaction_number"));
				}
				if (result.containsKey("transaction_ref")) {
					intent.putExtra("trans_ref",result.get("transaction_ref"));
					// The reference is also stored in VelsafenInterface as the last transaction
					// reference.
					VelsafenInterface.getInstance().setLastTransactionRef(result.get("transaction_ref"));
				}
				result.containsKey("history_id");

				if (result.containsKey("tsi")) {
					intent.putExtra("tsi", result.get("tsi"));
				}
				// Checked after "tsi", so when both keys exist the uppercase value is the one
				// kept.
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
					intent.putExtra("cvm_result",result.get("CVMResult"));
				}
				if (result.containsKey("application_label")) {
					intent.putExtra("application_label",result.get("application_label"));
				}
				if (result.containsKey("AID")) {
					intent.putExtra("aid", result.get("AID"));
				}
				// Only a code equal to "0" counts as approved; any other value, for example "05",
				// is marked declined.
				if (result.get("transaction_response_code").equalsIgnoreCase("0")) {
					intent.putExtra("status", "approved");
				}else
					intent.putExtra("status", "declined");
				if(result.containsKey("requireSignature"))
				{
					intent.putExtra("requireSignature", result.get("requireSignature"));
				}
				// Labels come from setting and values from the result; a missing ref_N or pg_ key
				// makes get return null, which is stored as a null extra.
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

			} 
			else if (result.containsKey("transaction_message"))
			{
				intent.putExtra("reason_msg",result.get("transaction_message"));	
			} else {
				intent.putExtra("reason_msg",getResources().getString(R.string.error_server_response));	
			}
		}

		// The ordinal used here is what onActivityResult maps back through RequestCode.values().
		startActivityForResult(intent,
				GlobalVariables.RequestCode.result_dialog_intent.ordinal());

	}
	
	
	@Override
	public void showBluetooth() 
	{
		
	}

	/**
	 * With exactly one AID it is selected as index 0 without asking. Any other size, including
	 * zero, opens a list dialog whose tapped index goes to selectAid.
	 */
	@Override
	public void showAIDList(ArrayList<String> list) 
	{
		if(list.size()!=1)
		{
			String[] aidNames = new String[list.size()];
			for(int i=0;i<aidNames.length;i++)
				aidNames[i] = list.get(i);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select AIDs");
			builder.setItems(aidNames, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					paymentController.selectAid(item);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}else
			paymentController.selectAid(0);
	}
	/**
	 * Posts through handler so the view changes run on the main thread whichever thread reports
	 * the connection.
	 */
	@Override
	public void readerConnected(boolean isConnected) 
	{
		if(isConnected)
		{
			handler.post(runReaderConnected);
		}else
			handler.post(readerOff);
	}
	/**
	 * The level is stored before posting because the runnable reads battery_value later. For
	 * example, 61 is high, 60 is mid, 30 is normal-low and 10 is critical.
	 */
	@Override
	public void showBatteryLevel(int batteryLevel)
	{
		battery_value = batteryLevel;
		if (batteryLevel == 100)
			handler.post(batteryFull);
		else if (batteryLevel < 100 && batteryLevel > 60)
			handler.post(batteryHigh);
		else if (batteryLevel < 61 && batteryLevel > 30)
			handler.post(batteryMid);
		else if (batteryLevel < 31 && batteryLevel > 10)
			handler.post(batteryNormalLow);
		else
			handler.post(batteryCritical);
	}
	/**
	 * Posts readerError only when getCardPresentVoid, trimmed, equals "1"; otherwise the error is
	 * ignored.
	 */
	@Override
	public void showReaderError()
	{	
		if(VelsafenInterface.getInstance().getCardPresentVoid().trim().equals("1"))
			handler.post(readerError);
	}
	@Override
	public void showMsg(String header, String msg) 
	{
		handler.post(showErrorMsg(header,msg));
	}
	/**
	 * Builds the dialog directly rather than through handler, so it has to be called on the main
	 * thread. Confirm sends the typed text and cancel sends an empty string; the pin field is left
	 * as it was.
	 */
	@Override
	public void onRequestPinEntry() 
	{
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.pin_dialog);
		dialog.setTitle("Enter Pin");
		dialog.findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				String pin = ((EditText) dialog.findViewById(R.id.pinEditText)).getText().toString();
				paymentController.sendPin(pin);
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				paymentController.sendPin("");
				dialog.dismiss();
			}
		});
		// Back answers as Cancel does.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface d) 
			{
				paymentController.sendPin("");
			}
		});
		dialog.show();
	}
	@Override
	public boolean isProcessingShowing() 
	{
		// processingDialog is kept after dismiss, so this reads false once dismissed rather than
		// checking for null alone.
		return processingDialog != null && processingDialog.isShowing();
	}
	/**
	 * Posts so callers on any thread can show or update the processing dialog.
	 */
	@Override
	public void showMessageOnDialog(String msg) 
	{
		handler.post(showDialogMessage(msg));
	}
	/**
	 * Dismisses on the main thread and keeps the reference, which isProcessingShowing relies on.
	 */
	@Override
	public void dismissDialog() 
	{
		Log.d("TranxCard","dismissDialog");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(processingDialog!=null)
					processingDialog.dismiss();
			}
		});
	}
	/**
	 * Reads the field's current text each time it is called.
	 */
	@Override
	public String getRef1() 
	{
		return ref1.getText().toString();
	}
	@Override
	public String getRef2() 
	{
		return ref2.getText().toString();
	}
	@Override
	public String getRef3() 
	{
		return ref3.getText().toString();
	}
	@Override
	public String getRef4() 
	{
		return ref4.getText().toString();
	}
	@Override
	public String getPin() 
	{
		return pin;
	}
	@Override
	public History getCurrentHistory() 
	{
		return this.currentHistory;
	}
	/**
	 * Both showDialog forms forward to Helper on the main thread, so the controller may call them
	 * from any thread.
	 */
	@Override
	public void showDialog(final String title,final String message,final DialogInterface.OnClickListener negative,final DialogInterface.OnClickListener positive,final String negativeLabel,final String positiveLabel)
	{
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				Helper.showDialog(TranxRefundA.this,title,message,negative,positive,negativeLabel,positiveLabel);	
			}
		});
			
	}
	@Override
	public void showDialog(final String title,final String message)
	{
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				Helper.showDialog(TranxRefundA.this,title,message);	
			}
		});
	}
	/**
	 * Same main-thread forwarding, through Helper's close-app dialog.
	 */
	@Override
	public void showCloseDialog(final String title,final String message)
	{
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				Helper.showCustomCloseAppDialog(TranxRefundA.this,title,message);
			}
		});
			
	}
	@Override
	public void showReaderSyncFail() 
	{
	}
	/**
	 * Each merchant getter reads the spinner's current selection through Helper, so changing the
	 * merchant before confirming changes the credentials used.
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
	 * Returns the spinner position as a string, matching how init maps local_mid to a position.
	 */
	@Override
	public String getCurrentMerchantLocalId() {
		return String.valueOf(merchantName.getSelectedItemPosition());
	}
	@Override
	public void onRequestSignature(HashMap<String, String> result) 
	{
		
	}
}
