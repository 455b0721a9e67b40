/*
 * Runs the void of one earlier transaction, taken from the History record passed in the launching
 * intent under "History". onCreate binds the views and then calls init, which loads Setting,
 * registers the activity with the shared PaymentController and copies the amount, merchant and
 * references from the record onto the screen. Confirm posts a processing dialog and starts the
 * controller with the "void" command, and the PaymentListener getters answer from currentAmount,
 * the History record, the reference fields and the merchant spinner. showTransactionDialog turns
 * the controller's result map into an intent for PaymentReceiptA, and onActivityResult may then
 * finish this screen with a success flag. Callbacks that touch views go through the shared handler
 * or runOnUiThread.
 */
package com.lanmenex.swiffpay.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
 * Screen for voiding a transaction picked from History. The amount, tip, tax and references come
 * from the History record and are shown read-only. In card-present void mode (VelsafenInterface
 * card-present-void flag "1") the reader must be connected before Confirm is shown; otherwise
 * Confirm is available at once and reader events are ignored.
 */
public class TranxVoidA extends ActionBarActivity implements PaymentListener, ReaderStatusListener {

	/**
	 * Set to "void" in init. showTransactionDialog sends it as the receipt "type" and uses "pay"
	 * only when it is empty.
	 */
	private String command = "";
	PaymentController paymentController;
	/**
	 * The record being voided, read from the intent in init. init and several getters read its
	 * fields without a null check, so the extra must be present.
	 */
	History currentHistory;
	private Setting setting;
	/**
	 * getPin returns this field. The PIN typed in onRequestPinEntry goes straight to
	 * paymentController.sendPin instead.
	 */
	private String pin;
	private String inter_app_extra;
	PaymentListener paymentListener;

	private TextView amountDisplayText;
	private Spinner merchantName;
	/**
	 * A digit string with no separators, first filled from the History amount in init and edited
	 * by the keypad. When it is empty, Confirm shows the enter-amount alert. getInitialAmount
	 * returns it raw, and getAmount passes it through Helper.processAmount.
	 */
	private String currentAmount = "";
	/**
	 * Copied from the History record's user in init.
	 */
	private String currentUser = "0";
	/**
	 * Most digits currentAmount may hold. appendNumber rejects a whole input that would pass it:
	 * with 9 digits, "00" would make 11 and is dropped, while "0" makes 10 and is kept.
	 */
	private int amountLength = 10;
	/**
	 * The most recent battery-banner countdown, kept so readerOff can cancel it before it hides
	 * the banner.
	 */
	private CountDownTimer timer;
	private Button numpad_1;
	private Button numpad_2;
	private Button numpad_3;
	private Button numpad_4;
	private Button numpad_5;
	private Button numpad_6;
	private Button numpad_7;
	private Button numpad_8;
	private Button numpad_9;
	private Button numpad_0;
	private Button numpad_00;
	private LinearLayout numpad_back;

	/**
	 * Created in init, which runs from onCreate on the main thread, so every runnable posted here
	 * runs on the UI thread. The reader and payment callbacks use it for all view changes.
	 */
	private Handler handler;
	/**
	 * The one full-screen progress dialog, created lazily by showDialogMessage and reused while it
	 * is showing. dismissDialogMessage closes it and isProcessingShowing reports on it.
	 */
	private Dialog processingDialog;

	private Button btnContinue;

	private Button btnReaderConnect;

	private TextView currency;
	String sAmount;
	private Animation slideDown;
	private LinearLayout battery_status;
	private TextView battery_message;
	private ImageView battery_icon;
	private TextView battery_percentage;

	// reference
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
	/**
	 * Last level given to showBatteryLevel. The posted battery runnables print it, except
	 * batteryFull, which prints a fixed 100.
	 */
	private int battery_value;

	/**
	 * Shared by the twelve keys wired in initNumPad. It maps each view id to the digit string for
	 * appendNumber, or to deleteNumber for the back key.
	 */
	private View.OnClickListener numPadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View numpad) {
			Log.d("numPadClickListener", "onClick");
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
			// The back key is a LinearLayout, not a Button, but it is matched by id like the
			// others.
			case R.id.btn_back:
				deleteNumber();
				break;
			}
		}
	};

	/**
	 * Confirm handler. The processing message is posted to the handler while processPayment runs
	 * at once, so the dialog appears only after this click returns.
	 */
	private View.OnClickListener continueBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// This is blank only when the History amount was empty or all its digits were deleted
			// with the keypad.
			if (!currentAmount.equals(""))// if amount is not blank
			{
				showMessageOnDialog(getResources().getString(R.string.msg_processing));
				processPayment();
			}

			else
				Helper.showDialog(TranxVoidA.this, getResources().getString(R.string.header_enter_amount), getResources().getString(R.string.alert_amount_msg));
		}
	};

	/**
	 * Starts reader setup only when at least one Bluetooth device is paired. With none paired, it
	 * alerts the user to connect a device instead.
	 */
	private View.OnClickListener readerConnectBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			if (paymentController.getBluetoothReader().getPairedDevicesCount() > 0) {
				paymentController.getBluetoothReader().initReader();
			} else {
				Helper.showDialog(TranxVoidA.this, getResources().getString(R.string.header_connect_device), getResources().getString(R.string.alert_connect_msg));
			}
		}

	};

	/**
	 * Each battery runnable shows the banner with its colour, text and icon, then starts a
	 * 5-second CountDownTimer whose onFinish slides the banner away. onTick is empty because only
	 * the end of the countdown matters.
	 */
	private Runnable batteryFull = new Runnable() {

		@Override
		public void run() {
			battery_status.setVisibility(View.VISIBLE);
			battery_status.setBackgroundResource(R.drawable.footer_bg_green);
			battery_message.setText(getResources().getString(R.string.battery_full));
			battery_icon.setVisibility(View.VISIBLE);
			battery_icon.setBackgroundResource(R.drawable.battery_full);
			// Fixed at 100 because this runnable is posted only when the level equals 100.
			battery_percentage.setText(" " + 100 + "%");
			// 5000 ms in total with 1000 ms ticks, so the banner stays about five seconds unless
			// readerOff cancels the timer.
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
	private Runnable batteryHigh = new Runnable() {

		@Override
		public void run() {
			battery_status.setVisibility(View.VISIBLE);
			battery_status.setBackgroundResource(R.drawable.footer_bg_green);
			battery_message.setText(getResources().getString(R.string.battery_high));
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
	 * Same green banner and message text as batteryHigh; only the icon differs, for levels 31 to
	 * 60.
	 */
	private Runnable batteryMid = new Runnable() {

		@Override
		public void run() {
			battery_status.setVisibility(View.VISIBLE);
			battery_status.setBackgroundResource(R.drawable.footer_bg_green);
			battery_message.setText(getResources().getString(R.string.battery_high));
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
	 * Orange banner for levels 11 to 30.
	 */
	private Runnable batteryNormalLow = new Runnable() {

		@Override
		public void run() {
			battery_status.setVisibility(View.VISIBLE);
			battery_status.setBackgroundResource(R.drawable.footer_bg_orange);
			battery_message.setText(getResources().getString(R.string.battery_mid));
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
	 * Red banner for every level showBatteryLevel does not place in a higher band: 10 and below,
	 * including zero and negatives, and values above 100.
	 */
	private Runnable batteryCritical = new Runnable() {

		@Override
		public void run() {
			battery_status.setVisibility(View.VISIBLE);
			battery_status.setBackgroundResource(R.drawable.footer_bg_red);
			battery_message.setText(getResources().getString(R.string.battery_low));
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
	private Runnable readerSynch = new Runnable() {

		@Override
		public void run() {

		}

	};

	private Runnable miurareaderReady = new Runnable() {

		@Override
		public void run() {
		}

	};

	private Runnable insertCard = new Runnable() {

		@Override
		public void run() {
			Log.d("TVA", "insertCard");
			
		}

	};

	/**
	 * Posted by readerConnected(true) in card-present mode. It swaps the reader button for
	 * Confirm, which stays hidden until then.
	 */
	private Runnable runReaderConnected = new Runnable() {

		@Override
		public void run() {
			Log.d("TVA", "runReaderConnected");
			enableContinueButton(true);
		}
	};

	private Runnable readyToProcess = new Runnable() {

		@Override
		public void run() {
			Log.d("TVA", "readerToProcess");
		}

	};
	
	private Runnable serialReadyToProcess = new Runnable() {

		@Override
		public void run() {
			Log.d("TVA", "serialreaderToProcess");
		}

	};

	private Runnable readerReadyProcess = new Runnable() {

		@Override
		public void run() {
			Log.d("TVA", "readerReadyProcess");
		}

	};

	/**
	 * Posted by showReaderError only in card-present mode. It closes the progress dialog and hides
	 * Confirm. The reader button then says not detected, so the user can tap it to retry the
	 * connection.
	 */
	private Runnable readerError = new Runnable() {

		@Override
		public void run() {
			dismissDialog();
			enableContinueButton(false);
			btnReaderConnect.setText(getResources().getString(R.string.reader_not_detected));
		}
	};

	/**
	 * Posted when the reader reports a disconnect. It also cancels a pending battery timer and
	 * clears the banner animation before hiding it, so a late onFinish cannot slide the banner
	 * back in.
	 */
	private Runnable readerOff = new Runnable() {
		@Override
		public void run() {
			Log.d("TVA", "readerOff");
			dismissDialog();
			if(timer != null)
				timer.cancel();
			battery_status.clearAnimation();
			battery_status.setVisibility(View.GONE);
			enableContinueButton(false);
			btnReaderConnect.setText(getResources().getString(R.string.reader_not_detected));
		}
	};

	private Runnable dismissDialogMessage = new Runnable() {

		@Override
		public void run() {
			// processingDialog may never have been created if no processing message was shown.
			if (processingDialog != null) {
				processingDialog.dismiss();
			}

		}

	};

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		setContentView(R.layout.cardview);

		Helper.initActionBar(this, getResources().getString(R.string.title_card_void));
		btnContinue = (Button) findViewById(R.id.reader_continue);
		btnReaderConnect = (Button) findViewById(R.id.reader_none);
		amountDisplayText = (TextView) findViewById(R.id.total_amount);
		currency = (TextView) findViewById(R.id.currency);

		// initializing reference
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

		slideDown = AnimationUtils.loadAnimation(this, R.anim.slidebardown);
		battery_status = (LinearLayout) findViewById(R.id.reader_status_bg);
		battery_message = (TextView) findViewById(R.id.battery_message);
		battery_icon = (ImageView) findViewById(R.id.battery_logo);
		battery_percentage = (TextView) findViewById(R.id.battery_percentage);
		merchantName = (Spinner) findViewById(R.id.manual_merchant_name);

		// button tax
		View payment_tax_section = findViewById(R.id.payment_tax_section);
		// Painted in the off colour because the tax comes from the History record through getTax,
		// not from a toggle on this screen.
		payment_tax_section.setBackgroundColor(getResources().getColor(R.color.tax_field_off));

		// init merchant dropdown
		initMerchantList();

		// Confirm starts hidden. For a simple void, init shows it at once; in card-present mode,
		// runReaderConnected shows it once the reader reports a connection.
		enableContinueButton(false);
		btnContinue.setOnClickListener(continueBtnListener);
		btnReaderConnect.setOnClickListener(readerConnectBtnListener);
		init();
	}

	/**
	 * Overrides
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean val = false;

		// The action-bar home button closes the screen without setting a result, so the caller
		// sees no success flag.
		switch (item.getItemId()) {
		case android.R.id.home:

			this.finish();
			val = true;

			break;
		default:
			val = super.onOptionsItemSelected(item);

			break;
		}

		return val;
	}

	/**
	 * Private Methods: Keypad Events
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
	 * A zero or "00" typed into an empty amount is ignored, so the amount never gets leading
	 * zeros. Any input that would pass amountLength is dropped whole, never cut short. Example: ""
	 * then "0" stays "", while "5" then "00" gives "500". The display is formatted with
	 * setting.currency_code, so setting must already be loaded.
	 */
	private void appendNumber(String numberInput) {
		Log.d("currentAmount.length", currentAmount.length() + "");
		if (numberInput.equals("0") || numberInput.equals("00")) {
			if (currentAmount.length() != 0) // no leading zeros
			{
				if (currentAmount.length() + numberInput.length() <= amountLength) // acceptable
				// length
				{
					currentAmount = currentAmount + numberInput;
					amountDisplayText.setText(Helper.formatNumberToCurrency(currentAmount, setting.currency_code));
				}
			}
		}

		else // for 1-9 is entered
		{
			if (currentAmount.length() + numberInput.length() <= amountLength) // acceptable
			// length
			{
				currentAmount = currentAmount + numberInput;
				amountDisplayText.setText(Helper.formatNumberToCurrency(currentAmount, setting.currency_code));
			}
		}

	}

	/**
	 * Removes the last digit and does nothing when the amount is already empty. Once the amount is
	 * empty the display shows a formatted "0", e.g. "7" becomes "" and displays as zero.
	 */
	private void deleteNumber() {
		if (!TextUtils.isEmpty(currentAmount)) {
			currentAmount = currentAmount.substring(0, currentAmount.length() - 1);

			if (currentAmount.equals(""))
				amountDisplayText.setText(Helper.formatNumberToCurrency("0", setting.currency_code));
			else
				amountDisplayText.setText(Helper.formatNumberToCurrency(currentAmount, setting.currency_code));
		}

	}

	/**
	 * Private Methods: Page Specific
	 */

	private void init() {

		// Loaded first because every amount display below reads setting.currency_code.
		setting = new Setting(this);
		command = "void";
		currency.setText((setting.currency_code));
		// The keypad layout is hidden, since the amount comes from the History record.
		findViewById(R.id.pinpad_layout).setVisibility(View.GONE);

		btnContinue.setText(getResources().getString(R.string.confirm_void));

		// Created once only, so calling init again keeps the same handler and any runnables
		// already queued on it.
		if (handler == null)
			handler = new Handler();
		paymentController = PaymentController.getInstance();

		// The flag is trimmed and must equal "1". Any other value, including an empty one, means a
		// simple void. In card-present mode the activity is both payment and reader listener, and
		// the connection check answers through readerConnected. Otherwise null is passed as the
		// reader listener and Confirm is shown at once.
		if (VelsafenInterface.getInstance().getCardPresentVoid().trim().equals("1")) { // check if card present void
			paymentController.setListener(this, this);
			paymentController.checkReaderConnection();
		} else {
			paymentController.setListener(this, null);
			enableContinueButton(true);
		}

		// The launching intent must carry this Parcelable extra; the lines below read its fields
		// directly.
		currentHistory = getIntent().getParcelableExtra("History");

		Log.d("History amount", currentHistory.amount);
		Log.d("History tip", currentHistory.tip);
		// Separators are removed so the stored amount has the same plain-digit form as keypad
		// input.
		currentAmount = Helper.removeSeparator(currentHistory.amount);
		currentUser = currentHistory.user;

		// local_mid is a spinner position, matching getCurrentMerchantLocalId, which returns the
		// selected position as a string. A null or empty value selects position 0. A non-numeric
		// value makes parseInt throw NumberFormatException.
		int localMerchantId = 0;
		if (currentHistory.local_mid != null && !TextUtils.isEmpty(currentHistory.local_mid)) {
			localMerchantId = Integer.parseInt(currentHistory.local_mid);
		}
		merchantName.setSelection(localMerchantId);

		setHistoryData();
	}

	public void initMerchantList() {
		Helper.initializeMerchantList(this, merchantName, false);
	}

	private void setHistoryData() {
		setReferences();
		// Shows the History amount as stored, with separators, not the cleaned currentAmount.
		amountDisplayText.setText(Helper.formatNumberToCurrency(currentHistory.amount, setting.currency_code));

	}

	/**
	 * Replaces the controller that init took from PaymentController.getInstance.
	 */
	public void setPaymentController(PaymentController paymentController) {
		this.paymentController = paymentController;
	}

	/**
	 * Stores a listener in paymentListener; init registers the activity itself with the
	 * controller, not this field.
	 */
	public void setPaymentListener(PaymentListener paymentListener) {
		this.paymentListener = paymentListener;

	}

	/**
	 * Pans the window for the soft keyboard, then resets the form through clearPage. setting must
	 * already be loaded because clearPage formats the zero amount with its currency code.
	 */
	public void initializePage() {
		getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		clearPage();
	}

	/**
	 * Each of the four references is shown only when its value is non-empty, with the recorded
	 * label. The field is disabled so the value getRefN returns is the recorded one. An empty
	 * value hides the whole section.
	 */
	private void setReferences() {
		if (!TextUtils.isEmpty(currentHistory.ref1_value)) {
			ref1_section.setVisibility(View.VISIBLE);
			ref1_label.setText(currentHistory.ref1_label);
			ref1.setText(currentHistory.ref1_value);
			ref1.setEnabled(false);
		} else
			ref1_section.setVisibility(View.GONE);

		if (!TextUtils.isEmpty(currentHistory.ref2_value)) {
			ref2_section.setVisibility(View.VISIBLE);
			ref2_label.setText(currentHistory.ref2_label);
			ref2.setText(currentHistory.ref2_value);
			ref2.setEnabled(false);
		} else
			ref2_section.setVisibility(View.GONE);

		if (!TextUtils.isEmpty(currentHistory.ref3_value)) {
			ref3_section.setVisibility(View.VISIBLE);
			ref3_label.setText(currentHistory.ref3_label);
			ref3.setText(currentHistory.ref3_value);
			ref3.setEnabled(false);
		} else
			ref3_section.setVisibility(View.GONE);

		if (!TextUtils.isEmpty(currentHistory.ref4_value)) {
			ref4_section.setVisibility(View.VISIBLE);
			ref4_label.setText(currentHistory.ref4_label);
			ref4.setText(currentHistory.ref4_value);
			ref4.setEnabled(false);
		} else
			ref4_section.setVisibility(View.GONE);
	}

	/**
	 * Resets the merchant to position 0, empties the four reference fields and sets the amount to
	 * empty, displayed as a formatted 0.
	 */
	private void clearPage() {
		// clear field
		merchantName.setSelection(0);

		// ref 1 to 4
		ref1.setText("");
		ref2.setText("");
		ref3.setText("");
		ref4.setText("");

		// initialize keypad
		currentAmount = "";
		amountDisplayText.setText(Helper.formatNumberToCurrency("0", setting.currency_code));

	}

	/**
	 * Reloads Setting and the currency label only; the bundle is not read.
	 */
	public void initializePage(Bundle bundle) {
		setting = new Setting(this);
		currency.setText((setting.currency_code));
	}

	@Override
	public void onResume() {
		Log.d("TranxVoid", "onResume");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		} else {
			if (!getResources().getBoolean(R.bool.is_tablet)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

			}
		}

		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("onActivityResult requestCode", "" + requestCode);
		Log.d("onActivityResult resultCode", "" + resultCode);
		// requestCode is used as an ordinal into RequestCode.values(). A code outside that range
		// throws ArrayIndexOutOfBoundsException here and in the switch.
		Log.d("RequestCode.values()[requestCode]", "" + GlobalVariables.RequestCode.values()[requestCode]);

		switch (GlobalVariables.RequestCode.values()[requestCode]) {
		case result_dialog_intent: {

			/*
			 * After voiding, go back to the History screen if the receipt
			 * screen asks for it
			 */
			if (resultCode == RESULT_OK) {
				// data is read without a null check whenever the result is RESULT_OK.
				boolean backToHistory = data.getBooleanExtra("backToHistory", false);

				if (backToHistory) {
					// Hands "success" = true back to the screen that started this one and closes
					// this screen.
					Intent result = new Intent();
					result.putExtra("success", true);
					setResult(RESULT_OK, result);
					finish();
				}
			}

			break;
		}
		default:
			break;
		}
	}

	/*****************************************************************************************************************
	 * PAYMENT VOID METHODS
	 ******************************************************************************************************************/

	private void processPayment() {
		// Every Confirm on this screen starts the controller with the fixed command "void".
		paymentController.startProcessing("void");
	}

	/*********************************************************************************************************************
	 * HANDLERS - Payment Process Mechanisms
	 **********************************************************************************************************************/

	private void enableContinueButton(boolean value) {
		if (value) {
			btnContinue.setVisibility(View.VISIBLE);
			btnReaderConnect.setVisibility(View.GONE);
		} else {
			btnContinue.setVisibility(View.GONE);
			btnReaderConnect.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns a runnable for the handler. If the dialog is already showing, only a non-empty
	 * message replaces the body text; an empty one leaves the old text. Otherwise it builds a new
	 * full-screen, non-cancellable dialog with a blinking body. Nothing is shown once the activity
	 * is finishing.
	 */
	private synchronized Runnable showDialogMessage(final String msg) {
		return new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					if (processingDialog != null && processingDialog.isShowing()) {
						if (!TextUtils.isEmpty(msg)) {
							processingDialog.findViewById(R.id.bodyMessage).setVisibility(View.VISIBLE);
							((TextView) processingDialog.findViewById(R.id.bodyMessage)).setText(msg);
						}
					} else {
						processingDialog = new Dialog(TranxVoidA.this, android.R.style.Theme_Light);
						processingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						processingDialog.setContentView(R.layout.initialize);

						// Animation blink
						animate(processingDialog);

						if (!TextUtils.isEmpty(msg)) {
							((TextView) processingDialog.findViewById(R.id.bodyMessage)).setText(msg);
						} else {
							processingDialog.findViewById(R.id.bodyMessage).setVisibility(View.GONE);
						}
						processingDialog.setCancelable(false);
						processingDialog.show();
					}
				}
			}
		};
	}

	/**
	 * The blink is attached with setAnimation, so it starts when the body view is next drawn, not
	 * at once.
	 */
	private void animate(Dialog dialog) {
		TextView bodyMessage = (TextView) dialog.findViewById(R.id.bodyMessage);
		Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.blink);
		bodyMessage.setAnimation(fadeIn);
	}

	/**
	 * Wraps the header and message so showMsg can post the alert through the handler.
	 */
	private Runnable showErrorMsg(final String header, final String msg) {

		return new Runnable() {
			@Override
			public void run() {

				Helper.showDialog(TranxVoidA.this, header, msg);
			}
		};
	}

	@Override
	public String getInitialAmount() {
		return currentAmount;
	}

	/**
	 * The cleaned digit string is passed through Helper.processAmount, while getInitialAmount
	 * hands out the same string unprocessed.
	 */
	@Override
	public String getAmount() {
		return Helper.processAmount(currentAmount);
	}

	@Override
	public String getTip() {
		// The tip always comes from the History record, since this screen has no tip entry.
		return Helper.processAmount(currentHistory.tip);
	}

	@Override
	public String getTax() {
		// Tax and tax rate are passed on unchanged from the History record.
		return currentHistory.tax;
	}

	@Override
	public String getTaxRate() {
		return currentHistory.tax_rate;
	}

	@Override
	public void showTransactionDialog(HashMap<String, String> result) {
		// Reloaded so the currency code and reference labels reflect the current settings.
		setting = new Setting(this);
		Intent intent = new Intent(this, PaymentReceiptA.class);
		if (result == null) {
			intent.putExtra("reason_msg", getResources().getString(R.string.error_connecting_server));

		} else if (result.containsKey("transaction_response_code")) {

			if (!TextUtils.isEmpty(command)) {
				intent.putExtra("type", command);
			} else
				intent.putExtra("type", "pay");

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

			// The amount is added only when both amount and currency are present, so the receipt
			// never shows one without the other.
			if (result.containsKey("amount") && result.containsKey("currency")) {
				intent.putExtra("currency", result.get("currency"));
				intent.putExtra("amount", Helper.formatNumberToCurrencyDisplay(result.get("amount"), setting.currency_code, true));
			}

			if (result.containsKey("tip")) {
				intent.putExtra("tip", Helper.formatNumberToCurrencyDisplay(result.get("tip"), setting.currency_code, true));
			}

			if (result.containsKey("initial_amount")) {
				intent.putExtra("initial_amount", Helper.formatNumberToCurrencyDisplay(result.get("initial_amount"), setting.currency_code, true));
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
				// The reference is also saved as the last transaction reference in
				// VelsafenInterface.
				VelsafenInterface.getInstance().setLastTransactionRef(result.get("transaction_ref"));
			}
			if (result.containsKey("history_id")) {
			}

			if (result.containsKey("tsi")) {
				intent.putExtra("tsi", result.get("tsi"));
			}
			// Both "tsi" and "TSI" map to the "tsi" extra. When both are present the upper-case
			// one wins, since it is written later.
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

			// A response code of "0" is approved and every other code is declined.
			if (result.get("transaction_response_code").equalsIgnoreCase("0")) {
				intent.putExtra("status", "approved");
			} else {
				intent.putExtra("status", "declined");

			}

			if (result.containsKey("requireSignature")) {
				intent.putExtra("requireSignature", result.get("requireSignature"));
			}

			/* for reference when sending and receiving void data */
			// ref 1 - 4 label
			intent.putExtra("ref1_label", setting.ref1);
			intent.putExtra("ref2_label", setting.ref2);
			intent.putExtra("ref3_label", setting.ref3);
			intent.putExtra("ref4_label", setting.ref4);

			// ref 1 - 4 values
			intent.putExtra("ref1_value", result.get("ref_1"));
			intent.putExtra("ref2_value", result.get("ref_2"));
			intent.putExtra("ref3_value", result.get("ref_3"));
			intent.putExtra("ref4_value", result.get("ref_4"));

			// merchant
			intent.putExtra("merchant_id", result.get("pg_mid"));
			intent.putExtra("terminal_id", result.get("pg_setting1"));
			/* end for void reference */

		} else if (result.containsKey("transaction_message")) {
			intent.putExtra("reason_msg", result.get("transaction_message"));
		} else {
			intent.putExtra("reason_msg", getResources().getString(R.string.error_server_response));
		}

		startActivityForResult(intent, GlobalVariables.RequestCode.result_dialog_intent.ordinal());
	}

	@Override
	public void showAIDList(ArrayList<String> aidList) {
		// A single AID is chosen at once as index 0. Any other count, an empty list included,
		// opens a list dialog whose tapped position goes to selectAid.
		if (aidList.size() != 1) {
			String[] items = new String[aidList.size()];
			String[] checkedItems = new String[items.length];
			for (int x = 0; x < items.length; x++) {
				items[x] = aidList.get(x);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select AIDs");
			builder.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int item) {
					paymentController.selectAid(item);

				}

			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			paymentController.selectAid(0);
		}
	}

	@Override
	public void readerConnected(boolean isConnected) {
		// Acts only in card-present mode. The outcome is posted through the handler so the button
		// swap runs on the UI thread.
		if (VelsafenInterface.getInstance().getCardPresentVoid().trim().equals("1")) { // check if card present void
			if (isConnected) {
				handler.post(runReaderConnected);
			} else {
				handler.post(readerOff);
			}

		}else{
			//ignore if simple void
		}
	}

	@Override
	public void showBatteryLevel(int batteryLevel) {
		// Bands: 100 full, 61 to 99 high, 31 to 60 mid, 11 to 30 normal-low, everything else
		// critical. Example: 45 fails the first two tests, passes "< 61 && > 30", posts batteryMid
		// and shows " 45%".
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
	public void showReaderError() {
		// In simple-void mode reader errors are ignored, so a reader problem cannot hide Confirm.
		if (VelsafenInterface.getInstance().getCardPresentVoid().trim().equals("1")) { // check if card present void
			handler.post(readerError);
		}else{
			//ignore if simple void
		}
	}

	@Override
	public void showMsg(String header, String msg) {
		// Posted through the handler so the alert is built on the UI thread.
		handler.post(showErrorMsg(header, msg));
	}

	@Override
	public void onRequestPinEntry() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.pin_dialog);
		dialog.setTitle("Enter Pin");
		dialog.findViewById(R.id.confirmButton).setOnClickListener(
				new android.view.View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						EditText pinEdit = (EditText) dialog.findViewById(R.id.pinEditText);
						String pin = pinEdit.getText().toString();
						paymentController.sendPin(pin);
						dialog.dismiss();
					}
				});
		dialog.findViewById(R.id.cancelButton).setOnClickListener(
				new android.view.View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						paymentController.sendPin("");
						dialog.dismiss();
					}
				});
		// Back answers as Cancel does.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				paymentController.sendPin("");
			}
		});
		dialog.show();
	}

	@Override
	public void showMessageOnDialog(String msg) {
		// Posted to the same handler as dismissDialog, so a show followed by a dismiss runs in
		// that order.
		handler.post(showDialogMessage(msg));
	}

	@Override
	public void dismissDialog() {
		Log.d("TranxCard", "dismissDialog");
		handler.post(dismissDialogMessage);
	}

	@Override
	public String getRef1() {
		// Returns whatever setReferences put in the field, or empty text when that reference was
		// hidden.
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
	public void showDialog(final String title, final String message, final DialogInterface.OnClickListener negative, final DialogInterface.OnClickListener positive, final String negativeLabel,
			final String positiveLabel) {
		// runOnUiThread runs the dialog at once when already on the UI thread, and otherwise
		// queues it there.
		runOnUiThread(new Runnable() {
			public void run() {
				Helper.showDialog(TranxVoidA.this, title, message, negative, positive, negativeLabel, positiveLabel);
			}
		});
	}

	@Override
	public void showDialog(final String title, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Helper.showDialog(TranxVoidA.this, title, message);
			}
		});
	}

	@Override
	public void showCloseDialog(final String title, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Helper.showCustomCloseAppDialog(TranxVoidA.this, title, message);
			}
		});
	}

	@Override
	public void showBluetooth() {

	}

	@Override
	public String getMerchantAcctID() {
		// The merchant account, sub-id and PIN all come from the spinner's current selection
		// through Helper.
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
		// The position is returned as a string, the same form init parses from local_mid.
		return String.valueOf(merchantName.getSelectedItemPosition());
	}

	@Override
	public boolean isProcessingShowing(){
		// Reports true only while the progress dialog exists and is on screen.
		if(processingDialog != null && processingDialog.isShowing()){
			
			return true;
		}else{
			
			return false;
		}
	}
	@Override
	public void showReaderSyncFail() {
		
	}

	@Override
	public void onRequestSignature(HashMap<String, String> requestParams) {
		
	}
}
