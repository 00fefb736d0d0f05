package com.zensalin.callrecorder.exception;

/**
 * Checked exception with a fixed message that carries no cause or token value.
 */
public class EmptyDropboxAccessToken extends Exception {

    public EmptyDropboxAccessToken(){
        super("Dropbox access token is null or empty");
    }

}
