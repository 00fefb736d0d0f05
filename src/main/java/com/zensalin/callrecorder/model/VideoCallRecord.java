package com.zensalin.callrecorder.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Adds a video path to a recorded call.
 */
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
		// The parent's fields go first because the Parcel constructor reads them through super(in)
		// before videoPath. Both sides must keep this order.
		super.writeToParcel(dest, flags);
		dest.writeString(this.videoPath);
	}

	public VideoCallRecord() {

	}

	private VideoCallRecord(Parcel in) {
		super(in);
		this.videoPath = in.readString();
	}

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
}
