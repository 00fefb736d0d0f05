/*
 * Round-trips rows through each DAO on the database that DatabaseHelper opens: recorded calls,
 * video calls, reminders, caller notes and per-number caller settings. Each test writes a row,
 * reads it back through list, search or id queries, then edits and deletes it, checking the count
 * each write returns. The asserts pin which getter returns which stored field, including pairings
 * whose names differ, so remapping a column shows up here.
 */
package com.zensalin.callrecorder.data.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.zensalin.callrecorder.database.DatabaseHelper;
import com.zensalin.callrecorder.model.CallComment;
import com.zensalin.callrecorder.model.CallFlags;
import com.zensalin.callrecorder.model.CallSummary;
import com.zensalin.callrecorder.model.RecordedCall;
import com.zensalin.callrecorder.model.VideoCallRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

/**
 * Each table through its DAO, on salephone.db as DatabaseHelper opens it: what the writers set is
 * what the screens and services read back.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTablesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() {
        DatabaseHelper.getInstance(context).close();
    }

    /** A call as RecordService saves it: the number in name, the contact name in number. */
    private static RecordedCall recordedCall(String phone, String name, long time) {
        RecordedCall call = new RecordedCall();
        call.setStatus("active");
        call.setName(phone);
        call.setNumber(name);
        call.setFileName(phone + "_" + time + ".mp3");
        call.setTimestamp(time);
        call.setSourceApp("INCOMING_CALL");
        call.setCallLength(65000);
        // The duration is set to the time plus the call length, so a call at 1000 stores 66000.
        call.setDuration(time + 65000);
        return call;
    }

    @Test
    public void recordedCallIsSavedListedEditedAndDeleted() {
        RecordedCallTable table = new RecordedCallTable(context);
        // A forced save of a new call returns a positive value.
        assertTrue(table.saveCall(recordedCall("5551234", "Alice", 1000), true) > 0);

        RecordedCall read = table.getActiveCalls(0, 20).get(0);
        assertEquals("5551234", read.getName());
        // getPhoneNumber reads back the value given to setName, while getNumber returns the one
        // given to setNumber.
        assertEquals("5551234", read.getPhoneNumber());
        assertEquals("Alice", read.getNumber());
        assertEquals("5551234_1000.mp3", read.getFileName());
        assertEquals(1000, read.getTimestamp());
        assertEquals(65000, read.getCallLength());
        assertEquals(66000, read.getDuration());
        // getContactName returns the status "active" that was set earlier, and the test pins that
        // pairing.
        assertEquals("active", read.getContactName());
        assertEquals("INCOMING_CALL", read.getSourceApp());

        // updateCallDetails finds the row by its start time, sets the note and the number field,
        // and reports one updated row.
        assertEquals(1, table.updateCallDetails(read.getStartTime(), "call back", "Alice B", null));
        read = table.getActiveCalls(0, 20).get(0);
        assertEquals("call back", read.getNote());
        assertEquals("Alice B", read.getNumber());

        table.updateSyncStatus(read.getStartTime(), "uploaded");
        assertEquals("uploaded", table.getActiveCalls(0, 20).get(0).getSyncStatus());

        // One row is affected, and after that getActiveCalls no longer lists it.
        assertEquals(1, table.markDeleted(read.getStartTime()));
        assertTrue(table.getActiveCalls(0, 20).isEmpty());
    }

    @Test
    public void videoCallIsSavedListedEditedAndDeleted() {
        VideoCallTable table = new VideoCallTable(context);
        VideoCallRecord record = new VideoCallRecord();
        record.setPhoneNumber("Skype alice");
        record.setDisplayName("Alice");
        record.setFilePath("video_1.mp4");
        record.setVideoPath("/videos/video_1.mp4");
        record.setRecordedTime(2000);
        record.setDuration(30000);
        record.setLastModified(2500);
        record.setStatus("active");
        record.setCallType("Skype");
        assertTrue(table.saveRecord(record) > 0);

        VideoCallRecord read = table.getRecordPage(0, 20).get(0);
        assertEquals("Skype alice", read.getPhoneNumber());
        // Video reads map the display name to getNumber, the file path to getFileName, the
        // recorded time to getTimestamp and the call type to getSourceApp.
        assertEquals("Alice", read.getNumber());
        assertEquals("video_1.mp4", read.getFileName());
        assertEquals("/videos/video_1.mp4", read.getVideoPath());
        assertEquals(2000, read.getTimestamp());
        assertEquals(30000, read.getDuration());
        assertEquals(2500, read.getLastModified());
        assertEquals("Skype", read.getSourceApp());

        // Edits and deletes go by row id, and each returns one affected row.
        assertEquals(1, table.updateNote(read.getId(), "meeting"));
        assertEquals("meeting", table.getRecordPage(0, 20).get(0).getNote());

        assertEquals(1, table.markDeleted(read.getId()));
        assertTrue(table.getRecordPage(0, 20).isEmpty());
    }

    @Test
    public void reminderIsSavedReadRescheduledAndDeleted() {
        CallDatabase events = new CallDatabase(context);
        // The event is set an hour ahead so it counts as upcoming.
        long future = System.currentTimeMillis() + 3600000;
        CallSummary event = new CallSummary();
        event.setPhoneNumber("5551234");
        event.setName("Alice");
        event.setStatus("active");
        event.setTitle("Call again");
        event.setNote("ask about the offer");
        event.setEventTime(future);
        event.setCreatedTime(1000);
        event.setUpdatedTime(1000);
        event.setEventType(10);
        // save returns the new row id for a fresh event.
        long id = events.save(event);

        CallSummary read = events.getById(id);
        assertEquals("5551234", read.getPhoneNumber());
        assertEquals("Alice", read.getName());
        assertEquals("Call again", read.getTitle());
        // The note comes back through getRemindMessage.
        assertEquals("ask about the offer", read.getRemindMessage());
        assertEquals(10, read.getEventType());
        assertEquals(future, read.getEventTime());
        assertEquals(1000, read.getCreatedTime());
        assertEquals(id, events.getUpcomingEvents(0, 20).get(0).getId());
        // The lower-case fragment "ali" is enough to find the event.
        assertEquals(id, events.searchEvents("ali", 0, 20, false).get(0).getId());

        read.setEventTime(future + 60000);
        // Saving an event that was read back with its id updates it, returning one row instead of
        // a new id.
        assertEquals(1, events.save(read));
        assertEquals(future + 60000, events.getById(id).getEventTime());

        assertEquals(1, events.deleteById(id));
        // After the delete, getById returns null.
        assertNull(events.getById(id));
    }

    @Test
    public void callerNoteIsFoundAndDeleted() {
        ContentValues note = new ContentValues();
        note.put("phone_number", "5551234");
        note.put("display_name", "Alice");
        note.put("lookup_name", "alice");
        note.put("note", "prefers mornings");
        note.put("status", "active");
        note.put("last_modified", 3000);
        note.put("call_id", 7);
        // The row is inserted straight into caller_note, so the test fixes the column names that
        // EventDatabase reads.
        long id = DatabaseHelper.getInstance(context).getWritableDatabase().insert("caller_note", null, note);

        EventDatabase notes = new EventDatabase(context);
        // The fragment "alic" finds the row, which holds that text in both display_name and
        // lookup_name.
        CallComment read = notes.searchNotes("alic", 0, 10).get(0);
        assertEquals("5551234", read.getPhoneNumber());
        assertEquals("Alice", read.getName());
        assertEquals("prefers mornings", read.getComment());
        // getEndTime returns call_id (7), and getTimestamp returns last_modified (3000).
        assertEquals(7, read.getEndTime());
        assertEquals(3000, read.getTimestamp());

        // deleteById takes the id that insert returned.
        assertEquals(1, notes.deleteById(id));
        assertTrue(notes.searchNotes("alic", 0, 10).isEmpty());
    }

    @Test
    public void callerSettingsKeepTheHideFlagsPerNumber() {
        CallRecordRepository settings = new CallRecordRepository(context);
        CallFlags flags = new CallFlags();
        flags.setPhoneNumber("5551234");
        flags.setName("Alice");
        flags.setCreatedTime(1000);
        flags.setStatus("active");
        flags.setHideAddingInfoScreen(true);
        flags.setHideInfoScreen(false);
        // The flags are stored per phone number, which is the key that both the lookup and the
        // updates use.
        settings.insert(flags);

        CallFlags read = settings.getByPhoneNumber("5551234");
        assertEquals("Alice", read.getName());
        assertTrue(read.isHideAddingInfoScreen());
        assertFalse(read.isHideInfoScreen());

        // The updates by number flip both flags, and getAll returns the changed row.
        settings.updateHideInfoScreen("5551234", true);
        settings.updateHideAddingInfoScreen("5551234", false);
        read = settings.getAll().get(0);
        assertTrue(read.isHideInfoScreen());
        assertFalse(read.isHideAddingInfoScreen());
    }

    @Test
    public void savingAgainAtTheSameRecordedTimeUpdatesOnlyWhenForcedOrNewer() {
        RecordedCallTable table = new RecordedCallTable(context);
        // The first save is forced and stores a duration of 66000.
        table.saveCall(recordedCall("5551234", "Alice", 1000), true);

        // The two later saves share the recorded time 1000 and differ only in contact name and
        // duration. A duration of 500 is below the stored 66000, so the unforced save returns -1
        // and leaves the row unchanged. A duration of 99000 is above it and updates one row.
        RecordedCall older = recordedCall("5551234", "Old name", 1000);
        older.setDuration(500);
        assertEquals(-1, table.saveCall(older, false));
        RecordedCall newer = recordedCall("5551234", "New name", 1000);
        newer.setDuration(99000);
        assertEquals(1, table.saveCall(newer, false));

        List<RecordedCall> calls = table.getActiveCalls(0, 20);
        // There is still one row, now holding the newer contact name.
        assertEquals(1, calls.size());
        assertEquals("New name", calls.get(0).getNumber());
    }

    @Test
    public void periodAndSearchQueriesSkipDeletedCalls() {
        RecordedCallTable table = new RecordedCallTable(context);
        table.saveCall(recordedCall("5551111", "Alice", 1000), true);
        table.saveCall(recordedCall("5552222", "Bob", 2000), true);
        table.saveCall(recordedCall("5553333", "Carol", 3000), true);
        // The call at 3000 is marked deleted before any query runs.
        table.markDeleted(table.findByPhoneNumber("5553333").getStartTime());

        // The range 1000 to 3000 returns the calls at 1000 and 2000 but not the deleted one.
        // Starting at 1500 leaves only the call at 2000.
        assertEquals(2, table.getCallsBetween(1000, 3000).size());
        assertEquals("Bob", table.getCallsBetween(1500, 3000).get(0).getNumber());
        assertEquals(1, table.getCallsBetweenForNumber(0, 5000, "5551111").size());

        // Search matches a fragment of the contact name ("Bo") or a fragment of the phone number
        // ("51111").
        assertEquals("Bob", table.searchCalls("Bo", 0, 30).get(0).getNumber());
        assertEquals("5551111", table.searchCalls("51111", 0, 30).get(0).getName());
        // A deleted call is not found even by its full contact name.
        assertTrue(table.searchCalls("Carol", 0, 30).isEmpty());

        // Marks the active calls between 1500 and 2500 and returns them, which here is only the
        // call at 2000. They drop out of the active list, leaving just the call at 1000.
        List<RecordedCall> marked = table.markCallsInRange(new Date(1500), new Date(2500), false);
        assertEquals(1, marked.size());
        assertEquals("Bob", marked.get(0).getNumber());
        assertEquals(1, table.getActiveCalls(0, 20).size());
    }
}
