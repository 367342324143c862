/*
 * Stores every value as its string form, converting typed values on put and parsing them back on
 * get. Nested objects and arrays are kept as JSON text and parsed again through JSONParser on each
 * read. toString rebuilds JSON text by judging each value's type from its string: booleans,
 * integers, and text starting with a brace or bracket are written bare, and everything else is
 * quoted and escaped. A put with a null value stores nothing and returns null, so the key keeps
 * any earlier value.
 */
package json;

import java.util.HashMap;
import java.util.Map;

public class JSONObject extends HashMap<String, String> {
	/**
	 * The length of the longest int text: the eleven characters of the minimum value, minus sign
	 * included.
	 */
	private static final int MAX_LEN_NUMBER_LITERAL = Integer.toString(Integer.MIN_VALUE).length();

	public String getString(String name) {
		Object value = get(name);

		return (value != null) ? value.toString() : null;
	}

	public String getString(String key, String defaultValue) {
		String value = get(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * Throws NumberFormatException when the key is absent or its value is not an integer.
	 */
	public int getInt(String key) {
		return Integer.parseInt(get(key));
	}

	/**
	 * Any parse failure, an absent key included, falls back to defaultValue.
	 */
	public int getInt(String key, int defaultValue) {
		try {
			return Integer.parseInt(get(key));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Returns null only when the key is absent; otherwise the stored text must be a JSON array of
	 * integers.
	 */
	public int[] getIntsOptional(String key) {
		String value = get(key);
		if (value == null) {
			return null;
		}

		JSONArray values = JSONParser.parseArray(value);
		int[] result = new int[values.size()];

		for (int i = 0; i < result.length; i++) {
			result[i] = Integer.parseInt(values.get(i).toString());
		}

		return result;
	}

	/**
	 * An absent key reads as false, since Boolean.parseBoolean treats null as false.
	 */
	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(get(key));
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = get(key);

		return (value != null) ? Boolean.parseBoolean(value) : defaultValue;
	}

	public JSONObject getObject(String key) {
		return JSONParser.parse(get(key));
	}

	public JSONObject getObjectOptional(String key) {
		String value = get(key);

		return value != null ? JSONParser.parse(value) : null;
	}

	public JSONArray getArray(String key) {
		return JSONParser.parseArray(get(key));
	}

	@Override
	public String put(String key, String value) {
		if (value == null) {
			return null;
		}

		return super.put(key, value);
	}

	public Object put(String key, Object value) {
		if (value == null) {
			return null;
		}

		return put(key, value.toString());
	}

	public String put(String key, int value) {
		return put(key, Integer.toString(value));
	}

	public String put(String key, boolean value) {
		return put(key, Boolean.toString(value));
	}

	public String put(String key, JSONObject value) {
		if (value == null) {
			return null;
		}

		return put(key, value.toString());
	}

	public String put(String key, JSONArray value) {
		if (value == null) {
			return null;
		}

		return put(key, value.toString());
	}

	/**
	 * Accepts an integer as JSON writes it, at most 11 characters: an optional leading minus, then
	 * digits without a leading zero.
	 */
	private static boolean isNumber(String text) {
		if (text.isEmpty() || text.length() > MAX_LEN_NUMBER_LITERAL) {
			return false;
		}

		int start = text.charAt(0) == '-' ? 1 : 0;
		// Rejects a lone minus sign and numbers such as 012 or -05; a single 0 passes because its
		// length equals start + 1.
		if (start == text.length() || text.charAt(start) == '0' && text.length() > start + 1) {
			return false;
		}

		for (int i = start; i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i))) {
				return false;
			}
		}

		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> kvp : entrySet()) {
			if (sb.length() != 0) {
				sb.append(',');
			}

			sb.append('"').append(kvp.getKey()).append('"').append(':');

			String value = kvp.getValue();

			// An empty value has no first character to inspect, so it is written as an empty
			// string at once.
			if (value.isEmpty()) {
				sb.append("\"\"");
				continue;
			}

			char firstCharOfValue = value.charAt(0);

			// A value is written bare when its text looks like a boolean, integer, object or
			// array, so the string "42" and the int 42 both render as 42.
			if ("true".equals(value) || "false".equals(value) || firstCharOfValue == '{'
					|| firstCharOfValue == '[' || isNumber(value)) {
				sb.append(value);
			} else {
				// Only one leading space is dropped from a quoted value; any further leading
				// spaces are kept.
				if (firstCharOfValue == ' ') {
					value = value.substring(1);
				}

				sb.append('"');
				for (int i = 0; i < value.length(); i++) {
					char c = value.charAt(i);
					if (c == '\\' || c == '"') {
						sb.append('\\').append(c);
					} else if (c == '\t') {
						sb.append("\\t");
					} else if (c == '\n') {
						sb.append("\\n");
					} else if (c < ' ') {
						// other control characters, such as a carriage return, are not allowed
						// in a JSON string as they are
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
				}
				sb.append('"');
			}
		}

		return "{" + sb.toString() + "}";
	}
}
