package com.velsafen.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.bbpos.emvswipe.EmvSwipeController;
import com.magtek.mobile.android.scra.MTSCRAException;

public class VelsafenReader {

	private UniMagReaderHandler primaryReader;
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
				.equals(MagTekCardReader$Decoder.decryptString("")))
			primaryReader = new UniMagReaderHandler(this.context, this.listener);

		else if (this.readerType
				.equals(MagTekCardReader$Decoder.decryptString(""))) {
			emvListener = new VelsafenReaderEventTranslator(this.context,
					this.listener, this);
			emvController = new EmvSwipeController(context, emvListener);
		}

		else if (this.readerType
				.equals(MagTekCardReader$Decoder.decryptString(""))) {
			try {
				magtekReader = new ReaderVelsafenMagtek(this.context,
						this.listener);
			} catch (MTSCRAException e) {
				e.printStackTrace();
			}
		}
		else if (this.readerType
				.equalsIgnoreCase(MagTekCardReader$Decoder.decryptString(""))) {
			goldenSeedReader = new ReaderVelsafenGoldenSeed(this.context,
					this.listener);
		}

		else
			primaryReader = new UniMagReaderHandler(this.context, this.listener);

	}

	public void registerListen(String readerType) {
		if (readerType.equals(Decoder$GetFGSInterfaceListener
				.decrypt(""))
				&& Constants.allowedActions
						.contains(Decoder$GetFGSInterfaceListener.decrypt(""))) {
			primaryReader.resume();
		}

		else if (readerType.equals(Decoder$GetFGSInterfaceListener
				.decrypt(""))
				&& Constants.allowedActions
						.contains(Decoder$GetFGSInterfaceListener.decrypt(""))) {
			emvController.startAudio();
		} else if (readerType
				.equals(Decoder$GetFGSInterfaceListener.decrypt(""))) {
			magtekReader.registerReceivers();
		} else if (readerType.equals(Decoder$GetFGSInterfaceListener
				.decrypt(""))
				&& Constants.allowedActions
						.contains(Decoder$GetFGSInterfaceListener.decrypt(""))) {
			goldenSeedReader.startCallStateService();
		}
	}

	public void stopListen(String readerType) {
		if (readerType
				.equals(StatusStrings.decrypt(""))) {
			if (primaryReader != null) {
				primaryReader.pause();
			}
		}

		else if (readerType
				.equals(StatusStrings.decrypt(""))) {
			if (emvController != null) {
				emvController.stopAudio();
			}
		} else if (readerType.equals(StatusStrings.decrypt(""))) {
			magtekReader.stopReader();
		} else if (readerType
				.equals(StatusStrings.decrypt(""))) {
			if (goldenSeedReader != null)
				goldenSeedReader.endCallStateService();
		}
	}

	public void release(String readerType) {

		if (primaryReader != null
				&& readerType.equals(StatusStrings
						.decrypt(""))) {
			primaryReader.releaseReader();
		}
		if (magtekReader != null
				&& readerType.equals(StatusStrings
						.decrypt(""))) {
			try {
				magtekReader.destroy();
			} catch (Exception e) {
			}
		}
		if (goldenSeedReader != null
				&& readerType.equals(StatusStrings
						.decrypt(""))) {
			goldenSeedReader.release();
		}
	}

	public void stopSwipeCard(String readerType) {
		if (primaryReader != null
				&& readerType.equals(Decoder$GetFGSInterfaceListener
						.decrypt(""))) {
			primaryReader.stopSwiping();
		} else if (goldenSeedReader != null
				&& readerType
						.equals(Decoder$GetFGSInterfaceListener
								.decrypt(""))) {
			goldenSeedReader.stopSwipeCard();
		} else if (emvController != null
				&& readerType.equals(Decoder$GetFGSInterfaceListener.decrypt(""))) {
		}

	}

	public void startSwipeCard(String readerType) {
		if (primaryReader != null
				&& readerType.equals(Decoder$GetFGSInterfaceListener
						.decrypt(""))) {
			primaryReader.startSwiping();
		} else if (goldenSeedReader != null
				&& readerType
						.equals(Decoder$GetFGSInterfaceListener
								.decrypt(""))) {
			goldenSeedReader.startSwipeCard();
		}
	}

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
		if (readerType.equals(MagTekCardReader$Decoder.decryptString(""))) {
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
		emvController.setAmount(amount,
				Decoder$GetFGSInterfaceListener.decrypt(""),
				String.valueOf(currency), transactionType);
	}

	public void setAmount(String amount, String currency_code,
			EmvSwipeController.TransactionType transactionType) {
		emvController.setAmount(amount,
				StatusStrings.decrypt(""),
				CurrencyCode.getNumericCode(currency_code), transactionType);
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

	public void sendOnlineProcessingResult(String responseCode,
			String issuerAuthenticationData, String script) {
		if (responseCode.isEmpty()) {
			responseCode = Decoder$GetFGSInterfaceListener.decrypt("");
		}
		String output = ConfigUtils
				.toHexByte((byte) ((responseCode.length() / 2) & 0xff));
		String hoResponse = Decoder$GetFGSInterfaceListener.decrypt("")
				+ output + responseCode;
		if (!TextUtils.isEmpty(issuerAuthenticationData)) {
			output = ConfigUtils
					.toHexByte((byte) ((issuerAuthenticationData.length() / 2) & 0xff));
			hoResponse += Decoder$GetFGSInterfaceListener.decrypt("")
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
		if (emvController != null)
			emvController.getDeviceInfo();
	}

	public void openDevice() {
		magtekReader.connectDevice();
	}
	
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
