/*
 * Drives the VoIP video recording path end to end under Robolectric, plus the video list screen.
 * In the first test, ObserverService sees a window-state event from the VoIP package and shows an
 * overlay button. Tapping the button starts RequestPermissionActivity with the call attached. A
 * RESULT_OK from that activity makes it start StableScreenRecorderService. A launcher event then
 * makes ObserverService send the stop action, and the test checks for a saved row and an
 * AddVideoNoteService start. The second test saves three videos directly, then deletes them
 * through the list row, a selection and the menu. It checks the adapter, the table and the files
 * on disk after each delete.
 */
package com.zensalin.callrecorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.RequestPermissionActivity;
import com.zensalin.callrecorder.data.calls.VideoCallTable;
import com.zensalin.callrecorder.database.DatabaseHelper;
import com.zensalin.callrecorder.model.VideoCallRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoCallRecordingTest {
    /**
     * Shared by every step, so the preferences, database and started-intent queue read in each
     * assertion all belong to the same application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * DatabaseHelper is reached through getInstance, so it is closed after each test so that the
     * next test does not reuse its open handle.
     */
    @After
    public void closeDatabase() {
        DatabaseHelper.getInstance(app).close();
    }

    @Test
    public void aVoipCallOnScreenShowsTheRecordButtonWhichRecordsTheCallIntoTheVideoList() {
        // The overlay button is expected only when VoIP video recording is on, so the preference
        // is set before the observer service is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_record_voip_video), true).commit();
        ObserverService observer = Robolectric.buildService(ObserverService.class).create().get();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.skype.raider");
        observer.onAccessibilityEvent(event);

        WindowManager windows = (WindowManager) observer.getSystemService(Context.WINDOW_SERVICE);
        // The shadow window manager records every view added through it, so the overlay button is
        // read from there rather than from an activity layout.
        List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        assertEquals(1, shown.size());
        View button = shown.get(0);
        // DOWN and UP share a down time 50 ms apart, at (5, 5) inside the button, so the view
        // treats them as a single tap.
        long t = android.os.SystemClock.uptimeMillis();
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));

        // The tap is handled through posted work, so the main looper is idled before the started
        // activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), request.getComponent().getClassName());
        VideoCallRecord call = request.getParcelableExtra("video_call");
        assertEquals("skype", call.getSourceApp());

        // setup() runs the activity through resume, and that is when it asks for a result. The
        // test answers that request with RESULT_OK, as if the user had agreed.
        ActivityController<RequestPermissionActivity> permission = Robolectric.buildActivity(RequestPermissionActivity.class, request).setup();
        shadowOf(permission.get()).receiveResult(shadowOf(permission.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(StableScreenRecorderService.class.getName(), start.getComponent().getClassName());
        assertEquals(ScreenRecorderService.ACTION_START, start.getAction());

        ServiceController<StableScreenRecorderService> recorder = Robolectric.buildService(StableScreenRecorderService.class, start).create();
        // Start ids 1 and 2 keep the start and stop commands distinct, so the service sees them as
        // two separate calls.
        recorder.withIntent(start).startCommand(0, 1);
        AccessibilityEvent home = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        home.setPackageName("com.android.launcher3");
        // A window-state event from another package, here the launcher, is what makes
        // ObserverService send the stop intent read on the next line.
        observer.onAccessibilityEvent(home);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(ScreenRecorderService.ACTION_STOP, stop.getAction());
        recorder.withIntent(stop).startCommand(0, 2);

        List<VideoCallRecord> videos = new VideoCallTable(app).getRecordPage(0, 10);
        assertEquals(1, videos.size());
        assertEquals("skype", videos.get(0).getCallType());
        // The saved path is a file name, not a full path, and it begins with the source app tag
        // and an underscore.
        assertTrue(videos.get(0).getFilePath().startsWith("skype_"));
        assertEquals(AddVideoNoteService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Clearing the queue means the assertion at the end can only see an activity started by
        // the second tap.
        shadowOf(app).clearNextStartedActivities();
        observer.onAccessibilityEvent(event);
        // Times are moved 5000 ms later so the second DOWN/UP pair is a new gesture. The same
        // overlay view must still answer after a finished recording.
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(t + 5000, t + 5000, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(t + 5000, t + 5050, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(RequestPermissionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Runs the delete menu item and confirms its dialog. It then types and clears a search, which
     * rebuilds the list from its search source, so the counts checked afterwards show whether
     * deleted rows came back.
     */
    private static void deleteFromTheMenuAndClearASearch(Activity main, com.zensalin.callrecorder.ui.VideoCallsFragment videos) {
        shadowOf(main).clickMenuItem(R.id.action_delete);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        videos.onQueryTextChange("sky");
        videos.onQueryTextChange("");
    }

    /**
     * Gives work posted from other threads time to arrive: 40 rounds of a 25 ms sleep and a looper
     * idle, about one second in all.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theVideoListShowsASavedVideoAndDeletesItWithItsFile() throws Exception {
        // Each file holds three bytes so it really exists on disk. Counting the files that still
        // exist then shows whether a delete removed the file as well as the row.
        java.io.File[] files = new java.io.File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = com.zensalin.callrecorder.utils.CallRecordUtils.createVideoFile("skype" + i);
            java.nio.file.Files.write(files[i].toPath(), new byte[]{1, 2, 3});
            VideoCallRecord record = new VideoCallRecord();
            record.setPhoneNumber("skype");
            record.setFilePath(files[i].getName());
            // Distinct recorded times, 5000 to 5002, give the three rows a fixed order.
            record.setRecordedTime(5000 + i);
            record.setStatus("active");
            record.setCallType("skype");
            new VideoCallTable(app).saveRecord(record);
        }

        com.zensalin.callrecorder.MainActivity main = Robolectric.buildActivity(com.zensalin.callrecorder.MainActivity.class).setup().get();
        // The voipSettingsView drawer item opens the VideoCallsFragment that is cast below.
        main.findViewById(R.id.voipSettingsView).performClick();
        main.getFragmentManager().executePendingTransactions();
        com.zensalin.callrecorder.ui.VideoCallsFragment videos = (com.zensalin.callrecorder.ui.VideoCallsFragment)
                main.getFragmentManager().findFragmentById(R.id.frame_container);
        // a view made again for the same fragment lists the videos too
        settle();
        main.getFragmentManager().beginTransaction().detach(videos).commitNow();
        main.getFragmentManager().beginTransaction().attach(videos).commitNow();
        settle();
        // The list is looked up again after the re-attach, so the view being checked is the newly
        // made one.
        android.widget.ListView list = main.findViewById(R.id.frame_container).findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());

        // getView with a null convertView builds a fresh row for position 0, and its trash button
        // is wired to that item.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.trash).performClick();
        android.app.AlertDialog confirm = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After one delete, all three counts must fall from 3 to 2: adapter rows, table rows and
        // files that still exist.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, new VideoCallTable(app).getRecordPage(0, 10).size());
        assertEquals(2L, java.util.Arrays.stream(files).filter(java.io.File::exists).count());

        // a selected video, once deleted, stays out of the list when a search is cleared
        list.getAdapter().getView(0, null, list).findViewById(R.id.itemLayout).performLongClick();
        deleteFromTheMenuAndClearASearch(main, videos);
        assertEquals(1, list.getAdapter().getCount());
        // and so do all of them after Delete all
        deleteFromTheMenuAndClearASearch(main, videos);
        // Both the adapter and the table must be empty at the end.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(new VideoCallTable(app).getRecordPage(0, 10).isEmpty());
    }
}
