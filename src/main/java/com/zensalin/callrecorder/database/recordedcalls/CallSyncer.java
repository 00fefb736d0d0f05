/*
 * Works on the recorded_calls table in the separate cache database. createTable, called by
 * CacheDatabase when it makes the file, defines only an id and a record name, and deleteAll clears
 * the table.
 */
package com.zensalin.callrecorder.database.recordedcalls;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zensalin.callrecorder.database.CacheDatabase;

public class CallSyncer {
	private SQLiteDatabase database;

	public CallSyncer(Context context) {
		this.database = CacheDatabase.getInstance(context)
				.getDatabase();
	}

	public static void createTable(SQLiteDatabase database) {
		String sql =
				"create table recorded_calls(id integer primary key autoincrement, record_name text);";

		database.execSQL(sql);
	}

	public int deleteAll() {
		return database.delete("recorded_calls",
				null,
				null);
	}
}
