/*
 * Codes arrive in ascending order on success; 0 can end any stage.
 */
package com.velsafen.sdk;

/**
 * Receives the progress of a remote key injection (0 error, 1 reading, 2 sending, 3 updating, 4 done).
 */
public interface RemoteKeyInterfaceListener {

	void onReceiveStatus(int status);
}
