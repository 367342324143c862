package platform.debugger;

import common.HistoryBox;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * Same as the plain search action, except that it passes an extra false flag to findInDisassembly.
 */
class FindDialogAlternateSearchAction extends AbstractAction {
	private final JLabel status;
	private final HistoryBox find;
	private final JCheckBox checkBoxCS;
	private final JCheckBox checkBoxWrapSearch;
	private final JCheckBox checkBoxWholeWord;
	private final JCheckBox checkBoxRegularExpression;

	FindDialogAlternateSearchAction(String title, JLabel status, HistoryBox find, JCheckBox checkBoxCS,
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
		// The trailing false is the only difference from the plain search action; the typing
		// listener passes true in this position.
		status.setText(Debugger.debugger.findInDisassembly(find.getText(), checkBoxCS.isSelected(), checkBoxWrapSearch.isSelected(),
				checkBoxWholeWord.isSelected(), checkBoxRegularExpression.isSelected(), false));
		// The text is added to the history only after the search has run.
		find.rememberCurrentText();
	}
}
