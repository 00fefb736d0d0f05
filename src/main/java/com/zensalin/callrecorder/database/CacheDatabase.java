/*
 * Lazily opens one SQLite file, cache_database, in the same folder as salephone.db but separate
 * from it. It is shared as a process-wide singleton built from the first context passed in.
 */
package com.zensalin.callrecorder.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zensalin.callrecorder.database.recordedcalls.CallSyncer;

import java.io.File;

public class CacheDatabase {
	private static CacheDatabase instance;
	private SQLiteDatabase database;

	private CacheDatabase(Context context) {
		File databasePath= context.getDatabasePath("salephone.db");
		File databaseFolder = databasePath.getParentFile();
		File cacheDatabaseFile = new File(databaseFolder, "cache_database");

		// A non-empty file is opened as it is, with no schema check. A missing or zero-length file
		// is created or reused and gets the recorded_calls table from CallSyncer.
		if (cacheDatabaseFile.exists() && cacheDatabaseFile.length() >= 1) {
			this.database = SQLiteDatabase.openDatabase(cacheDatabaseFile.getAbsolutePath(),
					null,
					SQLiteDatabase.OPEN_READWRITE);
		} else {
			this.database = SQLiteDatabase.openOrCreateDatabase(cacheDatabaseFile, null);
			CallSyncer.createTable(database);
		}
	}

	public static CacheDatabase getInstance(Context context) {
		if (null == instance) {
			instance = new CacheDatabase(context);
		}

		return instance;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}
}
