/*
 * Checks the home list of recorded calls under Robolectric. The helper save writes RecordedCall
 * rows straight to RecordedCallTable, and MainActivity is built afterwards so the list loads those
 * rows. settle lets background loading post its results to the main thread. The tests cover the
 * order with day headers, search narrowing and clearing, a view rebuilt after detach and attach,
 * the bottom actions of selection mode with the note dialog, paging past 30 rows after a search,
 * and the delete-all dialog.
 */
package com.zensalin.callrecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.MainActivity;
import com.zensalin.callrecorder.data.calls.RecordedCallTable;
import com.zensalin.callrecorder.database.DatabaseHelper;
import com.zensalin.callrecorder.model.RecordedCall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Closes the shared DatabaseHelper instance after each test so the rows from one test do not
     * stay open for the next.
     */
    @After
    public void closeDatabase() {
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    /**
     * The first argument is stored as the call's name and the file name stem, and the second as
     * its number. The assertions read the values back through those same getters. Every call is
     * active, 42000 ms long and tagged INCOMING_CALL.
     */
    private static void save(String phone, String name, long time) {
        RecordedCall call = new RecordedCall();
        call.setStatus("active");
        call.setName(phone);
        call.setNumber(name);
        call.setFileName(phone + ".mp3");
        call.setTimestamp(time);
        call.setCallLength(42000);
        call.setSourceApp("INCOMING_CALL");
        new RecordedCallTable(RuntimeEnvironment.getApplication()).saveCall(call, true);
    }

    /**
     * Forty rounds of a 25 ms sleep followed by a main-looper idle, about one second, so work done
     * off the main thread can post its results back.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void homeListsTheRecordedCallsNewestFirstWithDayHeadersAndSearchNarrowsThem() throws Exception {
        long now = System.currentTimeMillis();
        // One call three days old and one from now fall on different days, so each row is the
        // first of its day and carries a header.
        save("5551111", "Alice", now - 3 * 86400000L);
        save("5552222", "Bob", now);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        HomeFragment home = (HomeFragment) main.getFragmentManager().findFragmentById(R.id.frame_container);
        ListView list = home.getView().findViewById(R.id.listView);

        assertEquals(2, list.getAdapter().getCount());
        RecordedCall first = (RecordedCall) list.getAdapter().getItem(0);
        assertEquals("Bob", first.getNumber());
        // Both items are headers because each starts its own day. The newest row's header reads
        // the "today" string.
        assertEquals(true, first.isHeader());
        assertEquals(true, ((RecordedCall) list.getAdapter().getItem(1)).isHeader());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals(main.getString(R.string.today), ((TextView) row.findViewById(R.id.headerView)).getText().toString());

        // The text "Ali" appears only in the older call's number field, so one row remains.
        // Clearing the search brings back both rows.
        home.onQueryTextChange("Ali");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("5551111", ((RecordedCall) list.getAdapter().getItem(0)).getName());
        home.onQueryTextChange("");
        assertEquals(2, list.getAdapter().getCount());

        // a view made again for the same fragment lists the calls too
        main.getFragmentManager().beginTransaction().detach(home).commitNow();
        main.getFragmentManager().beginTransaction().attach(home).commitNow();
        settle();
        assertEquals(2, ((ListView) home.getView().findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void aLongPressedCallShowsEveryBottomActionAndTheNoteDialogItsSaveButton() throws Exception {
        save("5551111", "Alice", System.currentTimeMillis());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ListView list = main.findViewById(R.id.listView);
        // getChildAt needs rows that are already laid out, which the settle after setup provides.
        // The long press puts the list into selection mode.
        list.getChildAt(0).findViewById(R.id.itemLayout).performLongClick();
        settle();
        for (int id : new int[]{R.id.shareButton, R.id.exportButton, R.id.selectAllButton, R.id.selectIntervalButton, R.id.cancelButton}) {
            // A width above zero shows that each bottom action button was laid out, not only
            // inflated.
            assertTrue(main.findViewById(id).getWidth() > 0);
        }
        list.getChildAt(0).findViewById(R.id.edit).performClick();
        android.app.Dialog note = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        settle();
        // The note dialog is opened from the row's edit button, and its save button must be laid
        // out after the settle.
        assertTrue(note.findViewById(R.id.saveButton).getWidth() > 0);
    }

    @Test
    public void pagingGoesOnAfterASearchAndDeleteAllTakesEveryActiveRecording() throws Exception {
        long now = System.currentTimeMillis();
        // Thirty-five calls one minute apart, newest first. The first page shows 30 of them.
        for (int i = 0; i < 35; i++) {
            save("555" + (1000 + i), "Person " + i, now - i * 60000L);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        HomeFragment home = (HomeFragment) main.getFragmentManager().findFragmentById(R.id.frame_container);
        ListView list = home.getView().findViewById(R.id.listView);
        assertEquals(30, list.getAdapter().getCount());
        home.onQueryTextChange("Person 3");
        // Searching and then clearing must not stop paging: asking for row 29, the last loaded
        // row, then loads the remaining 5.
        home.onQueryTextChange("");
        list.getAdapter().getView(29, null, list);
        settle();
        assertEquals(35, list.getAdapter().getCount());

        // This call is saved after the list has loaded, so delete all must reach rows the screen
        // has not shown.
        save("5559999", "Late", now - 3600000L);
        shadowOf(main).clickMenuItem(R.id.action_delete);
        android.app.Dialog options = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.EditText from = options.findViewById(R.id.startDateView);
        // The start date field reformats typed digits into a date, and the test expects this input
        // to read 01/01/2026.
        from.setText("00002026");
        assertEquals("01/01/2026", from.getText().toString());
        ((android.widget.RadioButton) options.findViewById(R.id.deleteAllButton)).setChecked(true);
        options.findViewById(R.id.okButton).performClick();
        settle();
        // No active calls may remain once delete all has run.
        assertTrue(new RecordedCallTable(RuntimeEnvironment.getApplication()).getActiveCalls(0, 0).isEmpty());
    }
}
