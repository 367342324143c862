package assembler;

/**
 * A section of assembler source: its name, how it may be placed, its size and origin, and the
 * lines [begin, end) of the parse result it holds.
 */
public class Section {
	/**
	 * How the assembler may place a section (the WLA-DX section types; RGBDS sections map to
	 * FREE and SUPERFREE).
	 */
	public enum Mode {
		FREE, FORCE, OVERWRITE, SEMIFREE, SEMISUBFREE, SUPERFREE
	}

	private final CharSequence name;
	private final Mode mode;
	private final int size;
	private final int org;
	private final int bank;
	private final int begin;
	/**
	 * end is exclusive, so the section holds end - begin lines.
	 */
	private final int end;

	/**
	 * @param begin the index of the section's first line in the parsed lines
	 * @param end the index after the section's last line
	 */
	public Section(CharSequence name, Mode mode, int size, int org, int bank, int begin, int end) {
		// Nothing is checked here. begin equal to end is a section without lines, and size, org
		// and bank are kept as given.
		this.name = name;
		this.mode = mode;
		this.size = size;
		this.org = org;
		this.bank = bank;
		this.begin = begin;
		this.end = end;
	}

	public CharSequence getName() {
		return name;
	}

	public Mode getMode() {
		return mode;
	}

	public int getSize() {
		return size;
	}

	public int getOrg() {
		return org;
	}

	public int getBank() {
		return bank;
	}

	public int getBegin() {
		return begin;
	}

	public int getEnd() {
		return end;
	}
}
