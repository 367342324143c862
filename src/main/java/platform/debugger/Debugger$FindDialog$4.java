package platform.debugger;

import common.HistoryBox;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Reruns the search on every edit of the find box, but only while "search while typing" is
 * checked.
 */
class FindDialogTextListener implements DocumentListener {
	private final JCheckBox checkBoxSearchWhileTyping;
	private final JLabel status;
	private final HistoryBox find;
	private final JCheckBox checkBoxCS;
	private final JCheckBox checkBoxWrapSearch;
	private final JCheckBox checkBoxWholeWord;
	private final JCheckBox checkBoxRegularExpression;

	FindDialogTextListener(JCheckBox checkBoxSearchWhileTyping, JLabel status, HistoryBox find,
			JCheckBox checkBoxCS, JCheckBox checkBoxWrapSearch, JCheckBox checkBoxWholeWord,
			JCheckBox checkBoxRegularExpression) {
		this.checkBoxSearchWhileTyping = checkBoxSearchWhileTyping;
		this.status = status;
		this.find = find;
		this.checkBoxCS = checkBoxCS;
		this.checkBoxWrapSearch = checkBoxWrapSearch;
		this.checkBoxWholeWord = checkBoxWholeWord;
		this.checkBoxRegularExpression = checkBoxRegularExpression;
	}

	public void removeUpdate(DocumentEvent e) {
		textChanged();
	}

	public void insertUpdate(DocumentEvent e) {
		textChanged();
	}

	public void changedUpdate(DocumentEvent e) {
		textChanged();
	}

	/**
	 * All three document callbacks end up here, so inserts, removals and attribute changes each
	 * trigger a search.
	 */
	private void textChanged() {
		// Typed text is never added to the history here; only the search actions do that.
		if (checkBoxSearchWhileTyping.isSelected()) {
			// Passes true as the trailing flag, where the alternate search action passes false.
			status.setText(Debugger.debugger.findInDisassembly(find.getText(), checkBoxCS.isSelected(), checkBoxWrapSearch.isSelected(),
					checkBoxWholeWord.isSelected(), checkBoxRegularExpression.isSelected(), true));
		}
	}
}
