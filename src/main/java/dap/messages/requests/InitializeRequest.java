package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

/**
 * The first request of a session; the client tells how it counts lines and columns.
 */
public class InitializeRequest extends Request {
	public InitializeRequest(JSONObject json) {
		super(json);
	}
	
	/**
	 * Lines start at 1 unless the client says otherwise.
	 */
	public boolean isLinesStartAt1() {
		return getArguments().getBoolean("linesStartAt1", true);
	}
	
	/**
	 * Like lines, columns count from 1 unless the client sends false.
	 */
	public boolean isColumnsStartAt1() {
		return getArguments().getBoolean("columnsStartAt1", true);
	}
}
