package dap.messages.requests;

import dap.messages.Request;
import dap.types.SteppingGranularity;

import json.JSONObject;

/**
 * Runs the given thread until the current function returns.
 */
public class StepOutRequest extends Request {
	public StepOutRequest(JSONObject json) {
		super(json);
	}
	
	public int getThreadId() {
		return getArguments().getInt("threadId");
	}
	
	/**
	 * Null when the client gives no granularity or one that is not known.
	 */
	public SteppingGranularity getGranularity() {
		// Enum names match regardless of case; no granularity gives null.
		String granularity = getArguments().getString("granularity");
		for(SteppingGranularity g : SteppingGranularity.values()) {
			if(g.toString().equalsIgnoreCase(granularity)) return g;
		}
		return null;
	}
}
