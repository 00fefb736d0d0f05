/*
 * Rings the default alarm sound and shows a foreground notification for a saved call reminder,
 * then handles the two actions that notification sends back to this same service. A plain start
 * carrying event_id and event_time loads the reminder, posts the notification and plays the
 * ringtone, and keeps the service alive. Tapping the notification sends the "call" action, which
 * silences the ringtone and dials the stored number. The done button sends "delete_notification",
 * which only silences it. Both actions end by removing the foreground notification and stopping
 * the service, and the ringtone field is the state carried between these starts.
 */
package com.zensalin.callrecorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.data.calls.CallDatabase;
import com.zensalin.callrecorder.model.CallSummary;

public class ReminderService extends Service {
    /**
     * The ringtone now playing, kept so that a call action, a done action or a newer reminder can
     * stop it.
     */
    private Ringtone ringtone;
    /**
     * Set once the foreground notification is posted. While it is set, later reminders still ring
     * but the first reminder's notification stays in place. stopForeground clears it.
     */
    private boolean startedForeground = false;

    /**
     * Builds the reminder notification from the summary. The title is the contact name, or empty
     * when the name is null, with " - " and the number appended only when a reminder message
     * exists. The body is that message, or the number when there is none. For name "Ann", number
     * "555" and message "Call back", this gives the title "Ann - 555" and the body "Call back";
     * with no message it gives "Ann" and "555".
     */
    private Notification buildNotification(CallSummary callSummary, boolean expandable) {
        Intent callIntent = new Intent(this, ReminderService.class);
        callIntent.setAction("call");
        callIntent.putExtra("phone_number", callSummary.getPhoneNumber());
        callIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 with FLAG_UPDATE_CURRENT means a matching pending intent that already
        // exists gets its phone_number extra replaced, so a tap dials the latest reminder's
        // number.
        PendingIntent pendingIntent = PendingIntent.getService(getBaseContext(), 0, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intent = new Intent(this, ReminderService.class);
        intent.setAction("delete_notification");
        intent.putExtra("phone_number", callSummary.getPhoneNumber());
        String title = callSummary.getName() != null ? callSummary.getName() : "";
        String remindMsg = null;
        if (callSummary.getRemindMessage() != null && callSummary.getRemindMessage().length() > 0) {
            remindMsg = callSummary.getRemindMessage();
            if (callSummary.getPhoneNumber() != null && callSummary.getPhoneNumber().length() > 0) {
                title = title.concat(" - ").concat(callSummary.getPhoneNumber());
            }
        } else {
            remindMsg = callSummary.getPhoneNumber();
        }
        // Two RemoteViews of the same layout, one for the collapsed view and one for the expanded
        // view; each gets the same click target and texts below.
        RemoteViews bigContentViews = new RemoteViews(getPackageName(), R.layout.notification_reminder);
        RemoteViews contentViews = new RemoteViews(getPackageName(), R.layout.notification_reminder);
        // The done intent has its own request code and also uses FLAG_UPDATE_CURRENT, so its
        // phone_number extra is refreshed the same way.
        PendingIntent doneIntent = PendingIntent.getService(this, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        bigContentViews.setOnClickPendingIntent(R.id.doneButton, doneIntent);
        contentViews.setOnClickPendingIntent(R.id.doneButton, doneIntent);
        bigContentViews.setTextViewText(R.id.titleView, title);
        contentViews.setTextViewText(R.id.titleView, title);
        bigContentViews.setTextViewText(R.id.contentView, remindMsg);
        contentViews.setTextViewText(R.id.contentView, remindMsg);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notification_controller_service");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setAutoCancel(true);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        builder.setCustomBigContentView(bigContentViews);
        builder.setCustomContentView(contentViews);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setOnlyAlertOnce(true);
        builder.setWhen(System.currentTimeMillis());
        // From Android O a notification needs a channel. The id created here matches the one given
        // to the builder, and creating it again on later reminders leaves the existing channel
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("notification_controller_service", "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_LOW);
            builder.setChannelId("notification_controller_service");
            notificationManager.createNotificationChannel(channel);
        }
        Notification notification = builder.build();
        // The views and the tap intent are also set directly on the built notification, which
        // overrides what the builder produced. contentIntent makes a tap on the body send the call
        // action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            notification.bigContentView = bigContentViews;
        notification.contentView = contentViews;
        notification.defaults |= 0x20;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.contentIntent = pendingIntent;
        return notification;
    }


    /**
     * Posts the notification under id 100 only the first time; the flag stops a second reminder
     * from restarting the foreground state.
     */
    private void startForeground(CallSummary item) {
        if (!startedForeground) {
            startForeground(100, buildNotification(item, false));
            startedForeground = true;
        }
    }

    /**
     * Removes the notification and clears the flag so the next reminder posts a fresh one, then
     * stops the service.
     */
    private void stopForeground() {
        stopForeground(true);
        startedForeground = false;
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart after the process was killed brings no intent and no reminder to ring.
        if (intent == null) {
            stopSelf();
            return Service.START_STICKY;
        }
        String action = intent.getAction();
        // Only the reminder branch clears this, so both notification actions fall through to
        // stopForeground at the end.
        boolean needToStop = true;
        if (action != null && action.equalsIgnoreCase("call")) {
            if (ringtone != null) {
                try {
                    ringtone.stop();
                    // Cleared so that the done action or a later reminder does not stop this
                    // ringtone a second time.
                    ringtone = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Cancels the notification with id 1223. The foreground notification itself is removed
            // by stopForeground at the end.
            notificationManager.cancel(1223);
            String phoneNumber = intent.getStringExtra("phone_number");
            if (phoneNumber != null && phoneNumber.length() > 0) {
                try {
                    // ACTION_CALL dials without asking the user and needs the call permission.
                    // Without that permission a SecurityException is thrown and only printed, and
                    // the service still stops.
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri uri = Uri.parse("tel:" + phoneNumber);
                    callIntent.setData(uri);
                    startActivity(callIntent);

                } catch (SecurityException se) {
                    se.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else if (action != null && action.equalsIgnoreCase("delete_notification")) {
            try {
                if (ringtone != null) {
                    ringtone.stop();
                } else {
                    // When no ringtone is held, as in a fresh instance of the service, it fetches
                    // the default alarm ringtone and calls stop on that new object.
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    ringtone = RingtoneManager.getRingtone(this, notification);
                    ringtone.stop();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            needToStop = false;
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Missing extras read as 0.
                long id = bundle.getLong("event_id");
                long t = bundle.getLong("event_time");
                CallSummary item = new CallDatabase(this).getById(id);
                // The reminder fires only when the stored record still has the event time this
                // start was scheduled with. A missing record or a different time does nothing, and
                // the service keeps running because needToStop is already false.
                if (item != null && item.getEventTime() == t) {
                    startForeground(item);
                    try {
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                        Ringtone ringtone = RingtoneManager.getRingtone(this, notification);
                        // A reminder that is still ringing is silenced before the next one rings.
                        if (this.ringtone != null) {
                            this.ringtone.stop();
                        }
                        this.ringtone = ringtone;
                        ringtone.play();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        if (needToStop) {
            stopForeground();
        }

        // START_STICKY makes the system restart a killed service with a null intent, which the
        // check at the top handles.
        return Service.START_STICKY;
    }
}
