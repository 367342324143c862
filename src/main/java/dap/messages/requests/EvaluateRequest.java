package dap.messages.requests;

import dap.messages.Request;
import dap.types.ValueFormat;

import json.JSONObject;

/**
 * Evaluates an expression in the given stack frame; the context tells where it is shown.
 */
public class EvaluateRequest extends Request {
	public enum Context {
		/**
		 * Matched by name, ignoring case, so "watch" gives WATCH.
		 */
		WATCH, REPL, HOVER, CLIPBOARD, VARIABLES
	}
	
	public EvaluateRequest(JSONObject json) {
		super(json);
	}
	
	public String getExpression() {
		return getArguments().getString("expression");
	}
	
	/**
	 * Frame 0, the innermost one, when the client gives none.
	 */
	public int getFrameId() {
		return getArguments().getInt("frameId", 0);
	}
	
	/**
	 * Null when the client gives no context or one that is not known.
	 */
	public Context getContext() {
		// An absent context never matches any name, so it gives null.
		String context = getArguments().getString("context");
		for(Context c : Context.values()) {
			if(c.toString().equalsIgnoreCase(context)) return c;
		}
		return null;
	}
	
	/**
	 * Null when the client gives no format.
	 */
	public ValueFormat getFormat() {
		// The format object is wrapped as sent.
		JSONObject format = getArguments().getObjectOptional("format");
		return format != null ? new ValueFormat(format) : null;
	}
}
