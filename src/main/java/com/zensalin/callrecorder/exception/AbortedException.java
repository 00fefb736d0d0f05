package com.zensalin.callrecorder.exception;

/**
 * A Drive upload was stopped by its cancel flag.
 */
public class AbortedException extends Exception {
    public AbortedException() {
        super();
    }
}
