package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

/**
 * Asks for the scopes of the given stack frame.
 */
public class ScopesRequest extends Request {
	public ScopesRequest(JSONObject json) {
		super(json);
	}
	
	/**
	 * Required argument: read with no fallback value.
	 */
	public int getFrameId() {
		return getArguments().getInt("frameId");
	}
}
