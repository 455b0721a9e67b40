/*
 * Calls VelsafenInterface's public entry points from a plain started Robolectric activity, with
 * one dynamic proxy serving as each of eight listener types. The proxy records every callback as
 * its name and arguments. Each test checks the recorded calls, or, when the entry point throws,
 * the exception's type and the stack frames it came from, and in those cases also that no listener
 * was called.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK gates that the app's network jobs pass through, called on VelsafenInterface as the app
 * calls them, with one listener that records every call it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkGatesTest {

	/**
	 * JUnit creates a new test instance for each test method, so this list, the activity and the
	 * proxy start fresh each time.
	 */
	private final List<String> calls = new ArrayList<>();
	/**
	 * One proxy implements all eight listener interfaces, so it can be cast to whichever one a
	 * call takes.
	 */
	private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
			VelsafenInterfaceListener.class, SettlementInterfaceListener.class, VerifyServerInterfaceListener.class,
			LinkDeviceAllowedInterfaceListener.class, RemoteKeyInterfaceListener.class, TransactionInterfaceListener.class,
			RegisterMerchantInterfaceListener.class, ChargeSlipInterfaceListener.class }, (proxy, method, args) -> {
				// Object's methods are answered here and never recorded: equals is identity,
				// hashCode is 0 and toString is "listener".
				if (method.getDeclaringClass() == Object.class) {
					return method.getName().equals("equals") ? proxy == args[0]
							: method.getName().equals("hashCode") ? (Object) 0 : "listener";
				}
				// Each call is recorded as, for example, onReceiveSSLError[-8]. A callback with no
				// arguments gets null args, which Arrays.toString prints as null.
				calls.add(method.getName() + Arrays.toString(args));
				return null;
			});
	/**
	 * A plain Activity that has been set up serves as the context and host for every SDK call.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final VelsafenInterface sdk = VelsafenInterface.getInstance();

	/**
	 * A new map for each call, so one call cannot see changes another call made to its map.
	 */
	private HashMap<String, String> data() {
		HashMap<String, String> data = new HashMap<>();
		data.put("amount", "1000");
		return data;
	}

	/** With no server handshake the session has expired, so nothing is sent. */
	@Test
	public void expiredSessionAnswersAtOnce() {
		// This asserts the premise first, because every expectation below depends on the session
		// already being expired.
		assertTrue(sdk.isSessionKeyExpired());
		assertTrue(sdk.LinkDeviceAllowed(activity, (LinkDeviceAllowedInterfaceListener) listener, data(),
				(VerifyServerInterfaceListener) listener));
		// A null reader is enough here, because the expired session answers before any reader is
		// used.
		sdk.startRKI(activity, (BluetoothReader) null, (RemoteKeyInterfaceListener) listener,
				(VerifyServerInterfaceListener) listener);
		sdk.getUserList(activity, (VelsafenInterfaceListener) listener, "1");
		sdk.getUsersLinkedWithDevice(activity, (VelsafenInterfaceListener) listener, "1");
		sdk.changeUserPinWithoutSession(activity, (VelsafenInterfaceListener) listener, data());

		// The list is in call order, so each answer arrived before its call returned. The two
		// handshake-gated calls report -10 to the verify-server listener, and the three user calls
		// report -8 as an SSL error.
		assertEquals(Arrays.asList("onReceiveVerifyServerResponse[-10]", "onReceiveVerifyServerResponse[-10]",
				"onReceiveSSLError[-8]", "onReceiveSSLError[-8]", "onReceiveSSLError[-8]"), calls);
	}

	/**
	 * Settling and asking for a charge slip build their task before any other check, and
	 * the task reads the SDK's own settings store, whose SecurePreferences throws.
	 */
	@Test
	public void settlementAndChargeSlipStopAtTheSdkSettingsStore() {
		// assertThrows returns the exception, so its stack frames can be checked below.
		IllegalStateException settle = assertThrows(IllegalStateException.class,
				() -> sdk.makeSettlement(activity, (SettlementInterfaceListener) listener,
						(VerifyServerInterfaceListener) listener, data()));
		IllegalStateException slip = assertThrows(IllegalStateException.class,
				() -> sdk.requestChargeSlip(activity, (ChargeSlipInterfaceListener) listener, data(),
						(VerifyServerInterfaceListener) listener));
		for (IllegalStateException e : Arrays.asList(settle, slip)) {
			// SecurePreferences is the top frame and SettingsStore calls it. Frame 3, checked
			// below, is in each task's own class, which places the throw inside building the task.
			assertEquals(SecurePreferences.class.getName(), e.getStackTrace()[0].getClassName());
			assertEquals(SettingsStore.class.getName(), e.getStackTrace()[1].getClassName());
		}
		assertEquals(SettlementTask.class.getName(), settle.getStackTrace()[3].getClassName());
		assertEquals(ChargeSlipRequestTask.class.getName(), slip.getStackTrace()[3].getClassName());
		// No listener was called, because the throw comes first.
		assertEquals(new ArrayList<String>(), calls);
	}

	/**
	 * With no developer id (only the SDK start's sign-in sets it) the SDK shows its own
	 * dialog, whose layout inflater it asks for by a hidden name: there is none, so it throws.
	 */
	@Test
	public void transactionAndStaffPinStopAtTheDeveloperIdDialog() {
		NullPointerException pay = assertThrows(NullPointerException.class,
				() -> sdk.makeTransaction(activity, (TransactionInterfaceListener) listener, null,
						(VerifyServerInterfaceListener) listener, data()));
		NullPointerException pin = assertThrows(NullPointerException.class,
				() -> sdk.verifyStaffPin(activity, (TransactionInterfaceListener) listener, "1234"));
		for (NullPointerException e : Arrays.asList(pay, pin)) {
			// The top frame is ConfigUtils.showMessageDialog itself, so the NullPointerException
			// starts inside the dialog code.
			assertEquals(ConfigUtils.class.getName(), e.getStackTrace()[0].getClassName());
			assertEquals("showMessageDialog", e.getStackTrace()[0].getMethodName());
		}
		assertEquals(new ArrayList<String>(), calls);
	}

	/**
	 * A framed USB reader or socket message gets its two-byte length header and then stops at
	 * the hidden hex table (toHex), as the SDK start does.
	 */
	@Test
	public void framedMessagesStopAtTheHexTableAfterTheirLengthHeader() {
		// Each framing helper is given empty input, and all three are expected to stop the same
		// way.
		List<ArrayIndexOutOfBoundsException> stops = Arrays.asList(
				assertThrows(ArrayIndexOutOfBoundsException.class, () -> ConfigUtils.wrapMessage(new byte[0])),
				assertThrows(ArrayIndexOutOfBoundsException.class,
						() -> ConfigUtils.wrapMessageWithTag(new byte[0], "")),
				assertThrows(ArrayIndexOutOfBoundsException.class, () -> ConfigUtils.buildMessage("", "")));
		for (ArrayIndexOutOfBoundsException e : stops) {
			// Only the top frame is compared, by method name.
			assertEquals("toHex", e.getStackTrace()[0].getMethodName());
		}
	}

	/**
	 * Registering a merchant runs a background task whose request first sets a system property
	 * with a hidden (empty) name, which throws; the task ends cancelled and its listener is never
	 * called.
	 */
	@Test
	public void registerMerchantTaskStopsAtTheEmptyPropertyName() {
		List<Throwable> failed = new ArrayList<>();
		// Runs each task's work at once on the calling thread. AsyncTask rethrows a doInBackground
		// failure as a RuntimeException whose cause is the original, so the cause is what gets
		// kept.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			try {
				task.run();
			} catch (RuntimeException e) {
				failed.add(e.getCause());
			}
		});
		try {
			sdk.registerMerchant(activity, (RegisterMerchantInterfaceListener) listener, data());
			// Runs whatever the task posted back to the main thread, so any listener call would be
			// recorded before the checks.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// The executor override is static, so it is reset even when the call throws, which
			// keeps it out of other tests.
			ShadowPausedAsyncTask.reset();
		}

		assertEquals(1, failed.size());
		// System.setProperty rejects an empty key with IllegalArgumentException.
		assertTrue(failed.get(0) instanceof IllegalArgumentException);
		List<String> frames = new ArrayList<>();
		for (StackTraceElement e : failed.get(0).getStackTrace()) {
			frames.add(e.getClassName() + "." + e.getMethodName());
		}
		// The two frames just above setProperty must be HttpPoster.postJson and then
		// RegisterMerchant.doInBackground.
		int set = frames.indexOf("java.lang.System.setProperty");
		assertEquals(HttpPoster.class.getName() + ".postJson", frames.get(set + 1));
		assertEquals(RegisterMerchant.class.getName() + ".doInBackground", frames.get(set + 2));
		assertEquals(new ArrayList<String>(), calls);
	}

	/** A transaction's mock-location check on a device that has no such secure setting: it is off. */
	@Test
	public void mockLocationSettingThatIsAbsentIsOff() {
		// The check reads an absent setting as off instead of throwing.
		assertFalse(sdk.isMockSettingsON(activity));
	}

	/** The SDK's application accessor gives the application the system started, with its context. */
	@Test
	public void applicationInstanceIsTheStartedApplication() {
		// getInstance returns the very object Robolectric created, so its static instance is set
		// while the application is created.
		assertSame(RuntimeEnvironment.getApplication(), MyApplication.getInstance());
		assertNotNull(MyApplication.getInstance().context);
	}
}
