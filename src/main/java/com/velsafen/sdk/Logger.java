/*
 * Supplies a debug log call whose body is empty, so every message is dropped.
 */
package com.velsafen.sdk;

public class Logger {
	public static void d(String tag, String message) {
    }
}
