package com.zensalin.callrecorder.exception;

/**
 * The Drive server refused the access token: the user must sign in again.
 */
public class TokenExpiredException extends Exception {
    public TokenExpiredException() {
        super();
    }
}
