package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * Find Next: searches the current tab forwards from the byte after the selection, as text or as a
 * HEX byte string, and shows the result in the status label.
 */
class MemoryEditorFindDialogClosure3 implements ActionListener {
	private final MemoryEditor.FindDialog dialog;
	private final JRadioButton radioText;
	private final JLabel statusLabel;

	MemoryEditorFindDialogClosure3(MemoryEditor.FindDialog dialog, JRadioButton radioText, JLabel statusLabel) {
		this.dialog = dialog;
		this.radioText = radioText;
		this.statusLabel = statusLabel;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// False skips a match at the selected byte, so repeated presses step on to later matches.
		statusLabel.setText(findNext(dialog, radioText, false));
		dialog.find.rememberCurrentText();
	}

	/**
	 * With fromSelection set, a match at the selected byte itself counts, so that typing more of
	 * the text keeps the match in place.
	 */
	static String findNext(MemoryEditor.FindDialog dialog, JRadioButton radioText, boolean fromSelection) {
		String text = dialog.find.getText();
		boolean wholeWord = dialog.checkBoxWholeWord.isSelected();
		boolean regularExpression = dialog.checkBoxRegularExpression.isSelected();
		boolean wrapSearch = dialog.checkBoxWrapSearch.isSelected();
		if(radioText.isSelected()) {
			// Argument order is wrapSearch, wholeWord, regularExpression, unlike findPrev.
			return MemoryEditor.window.findNext(text, dialog.checkBoxCSorLE.isSelected(), true, wrapSearch, wholeWord, regularExpression, fromSelection);
		} else {
			// The HEX search takes no case flag; the shared check box means little endian here.
			return MemoryEditor.window.findNextHex(text, dialog.checkBoxCSorLE.isSelected(), wrapSearch, wholeWord, regularExpression, fromSelection);
		}
	}
}
