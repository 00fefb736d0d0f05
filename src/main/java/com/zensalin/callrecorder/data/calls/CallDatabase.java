/*
 * Stores call events in the caller_event table of the shared salephone.db and splits them into
 * past and upcoming by time. Each query compares event_time with System.currentTimeMillis() read
 * at call time, so a row moves from upcoming to past once the clock passes it. A status of
 * 'overdue' forces a row into the past set. Rows with status 'local_deleted' or 'deleted' are
 * hidden from list and search queries but stay in the table.
 */
package com.zensalin.callrecorder.data.calls;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensalin.callrecorder.common.Logger;
import com.zensalin.callrecorder.database.DatabaseHelper;
import com.zensalin.callrecorder.model.CallSummary;
import com.zensalin.callrecorder.utils.VietnameseTextUtils;

import java.util.ArrayList;
import java.util.List;

public class CallDatabase {
	/**
	 * Writable handle taken once from the DatabaseHelper singleton; closing that helper closes
	 * this handle too.
	 */
	private SQLiteDatabase database;

	public CallDatabase(Context context) {
		this.database = DatabaseHelper.getInstance(context).getWritableDatabase();
	}

	/**
	 * Run by DatabaseHelper.onCreate and recreateTable. The time columns are compared with
	 * System.currentTimeMillis(), so they are expected in epoch milliseconds.
	 */
	public static void createTable(SQLiteDatabase database) {
		database.execSQL("create table caller_event(id integer primary key autoincrement, " +
				"phone_number text," +
				"display_name text," +
				"lookup_name text," +
				"event_name text," +
				"event_content text," +
				"event_type integer," +
				"event_time integer," +
				"status text," +
				"last_modified integer," +
				"created_time integer," +
				"text_id text," +
				"account text," +
				"cloud_file_id text," +
				"sync_status text," +
				"tag text);");
	}

	/**
	 * Reads only the current row, so the caller must already have moved the cursor onto one.
	 * Columns are found by name, so their order in the table does not matter.
	 */
	private CallSummary mapCursor(Cursor cursor) {
		CallSummary event = new CallSummary();

		event.setId(cursor.getLong(cursor.getColumnIndex("id")));
		event.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
		event.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
		event.setLookupName(cursor.getString(cursor.getColumnIndex("lookup_name")));
		event.setEventName(cursor.getString(cursor.getColumnIndex("event_name")));
		event.setEventContent(cursor.getString(cursor.getColumnIndex("event_content")));
		event.setEventType(cursor.getInt(cursor.getColumnIndex("event_type")));
		event.setStatus(cursor.getString(cursor.getColumnIndex("status")));
		event.setLastModified(cursor.getLong(cursor.getColumnIndex("last_modified")));

		// If a column is missing, getColumnIndex returns -1 and the read throws. The catch keeps
		// the fields already set and still returns a partial CallSummary.
		try {
			event.setEventTime(cursor.getLong(cursor.getColumnIndex("event_time")));
			event.setCreatedTime(cursor.getLong(cursor.getColumnIndex("created_time")));
			event.setTextId(cursor.getString(cursor.getColumnIndex("text_id")));
			event.setAccount(cursor.getString(cursor.getColumnIndex("account")));
			event.setCloudFileId(cursor.getString(cursor.getColumnIndex("cloud_file_id")));
			event.setSyncStatus(cursor.getString(cursor.getColumnIndex("sync_status")));
			event.setTag(cursor.getString(cursor.getColumnIndex("tag")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return event;
	}

	/**
	 * Drops caller_event and recreates it empty, so every stored event is lost. The version
	 * arguments are not consulted.
	 */
	public static void recreateTable(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.execSQL("DROP TABLE IF EXISTS caller_event");
		createTable(database);
	}

	/**
	 * Method calls bind tighter than +, so the time is appended last: with a clock of 5000 the
	 * clause is status = 'overdue' OR event_time < 5000. Returns the number of rows removed.
	 */
	public int deleteExpiredEvents() {
		String whereConditions = "status = '".concat("overdue")
		                                       .concat("'")
				.concat(" OR ").concat("event_time < ")+System.currentTimeMillis();

		return database.delete("caller_event",
		                       whereConditions,
		                       null);
	}

	/**
	 * With a clock of 5000 this removes rows where status != 'overdue' AND event_time >= 5000. A
	 * NULL status fails both the = and != tests in SQL, so a future row with no status survives
	 * both delete methods.
	 */
	public int deleteUpcomingEvents() {
		String whereConditions = "status != '".concat("overdue")
		                                       .concat("'")
				.concat(" AND ").concat("event_time >= ")+System.currentTimeMillis();

		return database.delete("caller_event",
		                       whereConditions,
		                       null);
	}

	public int deleteById(long id) {
		return database.delete("caller_event",
		                       "id=?",
		                       new String[]{String.valueOf(id)});
	}

	/**
	 * %d only emits digits and a sign for a long. Returns null when no row has that id.
	 */
	public CallSummary getById(long id) {
		CallSummary event = null;

		String sql = String.format("SELECT * FROM %s WHERE %s=%d",
				"caller_event",
		                           "id",
		                           id);
		Cursor noteCursor  = this.database.rawQuery(sql, null);
		if (noteCursor != null) {
			if (noteCursor.moveToFirst()) {
				event = mapCursor(noteCursor);
			}
			noteCursor.close();
		}

		return event;
	}

	/**
	 * Newest first. With a clock of 5000 the clause reads (event_time < 5000 OR status =
	 * 'overdue') AND status != 'local_deleted' AND status != 'deleted'. The parentheses keep the
	 * OR from absorbing the exclusions.
	 */
	public List<CallSummary> getPastEvents(int offset, int limit) {
		List<CallSummary> events = new ArrayList<CallSummary>();

		// Filter: (past OR overdue) AND status != local_deleted AND status != deleted
		String filterConditions = "(".concat("event_time")
		                           .concat(" < ")+System.currentTimeMillis();

		filterConditions = filterConditions.concat(" OR ")
		                .concat("status")
		                .concat(" = '")
		                .concat("overdue")
		                .concat("')");

		filterConditions = filterConditions.concat(" AND ")
		                .concat("status")
		                .concat(" != '")
				                .concat("local_deleted")
		                .concat("'");

		filterConditions = filterConditions.concat(" AND ")
		                .concat("status")
		                .concat(" != '")
				                .concat("deleted")
		                .concat("'");

		String orderByClause = "event_time".concat(" DESC");
		// SQLite reads 'a, b' as offset a and count b, so offset 20 and limit 10 give '20, 10',
		// which is rows 21 to 30. A limit below 1 drops the clause, returning every match and
		// ignoring offset.
		String limitOffsetClause = offset+", "+limit;
		if (limit < 1)
			 limitOffsetClause = null;

		Cursor result = this.database.query("caller_event",
		                                    null,
		                                    filterConditions,
		                                    null,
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

		return events;
	}

	/**
	 * Oldest first. A row with NULL status fails every != comparison, so neither this method nor
	 * getPastEvents returns it.
	 */
	public List<CallSummary> getUpcomingEvents(int offset, int limit) {
		List<CallSummary> events = new ArrayList<CallSummary>();

		// Filter: status != overdue AND status != local_deleted AND status != deleted
		String filterConditions = "event_time".concat(" >= ")
		                .concat(String.valueOf(System.currentTimeMillis() ));

		filterConditions = filterConditions.concat(" AND ")
		                .concat("status")
		                .concat(" != '")
				                .concat("overdue")
		                .concat("'");

		filterConditions = filterConditions.concat(" AND ")
		                .concat("status")
		                .concat(" != '")
				                .concat("local_deleted")
		                .concat("'");

		filterConditions = filterConditions.concat(" AND ")
		                .concat("status")
		                .concat(" != '")
				                .concat("deleted")
		                .concat("'");

		String orderByClause = "event_time".concat(" ASC");
		String limitOffsetClause = offset+", "+limit;
		if (limit < 1)
			limitOffsetClause = null;

		Cursor result = this.database.query("caller_event",
				null,
				filterConditions,
				null,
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
		Logger.log("CallerEventTable", "searchCallerNotes, result size="+events.size());

		return events;
	}

	/**
	 * Upserts by id: the SELECT on the id chooses between update and insert. Insert omits id, so
	 * SQLite assigns one and the result is the new row id, or -1 on failure. When the row exists,
	 * the result is the count of rows updated.
	 */
	public long save(CallSummary callerNote) {
		long id;

		String sql = String.format("SELECT * FROM %s WHERE %s=%d",
				"caller_event",
				"id",
				callerNote.getId());
		Cursor noteCursor  = this.database.rawQuery(sql, null);
		if (noteCursor != null) {
			ContentValues values = new ContentValues();
			values.put("phone_number", callerNote.getPhoneNumber());
			values.put("display_name", callerNote.getDisplayName());
			// Stores the display name with accents removed; searchEvents matches the term against
			// this column.
			values.put("lookup_name", VietnameseTextUtils.removeAccents(callerNote.getDisplayName()));
			values.put("event_name", callerNote.getEventName());
			values.put("event_content", callerNote.getEventContent());
			values.put("event_type", callerNote.getEventType());
			values.put("event_time", callerNote.getEventTime());
			values.put("status", callerNote.getStatus());
			values.put("last_modified", callerNote.getLastModified());

			try {
				values.put("text_id", callerNote.getTextId());
				values.put("account", callerNote.getAccount());
				values.put("cloud_file_id", callerNote.getCloudFileId());
				values.put("sync_status", callerNote.getSyncStatus());
				values.put("tag", callerNote.getTag());
				values.put("created_time", callerNote.getCreatedTime());
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (noteCursor.getCount() > 0) {
				id = this.database.update("caller_event", values, "id=?",
				                          new String[]{String.valueOf(callerNote.getId())});
			} else {
				id = this.database.insert("caller_event", null, values);
			}
			noteCursor.close();
		} else {
			id = -1;
		}

		return id;
	}

	/**
	 * Matches the term in name, number or content. orderDesc picks past events newest first;
	 * otherwise it picks upcoming events oldest first. For orderDesc with a clock of 5000 the
	 * clause is (lookup_name like ? OR phone_number like ? OR event_content like ?) AND
	 * ((event_time < 5000 OR status = 'overdue') AND status != 'local_deleted' AND status !=
	 * 'deleted').
	 */
	public List<CallSummary> searchEvents(String term, int offset, int limit, boolean orderDesc) {
		List<CallSummary> events = new ArrayList<CallSummary>();

		String filterConditions = "("
		                .concat("lookup_name")
		                .concat(" like ?");
		filterConditions = filterConditions.concat(" OR ")
		                .concat("phone_number")
		                .concat(" like ?");
		filterConditions = filterConditions.concat(" OR ")
		                .concat("event_content")
		                .concat(" like ?)");
		// Bound once per placeholder. % and _ in the term still act as wildcards, and a null term
		// makes concat throw NullPointerException.
		String likeTerm = "%".concat(term).concat("%");
		String[] searchArgs = new String[]{likeTerm, likeTerm, likeTerm};

		// Future
		String upcomingConditions =  "event_time".concat(" >= ")
		                .concat(String.valueOf(System.currentTimeMillis() ));
		upcomingConditions = upcomingConditions.concat(" AND ")
		                .concat("status")
		                .concat(" != '")
				                .concat("overdue")
		                .concat("'");

		upcomingConditions = upcomingConditions.concat(" AND ")
		                .concat("status")
		                .concat(" != '")
				                .concat("local_deleted")
		                .concat("'");

		upcomingConditions = upcomingConditions.concat(" AND ")
		                .concat("status")
		                .concat(" != '")
				                .concat("deleted")
		                .concat("'");

		// Past
		String pastConditions = "(".concat("event_time")
		                            .concat(" < ")+System.currentTimeMillis();

		pastConditions = pastConditions.concat(" OR ")
		                .concat("status")
		                .concat(" = '")
		                .concat("overdue")
		                .concat("')");

		pastConditions = pastConditions.concat(" AND ")
		                .concat("status")
		                .concat(" != '")
				                .concat("local_deleted")
		                .concat("'");

		pastConditions = pastConditions.concat(" AND ")
		                .concat("status")
		                .concat(" != '")
				                .concat("deleted")
		                .concat("'");

		String orderByClause = "event_time".concat(" ASC");
		if (orderDesc) {
			orderByClause = "event_time".concat(" DESC");
			filterConditions = filterConditions.concat(" AND (").concat(pastConditions);
		} else {
			filterConditions = filterConditions.concat(" AND (").concat(upcomingConditions);
		}
		// Closes the ' AND (' opened in either branch.
		filterConditions = filterConditions.concat(")");

		String limitOffsetClause = offset+", "+limit;
		if (limit < 1)
			 limitOffsetClause = null;

		Cursor result = this.database.query("caller_event",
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
		Logger.log("CallerEventTable", "searchCallerNotes, result size="+events.size());

		return events;
	}

	/**
	 * Also sets last_modified to now. Returns rows changed, 0 when the id is absent.
	 */
	public int updateStatus(long id, String status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("last_modified", System.currentTimeMillis() );

		return this.database.update("caller_event", values,
				"id=?", new String[] {String.valueOf(id)});
	}
}
