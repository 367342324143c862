/*
 * Event reporting that execution stopped, with a reason and optional details. The short
 * constructor leaves every optional field null.
 */
package dap.messages.events;

import dap.messages.Event;

import json.JSONObject;

public class StoppedEvent extends Event {
	public enum Reason {
		STEP,
		BREAKPOINT,
		EXCEPTION,
		PAUSE,
		ENTRY,
		GOTO,
		FUNCTION_BREAKPOINT,
		DATA_BREAKPOINT,
		INSTRUCTION_BREAKPOINT
	}
	
	private final Reason reason;
	private final String description;
	private final int threadId;
	private final Boolean preserveFocusHint;
	private final String text;
	private final Boolean allThreadsStopped;
	
	public StoppedEvent(Reason reason, int threadId) {
		this(reason, null, threadId, null, null, null);
	}
	
	public StoppedEvent(Reason reason, String description, int threadId, Boolean preserveFocusHint, String text, Boolean allThreadsStopped) {
		this.reason = reason;
		this.description = description;
		this.threadId = threadId;
		this.preserveFocusHint = preserveFocusHint;
		this.text = text;
		this.allThreadsStopped = allThreadsStopped;
	}
	
	@Override
	public String getEvent() {
		return "stopped";
	}
	
	@Override
	public JSONObject getBody() {
		JSONObject body = new JSONObject();
		// Multi-word reasons become lower-case words separated by spaces: FUNCTION_BREAKPOINT is
		// sent as "function breakpoint".
		body.put("reason", reason.toString().toLowerCase().replace("_", " "));
		body.put("description", description);
		// A negative threadId means no thread, and the key is left out of the body.
		if(threadId >= 0) body.put("threadId", threadId);
		body.put("preserveFocusHint", preserveFocusHint);
		body.put("text", text);
		body.put("allThreadsStopped", allThreadsStopped);
		return body;
	}
}
