/*
 * Holds a number and a name with plain accessors; CallData overrides setNumber to also keep a
 * normalized copy.
 */
package com.zensalin.callrecorder.model;

public class ContactIdentity {
	private String number;
	private String name;

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setName(String name) {
		this.name = name;
	}
}
