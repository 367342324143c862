package dap.types;

import java.io.File;

import json.JSONObject;

public class Source extends JSONObject {
	/**
	 * A source the client reads from the file itself.
	 */
	public Source(File file) {
		put("name", Variable.text(file.getName()));
		put("path", Variable.text(file.getAbsolutePath()));
	}
	
	/**
	 * A source without a path, whose content the client asks for with a source request; the
	 * file, which may be null, only gives the name.
	 */
	public Source(File file, int sourceReference) {
		if(file != null) put("name", Variable.text(file.getName()));
		// Only a positive reference is written; otherwise the key is left out, and
		// getSourceReference reads 0.
		if(sourceReference > 0) put("sourceReference", sourceReference);
	}
	
	/**
	 * A source as the client sends it.
	 */
	public Source(JSONObject source) {
		// Copies every key the client sent, so a path or reference it gave is kept.
		putAll(source);
	}
	
	/**
	 * 0 when the source has no reference.
	 */
	public int getSourceReference() {
		return getInt("sourceReference", 0);
	}
	
	/**
	 * Null when the source has no path.
	 */
	public String getPath() {
		return getString("path");
	}
}
