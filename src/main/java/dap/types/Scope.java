package dap.types;

import json.JSONObject;

public class Scope extends JSONObject {
	public enum PresentationHint {
		LOCALS, GLOBALS, REGISTERS
	}
	
	/**
	 * An expensive scope is fetched by the client only when the user opens it.
	 */
	public Scope(String name, PresentationHint presentationHint, int variablesReference, boolean expensive) {
		put("name", Variable.text(name));
		// Left out when null; the hint is sent in lower case, e.g. LOCALS as "locals".
		if(presentationHint != null) put("presentationHint", presentationHint.toString().toLowerCase());
		put("variablesReference", variablesReference);
		put("expensive", expensive);
	}
}
