// Stand-in for the J2ME JSON library's org.json.me.JSONException; unchecked, as its callers
// neither catch nor declare it everywhere.
package org.json.me;

public class JSONException extends RuntimeException {

	public JSONException(String message) {
		super(message);
	}

	public JSONException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
