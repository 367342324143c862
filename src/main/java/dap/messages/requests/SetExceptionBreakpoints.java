package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

/**
 * Names the exception breakpoint filters the client wants on.
 */
public class SetExceptionBreakpoints extends Request {
	public SetExceptionBreakpoints(JSONObject json) {
		super(json);
	}
	
	public String[] getFilters() {
		// Absent filters give an empty array, turning every filter off.
		if(!getArguments().containsKey("filters")) return new String[0];
		return getArguments().getArray("filters").toStringArray();
	}
}
