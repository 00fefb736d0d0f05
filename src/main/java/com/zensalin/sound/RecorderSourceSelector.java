/*
 * Starts MP3 recording to one output path by trying audio sources in a fixed order until a
 * recorder reaches RECORDING. A source set through setSourceId is tried first. Each attempt builds
 * an Mp3AudioRecorder, applies the stored gain, path and noise setting, then prepares and starts
 * it. The single recorder field holds the recorder in use, and sourceId ends as the source that
 * started, or -1.
 */
package com.zensalin.sound;

import android.media.MediaRecorder;

public class RecorderSourceSelector {

    private int sourceId = -1;
    private float gain = 1.0f;
    private boolean noiseSuppression = false;
    private int sampleRate = 0;
    private String outputPath;
    private Mp3AudioRecorder recorder;

    public RecorderSourceSelector(String outputPath) {
        this.outputPath = outputPath;
    }

    /**
     * Rebuilds the recorder unless the current one is still INITIALIZING. A failed attempt calls
     * stop, which sets it to null, so each retry in start creates a new one. On any failure the
     * recorder is released and cleared and false is returned.
     */
    private boolean tryStart(int aSourceId) {
        if (recorder == null || Mp3AudioRecorder.State.INITIALIZING != recorder.getState()) {
            if (recorder != null) {
                recorder.release();
            }
            recorder = Mp3AudioRecorder.create(aSourceId, sampleRate);
        }
        if (recorder != null && Mp3AudioRecorder.State.INITIALIZING == recorder.getState()) {
            recorder.setGain(gain);
            recorder.setOutputPath(outputPath);
            recorder.setNoiseSuppression(noiseSuppression);
            // Settings are applied before this because prepare reads the path and the noise flag.
            // Each prepare reopens outputPath, truncating whatever an earlier failed attempt
            // wrote.
            Mp3AudioRecorder.State state = recorder.prepare();
            if (Mp3AudioRecorder.State.READY == state) {
                state = recorder.start();
                if (Mp3AudioRecorder.State.RECORDING == state) {
                    return true;
                }
            }
        }
        stop();
        return false;
    }

    public int getSourceId() {
        return sourceId;
    }

    /**
     * Set the audio source id to try first; -1 means none.
     * @param value audio source id
     */
    public void setSourceId(int value) {
        sourceId = value;
    }

    public void setSampleRate(int aSampleRate) {
        sampleRate = aSampleRate;
    }

    public void setNoiseSuppression(boolean value) {
        noiseSuppression = value;
    }

    public void setGain(float value) {
        gain = value;
    }

    /**
     * Select the best audio source & start recording to "outputPath".
     *
     * @return true on success
     */
    public boolean start() {
        // sourceId is overwritten after every fallback attempt, so on success it names the source
        // that started. With -1 preset, VOICE_CALL failing and VOICE_COMMUNICATION succeeding, it
        // ends as VOICE_COMMUNICATION.
        boolean success = false;
        if (sourceId != -1) {
            success = tryStart(sourceId);
        }
        if (!success) {
            success = tryStart(MediaRecorder.AudioSource.VOICE_CALL);
            sourceId = MediaRecorder.AudioSource.VOICE_CALL;
        }
        if (!success) {
            success = tryStart(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            sourceId = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        }
        if (!success) {
            success = tryStart(MediaRecorder.AudioSource.VOICE_DOWNLINK);
            sourceId = MediaRecorder.AudioSource.VOICE_DOWNLINK;
        }
        if (!success) {
            success = tryStart(MediaRecorder.AudioSource.VOICE_RECOGNITION);
            sourceId = MediaRecorder.AudioSource.VOICE_RECOGNITION;
        }
        if (!success) {
            success = tryStart(MediaRecorder.AudioSource.CAMCORDER);
            sourceId = MediaRecorder.AudioSource.CAMCORDER;
        }
        if (!success) {
            success = tryStart(MediaRecorder.AudioSource.MIC);
            sourceId = MediaRecorder.AudioSource.MIC;
        }
        if (!success) {
            success = tryStart(MediaRecorder.AudioSource.DEFAULT);
            sourceId = MediaRecorder.AudioSource.DEFAULT;
        }
        if (!success) {
            sourceId = -1;
        }
        return success;
    }

    /**
     * Releases the recorder, which closes its file if it was prepared, and drops it; a second call
     * does nothing.
     */
    public void stop() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
