/*
 * Checked exception that carries an integer error code alongside its message; the only constructor
 * sets both.
 */
package com.zensalin.callrecorder.biometric;

public class FingerprintException extends Exception {

    private int errorCode = 0;

    public FingerprintException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
