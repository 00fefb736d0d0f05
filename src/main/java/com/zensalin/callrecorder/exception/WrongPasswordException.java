package com.zensalin.callrecorder.exception;

/**
 * The backup could not be opened with the password given.
 */
public class WrongPasswordException extends Exception {
    public WrongPasswordException() {
        super();
    }
}
