/*
 * Keeps only the listener and ignores the context. resume reports READER_OFF each time it is
 * called, and the other lifecycle and swipe methods do nothing, so callers can drive it like a
 * live reader.
 */
package com.velsafen.sdk;

import android.content.Context;

/**
 * UniMagReaderHandler stands for the adapter over an audio-jack swipe reader library that is not part of
 * this project: no such reader can be attached, so it reports the reader as off when asked to listen.
 */
final class UniMagReaderHandler {

	private VelsafenReaderInterfaceListener listener;

	public UniMagReaderHandler(Context context, VelsafenReaderInterfaceListener listener) {
		this.listener = listener;
	}

	public void resume() {
		listener.onReceiveReaderStatus(VelsafenReaderInterfaceListener.READER_OFF);
	}

	public void pause() {
	}

	public void releaseReader() {
	}

	public void startSwiping() {
	}

	public void stopSwiping() {
	}
}
