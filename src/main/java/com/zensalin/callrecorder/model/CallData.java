/*
 * Holds one call's fields on top of ContactIdentity's number and name, with plain getters and
 * setters. Setting the number also derives a normalized, accent-free copy. A second set of
 * accessors (id, status, lookup name, last modified, sync status) reads and writes the same
 * storage as the first set rather than fields of its own. For example, setLastModified(30000)
 * makes getDuration() return 30000, and setDuration later overwrites it. Subclasses may override
 * these accessors, as VideoCallRecord does for last modified.
 */
package com.zensalin.callrecorder.model;

import com.zensalin.callrecorder.utils.VietnameseTextUtils;

public class CallData extends ContactIdentity {
    private String formattedNumber;
    private String countryCode;
    private String normalizedNumber;
    private String contactName;
    private String recordingPath;
    private String label;
    private String notes;
    private long fileSize;
    /**
     * Starts at -1, so a new object reports -1 from both getStartTime and getId until one of them
     * is set.
     */
    private long startTime = -1;
    private long duration;
    /**
     * Also -1 until set; subclasses reuse it, such as RecordedCall's last-updated time, so they
     * inherit the -1 default.
     */
    private long endTime = -1;

    @Override
    public void setNumber(String number) {
        // The raw value is stored first, and the normalized copy is then derived from the same
        // input. Any later setNormalizedNumber call replaces that copy until setNumber runs again.
        super.setNumber(number);
        this.normalizedNumber = VietnameseTextUtils.removeAccents(number);
    }

    public String getFormattedNumber() {
        return formattedNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public String getNormalizedNumber() {
        return normalizedNumber;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getContactName() {
        return contactName;
    }

    public String getLabel() {
        return label;
    }

    public String getNotes() {
        return notes;
    }

    public String getRecordingPath() {
        return recordingPath;
    }

    public void setFormattedNumber(String formattedNumber) {
        this.formattedNumber = formattedNumber;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setDuration(long duration) {
        // Shares storage with setLastModified, so whichever of the two runs last wins.
        this.duration = duration;
    }

    public void setNormalizedNumber(String normalizedNumber) {
        this.normalizedNumber = normalizedNumber;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setRecordingPath(String recordingPath) {
        this.recordingPath = recordingPath;
    }

    // The table columns map onto the fields the screens already read: the row id is kept in
    // startTime, the status in contactName, last_modified in duration, lookup_name in
    // formattedNumber and sync_status in label.
    private String textId;
    private String account;
    private String cloudFileId;
    private String tag;

    public long getId() {
        // A new object returns -1 here because startTime starts at -1; setId(7) and
        // setStartTime(7) give the same result.
        return getStartTime();
    }

    public void setId(long id) {
        setStartTime(id);
    }

    public String getPhoneNumber() {
        return getNumber();
    }

    public void setPhoneNumber(String phoneNumber) {
        // Goes through setNumber, so normalizedNumber is recomputed as well.
        setNumber(phoneNumber);
    }

    public String getDisplayName() {
        return getName();
    }

    public void setDisplayName(String displayName) {
        setName(displayName);
    }

    public String getLookupName() {
        return formattedNumber;
    }

    public void setLookupName(String lookupName) {
        this.formattedNumber = lookupName;
    }

    public String getStatus() {
        return contactName;
    }

    /**
     * Overwrites contactName, so getContactName then returns the status.
     */
    public void setStatus(String status) {
        this.contactName = status;
    }

    /**
     * Overridable: VideoCallRecord gives this its own field, so duration and last modified stay
     * apart there.
     */
    public long getLastModified() {
        return duration;
    }

    public void setLastModified(long lastModified) {
        this.duration = lastModified;
    }

    public String getSyncStatus() {
        return label;
    }

    /**
     * Overwrites label, so getLabel then returns the sync status.
     */
    public void setSyncStatus(String syncStatus) {
        this.label = syncStatus;
    }

    public String getTextId() {
        return textId;
    }

    public void setTextId(String textId) {
        this.textId = textId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getCloudFileId() {
        return cloudFileId;
    }

    public void setCloudFileId(String cloudFileId) {
        this.cloudFileId = cloudFileId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
