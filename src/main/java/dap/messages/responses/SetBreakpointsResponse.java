/*
 * Answers a setBreakpoints request with a body whose "breakpoints" array lists the given
 * Breakpoint objects.
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.Breakpoint;

import json.JSONArray;
import json.JSONObject;

public class SetBreakpointsResponse extends Response {
	private final Breakpoint[] breakpoints;
	
	public SetBreakpointsResponse(Request request, String message, Breakpoint[] breakpoints) {
		super(request, message);
		this.breakpoints = breakpoints;
	}
	
	/**
	 * A null array is written as an empty one.
	 */
	@Override
	public JSONObject getBody() {
		JSONArray array = new JSONArray();
		if(breakpoints != null) {
			// Keeps the array's order and length, so the entry at each position stays the one the
			// caller placed there.
			for(Breakpoint element : breakpoints) array.add(element);
		}
		JSONObject body = new JSONObject();
		body.put("breakpoints", array);
		return body;
	}
}
