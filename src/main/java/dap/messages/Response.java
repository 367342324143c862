package dap.messages;

import json.JSONObject;

/**
 * A response to a request; subclasses give its body. A response received from the client keeps
 * the body it came with.
 */
public class Response extends ProtocolMessage {
	private final int requestSeq;
	private final String command;
	private final boolean success;
	private final String message;
	private final JSONObject body;
	
	/**
	 * Always marks the response as successful.
	 */
	protected Response(Request request, String message) {
		this(request, message, true);
	}
	
	/**
	 * The command is taken from the request, so a response answers the command it was built from.
	 */
	protected Response(Request request, String message, boolean success) {
		// requestSeq ties the response to its request.
		this.requestSeq = request.getSeq();
		this.command = request.getCommand();
		this.success = success;
		this.message = message;
		this.body = null;
	}
	
	Response(JSONObject json) {
		super(json);
		// request_seq reads as 0 when absent.
		this.requestSeq = json.getInt("request_seq", 0);
		this.command = json.getString("command");
		this.success = json.getBoolean("success");
		this.message = json.getString("message");
		this.body = json.getObjectOptional("body");
	}
	
	/**
	 * Null means the response carries no body.
	 */
	public JSONObject getBody() {
		return body;
	}
	
	@Override
	public String getType() {
		return "response";
	}
	
	@Override
	protected JSONObject toJSON() {
		JSONObject json = super.toJSON();
		json.put("request_seq", requestSeq);
		json.put("success", success);
		json.put("command", command);
		json.put("message", message);
		// Uses getBody, so subclasses supply the body and the body field stays null when sending.
		json.put("body", getBody());
		return json;
	}
}
