/*
 * Answers a source request: getBody returns the stored SourceResult itself, a JSONObject already
 * holding content and mimeType, as the whole body.
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.SourceResult;

import json.JSONObject;

public class SourceResponse extends Response {
	private final SourceResult result;
	
	public SourceResponse(Request request, String message, SourceResult result) {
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
