package dap.types;

import json.JSONObject;

/**
 * An error message for the client; showUser asks the client to show it to the user.
 */
public class Message extends JSONObject {
	public Message(int id, String format, boolean showUser) {
		put("id", id);
		// Passed through text so a numeric or bracketed format stays a JSON string.
		put("format", Variable.text(format));
		put("showUser", showUser);
	}
}
