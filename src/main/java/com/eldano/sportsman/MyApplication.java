/*
 * Builds the app's single SQLite database when the process starts and exposes it through a static
 * accessor. onCreate stores the instance and creates the helper, so getInstance and getDatabase
 * work only after the platform has run onCreate. The helper creates both tables the first time the
 * file is opened.
 */
package com.eldano.sportsman;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The application that the manifest names. It holds the one database behind the app's providers.
 */
public class MyApplication extends Application {

	/**
	 * Null until onCreate runs; set once per process.
	 */
	private static MyApplication instance;

	private DatabaseHelper databaseHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		databaseHelper = new DatabaseHelper(this);
	}

	public static MyApplication getInstance() {
		return instance;
	}

	/**
	 * Returns the writable database; the helper opens it on first use and hands the same handle
	 * back while it stays open.
	 */
	public SQLiteDatabase getDatabase() {
		return databaseHelper.getWritableDatabase();
	}

	private static final class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Null selects the default cursor factory, and version 1 matches the schema built
			// below.
			super(context, "sportsman.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// SectionProvider matches rows on id (and gid for sections), so both are text.
			db.execSQL("CREATE TABLE sections (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, gid TEXT)");
			db.execSQL("CREATE TABLE actgroup (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, category TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Version 1 is the only schema so far.
		}
	}
}
