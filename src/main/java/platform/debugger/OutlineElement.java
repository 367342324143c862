package platform.debugger;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the debugger's outline: an include, module, section or label with the table row it
 * starts at. The icon char tells its kind: 'I' include, ' ' module, 'S' section, 'R' RAM section,
 * 'C' code label, 'D' data label.
 */
class OutlineElement {
	private final String name;
	private final int row;
	/* -1 when the element has no address. */
	private final int address;
	private final char iconChar;
	private final List<OutlineElement> children = new ArrayList<>();

	/** The root of an outline. */
	OutlineElement() {
		// The root has an empty name, no row and no address.
		this("", -1, ' ');
	}

	/**
	 * For elements without an address; it is set to -1.
	 */
	OutlineElement(String name, int row, char iconChar) {
		this(name, row, -1, iconChar);
	}

	OutlineElement(String name, int row, int address, char iconChar) {
		this.name = name;
		this.row = row;
		this.address = address;
		this.iconChar = iconChar;
	}

	void addChild(OutlineElement child) {
		children.add(child);
	}

	List<OutlineElement> getChildren() {
		// Returns the live list, so changes through it change the tree.
		return children;
	}

	int getRow() {
		return row;
	}

	int getAddress() {
		return address;
	}

	char getIconChar() {
		return iconChar;
	}

	@Override
	public String toString() {
		// Only the name; row, address and kind are left out.
		return name;
	}
}
