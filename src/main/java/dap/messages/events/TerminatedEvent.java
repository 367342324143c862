package dap.messages.events;

import dap.messages.Event;

import json.JSONObject;

/**
 * Tells the client that the debugging session has ended.
 */
public class TerminatedEvent extends Event {
	/**
	 * Outgoing only: it takes the next sequence number.
	 */
	@Override
	public String getEvent() {
		return "terminated";
	}
	
	@Override
	public JSONObject getBody() {
		// This event carries no body.
		return null;
	}
}
