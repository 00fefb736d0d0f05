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

    // caller_settings: hide_info_screen is the blocked flag, hide_adding_info_screen the archived
    // flag (AddNoteService sets them so).
    public boolean isHideInfoScreen() {
        return blocked;
    }

    public void setHideInfoScreen(boolean hideInfoScreen) {
        this.blocked = hideInfoScreen;
    }

    public boolean isHideAddingInfoScreen() {
        return archived;
    }

    public void setHideAddingInfoScreen(boolean hideAddingInfoScreen) {
        this.archived = hideAddingInfoScreen;
    }

    public void setCreatedTime(long createdTime) {
        setLastModified(createdTime);
    }

    public void setTimestamp(long timestamp) {
        setLastModified(timestamp);
    }
}
