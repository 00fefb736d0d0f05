/*
 * Works on notes tied to phone numbers in the caller_note table of salephone.db. Each row carries
 * a call_id along with name, number, note text and status. It offers deletion by id and a paged
 * text search, both on the writable handle from the DatabaseHelper singleton.
 */
package com.zensalin.callrecorder.data.calls;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensalin.callrecorder.common.Logger;
import com.zensalin.callrecorder.database.DatabaseHelper;
import com.zensalin.callrecorder.model.CallComment;

import java.util.ArrayList;
import java.util.List;

public class EventDatabase {
	private SQLiteDatabase database;

	public EventDatabase(Context context) {
		this.database = DatabaseHelper.getInstance(context).getWritableDatabase();
	}

	public static void createTable(SQLiteDatabase database) {
		database.execSQL("create table caller_note(id integer primary key autoincrement, " +
				"phone_number text," +
				"display_name text,"+
				"lookup_name text,"+
				"note text,"+
				"call_id integer,"+
				"status text,"+
				"last_modified integer);");
	}

	private CallComment mapCursor(Cursor cursor) {
		CallComment event = new CallComment();

		event.setId(cursor.getLong(cursor.getColumnIndex("id")));
		event.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
		event.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
		event.setLookupName(cursor.getString(cursor.getColumnIndex("lookup_name")));
		event.setNote(cursor.getString(cursor.getColumnIndex("note")));
		event.setStatus(cursor.getString(cursor.getColumnIndex("status")));
		event.setLastModified(cursor.getLong(cursor.getColumnIndex("last_modified")));
		event.setCallId(cursor.getLong(cursor.getColumnIndex("call_id")));
		return event;
	}

	/**
	 * Returns the number of rows removed, at most 1 since id is the primary key.
	 */
	public int deleteById(long id) {
		return database.delete("caller_note",
		                       "id=?",
		                       new String[]{String.valueOf(id)});
	}

	/**
	 * Newest last_modified first. Unlike the caller_event queries, no status filter is applied, so
	 * rows of any status are returned. Searching 09 binds %09% to both placeholders.
	 */
	public List<CallComment> searchNotes(String term, int offset, int limit){
		List<CallComment> events = new ArrayList<CallComment>();

		String filterConditions = "lookup_name"
				.concat(" like ?");
		filterConditions = filterConditions.concat(" OR ").concat("phone_number")
				.concat(" like ?");
		// A null term makes concat throw NullPointerException, and % or _ in the term act as
		// wildcards.
		String likeTerm = "%".concat(term).concat("%");
		String[] searchArgs = new String[]{likeTerm, likeTerm};

		String orderByClause = "last_modified".concat(" desc");
		// Offset then count, as SQLite reads 'a, b'. A limit below 1 returns every match.
		String limitOffsetClause = offset+", "+limit;
		if (limit < 1)
			limitOffsetClause = null;

		Cursor result = this.database.query("caller_note",
		                                    null,
		                                    filterConditions,
		                                    searchArgs,
		                                    null,
		                                    null,
		                                    orderByClause,
		                                    limitOffsetClause);
		if (result != null) {
			if (result.moveToFirst()) {
				do {
					events.add(mapCursor(result));
				} while (result.moveToNext());
			}

			result.close();
		}
		Logger.log("CallerNoteTable", "searchCallerNotes, result size="+events.size());

		return events;
	}
}
