/*
 * Runs one Bluetooth serial session at a time on a background thread and sends each complete frame
 * it reads to the listener. connect tears down the previous session before it starts a new one.
 * The session thread publishes its socket and output stream under the object's lock, and write
 * sends only while the state is connected. Each command method sets pending before sending, so
 * onFrame can tell which answer an incoming frame belongs to. State changes go to the optional
 * Handler as message 1 with the state in arg1, and always to the listener.
 */
package com.velsafen.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * BluetoothReader drives a Miura reader over Bluetooth. Commands and replies are framed as
 * APDU.generateCommand makes them: NAD, PCB, length, data, LRC. A reply goes to the P2PE key exchange
 * while one runs; else it is decoded and handed to the listener as the pending command's answer, and
 * unsolicited frames report the card.
 */
public class BluetoothReader {
	/**
	 * These are the values of pending and name the command whose answer is awaited. With NONE, any
	 * solicited frame is reported only by its trailing status word.
	 */
	private static final int NONE = 0, TRANSACTION = 1, CONTINUE = 2, PIN = 3;
	private final BluetoothAdapter bluetoothAdapter;
	private MiuraInterfaceListener listener;
	private Handler handler;
	private P2peKeyExchange p2pe;
	private BluetoothSocket socket;
	private OutputStream outputStream;
	/**
	 * Holds one of the MiuraInterfaceListener STATE_ values, and it is read and written only under
	 * the object's lock.
	 */
	private int state = MiuraInterfaceListener.STATE_NONE;
	// the command whose answer is awaited
	private int pending = NONE;

	/**
	 * Takes the default Bluetooth adapter once; runSession uses it to cancel discovery before each
	 * connection.
	 */
	public BluetoothReader(Context context, Handler handler, MiuraInterfaceListener listener) {
		this.handler = handler;
		this.listener = listener;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public void setCallback(MiuraInterfaceListener listener) {
		this.listener = listener;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public synchronized int getState() {
		return state;
	}

	/**
	 * This is synchronized, so calls from the session thread and from connect or stop are
	 * serialized, and the listener is notified while the lock is held.
	 */
	private synchronized void setState(int state) {
		this.state = state;
		if (handler != null) {
			handler.obtainMessage(1, state, -1).sendToTarget();
		}
		listener.onReceiveMiuraStatus(state);
	}

	/**
	 * stop closes any open socket first, which makes the old session's read fail. That thread then
	 * finds its socket replaced and exits without reporting STATE_NONE a second time.
	 */
	public synchronized void connect(final BluetoothDevice device) {
		stop();
		setState(MiuraInterfaceListener.STATE_CONNECTING);
		// The blocking connect and the read loop run off the caller's thread.
		new Thread() {
			@Override
			public void run() {
				runSession(device);
			}
		}.start();
	}

	/**
	 * Connects, then reads frames until the connection ends.
	 */
	private void runSession(BluetoothDevice device) {
		BluetoothSocket newSocket;
		InputStream inputStream;
		try {
			// Discovery is cancelled before connecting, because a running scan slows the
			// connection down.
			bluetoothAdapter.cancelDiscovery();
			// This UUID is the standard Serial Port Profile service.
			newSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			newSocket.connect();
			inputStream = newSocket.getInputStream();
			// The socket and the output stream are published together under the lock, so write and
			// stop see a matching pair. The input stream stays local to this thread.
			synchronized (this) {
				socket = newSocket;
				outputStream = newSocket.getOutputStream();
			}
		} catch (Exception e) {
			// Any failure while connecting leaves the reader in STATE_NONE, and the socket made
			// here is never stored.
			e.printStackTrace();
			setState(MiuraInterfaceListener.STATE_NONE);
			return;
		}
		listener.onReceiveNameConnectedDevice(device.getName());
		listener.onReceiveDeviceAddress(device.getAddress());
		setState(MiuraInterfaceListener.STATE_CONNECTED);

		// Bytes collect here across reads, because one read can hold part of a frame or several
		// frames. A frame is at most 255 + 4 bytes, so the leftover part is always well inside
		// 4096.
		byte[] buffer = new byte[4096];
		int received = 0;
		try {
			while (true) {
				// Reads into the free space after the bytes already held. A return of -1 means the
				// stream closed and is handled like an I/O error.
				int bytes = inputStream.read(buffer, received, buffer.length - received);
				if (bytes < 0) {
					throw new IOException();
				}
				received += bytes;
				// a frame is the three header bytes, the data and the LRC
				while (received >= 3 && received >= (buffer[2] & 0xFF) + 4) {
					// For example, a length byte of 0x05 gives 3 + 5 + 1 = 9 bytes. The frame is
					// copied out so onFrame owns its own array, and the bytes after it move to the
					// front for the next pass.
					int frameLength = (buffer[2] & 0xFF) + 4;
					onFrame(Arrays.copyOf(buffer, frameLength));
					received -= frameLength;
					System.arraycopy(buffer, frameLength, buffer, 0, received);
				}
			}
		} catch (IOException e) {
			// Only the session that still owns the socket reports the disconnect. A session
			// replaced by connect or closed by stop returns quietly, because stop has already
			// reported STATE_NONE.
			synchronized (this) {
				if (socket != newSocket) {
					return;
				}
				socket = null;
				outputStream = null;
			}
			setState(MiuraInterfaceListener.STATE_NONE);
		}
	}

	/**
	 * Picks exactly one listener call per frame. The unsolicited bit of PCB is checked first, then
	 * the pending command, and otherwise the trailing status word is reported.
	 */
	private void onFrame(byte[] frame) {
		// While a key exchange runs, every frame goes to it undecoded, and pending is left
		// untouched.
		if (p2pe != null) {
			p2pe.onBytesReceived(frame);
			return;
		}
		// dataHex covers the bytes from index 3 up to the LRC, which it excludes. For a 9-byte
		// frame that is the 5 data bytes, or 10 hex digits.
		String dataHex = ConfigUtils.toHex(Arrays.copyOfRange(frame, 3, frame.length - 1));
		HashMap<String, String> data = new HashMap<String, String>();
		try {
			// The map leaves out the last three bytes, which are the two trailing bytes and the
			// LRC, so the 9-byte frame decodes only 3 bytes. If decoding throws, the empty map
			// stays, and no key check below matches.
			data = ResponseParser.decode(Arrays.copyOfRange(frame, 3, frame.length - 3));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// unsolicited frames carry C1, the card status (01 chip card in, 02 card without a usable chip),
		// and C2, the track data of a swipe
		if ((frame[1] & 0x40) != 0) {
			// A non-empty C2 wins over any C1. A status other than 01 or 02, or no status at all,
			// is reported as card removed.
			String cardStatus = data.get("C1");
			if (!TextUtils.isEmpty(data.get("C2"))) {
				listener.onReceiveMagSwipeResponse(data);
			} else if ("01".equals(cardStatus)) {
				listener.onReceiveMiuraStatus(MiuraInterfaceListener.STATE_READY);
			} else if ("02".equals(cardStatus)) {
				listener.onReceiveMiuraStatus(MiuraInterfaceListener.STATE_NO_EMV);
			} else {
				listener.onReceiveMiuraStatus(MiuraInterfaceListener.STATE_CARD_REMOVED);
			}
		} else if (pending == TRANSACTION && data.containsKey("9F26")) {
			listener.onReceiveRequestGoOnline(data, dataHex);
		} else if (pending == TRANSACTION && data.containsKey("4F")) {
			listener.onReceiveSelectAIDs(new LinkedHashMap<String, String>(data));
		} else if (pending == TRANSACTION || pending == CONTINUE) {
			pending = NONE;
			listener.onReceiveResponseReader(data);
		} else if (pending == PIN) {
			pending = NONE;
			listener.onReceivePinBlockResponse(data);
		} else {
			// Reports the last four hex digits, or the whole string when the data is shorter.
			listener.onReceiveSW(dataHex.substring(Math.max(0, dataHex.length() - 4)));
		}
	}

	/**
	 * Returns without sending when not connected, so a command issued before the connection
	 * completes goes nowhere. The stream is taken under the lock but written outside it.
	 */
	public void write(byte[] out) {
		OutputStream stream;
		synchronized (this) {
			if (state != MiuraInterfaceListener.STATE_CONNECTED) {
				return;
			}
			stream = outputStream;
		}
		try {
			stream.write(out);
			stream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the command body as hex, turns it into bytes and frames it with APDU.generateCommand
	 * before writing.
	 */
	private void sendCommand(String hexString) {
		write(APDU.generateCommand(ConfigUtils.hexToBytes(hexString)));
	}

	/**
	 * Clears the key exchange and the awaited command even when no socket is open. STATE_NONE is
	 * reported only when a socket was closed.
	 */
	public synchronized void stop() {
		p2pe = null;
		pending = NONE;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
			outputStream = null;
			setState(MiuraInterfaceListener.STATE_NONE);
		}
	}

	/**
	 * The exchange is set before D004 is sent, so its first reply cannot reach onFrame's normal
	 * path. Every frame goes to it until stopRKI or stop clears it.
	 */
	public void initP2PE(P2peKeyExchange exchange) {
		this.p2pe = exchange;
		sendCommand("D004");
	}

	public void stopRKI() {
		this.p2pe = null;
	}

	public void writeDisplayText(String text) {
		sendCommand("D002" + APDU.convertStringToHex(text));
	}

	/**
	 * pending is cleared before D003 is sent, so any late answer to the aborted command falls
	 * through to onReceiveSW.
	 */
	public void abort() {
		pending = NONE;
		sendCommand("D003");
	}

	public void sendCardStatus() {
		sendCommand("D001");
	}

	/**
	 * For example, amount "1250" with "EUR" gives D010 000000001250 0 978. Long.parseLong throws
	 * on a decimal point or an empty amount, and Currency.getInstance throws on an unknown code,
	 * so in both cases nothing is sent.
	 */
	public void startTransaction(String amount, String currency) {
		pending = TRANSACTION;
		sendCommand("D010" + String.format("%012d", Long.parseLong(amount))
				+ "0" + CurrencyCode.getNumericCode(currency));
	}

	public void selectAIDItem(String aid) {
		pending = TRANSACTION;
		// The AID goes in tag 4F after its length in bytes, so an AID of 14 hex digits is preceded
		// by a length of 7.
		sendCommand("D0114F" + ConfigUtils.toHexByte((byte) (aid.length() / 2)) + aid);
	}

	public void continueTransaction(String arc, String iad, String issuerScripts) {
		pending = CONTINUE;
		// The response code goes in tag 8A, and the issuer authentication data, when present, goes
		// in tag 91, each after its length in bytes. Issuer scripts are appended as they are
		// given, already encoded.
		String hexString = "D0128A" + ConfigUtils.toHexByte((byte) (arc.length() / 2)) + arc;
		if (!TextUtils.isEmpty(iad)) {
			hexString += "91" + ConfigUtils.toHexByte((byte) (iad.length() / 2)) + iad;
		}
		if (!TextUtils.isEmpty(issuerScripts)) {
			hexString += issuerScripts;
		}
		sendCommand(hexString);
	}

	/**
	 * Asks the reader for an online PIN block for the amount, currency, masked card data and
	 * application label in the map. Like startTransaction, the amount goes as 12 digits and the
	 * currency's numeric code after a 0; the label and the masked data follow, each after a 1C.
	 */
	public void requestPinBlock(HashMap<String, String> pinData) {
		// A missing amount or currency_code key makes parsing throw before anything is sent.
		pending = PIN;
		sendCommand("D020" + String.format("%012d", Long.parseLong(pinData.get("amount")))
				+ "0" + CurrencyCode.getNumericCode(pinData.get("currency_code"))
				+ "1C" + APDU.convertStringToHex(pinData.get("application_label"))
				+ "1C" + pinData.get("masked_data"));
	}
}
