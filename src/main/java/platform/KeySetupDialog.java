/*
 * Modal Swing dialog for editing key bindings on a working copy of the settings. The constructor
 * merges the debugger and main-window default bindings into defaultProperties, copies the current
 * application values for those ids into properties, and shows one row per binding in a four-column
 * table backed by KeySettingsTableModel. That model reads and writes properties directly and
 * through keySettings. The scheme combo box loads either the defaults or an .ini file from the key
 * presets directory over the working copy, and Export writes it to a file. Only OK copies the
 * working copy into the application properties; Cancel, Escape and closing the window drop it.
 */
package platform;

import common.PropertyBasedKeySettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class KeySetupDialog extends JDialog {
	/**
	 * Working copy that every edit goes to; it reaches the application properties only when OK is
	 * pressed.
	 */
	private final common.Properties properties = new common.Properties();
	/**
	 * Default bindings, filled once in the constructor; they are the source for the "Default"
	 * scheme and for Restore Binding.
	 */
	private final common.Properties defaultProperties = new common.Properties();
	/**
	 * View over the working copy that the table model uses to read and store bindings as KeyStroke
	 * values.
	 */
	private final common.KeySettings keySettings = new PropertyBasedKeySettings(properties, "");
	
	private final JTable table;
	private final KeySettingsTableModel tableModel;
	private final JComboBox<String> schemeSelection = new JComboBox<>(new String[]{"Default"});
	/**
	 * The position of a label is what is stored under id + "When", e.g. "In Main Window" is stored
	 * as "1".
	 */
	private final String[] WHEN = {"In Debugger", "In Main Window", "In Debugger or Main Window"};
	private final JComboBox<String> whenSelection = new JComboBox<>(WHEN);
	/**
	 * The .ini files found in the presets directory; combo item i maps to schemes[i - 1], because
	 * item 0 is "Default".
	 */
	private File schemes[];
	/**
	 * Set while the combo box is changed from code, so that its action listener does not load a
	 * scheme in reaction.
	 */
	private boolean updatingSchemes;

	public KeySetupDialog(JFrame parent) {
		super(parent, platform.Emulicious.TITLE + " - Key Setup", true);
		
		platform.debugger.Debugger.loadDefaultKeySettings(defaultProperties);
		platform.Emulicious.loadDefaultKeySettings(defaultProperties);
		
		// Category keys get the same prefixes that stripPrefix removes, so that they can be looked
		// up by the full row id.
		Map<String, String> keyCategories = new HashMap<>();
		
		for (Map.Entry<String, String> entry : platform.debugger.Debugger.getKeyCategories().entrySet()) {
			keyCategories.put("DebuggerKeys" + entry.getKey(), entry.getValue());
		}
		
		for (Map.Entry<String, String> entry : platform.Emulicious.getKeyCategories().entrySet()) {
			keyCategories.put("Keys" + entry.getKey(), entry.getValue());
		}
		
		// Every default key becomes a row except the "...When" companion keys, which hold the
		// column-3 value for their base id; companion keys are still copied into the working copy.
		List<String> ids = new ArrayList<>(defaultProperties.size());
		for (Map.Entry<Object, Object> entry : defaultProperties.entrySet()) {
			String id = entry.getKey().toString();
			
			if (!id.endsWith("When")) {
				ids.add(id);
			}
			properties.put(id, platform.Emulicious.getProperties().getProperty(id));
		}
		
		tableModel = new KeySettingsTableModel(ids, keyCategories);
		table = new JTable(tableModel);
		// Column 0 holds the raw property id so that sorting and Restore Binding can use it; only
		// the shown text is prettified.
		table.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				if (column == 0 && value instanceof String) {
					value = idToString((String)value);
				}
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
			
			// Strips the prefix, then puts a space before each capital letter that follows a
			// lowercase one, e.g. "DebuggerKeysStepOver" becomes "StepOver", then "Step Over"; a
			// run such as "ABc" stays unsplit.
			private String idToString(String id) {
		        if ((id == null) || id.isEmpty()) {
		            return "";
		        }
		        id = stripPrefix(id);
		        StringBuilder sb = new StringBuilder(id.length() + 5);
		        sb.append(id.charAt(0));

		        for (int i = 1; i < id.length(); ++i) {
		            if (Character.isUpperCase(id.charAt(i)) && Character.isLowerCase(id.charAt(i - 1))) {
		            	sb.append(' ');
		            }
		            	
		            sb.append(id.charAt(i));
		        }
				return sb.toString();
			}
		});
		
		table.setDefaultRenderer(KeyStroke.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				if (column == 1 && value instanceof KeyStroke) {
					value = keyStrokeToString((KeyStroke)value);
				}
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
			
			// KeyStroke.toString gives text such as "ctrl pressed S"; removing "pressed " shows
			// "ctrl S".
			private String keyStrokeToString(KeyStroke value) {
				if (value == null) {
					return "";
				}
				return value.toString().replace("pressed ", "");
			}
		});
		
		// The editor records key presses, not typed text: each press replaces the whole content
		// with the keystroke.
		final JTextField editorTextField = new JTextField();
		// Inserts are accepted only into an empty document and removals only of the whole text.
		// setText works as remove-all followed by insert, so it still goes through, while the
		// character typed after the key press and partial deletions are dropped.
		editorTextField.setDocument(new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				if (getLength() == 0) {
					super.insertString(offs, str.replace("pressed ", ""), a);
				}
			}
			
			@Override
			public void remove(int offs, int len) throws BadLocationException {
				if (offs == 0 && len == getLength()) {
					super.remove(offs, len);
				}
			}
		});
		// Yields e.g. "shift pressed A", which the document stores as "shift A";
		// KeyStroke.getKeyStroke(String) parses that form back, because the "pressed" token is
		// optional there.
		editorTextField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent event) {
				editorTextField.setText(KeyStroke.getKeyStrokeForEvent(event).toString());
			}
		});
		DefaultCellEditor editor = new DefaultCellEditor(editorTextField);
		// Editing starts on a single click, so one click followed by a key press rebinds a
		// command.
		editor.setClickCountToStart(1);
		table.setDefaultEditor(KeyStroke.class, editor);
		
		// The "When" column is edited through a combo box holding the WHEN labels; the model turns
		// the chosen label back into its index.
		TableColumn whenColumn = table.getColumnModel().getColumn(3);
		DefaultCellEditor whenEditor = new DefaultCellEditor(whenSelection);
		whenEditor.setClickCountToStart(1);
		whenColumn.setCellEditor(whenEditor);

		// Commits or stops a running edit when the table loses focus, e.g. when OK is clicked
		// while a cell is still being edited.
		table.putClientProperty("terminateEditOnFocusLost", true);
		// Rows start sorted by raw id, so debugger commands come first. JTable getSelectedRow,
		// getValueAt and setValueAt work in view order and convert to model rows themselves.
		table.setAutoCreateRowSorter(true);
		table.getRowSorter().toggleSortOrder(0);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setShowGrid(false);
		// Rows get the editor's height so that an open editor fits in its row.
		table.setRowHeight(editorTextField.getPreferredSize().height);
		
		JPanel panel = new JPanel();
		add(panel, BorderLayout.NORTH);

		panel.add(new JLabel("Scheme:"));
		
		// The listener is not attached yet, and clearing the selection leaves no scheme shown as
		// chosen when the dialog opens.
		updateSchemes();
		schemeSelection.setSelectedIndex(-1);
		schemeSelection.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				int count = schemeSelection.getItemCount();
				final Object selectedItem = schemeSelection.getSelectedItem();
				// The scheme list is rescanned each time the popup opens; when the number of items
				// changes, the popup is reopened later on the event thread so it shows the new
				// list, and the earlier selection is restored by name without loading it again.
				updateSchemes();
				if (schemeSelection.getItemCount() != count) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							schemeSelection.showPopup();
							if (selectedItem != null) {
								updatingSchemes = true;
								schemeSelection.setSelectedItem(selectedItem);
								updatingSchemes = false;
							}
						}
					});
				}
			}
			
			@Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
			@Override public void popupMenuCanceled(PopupMenuEvent e) {}
		});
		// Index 0 copies the defaults over the working copy, and any other index loads that .ini
		// file over it. Properties.load only adds or overwrites keys, so ids missing from the file
		// keep their current values. A cleared selection (-1) or a change made from code loads
		// nothing.
		schemeSelection.addActionListener(new ActionListener() {				
			@Override
			public void actionPerformed(ActionEvent e) {
				int index = schemeSelection.getSelectedIndex();
				if (index >= 0 && !updatingSchemes) {
					if (index == 0) {
						properties.putAll(defaultProperties);
					} else {
						try {
							FileInputStream fileInputStream = new FileInputStream(schemes[index - 1]);
							properties.load(fileInputStream);
							fileInputStream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					tableModel.update();
				}
			}
		});
		panel.add(schemeSelection);

		JButton exportButton = new JButton("Export Bindings");
		panel.add(exportButton);
		exportButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showExportFileChooser();
			}
		});
		
		JPanel centerPanel = new JPanel(new BorderLayout());
		add(centerPanel, BorderLayout.CENTER);
		centerPanel.add(new JScrollPane(table), BorderLayout.CENTER);

		JPanel panel2 = new JPanel();
		centerPanel.add(panel2, BorderLayout.SOUTH);
		
		JButton restoreBindingButton = new JButton("Restore Binding");
		restoreBindingButton.addActionListener(new ActionListener() {				
			@Override
			public void actionPerformed(ActionEvent e) {
				restoreSelectedBinding();
			}
		});
		panel2.add(restoreBindingButton);
		
		JButton unbindBindingButton = new JButton("Unbind");
		unbindBindingButton.addActionListener(new ActionListener() {				
			@Override
			public void actionPerformed(ActionEvent e) {
				unbindSelectedBinding();
			}
		});
		panel2.add(unbindBindingButton);
		
		JPanel panel3 = new JPanel();
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {				
			@Override
			public void actionPerformed(ActionEvent e) {
				// Copies every working key, including the "...When" keys, into the application
				// properties.
				platform.Emulicious.getProperties().putAll(properties);
				dispose();
			}
		});
		getRootPane().setDefaultButton(okButton);
		panel3.add(okButton);

		JButton cancelButton = new JButton(new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		panel3.add(cancelButton);
		// Escape anywhere in the dialog runs the same action as the Cancel button.
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
		getRootPane().getActionMap().put("Cancel", cancelButton.getAction());
		
		add(panel3, BorderLayout.SOUTH);

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	/**
	 * Saves the whole working copy, including the "...When" keys, with a title header. The filter
	 * shows only .ini files and directories, and the chosen name is used as typed, with no
	 * extension added.
	 */
	void showExportFileChooser() {
		JFileChooser fileChooser = new common.FileChooser(platform.Emulicious.getKeyPresetsDir());
		fileChooser.setDialogTitle("Export Keys...");

		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.addChoosableFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return "Debugger Key Bindings (*.ini)";
			}
			@Override
			public boolean accept(File pathname) {
				if (!pathname.getName().toLowerCase().endsWith(".ini") && !pathname.isDirectory()) {
					return false;
				}
				return true;
			}
		});
		
		if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			try {
				FileOutputStream out = new FileOutputStream(fileChooser.getSelectedFile());
				properties.store(out, platform.Emulicious.TITLE + " Key Bindings");
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The item count minus the "Default" entry is compared with the file count, and the items are
	 * rebuilt only when the two differ. Names drop their last four characters, e.g. "mine.ini"
	 * becomes "mine". If the presets path is not a directory, nothing changes.
	 */
	void updateSchemes() {
		File dir = platform.Emulicious.getKeyPresetsDir();
		if (dir.isDirectory()) {
			schemes = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.toLowerCase().endsWith(".ini");
				}
			});
			if (schemeSelection.getItemCount() - 1 != schemes.length) {
				updatingSchemes = true;
				schemeSelection.removeAllItems();
				schemeSelection.addItem("Default");
				for (File scheme : schemes) {
					schemeSelection.addItem(scheme.getName().substring(0, scheme.getName().length() - 4));
				}
				schemeSelection.setSelectedIndex(-1);
				updatingSchemes = false;
			}
		}
	}

	/**
	 * Removes one known prefix, e.g. "KeysPause" becomes "Pause"; other ids come back unchanged.
	 */
	String stripPrefix(String key) {
		if (key == null) {
			return null;
		}
		
		if (key.startsWith("DebuggerKeys")) {
			return key.substring("DebuggerKeys".length());
		}
		
		if (key.startsWith("Keys")) {
			return key.substring("Keys".length());
		}
		
		return key;
	}
	
	/**
	 * Writes an empty binding through the table, which maps the selected view row to its model
	 * row.
	 */
	void unbindSelectedBinding() {
		int selectedRow = table.getSelectedRow();
		table.setValueAt("", selectedRow, 1);
	}

	/**
	 * Column 0 yields the raw id, because only the renderer prettifies it. A default that is
	 * missing is null, and the model ignores null, so the current value stays.
	 */
	void restoreSelectedBinding() {
		int selectedRow = table.getSelectedRow();
		String id = (String)table.getValueAt(selectedRow, 0);
		table.setValueAt(defaultProperties.getProperty(id), selectedRow, 1);
		table.setValueAt(defaultProperties.getProperty(id + "When"), selectedRow, 3);
	}

	/**
	 * Holds no cell data of its own: the row index selects an id, and every value is read from or
	 * written to the working properties.
	 */
	class KeySettingsTableModel extends DefaultTableModel {
		private final List<String> ids;
		private final Map<String, String> categories;
		private final String[] COLUMNS = {"Command", "Binding", "Category", "When"};

		public KeySettingsTableModel(List<String> ids, Map<String, String> categories) {
			this.ids = ids;
			this.categories = categories;
		}
		
		@Override
		public boolean isCellEditable(int row, int column) {
			// Only the binding and "When" columns can be edited; command and category are fixed.
			return column == 1 || column == 3;
		}
		
		/**
		 * For column 3 the label is matched against WHEN and its index is stored as text. For
		 * column 1 the string is parsed into a KeyStroke and stored through keySettings.
		 */
		@Override
		public void setValueAt(Object aValue, final int row, int column) {
			if (aValue == null) {
				return;
			}
			
			final String id = ids.get(row);
			if (column == 3) {
				for (int i = 0; i < WHEN.length; i++) {
					if (WHEN[i].equals(aValue.toString())) {
						properties.setProperty(id + "When", Integer.toString(i));
					}
				}
			} else if (column == 1) {
				keySettings.setKeyStroke(id, KeyStroke.getKeyStroke(aValue.toString()));
				fireTableRowsUpdated(row, row);
			}
		}
		
		/**
		 * Column 3 parses the stored index. A missing, non-numeric or out-of-range value, e.g.
		 * "5", throws and falls back to WHEN[0].
		 */
		@Override
		public Object getValueAt(int row, int column) {
			String id = ids.get(row);
			if (column == 0) {
				return id;
			} else if (column == 2) {
				return categories.get(id);
			} else if (column == 3) {
				try {
					return WHEN[Integer.parseInt(properties.getProperty(id + "When"))];
				} catch (Exception e) {
					return WHEN[0];
				}
			}
			return keySettings.getKeyStroke(id);
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}
		
		@Override
		public Class<?> getColumnClass(int column) {
			// Column 1 reports KeyStroke so that the keystroke renderer and the key-capturing
			// editor apply to it.
			return column == 1 ? KeyStroke.class : String.class;
		}
		
		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}
		
		@Override
		public int getRowCount() {
			// Guards the call made while the DefaultTableModel constructor runs, before ids is
			// assigned.
			return ids == null ? 0 : ids.size();
		}
		
		/**
		 * Used after a scheme load, when many values change at once.
		 */
		public void update() {
			fireTableDataChanged();
		}
	}
}
