package com.zensalin.callrecorder.model;

/**
 * Call data with the per-number flags of caller_settings: hide the info screen, and hide the
 * adding-info screen, both false until set.
 */
public class CallFlags extends CallData {
    private boolean hideInfoScreen = false;
    private boolean hideAddingInfoScreen = false;

    public boolean isHideInfoScreen() {
        return hideInfoScreen;
    }

    public void setHideInfoScreen(boolean hideInfoScreen) {
        this.hideInfoScreen = hideInfoScreen;
    }

    public boolean isHideAddingInfoScreen() {
        return hideAddingInfoScreen;
    }

    public void setHideAddingInfoScreen(boolean hideAddingInfoScreen) {
        this.hideAddingInfoScreen = hideAddingInfoScreen;
    }

    public void setCreatedTime(long createdTime) {
        setLastModified(createdTime);
    }

    public void setTimestamp(long timestamp) {
        setLastModified(timestamp);
    }
}
