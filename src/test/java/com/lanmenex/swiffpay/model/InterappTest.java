/*
 * Builds an Interapp from a partner app's request on a freshly set-up Robolectric activity and
 * checks the parsed fields, the editable flags and whether the "invalid request" dialog appears.
 * Keys ending in "_ne" lock a field, while plain keys leave it editable. Pressing the dialog's
 * negative button with a "source" extra sets a RESULT_OK result carrying code "-941" and the
 * echoed request, then finishes the activity. Without a source the button only closes the dialog.
 */
package com.lanmenex.swiffpay.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.synemex.direct.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A partner app's request as TranxCardVF.checkInterapp hands it over: the bundle is the intent's
 * extras. Bad input raises the "invalid request" dialog whose button returns -941.
 */
@RunWith(RobolectricTestRunner.class)
public class InterappTest {
	private Activity activity;
	private Interapp interapp;

	/** Parses the request on a fresh activity; returns the dialog it raised, or null. */
	private AlertDialog parse(String... extras) {
		// A new activity for each parse, so the result intent and finishing state start clean.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Intent intent = new Intent();
		// Extras are given as key, value pairs in argument order.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		// Clears recorded dialogs so getLatestAlertDialog returns null unless this parse raised
		// one.
		ShadowDialog.reset();
		interapp = new Interapp(activity, intent.getExtras(), intent);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void validRequestsFillFieldsAndLockOnlyNeForms() {
		// "25" is read back as "25.00"; only ref 3 is locked because it came as ref_3_ne, and ref
		// 4 stays editable with no value given.
		assertNull(parse("source", "partner", "amount", "25", "email", "a.b@shop.com", "sms", "6591234567",
				"ref1", "r1", "ref_2", "r2", "ref_3_ne", "r3", "extra", "x"));
		assertEquals("25.00", interapp.inter_app_amount);
		assertEquals("a.b@shop.com", interapp.inter_app_email);
		assertEquals("6591234567", interapp.inter_app_sms);
		assertEquals("r1", interapp.inter_app_ref1);
		assertEquals("r2", interapp.inter_app_ref2);
		assertEquals("r3", interapp.inter_app_ref3);
		assertTrue(interapp.amount_editable && interapp.customer_email_editable && interapp.mobile_editable);
		assertTrue(interapp.ref_1_editable && interapp.ref_2_editable && interapp.ref_4_editable);
		assertFalse(interapp.ref_3_editable);

		// With only locked keys, the amount keeps its text "12.5" unformatted and all three fields
		// are locked.
		assertNull(parse("source", "partner", "amount_ne", "12.5", "customer_email_ne", "c@d.org", "mobile_ne", "123"));
		assertEquals("12.5", interapp.inter_app_amount);
		assertFalse(interapp.amount_editable || interapp.customer_email_editable || interapp.mobile_editable);

		// A plain amount wins over the locked one; a bad but editable email or mobile is left to the user.
		assertNull(parse("amount", "1234567.8", "amount_ne", "1", "customer_email", "not-mail", "mobile", "+65 1"));
		assertEquals("1234567.8", interapp.inter_app_amount);
		assertTrue(interapp.amount_editable);
	}

	@Test
	public void invalidRequestsReturnMinus941() {
		// Zero amount and a bad email are both invalid; the message shows each label followed by
		// the value as parsed, e.g. amount "0.00".
		AlertDialog dialog = parse("source", "partner", "amount", "0", "email", "bad", "sms", "1", "ref_1", "r1", "extra", "x");
		assertNotNull(dialog);
		String msg = shadowOf(dialog).getMessage().toString();
		assertTrue(msg.contains(activity.getString(R.string.interapp_amount) + "0.00"));
		assertTrue(msg.contains(activity.getString(R.string.interapp_email) + "bad"));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the work the click posted before the result is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result echoes the request: email appears as both customer_email and email, sms as
		// mobile, ref_1 as ref1, and unknown keys such as extra pass through.
		assertEquals("-941", result.getStringExtra("transaction_response_code"));
		assertEquals("0.00", result.getStringExtra("amount"));
		assertEquals("bad", result.getStringExtra("customer_email"));
		assertEquals("bad", result.getStringExtra("email"));
		assertEquals("1", result.getStringExtra("mobile"));
		assertEquals("r1", result.getStringExtra("ref1"));
		assertEquals("x", result.getStringExtra("extra"));
		assertTrue(activity.isFinishing());

		// Amounts above eight digits, and locked fields that are invalid, fail too.
		assertNotNull(parse("source", "p", "amount", "1234567.89", "email", "a@b.co", "sms", "1"));
		assertNotNull(parse("source", "p", "amount", "5", "customer_email_ne", "bad", "sms", "1"));
		assertNotNull(parse("source", "p", "amount", "5", "email", "a@b.co", "mobile_ne", "+65 1"));

		// Without a source the button only closes the dialog.
		dialog = parse("amount", "0", "email", "a@b.co", "sms", "1");
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getResultIntent());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void missingAmountEmailOrMobileIsNoCrash() {
		// A missing email or mobile leaves its field null with no dialog; a missing amount raises
		// one showing the amount as "<empty>".
		assertNull(parse("source", "p", "amount", "5", "sms", "1"));
		assertNull(interapp.inter_app_email);
		assertNull(parse("source", "p", "amount", "5", "email", "a@b.co"));
		assertNull(interapp.inter_app_sms);
		AlertDialog dialog = parse("source", "p", "email", "a@b.co", "sms", "1");
		assertNotNull(dialog);
		assertTrue(shadowOf(dialog).getMessage().toString().contains(activity.getString(R.string.interapp_amount) + "<empty>"));
	}
}
