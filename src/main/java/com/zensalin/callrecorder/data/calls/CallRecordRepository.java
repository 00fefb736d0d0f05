/*
 * Keeps per-phone-number display flags in the caller_settings table of salephone.db. Booleans are
 * stored as integers 1 and 0 and converted back in mapCursor. Lookups and updates key on
 * phone_number, while insert never checks for an existing row, so one number can have several
 * rows.
 */
package com.zensalin.callrecorder.data.calls;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensalin.callrecorder.database.DatabaseHelper;
import com.zensalin.callrecorder.model.CallFlags;

import java.util.ArrayList;
import java.util.List;

public class CallRecordRepository {
	private SQLiteDatabase database;
	public CallRecordRepository(Context context) {
		this.database = DatabaseHelper.getInstance(context).getWritableDatabase();
	}

	public static void createTable(SQLiteDatabase database) {
		database.execSQL("create table caller_settings(id integer primary key autoincrement, " +
				"phone_number text,"+
				"display_name text,"+
				"hide_info_screen integer,"+
				"hide_adding_info_screen integer,"+
				"status text,"+
				  "last_modified integer);");
	}

	private CallFlags mapCursor(Cursor cursor) {
		CallFlags config = new CallFlags();

		config.setId(cursor.getLong(cursor.getColumnIndex("id")));
		config.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
		config.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));

		// Only 1 means true. A value of 0, a NULL (read as 0) or any other value gives false.
		if (cursor.getInt(cursor.getColumnIndex("hide_info_screen")) == 1) {
			config.setHideInfoScreen(true);
		} else {
			config.setHideInfoScreen(false);
		}

		if (cursor.getInt(cursor.getColumnIndex("hide_adding_info_screen")) == 1) {
			config.setHideAddingInfoScreen(true);
		} else {
			config.setHideAddingInfoScreen(false);
		}

		config.setStatus(cursor.getString(cursor.getColumnIndex("status")));
		config.setLastModified(cursor.getLong(cursor.getColumnIndex("last_modified")));

		return config;
	}

	/**
	 * Returns the first matching row, or null if none matches. String.valueOf turns a null number
	 * into the text "null", so a null argument searches for that literal string.
	 */
	public CallFlags getByPhoneNumber(String phoneNumber) {
		CallFlags config = null;
		String sql = String.format("SELECT * FROM %s WHERE %s=?",
				"caller_settings",
		                           "phone_number");
		Cursor noteCursor  = this.database.rawQuery(sql, new String[]{String.valueOf(phoneNumber)});
		if (noteCursor != null) {
			if (noteCursor.moveToFirst()) {
				config = mapCursor(noteCursor);
			}

			noteCursor.close();
		}

		return config;
	}

	public List<CallFlags> getAll() {
		List<CallFlags> configs = new ArrayList<CallFlags>();

		String sql = String.format("SELECT * FROM %s", "caller_settings");
		Cursor noteCursor  = this.database.rawQuery(sql, null);
		if (noteCursor != null) {
			// A new cursor sits before the first row, so moveToNext alone visits every row, and an
			// empty table yields an empty list.
			while (noteCursor.moveToNext()) {
				configs.add(mapCursor(noteCursor));
			}

			noteCursor.close();
		}

		return configs;
	}

	public long insert(CallFlags config) {
		long id;

		ContentValues values = new ContentValues();
		values.put("phone_number", config.getPhoneNumber());
		values.put("display_name", config.getDisplayName());
		values.put("status", config.getStatus());
		values.put("last_modified", config.getLastModified());
		values.put("hide_info_screen", config.isHideInfoScreen()? 1 : 0);
		values.put("hide_adding_info_screen", config.isHideAddingInfoScreen()? 1 : 0);

		// Returns the new row id, or -1 when the insert fails.
		id = this.database.insert("caller_settings", null, values);

		return id;
	}

	/**
	 * Changes every row with that number and refreshes last_modified. Returns the count; when it
	 * is 0, no row exists for the number and none is created.
	 */
	public int updateHideAddingInfoScreen(String phoneNumber, boolean hide) {
		ContentValues values = new ContentValues();
		values.put("last_modified", System.currentTimeMillis());
		values.put("hide_adding_info_screen", hide? 1 : 0);
		return this.database.update("caller_settings", values,
				"phone_number=?", new String[] {phoneNumber});
	}

	/**
	 * Same pattern as updateHideAddingInfoScreen, applied to hide_info_screen.
	 */
	public int updateHideInfoScreen(String phoneNumber, boolean hide) {
		ContentValues values = new ContentValues();
		values.put("last_modified", System.currentTimeMillis());
		values.put("hide_info_screen", hide? 1 : 0);
		return this.database.update("caller_settings", values,
				"phone_number=?", new String[] {phoneNumber});
	}
}
