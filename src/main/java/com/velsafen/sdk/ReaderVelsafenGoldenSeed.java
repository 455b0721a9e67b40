/*
 * Keeps only the listener and drops the context. Every method does nothing except
 * startCallStateService, which reports READER_OFF back.
 */
package com.velsafen.sdk;

import android.content.Context;

/**
 * ReaderVelsafenGoldenSeed stands for the adapter over an audio-jack reader library that is not part of
 * this project: no such reader can be attached, so it reports the reader as off when asked to listen.
 */
final class ReaderVelsafenGoldenSeed {

	private VelsafenReaderInterfaceListener listener;

	public ReaderVelsafenGoldenSeed(Context context, VelsafenReaderInterfaceListener listener) {
		this.listener = listener;
	}

	public void startCallStateService() {
		// The callback runs synchronously inside this call, so the listener must be ready to
		// handle it before this is called.
		listener.onReceiveReaderStatus(VelsafenReaderInterfaceListener.READER_OFF);
	}

	public void endCallStateService() {
	}

	public void release() {
	}

	public void startSwipeCard() {
	}

	public void stopSwipeCard() {
	}
}
