package hexeditor;

/**
 * A HexEditorModel whose text column shows each byte as its printable ASCII character, or "."
 * when the byte has none.
 */
public abstract class AbstractHexEditorModel implements HexEditorModel {
	@Override
	public String getSymbolAt(int row, int column) {
		int value = getValueAt(row, column);
		// Only 0x20 to 0x7E are printable ASCII; control codes, DEL and values above 0x7E show
		// ".".
		return value >= 0x20 && value < 0x7F ? String.valueOf((char)value) : ".";
	}
}
