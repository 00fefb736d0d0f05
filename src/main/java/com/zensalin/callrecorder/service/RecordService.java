/*
 * Records phone calls inside a foreground service, driven by intents whose "commandType" extra is
 * 2 to start recording, 3 to save and stop, and 4 to only look up the caller's name. Starting a
 * call builds a RecordedCall and picks one of three paths: leave recording to another app and copy
 * its file at the end, record MP3 through RecorderSourceSelector, or record through MediaRecorder
 * while trying several audio sources. The MP3 and MediaRecorder paths each fall back to the other.
 * saveAndStopRecording completes the RecordedCall, stores it through RecordedCallTable, releases
 * the recorders and restores audio settings, and after a successful save it either starts
 * AddNoteService or requests a Drive sync and stops. The fields recording, recordedCall,
 * mediaRecorder, mp3Recorder and phoneNumber carry state from the start command to the end
 * command, and a shake can also start recording.
 */
package com.zensalin.callrecorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.CallRecorderApp;
import com.zensalin.callrecorder.MainActivity;
import com.zensalin.callrecorder.cloud.drive.DriveHelper;
import com.zensalin.callrecorder.common.Logger;
import com.zensalin.callrecorder.common.ProVersionChecker;
import com.zensalin.callrecorder.common.RecordingStorage;
import com.zensalin.callrecorder.data.calls.RecordedCallTable;
import com.zensalin.callrecorder.model.RecordedCall;
import com.zensalin.callrecorder.receiver.PhoneCallReceiver;
import com.zensalin.callrecorder.ui.SettingsFragment;
import com.zensalin.callrecorder.utils.CallRecordUtils;
import com.zensalin.callrecorder.utils.ContactUtils;
import com.zensalin.callrecorder.utils.PhoneNumberOcr;
import com.zensalin.callrecorder.utils.ShakeDetector;
import com.zensalin.callrecorder.utils.VietnameseTextUtils;
import com.zensalin.sound.RecorderSourceSelector;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class RecordService extends Service implements ShakeDetector.ShakeListener {
    /**
     * Action set on the notification's close button; onStartCommand compares it case-insensitively
     * and shuts the service down when it matches.
     */
    private static final String ACTION_CLEAR_NOTIFICATION = "action_clear_notification";

    /**
     * Non-null only while the MediaRecorder path holds a recorder; saveAndStopRecording treats
     * null as nothing to release and goes straight to the note step.
     */
    private MediaRecorder mediaRecorder = null;
    private ShakeDetector shakeDetector = null;
    private RecorderSourceSelector mp3Recorder;
    private String phoneNumber = null;
    /**
     * recording keeps the start command and onShake from starting a second recorder for the same
     * call; foregroundStarted keeps the notification from being posted twice.
     */
    private boolean recording = false, foregroundStarted = false;
    /**
     * speakerphoneOverridden becomes true only after enableCallAudioMode succeeds, so audio is
     * reset at the end only when this service changed it.
     */
    private boolean outgoingCall = false, speakerphoneOverridden = false;
    /**
     * Last MediaRecorder source that started, or -1 once every source has failed.
     */
    private int audioSource = -1;
    /**
     * Created when recording starts, completed and saved at the end, then set back to null so a
     * repeated end command saves nothing.
     */
    private RecordedCall recordedCall;
    private Handler handler = new Handler();

    /**
     * stop and release are wrapped separately, so release still runs when stop throws on a
     * recorder that never started.
     */
    private void releaseRecorder(MediaRecorder mediaRecorder){
        if(mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            try {
                mediaRecorder.release();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs only if a pending request exists, no contact name has been resolved yet and the device
     * runs API 21 or later; otherwise the listener is never called.
     */
    private void startNameLookup(PhoneNumberOcr.NumberListener numberListener) {
        if(CallRecorderApp.getInstance().getPendingRequest() != null && TextUtils.isEmpty(CallRecorderApp.getInstance().resolveContactName()) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            PhoneNumberOcr phoneNumberOcr = new PhoneNumberOcr(this, CallRecorderApp.getInstance().getPendingRequest(), numberListener);
            phoneNumberOcr.start(700);
        }
    }

    /**
     * Keeps files modified strictly within 30 seconds before the start and 30 seconds after the
     * end, then returns the newest one. Example: start 100000 ms and end 160000 ms accept
     * lastModified values between 70000 and 190000, exclusive. Returns null when the folder can't
     * be listed or nothing matches.
     */
    private File findLatestRecording(File dir, long startTime, long endTime) {
        File[] recFiles = dir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return ((startTime - 30000) < file.lastModified() && file.lastModified() < (endTime + 30000));
            }
        });
        File recFile = null;
        if (recFiles != null && recFiles.length > 0) {
            // newest file first
            Arrays.sort(recFiles, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    if (lhs.lastModified() > rhs.lastModified()) {
                        return -1;
                    } else if (lhs.lastModified() < rhs.lastModified()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
            // After the descending sort, index 0 holds the newest file; files with equal times
            // keep the order in which listFiles returned them.
            recFile = recFiles[0];
        }
        return recFile;
    }

    /**
     * If prepare fails, the exception is only printed, and the start call then throws;
     * recordWithSource catches that and counts the source as failed. A later recorder error calls
     * terminateRecording, which saves whatever was recorded.
     */
    private void startRecorderTo(String path) {
        mediaRecorder.setOutputFile(path);
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            public void onError(MediaRecorder mr, int what, int extra) {
                Logger.error("Call recorder: ", "OnErrorListener " + what + "," + extra);
                terminateRecording();
            }
        });
        try {
            mediaRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mediaRecorder.start();
    }

    /**
     * Tries the source stored in settings first, then VOICE_CALL, VOICE_COMMUNICATION,
     * VOICE_DOWNLINK, VOICE_RECOGNITION, CAMCORDER, MIC and DEFAULT, stopping at the first that
     * starts. Example: stored -1, VOICE_CALL fails and VOICE_COMMUNICATION starts, so audioSource
     * becomes VOICE_COMMUNICATION and is saved, and the next call tries it first.
     */
    private boolean recordWithFallbacks(String fileNameFull) {
        boolean isSuccess = false;
        int originAudioSource = SettingsFragment.get3gpAudioSource(this);
        if (originAudioSource != -1) {
            isSuccess = recordWithSource(fileNameFull, originAudioSource);
            if (isSuccess) {
                audioSource = originAudioSource;
            }
        }
        if (!isSuccess) {
            audioSource = MediaRecorder.AudioSource.VOICE_CALL;
            isSuccess = recordWithSource(fileNameFull, audioSource);
        }

        if (!isSuccess) {
            audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            isSuccess = recordWithSource(fileNameFull, audioSource);
        }

        if (!isSuccess) {
            audioSource = MediaRecorder.AudioSource.VOICE_DOWNLINK;
            isSuccess = recordWithSource(fileNameFull, audioSource);
        }

        if (!isSuccess) {
            audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
            isSuccess = recordWithSource(fileNameFull, audioSource);
        }

        if (!isSuccess) {
            audioSource = MediaRecorder.AudioSource.CAMCORDER;
            isSuccess = recordWithSource(fileNameFull, audioSource);
        }

        if (!isSuccess) {
            audioSource = MediaRecorder.AudioSource.MIC;
            isSuccess = recordWithSource(fileNameFull, audioSource);
        }

        if (!isSuccess) {
            audioSource = MediaRecorder.AudioSource.DEFAULT;
            isSuccess = recordWithSource(fileNameFull, audioSource);
        }

        // When every source fails, the stored setting is left as it was; it is overwritten only by
        // a source that worked and differs from it.
        if (!isSuccess) {
            audioSource = -1;
        } else if (audioSource != originAudioSource) {
            SettingsFragment.set3gpAudioSource(this, audioSource);
        }

        return isSuccess;
    }

    /**
     * Builds a new MediaRecorder for each attempt and reads format and encoder from settings each
     * time. On any exception it releases the recorder and clears the field, so the next attempt
     * and saveAndStopRecording never see a half-configured recorder.
     */
    private boolean recordWithSource(String fileNameFull, int audioSource) {
        try {
            int audioFormat = SettingsFragment.getAudioFormat(this);
            int audioEncoder = SettingsFragment.getAudioEncoder(this);
            Logger.debug("RecordService", "recordCall, audioFormat=" + audioFormat + ", audioEncoder=" + audioEncoder);

            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(audioSource);
            mediaRecorder.setOutputFormat(audioFormat);
            mediaRecorder.setAudioEncoder(audioEncoder);

            startRecorderTo(fileNameFull);

            return true;
        } catch (Exception exception) {
            exception.printStackTrace();

            releaseRecorder(mediaRecorder);
            mediaRecorder = null;

            return false;
        }
    }

    /**
     * Called only after a successful save. Unless the "hidePopup" setting is on, it starts
     * AddNoteService with the call's direction and number. Otherwise it requests a Drive sync and
     * stops this service in finally, so a failed sync still stops it.
     */
    private void finishCallNote() {
        final String hidePopupKey = "hidePopup";
        if (!this.getSharedPreferences("SettingsPref", MODE_PRIVATE).getBoolean(hidePopupKey, false)) {
            Intent addnote = new Intent(this, AddNoteService.class);
            addnote.putExtra("isOutgoingCall", outgoingCall);
            addnote.putExtra("phoneNumber", phoneNumber);
            addnote.putExtra("isAnswered", true);

            ContextCompat.startForegroundService(this, addnote);
        } else {
            try {
                DriveHelper.requestSync();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                stopService();
            }
        }
    }

    /**
     * Returns false with no side effects for a null or empty number or a blacklisted one.
     */
    private boolean startRecording(boolean shaking, int delayInSecond) {
        Logger.debug("Call recorder: ", "RecordService startRecording, mPhoneNumber=" + phoneNumber + ", shaking=" + shaking + ", delayInSecond=" + delayInSecond);
        if ((phoneNumber == null) || (phoneNumber.length() < 1)
                || CallRecordUtils.isBlacklisted(CallRecordUtils.readBlacklist(this), phoneNumber)) {
            return false;
        }

        boolean isUseOtherRecorder = SettingsFragment.isUseOtherRecorder(this);
        if(!isUseOtherRecorder) {
            // With shake-to-record on, only a call made from onShake (shaking true) can record;
            // automatic starts are skipped.
            if (SettingsFragment.isShakeToRecord(this) && !shaking) {
                Logger.info("Call recorder: ", "startRecording, Turned off automatic call recording. So return");
                return false;
            }

            // The delay used is the larger of the argument and the setting for this call
            // direction, and it blocks the calling thread. Example: an outgoing call with a
            // setting of 3 and an argument of 1 sleeps 3000 ms; a delay of 0 skips the sleep.
            if (outgoingCall) {
                int delayInSecondSetting = SettingsFragment.getDelayOutgoing(this);
                if(delayInSecond < delayInSecondSetting) {
                    delayInSecond = delayInSecondSetting;
                }
                if (delayInSecond >= 1) {
                    try {
                        Thread.sleep(delayInSecond * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Logger.info("Call recorder: ", "delay outgoing=" + delayInSecond);
            } else {
                int delayInSecondSetting = SettingsFragment.getDelayIncoming(this);
                if(delayInSecond < delayInSecondSetting) {
                    delayInSecond = delayInSecondSetting;
                }
                if (delayInSecond >= 1) {
                    try {
                        Thread.sleep(delayInSecond * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Logger.info("Call recorder: ", "delay incoming=" + delayInSecond);
            }

            if(SettingsFragment.isTurnOnSpeaker(this)) {
                enableCallAudioMode();
            }
        }

        // recordedCall is created before any recorder starts, with the number as a placeholder
        // name. Its timestamp later gives the call length and the search window for the other
        // app's file.
        String filename = CallRecordUtils.buildRecordFileName(phoneNumber);
        Logger.info("Call recorder: ", "startRecording, fileName=" + filename);

        recordedCall = new RecordedCall();
        recordedCall.setStatus("active");
        recordedCall.setName(phoneNumber);
        recordedCall.setFileName(filename);
        recordedCall.setTimestamp(System.currentTimeMillis());
        recordedCall.setSourceApp(outgoingCall ? "OUTGOING_CALL" : "INCOMING_CALL");

        File dir = new File(RecordingStorage.getRecordedCallsPath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        
        // When another app records, only the metadata and folder are prepared; true is returned
        // while recording stays false.
        if(isUseOtherRecorder) {
            return true;
        } else {
            String fileType = SettingsFragment.getFileType(this);
            boolean isNoiseSuppress = SettingsFragment.isNoiseSuppress(this);
            if(fileType.equalsIgnoreCase("mp3") || isNoiseSuppress) {
                // Replaces the last four characters of the name with .mp3; for example, a name
                // ending in .3gp gives the same name ending in .mp3.
                String mp3FileName = filename.substring(0, filename.length() - 4).concat(".mp3");
                int audioSource = SettingsFragment.getMp3AudioSource(this);
                // The file name must be that of the file actually being written. It is reset to the
                // plain name when falling back to MediaRecorder.
                recordedCall.setFileName(mp3FileName);
                mp3Recorder = new RecorderSourceSelector(new File(dir, mp3FileName).getAbsolutePath());
                mp3Recorder.setSourceId(audioSource);
                mp3Recorder.setNoiseSuppression(isNoiseSuppress);
                mp3Recorder.setSampleRate(SettingsFragment.getMp3Config(this));
                int volumeScale = SettingsFragment.getVolumeScale(this);
                // Gain is applied only for a volume scale above 1, so values of 1 or less leave
                // the recorder's own gain.
                if (volumeScale > 1) {
                    mp3Recorder.setGain(volumeScale);
                }
                recording = mp3Recorder.start();
                // If the MP3 recorder fails, it is stopped and dropped, and MediaRecorder with its
                // source fallbacks writes under the plain file name.
                if(!recording) {
                    mp3Recorder.stop();
                    mp3Recorder = null;
                    recordedCall.setFileName(filename);
                    recording = recordWithFallbacks(new File(dir, filename).getAbsolutePath());
                } else {
                    // The selector may start on a different source than the one requested; the
                    // source that worked is saved for the next call.
                    if (audioSource != mp3Recorder.getSourceId()) {
                        SettingsFragment.setMp3AudioSource(this, mp3Recorder.getSourceId());
                    }
                }

                Logger.info("RecordService", "startRecording, record with mp3");
            } else {
                // Default order: MediaRecorder first, then MP3 with a fixed gain of 5 only if
                // every MediaRecorder source failed.
                recordedCall.setFileName(filename);

                String fileNameFull = new File(dir, filename).getAbsolutePath();
                recording = recordWithFallbacks(fileNameFull);
                if (!recording) {
                    int audioSource = SettingsFragment.getMp3AudioSource(this);
                    String mp3FileName = filename.substring(0, filename.length() - 4).concat(".mp3");
                    recordedCall.setFileName(mp3FileName);
                    mp3Recorder = new RecorderSourceSelector(new File(dir, mp3FileName).getAbsolutePath());
                    mp3Recorder.setSourceId(audioSource);
                    mp3Recorder.setNoiseSuppression(isNoiseSuppress);
                    mp3Recorder.setGain(5);
                    mp3Recorder.setSampleRate(SettingsFragment.getMp3Config(this));
                    recording = mp3Recorder.start();
                    if (!recording) {
                        mp3Recorder.stop();
                        mp3Recorder = null;
                        // A third attempt, with noise suppression forced on, happens only when
                        // ProVersionChecker.isAppReady() returns true.
                        if(ProVersionChecker.isAppReady()) {
                            mp3Recorder = new RecorderSourceSelector(new File(dir, mp3FileName).getAbsolutePath());
                            mp3Recorder.setSourceId(audioSource);
                            mp3Recorder.setNoiseSuppression(true);
                            mp3Recorder.setGain(5);
                            mp3Recorder.setSampleRate(SettingsFragment.getMp3Config(this));
                            recording = mp3Recorder.start();
                            if (!recording) {
                                mp3Recorder.stop();
                                mp3Recorder = null;
                            }
                        }
                    } else {
                        if (audioSource != mp3Recorder.getSourceId()) {
                            SettingsFragment.setMp3AudioSource(this, mp3Recorder.getSourceId());
                        }
                    }
                    Logger.info("RecordService", "startRecording, try to record mp3 after recording fail using normal way");
                } else {
                    Logger.info("RecordService", "startRecording, record using normal way");
                }
            }

        }

        Logger.info("Call recorder: ", "RecordService recording=" + recording);
        return recording;
    }

    /**
     * Posts notification 1337 on the configured channel, creating the channel first on Android O
     * and later. Tapping it brings MainActivity forward, and its close action sends
     * ACTION_CLEAR_NOTIFICATION back to this service. VISIBILITY_SECRET keeps it off the lock
     * screen. If anything throws, foregroundStarted stays false, so a later call tries again.
     */
    private void startForegroundNotification() {
        if(!foregroundStarted) {
            Logger.info("Call recorder: ", "RecordService startService");
            try {
                // Put this service in the foreground
                Intent mainIntent = new Intent(this, MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, mainIntent, 0);

                Intent clearNotificationIntent = new Intent(this, RecordService.class);
                clearNotificationIntent.setAction(ACTION_CLEAR_NOTIFICATION);
                PendingIntent pendingCloseIntent = PendingIntent.getService(this, 1337, clearNotificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                String channelId = getString(R.string.default_notification_channel_id);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), channelId);
                builder.setContentTitle(getString(R.string.ncr));
                builder.setContentText(getString(R.string.notification_title));
                builder.setSmallIcon(R.mipmap.ic_launcher);
                builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
                builder.setContentIntent(contentIntent);
                builder.setAutoCancel(true);
                builder.addAction(R.drawable.close_note, getString(R.string.about_close_button), pendingCloseIntent);

                Notification notification = builder.build();
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                        && notificationManager != null) {
                    String channelName = getString(R.string.show_notification_title);
                    NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(chan);
                }

                startForeground(1337, notification);
                foregroundStarted = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the current call if one exists, releases any recorder, restores speaker and audio mode
     * if they were changed, and calls finishCallNote only when the database insert returned a
     * positive id.
     */
    private void saveAndStopRecording() {
        boolean isSuccess = false;
        try {
            if (recordedCall != null) {
                // A call that started with an "UNKNOWN_" placeholder gets the real number from the
                // end command. A non-empty file is renamed to match, and the name is kept only if
                // the rename succeeds; a missing or empty file just takes the new name.
                if(recordedCall.getName() != null && recordedCall.getName().startsWith("UNKNOWN_") && !TextUtils.isEmpty(phoneNumber) && !phoneNumber.startsWith("UNKNOWN_")) {
                    recordedCall.setName(phoneNumber);
                    File recordedFile = new File(RecordingStorage.getRecordedCallsPath(), recordedCall.getFileName());
                    String fileName = CallRecordUtils.buildRecordFileName(recordedCall.getName());
                    if(recordedFile.exists() && recordedFile.length() > 0) {
                        if(recordedFile.renameTo(new File(RecordingStorage.getRecordedCallsPath(), fileName))) {
                            recordedCall.setFileName(fileName);
                        }
                    } else {
                        recordedCall.setFileName(fileName);
                    }
                }

                // Waits 2222 ms for the other app to finish writing, then looks for its newest
                // file from around the call's time.
                if(SettingsFragment.isUseOtherRecorder(this)) {
                    try {
                        try {
                            Thread.sleep(2222);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        File otherRecorderDir = new File(SettingsFragment.getOtherRecorderPath(this));
                        File destFile = new File(RecordingStorage.getRecordedCallsPath());
                        if (!destFile.exists()) {
                            destFile.mkdirs();
                        }
                        long endTime = System.currentTimeMillis();
                        long startTime = recordedCall.getTimestamp();
                        File recFile = findLatestRecording(otherRecorderDir, startTime, endTime);
                        // If no file is found, the call is dropped and the method returns at once,
                        // without saving or running the steps below.
                        if (recFile == null) {
                            recordedCall = null;
                            return;
                        } else {
                            // Goes down one folder level when the newest match is a directory;
                            // only a non-empty regular file is accepted.
                            if(recFile.isDirectory()) {
                                recFile = findLatestRecording(recFile, startTime, endTime);
                            }
                            if(recFile == null || !recFile.isFile() || recFile.length() <= 0) {
                                recordedCall = null;
                                return;
                            }

                            // For a placeholder name, the number is taken from the other app's
                            // file name, then a name is looked up in this app's table, then in
                            // contacts, then from the app's resolved contact name.
                            if(recordedCall.getName().startsWith("UNKNOWN_")) {
                                String number = VietnameseTextUtils.extractNumber(recFile.getName());
                                if(!TextUtils.isEmpty(number)) {
                                    recordedCall.setName(number);
                                    phoneNumber = number;
                                    recordedCall.setNumber(number);
                                    recordedCall.setNormalizedNumber(number);

                                    try {
                                        RecordedCallTable recordedCallTable = new RecordedCallTable(this);
                                        String name = recordedCallTable.findDisplayName(recordedCall.getNumber());
                                        if(TextUtils.isEmpty(name)) {
                                            name = ContactUtils.getPhoneNumberByName(this, recordedCall.getNumber());
                                        }
                                        if(!TextUtils.isEmpty(name)) {
                                            recordedCall.setName(name);
                                            phoneNumber = name;
                                        } else {
                                            if(!TextUtils.isEmpty(CallRecorderApp.getInstance().resolveContactName())) {
                                                recordedCall.setName(CallRecorderApp.getInstance().resolveContactName());
                                                phoneNumber = recordedCall.getName();
                                            }
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }

                                    // The file is given a name built from the call's name only
                                    // when that name is a valid phone number; otherwise the copy
                                    // keeps the earlier name.
                                    if(ContactUtils.isValidPhoneNumber(recordedCall.getName())) {
                                        recordedCall.setFileName(CallRecordUtils.buildRecordFileName(recordedCall.getName()));
                                    }
                                }
                            }

                            com.quabetor.library.util.FileUtils.copyFile(recFile, new File(destFile, recordedCall.getFileName()));
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        recordedCall = null;
                        return;
                    }
                }

                // Length is the end time minus the start time, for example 1065000 - 1000000 =
                // 65000 ms; setDuration receives the end time in milliseconds.
                recordedCall.setCallLength(System.currentTimeMillis() - recordedCall.getTimestamp());
                recordedCall.setStatus("active");
                recordedCall.setDuration(System.currentTimeMillis());
                // A missing number is looked up by contact name; if that finds nothing, the name
                // itself is stored as the number.
                if (TextUtils.isEmpty(recordedCall.getNumber())) {
                    recordedCall.setNumber(ContactUtils.getPhoneNumberByName(this, recordedCall.getName()));
                    if (recordedCall.getNumber() == null || recordedCall.getNumber().length() < 1) {
                        recordedCall.setNumber(recordedCall.getName());
                    }
                }

                RecordedCallTable recordedCallTable = new RecordedCallTable(this);
                long id = recordedCallTable.saveCall(recordedCall, true);
                if (id > 0) {
                    isSuccess = true;
                }

                recordedCall = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The MP3 recorder is stopped here but the field is not cleared.
        if(mp3Recorder != null) {
            mp3Recorder.stop();
        }

        // Speakerphone and the call audio mode are reset only if this service turned them on.
        if (speakerphoneOverridden) {
            try {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } catch (Exception e) {
                e.printStackTrace();
            }
            speakerphoneOverridden = false;
        }

        // With no MediaRecorder, the method ends after the note step, since there is nothing to
        // release.
        if (mediaRecorder == null) {
            if(isSuccess) {
                finishCallNote();
            }

            return;
        }
        Logger.info("Call recorder: ", "RecordService stopAndReleaseRecorder");

        // stop, reset and release each run in their own try so a failure in one doesn't skip the
        // others; only the last exception is logged.
        Exception exception = null;
        try {
            mediaRecorder.stop();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            exception = ex;
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            exception = ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            exception = ex;
        }

        try {
            mediaRecorder.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
            exception = ex;
        }

        try {
            mediaRecorder.release();
        } catch (Exception ex) {
            ex.printStackTrace();
            exception = ex;
        }

        mediaRecorder = null;

        if(exception != null) {
            Logger.info("RecordService", "exception=" + exception.getMessage());
        }

        if(isSuccess) {
            finishCallNote();
        }
    }

    /**
     * Leaves the foreground, removes the notification and clears foregroundStarted so a later
     * start can post it again.
     */
    private void stopService() {
        Logger.info("Call recorder: ", "RecordService stopService");
        stopForeground(true);
        foregroundStarted = false;
        stopSelf();
    }

    /**
     * Called from the MediaRecorder error listener; it saves what was recorded and clears
     * recording so a new start is allowed.
     */
    private void terminateRecording() {
        Logger.info("Call recorder: ", "RecordService terminateAndEraseFile");
        saveAndStopRecording();
        recording = false;
    }

    /**
     * Sets the in-call mode and then turns the speaker on; the override flag is set only if both
     * calls return normally.
     */
    private void enableCallAudioMode() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(true);
            speakerphoneOverridden = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignored while recording. Otherwise it makes up to three attempts, the last two with a delay
     * of at least one second added through startRecording.
     */
    @Override
    public void onShake() {
        if (recording) {
            ;
        } else {
            if(startRecording(true, 0)) {
                return;
            }

            if(startRecording(true, 1)) {
                return;
            }

            startRecording(true, 1); // last try
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Goes foreground at creation. The shake detector is registered only if shake-to-record is on
     * at that moment, with a threshold of 13.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
        if (SettingsFragment.isShakeToRecord(this)) {
            Logger.info("Call recorder: ", "onCreate, enable shaking to record");
            SensorManager sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
            ShakeDetector sd = new ShakeDetector(this);
            sd.setThreshold(13);
            sd.register(sensorManager);
            shakeDetector = sd;
        }
    }

    /**
     * Saves any unfinished call before stopping, so a service killed mid-call still stores what
     * was recorded.
     */
    @Override
    public void onDestroy() {
        Logger.info("Call recorder: ", "RecordService onDestroy");
        saveAndStopRecording();
        stopService();
        if (shakeDetector != null) {
            ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(shakeDetector);
        }
        super.onDestroy();
    }

    /**
     * START_REDELIVER_INTENT at each exit asks the system to redeliver the last intent if the
     * process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info("Call recorder: ", "RecordService onStartCommand");
        // startForegroundNotification runs before stopping so the service has called
        // startForeground; then all of this app's notifications are cancelled.
        if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase(ACTION_CLEAR_NOTIFICATION)) {
            startForegroundNotification();
            try {
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
            foregroundStarted = false;
            stopService();
            return START_STICKY;
        }

        // The direction and number are overwritten by every intent, including end commands, so the
        // number in the end intent is the one used to replace an "UNKNOWN_" name.
        if (intent != null) {
            int commandType = intent.getIntExtra("commandType", -1);
            outgoingCall = intent.getBooleanExtra("isOutgoingCall", false);
            phoneNumber = intent.getStringExtra("phoneNumber");

            if (commandType == 2) {
                Logger.info("Call recorder: ", "RecordService STATE_CALL_START");
                // A start command with no number, or one sent while already recording, does
                // nothing.
                if (phoneNumber != null && !recording) {
                    startForegroundNotification();

                    startNameLookup(new PhoneNumberOcr.NumberListener() {
                        @Override
                        public void onNumberFound(String phoneNumber) {
                            CallRecorderApp.getInstance().setContactName(phoneNumber);
                        }
                    });

                    // Three attempts, like onShake; the second and third use at least a one-second
                    // delay.
                    if(startRecording(false, 0)) {
                        return START_REDELIVER_INTENT;
                    }

                    if(startRecording(false, 1)) {
                        return START_REDELIVER_INTENT;
                    }

                    startRecording(false, 1); // last try
                }

            } else if (commandType == 3) {
                Logger.info("Call recorder: ", "RecordService STATE_CALL_END");

                // Save first, then clear the number and the recording flag so the next start
                // command is accepted.
                saveAndStopRecording();
                
                phoneNumber = null;
                recording = false;
                stopService();
            } else if (commandType == 4) {
                startNameLookup(new PhoneNumberOcr.NumberListener() {
                    @Override
                    public void onNumberFound(String phoneNumber) {
                        CallRecorderApp.getInstance().setContactName(phoneNumber);
                        PhoneCallReceiver.showLatestNote(RecordService.this, phoneNumber);
                    }
                });
            }
        }

        return START_REDELIVER_INTENT;
    }
}
