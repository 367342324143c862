/*
 * Wraps the restartFrame command, which reads only frameId from its arguments.
 */
package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

/**
 * Restarts the given stack frame.
 */
public class RestartFrameRequest extends Request {
	public RestartFrameRequest(JSONObject json) {
		super(json);
	}
	
	/**
	 * There is no default here, unlike EvaluateRequest, which falls back to frame 0.
	 */
	public int getFrameId() {
		return getArguments().getInt("frameId");
	}
}
