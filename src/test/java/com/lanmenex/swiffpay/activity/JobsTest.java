/*
 * Robolectric tests that drive app screens, dialogs and intents as a user or the system would.
 * Each test runs until the screen either finishes its work or throws. It then checks the exception
 * type and, through from, the class and method frames the throw passed through, so a stop anywhere
 * else fails the test. idle, latestDialogMessage and host let tests run posted main-looper work,
 * read the last AlertDialog's text and attach a fragment to a bare activity.
 */
package com.lanmenex.swiffpay.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanmenex.swiffpay.fragment.AboutVF;
import com.lanmenex.swiffpay.fragment.HistoryVF;
import com.lanmenex.swiffpay.fragment.SupportVF;
import com.lanmenex.swiffpay.utils.GlobalVariables;
import com.lanmenex.swiffpay.utils.Helper;
import com.lanmenex.swiffpay.utils.MerchantLoader;
import com.lanmenex.swiffpay.utils.PropertyFileSetting;
import com.synemex.direct.R;
import com.velsafen.sdk.MerchantDBModel;
import com.velsafen.sdk.VelsafenInterface;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's jobs run through the program's own screens, each up to where it really
 * stops: the hidden SDK values are "" at run time (README), so most jobs end at an exception that
 * these tests name.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** True when a frame of t or of one of its causes is in cls.method. */
	static boolean from(Throwable t, Class<?> cls, String method) {
		// Follows getCause until null, so a frame inside a wrapped cause still counts; a null t,
		// such as from a timed-out poll, gives false.
		for (; t != null; t = t.getCause()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().equals(cls.getName()) && e.getMethodName().equals(method)) {
					return true;
				}
			}
		}
		return false;
	}

	static void idle() {
		// Runs the tasks already posted to the main looper, such as Handler posts made during
		// setup, so the test sees their effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String latestDialogMessage() {
		// Needs an AlertDialog to have been shown in this test, or there is no dialog to read.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Adds the fragment to a plain host activity, as Main adds its pages to its content frame. */
	static <F extends Fragment> F host(F fragment, String tag) {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// commitNow attaches the fragment synchronously, so its view exists when host returns.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, tag).commitNow();
		return fragment;
	}

	/** J1: the manifest's launcher reads the settings file, then the SDK start stops it. */
	@Test
	public void launcherStopsAtTheSdkStartsHexTable() {
		// Clearing the singleton lets the check below prove that this launch made it before the
		// throw.
		ReflectionHelpers.setStaticField(PropertyFileSetting.class, "instance", null);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SS.class.getName(), launch.getComponent().getClassName());
		ActivityController<SS> ss = Robolectric.buildActivity(SS.class, launch);

		// setup runs the create, start and resume steps, and the exception surfaces during them.
		ArrayIndexOutOfBoundsException e = assertThrows(ArrayIndexOutOfBoundsException.class, ss::setup);
		assertEquals("toHex", e.getStackTrace()[0].getMethodName());
		assertTrue(from(e, VelsafenInterface.class, "initializeWithDeveloperID"));
		assertNotNull(ReflectionHelpers.getStaticField(PropertyFileSetting.class, "instance"));
		// Nothing was started, because the throw came before any next screen.
		assertNull(shadowOf(ss.get()).getNextStartedActivity());
	}

	/**
	 * J1: the launcher opens Main only on the SDK login's 0. Any other answer shows the close-app
	 * dialog; a 0 first reads the settings, whose SecurePreferences throws before Main opens.
	 */
	@Test
	public void launcherOpensMainOnlyAfterTheLogin() {
		SS ss = Robolectric.buildActivity(SS.class).get();
		// A non-zero answer such as -5 shows the text that Helper.getVerifyServerErrorMsg gives
		// for that code.
		ss.onReceiveLoginServerResponse(-5);
		assertEquals(Helper.getVerifyServerErrorMsg(ss, -5), latestDialogMessage());

		IllegalStateException e = assertThrows(IllegalStateException.class, () -> ss.onReceiveLoginServerResponse(0));
		assertEquals("com.velsafen.sdk.SecurePreferences", e.getStackTrace()[0].getClassName());
		assertNull(shadowOf(ss).getNextStartedActivity());
	}

	/**
	 * J1/J13: Main, started as an inter-app caller starts it, stops at its first settings read. This
	 * stands for every screen that makes a Setting (the setup screen's Register tab among them).
	 * Before that, Main has started loading the merchant list in the background; that load stops at
	 * MerchantDBModel's hidden database name (as in getStartedValidatesThenStopsAtMerchantDatabaseName).
	 */
	@Test
	public void mainStopsAtSecurePreferences() throws Exception {
		// Makes the PropertyFileSetting singleton before Main runs, as the launch path does in the
		// first test.
		PropertyFileSetting.getInstance(app);
		Intent call = new Intent(app, Main.class).putExtra("source", "partner").putExtra("amount", "1000")
				.putExtra("email", "").putExtra("sms", "");
		BlockingQueue<Throwable> background = new LinkedBlockingQueue<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// The merchant load throws on a background thread. This handler collects that throw in the
		// queue instead of passing it to the default handler, and finally restores the old handler
		// for later tests.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> background.add(e));
		try {
			IllegalStateException e = assertThrows(IllegalStateException.class,
					() -> Robolectric.buildActivity(Main.class, call).setup());
			assertEquals("com.velsafen.sdk.SecurePreferences", e.getStackTrace()[0].getClassName());
			// Frame 0 in SecurePreferences and frame 2 in Setting show that Setting reached it
			// through one call in between.
			assertEquals("com.lanmenex.swiffpay.model.Setting", e.getStackTrace()[2].getClassName());
			assertTrue(from(e, Main.class, "onCreate"));
			// Waits up to 30 seconds for the background failure; on a timeout poll gives null, and
			// the from checks then fail.
			Throwable load = background.poll(30, TimeUnit.SECONDS);
			assertTrue(from(load, MerchantLoader.class, "loadInBackground"));
			assertTrue(from(load, MerchantDBModel.class, "getMerchants"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	/**
	 * J2: the Get-started form. The setup screen opens on its Register tab, which stops at a Setting
	 * (as in mainStopsAtSecurePreferences); this test picks the Get-started tab before the screen is
	 * shown, so only that form is made.
	 */
	@Test
	public void getStartedValidatesThenStopsAtMerchantDatabaseName() {
		// create alone builds the tab host without showing a tab; start, resume and visible follow
		// once tab index 1 is set.
		ActivityController<MerchantGatewayTabA> c = Robolectric.buildActivity(MerchantGatewayTabA.class).create();
		((FragmentTabHost) c.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
		c.start().resume().visible();
		// Lets the tab host's posted fragment work finish, so findFragmentByTag below finds the
		// form.
		idle();
		View form = c.get().getSupportFragmentManager().findFragmentByTag(c.get().getString(R.string.tab_getstarted)).getView();
		EditText name = form.findViewById(R.id.setup_merchantname);
		EditText acct = form.findViewById(R.id.setup_acctid);
		EditText pin = form.findViewById(R.id.setup_merchantpin);
		View getStarted = form.findViewById(R.id.getstarted_button);

		// An empty submit marks all three fields and shows the business-name dialog first.
		getStarted.performClick();
		String required = app.getString(R.string.required);
		assertEquals(required, name.getError());
		assertEquals(required, acct.getError());
		assertEquals(required, pin.getError());
		assertEquals(app.getString(R.string.error_no_business_name), latestDialogMessage());

		// typing clears a field's mark, the account ID's only at exactly 5 characters; under 5, submit
		// gives a dialog and focus and saves nothing
		name.setText("Corner shop");
		acct.setText("1234");
		pin.setText("1111");
		assertNull(name.getError());
		assertEquals(required, acct.getError());
		getStarted.performClick();
		assertEquals(app.getString(R.string.error_no_merchant_acctid), latestDialogMessage());
		assertTrue(acct.hasFocus());

		acct.setText("12345");
		assertNull(acct.getError());
		// With every field valid, submit reaches Helper.saveMerchant, which stops in
		// MerchantDBModel.getDatabase with a StringIndexOutOfBoundsException.
		RuntimeException e = assertThrows(StringIndexOutOfBoundsException.class, getStarted::performClick);
		assertTrue(from(e, MerchantDBModel.class, "getDatabase"));
		assertTrue(from(e, Helper.class, "saveMerchant"));
	}

	private static void stroke(View pad) {
		// One stroke: down at (10,10), a move to (60,40) and up at (120,50), at 0, 10 and 20 ms;
		// the last MotionEvent.obtain argument is the meta state.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 50, 0));
	}

	/** J11: the signature pad. */
	@Test
	public void signatureOkAfterAStrokeReturnsTheMonoBitmap() {
		SGVA sgva = Robolectric.buildActivity(SGVA.class, new Intent().putExtra("amount", "$10.00")).setup().get();
		idle();
		View ok = sgva.findViewById(R.id.signature_ok_btn);
		View pad = ((ViewGroup) sgva.findViewById(R.id.signature_pad)).getChildAt(0);
		// OK stays disabled until a stroke is drawn, and it is disabled again after Clear.
		assertFalse(ok.isEnabled());
		stroke(pad);
		assertTrue(ok.isEnabled());
		sgva.findViewById(R.id.signature_clear_btn).performClick();
		assertFalse(ok.isEnabled());
		stroke(pad);
		ok.performClick();

		assertTrue(sgva.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sgva).getResultCode());
		byte[] mono = Base64.decode(shadowOf(sgva).getResultIntent().getStringExtra("signature"), Base64.DEFAULT);
		// CustomBitmap: a 62-byte header, then 224 x 95 pixels at one bit each
		assertEquals(62 + 224 * 95 / 8, mono.length);
		assertEquals(0, mono[0]);
		assertEquals(0, mono[1]);
		// Only the low bytes at offsets 18 and 22 are checked, which is enough because both sizes
		// are under 256.
		assertEquals(224, mono[18] & 0xff);
		assertEquals(95, mono[22] & 0xff);

		// Leaving with Back, or with the home menu item below, finishes the screen with
		// RESULT_CANCELED.
		SGVA back = Robolectric.buildActivity(SGVA.class).setup().get();
		back.onBackPressed();
		assertTrue(back.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
		SGVA up = Robolectric.buildActivity(SGVA.class).setup().get();
		shadowOf(up).clickMenuItem(android.R.id.home);
		assertTrue(up.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(up).getResultCode());
	}

	/** J32: the Support page's FAQ link. */
	@Test
	public void supportOpensTheFaq() {
		SupportVF support = host(new SupportVF(), GlobalVariables.FRAG_HELP);
		support.initializePage();
		View faq = support.getView().findViewById(R.id.faq);
		faq.performClick();

		Intent opened = shadowOf(support.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(GlobalVariables.FAQ_URL, opened.getDataString());
	}

	/** J33: the About page's links open PrivacyPolicyA, which stops at isNetworkAvailable. */
	@Test
	public void aboutLinksOpenPrivacyPolicyWhichStopsAtNetworkCheck() {
		AboutVF about = host(new AboutVF(), GlobalVariables.FRAG_ABOUT);
		// Both links are clicked before any intent is read; getNextStartedActivity hands the
		// started intents back in order, terms first.
		about.getView().findViewById(R.id.terms_of_use).performClick();
		Intent terms = shadowOf(about.getActivity()).getNextStartedActivity();
		about.getView().findViewById(R.id.privacy).performClick();
		Intent privacy = shadowOf(about.getActivity()).getNextStartedActivity();
		assertEquals(PrivacyPolicyA.class.getName(), terms.getComponent().getClassName());
		assertEquals(app.getString(R.string.label_termsofuse), terms.getStringExtra("header"));
		assertEquals(PrivacyPolicyA.class.getName(), privacy.getComponent().getClassName());
		assertEquals(app.getString(R.string.label_privacy), privacy.getStringExtra("header"));

		NullPointerException e = assertThrows(NullPointerException.class,
				() -> Robolectric.buildActivity(PrivacyPolicyA.class, terms).setup());
		assertEquals("isNetworkAvailable", e.getStackTrace()[0].getMethodName());
		assertEquals(VelsafenInterface.class.getName(), e.getStackTrace()[0].getClassName());
	}

	/** J34: a USB reader attached starts DVA, which hands on to Main and closes. */
	@Test
	public void usbAttachStartsMainToQueryTheReader() {
		// Started with the USB attach action, as the system would start it, with no device extra.
		DVA dva = Robolectric.buildActivity(DVA.class, new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED")).setup().get();
		Intent main = shadowOf(dva).getNextStartedActivity();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertEquals("1", main.getStringExtra("query_reader"));
		assertTrue(dva.isFinishing());
	}

	/** J28: key injection with no Bluetooth reader connected offers only the "no reader" button. */
	@Test
	public void keyInjectionWithoutReaderShowsNotConnected() {
		RKIActivity rki = Robolectric.buildActivity(RKIActivity.class).setup().get();
		// idle lets the posted view work finish before visibility is read.
		idle();
		assertEquals(View.GONE, rki.findViewById(R.id.rki_button).getVisibility());
		View none = rki.findViewById(R.id.reader_none);
		assertEquals(View.VISIBLE, none.getVisibility());
		none.performClick();
		assertEquals(app.getString(R.string.rki_bluetooth_notconnected), latestDialogMessage());
	}

	/** Hosts the history page as Main does (Main itself stops at its Setting). */
	public static class HistoryHost extends FragmentActivity implements HistoryVF.OnHistoryClearListener {
		/**
		 * Empty, because no test here checks the clear or add callbacks.
		 */
		@Override
		public void onReceivedHistoryCleared() {
		}

		@Override
		public void onReceiveHistoryAdded() {
		}
	}

	/** J19: the history export stays in the app's own storage and is shared through a granted content URI. */
	@Test
	public void historyExportIsSharedFromPrivateStorage() throws Exception {
		HistoryHost host = Robolectric.buildActivity(HistoryHost.class).create().get();
		HistoryVF history = new HistoryVF();
		// Added with no container, so the fragment's view is not placed in a layout; exportTheDB
		// is then called directly.
		host.getSupportFragmentManager().beginTransaction().add(history, GlobalVariables.FRAG_HISTORY).commitNow();
		history.exportTheDB();

		Intent send = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// No Export_ file appears in external storage. The CSV is looked up in the cache directory
		// under the URI's last path segment, and its header row is checked.
		assertEquals(0, Environment.getExternalStorageDirectory().list((dir, name) -> name.startsWith("Export_")).length);
		File csv = new File(app.getCacheDir(), stream.getLastPathSegment());
		assertTrue(Files.readAllLines(csv.toPath()).get(0).startsWith("Type,Status,Response Code"));
	}

	/** J29: a refused linked-user list closes the processing dialog that the staff page opened. */
	@Test
	public void staffListRefusalClosesTheProcessingDialog() {
		StaffManageA staff = Robolectric.buildActivity(StaffManageA.class).create().get();
		// The dialog is opened here, as the staff page opens it, and then a refusal with code 5
		// and a null list arrives.
		Helper.showProcessingDialog(staff);
		android.app.Dialog processing = ShadowDialog.getLatestDialog();
		staff.onReceiveLinkedUserList("5", "Refused", null);
		assertFalse(processing.isShowing());
		assertEquals("Refused", latestDialogMessage());
	}
}
