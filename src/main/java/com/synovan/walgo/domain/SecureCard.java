/*
 * A card of the secure type that shows a display message and a set of named prompts, and collects
 * answers in an array indexed like the prompts. Message and prompts round-trip through JSON under
 * displayMessage and prompts. Answers are not written to JSON; they live in memory until
 * resetAnswers clears them.
 */
package com.synovan.walgo.domain;

import org.apache.http.NameValuePair;
import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class SecureCard extends Card {
	protected static final String JSON_DISPLAY_MESSAGE = "displayMessage";
	protected static final String JSON_PROMPTS = "prompts";
	private static final long serialVersionUID = -7835378023679982239L;
	private String displayMessage;
	private JsonNameValuePair[] prompts;
	/**
	 * volatile makes a replaced or cleared array reference visible across threads; writes to its
	 * elements are not covered.
	 */
	private volatile JsonNameValuePair[] answers;

	public SecureCard(String name, long hostId, String displayMessage, JsonNameValuePair[] prompts) {
		// New cards start in STATE_INCOMING with the given host id, and the type is then set to
		// TYPE_SECURE_CARD.
		super(0, 0, name, "", null, false, true, null,
				null, STATE_INCOMING, hostId, 0L, false, null, false, false);
		setType(TYPE_SECURE_CARD);
		setDisplayMessage(displayMessage);
		setPrompts(prompts);
	}	
	
	public SecureCard(JSONObject json) throws JSONException {
		super(TYPE_SECURE_CARD);
		fromJSON(json);
	}

	public SecureCard(BaseCard from) {
		super(from);
		setType(TYPE_SECURE_CARD);
	}

	/**
	 * Never returns null: an empty array is returned before any answer is set, and slots of
	 * unanswered prompts hold null.
	 */
	public JsonNameValuePair[] getAnswers() {
		return answers == null ? new JsonNameValuePair[0] : answers;
	}

	public void resetAnswers() {
		answers = null;
	}

	/**
	 * Sizes answers to prompts.length on first use, then stores the value at every index whose
	 * prompt name matches: with prompts "pin","pin", both slots get the value, and an unknown name
	 * stores nothing. prompts must be set before this is called.
	 */
	public void setAnswer(String name, String value) {
		if (answers == null) {
			answers = new JsonNameValuePair[prompts.length];
		}
		for (int i = 0; i < prompts.length; i++) {
			if (prompts[i].getName().equals(name)) {
				answers[i] = new JsonNameValuePair(name, value);
			}
		}
	}

	public void fromJSON(JSONObject json) throws JSONException {
		super.fromJSON(json);
		displayMessage = json.getString(JSON_DISPLAY_MESSAGE);
		JSONArray jsPrompts = json.getJSONArray(JSON_PROMPTS);
		// An absent or empty prompts array leaves prompts unchanged, null for a card built from
		// JSON.
		if (jsPrompts != null && jsPrompts.length() > 0) {
			prompts = new JsonNameValuePair[jsPrompts.length()];
			for (int i = 0; i < prompts.length; i++) {
				prompts[i] = new JsonNameValuePair(jsPrompts.getJSONObject(i));
			}
		}
	}

	protected JSONObject toJSONInternal(JSONObject json) throws JSONException {		
		json.put(JSON_DISPLAY_MESSAGE, displayMessage);
		if (prompts != null) {
			JSONArray jsPrompts = new JSONArray();
			for (int i = 0; i < prompts.length; i++) {
				jsPrompts.put(prompts[i].toJSON());
			}
			json.put(JSON_PROMPTS, jsPrompts);
		}
		return super.toJSONInternal(json);
	}

	public void setDisplayMessage(String displayMessage) {
		this.displayMessage = displayMessage;
	}

	public String getDisplayMessage() {
		return displayMessage;
	}

	public void setPrompts(JsonNameValuePair[] prompts) {
		this.prompts = prompts;
	}

	/**
	 * The JsonNameValuePair array is returned as NameValuePair[], and may be null.
	 */
	public NameValuePair[] getPrompts() {
		return prompts;
	}
}
