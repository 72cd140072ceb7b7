// Stand-in for the J2ME JSON library's org.json.me.JSONTokener: reads the whole text and hands it
// to android's org.json.JSONTokener.
package org.json.me;

import java.io.IOException;
import java.io.Reader;

public class JSONTokener {

	final org.json.JSONTokener tokener;

	public JSONTokener(String s) {
		tokener = new org.json.JSONTokener(s);
	}

	public JSONTokener(Reader reader) {
		this(readAll(reader));
	}

	private static String readAll(Reader reader) {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		try {
			int n;
			while ((n = reader.read(buf)) != -1) {
				sb.append(buf, 0, n);
			}
		} catch (IOException e) {
			throw new JSONException(e);
		}
		return sb.toString();
	}
}
