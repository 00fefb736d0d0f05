package com.zensalin.callrecorder.model;

/**
 * A name with a count and the time it was detected (ms), both starting at zero.
 */
public class CountedEntry {
	public String name;
	public int count = 0;
	public long detectedAt = 0;
}
