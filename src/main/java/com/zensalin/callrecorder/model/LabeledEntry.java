/*
 * Contact identity with a label, a last-updated time that reads -1 until set, and a photo URI.
 * getPhoneNumber reads name and getDisplayName reads number, so a caller must store the phone
 * number through setName and the display name through setNumber.
 */
package com.zensalin.callrecorder.model;

public class LabeledEntry extends ContactIdentity {
	private String label;
	private long lastUpdated = -1;

	public String getLabel() {
		return label;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	// As in recorded_calls, name holds the phone number and number the display name.
	private String photoUri;

	public String getPhoneNumber() {
		return getName();
	}

	public String getDisplayName() {
		return getNumber();
	}

	public String getPhotoUri() {
		return photoUri;
	}

	public void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}
}
