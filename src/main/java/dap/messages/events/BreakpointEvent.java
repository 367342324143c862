/*
 * Event reporting that a breakpoint was added, changed or removed, with the breakpoint as a JSON
 * value in the body.
 */
package dap.messages.events;

import dap.messages.Event;
import dap.types.Breakpoint;

import json.JSONObject;

public class BreakpointEvent extends Event {
	public enum Reason {
		CHANGED, NEW, REMOVED
	}
	private final Reason reason;
	private final Breakpoint breakpoint;
	
	public BreakpointEvent(Reason reason, Breakpoint breakpoint) {
		this.reason = reason;
		this.breakpoint = breakpoint;
	}
	
	@Override
	public String getEvent() {
		return "breakpoint";
	}

	@Override
	public JSONObject getBody() {
		JSONObject body = new JSONObject();
		// The enum goes in as its lower-case name, as the protocol expects.
		body.put("reason", reason.name().toLowerCase());
		// Breakpoint is itself a JSONObject, so it nests directly.
		body.put("breakpoint", breakpoint);
		return body;
	}
}
