package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

/**
 * Starts the debuggee; the launch properties are the arguments object itself.
 */
public class LaunchRequest extends Request {
	public LaunchRequest(JSONObject json) {
		super(json);
	}
	
	/**
	 * A launch debugs unless noDebug is true.
	 */
	public boolean isNoDebug() {
		return getArguments().getBoolean("noDebug", false);
	}
}
