package dap.types;

import json.JSONObject;

public class StackFrame extends JSONObject {
	/**
	 * A null source is left out; line and column are always written.
	 */
	public StackFrame(int id, String name, Source source, int line, int column) {
		put("id", id);
		// Passed through text so a numeric or bracketed frame name stays a string.
		put("name", Variable.text(name));
		put("source", source);
		put("line", line);
		put("column", column);
	}
}
