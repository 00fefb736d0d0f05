package com.zensalin.callrecorder.exception;

/**
 * Checked exception with a fixed message and no folder details.
 */
public class RootAppFolderNotFoundException extends Exception {
    public RootAppFolderNotFoundException(){
        super("Root app folder not found");
    }
}
