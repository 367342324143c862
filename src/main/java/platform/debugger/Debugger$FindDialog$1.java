package platform.debugger;

import common.HistoryBox;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * Runs a search in the disassembly with the dialog's current options and shows the returned text
 * in the status label.
 */
class FindDialogSearchAction extends AbstractAction {
	private final JLabel status;
	private final HistoryBox find;
	private final JCheckBox checkBoxCS;
	private final JCheckBox checkBoxWrapSearch;
	private final JCheckBox checkBoxWholeWord;
	private final JCheckBox checkBoxRegularExpression;

	FindDialogSearchAction(String title, JLabel status, HistoryBox find, JCheckBox checkBoxCS,
			JCheckBox checkBoxWrapSearch, JCheckBox checkBoxWholeWord, JCheckBox checkBoxRegularExpression) {
		super(title);
		this.status = status;
		this.find = find;
		this.checkBoxCS = checkBoxCS;
		this.checkBoxWrapSearch = checkBoxWrapSearch;
		this.checkBoxWholeWord = checkBoxWholeWord;
		this.checkBoxRegularExpression = checkBoxRegularExpression;
	}

	public void actionPerformed(ActionEvent event) {
		// The checkbox states are read when the action fires, so option changes made after the
		// dialog was built still apply.
		status.setText(Debugger.debugger.findInDisassembly(find.getText(), checkBoxCS.isSelected(), checkBoxWrapSearch.isSelected(),
				checkBoxWholeWord.isSelected(), checkBoxRegularExpression.isSelected()));
		// The text is added to the history only after the search has run.
		find.rememberCurrentText();
	}
}
