package dap.types;

import json.JSONObject;

/**
 * How the client wants values shown, as it sends it.
 */
public class ValueFormat extends JSONObject {
	public ValueFormat(JSONObject format) {
		// All client keys are kept, including ones this class has no getter for.
		putAll(format);
	}
}
