package com.zensalin.callrecorder.model;

import com.zensalin.callrecorder.views.TextDrawable;

/**
 * List-row form of a call, adding display text, an avatar, an event time and an event type. It
 * is not Parcelable, and header and selected start false.
 */
public class CallSummary extends CallData {
    private String photoUri;
    private String note;
    private String title;
    private TextDrawable avatar;
    private long eventTime;
    /**
     * Starts at 0, and no range is checked here.
     */
    private int eventType;
    private boolean header = false;
    private boolean selected = false;

    public TextDrawable getAvatar() {
        return avatar;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public String getNote() {
        return note;
    }

    public String getTitle() {
        return title;
    }

    public long getEventTime() {
        return eventTime;
    }

    public int getEventType() {
        return eventType;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isHeader() {
        return header;
    }

    public void setAvatar(TextDrawable avatar) {
        this.avatar = avatar;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    /**
     * Plain UI flag with no link to header or the event type.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    // caller_event: event_name is the title, event_content the note, event_type the event type
    // and event_time the reminder time.
    private long createdTime;

    public String getEventName() {
        return title;
    }

    public void setEventName(String eventName) {
        this.title = eventName;
    }

    public String getEventContent() {
        return note;
    }

    public void setEventContent(String eventContent) {
        this.note = eventContent;
    }

    public String getRemindMessage() {
        return note;
    }

    public void setType(int type) {
        this.eventType = type;
    }

    public long getReminderTime() {
        return eventTime;
    }

    public void setReminderTime(long reminderTime) {
        this.eventTime = reminderTime;
    }

    public void setUpdatedTime(long updatedTime) {
        setLastModified(updatedTime);
    }

    public void setModifiedTime(long modifiedTime) {
        setLastModified(modifiedTime);
    }

    public void setAvatarDrawable(TextDrawable avatar) {
        this.avatar = avatar;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }
}
