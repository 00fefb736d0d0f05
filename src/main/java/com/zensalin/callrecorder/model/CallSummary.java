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

}
