package com.zensalin.callrecorder.exception;

/**
 * A large upload was left unfinished; the message is the URI to resume it at.
 */
public class LargeFileUploadedException extends Exception {
    public LargeFileUploadedException(String message) {
        super(message);
    }
}
