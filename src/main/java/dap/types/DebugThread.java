/*
 * A thread entry: its id, and its name passed through Variable.text.
 */
package dap.types;

import json.JSONObject;

public class DebugThread extends JSONObject {
	public DebugThread(int id, String name) {
		put("id", id);
		put("name", Variable.text(name));
	}
}
