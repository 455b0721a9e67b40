/*
 * Drives the audio and Bluetooth card readers directly under Robolectric, with a recording
 * ReaderListener in place of the app's controller. Each test checks the reader type the listener
 * is left with, its connection reports and the transactions it receives. Bluetooth tests first
 * build a device whose reader has reported itself connected, then send swipes, status reports or
 * system broadcasts to it. Main-looper work is flushed with idle() before asserting, and each
 * Bluetooth test ends with stop().
 */
package com.lanmenex.swiffpay.device;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.lanmenex.swiffpay.listener.PaymentListener;
import com.lanmenex.swiffpay.listener.ReaderListener;
import com.lanmenex.swiffpay.utils.GlobalVariables.ReaderType;
import com.velsafen.sdk.BluetoothReader;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The card readers' own handling of reader and link events, each reader given a listener that
 * records what it reports (PaymentController, which stands there in the app, stops at its settings
 * read).
 */
@RunWith(RobolectricTestRunner.class)
public class CardReadersTest {

	/**
	 * Robolectric application, used as the context for every reader and as the sender of the
	 * system broadcasts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Records the reader registered as connected, each connection report and each transaction. */
	static class Listener implements ReaderListener {
		/**
		 * Readers read this through getReaderConnected and overwrite it through
		 * setReaderConnected, so a test can assign it directly to choose which reader counts as
		 * registered.
		 */
		ReaderType reader;
		/**
		 * One entry per onReaderConnected call, in order; an empty list means the reader never
		 * reported.
		 */
		final List<Boolean> reported = new ArrayList<Boolean>();
		final List<HashMap<String, String>> transactions = new ArrayList<HashMap<String, String>>();
		/**
		 * Dynamic proxy for the payment UI: every method does nothing, boolean methods return
		 * false and all others return null.
		 */
		final PaymentListener ui = (PaymentListener) Proxy.newProxyInstance(PaymentListener.class.getClassLoader(),
				new Class<?>[] {PaymentListener.class},
				(proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);

		Listener(ReaderType reader) {
			this.reader = reader;
		}

		public void onReaderConnected(boolean connected) { reported.add(connected); }
		public void onReceiveReaderResult(HashMap<String, String> response) {}
		public ReaderType getReaderConnected() { return reader; }
		public void setReaderConnected(ReaderType reader_type) { reader = reader_type; }
		public void onReceiveMakeEmvTransaction(HashMap<String, String> transaction) {}
		public void requestReversal() {}
		public void onReceiveMakeTransaction(HashMap<String, String> transaction) { transactions.add(transaction); }
		public PaymentListener getPaymentListener() { return ui; }
	}

	/**
	 * Runs every task queued on the paused main looper, so broadcast receivers and posted work
	 * finish before the assertions.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Swipe response holding the keys the reader reads; only the service code varies between
	 * tests.
	 */
	static HashMap<String, String> swipe(String serviceCode) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("ksn", "FFFF9876543210E00001");
		data.put("cipher_text", "5A3C9E01");
		data.put("masked_data", "4761********0010");
		data.put("service_code", serviceCode);
		return data;
	}

	/** A Miura reader that has reported itself connected (status 3). */
	BluetoothReaderDevice connectedMiura(Listener listener) {
		BluetoothReaderDevice bluetooth = new BluetoothReaderDevice(app, listener);
		// Attached before the status report; the disconnect test later checks whether a broadcast
		// clears this field.
		bluetooth.miuraDevice = new BluetoothReader(app, null, bluetooth);
		bluetooth.onReceiveMiuraStatus(3);
		return bluetooth;
	}

	/** Audio reader off (status 2) resets an audio reader, and leaves a Bluetooth reader connected. */
	@Test
	public void audioReaderOffResetsOnlyAnAudioReader() {
		// The listener is registered as a Miura reader, so an audio status 2 must leave it alone
		// and report nothing.
		Listener listener = new Listener(ReaderType.miura);
		AudioReader audio = new AudioReader(app, listener, "bbpos");
		audio.onReceiveReaderStatus(2);
		assertEquals(ReaderType.miura, listener.reader);
		assertTrue(listener.reported.isEmpty());

		// With bbpos registered, the same status counts: the type becomes none and exactly one
		// false report is made.
		listener.reader = ReaderType.bbpos;
		audio.onReceiveReaderStatus(2);
		assertEquals(ReaderType.none, listener.reader);
		assertEquals(asList(false), listener.reported);
	}

	/** An adapter, bond or link broadcast returns before its 1 s wait: the reader search is left to its own thread. */
	@Test
	public void bluetoothBroadcastsLeaveTheMainThreadFree() {
		BluetoothReaderDevice bluetooth = new BluetoothReaderDevice(app, new Listener(ReaderType.none));
		// Two broadcasts plus idle must finish in under 1500 ms, so a receiver blocking for its 1
		// s wait on both would take at least 2 s and fail.
		long start = System.nanoTime();
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		idle();
		assertTrue((System.nanoTime() - start) / 1000000 < 1500);
		bluetooth.stop();
	}

	/** Another paired device (a headset) dropping its link leaves the card reader as it is. */
	@Test
	public void otherDeviceDisconnectKeepsTheCardReader() {
		Listener listener = new Listener(ReaderType.none);
		BluetoothReaderDevice bluetooth = connectedMiura(listener);
		// Not a reader's name; only the address and name differ from the reader device below.
		BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(headset).setName("Headset");
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
		idle();
		assertNotNull(bluetooth.miuraDevice);
		assertEquals(ReaderType.miura, listener.reader);

		BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
		shadowOf(reader).setName("Miura 010");
		// The same disconnect broadcast for a device named like the reader clears miuraDevice.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
		idle();
		assertNull(bluetooth.miuraDevice);
		bluetooth.stop();
	}

	/** An accepted swipe ends the sale's card reading: a second swipe sends nothing more. */
	@Test
	public void miuraSwipeMakesOneTransactionPerSale() {
		Listener listener = new Listener(ReaderType.none);
		BluetoothReaderDevice bluetooth = connectedMiura(listener);
		bluetooth.startProcessing("840");
		// The first swipe after startProcessing is forwarded; the repeat in the same sale must be
		// ignored, so the count stays at 1.
		bluetooth.onReceiveMagSwipeResponse(swipe("101"));
		assertEquals(1, listener.transactions.size());
		bluetooth.onReceiveMagSwipeResponse(swipe("101"));
		assertEquals(1, listener.transactions.size());
		bluetooth.stop();
	}

	/** After a sale that fell back to the swipe, the next sale asks for the chip again. */
	@Test
	public void miuraNextSaleAsksForTheChipAgain() {
		Listener listener = new Listener(ReaderType.none);
		BluetoothReaderDevice bluetooth = connectedMiura(listener);
		bluetooth.startProcessing("840");
		// Three status-5 reports are what moves this sale to the swipe, after which the "201"
		// swipe is accepted.
		for (int i = 0; i < 3; i++) {
			bluetooth.onReceiveMiuraStatus(5);
		}
		bluetooth.onReceiveMagSwipeResponse(swipe("201"));
		assertEquals(1, listener.transactions.size());

		// A new sale must not carry that fallback over, so the same "201" swipe forwards nothing
		// and the count stays at 1.
		bluetooth.startProcessing("840");
		bluetooth.onReceiveMagSwipeResponse(swipe("201"));
		assertEquals(1, listener.transactions.size());
		bluetooth.stop();
	}
}
