package dap.messages.requests;

import dap.messages.Request;
import dap.types.SteppingGranularity;

import json.JSONObject;

/**
 * Steps into the call on the current line of the given thread.
 */
public class StepInRequest extends Request {
	public StepInRequest(JSONObject json) {
		super(json);
	}
	
	public int getThreadId() {
		return getArguments().getInt("threadId");
	}
	
	/**
	 * Null when the client gives no granularity or one that is not known.
	 */
	public SteppingGranularity getGranularity() {
		// Case-insensitive name match; an absent granularity gives null.
		String granularity = getArguments().getString("granularity");
		for(SteppingGranularity g : SteppingGranularity.values()) {
			if(g.toString().equalsIgnoreCase(granularity)) return g;
		}
		return null;
	}
}
