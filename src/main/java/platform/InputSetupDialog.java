package platform;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.BitSet;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

import jinput.JInputHandler;
import system.EmulatableSystem;
import system.MasterSystem;

/**
 * Options > Setup Input...: for each input of the systems (selector 0 Game Boy, 1 and 2 the
 * Master System's ports A and B, 3 its Pause/Reset/Start buttons) the keyboard or the gamepad that
 * drives it and its bindings, the threshold of the gamepad's axes and, for each Master System
 * port, the device plugged into it.
 * <p>
 * The bindings are edited in place in buttonMaps[device][binding][button]: device 0 is the
 * keyboard (key codes), device k the gamepad k - 1 (input numbers of JInputHandler); binding 0 is
 * the key, binding 1 the alternate. A binding is set by selecting its cell and pressing the key or
 * the gamepad's button. The caller reads the results once the modal dialog has closed.
 */
public class InputSetupDialog extends JDialog {
	/**
	 * The values of the SMSInputDeviceA/B settings, by index.
	 */
	private static final String[] SMS_DEVICES = {"None", "Master System Joypad", "Mega Drive 3-Button Joypad", "Mega Drive 6-Button Joypad", "Light Phaser", "Sega Graphic Board"};
	/**
	 * The button slots of each selector and their names.
	 */
	private static final int[][] SLOTS = {
		{0, 1, 2, 3, 4, 5, 6, 7},
		{8, 9, 10, 11, 12, 13, 20, 21, 22, 25, 26, 27},
		{14, 15, 16, 17, 18, 19, 29, 30, 31, 32, 33, 34},
		{23, 24, 28},
	};
	private static final String[][] SLOT_NAMES = {
		{"A", "B", "Select", "Start", "Right", "Left", "Up", "Down"},
		{"Up", "Down", "Left", "Right", "Button 1", "Button 2", "Mega Drive A", "Mega Drive Start", "Mega Drive X", "Mega Drive Y", "Mega Drive Z", "Mega Drive Mode"},
		{"Up", "Down", "Left", "Right", "Button 1", "Button 2", "Mega Drive A", "Mega Drive Start", "Mega Drive X", "Mega Drive Y", "Mega Drive Z", "Mega Drive Mode"},
		{"Pause", "Reset", "Start (Game Gear)"},
	};
	private static final String[] GAMEPAD_PROPERTIES = {"GBGamepad", "SMSGamepadA", "SMSGamepadB", "SMSbuttonsGamepad"};

	private final int[][][] buttonMaps;
	private final String[] controllerNames;
	/**
	 * Generic arrays cannot be created, hence the raw arrays.
	 */
	private final JComboBox<String>[] gamepadSelections = new JComboBox[SLOTS.length];
	/**
	 * Only the selectors 0 to 2 have a threshold; the Buttons selector has none.
	 */
	private final JSpinner[] thresholds = new JSpinner[3];
	private final JComboBox<String>[] deviceSelections = new JComboBox[2];
	private final JTable[] tables = new JTable[SLOTS.length];
	private final JCheckBox requireWindowFocus;
	/**
	 * The gamepad inputs active at the last poll: only an input that gets active is bound.
	 */
	private final BitSet activeInputs = new BitSet();
	/**
	 * The gamepad polled last, or -1 when none is.
	 */
	private int polledController = -1;
	private boolean applyChanges;

	public InputSetupDialog(JFrame parent, int[][][] buttonMaps, boolean requireWindowFocus, EmulatableSystem system) {
		super(parent, Emulicious.TITLE + " - Input Setup", true);
		this.buttonMaps = buttonMaps;
		// Emulicious finds no gamepads with -nojoy: then there is only the keyboard's map.
		controllerNames = buttonMaps.length > 1 ? JInputHandler.getControllerNames() : new String[0];
		common.Properties properties = Emulicious.getProperties();

		JPanel gameBoyPanel = new JPanel(new BorderLayout());
		gameBoyPanel.add(makeSelectorPanel(0, "Game Boy", properties), BorderLayout.CENTER);
		JPanel masterSystemPanel = new JPanel(new GridLayout(0, 2));
		masterSystemPanel.add(makeSelectorPanel(1, "Player A", properties));
		masterSystemPanel.add(makeSelectorPanel(2, "Player B", properties));
		masterSystemPanel.add(makeSelectorPanel(3, "Buttons", properties));
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Game Boy", gameBoyPanel);
		tabs.addTab("Master System / Game Gear", masterSystemPanel);
		if (system instanceof MasterSystem) {
			tabs.setSelectedIndex(1);
		}
		add(tabs, BorderLayout.CENTER);

		JPanel southPanel = new JPanel(new BorderLayout());
		this.requireWindowFocus = new JCheckBox("Only while the window has the focus", requireWindowFocus);
		southPanel.add(this.requireWindowFocus, BorderLayout.WEST);
		JPanel buttonPanel = new JPanel();
		JButton unbindButton = new JButton("Unbind");
		// Not focusable, so a click leaves the focus and the selected cell on the table.
		unbindButton.setFocusable(false);
		unbindButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (int selector = 0; selector < tables.length; selector++) {
					// Only the table that has the focus and has a binding cell selected is
					// unbound.
					if (tables[selector].isShowing() && tables[selector].hasFocus() && tables[selector].getSelectedColumn() > 0) {
						bind(selector, -1);
					}
				}
			}
		});
		buttonPanel.add(unbindButton);
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only OK sets this; Cancel, Escape and closing leave it false. Bindings already
				// made stay in buttonMaps either way.
				applyChanges = true;
				dispose();
			}
		});
		buttonPanel.add(okButton);
		JButton cancelButton = new JButton(new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttonPanel.add(cancelButton);
		// While a keyboard binding cell has the focus, the key dispatcher takes Escape as a
		// binding before this map sees it.
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
		getRootPane().getActionMap().put("Cancel", cancelButton.getAction());
		southPanel.add(buttonPanel, BorderLayout.EAST);
		add(southPanel, BorderLayout.SOUTH);

		// A key pressed while a binding cell of a keyboard table has the focus becomes its binding,
		// before the table would move the selection with it.
		KeyEventDispatcher keyDispatcher = new KeyEventDispatcher() {
			@Override
			public boolean dispatchKeyEvent(KeyEvent e) {
				for (int selector = 0; selector < tables.length; selector++) {
					if (e.getSource() == tables[selector] && getDevice(selector) == 0 && tables[selector].getSelectedColumn() > 0) {
						if (e.getID() == KeyEvent.KEY_PRESSED) {
							bind(selector, e.getKeyCode());
						}
						// Released and typed events are consumed too, so the table never sees the
						// key.
						return true;
					}
				}
				return false;
			}
		};
		// Registered for the whole application, so it must be removed once the dialog closes.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
		// The gamepad of the selected binding cell is polled; an input that gets active becomes
		// its binding.
		Timer gamepadTimer = new Timer(20, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				pollGamepads();
			}
		});
		gamepadTimer.start();

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);

		// Runs once the modal dialog has been disposed, because setVisible blocks until then.
		gamepadTimer.stop();
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
	}

	private JPanel makeSelectorPanel(final int selector, String title, common.Properties properties) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder(title));
		JPanel settingsPanel = new JPanel(new GridLayout(0, 2, 5, 2));
		panel.add(settingsPanel, BorderLayout.NORTH);

		if (selector == 1 || selector == 2) {
			deviceSelections[selector - 1] = new JComboBox<>(SMS_DEVICES);
			// Defaults to 1, the Master System Joypad; a value outside SMS_DEVICES also becomes 1.
			int device = properties.getInt(selector == 1 ? "SMSInputDeviceA" : "SMSInputDeviceB", 1);
			deviceSelections[selector - 1].setSelectedIndex(device >= 0 && device < SMS_DEVICES.length ? device : 1);
			settingsPanel.add(new JLabel("Device:"));
			settingsPanel.add(deviceSelections[selector - 1]);
		}

		String[] inputs = new String[1 + controllerNames.length];
		inputs[0] = "Keyboard";
		for (int i = 0; i < controllerNames.length; i++) {
			inputs[1 + i] = (i + 1) + ": " + controllerNames[i];
		}
		gamepadSelections[selector] = new JComboBox<>(inputs);
		int gamepad = properties.getInt(GAMEPAD_PROPERTIES[selector], -1);
		// The setting is -1 for the keyboard; a gamepad index beyond the gamepads found falls back
		// to the keyboard.
		gamepadSelections[selector].setSelectedIndex(gamepad + 1 < inputs.length ? gamepad + 1 : 0);
		settingsPanel.add(new JLabel("Input:"));
		settingsPanel.add(gamepadSelections[selector]);

		if (selector < thresholds.length) {
			// Defaults to 25 percent, from 0 to 100 in steps of 5.
			thresholds[selector] = new JSpinner(new SpinnerNumberModel(properties.getInt(GAMEPAD_PROPERTIES[selector] + "Threshold", 25), 0, 100, 5));
			settingsPanel.add(new JLabel("Threshold (%):"));
			settingsPanel.add(thresholds[selector]);
		}

		final BindingsTableModel model = new BindingsTableModel(selector);
		tables[selector] = new JTable(model);
		tables[selector].setCellSelectionEnabled(true);
		tables[selector].setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tables[selector].getTableHeader().setReorderingAllowed(false);
		// All tables are as high as the 12 rows of a Master System port, so the panels line up.
		tables[selector].setPreferredScrollableViewportSize(new Dimension(320, tables[selector].getRowHeight() * SLOTS[1].length));
		panel.add(new JScrollPane(tables[selector]), BorderLayout.CENTER);
		gamepadSelections[selector].addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The bindings shown depend on the device, so the whole table is redrawn.
				model.fireTableDataChanged();
			}
		});
		return panel;
	}

	/**
	 * The index into buttonMaps of the keyboard or gamepad that drives the selector.
	 */
	private int getDevice(int selector) {
		// Index 0 is the keyboard; index k is the gamepad k - 1.
		return gamepadSelections[selector].getSelectedIndex();
	}

	/**
	 * Sets the binding of the selected cell of the selector's table.
	 */
	private void bind(int selector, int value) {
		JTable table = tables[selector];
		int row = table.getSelectedRow();
		int column = table.getSelectedColumn();
		// Column 0 holds the button names; columns 1 and 2 are bindings 0 and 1.
		if (row < 0 || column < 1) {
			return;
		}
		// A value of -1 unbinds.
		buttonMaps[getDevice(selector)][column - 1][SLOTS[selector][row]] = value;
		((AbstractTableModel) table.getModel()).fireTableCellUpdated(row, column);
	}

	private void pollGamepads() {
		for (int selector = 0; selector < tables.length; selector++) {
			int device = getDevice(selector);
			// Only the first table waiting for a gamepad binding is polled; the others are skipped
			// until it loses the focus.
			if (device == 0 || !tables[selector].isShowing() || !tables[selector].hasFocus() || tables[selector].getSelectedColumn() < 1) {
				continue;
			}
			int controller = device - 1;
			JInputHandler.poll(controller);
			int count = JInputHandler.getInputCount(controller);
			for (int input = 0; input < count; input++) {
				boolean active = JInputHandler.isInputActive(controller, input);
				// The first poll of a gamepad only takes its state, e.g. a trigger resting at -1.
				if (active && !activeInputs.get(input) && controller == polledController) {
					bind(selector, input);
				}
				activeInputs.set(input, active);
			}
			// A different gamepad polled next time is treated as a first poll again.
			polledController = controller;
			return;
		}
		// No table is waiting, so the next gamepad polled starts from its own state.
		polledController = -1;
		activeInputs.clear();
	}

	private class BindingsTableModel extends AbstractTableModel {
		private final String[] COLUMNS = {"Button", "Binding", "Alternate"};
		private final int selector;

		BindingsTableModel(int selector) {
			this.selector = selector;
		}

		@Override
		public int getRowCount() {
			return SLOTS[selector].length;
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		@Override
		public Object getValueAt(int row, int column) {
			if (column == 0) {
				return SLOT_NAMES[selector][row];
			}
			int device = getDevice(selector);
			int value = buttonMaps[device][column - 1][SLOTS[selector][row]];
			// Unbound entries show as empty.
			if (value < 0) {
				return "";
			}
			return device == 0 ? KeyEvent.getKeyText(value) : JInputHandler.getInputName(device - 1, value);
		}
	}

	public boolean isApplyChanges() {
		return applyChanges;
	}

	public boolean isRequireWindowFocus() {
		return requireWindowFocus.isSelected();
	}

	/**
	 * -1 for the keyboard, else the index of the gamepad.
	 */
	public int getSelectedGamepad(int selector) {
		return gamepadSelections[selector].getSelectedIndex() - 1;
	}

	/**
	 * The threshold of the axes in percent, for the selectors 0 to 2.
	 */
	public int getThreshold(int selector) {
		return (Integer) thresholds[selector].getValue();
	}

	public int getSMSPlayerAselectedDevice() {
		return deviceSelections[0].getSelectedIndex();
	}

	public int getSMSPlayerBselectedDevice() {
		return deviceSelections[1].getSelectedIndex();
	}
}
