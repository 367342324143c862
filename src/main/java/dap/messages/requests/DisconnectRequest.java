package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

/**
 * Ends the session; the client may ask to restart it or to terminate the debuggee.
 */
public class DisconnectRequest extends Request {
	public DisconnectRequest(JSONObject json) {
		super(json);
	}
	
	/**
	 * False unless the client asks to restart.
	 */
	public boolean isRestart() {
		return getArguments().getBoolean("restart", false);
	}
	
	/**
	 * Null when the client does not say.
	 */
	public Boolean getTerminateDebuggee() {
		String terminateDebuggee = getArguments().getString("terminateDebuggee");
		// Any text other than "true", in any case, gives false.
		return terminateDebuggee != null ? Boolean.valueOf(terminateDebuggee) : null;
	}
}
