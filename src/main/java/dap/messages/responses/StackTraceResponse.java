/*
 * Answers a stackTrace request with a body whose "stackFrames" array lists the given frames.
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.StackFrame;

import json.JSONArray;
import json.JSONObject;

public class StackTraceResponse extends Response {
	private final StackFrame[] stackFrames;
	
	public StackTraceResponse(Request request, String message, StackFrame[] stackFrames) {
		super(request, message);
		this.stackFrames = stackFrames;
	}
	
	/**
	 * A null array is written as an empty one.
	 */
	@Override
	public JSONObject getBody() {
		JSONArray array = new JSONArray();
		if(stackFrames != null) {
			// The frames keep the array's order, so the first element is written first. A null
			// array gives an empty list rather than a missing key.
			for(StackFrame element : stackFrames) array.add(element);
		}
		JSONObject body = new JSONObject();
		body.put("stackFrames", array);
		return body;
	}
}
