/*
 * Wraps the reverseContinue command; the thread to run backwards is read from its arguments.
 */
package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

/**
 * Runs the given thread backwards.
 */
public class ReverseContinueRequest extends Request {
	public ReverseContinueRequest(JSONObject json) {
		super(json);
	}
	
	/**
	 * There is no default here, unlike the optional fields read elsewhere.
	 */
	public int getThreadId() {
		return getArguments().getInt("threadId");
	}
}
