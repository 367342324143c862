package dap.messages.events;

import dap.messages.Event;

import json.JSONObject;

/**
 * Tells the client that the adapter is ready for configuration requests.
 */
public class InitializedEvent extends Event {
	/**
	 * Outgoing only: it takes the next sequence number.
	 */
	@Override
	public String getEvent() {
		return "initialized";
	}
	
	@Override
	public JSONObject getBody() {
		// This event carries no body.
		return null;
	}
}
