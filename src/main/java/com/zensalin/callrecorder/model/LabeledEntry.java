package com.zensalin.callrecorder.model;

/**
 * A contact with a label; lastUpdated starts at -1.
 */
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
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
