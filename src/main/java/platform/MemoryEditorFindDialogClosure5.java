/*
 * Every insert, removal or attribute change in the find box funnels into textChanged, which
 * searches only while Search while typing is checked. It reuses the Find Next search with
 * fromSelection set, so a match at the selected byte stays put, and the result replaces the status
 * text.
 */
package platform;

import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Search while typing: every edit of the find box searches forwards from the selected byte, while
 * the option is checked.
 */
class MemoryEditorFindDialogClosure5 implements DocumentListener {
	private final MemoryEditor.FindDialog dialog;
	private final JRadioButton radioText;
	private final JLabel statusLabel;

	MemoryEditorFindDialogClosure5(MemoryEditor.FindDialog dialog, JRadioButton radioText, JLabel statusLabel) {
		this.dialog = dialog;
		this.radioText = radioText;
		this.statusLabel = statusLabel;
	}

	@Override
	public void insertUpdate(DocumentEvent event) {
		textChanged();
	}

	@Override
	public void removeUpdate(DocumentEvent event) {
		textChanged();
	}

	@Override
	public void changedUpdate(DocumentEvent event) {
		textChanged();
	}

	private void textChanged() {
		if(dialog.checkBoxSearchWhileTyping.isSelected()) {
			// Unlike the Find Next button, this does not remember the typed text.
			statusLabel.setText(MemoryEditorFindDialogClosure3.findNext(dialog, radioText, true));
		}
	}
}
