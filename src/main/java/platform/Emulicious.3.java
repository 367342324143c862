package platform;

import common.CheckBoxMenuItem;
import common.MenuItem;
import common.Properties;
import common.UpdatableApplication;
import components.input.ButtonInputProvider;
import components.input.SMSButtons;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import system.GameBoy;
import system.MasterSystem;

public class Emulicious extends JFrame implements UpdatableApplication {
	private static ButtonInputProvider[] buttonInputProviders;
	private static ButtonInputProvider gbButtonInputProvider;
	private static ButtonInputProvider[] smsButtonInputProviders;
	static Emulicious window;
	static final Properties properties;
	private static JMenu menuNetwork;
	private static File savestateBackupFile;

	// Setup menu
	private static JMenu makeMenuOpenRecent() {
		JMenu menuOpenRecent = new JMenu("Open Recent");
		menuOpenRecent.setMnemonic('p');
		OpenRecentMenuListener listener = new OpenRecentMenuListener(menuOpenRecent);
		menuOpenRecent.addMenuListener(listener);
		return menuOpenRecent;
	}
	private static JMenu makeMenuState() {
		JMenu menuState = new JMenu("State");
		menuState.setMnemonic('s');
		MenuItem menuItemUndo = new MenuItem("Undo", 'u');
		menuState.add(menuItemUndo);
		menuItemUndo.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) { undoSavestateAction(); } });
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		MenuItem menuItemRedo = new MenuItem("Redo", 'r');
		menuState.add(menuItemRedo);
		menuItemRedo.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) { redoSavestateAction(); } });
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menuState.addSeparator();
		menuState.add(makeMenuLoadState());
		menuState.add(makeMenuSaveState());
		menuState.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				menuItemUndo.setEnabled(canUndoSavestateAction());
				if (menuItemUndo.isEnabled()) {
					// A non-null backup file means the last undoable action was a save. Otherwise
					// it was a load.
					if (savestateBackupFile != null) menuItemUndo.setText("Undo Save State");
					else menuItemUndo.setText("Undo Load State");
				}
				else menuItemUndo.setText("Undo");
				menuItemRedo.setEnabled(canRedoSavestateAction());
				if (menuItemRedo.isEnabled()) {
					if (savestateBackupFile != null) menuItemRedo.setText("Redo Save State");
					else menuItemRedo.setText("Redo Load State");
				}
				else menuItemRedo.setText("Redo");
			}
			// The enabled state is only computed for display while the menu is open. It is
			// restored on close so the undo and redo accelerators keep firing.
			@Override public void menuDeselected(MenuEvent e) { menuItemUndo.setEnabled(true); menuItemRedo.setEnabled(true); }
			@Override public void menuCanceled(MenuEvent e) { }
		});
		return menuState;
	}
	private static JMenu makeMenuLoadState() {
		// Each menu owns its own formatter, used only from its own listeners.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		JMenu menuLoadState = new JMenu("Load State");
		menuLoadState.setMnemonic('l');
		MenuItem menuItemLoadState = new MenuItem("Load State...", 'l');
		menuLoadState.add(menuItemLoadState);
		menuItemLoadState.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showLoadFileChooser(window);
			}
		});
		MenuItem menuItemLoadMostRecentState = new MenuItem("Load Most Recent State", 'm');
		menuLoadState.add(menuItemLoadMostRecentState);
		menuItemLoadMostRecentState.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				loadMostRecentState();
			}
		});
		CheckBoxMenuItem menuItemLoadMostRecentStateAutomatically = new CheckBoxMenuItem("Load Most Recent State Automatically");
		menuLoadState.add(menuItemLoadMostRecentStateAutomatically);
		menuItemLoadMostRecentStateAutomatically.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// An unchecked box removes the key rather than storing "false".
				// Boolean.parseBoolean(null) is false, so an absent key reads back as unchecked.
				if(!menuItemLoadMostRecentStateAutomatically.isSelected()) {
					properties.remove("LoadMostRecentStateAutomatically");
				} else {
					properties.setProperty("LoadMostRecentStateAutomatically", Boolean.toString(menuItemLoadMostRecentStateAutomatically.isSelected()));
				}
			}
		});
		CheckBoxMenuItem menuItemSaveStateKeepSRAM = new CheckBoxMenuItem("Keep Game Saves (.sav)");
		menuLoadState.add(menuItemSaveStateKeepSRAM);
		menuItemSaveStateKeepSRAM.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(!menuItemSaveStateKeepSRAM.isSelected()) {
					properties.remove("SaveStateKeepSRAM");
				} else {
					properties.setProperty("SaveStateKeepSRAM", Boolean.toString(menuItemSaveStateKeepSRAM.isSelected()));
				}
			}
		});
		menuLoadState.addSeparator();
		MenuItem[] menuItemsSavestate = new MenuItem[9];
		for(int i = 0; i < menuItemsSavestate.length; i++) {
			// Slot numbers are 1-based while the array index is 0-based, so item i handles slot
			// i+1. For example, index 0 is slot 1 on key 1.
			final int ii = i+1;
			menuLoadState.add(menuItemsSavestate[i] = new MenuItem());
			// Loading uses the bare digit keys 1 to 9. Saving uses the same digits plus the menu
			// shortcut modifier, so the two never collide.
			menuItemsSavestate[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0 + ii, 0));
			menuItemsSavestate[i].addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) { loadState(ii); } });
		}
		// Slot 0 is the quick slot. It loads with Ctrl+Q, and the save menu uses menu shortcut+S.
		MenuItem menuItemQuickSave = new MenuItem();
		menuLoadState.add(menuItemQuickSave);
		menuItemQuickSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK));
		menuItemQuickSave.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) { loadState(0); } });
		// Slot 99 is the autosave slot. It appears only in the load menu and has no accelerator.
		MenuItem menuItemAutoSave = new MenuItem();
		menuLoadState.add(menuItemAutoSave);
		menuItemAutoSave.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) { loadState(99); } });
		menuLoadState.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				for (int i = 0; i < menuItemsSavestate.length; i++) {
					File stateFile = getStateFile(i+1);
					// lastModified is in epoch milliseconds, and DateFormat.format accepts it
					// boxed as a Number.
					if (stateFile.exists()) menuItemsSavestate[i].setText(dateFormat.format(Long.valueOf(stateFile.lastModified())));
					else menuItemsSavestate[i].setText("--/--/---- --:--:--");
					menuItemsSavestate[i].setEnabled(stateFile.exists());
				}
				File stateFile = getStateFile(0);
				if(stateFile.exists()) menuItemQuickSave.setText(dateFormat.format(Long.valueOf(stateFile.lastModified())));
				else menuItemQuickSave.setText("--/--/---- --:--:--");
				menuItemQuickSave.setEnabled(stateFile.exists());
				File autosaveFile = getStateFile(99);
				if (autosaveFile.exists()) menuItemAutoSave.setText(dateFormat.format(Long.valueOf(autosaveFile.lastModified())));
				else menuItemAutoSave.setText("--/--/---- --:--:--");
				menuItemAutoSave.setEnabled(autosaveFile.exists());
				menuItemLoadMostRecentState.setEnabled(canLoadMostRecentState());
				menuItemLoadMostRecentStateAutomatically.setSelected(Boolean.parseBoolean(properties.getProperty("LoadMostRecentStateAutomatically")));
				menuItemSaveStateKeepSRAM.setSelected(Boolean.parseBoolean(properties.getProperty("SaveStateKeepSRAM")));
			}
			// Swing does not fire accelerators of disabled items. Slots disabled for display are
			// re-enabled on close so the digit keys still reach loadState.
			@Override public void menuDeselected(MenuEvent e) { for(MenuItem item : menuItemsSavestate) item.setEnabled(true); }
			@Override public void menuCanceled(MenuEvent e) { }
		});
		return menuLoadState;
	}
	private static JMenu makeMenuSaveState() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		JMenu menuSaveState = new JMenu("Save State");
		menuSaveState.setMnemonic('s');
		MenuItem menuItemSaveState = new MenuItem("Save State...",'s');
		menuSaveState.add(menuItemSaveState);
		menuItemSaveState.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { showSaveFileChooser(window); }
		});
		CheckBoxMenuItem menuItemSaveStateOnExit = new CheckBoxMenuItem("Save State on Exit");
		menuSaveState.add(menuItemSaveStateOnExit);
		menuItemSaveStateOnExit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(!menuItemSaveStateOnExit.isSelected()) {
					properties.remove("SaveStateOnExit");
				} else {
					properties.setProperty("SaveStateOnExit", Boolean.toString(menuItemSaveStateOnExit.isSelected()));
				}
			}
		});
		menuSaveState.addSeparator();
		MenuItem[] menuItemsSavestate = new MenuItem[9];
		for(int i = 0; i < menuItemsSavestate.length; i++) {
			final int ii = i+1;
			menuSaveState.add(menuItemsSavestate[i] = new MenuItem());
			menuItemsSavestate[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0 + ii, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			menuItemsSavestate[i].addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) { saveState(ii); } });
		}
		MenuItem menuItemQuickSave = new MenuItem();
		menuSaveState.add(menuItemQuickSave);
		menuItemQuickSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menuItemQuickSave.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) { saveState(0); } });
		menuSaveState.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				// Unlike the load menu, slots here stay enabled, since saving into an empty slot
				// is allowed.
				for (int i = 0; i < menuItemsSavestate.length; i++) {
					File stateFile = getStateFile(i+1);
					if (stateFile.exists()) menuItemsSavestate[i].setText(dateFormat.format(Long.valueOf(stateFile.lastModified())));
					else menuItemsSavestate[i].setText("--/--/---- --:--:--");
				}
				File stateFile = getStateFile(0);
				if(stateFile.exists()) menuItemQuickSave.setText(dateFormat.format(Long.valueOf(stateFile.lastModified())));
				else menuItemQuickSave.setText("--/--/---- --:--:--");
				menuItemSaveStateOnExit.setSelected(Boolean.parseBoolean(properties.getProperty("SaveStateOnExit")));
			}
			@Override public void menuDeselected(MenuEvent e) { }
			@Override public void menuCanceled(MenuEvent e) { }
		});
		return menuSaveState;
	}
	private static JMenu makeMenuOptions() {
		JMenu menuOptions = new JMenu("Options");
		menuOptions.setMnemonic('o');
		menuOptions.add(makeMenuGraphics());
		MenuItem menuItemSetupInput = new MenuItem("Setup Input...",'i');
		menuOptions.add(menuItemSetupInput);
		menuItemSetupInput.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Indexed [device][binding][button]. Device 0 is the keyboard and devices 1 and up
				// are gamepads. Binding 0 is the primary key and higher bindings are alternates.
				// The arrays are read back after the dialog returns.
				final int[][][] buttonMaps = getButtonMaps();
				InputSetupDialog dialog = new InputSetupDialog(window, buttonMaps, Boolean.parseBoolean(properties.getProperty("KeyboardRequireWindowFocus")),getEmulatedSystem());
				if(dialog.isApplyChanges()) {
					// Primary bindings are always stored. Alternate bindings are stored only when
					// non-negative. For example, button 3 becomes "Key3" and its first alternate
					// "Key3_1".
					for(int i = 0; i < buttonMaps[0].length; i++)
						for(int j = 0; j < buttonMaps[0][i].length; j++)
							if (i > 0 && buttonMaps[0][i][j] < 0) continue;
							else properties.setProperty("Key" + j + (i > 0 ? "_" + i : ""),
															Integer.toString(buttonMaps[0][i][j]));
					buttonInputProviders[0].setButtonMap(buttonMaps[0]);
					buttonInputProviders[0].setRequireWindowFocus(dialog.isRequireWindowFocus());
					// Starts at 1 because the keyboard map was handled above. Device k is stored
					// under gamepad number k-1, e.g. "Gamepad0Key3_1" for k=1.
					for(int k = 1; k < buttonMaps.length; k++) {
						for(int i = 0; i < buttonMaps[k].length; i++)
							for(int j = 0; j < buttonMaps[k][i].length; j++)
								if (i > 0 && buttonMaps[k][i][j] < 0) continue;
								else properties.setProperty("Gamepad" + (k-1) + "Key" + j + (i > 0 ? "_" + i : ""),
										Integer.toString(buttonMaps[k][i][j]));
						buttonInputProviders[k].setButtonMap(buttonMaps[k]);
						buttonInputProviders[k].setRequireWindowFocus(dialog.isRequireWindowFocus());
					}
					// Gamepad selector indices are 0 for Game Boy, 1 and 2 for Master System
					// players A and B, and 3 for the SMS buttons. Only the first three have a
					// threshold.
					properties.setProperty("GBGamepad", dialog.getSelectedGamepad(0)+"");
					properties.setProperty("SMSGamepadA", dialog.getSelectedGamepad(1)+"");
					properties.setProperty("SMSGamepadB", dialog.getSelectedGamepad(2)+"");
					properties.setProperty("SMSbuttonsGamepad", dialog.getSelectedGamepad(3)+"");
					properties.setProperty("GBGamepadThreshold", Integer.toString(dialog.getThreshold(0)));
					properties.setProperty("SMSGamepadAThreshold", Integer.toString(dialog.getThreshold(1)));
					properties.setProperty("SMSGamepadBThreshold", Integer.toString(dialog.getThreshold(2)));
					properties.setProperty("SMSInputDeviceA", dialog.getSMSPlayerAselectedDevice()+"");
					properties.setProperty("SMSInputDeviceB", dialog.getSMSPlayerBselectedDevice()+"");
					properties.setProperty("KeyboardRequireWindowFocus", dialog.isRequireWindowFocus()+"");
					updateGamepads();
					updateInputDevices();
					// Only a running Master System or Game Boy gets its input rebound, after the
					// gamepad and device updates above. Any other system keeps its current input.
					if(getEmulatedSystem() instanceof MasterSystem) {
						((MasterSystem)getEmulatedSystem()).setButtons(new SMSButtons(smsButtonInputProviders[2]));
					} else if(getEmulatedSystem() instanceof GameBoy) {
						((GameBoy)getEmulatedSystem()).setInputProvider(gbButtonInputProvider);
					} else
						return;
				}
			}
		});
		MenuItem menuItemSetupKeys = new MenuItem("Setup Keys...",'k');
		menuOptions.add(menuItemSetupKeys);
		menuItemSetupKeys.addActionListener(new ActionListener() {
			// The key dialog is used for its side effects. updateAllKeys then applies whatever it
			// changed.
			@Override public void actionPerformed(ActionEvent e) { new KeySetupDialog(window); updateAllKeys(); }
		});
		menuOptions.add(makeMenuSound());
		// The network menu is also kept in a static field.
		menuOptions.add(menuNetwork = makeMenuNetwork());
		menuOptions.add(makeMenuSpeed());
		menuOptions.add(makeMenuEmulation());
		menuOptions.addSeparator();
		menuOptions.add(makeMenuSystem());
		return menuOptions;
	}
}
