package dap.types;

import json.JSONObject;

/**
 * How the client wants stack frames shown, as it sends it.
 */
public class StackFrameFormat extends ValueFormat {
	public StackFrameFormat(JSONObject format) {
		// Every key the client sent is kept, as ValueFormat copies them all.
		super(format);
	}
}
