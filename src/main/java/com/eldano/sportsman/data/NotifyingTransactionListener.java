/*
 * Defers content-change notifications until a SQLite transaction ends. Callers register the
 * listener on a transaction and add each changed URI while they work; onCommit then sends one
 * notifyChange per collected URI, while onRollback discards them.
 */
package com.eldano.sportsman.data;

import android.content.Context;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the URIs that a transaction changes and tells the ContentResolver about them only when
 * the transaction commits. A rollback drops them.
 */
public class NotifyingTransactionListener implements SQLiteTransactionListener {

	private final Context context;
	private final List<Uri> changedUris = new ArrayList<Uri>();

	public NotifyingTransactionListener(Context context) {
		this.context = context;
	}

	public void addChangedUri(Uri uri) {
		changedUris.add(uri);
	}

	@Override
	public void onBegin() {
	}

	@Override
	public void onCommit() {
		for (Uri uri : changedUris) {
			context.getContentResolver().notifyChange(uri, null);
		}
		// Clearing lets the same listener serve a later transaction without resending old URIs.
		changedUris.clear();
	}

	@Override
	public void onRollback() {
		changedUris.clear();
	}
}
