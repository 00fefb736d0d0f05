/*
 * Recorded call with a video file path and a last-modified time kept apart from duration.
 * Parcelling appends the video path after every field RecordedCall writes, and the Parcel
 * constructor reads the parent's fields first through super(in). The remaining methods are aliases
 * that read or write fields RecordedCall and CallData already hold.
 */
package com.zensalin.callrecorder.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoCallRecord extends RecordedCall implements Parcelable {
	private String videoPath;

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Written after the parent's fields, because the constructor reads them in that order.
		dest.writeString(this.videoPath);
	}

	public VideoCallRecord() {

	}

	private VideoCallRecord(Parcel in) {
		// Consumes every RecordedCall field first, so the next string read is the video path.
		super(in);
		this.videoPath = in.readString();
	}

	/**
	 * Hides RecordedCall.CREATOR, so unmarshalling through this class gives a VideoCallRecord with
	 * its video path.
	 */
	public static final Creator<VideoCallRecord> CREATOR = new Creator<VideoCallRecord>() {
		@Override
		public VideoCallRecord createFromParcel(Parcel source) {
			return new VideoCallRecord(source);
		}

		@Override
		public VideoCallRecord[] newArray(int size) {
			return new VideoCallRecord[size];
		}
	};

	// video_calls stores duration and last_modified apart, so the last change has its own field.
	private long lastModified;

	@Override
	public long getLastModified() {
		// Because of this override, RecordedCall.getModifiedTime and CallData's
		// getLastModified-based readers see this field, and setDuration no longer changes it.
		return lastModified;
	}

	@Override
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * Alias for the inherited file name.
	 */
	public String getFilePath() {
		return getFileName();
	}

	public void setFilePath(String filePath) {
		setFileName(filePath);
	}

	public long getRecordedTime() {
		return getTimestamp();
	}

	public void setRecordedTime(long recordedTime) {
		setTimestamp(recordedTime);
	}

	/**
	 * getCallType, getSource and getType all return sourceApp, so setting any of them through
	 * setCallType or setSourceApp changes all three.
	 */
	public String getCallType() {
		return getSourceApp();
	}

	public void setCallType(String callType) {
		setSourceApp(callType);
	}

	public String getSource() {
		return getSourceApp();
	}

	public String getType() {
		return getSourceApp();
	}

	/**
	 * Reads the sync status, which CallData keeps in label.
	 */
	public String getUploadStatus() {
		return getSyncStatus();
	}
}
