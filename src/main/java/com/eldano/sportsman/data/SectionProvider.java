/*
 * Serves the sections and actgroup SQLite tables through a content provider. Each table has a URI
 * for the whole table and a URI for one row, which ends in a numeric _id. Every operation goes
 * through uriMatcher to choose the table and, for row URIs, a condition on _id, then runs against
 * the database fetched lazily from the application. insert works as an upsert keyed on the id
 * column, plus gid for sections, and turns failures into null. bulkInsert counts successes by
 * those null results. bulkInsert and applyBatch each run in one transaction and hand the changed
 * URIs to a listener.
 */
package com.eldano.sportsman.data;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.eldano.sportsman.MyApplication;
import com.eldano.sportsman.util.CursorCloser;
import com.eldano.sportsman.util.ExceptionLogger;

import java.util.ArrayList;

public final class SectionProvider extends ContentProvider{

	/**
	 * Codes 20 and 21 are the sections table and one of its rows; 22 and 23 are the actgroup table
	 * and one of its rows. The # segment matches only digits, so a row code guarantees a numeric
	 * id in path segment 1.
	 */
	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		uriMatcher.addURI("com.sportsman.mermaidline.provider.sections", "sections", 20);
		uriMatcher.addURI("com.sportsman.mermaidline.provider.sections", "sections/#", 21);
		uriMatcher.addURI("com.sportsman.mermaidline.provider.sections", "actgroup", 22);
		uriMatcher.addURI("com.sportsman.mermaidline.provider.sections", "actgroup/#", 23);
		
	}
	
	 private SQLiteDatabase database;
	
	 @Override
	 public boolean onCreate() {
	    return true;
	 }
	 
	 /**
	  * Fetches the database from the application on first use, and again whenever the cached
	  * handle is closed, so onCreate needs no setup.
	  */
	 private SQLiteDatabase getDatabase() {
	    if (database == null || !database.isOpen()) {
	    	database = MyApplication.getInstance().getDatabase();
	    }
	    return database;
	 } 
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Sets the table, and for row URIs an _id condition, from the matched code;
		// SQLiteQueryBuilder ANDs that condition with the caller's selection. For example,
		// .../sections/7 reads sections WHERE _id=7.
		switch (uriMatcher.match(uri)) {
		
		case 22: 
			qb.setTables("actgroup");
			break;
		case 23: 
			qb.appendWhere("_id="+uri.getPathSegments().get(1));
			qb.setTables("actgroup");
			break;
		case 20: 
			qb.setTables("sections");
			break;
		case 21: 
			qb.appendWhere("_id="+uri.getPathSegments().get(1));
			qb.setTables("sections");
			break;
		default: 
			break;
		}
		
		String orderBy;
		// A null or empty sortOrder falls back to ordering by _id.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = "_id";
		}else {
			orderBy = sortOrder;
		}
		
		return qb.query(getDatabase(), projection, selection, selectionArgs, null, null, orderBy);
	}


	@Override
	public String getType(Uri uri) {
		String type;
		switch (uriMatcher.match(uri)) {
        case 20:
			type = "vnd.sportsman.mermaidline.cursor.dir/sections";
            break;
        case 21:
        	type = "vnd.sportsman.mermaidline.cursor.item/sections";
            break;
        case 22:
			type = "vnd.sportsman.mermaidline.cursor.dir/actgroup";
            break;
        case 23:
        	type = "vnd.sportsman.mermaidline.cursor.item/actgroup";
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return type;
	}


	
	// Updates the row with the same id (and gid for sections) if it exists, otherwise inserts a new one.
	@Override
	public Uri insert(Uri uri, ContentValues contentValues) {
		Cursor cursor = null;
		 try {
			Uri newUri = null;
			String id, gid;
			// A null values object is thrown into the catch below, so the caller gets null rather
			// than an exception.
			if (contentValues == null) {
				throw new NullPointerException("contentValues is null");
			}
			// The lookup key is the id column, not _id. If id "5" is already stored at _id 12,
			// that row is updated and .../actgroup/12 is returned.
			id = contentValues.getAsString("id");
			switch (uriMatcher.match(uri)) {
		        case 22:
		        	if (id == null) {
						throw new IllegalArgumentException("id,category cannot be null");
					}
		            cursor = getDatabase().query("actgroup", new String[]{"_id"},
		            		"id=?", new String[]{id}, null, null, null);
		            // Only the first match's _id goes into the returned URI, although update
		            // changes every row with that id.
		            if (cursor != null && cursor.moveToFirst()) {
		                int rowId = cursor.getInt(0);
		                getDatabase().update("actgroup", contentValues, "id=?", new String[]{id});
		                newUri = ContentUris.withAppendedId(ActgroupContract.contentUri, rowId);
		            } else {
		                long rowId = getDatabase().insert("actgroup", null, contentValues);
		                // SQLiteDatabase.insert returns -1 on failure; that case is thrown and
		                // caught below, so the result is null.
		                if (rowId > 0) {
		                    newUri = ContentUris.withAppendedId(ActgroupContract.contentUri, rowId);
		                } else {
		                    throw new android.database.SQLException("Failed to insert row into " + uri);
		                }
		            }
		            break;
		        case 20:
		        	// Sections rows are keyed on the id and gid pair, so the same id under two
		        	// gids stays as two rows.
		        	gid = contentValues.getAsString("gid");
		        	if (id == null || gid == null) {
						throw new IllegalArgumentException("id,gid cannot be null");
					}
		            cursor = getDatabase().query("sections", new String[]{"_id"},
		            		"id=? AND gid=?", new String[]{id, gid}, null, null, null);
		            if (cursor != null && cursor.moveToFirst()) {
		                int rowId = cursor.getInt(0);
		                getDatabase().update("sections", contentValues, "id=? AND gid=?", new String[]{id, gid});
		                newUri = ContentUris.withAppendedId(SectionsContract.contentUri, rowId);
		            } else {
		                long rowId = getDatabase().insert("sections", null, contentValues);
		                if (rowId > 0) {
		                    newUri = ContentUris.withAppendedId(SectionsContract.contentUri, rowId);
		                } else {
		                    throw new android.database.SQLException("Failed to insert row into " + uri);
		                }
		            }
		            break;
		        // Row URIs and unmatched URIs insert nothing and return null.
		        default:
		            break;
			}
			return newUri;
		}catch (Exception e) {
			ExceptionLogger.log(e);
		}finally {
	        CursorCloser.closeQuietly(cursor);
		}
        return null;
	}
	

	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] contentValues) {
		int count = 0;
		// All inserts share one transaction, and the URI is passed to the listener only if at
		// least one row went in. If one of three values fails, the result is 2 and the other two
		// rows are committed.
		NotifyingTransactionListener listener = new NotifyingTransactionListener(getContext());
		getDatabase().beginTransactionWithListener(listener);
		try {
			for (ContentValues cv : contentValues) {
				if (insert(uri, cv) != null) 
					count++;
			}
			if (count > 0) {
				listener.addChangedUri(uri);
			}
			getDatabase().setTransactionSuccessful();
			return count;
		} finally {
			// setTransactionSuccessful runs only when the loop completes, so an exception makes
			// endTransaction roll the whole batch back.
			getDatabase().endTransaction();
		}
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		NotifyingTransactionListener listener = new NotifyingTransactionListener(getContext());
		getDatabase().beginTransactionWithListener(listener);
		try {
			// The base implementation applies each operation through this provider's own insert,
			// update or delete, so all of them run inside the transaction begun above. An
			// exception skips setTransactionSuccessful, and endTransaction then rolls everything
			// back.
			ContentProviderResult[] results = super.applyBatch(operations);
			for (int i = 0; i < results.length; i++) {
				// Inserts, whose result carries the new row's URI, and results that carry a positive
				// count are registered with the listener under the URI of their operation.
				if (results[i].uri != null || (results[i].count != null && results[i].count > 0)) {
					listener.addChangedUri(operations.get(i).getUri());
				}
			}
			getDatabase().setTransactionSuccessful();
			return results;
		} finally {
			getDatabase().endTransaction();
		}
	}
	
	

	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		 int count;
			// Table URIs use the caller's selection unchanged, and a null selection deletes every
			// row of that table. Row URIs add the _id from the path through whereForId. Unmatched
			// URIs throw rather than returning 0.
			switch (uriMatcher.match(uri)) {
	        case 20:
	        	count = getDatabase().delete("sections", selection, selectionArgs);
	            break;
	        case 21:
	        	count = getDatabase().delete("sections", whereForId(uri, selection), selectionArgs);
	            break;
	        case 22:
	        	count = getDatabase().delete("actgroup", selection, selectionArgs);
	            break;
	        case 23:
	        	count = getDatabase().delete("actgroup", whereForId(uri, selection), selectionArgs);
	            break;
	        default:
	            throw new IllegalArgumentException("Unsupported URI: " + uri);
			}
			
	        return count;
	}

	@Override
	public int update(Uri uri, ContentValues contentValues, String selection,
			String[] selectionArgs) {
		 int count;
			// Uses the same routing as delete, so .../actgroup/4 updates only _id 4, further
			// limited by any selection.
			switch (uriMatcher.match(uri)) {
	        case 20:
	        	count = getDatabase().update("sections", contentValues, selection, selectionArgs);
	            break;
	        case 21:
	        	count = getDatabase().update("sections", contentValues, whereForId(uri, selection), selectionArgs);
	            break;
	        case 22:
	        	count = getDatabase().update("actgroup", contentValues, selection, selectionArgs);
	            break;
	        case 23:
	        	count = getDatabase().update("actgroup", contentValues, whereForId(uri, selection), selectionArgs);
	            break;
	        default:
	            throw new IllegalArgumentException("Unsupported URI: " + uri);
			}
			
	        return count;
	}

	/**
	 * The where clause for an item URI: the caller's selection is ANDed onto the row's _id, in
	 * parentheses so that an OR in it cannot reach other rows. selectionArgs bind only the
	 * placeholders in that selection.
	 */
	private static String whereForId(Uri uri, String selection) {
		String where = "_id=" + uri.getPathSegments().get(1);
		// For .../sections/3 and selection "gid=?", the clause becomes _id=3 AND (gid=?).
		if (!TextUtils.isEmpty(selection)) {
			where += " AND (" + selection + ")";
		}
		return where;
	}
}
