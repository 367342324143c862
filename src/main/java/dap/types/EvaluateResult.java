package dap.types;

import json.JSONObject;

public class EvaluateResult extends JSONObject {
	public EvaluateResult(String result) {
		// A variablesReference of 0 means there is nothing to expand.
		this(result, 0);
	}
	
	/**
	 * A variablesReference other than 0 lets the client expand the result.
	 */
	public EvaluateResult(String result, int variablesReference) {
		// A null result becomes an empty string, as the protocol requires a result string.
		put("result", result != null ? Variable.text(result) : "");
		put("variablesReference", variablesReference);
	}
	
	/**
	 * Shows a variable as the result: its value, type and children.
	 */
	public EvaluateResult(Variable variable) {
		put("result", variable.getString("value"));
		put("type", variable.getString("type"));
		put("variablesReference", variable.getString("variablesReference"));
	}
}
