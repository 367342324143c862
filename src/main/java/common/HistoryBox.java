package common;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

/**
 * Editable text box that remembers the last texts entered, newest first, stored in properties as
 * propertyKey + index.
 */
public class HistoryBox extends JComboBox<String> {

	private final String propertyKey;
	private final int maxEntries;
	private final HistoryModel model = new HistoryModel();

	public HistoryBox(final String propertyKey, final int maxEntries) {
		this.propertyKey = propertyKey;
		this.maxEntries = maxEntries;
		setModel(model);
		setEditable(true);
	}

	public String getText() {
		return ((JTextComponent) getEditor().getEditorComponent()).getText();
	}

	/**
	 * Puts the current text at the top of the history. The text in the editor stays as it is, so
	 * this may be called while the editor's document notifies its listeners.
	 */
	public void rememberCurrentText() {
		final String text = getText();
		// Empty text is never stored.
		if (text.isEmpty()) {
			return;
		}
		// Removing first keeps each text once, so a repeated text moves to the top.
		model.history.remove(text);
		model.history.add(0, text);
		// The oldest entries are dropped beyond maxEntries.
		while (model.history.size() > maxEntries) {
			model.history.remove(model.history.size() - 1);
		}
		// The selection is the editor's own text, so updating the list does not rewrite it.
		model.selected = text;
		model.changed();
	}

	/**
	 * Loads the history and shows its newest entry.
	 */
	public void loadHistory(final Properties properties) {
		model.history.clear();
		// Reads indexes 0 to maxEntries - 1; a missing index is skipped and the later entries move
		// up.
		for (int i = 0; i < maxEntries; i++) {
			final String text = properties.getProperty(propertyKey + i);
			if (text != null) {
				model.history.add(text);
			}
		}
		model.selected = model.history.isEmpty() ? null : model.history.get(0);
		model.changed();
	}

	public void saveHistory(final Properties properties) {
		for (int i = 0; i < maxEntries; i++) {
			if (i < model.history.size()) {
				properties.setProperty(propertyKey + i, model.history.get(i));
			} else {
				// Keys beyond the history are removed, so a shorter history leaves no stale
				// entries from an earlier save.
				properties.remove(propertyKey + i);
			}
		}
	}

	private static class HistoryModel extends AbstractListModel<String> implements ComboBoxModel<String> {

		private final List<String> history = new ArrayList<>();
		private Object selected;

		@Override
		public int getSize() {
			return history.size();
		}

		@Override
		public String getElementAt(final int index) {
			return history.get(index);
		}

		@Override
		public void setSelectedItem(final Object item) {
			selected = item;
			// The range -1, -1 marks a change of the selection, so the combo box shows the item in
			// its editor.
			fireContentsChanged(this, -1, -1);
		}

		@Override
		public Object getSelectedItem() {
			return selected;
		}

		void changed() {
			// Math.max keeps the range valid for an empty history, giving 0 to 0.
			fireContentsChanged(this, 0, Math.max(0, history.size() - 1));
		}

	}

}
