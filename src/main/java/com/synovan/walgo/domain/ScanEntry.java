/*
 * One scanned code record holding type, scanned content, scan time and an optional URL template,
 * converted to and from JSON under the keys type, content, date and url.
 */
package com.synovan.walgo.domain;

import java.io.Serializable;
import java.util.Date;

import org.json.me.JSONObject;

public class ScanEntry implements Serializable {
	
	private String type;
	private String content;
	private Date date;
	private String url;

	public ScanEntry(String type, String content, Date date, String url) {
		super();
		this.type = type;
		this.content = content;
		this.date = date;
		this.url = url;
	}

	public ScanEntry(JSONObject obj) {
		type = obj.getString("type");
		content = obj.getString("content");
		date = obj.getDate("date");
		url = obj.getString("url");
	}

	public String getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

	public Date getDate() {
		return date;
	}
	
	public String getResolvedUrl() {
		// Substitutes the scanned content for every "...SCANCODE..." marker: template
		// "q=...SCANCODE..." with content "123" gives "q=123"; a null template gives null.
		return url == null ? null : url.replace("...SCANCODE...", content);
	}
	
	/**
	 * Entries match when their dates hold the same millisecond, whatever their type, content or
	 * url; ScanHistory.deleteEntry uses this to find the entry to remove.
	 */
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof ScanEntry) {
			ScanEntry sEntry = (ScanEntry) o;			
			if (sEntry.date.getTime() == date.getTime()) {
				result = true;	
			}
		}
		return result;
	}

	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		obj.put("date", date);
		obj.put("content", content);
		obj.put("type", type);
		obj.put("url", url);
		return obj;
	}
}
