/*
 * Answers an evaluate request: getBody returns the stored EvaluateResult itself, a JSONObject
 * already holding result and variablesReference, as the whole body.
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.EvaluateResult;

import json.JSONObject;

public class EvaluateResponse extends Response {
	private final EvaluateResult result;
	
	public EvaluateResponse(Request request, String message, EvaluateResult result) {
		super(request, message);
		this.result = result;
	}
	
	/**
	 * The body is the result itself.
	 */
	@Override
	public JSONObject getBody() {
		return result;
	}
}
