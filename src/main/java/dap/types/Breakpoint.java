/*
 * Breakpoint built directly as its protocol JSON. Negative numeric arguments leave their keys out,
 * so the one-argument constructor sets only "verified" plus the nullable fields.
 */
package dap.types;

import json.JSONObject;

public class Breakpoint extends JSONObject {
	public Breakpoint(boolean verified) {
		this(-1, verified, null, null, -1, -1, -1, -1, null, null);
	}
	
	public Breakpoint(int id, boolean verified, String message, Source source, int line, int column, int endLine, int endColumn, String instructionReference, Integer offset) {
		if(id >= 0) put("id", id);
		put("verified", verified);
		put("message", message);
		put("source", source);
		if(line >= 0) put("line", line);
		if(column >= 0) put("column", column);
		if(endLine >= 0) put("endLine", endLine);
		if(endColumn >= 0) put("endColumn", endColumn);
		put("instructionReference", instructionReference);
		put("offset", offset);
	}
}
