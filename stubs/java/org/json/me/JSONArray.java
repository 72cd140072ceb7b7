// Stand-in for the J2ME JSON library's org.json.me.JSONArray, over android's org.json.JSONArray;
// getters follow org.json.me.JSONObject.
package org.json.me;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class JSONArray implements Serializable {

	transient org.json.JSONArray array;

	public JSONArray() {
		array = new org.json.JSONArray();
	}

	public JSONArray(String s) {
		try {
			array = new org.json.JSONArray(new JSONTokener(s).tokener);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	JSONArray(org.json.JSONArray array) {
		this.array = array;
	}

	public int length() {
		return array.length();
	}

	/**
	 * An index out of range gives null, where org.json.me's get throws JSONException.
	 */
	public Object get(int index) {
		return JSONObject.wrap(array.opt(index));
	}

	public String getString(int index) {
		return JSONObject.stringOf(array.opt(index));
	}

	public JSONObject getJSONObject(int index) {
		Object value = get(index);
		if (value != null && !(value instanceof JSONObject)) {
			throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
		}
		return (JSONObject) value;
	}

	public JSONArray put(Object value) {
		array.put(JSONObject.unwrap(value));
		return this;
	}

	public String toString() {
		return array.toString();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(array.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		array = new JSONArray((String) in.readObject()).array;
	}
}
