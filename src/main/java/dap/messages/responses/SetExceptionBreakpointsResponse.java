/*
 * Response to a set-exception-breakpoints request that has no body; the request and
 * exceptionMessage go to Response.
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;

import json.JSONObject;

public class SetExceptionBreakpointsResponse extends Response {
	public SetExceptionBreakpointsResponse(Request request, String exceptionMessage) {
		super(request, exceptionMessage);
	}
	
	@Override
	public JSONObject getBody() {
		return null;
	}
}
