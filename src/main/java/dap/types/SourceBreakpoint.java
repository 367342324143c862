package dap.types;

import json.JSONObject;

/**
 * A breakpoint as the client sends it in a setBreakpoints request.
 */
public class SourceBreakpoint extends JSONObject {
	public SourceBreakpoint(JSONObject breakpoint) {
		putAll(breakpoint);
	}
	
	public int getLine() {
		// Read without a default, as the protocol always sends a line.
		return getInt("line");
	}
	
	/**
	 * Null when the breakpoint has no condition.
	 */
	public String getCondition() {
		return getString("condition");
	}
	
	/**
	 * Null unless the breakpoint is a logpoint.
	 */
	public String getLogMessage() {
		return getString("logMessage");
	}
}
