package com.synovan.walgo.server;

// Stand-in server helper: the smallest JSON reader/writer the stand-in backend needs (objects are
// LinkedHashMap, arrays ArrayList, numbers Long or Double), so the server runs on the bare JDK.

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.ws();
		if (p.i != text.length()) throw p.error("trailing text");
		return v;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> parseObject(String text) {
		Object v = parse(text);
		if (!(v instanceof Map)) throw new IllegalArgumentException("not a JSON object");
		return (Map<String, Object>) v;
	}

	/** Object from key/value pairs; pairs with a null value are left out, so no JSON null is ever sent. */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int k = 0; k < kv.length; k += 2)
			if (kv[k + 1] != null) m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	static String str(Map<String, Object> m, String key) {
		Object v = m == null ? null : m.get(key);
		return v == null ? null : v.toString();
	}

	static long num(Map<String, Object> m, String key, long def) {
		Object v = m == null ? null : m.get(key);
		return v instanceof Number ? ((Number) v).longValue() : def;
	}

	static boolean bool(Map<String, Object> m, String key) {
		return m != null && Boolean.TRUE.equals(m.get(key));
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Map<String, Object> m, String key) {
		Object v = m == null ? null : m.get(key);
		return v instanceof Map ? (Map<String, Object>) v : null;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(Map<String, Object> m, String key) {
		Object v = m == null ? null : m.get(key);
		return v instanceof List ? (List<Map<String, Object>>) v : Collections.<Map<String, Object>> emptyList();
	}

	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(v, b);
		return b.toString();
	}

	private static void write(Object v, StringBuilder b) {
		if (v instanceof Map || v instanceof Collection) {
			boolean isMap = v instanceof Map, first = true;
			b.append(isMap ? '{' : '[');
			for (Object o : isMap ? ((Map<?, ?>) v).entrySet() : (Collection<?>) v) {
				Object value = isMap ? ((Map.Entry<?, ?>) o).getValue() : o;
				if (isMap && value == null) continue;
				if (!first) b.append(',');
				first = false;
				if (isMap) quote(((Map.Entry<?, ?>) o).getKey().toString(), b).append(':');
				write(value, b);
			}
			b.append(isMap ? '}' : ']');
		} else if (v instanceof Number || v instanceof Boolean || v == null) {
			b.append(v);
		} else {
			quote(v.toString(), b);
		}
	}

	private static StringBuilder quote(String s, StringBuilder b) {
		b.append('"');
		for (char c : s.toCharArray()) {
			int k = "\"\\\n\r\t".indexOf(c);
			if (k >= 0) b.append('\\').append("\"\\nrt".charAt(k));
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"');
	}

	private Object value() {
		ws();
		if (i >= s.length()) throw error("unexpected end");
		char c = s.charAt(i);
		switch (c) {
		case '{': return object();
		case '[': return array();
		case '"': return string();
		case 't': return word("true", Boolean.TRUE);
		case 'f': return word("false", Boolean.FALSE);
		case 'n': return word("null", null);
		default: return number();
		}
	}

	private Map<String, Object> object() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		i++;
		ws();
		if (skip('}')) return m;
		do {
			ws();
			String key = string();
			ws();
			expect(':');
			m.put(key, value());
			ws();
		} while (skip(','));
		expect('}');
		return m;
	}

	private List<Object> array() {
		List<Object> a = new ArrayList<Object>();
		i++;
		ws();
		if (skip(']')) return a;
		do {
			a.add(value());
			ws();
		} while (skip(','));
		expect(']');
		return a;
	}

	private String string() {
		expect('"');
		StringBuilder b = new StringBuilder();
		while (i < s.length()) {
			char c = s.charAt(i++);
			if (c == '"') return b.toString();
			if (c != '\\') {
				b.append(c);
				continue;
			}
			char e = s.charAt(i++);
			if (e == 'u') {
				b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
				i += 4;
			} else {
				b.append("nrtbf".indexOf(e) >= 0 ? "\n\r\t\b\f".charAt("nrtbf".indexOf(e)) : e);
			}
		}
		throw error("unterminated string");
	}

	private Object number() {
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
		String n = s.substring(start, i);
		if (n.isEmpty()) throw error("unexpected character");
		if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0) return Long.valueOf(n);
		return Double.valueOf(n);
	}

	private Object word(String w, Object v) {
		if (!s.startsWith(w, i)) throw error("unexpected word");
		i += w.length();
		return v;
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
	}

	private boolean skip(char c) {
		if (i < s.length() && s.charAt(i) == c) {
			i++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!skip(c)) throw error("expected '" + c + "'");
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException("JSON: " + what + " at " + i);
	}
}
