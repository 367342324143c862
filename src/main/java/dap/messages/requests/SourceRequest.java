package dap.messages.requests;

import dap.messages.Request;
import dap.types.Source;

import json.JSONObject;

/**
 * Asks for the content of a source, given by the source object or its reference.
 */
public class SourceRequest extends Request {
	public SourceRequest(JSONObject json) {
		super(json);
	}
	
	/**
	 * Null when the client gives only the reference.
	 */
	public Source getSource() {
		// Either this or the reference identifies the source.
		JSONObject source = getArguments().getObjectOptional("source");
		return source != null ? new Source(source) : null;
	}
	
	public int getSourceReference() {
		// 0 when absent, which leaves only the source object.
		return getArguments().getInt("sourceReference", 0);
	}
}
