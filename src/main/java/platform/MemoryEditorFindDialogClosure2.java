package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * Find Previous: searches the current tab backwards from the selection, as text (through the table
 * file when one is loaded) or as a HEX byte string, and shows the result in the status label.
 */
class MemoryEditorFindDialogClosure2 implements ActionListener {
	private final MemoryEditor.FindDialog dialog;
	private final JRadioButton radioText;
	private final JLabel statusLabel;

	MemoryEditorFindDialogClosure2(MemoryEditor.FindDialog dialog, JRadioButton radioText, JLabel statusLabel) {
		this.dialog = dialog;
		this.radioText = radioText;
		this.statusLabel = statusLabel;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		String text = dialog.find.getText();
		boolean wholeWord = dialog.checkBoxWholeWord.isSelected();
		boolean regularExpression = dialog.checkBoxRegularExpression.isSelected();
		boolean wrapSearch = dialog.checkBoxWrapSearch.isSelected();
		if(radioText.isSelected()) {
			// Argument order here is wholeWord, regularExpression, wrapSearch, unlike findNext,
			// which takes wrapSearch first.
			statusLabel.setText(MemoryEditor.window.findPrev(text, dialog.checkBoxCSorLE.isSelected(), true, wholeWord, regularExpression, wrapSearch));
		} else {
			// In HEX mode the check box is passed as little endian rather than case sensitivity.
			statusLabel.setText(MemoryEditor.window.findPrevHex(text, dialog.checkBoxCSorLE.isSelected(), wholeWord, regularExpression, wrapSearch));
		}
		// Runs after every search, whether or not it found a match.
		dialog.find.rememberCurrentText();
	}
}
