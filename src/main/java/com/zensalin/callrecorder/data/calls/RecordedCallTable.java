/*
 * Stores recorded calls in the SQLite table recorded_calls and maps each row to a RecordedCall
 * through readRecordedCall, which every reader shares. The status column drives a soft-delete
 * lifecycle: most readers skip "deleted" and "local_deleted" rows, and deletions change status
 * instead of removing rows. Changes that stamp last_modified with the current time are what
 * getLastSyncTime and getUploadedOrDeletedSince later find. The table schema is created by
 * createTable, and the second constructor upgrades a version-1 database to version 2 by adding the
 * sync columns.
 */
package com.zensalin.callrecorder.data.calls;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensalin.callrecorder.database.DatabaseHelper;
import com.zensalin.callrecorder.common.Logger;
import com.zensalin.callrecorder.model.ContactIdentity;
import com.zensalin.callrecorder.model.RecordedCall;
import com.zensalin.callrecorder.utils.ContactUtils;
import com.zensalin.callrecorder.utils.VietnameseTextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds one SQLiteDatabase for its whole life and never opens or closes it; every method runs
 * straight on that handle.
 */
public class RecordedCallTable {

    private SQLiteDatabase database;

    /**
     * Takes the writable database from the DatabaseHelper singleton; unlike the other constructor,
     * it does no version check or upgrade here.
     */
    public RecordedCallTable(Context context) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        database = db.getWritableDatabase();
    }

    /**
     * Upgrades in place when the database is at version 1; if addSyncColumns fails, the version
     * stays 1, so the next construction with this database tries again.
     */
    public RecordedCallTable(SQLiteDatabase database) {
        this.database = database;
        int version = database.getVersion();
        if(version==1) {
            boolean success = addSyncColumns(database,1,2);
            if(success) {
                database.setVersion(2);
            }
        }
    }

    /**
     * Only the 1→2 pair does any work; every other pair returns false without touching the
     * database. Any failed ALTER skips setTransactionSuccessful, so endTransaction in finally
     * rolls back all five columns together, and the method reports false.
     */
    public static boolean addSyncColumns(SQLiteDatabase database,int oldVersion,int newVersion){
        if(oldVersion==1&&newVersion==2) {
            try {
                database.beginTransaction();
                database.execSQL("ALTER TABLE recorded_calls ADD COLUMN text_id TEXT");
                database.execSQL("ALTER TABLE recorded_calls ADD COLUMN account TEXT");
                database.execSQL("ALTER TABLE recorded_calls ADD COLUMN cloud_file_id TEXT");
                database.execSQL("ALTER TABLE recorded_calls ADD COLUMN sync_status TEXT");
                database.execSQL("ALTER TABLE recorded_calls ADD COLUMN tag TEXT");
                database.setTransactionSuccessful();
                return true;
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                database.endTransaction();
            }
        }
        return false;
    }

    /**
     * Already includes the five columns that addSyncColumns adds, so a freshly created table has
     * the same layout as an upgraded version-1 table.
     */
    public static void createTable(SQLiteDatabase database){
        database.execSQL("create table recorded_calls(id integer primary key autoincrement, phone_number text,display_name text,note text,callType text,lookup_name text,file_path text,recorded_time integer,duration integer,status text,last_modified integer,text_id text,account text,cloud_file_id text,sync_status text,tag text);");
    }

    /**
     * Reads the row at the cursor's current position by column name, so callers must already have
     * moved the cursor onto a row. The callType column fills sourceApp, and file_path fills
     * fileName.
     */
    private RecordedCall readRecordedCall(Cursor cursor) {
        RecordedCall data = new RecordedCall();
        data.setId(cursor.getLong(cursor.getColumnIndex("id")));
        data.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
        data.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
        data.setNote(cursor.getString(cursor.getColumnIndex("note")));
        data.setLookupName(cursor.getString(cursor.getColumnIndex("lookup_name")));
        data.setFileName(cursor.getString(cursor.getColumnIndex("file_path")));
        data.setTimestamp(cursor.getLong(cursor.getColumnIndex("recorded_time")));
        data.setCallLength(cursor.getLong(cursor.getColumnIndex("duration")));
        data.setStatus(cursor.getString(cursor.getColumnIndex("status")));
        data.setLastModified(cursor.getLong(cursor.getColumnIndex("last_modified")));
        data.setSourceApp(cursor.getString(cursor.getColumnIndex("callType")));
        // The five sync columns do not exist in a version-1 table; there getColumnIndex gives -1
        // and the read throws. The catch lets the rest of the record load, but the fields after
        // the first failing read stay unset.
        try {
            data.setTextId(cursor.getString(cursor.getColumnIndex("text_id")));
            data.setAccount(cursor.getString(cursor.getColumnIndex("account")));
            data.setCloudFileId(cursor.getString(cursor.getColumnIndex("cloud_file_id")));
            data.setSyncStatus(cursor.getString(cursor.getColumnIndex("sync_status")));
            data.setTag(cursor.getString(cursor.getColumnIndex("tag")));
        }catch (Exception e){
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Always writes note, so a null note clears it; the name and number change only when
     * non-empty, and lookup_name is refreshed from removeAccents of the new name. Returns the
     * number of rows updated, which is 0 for an unknown id.
     */
    public int updateCallDetails(long callId, String note, String newName, String newNumber){
        ContentValues values = new ContentValues();
        values.put("note", note);
        if (newName != null && newName.length()>0) {
            values.put("display_name", newName);
            values.put("lookup_name", VietnameseTextUtils.removeAccents(newName));
        }
        if (newNumber != null && newNumber.length()>0) {
            values.put("phone_number", newNumber);
        }
        values.put("last_modified",System.currentTimeMillis());
        return database.update("recorded_calls", values, "id"+"=?",
                new String[]{String.valueOf(callId)});
    }

    /**
     * The -1 returned after an exception lets callers tell a failure apart from 0, which means no
     * row had that id.
     */
    public int updateSyncStatus(long callId, String status) {
        try {
            ContentValues values = new ContentValues();
            values.put("sync_status", status);
            return database.update("recorded_calls", values, "id" + "=?",
                    new String[]{String.valueOf(callId)});
        }catch (Exception e){
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Copies status "uploaded" into sync_status for every such row; last_modified is left alone,
     * so the time-based sync queries do not see this change.
     */
    public int markSyncUploaded() {
        ContentValues values = new ContentValues();
        values.put("sync_status", "uploaded");
        return database.update("recorded_calls", values, "status"+"=?",
                new String[]{"uploaded"});
    }

    /**
     * Stamping last_modified makes these rows newer than the previous getLastSyncTime result, so
     * getUploadedOrDeletedSince returns them as deletions.
     */
    public int markLocalDeletedAsDeleted() {
        ContentValues values = new ContentValues();
        values.put("status", "deleted");
        values.put("last_modified",System.currentTimeMillis());
        String condition = "status" + " = '"+"local_deleted"+"'";
        return database.update("recorded_calls", values, condition,null);
    }

    /**
     * Removes the row outright rather than changing its status, so afterwards no query, including
     * the sync ones, can see it.
     */
    public int deleteCall(RecordedCall call) {
        return database.delete("recorded_calls", "id" + " = "+call.getStartTime(),null);
    }

    public boolean isEmpty(){
        return false;
    }

    /**
     * Returns "local_deleted" rows, newest recorded_time first, as one page. For example, offset
     * 20 and limit 10 give the 21st to the 30th row. A limit of 0 or less, or a negative offset,
     * gives an empty list.
     */
    public List<RecordedCall> getLocalDeletedCalls(int offset, int limit){
        List<RecordedCall> calls = new ArrayList<>();
        // Without a valid page no query is run
        String sql = null;
        if(limit>0&&offset>=0){
            sql = String.format(Locale.US,"SELECT * FROM %s WHERE %s = '%s' ORDER BY %s DESC LIMIT %d OFFSET %d",
                    "recorded_calls",
                    "status","local_deleted",
                    "recorded_time",
                    limit,offset);
        }
        Cursor cursor = null;
        if(sql!=null){
            try {
                cursor = database.rawQuery(sql, null);
            }catch (Exception e){
                e.printStackTrace();
                sql = String.format(Locale.US,"SELECT * FROM %s WHERE %s = '%s' ORDER BY %s DESC",
                        "recorded_calls",
                        "status","local_deleted",
                        "recorded_time");
                cursor = database.rawQuery(sql, null);
            }
        }
        // Calling moveToFirst before the do/while visits each row exactly once; an empty result
        // skips the loop and gives an empty list.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    RecordedCall data = readRecordedCall(cursor);
                    calls.add(data);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return calls;
    }

    /**
     * LIKE without wildcards matches the whole value, ignoring ASCII case, so it selects rows
     * whose status is "uploaded" or "deleted". The starting value 0 is returned when the cursor is
     * null or has no first row; passed to getUploadedOrDeletedSince, 0 selects every uploaded or
     * deleted row.
     */
    public long getLastSyncTime(){
        String [] columns = new String[]{"MAX(last_modified) AS MAX"};
        String condition = "status" + " LIKE '"+"uploaded"+"' OR "+"status"+" LIKE '"+"deleted"+"'";
        Cursor cursor = database.query("recorded_calls",columns,condition,null,null,null,null);
        long lastSync = 0;
        if(cursor!=null){
            if(cursor.moveToFirst()){
                lastSync = cursor.getLong(cursor.getColumnIndex("MAX"));
            }
            cursor.close();
        }
        return lastSync;
    }

    /**
     * Matches the number exactly and ignores soft-deleted rows. LIMIT 1 has no ORDER BY, so when
     * several rows match, the query does not fix which one is returned. Returns null when none
     * matches, and a null number is bound as the text "null".
     */
    public RecordedCall findByPhoneNumber(String phoneNumber) {
        String sql = String.format(Locale.US,"SELECT * FROM %s WHERE %s = ? AND %s != '%s' AND %s != '%s' LIMIT 1",
                "recorded_calls","phone_number",
                "status","deleted",
                "status","local_deleted");
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(phoneNumber)});
        RecordedCall data = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                data = readRecordedCall(cursor);
            }
            cursor.close();
        }
        return data;
    }

    /**
     * The number is compared against display_name with LIKE and no added wildcards, so it matches
     * the whole value ignoring ASCII case, but any % or _ in it act as wildcards. Rows are scanned
     * newest first, and the first whose getName passes ContactUtils.isValidPhoneNumber wins; if
     * none does, the result is "".
     */
    public String findDisplayName(String phoneNumber){
        String condition = "display_name".concat(" LIKE ?")
                .concat(" AND ").concat("status").concat(" != '")
                .concat("deleted").concat("'")
                .concat(" AND ").concat("status").concat(" != '")
                .concat("local_deleted").concat("'");
        String sort = "recorded_time".concat(" desc");
        String name = "";
        Cursor c = database.query("recorded_calls", null, condition,
                new String[]{String.valueOf(phoneNumber)}, null, null, sort, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    ContactIdentity contact = readRecordedCall(c);
                    if(ContactUtils.isValidPhoneNumber(contact.getName())){
                        name = contact.getName();
                        break;
                    }
                }while (c.moveToNext());
            }
            c.close();
        }
        return name;
    }

    /**
     * The test note != '' also drops rows whose note is NULL, because comparing NULL yields NULL.
     * The result is the newest remaining row by recorded_time, or null.
     */
    public RecordedCall findLatestWithNote(String phoneNumber) {
        String sql = String.format(Locale.US,"SELECT * FROM %s WHERE %s = ? AND %s != '' AND %s != '%s' AND %s != '%s' ORDER BY %s DESC LIMIT 1",
                "recorded_calls","phone_number","note",
                "status","deleted",
                "status","local_deleted",
                "recorded_time");
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(phoneNumber)});
        RecordedCall data = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                data = readRecordedCall(cursor);
            }
            cursor.close();
        }
        return data;
    }

    /**
     * Passing null as the number skips the phone_number filter entirely.
     */
    public List<RecordedCall> getCallsBetween(long startTime, long endTime){
        return getCallsBetweenForNumber(startTime,endTime,null);
    }

    /**
     * Both bounds are inclusive: with startTime 1000 and endTime 2000, rows at exactly 1000 and
     * 2000 are returned. The times are written into the SQL as numbers, while the number is bound
     * as an argument. A null or empty number means no number filter.
     */
    public List<RecordedCall> getCallsBetweenForNumber(long startTime,long endTime,String phoneNumber){
        List<RecordedCall> calls = new ArrayList<>();
        String condition = "recorded_time".concat(" >= " + startTime)
                .concat(" AND ").concat("recorded_time").concat(" <= " + endTime)
                .concat(" AND ").concat("status").concat(" != '")
                .concat("deleted").concat("'")
                .concat(" AND ").concat("status").concat(" != '")
                .concat("local_deleted").concat("'");
        String[] args = null;
        if(phoneNumber!=null&&phoneNumber.length()>0){
            condition = condition.concat(" AND ").concat("phone_number").concat(" = ?");
            args = new String[]{phoneNumber};
        }
        String sort = "recorded_time".concat(" desc");
        Cursor c = database.query("recorded_calls", null, condition, args, null, null, sort, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    RecordedCall data = readRecordedCall(c);
                    calls.add(data);
                }while (c.moveToNext());
            }
            c.close();
        }
        return calls;
    }

    /**
     * Same paging rule as getLocalDeletedCalls, except that an invalid page returns every active
     * row rather than none. For example, limit 0 runs allSql unpaged.
     */
    public List<RecordedCall> getActiveCalls(int offset, int limit) {
        List<RecordedCall> calls = new ArrayList<>();
        String allSql = String.format("SELECT * FROM %s WHERE %s != '%s' AND %s != '%s' ORDER BY %s DESC",
                "recorded_calls",
                "status","deleted",
                "status","local_deleted",
                "recorded_time");
        String sql = allSql;
        if(limit>0&&offset>=0){
            sql = String.format(Locale.US,"SELECT * FROM %s WHERE %s != '%s' AND %s != '%s' ORDER BY %s DESC LIMIT %d OFFSET %d",
                    "recorded_calls",
                    "status","deleted",
                    "status","local_deleted",
                    "recorded_time",
                    limit,offset);
        }
        Cursor cursor = null;
        // sql is always assigned here, so this check always passes; if the paged query throws, the
        // unpaged allSql runs instead.
        if(sql!=null){
            try {
                cursor = database.rawQuery(sql, null);
            }catch (Exception e){
                e.printStackTrace();
                cursor = database.rawQuery(allSql, null);
            }
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    RecordedCall data = readRecordedCall(cursor);
                    calls.add(data);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return calls;
    }

    /**
     * With last > 0, only rows strictly newer than last are returned, so a row whose last_modified
     * equals a previous getLastSyncTime result is not sent again. The parentheses are needed
     * because AND binds tighter than OR; without them, the time filter would apply only to
     * "deleted" rows.
     */
    public List<RecordedCall> getUploadedOrDeletedSince(long last){
        List<RecordedCall> calls = new ArrayList<>();
        String sql = String.format("SELECT * FROM %s WHERE %s LIKE '%s' OR %s LIKE '%s' ORDER BY %s DESC",
                "recorded_calls",
                "status","uploaded",
                "status","deleted",
                "last_modified");
        if(last>0){
            sql = String.format(Locale.US,"SELECT * FROM %s WHERE (%s LIKE '%s' OR %s LIKE '%s') AND %s > %d ORDER BY %s DESC",
                    "recorded_calls",
                    "status","uploaded",
                    "status","deleted",
                    "last_modified",last,
                    "last_modified");
        }
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    RecordedCall data = readRecordedCall(cursor);
                    calls.add(data);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return calls;
    }

    /**
     * A row with NULL status fails every != test, because each comparison yields NULL, so this
     * list leaves it out along with uploaded and soft-deleted rows.
     */
    public List<RecordedCall> getNotUploadedCalls() {
        List<RecordedCall> calls = new ArrayList<>();
        String sql = String.format("SELECT * FROM %s WHERE %s != '%s' AND %s != '%s' AND %s != '%s' ORDER BY %s DESC",
                "recorded_calls",
                "status","uploaded",
                "status","deleted",
                "status","local_deleted",
                "last_modified");
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    RecordedCall data = readRecordedCall(cursor);
                    calls.add(data);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return calls;
    }

    /**
     * Every row, in id order; the Drive sync service compares them with the cloud copy.
     */
    public List<RecordedCall> getAllRecordedCalls() {
        List<RecordedCall> calls = new ArrayList<>();
        Cursor cursor = database.query("recorded_calls", null, null, null, null, null, "id");
        // query leaves the cursor before the first row, so moveToNext alone visits each row, and
        // an empty table gives an empty list. Unlike the other readers, rows of every status are
        // included.
        while (cursor.moveToNext()) {
            calls.add(readRecordedCall(cursor));
        }
        cursor.close();
        return calls;
    }

    /**
     * Unlike markDeleted, neither this nor the other setters that go through update stamp
     * last_modified.
     */
    public int updateStatus(long callId, String status) {
        return update("id", String.valueOf(callId), "status", status);
    }

    public int updateAccount(long callId, String account) {
        return update("id", String.valueOf(callId), "account", account);
    }

    /** Sets the status of the call recorded in the file. */
    public int markFileStatus(String fileName, String status) {
        return update("file_path", fileName, "status", status);
    }

    /** Sets the sync status of the call recorded in the file. */
    public int updateFileStatus(String fileName, String status) {
        return update("file_path", fileName, "sync_status", status);
    }

    /**
     * Shared by the four single-column setters: keyColumn is written into the where clause, while
     * key is bound as an argument. Every row with that key is changed, and the number of changed
     * rows is returned.
     */
    private int update(String keyColumn, String key, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return database.update("recorded_calls", values, keyColumn + "=?", new String[]{key});
    }

    /**
     * Marked deleted rather than removed, so the next sync carries the deletion to the cloud
     * database instead of bringing the row back from it.
     */
    public int deleteRecordedCall(long callId) {
        // markDeleted stamps last_modified, which is what lets getLastSyncTime and
        // getUploadedOrDeletedSince see the deletion.
        return markDeleted(callId);
    }

    /**
     * Saves without forcing, and keeps in input order only the calls whose save reported a
     * positive count: new inserts and overwritten rows. Calls that were skipped or failed (-1) are
     * left out.
     */
    public List<RecordedCall> saveChangedCalls(List<RecordedCall> calls){
        List<RecordedCall> changedCalls = new ArrayList<>();
        for(RecordedCall call: calls){
            int rowCount = saveCall(call, false);
            if(rowCount>0){
                changedCalls.add(call);
            }
        }
        return changedCalls;
    }

    /**
     * Existing rows are found by recorded_time, not id, so two calls with the same timestamp count
     * as one row. Returns the new id (cast to int) after an insert, or the update count after an
     * overwrite. Returns -1 when an existing row is kept or the cursor is null.
     */
    public int saveCall(RecordedCall call, boolean forceUpdate) {
        String sql = String.format(Locale.US,"SELECT * FROM %s WHERE %s=%d",
                "recorded_calls","recorded_time",call.getTimestamp());
        Cursor cursor = database.rawQuery(sql, null);
        int rowCount = -1;
        if (cursor != null) {
            ContentValues values = new ContentValues();
            values.put("phone_number",call.getName());
            values.put("display_name",call.getDisplayName());
            values.put("lookup_name",call.getLookupName());
            values.put("file_path",call.getFileName());
            values.put("recorded_time",call.getTimestamp());
            values.put("duration",call.getCallLength());
            values.put("note",call.getNote());
            values.put("status",call.getStatus());
            values.put("last_modified",call.getDuration());
            values.put("callType",call.getSourceApp());
            try {
              values.put("text_id", call.getTextId());
              values.put("account", call.getAccount());
              values.put("cloud_file_id", call.getCloudFileId());
              values.put("sync_status", call.getSyncStatus());
              values.put("tag", call.getTag());
            }catch (Exception e){
                e.printStackTrace();
            }
            // A row with the same recorded time is only overwritten when forced or when it is older
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    RecordedCall cacheData = readRecordedCall(cursor);
                    // The incoming call takes an id from the stored row before the overwrite
                    // decision, so the caller's object is changed even when no update follows.
                    call.setId(cacheData.getStartTime());
                    if(forceUpdate||
                            cacheData.getDuration()<call.getDuration()) {
                        // Updating by recorded_time rewrites every row with that time, not just
                        // the first one read.
                        rowCount = database.update("recorded_calls", values,
                               "recorded_time"+"=?",
                                new String[]{String.valueOf(call.getTimestamp())});
                    }
                }
            } else {
                // insert returns -1 on failure, so both the call's id and the result become -1.
                long id = database.insert("recorded_calls", null, values);
                call.setId(id);
                rowCount = (int)id;
            }
            cursor.close();
        }
        return rowCount;
    }

    /**
     * Forcing means every existing row with a matching time is overwritten. Only the last call's
     * result is returned, and an empty list returns -1.
     */
    public long saveAllCalls(List<RecordedCall> calls) {
        long id = -1;
        for (RecordedCall call : calls) {
            id = saveCall(call,true);
        }
        return id;
    }

    /**
     * Keeps the row and changes its status; the fresh last_modified puts it in the next
     * getUploadedOrDeletedSince result.
     */
    public int markDeleted(long callId){
        ContentValues values = new ContentValues();
        values.put("status", "deleted");
        values.put("last_modified",System.currentTimeMillis());
        return database.update("recorded_calls", values, "id"+"=?",
                new String[]{String.valueOf(callId)});
    }

    /**
     * The cutoff is now minus numDay days; with numDay 30 it is 2,592,000,000 ms earlier. The L
     * suffix makes the multiplication long, so large day counts do not overflow int. The list is
     * read before the updates, so it holds each row's status from before this call.
     */
    public List<RecordedCall> markOldCallsDeleted(int numDay){
        long today = System.currentTimeMillis();
        long expiriedday = today - numDay * 86400000L;
        String condition = "recorded_time" + " < " + expiriedday;
        List<RecordedCall> calls = new ArrayList<>();
        String sql = String.format(Locale.US,"SELECT * FROM %s WHERE %s != '%s' AND %s != '%s' AND %s ORDER BY %s DESC",
                "recorded_calls",
                "status","local_deleted",
                "status","deleted",
                condition,
                "last_modified");
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    RecordedCall data = readRecordedCall(cursor);
                    calls.add(data);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        //not uploaded: mark deleted
        ContentValues values = new ContentValues();
        values.put("status", "deleted");
        values.put("last_modified",System.currentTimeMillis());
        // Rows with NULL status fail these != tests and are left as they are. Excluding "uploaded"
        // here keeps the next update able to find uploaded rows, whatever the order.
        String selection = condition.concat(" AND ").concat("status").concat(" != '")
                .concat("uploaded").concat("'")
                .concat(" AND ").concat("status").concat(" != '")
                .concat("deleted").concat("'")
                .concat(" AND ").concat("status").concat(" != '")
                .concat("local_deleted").concat("'");
        database.update("recorded_calls", values, selection,
                null);
        //uploaded: mark local deleted
        ContentValues uploadedValues = new ContentValues();
        uploadedValues.put("status", "local_deleted");
        uploadedValues.put("last_modified",System.currentTimeMillis());
        selection = condition.concat(" AND ").concat("status").concat(" = '")
                .concat("uploaded").concat("'");
        database.update("recorded_calls", uploadedValues, selection,
                null);
        return calls;
    }

    /**
     * Default mode selects fromDate..toDate inclusive. For example, with bounds 1000 and 2000, the
     * rows at 1000 and 2000 are selected in both modes. A null date throws NullPointerException.
     */
    public List<RecordedCall> markCallsInRange(Date fromDate, Date toDate, boolean delInRange){
        String condition = "(recorded_time  >= " + fromDate.getTime()
                + " AND recorded_time <= " + toDate.getTime() + ")";
        // When set, the calls outside the range are selected instead
        if(delInRange){
            condition = "(recorded_time  <= " + fromDate.getTime()
                    + " OR recorded_time >= " + toDate.getTime() + ")";
        }
        List<RecordedCall> calls = new ArrayList<>();
        String sql = String.format(Locale.US,"SELECT * FROM %s WHERE %s != '%s' AND %s != '%s' AND %s ORDER BY %s DESC",
                "recorded_calls",
                "status","local_deleted",
                "status","deleted",
                condition,
                "last_modified");
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    RecordedCall data = readRecordedCall(cursor);
                    calls.add(data);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        //not uploaded: mark deleted
        ContentValues values = new ContentValues();
        values.put("status", "deleted");
        values.put("last_modified",System.currentTimeMillis());
        String selection = condition.concat(" AND ").concat("status").concat(" != '")
                .concat("uploaded").concat("'")
                .concat(" AND ").concat("status").concat(" != '")
                .concat("deleted").concat("'")
                .concat(" AND ").concat("status").concat(" != '")
                .concat("local_deleted").concat("'");
        database.update("recorded_calls", values, selection,
                null);
        //uploaded: mark deleted
        ContentValues uploadedValues = new ContentValues();
        uploadedValues.put("status", "deleted");
        uploadedValues.put("last_modified",System.currentTimeMillis());
        // Unlike markOldCallsDeleted, uploaded rows in the range also become "deleted" here, not
        // "local_deleted".
        selection = condition.concat(" AND ").concat("status").concat(" = '")
                .concat("uploaded").concat("'");
        database.update("recorded_calls", uploadedValues, selection,
                null);
        return calls;
    }

    /**
     * Wraps key as %key%, so it matches anywhere in the four columns. The parentheses group the
     * ORs so the local_deleted filter applies to every one of them. A null key makes concat throw;
     * the catch then returns the empty list, and the count is logged either way.
     */
    public List<RecordedCall> searchDeletedCalls(String key,int offset, int limit){
        List<RecordedCall> contacts = new ArrayList<>();
        try {
            String pattern = "%".concat(key).concat("%");
            String condition = "(".concat("lookup_name").concat(" like ?")
                    .concat(" OR ").concat("phone_number").concat(" like ?")
                    .concat(" OR ").concat("note").concat(" like ?")
                    .concat(" OR ").concat("display_name").concat(" like ?)")
                    .concat(" AND ").concat("status").concat(" = '")
                    .concat("local_deleted").concat("'");
            String[] args = new String[]{pattern, pattern, pattern, pattern};
            String sort = "recorded_time".concat(" desc");
            // SQLite reads "offset, count"; with offset 20 and limit 10 it skips 20 rows and
            // returns the next 10. A limit below 1 removes the limit.
            String offsetLimit = offset + ", " + limit;
            if(limit<1) offsetLimit = null;
            Cursor c = database.query("recorded_calls", null,  condition, args, null, null,sort, offsetLimit);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        RecordedCall contact = readRecordedCall(c);
                        contacts.add(contact);
                    }while (c.moveToNext());
                }
                c.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        Logger.debug("RecordedCallTable","searchRecordedCalls, result size="+contacts.size());
        return contacts;
    }

    /**
     * Same search and paging as searchDeletedCalls, but over rows that are neither "deleted" nor
     * "local_deleted".
     */
    public List<RecordedCall> searchCalls(String key,int offset, int limit){
        List<RecordedCall> contacts = new ArrayList<>();
        try {
            String pattern = "%".concat(key).concat("%");
            String condition = "(".concat("lookup_name").concat(" like ?")
                    .concat(" OR ").concat("phone_number").concat(" like ?")
                    .concat(" OR ").concat("note").concat(" like ?")
                    .concat(" OR ").concat("display_name").concat(" like ?)")
                    .concat(" AND ").concat("status").concat(" != '")
                    .concat("deleted").concat("'").concat(" AND ").concat("status").concat(" != '")
                    .concat("local_deleted").concat("'");
            String[] args = new String[]{pattern, pattern, pattern, pattern};
            String sort = "recorded_time".concat(" desc");
            String offsetLimit = offset + ", " + limit;
            if(limit<1) offsetLimit = null;
            Cursor c = database.query("recorded_calls", null,  condition, args, null, null,sort, offsetLimit);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        RecordedCall contact = readRecordedCall(c);
                        contacts.add(contact);
                    }while (c.moveToNext());
                }
                c.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        Logger.debug("RecordedCallTable","searchRecordedCalls, result size="+contacts.size());
        return contacts;
    }

    /**
     * Renames every row with exactly this number. searchKey is stored as given, not derived from
     * name, and last_modified is not stamped.
     */
    public int updateNameByPhone(String phone, String name,String searchKey){
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("lookup_name", searchKey);
        return database.update("recorded_calls", values, "phone_number"+"=?",
                new String[]{phone});
    }

    /**
     * Stamps last_modified and derives lookup_name from name with removeAccents; the fileName
     * argument is stored in the note column.
     */
    public int updateCallById(long callId, String fileName, String name, String callType){
        ContentValues values = new ContentValues();
        values.put("note", fileName);
        values.put("display_name", name);
        values.put("lookup_name", VietnameseTextUtils.removeAccents(name));
        values.put("callType", callType);
        values.put("last_modified",System.currentTimeMillis());
        return database.update("recorded_calls", values, "id"+"=?",
                new String[]{String.valueOf(callId)});
    }

    /**
     * Picks the row with this exact number and the largest last_modified, whatever its status,
     * then applies the same rules as updateCallDetails. Returns that row's id, or -1 if none
     * matched; the id is returned even if the update changed nothing.
     */
    public long updateNoteForRecentCall(String phone, String newNote, String newName, String newNumber){
        Logger.info("recorded_calls","updateNoteForRecentCall, phoneNumber="+phone+", note="+newNote+", displayName="+newName+", phone="+newNumber);
        String sql = String.format("SELECT %s FROM %s WHERE %s=? ORDER BY %s DESC LIMIT 1",
                "id","recorded_calls",
                "phone_number",
                "last_modified");
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(phone)});
        long id = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(cursor.getColumnIndex("id"));
            }
            cursor.close();
        }
        if(id!=-1){
            ContentValues values = new ContentValues();
            values.put("note", newNote);
            if (newName != null&&newName.length()>0) {
                values.put("display_name", newName);
                values.put("lookup_name", VietnameseTextUtils.removeAccents(newName));
            }
            if (newNumber != null&&newNumber.length()>0) {
                values.put("phone_number", newNumber);
            }
            values.put("last_modified",System.currentTimeMillis());
            int rowCount = database.update("recorded_calls", values, "id"+"=?",
                    new String[]{String.valueOf(id)});
            Logger.debug("recorded_calls","updateNoteForRecentCall, rowCount="+rowCount);
        }
        return id;
    }
}
