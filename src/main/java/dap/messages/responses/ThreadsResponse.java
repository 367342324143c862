/*
 * Answers a threads request with a body whose "threads" array lists the given DebugThread objects.
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.DebugThread;

import json.JSONArray;
import json.JSONObject;

public class ThreadsResponse extends Response {
	private final DebugThread[] threads;
	
	public ThreadsResponse(Request request, String message, DebugThread[] threads) {
		super(request, message);
		this.threads = threads;
	}
	
	/**
	 * A null array is written as an empty one.
	 */
	@Override
	public JSONObject getBody() {
		JSONArray array = new JSONArray();
		if(threads != null) {
			// Each thread is added in array order. A null array still writes the "threads" key,
			// with an empty list.
			for(DebugThread element : threads) array.add(element);
		}
		JSONObject body = new JSONObject();
		body.put("threads", array);
		return body;
	}
}
