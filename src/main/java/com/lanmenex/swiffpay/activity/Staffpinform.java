/*
 * Collects a four-digit staff PIN on an on-screen keypad for a staff member picked from a spinner,
 * verifies it through the VelsafenInterface singleton, and returns it to the caller. Digit and
 * delete keys edit currentPin, and setPinMarks lights one mark per digit. Reaching four digits
 * calls checkPin, which selects the spinner's account and starts verification with this activity
 * as listener. On a pass, the activity either asks for a tip (tips enabled and command "pay") or
 * finishes at once with RESULT_OK. On a failure it shows the error and clears the entry. For a
 * "void" command, the caller's "user" index can lock the spinner.
 */
package com.lanmenex.swiffpay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.DatabaseHandler;
import com.lanmenex.swiffpay.utils.Helper;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.TransactionInterfaceListener;

import java.util.HashMap;
import java.util.List;

public class Staffpinform extends ActionBarActivity implements TransactionInterfaceListener{
	private Button pinMark1;
	private Button pinMark2;
	private Button pinMark3;
	private Button pinMark4;
	/**
	 * Digits typed so far; appendNumber keeps its length between 0 and maxLength.
	 */
	private String currentPin = "";
	/**
	 * Caps currentPin; setPinMarks has cases only for lengths 0 to 4.
	 */
	private int maxLength = 4;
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
	private Button numpad_cancel;
	private LinearLayout numpad_back;
	private Spinner stafflistSpinner;
	/**
	 * Starts as "" and is replaced only by a non-empty "command" extra, so the later Log.d and
	 * equals calls never see null.
	 */
	private String command="";
	/**
	 * Text from the "currency" extra, shown beside the tip field in the add-tip dialog.
	 */
	private String currency="";
	private Setting setting;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_form);
		pinMark1 = (Button) findViewById(R.id.pin_1);
		pinMark2 = (Button) findViewById(R.id.pin_2);
		pinMark3 = (Button) findViewById(R.id.pin_3);
		pinMark4 = (Button) findViewById(R.id.pin_4);
		stafflistSpinner = (Spinner) findViewById(R.id.staff_spinner);

		// Must be built before the void branch below reads allowVoidByOtherStaff.
		setting = new Setting(this);
		
		initActionBar();
		initPinPad();
		// The spinner has to be filled before the void branch selects a row in it.
		initStaffList();
		
		if(!TextUtils.isEmpty(getIntent().getStringExtra("command"))) {
			command = getIntent().getStringExtra("command");
		}
		
		currency = getIntent().getStringExtra("currency");
		String userIndex = getIntent().getStringExtra("user");

		Log.d("staff pin form command", command);
		if(TextUtils.isEmpty(command)) {
			Log.d("command", "is empty");
		}
		
		// For a void, unless other staff may void, the staff choice is fixed to the caller's
		// index. For example, "user" = "2" sets SDK account 2, selects spinner row 2 and stops the
		// spinner from being clicked or focused. A missing or non-numeric "user" extra makes
		// Integer.parseInt throw.
		if(!TextUtils.isEmpty(command) && command.equals("void") ) {
			if(setting.allowVoidByOtherStaff()){
				//do nothing
			}else{
				int accountIndex = Integer.parseInt(userIndex);
				VelsafenInterface.getInstance().setUserAccountWithIndex(accountIndex);
				stafflistSpinner.setSelection(accountIndex, true);
				stafflistSpinner.setClickable(false);
				stafflistSpinner.setFocusable(false);
			}
		}
	}
	
	private void initActionBar() {
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setLogo(R.drawable.logo_splash);
		getSupportActionBar().setCustomView(R.layout.actionbar_view);
		TextView mActionBarTitle = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title);
		mActionBarTitle.setText(getResources().getString(R.string.staff_pin_page_label));
		
		// Tapping the title finishes without calling setResult.
		mActionBarTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	private void initStaffList() {

		// Spinner rows come from DatabaseHandler.getAllLabels in that order. The row position is
		// what checkPin and the void branch pass as the account index.
		DatabaseHandler db = new DatabaseHandler(getApplicationContext());
		List<String> labels = db.getAllLabels();
		
		for(int i=0;i<labels.size();i++){
			Log.d("list["+i+"]",labels.get(i));
		}
				
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);

		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stafflistSpinner.setAdapter(dataAdapter);
		// With an empty label list nothing is selected, and getSelectedItemPosition returns -1,
		// which the keypad listener checks.
		stafflistSpinner.setSelection(0);
	}

	private void initPinPad() {
		
		 numpad_1 = (Button) findViewById(R.id.num_one);
		 numpad_2 = (Button) findViewById(R.id.num_two);
		 numpad_3 = (Button) findViewById(R.id.num_three);
		 numpad_4 = (Button) findViewById(R.id.num_four);
		 numpad_5 = (Button) findViewById(R.id.num_five);
		 numpad_6 = (Button) findViewById(R.id.num_six);
		 numpad_7 = (Button) findViewById(R.id.num_seven);
		 numpad_8 = (Button) findViewById(R.id.num_eight);
		 numpad_9 = (Button) findViewById(R.id.num_nine);
		 numpad_0 = (Button) findViewById(R.id.num_zero);
		 numpad_cancel = (Button) findViewById(R.id.cancel);
		 numpad_back = (LinearLayout) findViewById(R.id.delete);
		
		// All keys share one listener that dispatches on the view id.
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
		numpad_cancel.setOnClickListener(numPadClickListener);
		numpad_back.setOnClickListener(numPadClickListener);
	}
	
	private void clear() {
		currentPin = "";
		setPinMarks();
	}

	private View.OnClickListener numPadClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View numpad) {
			Log.d("numPadClickListener", "onClick");

			// While no staff row is selected, every key, including cancel and delete, only shows
			// the no-staff error.
			if (stafflistSpinner.getSelectedItemPosition() < 0) {
				Helper.showDialog(
						Staffpinform.this,
						getResources().getString(R.string.error),
						getResources().getString(
								R.string.error_no_staff_name));
			} else {
				switch (numpad.getId()) {

				case R.id.cancel:
					clear();
					break;
				case R.id.num_one:
					appendNumber("1");
					break;
				case R.id.num_two:
					appendNumber("2");
					break;
				case R.id.num_three:
					appendNumber("3");
					break;
				case R.id.num_four:
					appendNumber("4");
					break;
				case R.id.num_five:
					appendNumber("5");
					break;
				case R.id.num_six:
					appendNumber("6");
					break;
				case R.id.num_seven:
					appendNumber("7");
					break;
				case R.id.num_eight:
					appendNumber("8");
					break;
				case R.id.num_nine:
					appendNumber("9");
					break;
				case R.id.num_zero:
					appendNumber("0");
					break;
				case R.id.delete:
					deleteNumber();
					break;
				}
			}
		}
	};
	
	private void appendNumber(String numberInput) {

		// Digits typed past maxLength are dropped.
		if (currentPin.length() < maxLength) {
			currentPin += numberInput;
		}
		Log.d("currentPin", String.valueOf(currentPin.length()));
		setPinMarks();
	}

	private void deleteNumber() {

		// Deleting on an empty PIN does nothing, so the marks are not redrawn.
		if (!TextUtils.isEmpty(currentPin)) {
			currentPin = currentPin.substring(0, currentPin.length() - 1);
			Log.d("currentPin.length", String.valueOf(currentPin.length()));
			setPinMarks();
		}
		Log.d("currentPin", String.valueOf(currentPin.length()));
	}
	
	private void setPinMarks() {

		// Mark n is enabled when n digits or more are entered; for length 2, marks 1 and 2 are on.
		// Length 4 starts verification directly, with no separate submit key.
		switch (currentPin.length()) {
		case 0:
			pinMark1.setEnabled(false);
			pinMark2.setEnabled(false);
			pinMark3.setEnabled(false);
			pinMark4.setEnabled(false);
			break;
		case 1:
			pinMark1.setEnabled(true);
			pinMark2.setEnabled(false);
			pinMark3.setEnabled(false);
			pinMark4.setEnabled(false);
			break;
		case 2:
			pinMark1.setEnabled(true);
			pinMark2.setEnabled(true);
			pinMark3.setEnabled(false);
			pinMark4.setEnabled(false);
			break;
		case 3:
			pinMark1.setEnabled(true);
			pinMark2.setEnabled(true);
			pinMark3.setEnabled(true);
			pinMark4.setEnabled(false);
			break;
		case 4:
			pinMark1.setEnabled(true);
			pinMark2.setEnabled(true);
			pinMark3.setEnabled(true);
			pinMark4.setEnabled(true);
			checkPin(currentPin);
			break;
			default:
		}
	}
	
	private void checkPin(String pin) {
		Helper.showProcessingDialog(this);
		// The account is set from the spinner position before verifyStaffPin, so the PIN is
		// checked against the selected staff row.
		VelsafenInterface.getInstance().setUserAccountWithIndex(stafflistSpinner.getSelectedItemPosition());// selected staff
		VelsafenInterface.getInstance().verifyStaffPin(this, this,  pin);
	}
	
	protected void onResume() {
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || getResources().getBoolean(R.bool.is_tablet)==false)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		super.onResume();
	}

	@Override
	public void onReceiveFailedVerifyFgsPin(int errorCode) {

		Helper.dismissDialog();
		Helper.showFgsFailedError(this, errorCode);
		// The entry is cleared after a failure, so the next attempt starts from zero digits and
		// four fresh marks.
		clear();
	}

	@Override
	public void onReceivePassVerifyFgsPin(boolean isLocked) {
		Helper.dismissDialog();
		Log.d("command",command);
		Log.d("tip enable", String.valueOf(setting.isTipEnabled()));
		
		// A freshly read Setting decides between the tip dialog and finishing straight away.
		Setting setting = new Setting(this);
		// Only a "pay" command with tips enabled asks for a tip; any other case returns an empty
		// tip.
		if(setting.isTipEnabled() && command.equals("pay")){
			showAddTipDialog();
		}else{
			closeStaffPin("");
		}
	}

	@Override
	public void onReceiveTransactionResult(HashMap<String, String> result) {		
	}
	
	private void showAddTipDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View view = getLayoutInflater().inflate(R.layout.addtip_dialog, null);

		final EditText tip = (EditText) view.findViewById(R.id.tip);
		tip.setHint(Helper.formatNumberToCurrency("0", setting.currency_code));
		
		final TextView currency = (TextView) view.findViewById(R.id.currency);
		currency.setText(this.currency);
		
		tip.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
							
				// The text is reformatted only for a typed character (count<=1, before==0), a
				// deletion (count<1, before>=1) or a paste (count>1, before==0). The setText call
				// below fires this watcher again with before and count both at least 1, which
				// matches no branch, so the reformatting does not loop.
				boolean isValid = false;
				if(s.length() != 0) 
				{
					if (count<=1 && before==0) {
						isValid = true;
					} else if (count<1 && before>=1) {
						//remove number
						isValid = true;
					} else if (count>1 && before==0) {
						//copy paste number
						isValid = true;
					}
				}
				
				if (isValid) 
				{
					// Separators are stripped and the remaining digits are formatted again with
					// setting.currency_code.
					String amount_in_cent = Helper.removeSeparator(s.toString());
					CharSequence display = Helper.formatNumberToCurrency(amount_in_cent, setting.currency_code);
					tip.setText(display);
					Editable edt = tip.getText();
					// The caret is moved to the end so the next digit lands on the right.
					Selection.setSelection(edt, tip.length());
					
				}	
			}
		});
		
		
		// Add action buttons
		builder.setView(view)
			.setTitle(R.string.header_add_tip)
			.setPositiveButton(R.string.next_label,
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int id) {
						
						// The tip goes back with its separators removed, in the same form as the
						// amount_in_cent value used while typing.
						String sTip = Helper.removeSeparator(tip.getText().toString());
						closeStaffPin(sTip);
					}
				});
		// The dialog cannot be cancelled, so Next is the only way out, and Next always finishes
		// the activity.
		builder.setCancelable(false);
		
		AlertDialog dialog = builder.create();
		// The soft keyboard opens together with the dialog, so the tip can be typed at once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}
	
	private void closeStaffPin(String tip) {
		
	    Intent resultIntent = new Intent();    
	    // The caller receives the verified PIN under "staff_pin" and the tip under "tip", which is
	    // "" when no tip dialog was shown.
	    resultIntent.putExtra("staff_pin", currentPin);
	    resultIntent.putExtra("tip", tip);
	    setResult(RESULT_OK, resultIntent);
	    
	    finish();
	}

	@Override
	public void onReceiveVerifyError(int errorCode) {
		
		// With no network, the no-internet message is shown; otherwise the error code is mapped to
		// a message. Both cases use the close-app dialog.
		if(!VelsafenInterface.getInstance().isNetworkAvailable(this))
			Helper.showCustomCloseAppDialog(this, "", getResources().getString(R.string.error_no_internet));
			
		else {
			String error_msg = Helper.getVerifyErrorMessage(this, errorCode);
			Helper.showCustomCloseAppDialog(this, "", error_msg);
		}
	}
}
