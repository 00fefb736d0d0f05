/*
 * Pairs an int id with a name; the id is -1 until set.
 */
package com.zensalin.callrecorder.model;

public class IdNamePair {
	public int id = -1;
	public String name;

	public IdNamePair() {
	}

	public IdNamePair(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
