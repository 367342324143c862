/*
 * Turns a parsed request object into a typed request. The static from picks a subclass by the
 * command string, and every subclass shares one constructor that reads the command and arguments
 * once. The subclass getters read their fields from the arguments object each time they are
 * called. toJSON writes the command and arguments after the seq and type that ProtocolMessage
 * writes.
 */
package dap.messages;

import dap.messages.requests.AttachRequest;
import dap.messages.requests.ContinueRequest;
import dap.messages.requests.DisconnectRequest;
import dap.messages.requests.EvaluateRequest;
import dap.messages.requests.GoToRequest;
import dap.messages.requests.InitializeRequest;
import dap.messages.requests.LaunchRequest;
import dap.messages.requests.NextRequest;
import dap.messages.requests.PauseRequest;
import dap.messages.requests.RestartFrameRequest;
import dap.messages.requests.ReverseContinueRequest;
import dap.messages.requests.ScopesRequest;
import dap.messages.requests.SetBreakpointsRequest;
import dap.messages.requests.SetExceptionBreakpoints;
import dap.messages.requests.SourceRequest;
import dap.messages.requests.StackTraceRequest;
import dap.messages.requests.StepBackRequest;
import dap.messages.requests.StepInRequest;
import dap.messages.requests.StepOutRequest;
import dap.messages.requests.ThreadsRequest;
import dap.messages.requests.VariablesRequest;

import json.JSONObject;

/**
 * A request from the client; a command without a class of its own stays a plain Request and gets
 * no response.
 */
public class Request extends ProtocolMessage {
	private final String command;
	private final JSONObject arguments;
	
	/**
	 * The base constructor takes seq from the JSON, so an incoming request keeps the number it
	 * arrived with and does not draw from the outgoing counter.
	 */
	protected Request(JSONObject json) {
		super(json);
		this.command = json.getString("command");
		// Subclass getters call getArguments() directly, so a missing arguments object is replaced
		// by an empty one here rather than left null.
		JSONObject arguments = json.getObjectOptional("arguments");
		this.arguments = arguments != null ? arguments : new JSONObject();
	}
	
	/**
	 * Reached from ProtocolMessage.from once the type is request. The command defaults to the
	 * empty string so that the switch never sees null, and a missing or unknown command falls to
	 * the default case.
	 */
	static Request from(JSONObject json) {
		switch(json.getString("command", "")) {
			case "initialize": return new InitializeRequest(json);
			case "disconnect": return new DisconnectRequest(json);
			case "setExceptionBreakpoints": return new SetExceptionBreakpoints(json);
			case "launch": return new LaunchRequest(json);
			case "attach": return new AttachRequest(json);
			case "threads": return new ThreadsRequest(json);
			case "setBreakpoints": return new SetBreakpointsRequest(json);
			case "continue": return new ContinueRequest(json);
			case "pause": return new PauseRequest(json);
			case "next": return new NextRequest(json);
			case "stepIn": return new StepInRequest(json);
			case "stepOut": return new StepOutRequest(json);
			case "stepBack": return new StepBackRequest(json);
			case "reverseContinue": return new ReverseContinueRequest(json);
			case "restartFrame": return new RestartFrameRequest(json);
			case "goto": return new GoToRequest(json);
			case "stackTrace": return new StackTraceRequest(json);
			case "scopes": return new ScopesRequest(json);
			case "variables": return new VariablesRequest(json);
			case "source": return new SourceRequest(json);
			case "evaluate": return new EvaluateRequest(json);
			// For example, a command such as "completions" has no case above and yields a plain
			// Request that still carries its command and arguments.
			default: return new Request(json);
		}
	}
	
	public String getCommand() {
		return command;
	}
	
	/**
	 * An absent arguments object reads as an empty one.
	 */
	public JSONObject getArguments() {
		return arguments;
	}
	
	@Override
	public String getType() {
		return "request";
	}
	
	@Override
	protected JSONObject toJSON() {
		JSONObject json = super.toJSON();
		json.put("command", command);
		// When the request arrived without arguments, an empty object is written here, because the
		// constructor replaced the missing value.
		json.put("arguments", arguments);
		return json;
	}
}
