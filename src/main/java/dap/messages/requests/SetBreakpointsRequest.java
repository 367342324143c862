package dap.messages.requests;

import dap.messages.Request;
import dap.types.Source;
import dap.types.SourceBreakpoint;

import json.JSONArray;
import json.JSONObject;

/**
 * Replaces all breakpoints of one source.
 */
public class SetBreakpointsRequest extends Request {
	public SetBreakpointsRequest(JSONObject json) {
		super(json);
	}
	
	public Source getSource() {
		// Required: the source is read with no fallback value.
		return new Source(getArguments().getObject("source"));
	}
	
	/**
	 * Null when the client sends only the deprecated lines.
	 */
	public SourceBreakpoint[] getBreakpoints() {
		// An empty array is not null; it clears all breakpoints of the source.
		if(!getArguments().containsKey("breakpoints")) return null;
		JSONArray array = getArguments().getArray("breakpoints");
		SourceBreakpoint[] breakpoints = new SourceBreakpoint[array.size()];
		for(int i = 0; i < breakpoints.length; i++) {
			// Every element must be a JSON object or the cast fails.
			breakpoints[i] = new SourceBreakpoint((JSONObject)array.get(i));
		}
		return breakpoints;
	}
	
	/**
	 * Null when the client gives no lines.
	 */
	public int[] getLines() {
		return getArguments().getIntsOptional("lines");
	}
	
	public boolean isSourceModified() {
		return getArguments().getBoolean("sourceModified", false);
	}
}
