/*
 * Single SQLiteOpenHelper for salephone.db at schema version 3, owning the tables of
 * EventDatabase, CallDatabase, CallRecordRepository, RecordedCallTable and VideoCallTable.
 * getInstance opens the writable database at once, so onCreate or onUpgrade runs during the first
 * getInstance call rather than on the first query.
 */
package com.zensalin.callrecorder.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zensalin.callrecorder.common.Logger;
import com.zensalin.callrecorder.data.calls.CallDatabase;
import com.zensalin.callrecorder.data.calls.CallRecordRepository;
import com.zensalin.callrecorder.data.calls.EventDatabase;
import com.zensalin.callrecorder.data.calls.RecordedCallTable;
import com.zensalin.callrecorder.data.calls.VideoCallTable;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = DatabaseHelper.class.getSimpleName();

	private static DatabaseHelper instance;

	private DatabaseHelper(Context context) {
		super(context, "salephone.db", null, 3);
	}

	/**
	 *
	 * Closes the database and sets instance to null
	 */
	@Override
	public synchronized void close() {
		super.close();

		// After close, next call will be re-connected to database
		instance = null;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		Logger.log(TAG, "onCreate");
		EventDatabase.createTable(database);
		CallDatabase.createTable(database);
		CallRecordRepository.createTable(database);
		RecordedCallTable.createTable(database);
		VideoCallTable.createTable(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Logger.log(TAG, "onUpgrade, oldVersion="+oldVersion+", newVersion="+newVersion);

		// Each step runs when the upgrade range crosses its version. Going from 1 to 3 adds the
		// video table and sync columns, then drops and recreates caller_event and loses its rows;
		// going from 2 to 3 does only the recreate.
		if (oldVersion < 2 && newVersion >= 2) {
			VideoCallTable.createTable(database);
			RecordedCallTable.addSyncColumns(database, oldVersion, newVersion);
		}

		if (oldVersion < 3 && newVersion >= 3) {
			CallDatabase.recreateTable(database, oldVersion, newVersion);
		}
	}

	/**
	 * The first context passed is kept, and later ones are ignored until close resets the
	 * singleton.
	 */
	public static DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context);
			SQLiteDatabase database = instance.getWritableDatabase();
			Logger.log(TAG, "database="+database);
		}

		return instance;
	}

}
