package com.zensalin.callrecorder.utils;

/**
 * A cancel flag that a long file job checks between chunks: FileEncryptor asks isCancelled, the
 * Drive upload asks getActive.
 */
public class RecordingFlag {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean getActive() {
        return cancelled;
    }
}
