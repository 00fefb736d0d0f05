/*
 * A name with a count and a checked flag that starts false.
 */
package com.zensalin.callrecorder.model;

public class NamedCount {
	public String name;
	public int count;
	public boolean checked = false;

	public NamedCount() {
	}

	public NamedCount(String name, int count) {
		super();
		this.count = count;
		this.name = name;
	}
}
