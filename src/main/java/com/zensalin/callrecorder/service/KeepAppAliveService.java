/*
 * Runs as a foreground service behind a non-clearable, ongoing notification that opens
 * SplashActivity, which keeps the app's process at foreground priority. onCreate calls
 * enterForeground, which builds the notification, creating its channel on Android O and later, and
 * calls startForeground once, guarded by isForeground.
 */
package com.zensalin.callrecorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.SplashActivity;
import com.zensalin.callrecorder.common.Logger;

public class KeepAppAliveService extends Service {
    private static final String TAG = KeepAppAliveService.class.getSimpleName();
    private boolean isForeground = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // start in foreground mode
        enterForeground();
    }

    /**
     * On O and later the shared default channel is created here, with a title from resources,
     * because a notification posted to a missing channel is not shown.
     */
    private Notification buildNotification() {
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, 0);

        String channelId = getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), channelId);
        builder.setContentTitle(getString(R.string.ncr));
        builder.setContentText(getString(R.string.enabled));
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentIntent(pendingIntent);
        // setOngoing marks it as an ongoing event; VISIBILITY_SECRET keeps it off the lock screen.
        builder.setOngoing(true);
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        channelId,
                        getString(R.string.show_notification_title),
                        importance);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        Notification notification = builder.build();

        // Assigned rather than OR-ed, so the ongoing bit from the builder is replaced and only
        // FLAG_NO_CLEAR remains.
        notification.flags = Notification.FLAG_NO_CLEAR;

        return notification;
    }

    private void enterForeground() {
        Logger.info(TAG, "startService");
        try {
            // The guard keeps startForeground to one call per instance; an exception is printed
            // and leaves isForeground false.
            if (!isForeground) {
                // start in foreground mode
                startForeground(
                        1222,
                        buildNotification());

                isForeground = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
