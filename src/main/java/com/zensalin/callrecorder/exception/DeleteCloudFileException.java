package com.zensalin.callrecorder.exception;

/**
 * The Drive server did not delete a file.
 */
public class DeleteCloudFileException extends Exception {
    public DeleteCloudFileException(String message) {
        super(message);
    }
}
