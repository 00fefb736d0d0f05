/*
 * Checks under Robolectric that the database from CacheDatabase already holds a recorded_calls
 * table, and that CallSyncer.deleteAll empties that same table and returns how many rows it
 * removed.
 */
package com.zensalin.callrecorder.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;


import com.zensalin.callrecorder.database.recordedcalls.CallSyncer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheDatabaseTest {
    @Test
    public void freshCacheDatabaseHoldsTheSyncTableThatCallSyncerEmpties() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = CacheDatabase.getInstance(context).getDatabase();
        ContentValues row = new ContentValues();
        row.put("record_name", "call_1.mp3");
        db.insertOrThrow("recorded_calls", null, row);
        db.insertOrThrow("recorded_calls", null, row);

        // Two identical rows went in, so the first call returns 2 and the second finds nothing and
        // returns 0, which shows the count is of rows actually deleted.
        assertEquals(2, new CallSyncer(context).deleteAll());
        assertEquals(0, new CallSyncer(context).deleteAll());
    }
}
