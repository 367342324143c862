/*
 * Acknowledges a reverseContinue request; getBody returns null, so the response has no body
 * fields.
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;

import json.JSONObject;

public class ReverseContinueResponse extends Response {
	public ReverseContinueResponse(Request request, String message) {
		super(request, message);
	}
	
	@Override
	public JSONObject getBody() {
		return null;
	}
}
