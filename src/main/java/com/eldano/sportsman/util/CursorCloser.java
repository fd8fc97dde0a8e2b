/*
 * Static helper that closes a cursor without letting a null cursor or a failure while closing
 * reach the caller.
 */
package com.eldano.sportsman.util;

import android.database.Cursor;

public final class CursorCloser {

	private CursorCloser() {
	}

	/**
	 * Closes a cursor that may be null; an error while closing is swallowed.
	 */
	public static void closeQuietly(Cursor cursor) {
		if (cursor == null) {
			return;
		}
		try {
			cursor.close();
		}catch (Exception e) {
			// Nothing more can be done with a cursor that fails to close.
		}
	}
}
