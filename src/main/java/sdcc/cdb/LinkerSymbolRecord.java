package sdcc.cdb;

/**
 * An L: record giving the address of a symbol: L:{G|F<file>|L<function>}$name$level$block:address.
 * The address holds the bank in bits 16 and up.
 */
public class LinkerSymbolRecord implements Record {
	private final String scope;
	private final String name;
	private final int address;

	public LinkerSymbolRecord(String text) {
		// The address follows the last colon: G$main$0$0:10100 gives scope G, name main and
		// address 0x10100, bank 1.
		int colon = text.lastIndexOf(':');
		String[] parts = text.substring(0, colon).split("\\$");
		scope = parts[0];
		name = parts[1];
		// A long, so that eight hex digits with the top bit set fit.
		address = (int)Long.parseLong(text.substring(colon + 1).trim(), 16);
	}

	public String getScope() {
		return scope;
	}

	public String getName() {
		return name;
	}

	public int getAddress() {
		return address;
	}
}
