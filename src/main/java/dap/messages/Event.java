package dap.messages;

import json.JSONObject;

/**
 * An event; subclasses give its name and body. An event received from the client keeps the name
 * and body it came with.
 */
public class Event extends ProtocolMessage {
	private final String event;
	private final JSONObject body;
	
	/**
	 * For outgoing events: subclasses override getEvent and getBody.
	 */
	protected Event() {
		this.event = null;
		this.body = null;
	}
	
	/**
	 * For received events: a missing body stays null.
	 */
	Event(JSONObject json) {
		super(json);
		this.event = json.getString("event");
		this.body = json.getObjectOptional("body");
	}
	
	public String getEvent() {
		return event;
	}
	
	/**
	 * Null means the event carries no body.
	 */
	public JSONObject getBody() {
		return body;
	}
	
	@Override
	public String getType() {
		return "event";
	}
	
	@Override
	protected JSONObject toJSON() {
		// Uses the getters, so subclass overrides supply the name and body.
		JSONObject json = super.toJSON();
		json.put("event", getEvent());
		json.put("body", getBody());
		return json;
	}
}
