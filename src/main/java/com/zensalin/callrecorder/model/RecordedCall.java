/*
 * A recorded call as a list row, with avatar, contact label, source app, timestamp, call length,
 * file name, note and four UI flags, and it can be passed through a Parcel. writeToParcel and the
 * protected Parcel constructor walk the fields in one fixed order, and VideoCallRecord appends its
 * own field after them. The avatar, file size, text id, account, cloud file id and tag are not
 * written, so a copy read from a Parcel has them at their defaults. Phone number and display name
 * are stored crossed over against CallData.
 */
package com.zensalin.callrecorder.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zensalin.callrecorder.views.TextDrawable;

public class RecordedCall extends CallData implements Parcelable {
    private TextDrawable avatar;
    private String contactLabel;
    private String sourceApp;
    private long timestamp;
    private long callLength;
    private String fileName;
    private String note;
    private boolean playerShown = false;
    private boolean playing = false;
    private boolean checked = false;
    private boolean header = false;

    public TextDrawable getAvatar() {
        return avatar;
    }

    public String getContactLabel() {
        return contactLabel;
    }

    public String getSourceApp() {
        return sourceApp;
    }

    public boolean isChecked() {
        return checked;
    }

    public long getCallLength() {
        return callLength;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isHeader() {
        return header;
    }

    public String getNote() {
        return note;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** The recorded time, which identifies a call across devices. */
    public long getCreatedTime() {
        return timestamp;
    }

    /**
     * Goes through getLastModified, so a VideoCallRecord returns its own last-modified field here,
     * not duration.
     */
    public long getModifiedTime() {
        return getLastModified();
    }

    public boolean isPlayerShown() {
        return playerShown;
    }

    public void setAvatar(TextDrawable avatar) {
        this.avatar = avatar;
    }

    public void setContactLabel(String contactLabel) {
        this.contactLabel = contactLabel;
    }

    public void setSourceApp(String sourceApp) {
        this.sourceApp = sourceApp;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setCallLength(long callLength) {
        this.callLength = callLength;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setPlayerShown(boolean playerShown) {
        this.playerShown = playerShown;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each value's position must match the read in RecordedCall(Parcel); moving or adding one
        // here means doing the same there.
        dest.writeString(this.getName());
        dest.writeString(this.getNumber());
        dest.writeLong(this.getStartTime());
        dest.writeString(this.getNormalizedNumber());
        dest.writeString(this.getContactName());
        dest.writeLong(this.getDuration());
        dest.writeLong(this.getEndTime());
        dest.writeLong(this.timestamp);
        dest.writeLong(this.callLength);
        dest.writeString(this.fileName);
        dest.writeString(this.note);
        dest.writeString(this.sourceApp);
        // The four flags travel as one array in this fixed order: playerShown, playing, checked,
        // header.
        dest.writeBooleanArray(new boolean[]{this.playerShown, this.playing, this.checked, this.header});
        dest.writeString(this.contactLabel);
        dest.writeString(this.getRecordingPath());
        dest.writeString(this.getFormattedNumber());
        dest.writeString(this.getCountryCode());
        dest.writeString(this.getLabel());
        dest.writeString(this.getNotes());
    }

    /**
     * Needed besides the Parcel constructor so that code can build an empty record and fill it
     * with setters.
     */
    public RecordedCall() {

    }

    /**
     * Protected so that VideoCallRecord can call super(in) to consume these fields before reading
     * its own.
     */
    protected RecordedCall(Parcel in) {
        this.setName(in.readString());
        // setNumber also derives normalizedNumber, so the parcelled normalized value has to be set
        // after this line; if the order were swapped, the derived value would replace it.
        this.setNumber(in.readString());
        this.setStartTime(in.readLong());
        this.setNormalizedNumber(in.readString());
        this.setContactName(in.readString());
        this.setDuration(in.readLong());
        this.setEndTime(in.readLong());
        this.timestamp = in.readLong();
        this.callLength = in.readLong();
        this.fileName = in.readString();
        this.note = in.readString();
        this.sourceApp = in.readString();
        // Sized 4 to match the array that writeToParcel writes; the indices follow that written
        // order.
        boolean[] bools = new boolean[4];
        in.readBooleanArray(bools);
        this.playerShown = bools[0];
        this.playing = bools[1];
        this.checked = bools[2];
        this.header = bools[3];
        this.contactLabel = in.readString();
        this.setRecordingPath(in.readString());
        this.setFormattedNumber(in.readString());
        this.setCountryCode(in.readString());
        this.setLabel(in.readString());
        this.setNotes(in.readString());
    }

    /**
     * Android builds RecordedCall objects from a Parcel through this static CREATOR;
     * VideoCallRecord declares its own.
     */
    public static final Creator<RecordedCall> CREATOR = new Creator<RecordedCall>() {
        @Override
        public RecordedCall createFromParcel(Parcel source) {
            return new RecordedCall(source);
        }

        @Override
        public RecordedCall[] newArray(int size) {
            return new RecordedCall[size];
        }
    };

    // recorded_calls keeps the phone number in name and the display name in number, as
    // RecordService fills them and the screens show them.
    @Override
    public String getPhoneNumber() {
        return getName();
    }

    @Override
    public void setPhoneNumber(String phoneNumber) {
        setName(phoneNumber);
    }

    @Override
    public String getDisplayName() {
        return getNumber();
    }

    @Override
    public void setDisplayName(String displayName) {
        // Goes through setNumber, so here the normalized number is derived from the display name.
        setNumber(displayName);
    }

    /**
     * Same value as getTimestamp and getCreatedTime.
     */
    public long getTime() {
        return timestamp;
    }

    public String getAccountName() {
        return getAccount();
    }

    /**
     * Stored in endTime, so it reads -1 until set, and setEndTime changes it as well.
     */
    public long getLastUpdated() {
        return getEndTime();
    }

    public void setLastUpdated(long lastUpdated) {
        setEndTime(lastUpdated);
    }

    public void setHeader(boolean header) {
        this.header = header;
    }
}
