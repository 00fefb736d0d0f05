/*
 * Stores video call recordings in the SQLite table video_calls, through the shared writable
 * database that DatabaseHelper returns when an instance is built. createTable defines the schema,
 * and readRecord turns a cursor row into a VideoCallRecord for both the paged listing and the
 * search. Rows are never removed here: deleting only sets status to deleted or local_deleted, and
 * both listings leave out rows with either status. saveRecord uses recorded_time as the key that
 * decides between insert and update.
 */
package com.zensalin.callrecorder.data.calls;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensalin.callrecorder.database.DatabaseHelper;
import com.zensalin.callrecorder.common.Logger;
import com.zensalin.callrecorder.model.VideoCallRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoCallTable {

    /**
     * Opened once in the constructor and used by every instance method; nothing in this class
     * closes it.
     */
    private SQLiteDatabase database;

    public VideoCallTable(Context context) {
        database = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Receives the database being created. The column names written here must match the strings
     * used in readRecord and saveRecord.
     */
    public static void createTable(SQLiteDatabase db) {
        Logger.info("video_calls", "createTable");
        db.execSQL("create table video_calls(" +
                "id integer primary key autoincrement, phone_number text,display_name text," +
                "note text,callType text,lookup_name text,file_path text," +
                "recorded_time integer,duration integer,status text,last_modified integer," +
                "text_id TEXT,account TEXT,cloud_file_id TEXT,sync_status TEXT," +
                "call_source TEXT,tag TEXT" +
                ");");
    }

    /**
     * Reads the row the cursor is currently on, looking up each column by name. The cursor must
     * therefore come from a query that selects every column, as SELECT * or a null projection
     * does; otherwise getColumnIndex returns -1 and the read fails.
     */
    private VideoCallRecord readRecord(Cursor cursor) {
        VideoCallRecord record = new VideoCallRecord();
        record.setId(cursor.getLong(cursor.getColumnIndex("id")));
        record.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
        record.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
        record.setNote(cursor.getString(cursor.getColumnIndex("note")));
        record.setLookupName(cursor.getString(cursor.getColumnIndex("lookup_name")));
        record.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));
        record.setRecordedTime(cursor.getLong(cursor.getColumnIndex("recorded_time")));
        record.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
        record.setStatus(cursor.getString(cursor.getColumnIndex("status")));
        record.setLastModified(cursor.getLong(cursor.getColumnIndex("last_modified")));
        record.setCallType(cursor.getString(cursor.getColumnIndex("callType")));
        record.setTextId(cursor.getString(cursor.getColumnIndex("text_id")));
        record.setAccount(cursor.getString(cursor.getColumnIndex("account")));
        record.setCloudFileId(cursor.getString(cursor.getColumnIndex("cloud_file_id")));
        record.setSyncStatus(cursor.getString(cursor.getColumnIndex("sync_status")));
        // The call_source column holds the value exposed as the video path, and saveRecord writes
        // it from getVideoPath, so the two directions match.
        record.setVideoPath(cursor.getString(cursor.getColumnIndex("call_source")));
        record.setTag(cursor.getString(cursor.getColumnIndex("tag")));
        return record;
    }

    /**
     * Returns rows that are not deleted, newest recorded_time first, skipping offset rows and
     * returning at most limit. For example, offset 20 and limit 10 give rows 21 to 30 of that
     * order. If limit is zero or less, or offset is negative, no query runs and the list is empty.
     */
    public List<VideoCallRecord> getRecordPage(int offset, int limit) {
        ArrayList<VideoCallRecord> records = new ArrayList<VideoCallRecord>();
        // Unpaged form of the same query, run only when the paged query throws.
        String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s != '%s' AND %s != '%s' ORDER BY %s DESC"
                , "video_calls", "status", "deleted", "status", "local_deleted", "recorded_time");

        String query = null;
        if (limit > 0 && offset >= 0) {
            query = String.format(Locale.US, "SELECT * FROM %s WHERE %s != '%s' AND %s != '%s' ORDER BY %s DESC LIMIT %d OFFSET %d"
                    , "video_calls", "status", "deleted", "status", "local_deleted", "recorded_time", limit, offset);
        }

        Cursor cursor = null;
        if (query != null) {
            try {
                cursor = database.rawQuery(query, null);
            } catch (Exception e) {
                e.printStackTrace();
                cursor = database.rawQuery(sql, null);
            }
        }

        // cursor stays null when no query ran, which leaves records empty.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    VideoCallRecord record = readRecord(cursor);
                    records.add(record);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return records;
    }

    /**
     * Upserts by recorded_time. If rows with the same recorded_time exist, all of them are
     * overwritten with this record's fields, and the record takes the id of the first match.
     * Otherwise a new row is inserted and its id is stored on the record. Returns the number of
     * rows updated, or the new row id cast to int, which is -1 when the insert fails.
     */
    public int saveRecord(VideoCallRecord record) {
        String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s=%d", "video_calls"
                , "recorded_time", record.getRecordedTime());
        int result = -1;
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            // id is left out of values, so an update keeps the stored id and an insert lets
            // autoincrement assign one.
            ContentValues values = new ContentValues();
            values.put("phone_number", record.getPhoneNumber());
            values.put("display_name", record.getDisplayName());
            values.put("lookup_name", record.getLookupName());
            values.put("file_path", record.getFilePath());
            values.put("recorded_time", record.getRecordedTime());
            values.put("duration", record.getDuration());
            values.put("note", record.getNote());
            values.put("status", record.getStatus());
            values.put("last_modified", record.getLastModified());
            values.put("callType", record.getCallType());
            values.put("text_id", record.getTextId());
            values.put("account", record.getAccount());
            values.put("cloud_file_id", record.getCloudFileId());
            values.put("sync_status", record.getSyncStatus());
            values.put("call_source", record.getVideoPath());
            values.put("tag", record.getTag());

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // oldId is kept only for the log line.
                    long oldId = record.getId();
                    VideoCallRecord oldRecord = readRecord(cursor);
                    record.setId(oldRecord.getId());
                    Logger.debug("video_calls", "insertOrUpdateRecordedCall, updated with oldId=" + oldId + ", newId=" + record.getId());
                }
                // Matches on recorded_time rather than id, so every row sharing that time is
                // rewritten.
                result = database.update("video_calls", values, "recorded_time=?", new String[]{String.valueOf(record.getRecordedTime())});
            } else {
                long newId = database.insert("video_calls", null, values);
                record.setId(newId);
                result = (int) newId;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Soft delete: the row stays, but status deleted hides it from getRecordPage and
     * searchRecords, and last_modified is set to now. Returns the number of rows changed, which is
     * 0 for an unknown id.
     */
    public int markDeleted(long videoCallId) {
        ContentValues values = new ContentValues();
        values.put("status", "deleted");
        values.put("last_modified", System.currentTimeMillis());
        return database.update("video_calls", values, "id=?", new String[]{String.valueOf(videoCallId)});
    }

    /**
     * Like markDeleted but sets status local_deleted, which the listings also exclude.
     */
    public int markLocalDeleted(long videoCallId) {
        ContentValues values = new ContentValues();
        values.put("status", "local_deleted");
        values.put("last_modified", System.currentTimeMillis());
        return database.update("video_calls", values, "id=?", new String[]{String.valueOf(videoCallId)});
    }

    /**
     * With no where clause this rewrites every row to local_deleted, including rows already marked
     * deleted.
     */
    public int markAllLocalDeleted() {
        ContentValues values = new ContentValues();
        values.put("status", "local_deleted");
        values.put("last_modified", System.currentTimeMillis());
        return database.update("video_calls", values, null, null);
    }

    /**
     * Matches query anywhere in lookup_name, phone_number or display_name, excludes both deleted
     * states and orders newest first. Any exception is caught and the method returns the rows
     * gathered so far, usually none; a null query is one such case, because concat throws on null.
     */
    public List<VideoCallRecord> searchRecords(String query, int offset, int limit) {
        List<VideoCallRecord> result = new ArrayList<>();
        try {
            String pattern = "%".concat(query).concat("%");
            String selection = "(" + "lookup_name" + " like ?"//lookup name
                    + " OR " + "phone_number" + " like ?"//phone number
                    + " OR " + "display_name" + " like ?)"//display name
                    + " AND " + "status" + " != '" + "deleted" + "'"
                    + " AND " + "status" + " != '" + "local_deleted" + "'";
            String orderBy = "recorded_time" + " desc";
            // Used as the LIMIT clause, where "offset, count" skips offset rows; offset 20 and
            // limit 10 give "20, 10". A limit below 1 removes paging and returns every match.
            String pagination = offset + ", " + limit;
            if (limit < 1) {
                pagination = null;
            }
            Cursor cursor = database.query("video_calls", null, selection, new String[]{pattern, pattern, pattern}, null, null, orderBy, pagination);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        VideoCallRecord record = readRecord(cursor);
                        result.add(record);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.debug("RecordedCallTable", "searchRecordedCalls, result size=" + result.size());
        return result;
    }

    /**
     * Changes only note and last_modified for the row with this id, and returns the number of rows
     * changed.
     */
    public int updateNote(long id, String note) {
        ContentValues values = new ContentValues();
        values.put("note", note);
        values.put("last_modified", System.currentTimeMillis());
        return database.update("video_calls", values, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * The name goes into both display_name and lookup_name, so later searches match the new name
     * in either column.
     */
    public int updateDetails(long id, String note, String name, String callType) {
        ContentValues values = new ContentValues();
        values.put("note", note);
        values.put("display_name", name);
        values.put("lookup_name", name);
        values.put("callType", callType);
        values.put("last_modified", System.currentTimeMillis());
        return database.update("video_calls", values, "id=?", new String[]{String.valueOf(id)});
    }
}
