/*
 * Shows the receipt for one card transaction, built from intent extras, and hands that transaction
 * back to the caller. onCreate copies the extras into a History record, inflates the detail layout
 * and lets Helper fill it from that record, then setButtons wires the OK button. Pressing OK, or a
 * RESULT_OK from the signature or receipt-sending screen started with the signature_dialog_intent
 * code, sets RESULT_OK carrying the History and the backToHistory flag, then finishes. The back
 * key is swallowed, so those are the ways out of the screen. As a charge slip listener, it reports
 * the outcome of sending a slip in a dialog.
 */
package com.lanmenex.swiffpay.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.model.History;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.GlobalVariables.RequestCode;
import com.lanmenex.swiffpay.utils.Helper;
import com.velsafen.sdk.ChargeSlipInterfaceListener;

import java.util.HashMap;

public class PaymentReceiptA extends Activity implements
		ChargeSlipInterfaceListener {

	/**
	 * Filled in onCreate from intent extras and returned to the caller as the "History" extra.
	 */
	private History history;
	private Setting setting;
	private Bitmap signature;

	private LinearLayout headerDeclined;

	/**
	 * Becomes true in setButtons only for a void or refund with response code "0", and is returned
	 * alongside the History.
	 */
	private boolean backToHistory;
	private String email, sms;
	/**
	 * This and mobile_editable stay true unless the matching inter-app recipient extra is
	 * non-empty and its flag extra says otherwise.
	 */
	private boolean customer_email_editable = true;
	private boolean mobile_editable = true;
	private String inter_app_email, inter_app_sms;
	/**
	 * Defaults to true; a non-empty "requireSignature" extra replaces it, so "1" gives true and
	 * any other value, e.g. "0", gives false.
	 */
	private boolean requireSignature = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("PaymentReceipt", "onCreate");
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setting = new Setting(this);
		backToHistory = false;

		Intent intent = getIntent();
		history = new History();

		history.ccname = intent.getStringExtra("name");
		history.currency_code = intent.getStringExtra("currency");
		history.amount = intent.getStringExtra("amount");
		history.ccnum = intent.getStringExtra("ccnum");
		history.ccname = intent.getStringExtra("name");
		history.status = intent.getStringExtra("status");
		history.response_code = intent.getStringExtra("transaction_resp_code");
		history.response_msg = intent.getStringExtra("reason_msg");
		history.auth_code = intent.getStringExtra("auth_code");
		history.order_info = intent.getStringExtra("order_info");
		history.transaction_date = intent.getStringExtra("date");
		history.transaction_num = intent.getStringExtra("trans_num");
		history.type = intent.getStringExtra("type");
		signature = intent.getParcelableExtra("signature");
		history.transaction_ref = intent.getStringExtra("trans_ref");
		history.tsi = intent.getStringExtra("tsi");
		history.tvr = intent.getStringExtra("tvr");
		history.tc = intent.getStringExtra("tc");
		history.cvm_result = intent.getStringExtra("cvm_result");
		history.application_label = intent.getStringExtra("application_label");
		history.aid = intent.getStringExtra("aid");
		history.ref1_label = intent.getStringExtra("ref1_label");
		history.ref2_label = intent.getStringExtra("ref2_label");
		history.ref3_label = intent.getStringExtra("ref3_label");
		history.ref4_label = intent.getStringExtra("ref4_label");
		history.ref1_value = intent.getStringExtra("ref1_value");
		history.ref2_value = intent.getStringExtra("ref2_value");
		history.ref3_value = intent.getStringExtra("ref3_value");
		history.ref4_value = intent.getStringExtra("ref4_value");
		history.merchant_id = intent.getStringExtra("merchant_id");
		history.terminal_id = intent.getStringExtra("terminal_id");
		// An absent or empty "card_type" extra leaves whatever value History already holds.
		if (!TextUtils.isEmpty(intent.getStringExtra("card_type"))) {
			history.card_type = intent.getStringExtra("card_type");
		}
		history.tip = intent.getStringExtra("tip");
		history.initial_amount = intent.getStringExtra("initial_amount");

		// Tax amount and rate are copied only when tax is enabled in the settings; otherwise they
		// keep History's values.
		if (setting.isTaxEnabled()) {
			history.tax = intent.getStringExtra("tax");
			history.tax_rate = intent.getStringExtra("tax_rate");
		}

		if (!TextUtils.isEmpty(intent.getStringExtra("requireSignature"))) {
			this.requireSignature = intent.getStringExtra("requireSignature")
					.equals("1");
		}
		Log.d("requireSignature", String.valueOf(this.requireSignature));

		// The editability flag is read only together with a non-empty recipient, and a missing
		// flag extra counts as true.
		if (!TextUtils.isEmpty(intent.getStringExtra("inter_app_email"))) {
			inter_app_email = intent.getStringExtra("inter_app_email");
			customer_email_editable = intent.getBooleanExtra(
					"customer_email_editable", true);
			Log.d("inter_app_email", intent.getStringExtra("inter_app_email"));
		}
		if (!TextUtils.isEmpty(intent.getStringExtra("inter_app_sms"))) {
			inter_app_sms = intent.getStringExtra("inter_app_sms");
			mobile_editable = intent
					.getBooleanExtra("mobile_editable", true);
		}

		setContentView(R.layout.historyview_detail);

		// Needs the content view inflated above, since Helper maps the History values onto that
		// view tree.
		Helper.mappingHistoryValue(history, findViewById(android.R.id.content));
		setButtons();
	}

	private void setButtons() {

		// The code is read from the intent again; a null code skips the styling and the
		// backToHistory check and only shows the OK button.
		String response_code = getIntent().getStringExtra(
				"transaction_resp_code");
		final Button ok_btn = (Button) findViewById(R.id.ok_btn);

		if (response_code != null) {
			// A code other than "0" grays out the OK button; "0" leaves its look unchanged.
			if (response_code.equals("0")) {

				// The match ignores case, so a type of "Refund" or "VOID" also sets backToHistory.
				if (history.type.equalsIgnoreCase("void")
						|| history.type.equalsIgnoreCase("refund")) {
					this.backToHistory = true;
				}

			} else {
				ok_btn.setBackgroundResource(R.drawable.btn_gray_lg);
				ok_btn.setTextColor(getResources().getColor(
						R.color.receipt_values));
			}
			ok_btn.setVisibility(View.VISIBLE);
			ok_btn.setOnClickListener(ok);

		} else {
			ok_btn.setVisibility(View.VISIBLE);
			ok_btn.setOnClickListener(ok);
		}

	}

	private View.OnClickListener ok = new View.OnClickListener() {
		public void onClick(View v) {

			Intent intent = new Intent();
			Log.d("PRA", "backtoHistory = " + backToHistory);
			intent.putExtra("backToHistory", backToHistory);
			intent.putExtra("History", history);
			// The result must be set before finish so it reaches the caller.
			setResult(RESULT_OK, intent);

			finish();
		}
	};

	private void setRecipient(String email, String sms) {
		this.email = email;
		this.sms = sms;
	}

	@Override
	protected void onResume() {
		Log.d("PaymentReceipt", "onResume");

		// Tablets on Honeycomb or later keep any orientation; every other device is held to
		// portrait, flipped by the sensor, before super.onResume runs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& this.getResources().getBoolean(R.bool.is_tablet)) {
			/* Do nothing. */
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		super.onResume();
	}

	private View.OnClickListener signatureButtonListener = new View.OnClickListener() {
		public void onClick(View v) {

			// With requireSignature true the signature screen opens first; otherwise the
			// receipt-sending screen opens directly.
			if (requireSignature) {
				showSignaturePage();
			} else {
				showSendReceiptPage();
			}

		}
	};

	private void showSendReceiptPage() {
		Intent intent = new Intent(this, SendingReceiptActivity.class);

		intent.putExtra("transaction_ref", history.transaction_ref);

		intent.putExtra("TSI", this.history.tsi);
		intent.putExtra("TC", this.history.tc);
		intent.putExtra("currency", this.history.currency_code);
		// Amount and tip are sent as display text prefixed by the currency code, e.g. "USD" and
		// "12.50" give "USD 12.50".
		intent.putExtra("amount", history.currency_code + " "
				+ this.history.amount);
		intent.putExtra("tip", this.history.currency_code + " "
				+ this.history.tip);

		intent.putExtra("inter_app_email", this.inter_app_email);
		intent.putExtra("inter_app_sms", this.inter_app_sms);
		intent.putExtra("customer_email_editable",
				this.customer_email_editable);
		intent.putExtra("mobile_editable", this.mobile_editable);

		// Both launchers use the signature_dialog_intent ordinal, which onActivityResult maps back
		// to the enum.
		startActivityForResult(intent, RequestCode.signature_dialog_intent
				.ordinal());
	}

	private void showSignaturePage() {
		Intent intent = new Intent(this, SGVA.class);

		intent.putExtra("amount", history.currency_code + " " + history.amount);
		intent.putExtra("ccname", history.ccname);
		intent.putExtra("ccnum", history.ccnum);
		intent.putExtra("transaction_ref", history.transaction_ref);

		intent.putExtra("TSI", this.history.tsi);
		intent.putExtra("TC", this.history.tc);
		intent.putExtra("email", this.email);
		intent.putExtra("sms", this.sms);
		intent.putExtra("card_type", this.history.card_type);

		intent.putExtra("tip", this.history.currency_code + " "
				+ this.history.tip);

		intent.putExtra("inter_app_email", this.inter_app_email);
		intent.putExtra("inter_app_sms", this.inter_app_sms);
		intent.putExtra("customer_email_editable",
				this.customer_email_editable);
		intent.putExtra("mobile_editable", this.mobile_editable);

		startActivityForResult(intent, RequestCode.signature_dialog_intent
				.ordinal());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("PaymentReceipt", "OnActivityResult=" + resultCode);
		// The request code is turned back into a RequestCode by ordinal, matching the ordinal()
		// values passed when starting activities.
		switch (RequestCode.values()[requestCode]) {
		case result_dialog_intent:
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent();
				intent.putExtra("backToHistory", backToHistory);

				intent.putExtra("History", history);
				intent.putExtra("test", "test value");
				setResult(RESULT_OK, intent);

				finish();
			}
		case signature_dialog_intent:
			// A RESULT_OK from the launched screen returns the History and backToHistory exactly
			// as the OK button does.
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent();
				intent.putExtra("backToHistory", backToHistory);

				intent.putExtra("History", history);
				intent.putExtra("test", "test value");
				setResult(RESULT_OK, intent);

				finish();
			}

			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning true consumes the back key, so the screen cannot be left without a result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onReceiveChargeSlipResult(HashMap<String, String> resp) {
		// Only a "transaction_response_code" of "0" keeps the default message; any other code
		// shows the error message under the receipt title.
		String response_code = resp.get("transaction_response_code");
		String transaction_message = resp.get("transaction_message");
		String message = this.getResources().getString(
				R.string.recp_send_message_default);

		if (!response_code.equals("0")) {
			message = this.getResources().getString(
					R.string.recp_send_message_error);
		}

		Helper.showDialog(PaymentReceiptA.this, getResources().getString(R.string.title_receipt),
				message);
	}
}
