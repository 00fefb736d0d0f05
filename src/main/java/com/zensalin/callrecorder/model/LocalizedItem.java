/*
 * Holds an item's id, title, subtitle, link, language and enabled flag. The empty constructor
 * leaves language as "en" and enabled as false. The five-argument constructor passes false for
 * enabled to the six-argument one.
 */
package com.zensalin.callrecorder.model;

public class LocalizedItem {
	public int id;
	public String title;
	public String subtitle;
	public String link;
	public String language = "en";
	public boolean enabled = false;

	public LocalizedItem() {
		super();
	}

	public LocalizedItem(int id, String language, String title, String subTitle, String link) {
		this(id, language, title, subTitle, link, false);
	}

	public LocalizedItem(int id, String language, String title, String subTitle, String link, boolean enabled) {
		this.title = title;
		this.id = id;
		this.subtitle = subTitle;
		this.link = link;
		this.language = language;
		this.enabled = enabled;
	}
}
