package dap.base;

import java.util.Map;

/**
 * One frame as it arrives from the client: its header lines and its UTF-8 JSON content.
 */
public class DebugAdapterProtocolMessage {
	/**
	 * Held as raw text; ProtocolMessage.from parses it.
	 */
	private final String content;
	
	public DebugAdapterProtocolMessage(Map<String,String> headers, String content) {
		// Only Content-Length matters, and the base protocol has already used it.
		this.content = content;
	}
	
	public String getContent() {
		return content;
	}
}
