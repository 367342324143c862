package assembler;

import java.util.ArrayList;
import java.util.List;

import util.string.StringUtilities;

/**
 * A macro read from assembler source: its name, its named parameters and the lines of its body,
 * which are parsed again at each call.
 */
public class Macro {
	private final CharSequence name;
	private final CharSequence[] params;
	private final List<Z80SourceLine> lines = new ArrayList<Z80SourceLine>();

	/**
	 * @param name the name as it stands in the definition; the blanks around it are dropped
	 */
	public Macro(CharSequence name, CharSequence[] params) {
		// Only the name is trimmed; the params are kept as given.
		this.name = StringUtilities.trim(name);
		this.params = params;
	}

	public CharSequence getName() {
		return name;
	}

	public CharSequence[] getParams() {
		return params;
	}

	public void addLine(Z80SourceLine line) {
		lines.add(line);
	}

	/**
	 * This is the live list in order of addition, so changes made by callers show in the macro.
	 */
	public List<Z80SourceLine> getLines() {
		return lines;
	}
}
