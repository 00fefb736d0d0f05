package com.zensalin.callrecorder.model;

/**
 * Call data with blocked and archived flags, both false until set.
 */
public class CallFlags extends CallData {
    private boolean blocked = false;
    private boolean archived = false;

    public boolean isArchived() {
        return archived;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
}
