/*
 * Answers a variables request with a body whose "variables" array lists the given Variable
 * objects.
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.Variable;

import json.JSONArray;
import json.JSONObject;

public class VariablesResponse extends Response {
	private final Variable[] variables;
	
	public VariablesResponse(Request request, String message, Variable[] variables) {
		super(request, message);
		this.variables = variables;
	}
	
	/**
	 * A null array is written as an empty one.
	 */
	@Override
	public JSONObject getBody() {
		JSONArray array = new JSONArray();
		if(variables != null) {
			// Each variable is added in array order. A null array still writes the "variables"
			// key, with an empty list.
			for(Variable element : variables) array.add(element);
		}
		JSONObject body = new JSONObject();
		body.put("variables", array);
		return body;
	}
}
