package com.zensalin.callrecorder.exception;

/**
 * A Drive request was made without an access token.
 */
public class NullTokenException extends Exception {
    public NullTokenException() {
        super();
    }
}
