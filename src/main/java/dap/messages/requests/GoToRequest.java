package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

/**
 * Moves the given thread to a goto target.
 */
public class GoToRequest extends Request {
	public GoToRequest(JSONObject json) {
		super(json);
	}
	
	/**
	 * Both ids are required and are read with no fallback value.
	 */
	public int getThreadId() {
		return getArguments().getInt("threadId");
	}
	
	public int getTargetId() {
		return getArguments().getInt("targetId");
	}
}
