/*
 * Builds the continued event for one thread. getEvent and getBody override the null fields that
 * the no-argument Event constructor leaves, and the body is built anew on every call.
 */
package dap.messages.events;

import dap.messages.Event;

import json.JSONObject;

public class ContinuedEvent extends Event {
	private final int threadId;
	private final Boolean allThreadsContinued;
	
	/**
	 * This form leaves allThreadsContinued null.
	 */
	public ContinuedEvent(int threadId) {
		this(threadId, null);
	}
	
	public ContinuedEvent(int threadId, Boolean allThreadsContinued) {
		this.threadId = threadId;
		this.allThreadsContinued = allThreadsContinued;
	}
	
	@Override
	public String getEvent() {
		return "continued";
	}
	
	@Override
	public JSONObject getBody() {
		JSONObject body = new JSONObject();
		body.put("threadId", threadId);
		body.put("allThreadsContinued", allThreadsContinued);
		return body;
	}
}
