/*
 * Answers a scopes request with a body whose "scopes" array holds the given Scope objects in their
 * array order. A null array still writes the key, with an empty list.
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.Scope;

import json.JSONArray;
import json.JSONObject;

public class ScopesResponse extends Response {
	private final Scope[] scopes;
	
	public ScopesResponse(Request request, String message, Scope[] scopes) {
		super(request, message);
		this.scopes = scopes;
	}
	
	/**
	 * A null array is written as an empty one.
	 */
	@Override
	public JSONObject getBody() {
		JSONArray array = new JSONArray();
		if(scopes != null) {
			for(Scope element : scopes) array.add(element);
		}
		JSONObject body = new JSONObject();
		body.put("scopes", array);
		return body;
	}
}
