/*
 * A card reporting TYPE_PHOTO_CARD that adds a free-text notes field to MockCard, read from and
 * written to JSON under "notes" beside the fields the superclass handles.
 */
package com.synovan.walgo.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class PhotoCard extends MockCard {
	private String notes;
	
	
	public String getNotes() {
		return notes;
	}

	public PhotoCard(JSONObject json) throws JSONException {
		super(json);
		notes = json.getString("notes");
	}
	
	public PhotoCard(String name,long category, String notes, long hostId) {
		// Passes a fresh BaseCard in STATE_ACTIVE carrying name, category and hostId through the
		// private copy constructor, which leaves notes unset, so notes is assigned afterwards.
		this(new BaseCard(0L, category, name, null, false, true, null, STATE_ACTIVE, hostId, 0L, false, null, false, false));
		this.notes = notes;
	}
	
	private PhotoCard(BaseCard from) {
		super(from);
	}

	@Override
	public byte getType() {
		return TYPE_PHOTO_CARD;
	}
	
	@Override
	public void setName(String name){
		super.setName(name);
	};

	@Override
	protected JSONObject toJSONInternal(JSONObject json) throws JSONException {
		// notes is added before delegating so the superclass fills the same object.
		json.put("notes", notes);		
		
		return super.toJSONInternal(json);
	}
}
