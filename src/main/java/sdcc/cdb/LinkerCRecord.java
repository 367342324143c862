package sdcc.cdb;

/**
 * An L:C record mapping a C source line to the address where its code ends:
 * L:C$filename$line$level$block:address.
 */
public class LinkerCRecord implements Record {
	private final String filename;
	private final int lineNumber;
	private final String level;
	private final int endAddress;

	public LinkerCRecord(String text) {
		int colon = text.lastIndexOf(':');
		String fields = text.substring(2, colon);
		int blockPos = fields.lastIndexOf('$');
		int levelPos = fields.lastIndexOf('$', blockPos - 1);
		int linePos = fields.lastIndexOf('$', levelPos - 1);
		filename = fields.substring(0, linePos);
		lineNumber = Integer.parseInt(fields.substring(linePos + 1, levelPos));
		level = fields.substring(levelPos + 1, blockPos);
		// Parsed as a long so that eight hex digits with the top bit set fit; the cast keeps the
		// low 32 bits.
		endAddress = (int)Long.parseLong(text.substring(colon + 1).trim(), 16);
	}

	public String getFilename() {
		return filename;
	}

	/** @return the 1-based line number */
	public int getLineNumber() {
		return lineNumber;
	}

	public String getLevel() {
		return level;
	}

	public int getEndAddress() {
		return endAddress;
	}
}
