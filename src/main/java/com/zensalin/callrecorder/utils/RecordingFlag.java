/*
 * Raises a one-way cancel flag. It is volatile, so a cancel from one thread is seen by the job
 * polling isCancelled on another.
 */
package com.zensalin.callrecorder.utils;

/**
 * A cancel flag that a long file job (FileEncryptor, the Drive upload) checks between chunks.
 */
public class RecordingFlag {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
