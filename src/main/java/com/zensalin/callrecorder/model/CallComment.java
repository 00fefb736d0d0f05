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
}
