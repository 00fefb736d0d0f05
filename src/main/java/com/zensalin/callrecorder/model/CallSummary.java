package com.zensalin.callrecorder.model;

import com.zensalin.callrecorder.views.TextDrawable;

/**
 * List-row form of a call, adding display text, an avatar, an event time and a count. It is not
 * Parcelable, and pinned and selected start false.
 */
public class CallSummary extends CallData {
    private String description;
    private String category;
    private String title;
    private TextDrawable avatar;
    private long eventTime;
    /**
     * Starts at 0, and no range is checked here.
     */
    private int count;
    private boolean pinned = false;
    private boolean selected = false;

    public TextDrawable getAvatar() {
        return avatar;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public long getEventTime() {
        return eventTime;
    }

    public int getCount() {
        return count;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setAvatar(TextDrawable avatartext) {
        this.avatar = avatartext;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Plain UI flag with no link to pinned or count.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    // caller_event: event_name is the title, event_content the note (category), event_type the
    // count and event_time the reminder time.
    private long createdTime;

    public String getEventName() {
        return title;
    }

    public void setEventName(String eventName) {
        this.title = eventName;
    }

    public String getEventContent() {
        return category;
    }

    public void setEventContent(String eventContent) {
        this.category = eventContent;
    }

    public String getNote() {
        return category;
    }

    public void setNote(String note) {
        this.category = note;
    }

    public String getRemindMessage() {
        return category;
    }

    public int getEventType() {
        return count;
    }

    public void setEventType(int eventType) {
        this.count = eventType;
    }

    public void setType(int type) {
        this.count = type;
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
