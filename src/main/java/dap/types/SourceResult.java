/*
 * Source text for a source request; null content is written as an empty string.
 */
package dap.types;

import json.JSONObject;

public class SourceResult extends JSONObject {
	public SourceResult(String content, String mimeType) {
		put("content", content != null ? Variable.text(content) : "");
		put("mimeType", mimeType);
	}
}
