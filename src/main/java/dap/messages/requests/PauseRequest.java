/*
 * Wraps the pause command; the thread to suspend is read from its arguments.
 */
package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

/**
 * Suspends the given thread.
 */
public class PauseRequest extends Request {
	public PauseRequest(JSONObject json) {
		super(json);
	}
	
	/**
	 * There is no default here, unlike the optional fields read elsewhere.
	 */
	public int getThreadId() {
		return getArguments().getInt("threadId");
	}
}
