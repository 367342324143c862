package dap.messages.requests;

import dap.messages.Request;
import dap.types.StackFrameFormat;

import json.JSONObject;

/**
 * Asks for the stack frames of the given thread; levels 0 means all frames.
 */
public class StackTraceRequest extends Request {
	public StackTraceRequest(JSONObject json) {
		super(json);
	}
	
	public int getThreadId() {
		return getArguments().getInt("threadId");
	}
	
	public int getStartFrame() {
		// Frames count from 0, the innermost.
		return getArguments().getInt("startFrame", 0);
	}
	
	public int getLevels() {
		// 0, also the default, asks for every frame from startFrame on.
		return getArguments().getInt("levels", 0);
	}
	
	/**
	 * Null when the client gives no format.
	 */
	public StackFrameFormat getStackFrameFormat() {
		JSONObject format = getArguments().getObjectOptional("format");
		return format != null ? new StackFrameFormat(format) : null;
	}
}
