package sdcc.cdb;

/**
 * An L:X record giving the end address of a function: L:X{G|F<file>|L<function>}$name$level$block:address.
 */
public class LinkerSymbolEndRecord extends LinkerSymbolRecord {
	public LinkerSymbolEndRecord(String text) {
		// Dropping the X leaves the layout of a symbol record, whose address here is the end.
		super(text.substring(1));
	}
}
