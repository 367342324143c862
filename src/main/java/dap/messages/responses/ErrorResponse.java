package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.Message;

import json.JSONObject;

/**
 * Answers a request that failed: success is false and the body holds the error.
 */
public class ErrorResponse extends Response {
	private final Message error;
	
	public ErrorResponse(Request request, String message, Message error) {
		// Passing false marks the response as failed; the text goes in the message and the details
		// in the body.
		super(request, message, false);
		this.error = error;
	}
	
	@Override
	public JSONObject getBody() {
		JSONObject body = new JSONObject();
		body.put("error", error);
		return body;
	}
}
