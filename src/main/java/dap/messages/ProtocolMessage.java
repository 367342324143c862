package dap.messages;

import dap.base.DebugAdapterProtocolMessage;

import java.util.concurrent.atomic.AtomicInteger;

import json.JSONObject;
import json.JSONParser;

/**
 * A DAP message; toString gives its complete JSON text.
 */
public abstract class ProtocolMessage {
	/**
	 * Messages are sent from several threads, so the sequence counter is atomic.
	 */
	private static final AtomicInteger counter = new AtomicInteger(1);
	
	private final int seq;
	
	/**
	 * An outgoing message takes the next sequence number.
	 */
	protected ProtocolMessage() {
		// The first message after a reset gets 1.
		this.seq = counter.getAndIncrement();
	}
	
	/**
	 * An incoming message keeps the sequence number it was sent with.
	 */
	protected ProtocolMessage(JSONObject json) {
		// A received message without seq reads as 0.
		this.seq = json.getInt("seq", 0);
	}
	
	/**
	 * Every new connection numbers its messages from 1 again.
	 */
	public static void resetCounter() {
		// Not tied to any one connection, so call it before a session starts.
		counter.set(1);
	}
	
	/**
	 * Returns the typed form of a received frame, or null if its type is none of request,
	 * response and event.
	 */
	public static ProtocolMessage from(DebugAdapterProtocolMessage message) {
		// Gives null for unparsable content or for an unknown or missing type.
		JSONObject json = JSONParser.parse(message.getContent());
		if(json == null) return null;
		// A missing type reads as "" and falls through to null.
		switch(json.getString("type", "")) {
			case "request":
				return Request.from(json);
			case "response":
				return new Response(json);
			case "event":
				return new Event(json);
			default:
				return null;
		}
	}
	
	public int getSeq() {
		return seq;
	}
	
	public abstract String getType();
	
	protected JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("seq", seq);
		json.put("type", getType());
		return json;
	}
	
	@Override
	public String toString() {
		return toJSON().toString();
	}
}
