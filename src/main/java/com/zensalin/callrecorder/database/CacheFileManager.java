/*
 * Manages a second SQLite file, named by DriveHelper.DATABASE_FILE_NAME and placed beside
 * salephone.db, plus a handle to the main helper database. openOrCreateFileDatabase or
 * openExistingFileDatabase must run before getDatabase returns a usable handle. closeDatabase
 * closes that handle and sets it to null. A new or zero-length file gets the RecordedCallTable
 * schema through initSchema.
 */
package com.zensalin.callrecorder.database;

import android.database.sqlite.SQLiteDatabase;

import com.zensalin.callrecorder.CallRecorderApp;
import com.zensalin.callrecorder.cloud.drive.DriveHelper;
import com.zensalin.callrecorder.data.calls.RecordedCallTable;

import java.io.File;

public class CacheFileManager {
	private static CacheFileManager instance;
	private static final String fileName = DriveHelper.DATABASE_FILE_NAME;
	private SQLiteDatabase database;
	private SQLiteDatabase helperDatabase;

	private static void initSchema(SQLiteDatabase database) {
		if (database == null || !database.isOpen()) {
			return;
		}

		RecordedCallTable.createTable(database);
	}

	private CacheFileManager() {

	}

	/**
	 * Deletes by path only. Returns false if the file is missing or cannot be removed, and leaves
	 * the database field as it is.
	 */
	public static boolean deleteDatabaseFile() {
		String databaseFilePath = getDatabaseFilePath();
		File databaseFile = new File(databaseFilePath);
		return databaseFile.delete();
	}

	public static String getDatabaseFilePath() {
		File databaseFile = CallRecorderApp.getInstance().getDatabasePath("salephone.db");
		String databaseFolder = databaseFile.getParent();
		// The folder comes from getDatabasePath, so the result is the databases folder, a slash,
		// and fileName.
		String backupFilePath = databaseFolder.concat("/").concat(fileName);

		return backupFilePath;
	}

	public static CacheFileManager getInstance() {
		if (instance == null) {
			instance = new CacheFileManager();
		}
		return instance;
	}

	public void closeDatabase() {
		if (this.database != null && this.database.isOpen()) {
			this.database.close();
		}

		this.database = null;
	}

	public boolean openOrCreateFileDatabase() {
		String databaseFilePath = getDatabaseFilePath();
		File databaseFile = new File(databaseFilePath);

		// An empty file is not treated as an existing database
		if (databaseFile.exists() && databaseFile.length() >= 1) {
			return openExistingFileDatabase();
		} else {
			try {
				// A zero-length file is removed so openOrCreateDatabase builds a fresh one that
				// initSchema can give its table.
				if (databaseFile.exists()) {
					databaseFile.delete();
				}

				this.closeDatabase();
				// closeDatabase always leaves the field null, so this branch runs every time.
				if (this.database == null || !this.database.isOpen()) {
					this.database = SQLiteDatabase.openOrCreateDatabase(databaseFilePath, null);

					if (this.database != null && this.database.isOpen()) {
						// Initialize database
						initSchema(this.database);
					}
				}

				return this.database != null && this.database.isOpen();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	public SQLiteDatabase getHelperDatabase() {
		// Reopens when the handle is null or closed, for example after DatabaseHelper.close, in
		// which case getInstance builds a new helper.
		if (helperDatabase == null || !helperDatabase.isOpen()) {
			this.helperDatabase = DatabaseHelper.getInstance(CallRecorderApp.getInstance())
					.getWritableDatabase();
		}

		return helperDatabase;
	}

	public boolean openExistingFileDatabase() {
		try {
			if (this.database == null || !this.database.isOpen()) {
				this.database = SQLiteDatabase.openDatabase(getDatabaseFilePath(),
						null,
						SQLiteDatabase.OPEN_READWRITE);
			}

			return this.database != null && this.database.isOpen();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
