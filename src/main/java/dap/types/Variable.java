package dap.types;

import json.JSONObject;

public class Variable extends JSONObject {
	public Variable(String name, String value) {
		this(name, value, null, null, 0);
	}
	
	public Variable(String name, String value, int variablesReference) {
		this(name, value, null, null, variablesReference);
	}
	
	public Variable(String name, String value, String type, String evaluateName) {
		this(name, value, type, evaluateName, 0);
	}
	
	/**
	 * A variablesReference of 0 means the variable has no children.
	 */
	public Variable(String name, String value, String type, String evaluateName, int variablesReference) {
		put("name", text(name));
		// A null value becomes an empty string, as the protocol requires a value; a null type or
		// evaluateName is kept as null.
		put("value", value != null ? text(value) : "");
		put("type", text(type));
		put("evaluateName", text(evaluateName));
		put("variablesReference", variablesReference);
	}
	
	/**
	 * JSONObject writes a value that reads as true, false, an object, an array or a number without
	 * quotes and drops one leading space from the others, so such a text gets a space in front to
	 * stay a string. A text that already starts with a space is left as it is.
	 */
	static String text(String text) {
		if(text == null || text.isEmpty() || text.charAt(0) == ' ') return text;
		char c = text.charAt(0);
		// Example: "12" becomes " 12" and "[x]" becomes " [x]", while "true1" and "abc" are left
		// as they are.
		if(c == '{' || c == '[' || text.equals("true") || text.equals("false") || text.matches("-?[0-9]+")) return " " + text;
		return text;
	}
}
