/*
 * Drives PhoneCallReceiver with phone-state broadcasts and runs the services it starts by hand,
 * checking the recorded row, the MP3 output, the note popups, the do-not-record list and the shake
 * listeners. nextService() reads started Intents from the application's queue in order, so each
 * test reads them in the order the receiver sent them. A recording needs a RecordService start
 * command (commandType 2) then a stop command (commandType 3) on the same controller, with the
 * IDLE broadcast in between. Every test closes the DatabaseHelper singleton afterwards so the next
 * one starts without an open database.
 */
package com.zensalin.callrecorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.zensalin.callrecorder.data.calls.RecordedCallTable;
import com.zensalin.callrecorder.database.DatabaseHelper;
import com.zensalin.callrecorder.model.RecordedCall;
import com.zensalin.callrecorder.receiver.PhoneCallReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() {
        DatabaseHelper.getInstance(app).close();
    }

    /**
     * An IDLE state is built with a null number, as in the tests below.
     */
    private Intent phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        return intent;
    }

    /** The services started so far, oldest first. */
    private Intent nextService(Class<?> service) {
        Intent started;
        // Intents for other services are dropped while searching, so a later call cannot find
        // them; callers must ask in the order the services were started.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(service.getName())) {
                return started;
            }
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    @Test
    public void anAnsweredCallIsRecordedSavedAndFollowedByTheNotePopup() {
        PhoneCallReceiver receiver = new PhoneCallReceiver();
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234"));
        // RINGING then OFFHOOK makes the call incoming and answered; the receiver may start
        // RecordService more than once, so the loop skips to the one with commandType 2.
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5551234"));
        Intent start = nextService(RecordService.class);
        while (start.getIntExtra("commandType", -1) != 2) {
            start = nextService(RecordService.class);
        }
        ServiceController<RecordService> recorder = Robolectric.buildService(RecordService.class, start).create();
        recorder.withIntent(start).startCommand(0, 1);

        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        Intent end = nextService(RecordService.class);
        assertEquals(3, end.getIntExtra("commandType", -1));
        // Start and stop use one controller, with startIds 1 and 2, so the stop reaches the
        // service that began recording.
        recorder.withIntent(end).startCommand(0, 2);

        List<RecordedCall> calls = new RecordedCallTable(app).getActiveCalls(0, 10);
        assertEquals(1, calls.size());
        assertEquals("5551234", calls.get(0).getPhoneNumber());
        // The source app records how the call came in, here the incoming-call path.
        assertEquals("INCOMING_CALL", calls.get(0).getSourceApp());
        assertTrue(calls.get(0).getFileName().startsWith("5551234_"));
        assertTrue(calls.get(0).getTimestamp() > 0);
        // The note popup is started only after the call ends, so it is read from the queue after
        // the stop.
        Intent note = nextService(AddNoteService.class);
        assertEquals("5551234", note.getStringExtra("phoneNumber"));
    }

    @Test
    public void aCallFromANumberInTheNotRecordedListIsNotRecorded() throws Exception {
        com.zensalin.callrecorder.utils.CallRecordUtils.appendBlacklistEntry(app, "Bob", "5557777");
        PhoneCallReceiver receiver = new PhoneCallReceiver();
        // The call still goes through a full start and stop, so the empty table shows the number
        // was skipped, not that recording never ran.
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5557777"));
        Intent start = nextService(RecordService.class);
        ServiceController<RecordService> recorder = Robolectric.buildService(RecordService.class, start).create();
        recorder.withIntent(start).startCommand(0, 1);
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        recorder.withIntent(nextService(RecordService.class)).startCommand(0, 2);

        assertTrue(new RecordedCallTable(app).getActiveCalls(0, 10).isEmpty());
    }

    @Test
    public void aCallFromANumberWithANoteShowsTheLatestNote() {
        RecordedCall earlier = new RecordedCall();
        earlier.setStatus("active");
        earlier.setName("5559876");
        earlier.setNote("asked for the invoice");
        earlier.setFileName("5559876.amr");
        earlier.setTimestamp(1000);
        // A saved row with a note is what the ringing broadcast looks up by number.
        new RecordedCallTable(app).saveCall(earlier, true);

        new PhoneCallReceiver().onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5559876"));
        Intent show = nextService(ShowLatestNoteService.class);
        assertEquals("5559876", show.getStringExtra("phoneNumber"));
        ShowLatestNoteService service = Robolectric.buildService(ShowLatestNoteService.class, show).create()
                .startCommand(0, 1).get();

        android.view.WindowManager windows = (android.view.WindowManager) service.getSystemService(android.content.Context.WINDOW_SERVICE);
        // The popup is added straight to the WindowManager, so the test reads it from there and
        // expects exactly one view.
        List<android.view.View> shown = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews();
        assertEquals(1, shown.size());
        android.widget.TextView note = shown.get(0).findViewById(com.zensalin.automaticcallrecorder.R.id.noteView);
        assertEquals("asked for the invoice", note.getText().toString());
    }

    @Test
    public void inMp3ModeTheRecordingIsARealMp3File() throws Exception {
        // The speaker setting is turned on as well, so the test can check it is switched on while
        // recording and restored afterwards.
        app.getSharedPreferences("SettingsPref", 0).edit().putString("fileType", "mp3")
                .putBoolean("turnOnSpeaker", true).commit();
        android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        PhoneCallReceiver receiver = new PhoneCallReceiver();
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5554321"));
        Intent start = nextService(RecordService.class);
        ServiceController<RecordService> recorder = Robolectric.buildService(RecordService.class, start).create();
        recorder.withIntent(start).startCommand(0, 1);
        assertTrue(audio.isSpeakerphoneOn());
        // Half a second of recording gives the encoder some data to write before the stop.
        Thread.sleep(500);
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        recorder.withIntent(nextService(RecordService.class)).startCommand(0, 2);
        org.junit.Assert.assertFalse(audio.isSpeakerphoneOn());
        // Stopping turns the speaker off and puts the audio mode back to normal.
        assertEquals(android.media.AudioManager.MODE_NORMAL, audio.getMode());

        RecordedCall call = new RecordedCallTable(app).getActiveCalls(0, 10).get(0);
        assertTrue(call.getFileName().endsWith(".mp3"));
        byte[] mp3 = java.nio.file.Files.readAllBytes(new java.io.File(
                com.zensalin.callrecorder.common.RecordingStorage.getRecordedCallsPath(), call.getFileName()).toPath());
        assertTrue(mp3.length > 0);
        // A valid MP3 starts either with an ID3 tag or with a frame sync: eleven set bits, all of
        // the first byte and the top three bits (0xe0) of the second.
        boolean tagged = mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3';
        boolean frame = (mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0;
        assertTrue(tagged || frame);
    }

    @Test
    public void theNotePopupSavesTheNoteAReminderWithItsAlarmAndTheBlacklistEntry() {
        RecordedCall call = new RecordedCall();
        call.setStatus("active");
        call.setName("5551234");
        call.setFileName("5551234.amr");
        call.setTimestamp(1000);
        new RecordedCallTable(app).saveCall(call, true);

        // The popup is opened directly for a number that already has a saved row, so saving can
        // attach the note to it.
        Intent popup = new Intent(app, AddNoteService.class).putExtra("phoneNumber", "5551234")
                .putExtra("isAnswered", true);
        AddNoteService service = Robolectric.buildService(AddNoteService.class, popup).create().startCommand(0, 1).get();
        android.view.WindowManager windows = (android.view.WindowManager) service.getSystemService(android.content.Context.WINDOW_SERVICE);
        android.view.View view = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews().get(0);

        ((android.widget.EditText) view.findViewById(com.zensalin.automaticcallrecorder.R.id.noteView)).setText("call back");
        // Clicking remind comes first, since the date and time fields below belong to the
        // reminder.
        view.findViewById(com.zensalin.automaticcallrecorder.R.id.remindView).performClick();
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
        setText(view, com.zensalin.automaticcallrecorder.R.id.dayView, tomorrow.get(java.util.Calendar.DAY_OF_MONTH));
        // Calendar months run from 0, so January is written as 1 in the field.
        setText(view, com.zensalin.automaticcallrecorder.R.id.monthView, tomorrow.get(java.util.Calendar.MONTH) + 1);
        setText(view, com.zensalin.automaticcallrecorder.R.id.yearView, tomorrow.get(java.util.Calendar.YEAR));
        setText(view, com.zensalin.automaticcallrecorder.R.id.hourView, 10);
        setText(view, com.zensalin.automaticcallrecorder.R.id.minuteView, 30);
        ((android.widget.CheckBox) view.findViewById(com.zensalin.automaticcallrecorder.R.id.recordNumberView)).setChecked(true);
        view.findViewById(com.zensalin.automaticcallrecorder.R.id.saveButton).performClick();

        assertEquals("call back", new RecordedCallTable(app).findByPhoneNumber("5551234").getNote());
        java.util.List<com.zensalin.callrecorder.model.CallSummary> reminders =
                new com.zensalin.callrecorder.data.calls.CallDatabase(app).getUpcomingEvents(0, 10);
        assertEquals(1, reminders.size());
        assertEquals("call back", reminders.get(0).getRemindMessage());
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        // The reminder's saved event time is the time the alarm was set for.
        assertEquals(reminders.get(0).getEventTime(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        assertTrue(com.zensalin.callrecorder.utils.CallRecordUtils.isBlacklisted(
                com.zensalin.callrecorder.utils.CallRecordUtils.readBlacklist(app), "5551234"));
    }

    @Test
    public void theShakeListenersLeaveWithTheirRecordingServices() {
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        // Without an accelerometer neither service would have a sensor to register a shake
        // listener on.
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        app.getSharedPreferences("SettingsPref", 0).edit().putBoolean("shakeToRecord", true).commit();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(com.zensalin.automaticcallrecorder.R.string.pref_stop_on_shake), true).commit();

        ServiceController<RecordService> recorder = Robolectric.buildService(RecordService.class).create();
        ServiceController<StableScreenRecorderService> screen = Robolectric.buildService(StableScreenRecorderService.class).create();
        // One listener per service, both enabled by the two shake settings above.
        assertEquals(2, shadowOf(sensors).getListeners().size());
        recorder.destroy();
        screen.destroy();
        // Destroying each service must unregister its own listener, leaving none behind.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    /**
     * The value is written as a decimal string, as a user would type it.
     */
    private static void setText(android.view.View root, int id, int value) {
        ((android.widget.EditText) root.findViewById(id)).setText(String.valueOf(value));
    }
}
