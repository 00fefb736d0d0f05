/*
 * Shared base for services that record the screen during a video call; subclasses supply the
 * actual start, stop, pause and resume. onStartCommand turns the ACTION_START, ACTION_STOP,
 * ACTION_PAUSE, ACTION_RESUME and ACTION_QUERY_STATUS intents into those calls and tracks in
 * startedRecorder whether recording is running. It answers with an ACTION_QUERY_STATUS_RESULT
 * broadcast: 1 after a start or a query, 2 for stop, 3 for pause and 4 for resume. ACTION_START
 * stores the VideoCallRecord that applyVideoSettings names the file after and that
 * showRecordedVideo saves, so both must run after it. onCreate loads the preferences these helpers
 * read and, when the setting is on, registers a shake detector whose shake stops recording.
 */
package com.zensalin.callrecorder.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationCompat;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.MainActivity;
import com.zensalin.callrecorder.common.Logger;
import com.zensalin.callrecorder.data.calls.VideoCallTable;
import com.zensalin.callrecorder.model.VideoCallRecord;
import com.zensalin.callrecorder.utils.CallRecordUtils;
import com.zensalin.callrecorder.utils.ShakeDetector;

import java.io.File;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class ScreenRecorderService extends Service implements ShakeDetector.ShakeListener {

    public static final String ACTION_START = "com.zensalin.screenrecorder.service.ScreenRecorderService.ACTION_START";
    public static final String ACTION_STOP = "com.zensalin.screenrecorder.service.ScreenRecorderService.ACTION_STOP";
    public static final String ACTION_PAUSE = "com.zensalin.screenrecorder.service.ScreenRecorderService.ACTION_PAUSE";
    public static final String ACTION_RESUME = "com.zensalin.screenrecorder.service.ScreenRecorderService.ACTION_RESUME";
    public static final String ACTION_QUERY_STATUS = "com.zensalin.screenrecorder.service.ScreenRecorderService.ACTION_QUERY_STATUS";
    public static final String ACTION_QUERY_STATUS_RESULT = "com.zensalin.screenrecorder.service.ScreenRecorderService.ACTION_QUERY_STATUS_RESULT";
    public static final String EXTRA_QUERY_RESULT_RECORDING = "com.zensalin.screenrecorder.service.ScreenRecorderService.EXTRA_QUERY_RESULT_RECORDING";
    private static final String TAG = "ScreenRecorderService";

    /**
     * The default shared preferences, set in onCreate. applyVideoSettings and showRecordedVideo
     * read them, so neither may run before onCreate.
     */
    protected SharedPreferences preferences;
    /**
     * These output settings are filled in by applyVideoSettings for subclasses to read when they
     * start recording.
     */
    protected int videoWidth;
    protected int videoHeight;
    protected int densityDpi;
    protected String outputPath;
    protected int frameRate;
    protected int bitRate;
    /**
     * True from a handled ACTION_START until a stop or a shake. A second ACTION_START while it is
     * set is ignored, and ACTION_STOP does nothing while it is clear.
     */
    private boolean startedRecorder = false;
    /**
     * Keeps startForegroundNotification from posting twice; stopService resets it.
     */
    private boolean foregroundStarted = false;

    protected MediaProjectionManager projectionManager;
    /**
     * Call details from the ACTION_START intent, possibly null. The start time is stamped on it
     * there, and showRecordedVideo saves it.
     */
    private VideoCallRecord videoRecord;
    private ShakeDetector shakeDetector;

    /**
     * Posts a minimum-priority notification with id 1711 that opens MainActivity, and puts the
     * service in the foreground. Any exception is printed and leaves foregroundStarted false, so a
     * later call tries again.
     */
    private void startForegroundNotification() {
        try {
            if (!foregroundStarted) {
                Logger.debug(TAG, "startService");
                Intent notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, 0);
                String channelId = getString(R.string.default_notification_channel_id);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext(), channelId);
                notificationBuilder.setContentTitle(getString(R.string.record_video_call_title));
                notificationBuilder.setContentText(getString(R.string.record_video_call_desc));
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setContentIntent(pendingIntent);
                // PRIORITY_MIN only applies before Android O; from O on, the channel importance
                // takes its place.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                    notificationBuilder.setPriority(Notification.PRIORITY_MIN);

                NotificationManager nm = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && null != nm) {
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
                    nm.createNotificationChannel(notificationChannel);
                }

                Notification notification = notificationBuilder.build();
                // Assigning the field replaces every flag the builder set, auto-cancel included,
                // with FLAG_NO_CLEAR, so the notification cannot be swiped away.
                notification.flags = Notification.FLAG_NO_CLEAR;
                startForeground(1711, notification);
                foregroundStarted = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the notification, resets the foreground flag and stops the service. Callers clear
     * startedRecorder themselves.
     */
    private void stopService() {
        Logger.debug(TAG, "stopService");
        stopForeground(true);
        foregroundStarted = false;
        stopSelf();
    }

    /**
     * A shake stops the recording as ACTION_STOP does, so the service is ready for the next call.
     */
    @Override
    public void onShake() {
        stopRecording();
        sendStatusBroadcast(2);
        startedRecorder = false;
        stopService();
    }

    protected void onRecordingStateChanged(boolean isRecording) {
    }

    /**
     * Derives the video size, density, frame rate, bit rate and output path. A pref_resolution
     * value "WxH" is used as given. A 1 in either part means the screen size with its sides
     * swapped. The default 0x0 picks a preset by the shorter screen side: 1280x720 from 720 up,
     * 640x480 from 480, 480x360 from 360, and 360x240 below that. A value that fails to parse
     * leaves 1280x720.
     */
    protected void applyVideoSettings() {
        // Check resolution
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        float finalWidth = 1280.0f;
        float finalHeight = 720.0f;
        float finalScale;
        try {
            String resolution = preferences.getString(ScreenRecorderService.this.getString(R.string.pref_resolution), "0x0");
            String[] tmp = resolution.split("x");
            if (tmp != null && tmp.length == 2) {
                float tmpHeight = Float.parseFloat(tmp[1]);
                float tmpWidth = Float.parseFloat(tmp[0]);

                if (tmpHeight != 0 && tmpWidth != 0) {
                    if (tmpHeight != 1 && tmpWidth != 1) {
                        finalWidth = tmpWidth;
                        finalHeight = tmpHeight;
                    } else {
                        finalWidth = height;
                        finalHeight = width;
                    }
                } else {
                    float max = Math.min(width, height);
                    if (max >= 720) {
                        finalWidth = 1280.0f;
                        finalHeight = 720.0f;
                    } else if (max >= 480) {
                        finalWidth = 640.0f;
                        finalHeight = 480.0f;
                    } else if (max >= 360) {
                        finalWidth = 480.0f;
                        finalHeight = 360.0f;
                    } else {
                        finalWidth = 360.0f;
                        finalHeight = 240.0f;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Both screen sides are divided by the larger of the two side ratios, so the result fits
        // inside the target box with the aspect ratio kept. For a 1080x2340 portrait screen and
        // the 1280x720 preset, scale = max(1080/720, 2340/1280) = 1.828125, which gives 590x1280.
        if (width > height) {
            finalScale = Math.max(width / finalWidth, height / finalHeight);
        } else {
            finalScale = Math.max(width / finalHeight, height / finalWidth);
        }

        width = (int) (width / finalScale);
        height = (int) (height / finalScale);

        int orientation = 0;
        try {
            orientation = Integer.parseInt(preferences.getString(ScreenRecorderService.this.getString(R.string.pref_orientation), "0"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Orientation 1 swaps the sides when the result is taller than wide, and 2 swaps them when
        // it is wider than tall. Any other value keeps them, and a failed parse leaves 0.
        if (orientation == 1 && width < height) {
            videoWidth = height;
            videoHeight = width;
        } else if (orientation == 2 && width > height) {
            videoWidth = height;
            videoHeight = width;
        } else {
            videoWidth = width;
            videoHeight = height;
        }

        densityDpi = metrics.densityDpi;

        // The frame rate defaults to 30. A bitrate setting below 1, as with the default 0, becomes
        // frameRate x 0.25 x width x height; for example, 30 x 0.25 x 590 x 1280 = 5,664,000.
        frameRate = Integer.parseInt(preferences.getString(ScreenRecorderService.this.getString(R.string.pref_frame_rate), "30"));
        int bitrate = Integer.parseInt(preferences.getString(ScreenRecorderService.this.getString(R.string.pref_bitrate), "0"));
        if (bitrate < 1)
            bitrate = (int) (frameRate * .25f * width * height);

        bitRate = bitrate;

        // When a record exists, the file is created from the record's source and its name is
        // written back into the record that showRecordedVideo later saves.
        File file;
        if (videoRecord != null) {
            file = CallRecordUtils.createVideoFile(videoRecord.getSource());
            videoRecord.setFileName(file.getName());
        } else {
            file = CallRecordUtils.createVideoFile(null);
        }

        outputPath = file.getAbsolutePath();
    }

    protected abstract void pauseRecording();

    protected abstract void resumeRecording();

    /**
     * Finishes the record from ACTION_START. The duration is now minus the stored start time, and
     * the record is saved. When the save returns an id above 0 and the hide-popup setting is off,
     * AddVideoNoteService is started with the record. Nothing happens when no record was passed.
     */
    protected void showRecordedVideo() {

        if (videoRecord != null) {
            Logger.info(TAG, "showRecordedVideo, name=" + videoRecord.getNumber() + ", type=" + videoRecord.getType() + ", source=" + videoRecord.getSource());
            videoRecord.setDuration(System.currentTimeMillis() - videoRecord.getStartTime());
            VideoCallTable videoCallTable = new VideoCallTable(this);
            long videoCallId = videoCallTable.saveRecord(videoRecord);
            if (videoCallId > 0) {
                if (!preferences.getBoolean(getString(R.string.pref_hide_voip_note_popup), false)) {
                    Intent intent = new Intent(this, AddVideoNoteService.class);
                    intent.putExtra("video_call", videoRecord);
                    this.startService(intent);
                }
            }

        }
    }

    protected abstract void startRecording(Intent intent);

    protected abstract void stopRecording();

    protected void sendStatusBroadcast(int status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_QUERY_STATUS_RESULT);
        intent.putExtra(EXTRA_QUERY_RESULT_RECORDING, status);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(TAG, "onCreate:");
        // Loaded first, because the shake setting below and every later helper read from it.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The projection manager is obtained only from Lollipop on, where MediaProjection exists;
        // below that it stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
        // The detector is registered only when stop-on-shake is on at creation time. Changing the
        // setting later takes effect only when the service is created again.
        if (preferences.getBoolean(getString(R.string.pref_stop_on_shake), false)) {
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            ShakeDetector detector = new ShakeDetector(this);
            detector.setThreshold(13);
            detector.register(sensorManager);
            shakeDetector = detector;
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the detector so that a shake after destruction no longer reaches onShake.
        if (shakeDetector != null) {
            ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(shakeDetector);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with no intent goes to the default handling, and no action is taken.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            Logger.info(TAG, "onStartCommand, ACTION_START, mStartedRecorder=" + startedRecorder);
            // A repeated start while recording is ignored and sends no status broadcast.
            if (startedRecorder) {
                return START_REDELIVER_INTENT;
            }

            videoRecord = intent.getParcelableExtra("video_call");
            if (videoRecord != null) {
                // showRecordedVideo derives the duration from this start time.
                videoRecord.setStartTime(System.currentTimeMillis());
            }
            // The service goes into the foreground before the subclass starts recording, and the
            // flag is set only after startRecording returns.
            startForegroundNotification();
            startRecording(intent);
            startedRecorder = true;
        } else if (ACTION_STOP.equals(action)) {
            Logger.info(TAG, "onStartCommand, ACTION_STOP, mStartedRecorder=" + startedRecorder);
            if (startedRecorder) {
                // The stop intent may carry a record of its own. Its number is copied only when
                // the stored record has none, so a number that is known only when the call ends
                // still reaches the saved record.
                VideoCallRecord newVideoRecord = intent.getParcelableExtra("video_call");
                if (newVideoRecord != null && newVideoRecord.getNumber() != null && newVideoRecord.getNumber().length() > 0) {
                    if (videoRecord != null) {
                        if (videoRecord.getNumber() == null || videoRecord.getNumber().length() < 1) {
                            videoRecord.setNumber(newVideoRecord.getNumber());
                        }
                    }
                }
                stopRecording();
                sendStatusBroadcast(2);
                startedRecorder = false;
                stopService();
            }
            // Returned whether or not recording was running; a stop while idle sends no broadcast.
            return START_REDELIVER_INTENT;
        } else if (ACTION_QUERY_STATUS.equals(action)) {
            // Only the status broadcast below is sent
        } else if (ACTION_PAUSE.equals(action)) {
            pauseRecording();
            sendStatusBroadcast(3);
            return START_REDELIVER_INTENT;
        } else {
            if (ACTION_RESUME.equals(action)) {
                resumeRecording();
                sendStatusBroadcast(4);
            }
            return START_REDELIVER_INTENT;
        }

        // Only a handled ACTION_START and ACTION_QUERY_STATUS reach this line, so both report
        // status 1.
        sendStatusBroadcast(1);
        return START_REDELIVER_INTENT;
    }
}
