package com.zensalin.callrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.zensalin.callrecorder.service.ReminderService;

/**
 * Fires when a reminder's alarm goes off and hands its event_id and event_time on to
 * ReminderService, which rings and shows the reminder.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, ReminderService.class);
        service.putExtra("event_id", intent.getLongExtra("event_id", -1));
        service.putExtra("event_time", intent.getLongExtra("event_time", -1));
        ContextCompat.startForegroundService(context, service);
    }
}
