/*
 * Once registered with the context, it reacts to three broadcasts. An attach calls
 * EMVReader.start, and a detach stops the card-check thread and closes the reader. A granted
 * permission for a device that setDevice accepts runs the reader as an AsyncTask. The second
 * onReceive is a plain method, not a broadcast callback, and it relays the server's commands.
 */
package com.velsafen.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

/**
 * UsbReaderReceiver follows the USB EMV reader: it asks for permission when the reader is attached, opens it
 * when permission is granted, closes it when it is detached, and passes the card commands of the EMV
 * server to it.
 */
public class UsbReaderReceiver extends BroadcastReceiver {

	/**
	 * This field is replaced on each later permission grant, so anyone holding an earlier
	 * reference keeps the old reader.
	 */
	public EMVReader cr;
	private Context context;

	public UsbReaderReceiver(Context context, EMVReaderInterfaceListener listener) {
		this.context = context;
		this.cr = new EMVReader(context, listener);
	}

	/**
	 * Starts following the reader and asks for permission if it is attached already.
	 */
	public void registerListener() {
		IntentFilter filter = new IntentFilter(EMVReader.ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		context.registerReceiver(this, filter);
		cr.start();
	}

	public void unregisterListener() {
		context.unregisterReceiver(this);
		// Unregistering first means no later attach or permission broadcast reaches this receiver
		// to restart the reader.
		cr.stopCheckCardThread();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			cr.start();
		} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			cr.stopCheckCardThread();
			cr.close();
		} else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
				&& cr.setDevice((UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {
			// a reader task runs once, so a reader attached again gets a new one
			if (cr.getStatus() != AsyncTask.Status.PENDING) {
				// AsyncTask.execute throws IllegalStateException on a task that is running or has
				// run, so the replacement takes over only the old reader's callback.
				cr = new EMVReader(context, cr.callback);
			}
			cr.execute();
		}
	}

	/**
	 * Sends a card command of the EMV server to the card, plain or secure as the command type says,
	 * and sends the card's answer back under the same type.
	 */
	public void onReceive(String commandType, String apdu) {
		// the command types are SecureSocketTask's hidden values, so the secure one stays hidden here
		byte[] response = commandType.equals(AesCipher.decrypt("")) ? cr.sendAPDUSecCommand(apdu)
				: cr.sendAPDUCommand(apdu);
		VelsafenInterface.getInstance().sendPlainDataToNetwork(ConfigUtils.wrapMessageWithTag(response, commandType));
	}
}
