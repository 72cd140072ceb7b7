// Stand-in for the J2ME JSON library's org.json.me.JSONObject with its extra getters (a missing key
// reads as null, the *Opt getters take a default, a JSON null reads as ""), over android's org.json.
package org.json.me;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class JSONObject implements Serializable {

	transient org.json.JSONObject json;

	public JSONObject() {
		json = new org.json.JSONObject();
	}

	public JSONObject(String s) {
		this(new JSONTokener(s));
	}

	public JSONObject(JSONTokener tokener) {
		try {
			json = new org.json.JSONObject(tokener.tokener);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	JSONObject(org.json.JSONObject json) {
		this.json = json;
	}

	static Object wrap(Object value) {
		if (value instanceof org.json.JSONObject) {
			return new JSONObject((org.json.JSONObject) value);
		}
		if (value instanceof org.json.JSONArray) {
			return new JSONArray((org.json.JSONArray) value);
		}
		return value == org.json.JSONObject.NULL ? null : value;
	}

	static Object unwrap(Object value) {
		if (value instanceof JSONObject) {
			return ((JSONObject) value).json;
		}
		if (value instanceof JSONArray) {
			return ((JSONArray) value).array;
		}
		return value == null ? org.json.JSONObject.NULL : value;
	}

	static String stringOf(Object raw) {
		if (raw == null) {
			return null;
		}
		return raw == org.json.JSONObject.NULL ? "" : raw.toString();
	}

	public Object get(String key) {
		return wrap(json.opt(key));
	}

	public String getString(String key) {
		return stringOf(json.opt(key));
	}

	public Long getLong(String key) {
		Object value = get(key);
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return Long.valueOf(value.toString());
		} catch (NumberFormatException e) {
			throw new JSONException("JSONObject[" + key + "] is not a number.");
		}
	}

	public long getLongOpt(String key, long defaultValue) {
		return json.optLong(key, defaultValue);
	}

	public int getIntOpt(String key, int defaultValue) {
		return json.optInt(key, defaultValue);
	}

	public boolean getBooleanOpt(String key, boolean defaultValue) {
		return json.optBoolean(key, defaultValue);
	}

	public Date getDate(String key) {
		Long time = getLong(key);
		return time == null ? null : new Date(time);
	}

	public JSONObject getJSONObject(String key) {
		Object value = get(key);
		if (value != null && !(value instanceof JSONObject)) {
			throw new JSONException("JSONObject[" + key + "] is not a JSONObject.");
		}
		return (JSONObject) value;
	}

	public JSONArray getJSONArray(String key) {
		Object value = get(key);
		if (value != null && !(value instanceof JSONArray)) {
			throw new JSONException("JSONObject[" + key + "] is not a JSONArray.");
		}
		return (JSONArray) value;
	}

	/** A null value is kept as a JSON null, which getString reads back as "". */
	public JSONObject put(String key, Object value) {
		try {
			json.put(key, unwrap(value));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
		return this;
	}

	/** Dates are kept as milliseconds, as getDate reads them. */
	public JSONObject put(String key, Date value) {
		return put(key, value == null ? null : (Object) value.getTime());
	}

	public Object remove(String key) {
		return wrap(json.remove(key));
	}

	public Iterable<String> keys() {
		List<String> keys = new ArrayList<String>();
		for (Iterator<String> it = json.keys(); it.hasNext();) {
			keys.add(it.next());
		}
		return keys;
	}

	public int length() {
		return json.length();
	}

	public String toString() {
		return json.toString();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(json.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		json = new JSONObject((String) in.readObject()).json;
	}
}
