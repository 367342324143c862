package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;

/**
 * Switches the find dialog between text and HEX search: the shared check box means "Case
 * sensitive" for text and "Little endian" for HEX byte strings.
 */
class MemoryEditorFindDialogClosure implements ActionListener {
	private final MemoryEditor.FindDialog dialog;
	private final JRadioButton radioText;

	MemoryEditorFindDialogClosure(MemoryEditor.FindDialog dialog, JRadioButton radioText) {
		this.dialog = dialog;
		this.radioText = radioText;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Only the label changes; the checked state carries over into the other mode.
		dialog.checkBoxCSorLE.setText(radioText.isSelected() ? "Case sensitive" : "Little endian");
	}
}
