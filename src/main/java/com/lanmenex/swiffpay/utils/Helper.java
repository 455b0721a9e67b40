/*
 * Collects the app's static helpers: amount conversion, dialogs, error texts, the merchant list
 * and spinner, receipt filling, dates, action bar setup and reader bytes. The amount helpers share
 * removeSeparator and centsOf and pick 0 or 2 decimals from the currency code or from
 * Setting.amountDisplayFormat, so their results depend on that static setting. Every dialog goes
 * through the seven-argument showDialog or through showProcessingDialog, and both store it in the
 * dialog field for isDialogShowing and dismissDialog. The merchant getters need
 * initializeMerchantList to have filled GlobalVariables.merchantList in the spinner's order first.
 */
package com.lanmenex.swiffpay.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.activity.Main;
import com.lanmenex.swiffpay.model.History;
import com.lanmenex.swiffpay.model.Interapp;
import com.lanmenex.swiffpay.model.Merchant;
import com.lanmenex.swiffpay.model.Setting;
import com.velsafen.sdk.MerchantDBModel;
import com.velsafen.sdk.MerchantInfo;
import com.velsafen.sdk.VelsafenInterface;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Shared static helpers. Amounts come in three forms: cents ("123456"), plain decimal ("1234.56")
 * and display text ("1,234.56", never with the currency code). removeSeparator drops every
 * non-digit, so any of the three turns back into cents. Dialogs are kept in one static reference,
 * the last one shown, so a later screen can test or close it.
 */
public final class Helper {
	/**
	 * The device form has no zone and sorts as text. The zoned form carries a numeric offset such
	 * as +0800 and is what formatDate and convertDateToMilSec parse.
	 */
	private static final String DEVICE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String ZONED_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
	/**
	 * Showing a new dialog replaces this reference without closing the old one, so dismissDialog
	 * only reaches the newest.
	 */
	private static Dialog dialog;

	/* ---- amounts ---- */

	/**
	 * Keeps only the digits: "1,234.56" and "USD 1.50" give "123456" and "150". Null gives "".
	 */
	public static String removeSeparator(String s) {
		return (s == null) ? "" : s.replaceAll("[^0-9]", "");
	}

	/**
	 * Cents (or text that strips to cents) to display text, e.g. "123456" gives "1,234.56" and,
	 * for a currency without minor unit, "1234" gives "1,234". Empty input counts as 0.
	 */
	public static String formatNumberToCurrency(String cents, String currencyCode) {
		String digits = removeSeparator(cents);
		int fraction = fractionDigits(currencyCode);
		// Empty digits become "0" because BigDecimal rejects empty text. movePointLeft shifts by
		// the minor-unit count, so "123456" with 2 becomes 1234.56 before grouping.
		return displayFormat(fraction).format(new BigDecimal(digits.length() == 0 ? "0" : digits).movePointLeft(fraction));
	}

	/**
	 * A decimal amount, such as "12.5" from the server or "1,234.50", to display text. With
	 * isDecimal false the input is read as cents. Null or empty gives "", and text that is no
	 * number comes back unchanged.
	 */
	public static String formatNumberToCurrencyDisplay(String amount, String currencyCode, boolean isDecimal) {
		if (TextUtils.isEmpty(amount)) {
			return "";
		}
		if (!isDecimal) {
			return formatNumberToCurrency(amount, currencyCode);
		}
		try {
			// Only digits, the point and the minus sign are kept, so "1,234.50" becomes 1234.50.
			// What BigDecimal still cannot read, such as "" left from "abc" or "1.2.3", throws
			// NumberFormatException and returns the input.
			return displayFormat(fractionDigits(currencyCode)).format(new BigDecimal(amount.replaceAll("[^0-9.\\-]", "")));
		} catch (NumberFormatException e) {
			return amount;
		}
	}

	/**
	 * Cents to a plain decimal without grouping, e.g. "150" gives "1.50" and "0" gives "0.00".
	 */
	public static String formatNumberWithDecimal(String cents) {
		String digits = removeSeparator(cents);
		// The decimals here follow only the display-format setting, never a currency code.
		int fraction = hasDecimals() ? 2 : 0;
		return new BigDecimal(digits.length() == 0 ? "0" : digits).movePointLeft(fraction).toPlainString();
	}

	public static String formatNumberToDecimal(String cents) {
		return formatNumberWithDecimal(cents);
	}

	/**
	 * Any amount form to cents without leading zeros, e.g. "0.50" gives "50". Null or empty gives
	 * "".
	 */
	public static String processAmount(String amount) {
		String digits = removeSeparator(amount);
		// Parsing as a long drops leading zeros, so "0050" gives "50". Digits beyond
		// Long.MAX_VALUE throw NumberFormatException.
		return (digits.length() == 0) ? "" : String.valueOf(Long.parseLong(digits));
	}

	/**
	 * Sum in cents of the amount, the tip and the tax, each in any amount form. Empty parts count
	 * as 0.
	 */
	public static String processTotalAmount(String cents, String tip, String tax) {
		// For example, "10.00", "1.50" and "" give 1000 + 150 + 0, which is "1150".
		return String.valueOf(centsOf(cents) + centsOf(tip) + centsOf(tax));
	}

	/**
	 * True when the total in cents has more digits than the amount field allows: 8, or 6 for a
	 * currency without minor unit.
	 */
	public static boolean isAmountExceed(String cents) {
		// processAmount strips leading zeros first, so "000123" counts as three digits.
		int max = hasDecimals() ? GlobalVariables.MAXLENGTH_WITHDECIMAL : GlobalVariables.MAXLENGTH_NODECIMAL;
		return processAmount(cents).length() > max;
	}

	/**
	 * A tax rate in percent without trailing zeros: 8.50 gives "8.5" and 7.0 gives "7".
	 */
	public static String formatTrim(Double rate, String currencyCode) {
		// Going through String.valueOf avoids the long binary expansion that new
		// BigDecimal(double) gives, so 8.5 stays 8.5.
		return new BigDecimal(String.valueOf(rate)).stripTrailingZeros().toPlainString();
	}

	/**
	 * Tax in cents, rounded, for a rate given as percent times 100: 1000 cents at 700 (7%) give 70.
	 */
	public static Long computeTaxInLong(String cents, long rate) {
		// Dividing by 10000 undoes both the percent and the times-100 scale. Math.round rounds
		// halves up, so 1050 cents at 700 give 73.5, which becomes 74.
		return Math.round(centsOf(cents) * rate / 10000d);
	}

	private static long centsOf(String amount) {
		String digits = processAmount(amount);
		return (digits.length() == 0) ? 0 : Long.parseLong(digits);
	}

	/**
	 * Minor-unit digits as the settings' currency format counts them: 0 for a currency without
	 * minor unit, else 2. An unknown code falls back to the format in use.
	 */
	private static int fractionDigits(String currencyCode) {
		try {
			// Currency.getInstance throws for an unknown or null code, and both cases are caught
			// here. Any nonzero default, such as 3, is treated as 2.
			return (Currency.getInstance(currencyCode).getDefaultFractionDigits() == 0) ? 0 : 2;
		} catch (RuntimeException e) {
			return hasDecimals() ? 2 : 0;
		}
	}

	private static boolean hasDecimals() {
		// A format that has not been loaded yet counts as having decimals.
		return Setting.amountDisplayFormat == null || Setting.amountDisplayFormat.contains(".");
	}

	private static DecimalFormat displayFormat(int fraction) {
		// Separators come from the default locale, so a German device shows 1.234,56, and
		// removeSeparator still recovers the cents. DecimalFormat rounds half-even, so 1.005 shows
		// as 1.00.
		return new DecimalFormat(fraction == 0 ? "#,##0" : "#,##0.00");
	}

	/* ---- dialogs ---- */

	public static void showDialog(Context c, String title, String msg) {
		showDialog(c, title, msg, null, null, null, null);
	}

	public static void showCustomDialog(Context c, String title, String msg) {
		showDialog(c, title, msg);
	}

	/**
	 * Not cancelable. The negative button appears only with a label; the positive one is labelled
	 * OK when its label is null or empty. A null listener just closes the dialog.
	 */
	public static void showDialog(Context c, String title, String msg, DialogInterface.OnClickListener negative,
			DialogInterface.OnClickListener positive, String negativeLabel, String positiveLabel) {
		// Because the dialog cannot be cancelled, back and an outside tap do nothing, and only a
		// button closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(c).setMessage(msg).setCancelable(false);
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		if (!TextUtils.isEmpty(negativeLabel)) {
			builder.setNegativeButton(negativeLabel, negative);
		}
		// The positive button is always added, so every dialog has a way to close.
		builder.setPositiveButton(TextUtils.isEmpty(positiveLabel) ? c.getString(R.string.ok) : positiveLabel, positive);
		dialog = builder.show();
	}

	public static void showDialogWithCancel(Context c, String title, String msg, DialogInterface.OnClickListener ok, String okLabel) {
		showDialog(c, title, msg, null, ok, c.getString(R.string.cancel), okLabel);
	}

	/**
	 * For errors the app cannot go on from: OK closes every activity of the task.
	 */
	public static void showCustomCloseAppDialog(final Context c, String title, String msg) {
		showDialog(c, title, msg, null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				if (c instanceof Activity) {
					// finishAffinity closes this activity and every activity below it in the task
					// that shares its affinity. With a non-activity context, OK only closes the
					// dialog.
					ActivityCompat.finishAffinity((Activity) c);
				}
			}
		}, null, null);
	}

	public static void showProcessingDialog(Context c) {
		ProgressDialog progress = new ProgressDialog(c);
		progress.setMessage(c.getString(R.string.msg_processing));
		// The user cannot cancel it, so the caller must call dismissDialog when the work ends or
		// the spinner stays up.
		progress.setCancelable(false);
		progress.show();
		dialog = progress;
	}

	/**
	 * Closes the last dialog shown, from whichever screen opened it. A window that is already gone
	 * is ignored.
	 */
	public static void dismissDialog() {
		try {
			// isDialogShowing covers a null field and a dialog that is already closed, and the
			// catch covers a window whose activity has gone.
			if (isDialogShowing()) {
				dialog.dismiss();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	public static boolean isDialogShowing() {
		return dialog != null && dialog.isShowing();
	}

	/**
	 * The app's name and version.
	 */
	public static void showInformationDialog(Context c) {
		String version = "";
		try {
			// A missing package leaves the version empty, and the dialog still shows with a blank
			// version.
			version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		showDialog(c, c.getApplicationInfo().loadLabel(c.getPackageManager()).toString(),
				String.format(c.getString(R.string.about_version), version));
	}

	public static void showFgsFailedError(Context c, int code) {
		showDialog(c, "", getFGSMessage(c, code));
	}

	public static void hideSoftKeyboard(Context c, IBinder token) {
		((InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(token, 0);
	}

	/**
	 * Marks a required field: an invalid one shows the "required" error, a valid one clears it.
	 */
	public static void showFieldIsValid(EditText field, boolean valid) {
		// A null error removes both the icon and the message from the field.
		field.setError(valid ? null : field.getContext().getString(R.string.required));
	}

	/* ---- error codes ---- */

	/**
	 * SDK server codes: -8 connection failed, -9 server not verified, -10 session expired, -11 bad
	 * response.
	 */
	public static String getVerifyServerErrorMsg(Context c, int code) {
		// -10 has no case of its own, so like every other unlisted code it gets the generic server
		// error.
		switch (code) {
		case -8:
			return c.getString(R.string.error_connection);
		case -9:
			return c.getString(R.string.error_certificate);
		case -11:
			return c.getString(R.string.error_server_response);
		default:
			return c.getString(R.string.error_connecting_server);
		}
	}

	public static String getVerifyErrorMessage(Context c, int code) {
		return getVerifyServerErrorMsg(c, code);
	}

	public static String getFGSMessage(Context c, int code) {
		switch (code) {
		// Unlisted codes get the retry message.
		case GlobalVariables.FGS_ERROR_FAILED_CONNECT:
			return c.getString(R.string.error_connection);
		case GlobalVariables.FGS_ERROR_INVALID_PIN:
			return c.getString(R.string.error_fgs_invalid_pin);
		case GlobalVariables.FGS_ERROR_DEVICE_BLOCKED:
			return c.getString(R.string.error_fgs_device_blocked);
		default:
			return c.getString(R.string.error_retry);
		}
	}

	/**
	 * Any location check failure, such as a mock location, gives the same text.
	 */
	public static String getGeoErrorMessage(Context c, int code) {
		return c.getString(R.string.error_location);
	}

	/* ---- merchants ---- */

	/**
	 * Reloads the merchant list from the database into GlobalVariables.merchantList and shows
	 * the names in the spinner, in the same order, so a position indexes that list.
	 */
	public static void initializeMerchantList(Context c, Spinner spinner, boolean enabled) {
		// The list is rebuilt on every call so it stays matched to the adapter built below. A list
		// left from another screen could map a position to the wrong merchant.
		GlobalVariables.merchantList = Merchant.initWithCursor(MerchantDBModel.getInstance(c).getMerchants());
		List<String> names = new ArrayList<String>();
		for (MerchantInfo m : GlobalVariables.merchantList) {
			names.add(m.getMerchantName());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(c, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setEnabled(enabled);
	}

	public static String getMerchantAcctID(Spinner spinner) {
		MerchantInfo m = selectedMerchant(spinner);
		return (m == null) ? "" : m.getAcctID();
	}

	public static String getMerchantSubID(Spinner spinner) {
		MerchantInfo m = selectedMerchant(spinner);
		return (m == null) ? "" : m.getSubID();
	}

	public static String getMerchantPIN(Spinner spinner) {
		MerchantInfo m = selectedMerchant(spinner);
		return (m == null) ? "" : m.getMerchantPIN();
	}

	private static MerchantInfo selectedMerchant(Spinner spinner) {
		int position = spinner.getSelectedItemPosition();
		List<MerchantInfo> list = GlobalVariables.merchantList;
		// A negative position, such as INVALID_POSITION when nothing is selected, or one past the
		// end of the list gives null, and the getters then return "".
		return (list == null || position < 0 || position >= list.size()) ? null : list.get(position);
	}

	/**
	 * A null id adds a merchant, any other id updates that row. On success the settings record
	 * that a gateway merchant exists.
	 */
	public static boolean saveMerchant(Context c, String id, String name, String acctID, String subID, String pin) {
		Merchant merchant = new Merchant(id, name, acctID, subID, pin);
		SQLiteDatabase db = MerchantDBModel.getInstance(c).getDatabase(true);
		boolean saved = (id == null) ? merchant.saveToDB(db) : merchant.updateDB(db);
		// The flag is set only after a successful write, so a failed save leaves it as it was.
		if (saved) {
			new Setting(c).setHasGatewayMerchants(true);
		}
		return saved;
	}

	/**
	 * Checks before registering: without a network it says so and returns false. The caller sends
	 * the registration itself.
	 */
	public static boolean registerMerchant(Context c, String name, String addr1, String addr2, String email,
			String countryCode, String contactNo, String referral) {
		if (!VelsafenInterface.getInstance().isNetworkAvailable(c)) {
			showDialog(c, "", c.getString(R.string.error_no_internet));
			return false;
		}
		return true;
	}

	/* ---- cards and history ---- */

	public static String getCardType(String ccnum) {
		return CardTypeChecker.getCardType(ccnum);
	}

	/**
	 * Keeps the first and last digits the settings name (4 and 4) and masks the rest with x.
	 * Numbers too short to mask come back unchanged.
	 */
	public static String maskCCNum(String ccnum) {
		PropertyFileSetting p = PropertyFileSetting.getInstance(null);
		// With 4 and 4, "4111111111111111" becomes "4111xxxxxxxx1111", while an 8-digit number is
		// returned whole.
		if (ccnum == null || ccnum.length() <= p.FirstMaskDigit + p.LastMaskDigit) {
			return ccnum;
		}
		StringBuilder masked = new StringBuilder(ccnum.substring(0, p.FirstMaskDigit));
		for (int i = p.FirstMaskDigit; i < ccnum.length() - p.LastMaskDigit; i++) {
			masked.append('x');
		}
		return masked.append(ccnum.substring(ccnum.length() - p.LastMaskDigit)).toString();
	}

	/**
	 * List label: cash, ACH, else the card brand, or "card" when there is none.
	 */
	public static String getTransactionMode(Context c, String mode, String cardType) {
		// Calling equalsIgnoreCase on the constant means a null mode simply fails the test.
		if (GlobalVariables.cash.equalsIgnoreCase(mode)) {
			return c.getString(R.string.cash_menu);
		}
		if (GlobalVariables.ach.equalsIgnoreCase(mode)) {
			return c.getString(R.string.ach_menu);
		}
		// Upper-casing with Locale.US keeps the result stable on locales such as Turkish.
		return TextUtils.isEmpty(cardType) ? c.getString(R.string.card_menu) : cardType.toUpperCase(Locale.US);
	}

	/**
	 * Fills the receipt views of historyview_detail and historyview_detail_tablet from a history
	 * entry.
	 */
	public static void mappingHistoryValue(History h, View root) {
		Context c = root.getContext();
		// The currency code and a space prefix each amount, and without a code the amounts stand
		// alone.
		String code = (h.currency_code == null) ? "" : h.currency_code + " ";
		// Only the response code "0" counts as approved; any other code, including null, shows
		// declined.
		setText(root, R.id.transaction_result, c.getString("0".equals(h.response_code)
				? R.string.map_transaction_approved : R.string.map_transaction_declined));
		setText(root, R.id.transaction_msg, h.response_msg);
		setText(root, R.id.detail_date, formatDisplayDate(h.transaction_date));
		// The amount and tip are shown as stored, while the tax is reformatted as a decimal.
		setText(root, R.id.detail_amount, TextUtils.isEmpty(h.amount) ? "" : code + h.amount);
		String tax = TextUtils.isEmpty(h.tax) ? "" : code + formatNumberToCurrencyDisplay(h.tax, h.currency_code, true);
		if (!TextUtils.isEmpty(tax) && !TextUtils.isEmpty(h.tax_rate)) {
			tax = tax + " (" + h.tax_rate + "%)";
		}
		setText(root, R.id.detail_tax, tax);
		setText(root, R.id.detail_tip, TextUtils.isEmpty(h.tip) ? "" : code + h.tip);
		setText(root, R.id.detail_ccname, h.ccname);
		// An empty or null number skips masking and is set as it is.
		setText(root, R.id.detail_ccnum, TextUtils.isEmpty(h.ccnum) ? h.ccnum : maskCCNum(h.ccnum));
		setText(root, R.id.detail_auth_code, h.auth_code);
		setText(root, R.id.detail_trans_ref, h.transaction_ref);
		setText(root, R.id.detail_trans_num, h.transaction_num);
		setText(root, R.id.detail_refs, lines(h.ref1_label, h.ref1_value, h.ref2_label, h.ref2_value,
				h.ref3_label, h.ref3_value, h.ref4_label, h.ref4_value));
		// The empty first label leaves the application label without a prefix.
		setText(root, R.id.detail_emv, lines("", h.application_label, "AID", h.aid, "TSI", h.tsi,
				"TVR", h.tvr, "CVM", h.cvm_result));
		ImageView cardType = (ImageView) root.findViewById(R.id.detail_card_type);
		if (cardType != null) {
			// When there is no card type, the lower-cased transaction mode is passed to
			// setCardTypeImage instead.
			String type = TextUtils.isEmpty(h.card_type) && h.transaction_mode != null
					? h.transaction_mode.toLowerCase(Locale.US) : h.card_type;
			CardTypeChecker.setCardTypeImage(cardType, type);
		}
	}

	private static void setText(View root, int id, String text) {
		TextView view = (TextView) root.findViewById(id);
		// The phone and tablet layouts differ, so an id missing from one of them is skipped.
		if (view != null) {
			view.setText(text);
		}
	}

	/**
	 * One "label: value" line per pair with a value; an empty label leaves the value alone.
	 */
	private static String lines(String... pairs) {
		StringBuilder s = new StringBuilder();
		// Arguments come as (label, value) pairs, and an odd trailing element is ignored. For
		// example, ("AID", "A0", "TSI", "") gives "AID: A0".
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (!TextUtils.isEmpty(pairs[i + 1])) {
				if (s.length() > 0) {
					s.append('\n');
				}
				s.append(TextUtils.isEmpty(pairs[i]) ? "" : pairs[i] + ": ").append(pairs[i + 1]);
			}
		}
		return s.toString();
	}

	/* ---- dates ---- */

	/**
	 * Local time as "yyyy-MM-dd HH:mm:ss", which sorts and compares correctly as text.
	 */
	public static String getCurrentDeviceTime() {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(DEVICE_TIME_FORMAT, Locale.US).format(new Date());
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss Z" to the device-time format, in local time. Unreadable text comes back
	 * unchanged.
	 */
	public static String formatDate(String zoned) {
		try {
			// The parsed Date is an instant, so formatting it without a zone writes it in the
			// device's zone, and a +0000 time shifts by the device's offset.
			return new SimpleDateFormat(DEVICE_TIME_FORMAT, Locale.US).format(new SimpleDateFormat(ZONED_TIME_FORMAT, Locale.US).parse(zoned));
		} catch (ParseException e) {
			return zoned;
		}
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss Z" to epoch milliseconds; unreadable text gives 0.
	 */
	public static long convertDateToMilSec(String zoned) {
		try {
			return new SimpleDateFormat(ZONED_TIME_FORMAT, Locale.US).parse(zoned).getTime();
		} catch (ParseException e) {
			// A result of 0 stands for unreadable text.
			return 0;
		}
	}

	/**
	 * A stored device time in the locale's medium date and short time form. Null or unreadable text
	 * comes back unchanged.
	 */
	public static String formatDisplayDate(String stored) {
		if (stored == null) {
			return null;
		}
		try {
			// The stored text is read as local time, which is the form getCurrentDeviceTime and
			// formatDate write.
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
					.format(new SimpleDateFormat(DEVICE_TIME_FORMAT, Locale.US).parse(stored));
		} catch (ParseException e) {
			return stored;
		}
	}

	/* ---- screens ---- */

	/**
	 * Custom title view on the support action bar; a title tap closes the screen. The logo
	 * follows the isShowActionBarLogo property, as on the main screen.
	 */
	public static void initActionBar(final ActionBarActivity a, String title) {
		initActionBar(a, title, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				a.finish();
			}
		}, PropertyFileSetting.getInstance(a).isShowActionBarLogo);
	}

	/**
	 * As above, with a title tap running titleClick and the logo shown only when showLogo is set.
	 */
	public static void initActionBar(ActionBarActivity a, String title, View.OnClickListener titleClick, boolean showLogo) {
		ActionBar bar = a.getSupportActionBar();
		// The built-in title is hidden because the custom view carries the title.
		// DISPLAY_HOME_AS_UP adds the up arrow, whose taps arrive as android.R.id.home.
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
		// Without the logo, a transparent color resource is set, so no image shows.
		bar.setLogo(showLogo ? R.drawable.logo_splash : android.R.color.transparent);
		bar.setCustomView(R.layout.actionbar_view);
		TextView titleView = (TextView) bar.getCustomView().findViewById(R.id.title);
		titleView.setText(title);
		titleView.setOnClickListener(titleClick);
	}

	/**
	 * Brings the main screen back to the top, closing every screen above it.
	 */
	public static void goBackToMain(Context c) {
		// Together these flags reuse the running Main and deliver the intent to its onNewIntent
		// instead of creating a new Main.
		c.startActivity(new Intent(c, Main.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
	}

	/**
	 * Sets the three reader-kind flags from the modes the SDK supports.
	 */
	public static void getSupportedReaders() {
		ArrayList<String> modes = VelsafenInterface.getInstance().getReaderSupportList();
		// Collections.disjoint is false when the two lists share a mode, so each flag is true if
		// the SDK supports at least one reader of that kind. A null list clears all three flags.
		GlobalVariables.isAudioReadersSupported = modes != null && !Collections.disjoint(modes, GlobalVariables.audioReaderList);
		GlobalVariables.isUSBReadersSupported = modes != null && !Collections.disjoint(modes, GlobalVariables.usbReaderList);
		GlobalVariables.isBluetoothReadersSupported = modes != null && !Collections.disjoint(modes, GlobalVariables.bluetoothReaderList);
	}

	/* ---- validation and reader bytes ---- */

	public static boolean validateEmail(String email) {
		return Interapp.isEmailValid(email);
	}

	/**
	 * Upper-case hex, two characters a byte; null gives "".
	 */
	public static String Bytes2HexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		if (bytes != null) {
			for (byte b : bytes) {
				// Masking with 0xFF turns a negative byte such as -1 into 255, which prints as
				// "FF".
				hex.append(String.format("%02X", b & 0xFF));
			}
		}
		return hex.toString();
	}

	/**
	 * Hex to text, one character a byte: "56495341" gives "VISA".
	 */
	public static String convertHexToString(String hex) {
		StringBuilder text = new StringBuilder();
		// An odd trailing character is dropped, and a pair that is not hex throws
		// NumberFormatException.
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		return text.toString();
	}

	/**
	 * A reader command: two length bytes (big-endian, tag plus value), the tag byte given in hex,
	 * the value's bytes, then an XOR checksum of everything before it.
	 */
	public static byte[] commandToSend(String tag, String value) {
		// getBytes uses the default charset, UTF-8 on Android, so a non-ASCII character takes
		// several bytes and the length counts bytes.
		byte[] data = value.getBytes();
		byte[] packet = new byte[data.length + 4];
		// For example, the value "AB" has 2 data bytes, so the length field is 3 (00 03). The
		// packet is then the tag, 41 42, and a checksum over those five bytes.
		packet[0] = (byte) ((data.length + 1) >> 8);
		packet[1] = (byte) (data.length + 1);
		// The tag text is parsed as hex, and a tag above FF keeps only its low byte.
		packet[2] = (byte) Integer.parseInt(tag, 16);
		System.arraycopy(data, 0, packet, 3, data.length);
		for (int i = 0; i < packet.length - 1; i++) {
			// The last slot starts at 0, so XOR-ing every earlier byte into it leaves their
			// combined XOR.
			packet[packet.length - 1] ^= packet[i];
		}
		return packet;
	}

	/**
	 * A random number from 0 to 99, as text.
	 */
	public static String randomNumber() {
		return String.valueOf(new Random().nextInt(100));
	}
}
