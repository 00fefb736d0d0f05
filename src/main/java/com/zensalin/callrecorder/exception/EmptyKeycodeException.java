package com.zensalin.callrecorder.exception;

/**
 * Checked exception with a fixed message and no underlying cause.
 */
public class EmptyKeycodeException extends Exception {
    public EmptyKeycodeException(){
        super("Keycode is null or empty");
    }
}
