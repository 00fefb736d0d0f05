/*
 * Shows a draggable overlay with the note from the most recent recorded call with the given phone
 * number that has a note. onCreate puts the service in the foreground with its own notification.
 * onStartCommand builds the overlay once from the phoneNumber extra. It stops the service instead
 * when the number is empty, when the note screen is hidden in settings or for that caller, or when
 * no call with a note exists. The overlay's position is read from settings and saved back after a
 * drag. The close button and a failed addView stop the service, and onDestroy removes an attached
 * overlay.
 */
package com.zensalin.callrecorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.MainActivity;
import com.zensalin.callrecorder.common.Logger;
import com.zensalin.callrecorder.data.calls.CallRecordRepository;
import com.zensalin.callrecorder.data.calls.RecordedCallTable;
import com.zensalin.callrecorder.ui.SettingsFragment;
import com.zensalin.callrecorder.model.CallFlags;
import com.zensalin.callrecorder.model.RecordedCall;
import com.zensalin.callrecorder.utils.DateUtils;

import java.util.Date;

public class ShowLatestNoteService extends Service {
    private static final String TAG = "ShowLatestNoteService";
    /**
     * Keeps startForegroundNote from posting a second time; cleared when the note is stopped or
     * destroyed.
     */
    private boolean foregroundStarted = false;

    /**
     * The overlay root. Once it is non-null the overlay has been built, and later starts leave it
     * as it is.
     */
    private ViewGroup rootView;
    private TextView noteView, timeView;
    /**
     * Assigned only just before the overlay is added; onDestroy checks it before removing the
     * view.
     */
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    /**
     * Posts a notification with id 2710 that opens MainActivity, and puts the service in the
     * foreground. Failures are printed and leave the flag false.
     */
    private void startForegroundNote() {
        if (!foregroundStarted) {
            Logger.debug(TAG, "startService");

            try {
                Intent notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, 0);
                String channelId = getString(R.string.default_notification_channel_id);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext(), channelId);
                notificationBuilder.setContentTitle(getString(R.string.ncr));
                notificationBuilder.setContentText(getString(R.string.note));
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setContentIntent(pendingIntent);

                NotificationManager nm = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && null != nm) {
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.note), NotificationManager.IMPORTANCE_DEFAULT);
                    nm.createNotificationChannel(notificationChannel);
                }

                Notification notification = notificationBuilder.build();
                // Replaces the builder's flags, auto-cancel included, with FLAG_NO_CLEAR.
                notification.flags = Notification.FLAG_NO_CLEAR;
                startForeground(2710, notification);
                foregroundStarted = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * stopSelf leads to onDestroy, which removes the overlay if it is attached.
     */
    private void stopNote() {
        Logger.debug(TAG, "stopService");
        stopForeground(true);
        foregroundStarted = false;
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service enters the foreground here, before onStartCommand runs, even for starts that
        // end up showing nothing.
        startForegroundNote();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
        foregroundStarted = false;
        // The overlay is removed only when it is attached, since a view that was never added has
        // no parent.
        if (windowManager != null && rootView != null && rootView.getParent() != null) {
            windowManager.removeView(rootView);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The overlay is built only once. While rootView is set, new intents change nothing, even
        // for another number.
        if (rootView == null && intent != null) {
            String number = intent.getStringExtra("phoneNumber");
            CallFlags callerSettings = new CallRecordRepository(this).getByPhoneNumber(number);
            // With no number, the note hidden in settings or for this number, or no call with a
            // note, the service stops itself at once.
            if (number != null && number.length() > 0 && !SettingsFragment.isHideLatestNote(this)
                    && (callerSettings == null || !callerSettings.isHideInfoScreen())) {
                RecordedCallTable callTable = new RecordedCallTable(this);
                RecordedCall recordedCall = callTable.findLatestWithNote(number);
                if (recordedCall != null) {
                    // Inflated without a parent, because the window manager attaches it.
                    rootView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.latest_note, null, false);
                    noteView = rootView.findViewById(R.id.noteView);
                    timeView = rootView.findViewById(R.id.timeView);
                    rootView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            stopNote();
                        }
                    });
                    // From Android O, apps must use TYPE_APPLICATION_OVERLAY for such windows;
                    // older versions use TYPE_SYSTEM_ERROR.
                    int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                    // Full width and content height. The window is not focusable and not
                    // touch-modal, so keys go to the app below and touches outside the note pass
                    // through. It also shows over the lock screen.
                    layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, flag, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, PixelFormat.TRANSLUCENT);
                    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    // The saved position is an offset from the top-left corner, which is where the
                    // TOP|LEFT gravity measures from.
                    int[] position = SettingsFragment.getNoteViewPosition(this);
                    layoutParams.x = position[0];
                    layoutParams.y = position[1];
                    // Drags the overlay by adding the finger's raw movement to the offset it had
                    // at touch down. With x at 100 and a raw x of 500 at touch down, a move to 560
                    // puts x at 160. Lifting the finger saves the position for the next time the
                    // note is shown.
                    rootView.setOnTouchListener(new View.OnTouchListener() {

                        private int downX, downY;
                        private float downRawX, downRawY;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    downX = layoutParams.x;
                                    downY = layoutParams.y;
                                    downRawX = event.getRawX();
                                    downRawY = event.getRawY();
                                    return true;
                                case MotionEvent.ACTION_MOVE:
                                    layoutParams.x = downX + (int) (event.getRawX() - downRawX);
                                    layoutParams.y = downY + (int) (event.getRawY() - downRawY);
                                    try {
                                        windowManager.updateViewLayout(rootView, layoutParams);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    return true;
                                case MotionEvent.ACTION_UP:
                                    SettingsFragment.setNoteViewPosition(ShowLatestNoteService.this, layoutParams.x, layoutParams.y);
                                    return true;
                            }

                            return false;
                        }
                    });
                    noteView.setText(recordedCall.getNote());
                    try {
                        // If formatting the date fails, the time view stays as inflated and the
                        // note is still shown.
                        timeView.setText(DateUtils.formatDateTime(new Date(recordedCall.getTime())));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        // Removes the view first if it is already attached, because adding a view
                        // that is already attached throws.
                        if (windowManager != null && rootView != null && rootView.getParent() != null) {
                            windowManager.removeView(rootView);
                        }
                        if (rootView != null) {
                            windowManager.addView(rootView, layoutParams);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Without the overlay there is nothing to show, and a later start builds
                        // the view again.
                        rootView = null;
                        stopNote();
                    }

                } else {
                    stopNote();
                }
            } else {
                stopNote();
            }
        }
        // If the process is killed, the last intent is delivered again, and the new instance,
        // whose rootView is null, builds the overlay anew.
        return Service.START_REDELIVER_INTENT;
    }
}
