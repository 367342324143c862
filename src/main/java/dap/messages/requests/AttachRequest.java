package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

/**
 * Attaches to a debuggee that is already running; the attach properties are the arguments object itself.
 */
public class AttachRequest extends Request {
	/**
	 * No getters: callers read the properties from getArguments().
	 */
	public AttachRequest(JSONObject json) {
		super(json);
	}
}
