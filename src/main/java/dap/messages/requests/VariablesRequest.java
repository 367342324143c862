package dap.messages.requests;

import dap.messages.Request;
import dap.types.ValueFormat;

import json.JSONObject;

/**
 * Asks for the children of a variables reference; count 0 means all of them.
 */
public class VariablesRequest extends Request {
	public enum Filter {
		/**
		 * Matched by name, ignoring case, so "named" gives NAMED.
		 */
		INDEXED, NAMED
	}
	
	public VariablesRequest(JSONObject json) {
		super(json);
	}
	
	public int getVariablesReference() {
		return getArguments().getInt("variablesReference");
	}
	
	/**
	 * Null when the client wants both kinds of children.
	 */
	public Filter getFilter() {
		// An absent filter matches nothing and gives null.
		String filter = getArguments().getString("filter");
		for(Filter f : Filter.values()) {
			if(f.toString().equalsIgnoreCase(filter)) return f;
		}
		return null;
	}
	
	public int getStart() {
		return getArguments().getInt("start", 0);
	}
	
	public int getCount() {
		// 0, the default, asks for all children from start on.
		return getArguments().getInt("count", 0);
	}
	
	/**
	 * Null when the client gives no format.
	 */
	public ValueFormat getFormat() {
		JSONObject format = getArguments().getObjectOptional("format");
		return format != null ? new ValueFormat(format) : null;
	}
}
