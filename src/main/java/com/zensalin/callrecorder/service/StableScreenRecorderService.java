/*
 * Runs one MediaRecorder, one MediaProjection and one VirtualDisplay as a unit. startRecording
 * builds all three, and release tears down whichever of them exist and nulls them. Frames reach
 * the encoder because the virtual display draws into the recorder's input surface, so the recorder
 * has to be prepared before that display is created. The three fields are the shared state, and a
 * null recorder means nothing is recording, so the other overrides do nothing in that case. In
 * this class, stopRecording is the path that reports the stop and moves on to showRecordedVideo.
 */
package com.zensalin.callrecorder.service;

import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;

import com.zensalin.callrecorder.common.Logger;

/**
 * Records the screen of a video call, with the microphone, into an MP4 file through MediaRecorder
 * and a virtual display of the MediaProjection that RequestPermissionActivity obtained. When the
 * recording stops, the video_calls row is saved and the note popup starts (showRecordedVideo).
 */
public class StableScreenRecorderService extends ScreenRecorderService {
    /**
     * The starting intent carries the projection result code under this key. When the key is
     * absent, 0 is passed.
     */
    public static final String EXTRA_RESULT_CODE = "com.zensalin.screenrecorder.service.ScreenRecorderService.EXTRA_RESULT_CODE";
    private static final String TAG = "StableScreenRecorder";

    /**
     * Set in startRecording and nulled only by release.
     */
    private MediaRecorder recorder;
    private MediaProjection projection;
    private VirtualDisplay display;

    @Override
    protected void startRecording(Intent intent) {
        try {
            applyVideoSettings();
            // The same intent is passed to the projection manager as the result data, along with
            // the code.
            projection = projectionManager.getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, 0), intent);
            recorder = new MediaRecorder();
            // MediaRecorder needs its sources before setOutputFormat, and the file, size,
            // encoders, bit rate and frame rate after it. Reordering these calls makes a setter
            // throw IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(outputPath);
            recorder.setVideoSize(videoWidth, videoHeight);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncodingBitRate(bitRate);
            recorder.setVideoFrameRate(frameRate);
            // prepare has to come before getSurface, because a SURFACE video source has no input
            // surface until the recorder is prepared.
            recorder.prepare();
            if (projection != null) {
                display = projection.createVirtualDisplay(TAG, videoWidth, videoHeight, densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
            }
            // The recorder is started only after the display exists, so it has a source of frames
            // from the first moment.
            recorder.start();
            onRecordingStateChanged(true);
        } catch (Exception e) {
            // On any failure, whatever was already built is released.
            // onRecordingStateChanged(true) is never reached, so no start is reported.
            Logger.error(TAG, "startRecording: " + e);
            release();
        }
    }

    @Override
    protected void stopRecording() {
        // A stop before any start, or after a failed start, returns with no state callback and no
        // popup.
        if (recorder == null) {
            return;
        }
        try {
            // stop throws a RuntimeException when no valid data was recorded, for example right
            // after start. It is caught so that release, the callback and the popup still run.
            recorder.stop();
        } catch (RuntimeException e) {
            Logger.error(TAG, "stopRecording: " + e);
        }
        release();
        onRecordingStateChanged(false);
        showRecordedVideo();
    }

    @Override
    protected void pauseRecording() {
        // MediaRecorder has pause and resume only from API 24 (N). On older devices both calls do
        // nothing and recording simply continues.
        if (recorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            recorder.pause();
        }
    }

    @Override
    protected void resumeRecording() {
        if (recorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            recorder.resume();
        }
    }

    /**
     * Releases the recorder, then the display, then the projection, and nulls each one. A later
     * call therefore finds nothing left to release.
     */
    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (display != null) {
            display.release();
            display = null;
        }
        if (projection != null) {
            projection.stop();
            projection = null;
        }
    }
}
