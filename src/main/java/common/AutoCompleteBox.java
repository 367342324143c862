package common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Editable combo box whose popup lists the items that contain the typed text (ignoring case). The
 * selected item is the item whose text equals the typed text, or null if there is none.
 */
public class AutoCompleteBox<T> extends JComboBox<T> {

	private final List<T> items;
	private final FilterModel model = new FilterModel();
	private boolean filtering;

	public AutoCompleteBox(final Collection<T> items) {
		// Kept as a copy, so later changes to the given collection do not reach the list.
		this.items = new ArrayList<>(items);
		// The list starts unfiltered, showing every item.
		model.filtered.addAll(this.items);
		setModel(model);
		setEditable(true);
		addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(final DocumentEvent event) {
				filter();
			}

			@Override
			public void removeUpdate(final DocumentEvent event) {
				filter();
			}

			// Attribute changes leave the text as it is, so they do not filter again.
			@Override
			public void changedUpdate(final DocumentEvent event) {
			}
		});
	}

	private JTextComponent getTextComponent() {
		return (JTextComponent) getEditor().getEditorComponent();
	}

	public String getText() {
		return getTextComponent().getText();
	}

	public Document getDocument() {
		return getTextComponent().getDocument();
	}

	public void addDocumentListener(final DocumentListener listener) {
		getDocument().addDocumentListener(listener);
	}

	@Override
	public void configureEditor(final ComboBoxEditor editor, final Object item) {
		// While the list follows the typed text, the editor keeps that text.
		if (!filtering) {
			super.configureEditor(editor, item);
		}
	}

	private T findItem(final String text) {
		for (final T item : items) {
			// Compares the exact text, case included, unlike the filter; with duplicate texts the
			// first item wins.
			if (String.valueOf(item).equals(text)) {
				return item;
			}
		}
		return null;
	}

	private void filter() {
		// A text set by choosing an item from the list leaves the list as it is.
		if (model.choosing) {
			return;
		}
		// Empty text keeps every item, since every string contains the empty string.
		final String text = getText().toLowerCase(Locale.ROOT);
		model.filtered.clear();
		for (final T item : items) {
			if (String.valueOf(item).toLowerCase(Locale.ROOT).contains(text)) {
				model.filtered.add(item);
			}
		}
		// Set while the model notifies, so that configureEditor does not overwrite the typed text
		// with the selected item.
		filtering = true;
		try {
			model.changed();
			// Hiding and showing again sizes the popup to the new number of items; with no match
			// it stays hidden. Only while the editor has focus, so text set from code opens no
			// popup.
			if (isShowing() && getTextComponent().hasFocus()) {
				setPopupVisible(false);
				if (!model.filtered.isEmpty()) {
					setPopupVisible(true);
				}
			}
		} finally {
			filtering = false;
		}
	}

	private class FilterModel extends AbstractListModel<T> implements ComboBoxModel<T> {

		private final List<T> filtered = new ArrayList<>();
		private Object chosen;
		private boolean choosing;

		@Override
		public int getSize() {
			return filtered.size();
		}

		@Override
		public T getElementAt(final int index) {
			return filtered.get(index);
		}

		@Override
		public void setSelectedItem(final Object item) {
			// The chosen item is shown in the editor while the listeners are told; after that the
			// selection follows the text again.
			chosen = item;
			choosing = true;
			try {
				// The range -1, -1 marks a change of the selection; the editor shows chosen only
				// during this call.
				fireContentsChanged(this, -1, -1);
			} finally {
				choosing = false;
				chosen = null;
			}
		}

		@Override
		public Object getSelectedItem() {
			// Outside setSelectedItem, the selection is the item whose text equals the typed text,
			// or null.
			return chosen != null ? chosen : findItem(getText());
		}

		void changed() {
			// Math.max keeps the range valid for an empty list, giving 0 to 0.
			fireContentsChanged(this, 0, Math.max(0, filtered.size() - 1));
		}

	}

}
