/*
 * Wraps the continue command; the thread to resume is read from its arguments.
 */
package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

/**
 * Resumes the given thread.
 */
public class ContinueRequest extends Request {
	public ContinueRequest(JSONObject json) {
		super(json);
	}
	
	/**
	 * There is no default here, unlike the optional fields read elsewhere.
	 */
	public int getThreadId() {
		return getArguments().getInt("threadId");
	}
}
