package com.zensalin.callrecorder.exception;

/**
 * A Drive upload failed.
 */
public class UploadFileErrorException extends Exception {
    public UploadFileErrorException(String message) {
        super(message);
    }
}
