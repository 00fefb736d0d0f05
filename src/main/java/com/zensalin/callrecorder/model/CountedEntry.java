package com.zensalin.callrecorder.model;

/**
 * A name with a count and a total size, both starting at zero.
 */
public class CountedEntry {
	public String name;
	public int count = 0;
	public long totalSize = 0;
}
