/*
 * Writes exceptions to the Android error log under the single tag Sportsman.
 */
package com.eldano.sportsman.util;

import android.util.Log;

public final class ExceptionLogger {

	private static final String TAG = "Sportsman";

	private ExceptionLogger() {
	}

	/**
	 * Writes the exception and its stack trace to Android's log.
	 */
	public static void log(Exception e) {
		// valueOf turns a null message into "null".
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
