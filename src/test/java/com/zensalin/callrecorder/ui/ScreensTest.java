/*
 * Exercises several MainActivity screens and related activities under Robolectric: settings, cloud
 * sign-in, help, licence keys, statistics charts, language, and reminders. open clicks a drawer
 * item, runs the pending fragment transactions, idles the main looper and returns the fragment in
 * frame_container. settle(rounds) sleeps and idles in a loop for work posted from other threads.
 * The cloud and licence tests start DriveServerStandIn and LicenceServerStandIn before the
 * activity is built and stop them in finally blocks. The shared database is closed after every
 * test.
 */
package com.zensalin.callrecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.github.mikephil.charting.charts.PieChart;
import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.DetailStatisticsActivity;
import com.zensalin.callrecorder.HelpDetailActivity;
import com.zensalin.callrecorder.MainActivity;
import com.zensalin.callrecorder.cloud.drive.DriveHelper;
import com.zensalin.callrecorder.data.calls.RecordedCallTable;
import com.zensalin.callrecorder.database.DatabaseHelper;
import com.zensalin.callrecorder.model.RecordedCall;

import driveserver.DriveServerStandIn;
import licenceserver.LicenceServerStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Gives DriveServerStandIn a fresh root directory for each test, and JUnit deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void closeDatabase() {
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    /**
     * Each round is a 25 ms sleep and a main-looper idle, so rounds sets roughly how long
     * background work may take, in 25 ms steps.
     */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * executePendingTransactions has to run before findFragmentById, or the lookup would still
     * return the fragment that was shown before the click.
     */
    private static Fragment open(MainActivity main, int drawerItem) {
        main.findViewById(drawerItem).performClick();
        main.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return main.getFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * Saves an active 60-second incoming call whose name and number are both the phone string,
     * with an .amr file name.
     */
    private static void saveCall(String phone, long time) {
        RecordedCall call = new RecordedCall();
        call.setStatus("active");
        call.setName(phone);
        call.setNumber(phone);
        call.setFileName(phone + ".amr");
        call.setTimestamp(time);
        call.setCallLength(60000);
        call.setSourceApp("INCOMING_CALL");
        new RecordedCallTable(RuntimeEnvironment.getApplication()).saveCall(call, true);
    }

    @Test
    public void eachRecordingFormatChosenInSettingsKeepsAnEncoderItsContainerHolds() {
        Activity settings = Robolectric.buildActivity(com.zensalin.callrecorder.GeneralSettingsActivity.class).setup().get();
        settings.findViewById(R.id.audioFormatView).performClick();
        android.widget.ListView formats = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Every row whose label is AMR_NB is clicked. Choosing the format must also store the
        // matching encoder under audioEncoder in SettingsPref.
        for (int i = 0; i < formats.getCount(); i++) {
            if ("AMR_NB".equals(((com.zensalin.callrecorder.model.ContactEntry) formats.getItemAtPosition(i)).label)) {
                shadowOf(formats).performItemClick(i);
            }
        }
        android.content.SharedPreferences prefs = settings.getSharedPreferences("SettingsPref", 0);
        assertEquals(android.media.MediaRecorder.OutputFormat.AMR_NB, prefs.getInt("audioFormat", -1));
        assertEquals(android.media.MediaRecorder.AudioEncoder.AMR_NB, prefs.getInt("audioEncoder", -1));
    }

    @Test
    public void signingInFromTheCloudScreenKeepsTheAccountAndSyncs() throws Exception {
        DriveServerStandIn server = new DriveServerStandIn(folder.getRoot());
        // The server is set up before MainActivity is built, so sign-in and sync during the test
        // go to it.
        server.useOnThisJvm();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            open(main, R.id.cloudView);
            main.findViewById(R.id.loginDriveButton).performClick();
            // The sign-in request is answered with RESULT_OK and the email and displayName extras,
            // which the cloud screen reads from the returned intent.
            Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
            shadowOf(main).receiveResult(signIn, Activity.RESULT_OK,
                    new Intent(signIn).putExtra("email", "alice@mail.example").putExtra("displayName", "Alice"));
            // Polls for up to 200 one-round settles, about 5 s. It stops once a last sync time is
            // recorded and no sync is running, and 10 more rounds then let the finishing work
            // land.
            for (int i = 0; i < 200 && (DriveHelper.getLastCloudSync(main) == 0 || DriveHelper.isSyncing()); i++) {
                settle(1);
            }
            settle(10);

            assertEquals("alice@mail.example", DriveHelper.getInstance().getMail());
            assertEquals("Alice", DriveHelper.getAccountInfo(main)[0]);
            assertTrue(DriveHelper.getLastCloudSync(main) > 0);
            // A successful sync must have created an item titled Call Recorder in the signed-in
            // account's storage on the server.
            assertTrue(server.titlesOf("alice@mail.example").contains("Call Recorder"));
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running
            // for later tests.
            server.stop();
        }
    }

    @Test
    public void aQuestionInHelpOpensItsAnswer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(main, R.id.helpView);
        ExpandableListView faq = main.findViewById(R.id.expLv);
        faq.expandGroup(0);
        // performItemClick needs a flat list position, so the packed position of group 0, child 0
        // is converted. This only works after the group is expanded.
        faq.performItemClick(null, faq.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        Intent answer = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpDetailActivity.class.getName(), answer.getComponent().getClassName());
        HelpDetailActivity detail = Robolectric.buildActivity(HelpDetailActivity.class, answer).setup().get();
        // The detail screen must show the first entry of the phone call FAQ answer array, which
        // ties the question's position to its answer.
        assertEquals(main.getResources().getStringArray(R.array.faq_answers_phone_call)[0],
                ((android.widget.TextView) detail.findViewById(R.id.answer)).getText().toString());
    }

    @Test
    public void aProductKeyTheLicenceServerRefusesShowsTheRefusal() throws Exception {
        LicenceServerStandIn server = new LicenceServerStandIn();
        try {
            // The activation server URL is stored before the activity is built, so key activation
            // sends its request to this server.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("activation_server_url", server.getUrl()).commit();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Startup work is allowed to settle before the key screen opens, so later toasts come
            // from the activation attempt.
            settle(20);
            open(main, R.id.translatedView);
            ((EditText) main.findViewById(R.id.keyView)).setText("abcd-1234");
            main.findViewById(R.id.activateButton).performClick();
            // The refusal comes back from another thread, so the latest toast is polled for up to
            // 200 rounds until it shows the invalid-key text.
            for (int i = 0; i < 200 && !main.getString(R.string.invalid_key).equals(ShadowToast.getTextOfLatestToast()); i++) {
                settle(1);
            }
            assertEquals(main.getString(R.string.invalid_key), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aPersonInThePeopleChartOpensTheirStatistics() throws Exception {
        long now = System.currentTimeMillis();
        // Two calls from different numbers, one and two hours old, inside the default range, so
        // the people chart has data.
        saveCall("5551111", now - 3600000);
        saveCall("5552222", now - 7200000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(main, R.id.statisticsView);
        settle(40);
        PieChart chart = (PieChart) ((android.view.ViewGroup) main.findViewById(R.id.chartLayout)).getChildAt(0);
        assertNotNull(chart.getData());
        // The chart is laid out at 300 by 300 so touch coordinates map onto it. The tap at (10,
        // 150) must open DetailStatisticsActivity.
        chart.layout(0, 0, 300, 300);
        long t = android.os.SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 150, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 150, 0));
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailStatisticsActivity.class.getName(), detail.getComponent().getClassName());
        DetailStatisticsActivity screen = Robolectric.buildActivity(DetailStatisticsActivity.class, detail).setup().get();
        settle(20);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof StatisticsFragment);

        // calls handed over from outside the screen's 30 days are left out of its totals
        java.util.ArrayList<RecordedCall> others = new java.util.ArrayList<>();
        // One call is an hour old and the other 40 days old. Only the first is inside the screen's
        // 30 days, so the total text must begin with "1 ".
        for (long age : new long[]{3600000L, 40 * 86400000L}) {
            RecordedCall call = new RecordedCall();
            call.setName("5553333");
            call.setTimestamp(now - age);
            call.setSourceApp("INCOMING_CALL");
            others.add(call);
        }
        DetailStatisticsActivity other = Robolectric.buildActivity(DetailStatisticsActivity.class,
                new Intent(main, DetailStatisticsActivity.class).putParcelableArrayListExtra("recordedCallList", others)).setup().get();
        settle(20);
        assertTrue(((android.widget.TextView) other.findViewById(R.id.totalView)).getText().toString().startsWith("1 "));
    }

    @Test
    public void afterARotationTheChosenRangeStillReachesThePeopleChart() throws Exception {
        // The call is 10 days old, so it counts in the default range but drops out once the range
        // becomes 7 days.
        saveCall("5551111", System.currentTimeMillis() - 10 * 86400000L);
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        open(controller.get(), R.id.statisticsView);
        settle(40);
        // recreate rebuilds the activity as on rotation, so the statistics screen is opened again
        // on the new instance.
        controller.recreate();
        MainActivity main = controller.get();
        open(main, R.id.statisticsView);
        settle(40);
        android.view.ViewGroup charts = null;
        // The people chart lives in a support-library fragment, so it is found by type among all
        // fragments rather than by container id.
        for (androidx.fragment.app.Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof PeopleChartFragment) {
                charts = page.getView().findViewById(R.id.chartLayout);
            }
        }
        assertEquals(1, charts.getChildCount());
        main.findViewById(R.id.frameCountView).performClick();
        android.view.View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        java.util.ArrayList<android.view.View> sevenDays = new java.util.ArrayList<>();
        menu.findViewsWithText(sevenDays, "7 " + main.getString(R.string.days), android.view.View.FIND_VIEWS_WITH_TEXT);
        ((android.view.View) sevenDays.get(0).getParent()).performClick();
        settle(40);
        // The 7-day range must reach the people chart after recreation, which removes the chart
        // because the only call is 10 days old.
        assertEquals(0, charts.getChildCount());
    }

    @Test
    public void choosingALanguageSavesItAndRecreatesTheScreenInIt() {
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        open(main, R.id.translatedView);
        android.widget.ListView languages = main.findViewById(R.id.listview_languages);
        // The French row is found by its language code, not by its position, so a change in the
        // order of the list does not break the test.
        int french = -1;
        for (int i = 0; i < languages.getAdapter().getCount(); i++) {
            if ("fr".equals(((com.zensalin.callrecorder.model.LocalizedItem) languages.getAdapter().getItem(i)).language)) {
                french = i;
            }
        }
        languages.getAdapter().getView(french, null, languages).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("fr", com.zensalin.callrecorder.LanguagePrefs.getSavedLocale(main).getLanguage());
        // Changing the language starts BlankDummyActivity and marks the current intent with
        // activity_locale_changed.
        assertEquals(com.zensalin.callrecorder.BlankDummyActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.getIntent().getBooleanExtra("activity_locale_changed", false));
        // controller.get() after the language change returns the rebuilt activity, whose title and
        // strings must now come from the French resources.
        MainActivity rebuilt = controller.get();
        assertEquals("Accueil", rebuilt.getTitle().toString());
        assertEquals("Enregistrement de l'appel", rebuilt.getString(R.string.notification_title));

        open(rebuilt, R.id.translatedView);
        languages = rebuilt.findViewById(R.id.listview_languages);
        // Row 1 is expected to switch the app back to the English title Home.
        languages.getAdapter().getView(1, null, languages).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home", controller.get().getTitle().toString());
    }

    @Test
    public void remindersPageOnAfterAClearedSearchAndADeletedOneStaysGone() throws Exception {
        com.zensalin.callrecorder.data.calls.CallDatabase events = new com.zensalin.callrecorder.data.calls.CallDatabase(RuntimeEnvironment.getApplication());
        // Thirty-one active reminders, an hour ahead and one minute apart. The first page shows
        // 30.
        for (int i = 0; i < 31; i++) {
            com.zensalin.callrecorder.model.CallSummary reminder = new com.zensalin.callrecorder.model.CallSummary();
            reminder.setPhoneNumber("555" + (1000 + i));
            reminder.setName("Person " + i);
            reminder.setStatus("active");
            reminder.setNote("call back");
            reminder.setEventTime(System.currentTimeMillis() + 3600000 + i * 60000L);
            events.save(reminder);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReminderFragment reminders = (ReminderFragment) open(main, R.id.remindView);
        settle(40);
        android.widget.ListView list = main.findViewById(R.id.frame_container).findViewById(R.id.listView);
        assertEquals(30, list.getAdapter().getCount());
        reminders.onQueryTextChange("Person 1");
        reminders.onQueryTextChange("");
        // Asking for row 29 after the cleared search loads the 31st reminder.
        list.getAdapter().getView(29, null, list);
        settle(40);
        assertEquals(31, list.getAdapter().getCount());

        list.getAdapter().getView(0, null, list).findViewById(R.id.trash).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // After deleting one reminder, a search that is typed and then cleared must rebuild the
        // list without it: 30 rows, not 31.
        settle(4);
        reminders.onQueryTextChange("Person");
        reminders.onQueryTextChange("");
        assertEquals(30, list.getAdapter().getCount());
    }

    @Test
    public void editingAReminderTimeMovesItsAlarm() throws Exception {
        com.zensalin.callrecorder.model.CallSummary reminder = new com.zensalin.callrecorder.model.CallSummary();
        reminder.setPhoneNumber("5551234");
        reminder.setName("Alice");
        reminder.setStatus("active");
        reminder.setNote("call back");
        reminder.setEventTime(System.currentTimeMillis() + 3600000);
        // save returns the row id, which is used below to read back the edited event time.
        long id = new com.zensalin.callrecorder.data.calls.CallDatabase(RuntimeEnvironment.getApplication()).save(reminder);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(main, R.id.remindView);
        settle(40);
        android.widget.ListView list = main.findViewById(R.id.frame_container).findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.edit).performClick();
        android.app.Dialog edit = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.dateTimeView).performClick();
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Tomorrow is used so the new time lies in the future whatever hour the test runs.
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
        ((android.widget.DatePicker) picker.findViewById(R.id.datePicker)).updateDate(
                tomorrow.get(java.util.Calendar.YEAR), tomorrow.get(java.util.Calendar.MONTH), tomorrow.get(java.util.Calendar.DAY_OF_MONTH));
        android.widget.TimePicker time = picker.findViewById(R.id.timePicker);
        time.setHour(10);
        time.setMinute(30);
        picker.findViewById(R.id.okButton).performClick();
        edit.findViewById(R.id.saveButton).performClick();

        // The edit must be stored as 10 o'clock on tomorrow's day. Both day-of-year values come
        // from the same calendar date, so the check also holds at the end of a year.
        long moved = new com.zensalin.callrecorder.data.calls.CallDatabase(RuntimeEnvironment.getApplication()).getById(id).getEventTime();
        java.util.Calendar expected = java.util.Calendar.getInstance();
        expected.setTimeInMillis(moved);
        assertEquals(10, expected.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(tomorrow.get(java.util.Calendar.DAY_OF_YEAR), expected.get(java.util.Calendar.DAY_OF_YEAR));
        android.app.AlarmManager alarms = (android.app.AlarmManager) main.getSystemService(android.content.Context.ALARM_SERVICE);
        // The next scheduled alarm must fire at exactly the stored time, which shows the edit
        // moved the alarm and did not leave the old one first.
        assertEquals(moved, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
    }
}
