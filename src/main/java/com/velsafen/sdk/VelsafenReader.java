/*
 * Single entry point over four card-reader backends. The constructor compares readerType with
 * decoded names and builds only one backend: UniMagReaderHandler, an EmvSwipeController fed by
 * VelsafenReaderEventTranslator, ReaderVelsafenMagtek or ReaderVelsafenGoldenSeed. Any unmatched
 * type falls back to UniMag. The lifecycle methods take readerType again and dispatch on it, so
 * callers must pass the type used at construction, because the other backends stay null. The EMV
 * methods drive emvController and the device methods drive magtekReader, so each works only when
 * that backend exists.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.bbpos.emvswipe.EmvSwipeController;
import com.magtek.mobile.android.scra.MTSCRAException;

public class VelsafenReader {

	private UniMagReaderHandler uniMagReader;
	private Context context;
	private VelsafenReaderInterfaceListener listener;
	private VelsafenReaderEventTranslator emvListener;
	private EmvSwipeController emvController;
	private String readerType;
	private ReaderVelsafenGoldenSeed goldenSeedReader;
	private ReaderVelsafenMagtek magtekReader;

	public VelsafenReader(Context context,
			VelsafenReaderInterfaceListener velsafenReaderInterfaceListener,
			String readerType) {
		this.context = context;
		this.listener = velsafenReaderInterfaceListener;
		this.readerType = readerType;
		if (this.readerType
				.equals(AesCipher.decrypt("")))
			uniMagReader = new UniMagReaderHandler(this.context, this.listener);

		else if (this.readerType
				.equals(AesCipher.decrypt(""))) {
			emvListener = new VelsafenReaderEventTranslator(this.context,
					this.listener, this);
			emvController = new EmvSwipeController(context, emvListener);
		}

		else if (this.readerType
				.equals(AesCipher.decrypt(""))) {
			try {
				magtekReader = new ReaderVelsafenMagtek(this.context,
						this.listener);
			} catch (MTSCRAException e) {
				e.printStackTrace();
			}
		}
		else if (this.readerType
				.equalsIgnoreCase(AesCipher.decrypt(""))) {
			goldenSeedReader = new ReaderVelsafenGoldenSeed(this.context,
					this.listener);
		}

		else
			uniMagReader = new UniMagReaderHandler(this.context, this.listener);

	}

	/**
	 * Starts listening on the backend for readerType. Three branches also require a decoded entry
	 * in SdkState.requiredKeys, so without it nothing starts; the Magtek branch has no such
	 * condition.
	 */
	public void registerListen(String readerType) {
		if (readerType.equals(AesCipher
				.decrypt(""))
				&& SdkState.requiredKeys
						.contains(AesCipher.decrypt(""))) {
			uniMagReader.resume();
		}

		else if (readerType.equals(AesCipher
				.decrypt(""))
				&& SdkState.requiredKeys
						.contains(AesCipher.decrypt(""))) {
			emvController.startAudio();
		} else if (readerType
				.equals(AesCipher.decrypt(""))) {
			magtekReader.registerReceivers();
		} else if (readerType.equals(AesCipher
				.decrypt(""))
				&& SdkState.requiredKeys
						.contains(AesCipher.decrypt(""))) {
			goldenSeedReader.startCallStateService();
		}
	}

	public void stopListen(String readerType) {
		if (readerType
				.equals(AesCipher.decrypt(""))) {
			if (uniMagReader != null) {
				uniMagReader.pause();
			}
		}

		else if (readerType
				.equals(AesCipher.decrypt(""))) {
			if (emvController != null) {
				emvController.stopAudio();
			}
		} else if (readerType.equals(AesCipher.decrypt(""))) {
			magtekReader.stopReader();
		} else if (readerType
				.equals(AesCipher.decrypt(""))) {
			if (goldenSeedReader != null)
				goldenSeedReader.endCallStateService();
		}
	}

	/**
	 * Each branch checks both the backend and readerType, and an exception from the Magtek destroy
	 * is swallowed. The EMV controller isn't released here.
	 */
	public void release(String readerType) {

		if (uniMagReader != null
				&& readerType.equals(AesCipher
						.decrypt(""))) {
			uniMagReader.releaseReader();
		}
		if (magtekReader != null
				&& readerType.equals(AesCipher
						.decrypt(""))) {
			try {
				magtekReader.destroy();
			} catch (Exception e) {
			}
		}
		if (goldenSeedReader != null
				&& readerType.equals(AesCipher
						.decrypt(""))) {
			goldenSeedReader.release();
		}
	}

	public void stopSwipeCard(String readerType) {
		// Only the UniMag and ReaderVelsafenGoldenSeed backends are stopped here, and only they
		// are started in startSwipeCard.
		if (uniMagReader != null
				&& readerType.equals(AesCipher
						.decrypt(""))) {
			uniMagReader.stopSwiping();
		} else if (goldenSeedReader != null
				&& readerType
						.equals(AesCipher
								.decrypt(""))) {
			goldenSeedReader.stopSwipeCard();
		} else if (emvController != null
				&& readerType.equals(AesCipher.decrypt(""))) {
		}

	}

	public void startSwipeCard(String readerType) {
		if (uniMagReader != null
				&& readerType.equals(AesCipher
						.decrypt(""))) {
			uniMagReader.startSwiping();
		} else if (goldenSeedReader != null
				&& readerType
						.equals(AesCipher
								.decrypt(""))) {
			goldenSeedReader.startSwipeCard();
		}
	}

	/**
	 * Magtek-only, like setDeviceType, setDeviceID and openDevice, with no null check.
	 */
	public boolean isConnected() {
		return magtekReader.isDeviceConnected();
	}

	public void setDeviceType(int deviceType) {
		magtekReader.setDeviceType(deviceType);
	}

	public void setDeviceID(String deviceID) {
		magtekReader.setDeviceId(deviceID);
	}

	public void checkCard(String readerType) {
		// Only the EMV reader type triggers a card check; any other type does nothing.
		if (readerType.equals(AesCipher.decrypt(""))) {
			emvController.checkCard();
		}
	}

	public void startEmv() {
		emvController.startEmv(EmvSwipeController.EmvOption.START);
	}

	public void sendTerminalTime(String terminalTime) {
		emvController.sendTerminalTime(terminalTime);
	}

	public void setAmount(String amount, int currency,
			EmvSwipeController.TransactionType transactionType) {
		// The numeric currency goes to the controller as decimal text, for example 840 becomes
		// "840".
		emvController.setAmount(amount,
				AesCipher.decrypt(""),
				String.valueOf(currency), transactionType);
	}

	public void setAmount(String amount, String currency_code,
			EmvSwipeController.TransactionType transactionType) {
		// The currency code is converted with CurrencyCode.getNumericCode before being passed as
		// text.
		emvController.setAmount(amount,
				AesCipher.decrypt(""),
				""+CurrencyCode.getNumericCode(currency_code), transactionType);
	}

	public void selectApplication(int index) {
		emvController.selectApplication(index);
	}

	public void sendFinalConfirm(boolean isConfirmed) {
		emvController.sendFinalConfirmResult(isConfirmed);
	}

	public void sendPinEntryResult(String pin) {
		emvController.sendPinEntryResult(pin);
	}

	public void bypassPinEntry() {
		emvController.bypassPinEntry();
	}

	public void cancelPinEntry() {
		emvController.cancelPinEntry();
	}

	public void sendServerConnectivity(boolean isConnected) {
		emvController.sendServerConnectivity(isConnected);
	}

	public void sendOnlineProcessResult(String data55) {
		emvController.sendOnlineProcessResult(data55);
	}

	/**
	 * Builds the online result string: a decoded prefix, a length, then the response code. If
	 * issuer authentication data is present, the same layout follows for it. A non-empty script is
	 * appended unchanged.
	 */
	public void sendOnlineProcessingResult(String responseCode,
			String issuerAuthenticationData, String script) {
		if (responseCode.isEmpty()) {
			// An empty response code is replaced with a decoded default, so the first field always
			// has content.
			responseCode = AesCipher.decrypt("");
		}
		// The length counts hex bytes, which is half the character count: "3030" gives 2. The &
		// 0xff and byte cast keep one byte, so 600 characters (300 bytes) give 44.
		String output = ConfigUtils
				.toHexByte((byte) ((responseCode.length() / 2) & 0xff));
		String hoResponse = AesCipher.decrypt("")
				+ output + responseCode;
		if (!TextUtils.isEmpty(issuerAuthenticationData)) {
			output = ConfigUtils
					.toHexByte((byte) ((issuerAuthenticationData.length() / 2) & 0xff));
			hoResponse += AesCipher.decrypt("")
					+ output + issuerAuthenticationData;
		}
		if (!TextUtils.isEmpty(script)) {
			hoResponse += script;
		}
		emvController.sendOnlineProcessResult(hoResponse);
	}

	public void resetEmvSwipeController() {
		emvController.resetEmvSwipeController();
	}

	public void getDeviceInfo() {
		// Null-checked, unlike the other EMV methods, so it does nothing for other reader types.
		if (emvController != null)
			emvController.getDeviceInfo();
	}

	public void openDevice() {
		magtekReader.connectDevice();
	}
	
	/**
	 * Powers the chip card on for direct APDU exchange. Commands from sendAPDUSecCommand belong
	 * between this call and finishLvlOneTrans, which powers the card off.
	 */
	public void startEmvLevelOne() {
		emvController.powerOnIcc();
	}

	public void sendAPDUSecCommand(String command) {
		emvController.sendApduWithPkcs7Padding(command);
	}

	public void finishLvlOneTrans() {
		emvController.powerOffIcc();
	}

}
