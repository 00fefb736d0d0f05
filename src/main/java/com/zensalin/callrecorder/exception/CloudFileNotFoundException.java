package com.zensalin.callrecorder.exception;

/**
 * A file or upload that the Drive server does not know.
 */
public class CloudFileNotFoundException extends Exception {
    public CloudFileNotFoundException(String message) {
        super(message);
    }
}
