package com.zensalin.callrecorder.model;

/**
 * Call data with a free-text comment attached.
 */
public class CallComment extends CallData {
    private String comment;

    public String getComment() {
        return comment;
    }

    public void ignoreValue(long duration) {
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setNote(String note) {
        this.comment = note;
    }

    /**
     * The contact note's id is kept as the end time, which HomeFragment reads to delete it.
     */
    public void setCallId(long callId) {
        setEndTime(callId);
    }

    public long getTimestamp() {
        return getLastModified();
    }
}
