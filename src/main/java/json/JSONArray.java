/*
 * Holds array elements and renders them as JSON array text. Strings are quoted and escaped, other
 * elements are written through their own toString, and wrap stores that text under one key of a
 * new JSONObject.
 */
package json;

import java.util.ArrayList;

/**
 * List whose toString renders JSON array text; strings are quoted with quotes and backslashes escaped.
 */
public class JSONArray extends ArrayList<Object> {

	public String[] toStringArray() {
		String[] ss = new String[size()];

		for (int i = 0; i < ss.length; i++) {
			Object o = get(i);
			ss[i] = (o != null) ? o.toString() : null;
		}

		return ss;
	}

	public JSONObject wrap(String name) {
		JSONObject res = new JSONObject();
		res.put(name, toString());
		return res;
	}

	@Override
	public String toString() {
		super.toString();
		
		StringBuilder sb = new StringBuilder();

		for (Object o : this) {
			if (sb.length() != 0) {
				sb.append(',');
			}

			if (o instanceof String) {
				// Backslashes are doubled before quotes are escaped, so the backslashes added for
				// quotes are not doubled again.
				sb.append('"').append(o.toString().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			} else
				sb.append(o.toString());
		}

		return "[" + sb.toString() + "]";
	}
}
