package com.zensalin.callrecorder.exception;

/**
 * A Drive search failed.
 */
public class SearchFileErrorException extends Exception {
    public SearchFileErrorException(String message) {
        super(message);
    }
}
