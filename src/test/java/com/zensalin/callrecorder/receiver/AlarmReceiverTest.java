/*
 * Checks that AlarmReceiver turns an alarm for a saved event into a started ReminderService, which
 * then shows a foreground notification with id 100, and that the service stops itself when
 * restarted with a null Intent.
 */
package com.zensalin.callrecorder.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zensalin.callrecorder.data.calls.CallDatabase;
import com.zensalin.callrecorder.database.DatabaseHelper;
import com.zensalin.callrecorder.model.CallSummary;
import com.zensalin.callrecorder.service.ReminderService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Closing the singleton keeps the next test from reusing this test's open database.
     */
    @After
    public void closeDatabase() {
        DatabaseHelper.getInstance(app).close();
    }

    @Test
    public void anAlarmRingsTheReminderOfItsEvent() {
        CallSummary event = new CallSummary();
        event.setPhoneNumber("5551234");
        event.setName("Alice");
        event.setStatus("active");
        event.setNote("ask about the offer");
        event.setEventTime(5000);
        // The id returned by save is what the alarm carries as event_id, so the receiver can find
        // this event again.
        long id = new CallDatabase(app).save(event);

        Intent alarm = new Intent(app, AlarmReceiver.class);
        alarm.putExtra("event_id", id);
        alarm.putExtra("event_time", 5000L);
        // The receiver is called directly; the test then reads the service it started from the
        // application's started-service queue.
        new AlarmReceiver().onReceive(app, alarm);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ReminderService.class.getName(), started.getComponent().getClassName());
        // The started Intent is run through a real service create and start, so the notification
        // check covers the service's own handling of it.
        ReminderService service = Robolectric.buildService(ReminderService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void aRestartWithNoIntentStopsTheReminderService() {
        ReminderService service = Robolectric.buildService(ReminderService.class).create().get();
        // A null Intent is what the system passes on a sticky restart; the service must stop
        // itself instead of failing on missing extras.
        service.onStartCommand(null, 0, 1);
        org.junit.Assert.assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
