package platform;

import common.CheckBoxMenuItem;
import common.MenuItem;
import common.Properties;
import common.RecentFilesList;
import common.ScreenUtilities;
import common.UpdatableApplication;
import common.WindowsUtilities;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;
import platform.debugger.Debugger;
import platform.debugger.SystemDebugger;

import replay.Bk2ReplayData;
import system.EmulatableSystem;
import system.GameBoy;
import system.MSX;
import system.MasterSystem;

public class Emulicious extends JFrame implements UpdatableApplication {
	// String used for title and window title etc
	public static final String TITLE;

	private static final Pattern PATTERN_SMS_SAVESTATE;
	private static final Pattern PATTERN_GB_SAVESTATE;
	
	// Emulation
	private static boolean turbo;
	private static int throttleTurbo;
	private static int throttle;
	private static int frameskip;
	private static boolean audioSync;
	private static DisplayWindow displayWindow;
	private static SoundOutput sound;
	static EmulatableSystem system;
	private static Bk2ReplayData replayData;

	// Window where the emulation is displayed
	static Emulicious window;
	static final RecentFilesList recentFiles;
	static final Properties properties;
	private static JMenu menuOptions;
	private static JMenu menuState;
	private static MenuItem menuItemReset;
	private static MenuItem menuItemReloadROM;
	private static MenuItem menuItemScreenshot;
	private static JMenuBar menuBar;

	// Used to determine execution mode
	private static volatile boolean running;

	private Emulicious(final String title) {
		super(title);
		// Lets macOS offer its own fullscreen button for this frame.
		getRootPane().putClientProperty("apple.awt.fullscreenable", Boolean.TRUE);
		setIconImage(
				new ImageIcon(Thread.currentThread().getContextClassLoader().getResource("Emulicious.png")).getImage());
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// The constructor assigns the static display and menu bar, so a second instance would take
		// them over.
		displayWindow = new DisplayWindow();
		displayWindow.setBackground(Color.BLACK);
		add(displayWindow, BorderLayout.CENTER);

		// Absent boolean properties read as false. Scale must be present and numeric, or
		// parseFloat throws.
		displayWindow.setFilterEnabled(Boolean.parseBoolean(properties.getProperty("Filter")));
		displayWindow.setScale(Float.parseFloat(properties.getProperty("Scale")));
		displayWindow.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
		displayWindow.setStretch(Boolean.parseBoolean(properties.getProperty("StretchToWindow")));
		displayWindow.setFrameBlendingDisabled(Boolean.parseBoolean(properties.getProperty("DisableFrameBlending")));
		displayWindow.setScanlinesEnabled(Boolean.parseBoolean(properties.getProperty("Scanlines")));

		menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		// Binding F10 in the focused-window map to an action that does nothing takes the key from
		// the menu bar's own F10 binding, so pressing it does not pull focus into the menus.
		menuBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F10"), "dummyAction");
		menuBar.getActionMap().put("dummyAction", new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent event) {
			}
		});
		menuBar.add(makeMenuFile());
		menuBar.add(menuOptions = makeMenuOptions());
		menuBar.add(makeMenuTools());
		menuBar.add(makeMenuHelp());

		// Focus traversal keys are turned off on the frame and the display so that Tab and
		// Shift+Tab reach the key listener below (the VK_TAB case) and do not move focus.
		setFocusTraversalKeysEnabled(false);
		displayWindow.setFocusTraversalKeysEnabled(false);

		setTransferHandler(new TransferHandler() {
			@Override
			public boolean canImport(final TransferSupport support) {
				// Only drops of a file list are accepted; pasting is refused.
				return support.isDrop() && support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
			}

			@Override
			public boolean importData(final TransferSupport support) {
				if (!canImport(support)) {
					return false;
				}
				final Transferable transferable = support.getTransferable();
				try {
					final List<?> transferData = (List<?>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
					if (transferData == null || transferData.isEmpty()) {
						return false;
					} else {
						// Only the first dropped file is used.
						final File file = (File) transferData.get(0);
						EmulatableSystem emulatedSystem = getEmulatedSystem();
						if (emulatedSystem instanceof GameBoy) {
							// On Game Boy the ".bess" suffix is checked case-sensitively, but the
							// pattern is checked against the lowercased name. Anything that is not
							// a save state for the current system is opened as a file.
							if (file.getName().endsWith(".bess")
									|| PATTERN_GB_SAVESTATE.matcher(file.getName().toLowerCase()).matches()) {
								loadState(file);
								return true;
							}
						} else if (emulatedSystem instanceof MasterSystem) {
							if (PATTERN_SMS_SAVESTATE.matcher(file.getName().toLowerCase()).matches()) {
								loadState(file);
								return true;
							}
						}
						openFile(file);
						return true;
					}
				} catch (final UnsupportedFlavorException e) {
					e.printStackTrace();
				} catch (final IOException e) {
					e.printStackTrace();
				}
				// Flavor and I/O failures are printed and the drop is refused.
				return false;
			}
		});

		addListeners();
		try {
			// Keys are built from the simple class name, e.g. "WindowEmuliciousX". A missing or
			// unparsable position keeps the default location.
			this.setLocation(
					properties.getInt("Window" + this.getClass().getSimpleName() + "X"),
					properties.getInt("Window" + this.getClass().getSimpleName() + "Y")
			);
		} catch(NumberFormatException nfe) {}

		try {
			this.setSize(
				properties.getInt("Window" + this.getClass().getSimpleName() + "Width"),
				properties.getInt("Window" + this.getClass().getSimpleName() + "Height")
			);
		} catch(NumberFormatException nfe) {
			// Falls back to 300x300 when the stored size cannot be parsed.
			this.setSize(300, 300);
		}
		// A stored position that lies on no current screen is replaced by one the platform
		// chooses.
		if(ScreenUtilities.getScreen(this) == null) this.setLocationByPlatform(true);

		setVisible(true);
		final boolean alwaysOnTop = Boolean.parseBoolean(properties.getProperty("WindowEmuliciousAlwaysOnTop"));
		setAlwaysOnTop(alwaysOnTop);
	}

	static boolean isSuspended() {
		// Only systems with debugger support can be suspended. No system loaded gives false.
		if (system instanceof SystemDebugger) {
			if (((SystemDebugger) system).isSuspended()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void pack() {
		// Packing a maximized frame would resize it back to its preferred size, so only the layout
		// is redone.
		if (!isMaximized()) {
			super.pack();			
		} else {
			revalidate();
		}
	}

	private boolean isMaximized() {
		// MAXIMIZED_BOTH is a bit mask, so a frame maximized in only one direction also counts as
		// maximized here.
		if ((getExtendedState() & Frame.MAXIMIZED_BOTH) != 0) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isFullscreen() {
		// If window is not visible or once was visible
		// but her parent screen device cannot be found,
		// try to use the default device (if present).
		GraphicsDevice screen = ScreenUtilities.getScreen(window);
		if (screen == null || !screen.isFullScreenSupported()) {
			// Falls back to the default screen, as toggleFullscreen does, so both test the same
			// device.
			screen = ScreenUtilities.getDefaultScreen();
		}
		// The emulator window being the full screen window indicates
		// that the system is running in full screen mode
		if (screen != null && screen.getFullScreenWindow() == Emulicious.window) {
			return true;
		}
		return false;
	}

	private static void toggleFullscreen() {
		// Does nothing without a loaded system or without any screen that supports full-screen
		// mode.
		if (system == null) {
			return;
		}
		// If window is not visible or once was visible
		// but her parent screen device cannot be found,
		// try to use the default device (if present).
		GraphicsDevice screen = ScreenUtilities.getScreen(window);
		if (screen == null || !screen.isFullScreenSupported()) {
			screen = ScreenUtilities.getDefaultScreen();
		}
		if (screen == null || !screen.isFullScreenSupported()) {
			return;
		}
		final boolean fullscreen = isFullscreen();
		// Tool windows are closed on entering fullscreen and only reopened after leaving it, once
		// the frame is visible again.
		if (!fullscreen) closeTools();
		System.setProperty("apple.laf.useScreenMenuBar", Boolean.toString(!fullscreen));
		// The frame is disposed before setUndecorated, which AWT refuses on a displayable frame.
		// "fullscreen" still holds the state before the toggle, so every flag below is set to its
		// opposite.
		window.dispose();
		window.setUndecorated(!fullscreen);
		displayWindow.setHideCursor(!fullscreen);
		menuBar.setVisible(fullscreen);
		if (fullscreen) {
			screen.setFullScreenWindow(null);
			window.setVisible(true);
			reopenTools(false);
		} else {
			screen.setFullScreenWindow(window);
		}
	}

	public static void flushSoundBuffer() {
		sound.flush();
	}

	public static void fillSoundBuffer() {
		sound.fillBuffer();
	}

	public static void toTop() {
		if (window != null) {
			window.toFront();
		}
	}

	static void toggleTurbo() {
		// With a system loaded but not running, this steps one frame instead of switching turbo.
		if (!running && system != null) {
			runFrame();
		} else {
			turbo = !turbo;
			if (turbo) {
				// The frameskip in use is saved here and restored when turbo ends. It is forced to
				// 9 only when turbo is unthrottled (throttleTurbo <= 0); otherwise it is left
				// unchanged.
				frameskip = displayWindow.getFrameskip();
				if (throttleTurbo <= 0) {
					displayWindow.setFrameskip(9); // displays 1 in 10 frames
				}
				sound.setAudioSync(false);
			} else {
				displayWindow.setFrameskip(frameskip);
				sound.setAudioSync(audioSync);
			}
		}
	}

	private static void setAudioSync(final boolean audioSync) {
		// The chosen setting is kept even while turbo runs, so turbo can restore it. The effective
		// sync stays off during turbo.
		Emulicious.audioSync = audioSync;
		if(sound != null) sound.setAudioSync(!turbo && audioSync);
		// throttle is overwritten only when sync is switched on; switching it off leaves throttle
		// as it was.
		if(audioSync) throttle = 2097151;
	}

	private void addListeners() {
		displayWindow.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(final ComponentEvent event) {
				pack();
			}
		});

		addWindowListener(new WindowAdapter() {
			private final HashMap<Window, Boolean> visible = new HashMap<Window, Boolean>();

			@Override
			public void windowClosing(final WindowEvent event) {
				exit();
			}

			@Override
			public void windowIconified(final WindowEvent event) {
				// Only dialogs owned by top-level windows are hidden, and each one's visibility is
				// recorded so that deiconifying can restore it.
				for (final Window ownerless : getOwnerlessWindows()) {
					for (final Window owned : ownerless.getOwnedWindows()) {
						if (owned instanceof JDialog) {
							visible.put(owned, owned.isVisible());
							owned.setVisible(false);
						}
					}
				}
			}

			@Override
			public void windowDeiconified(final WindowEvent event) {
				for (final Window ownerless : getOwnerlessWindows()) {
					for (final Window owned : ownerless.getOwnedWindows()) {
						if (owned instanceof JDialog) {
							// Dialogs with no recorded state stay hidden. The map is cleared after
							// each restore.
							owned.setVisible(visible.containsKey(owned) && visible.get(owned));
						}
					}
				}
				visible.clear();
				toFront();
				requestFocus();
			}
		});

		addFocusListener(new FocusListener() {
			private boolean toFront;

			@Override
			public void focusLost(final FocusEvent event) {
				// If the first focus loss after such a gain goes to another component of this
				// application, the frame is pulled back to the front. The flag is cleared on every
				// loss, so this happens at most once per gain.
				if (toFront) {
					if (event.getOppositeComponent() != null) {
						Emulicious.this.toFront();
						Emulicious.this.requestFocus();
					}
				}
				toFront = false;
			}

			@Override
			public void focusGained(final FocusEvent event) {
				// The flag is set only when focus comes from outside the application and the frame
				// is not maximized. Visible dialogs are then raised with it.
				toFront = (getExtendedState() & Frame.MAXIMIZED_BOTH) == 0 && event.getOppositeComponent() == null;
				if (toFront) {
					for (final Window ownerless : getOwnerlessWindows()) {
						for (final Window owned : ownerless.getOwnedWindows()) {
							if (owned instanceof JDialog && owned.isVisible()) {
								owned.toFront();
							}
						}
					}
				}
			}
		});

		addKeyListener(new KeyAdapter() {
			@SuppressWarnings("deprecation")
			@Override
			public void keyPressed(final KeyEvent event) {
				switch (event.getKeyCode()) {
					// Most shortcuts act only in fullscreen, where the menu bar is hidden. Pause,
					// turbo and screenshot keys are ignored for MSX.
					case KeyEvent.VK_BACK_SPACE:
						if (isFullscreen()) {
							if ((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
								reset();
							}
						}
						break;
					case KeyEvent.VK_TAB:
						if (!isFullscreen()) {
							if ((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0 || event.isControlDown()) {
								Debugger.toTop();
							}
						}
						break;
					case KeyEvent.VK_ENTER:
						if (event.isAltDown()) {
							toggleFullscreen();
						}
						break;
					case KeyEvent.VK_ESCAPE:
						if (isFullscreen()) {
							toggleFullscreen();
						}
						break;
					case KeyEvent.VK_PAUSE:
						if (isFullscreen()) {
							togglePause();
						}
						break;
					case KeyEvent.VK_SPACE:// Run next frame or toggle turbo
						if (isFullscreen()) {
							if (!(getEmulatedSystem() instanceof MSX)) {
								toggleTurbo();
							}
						}
						break;
					case KeyEvent.VK_F12:
						if (isFullscreen()) {
							if (getEmulatedSystem() instanceof MSX) {
								return;
							}
							takeScreenshot();
						}
						break;
					case KeyEvent.VK_P:
						if ((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
							if (getEmulatedSystem() instanceof MSX) {
								return;
							}
							togglePause();
						} else if (event.isControlDown() && event.isAltDown()) {
							MemoryTracer.printROMmap();
						}
						break;
					case KeyEvent.VK_1:
					case KeyEvent.VK_2:
					case KeyEvent.VK_3:
					case KeyEvent.VK_4:
					case KeyEvent.VK_5:
					case KeyEvent.VK_6:
					case KeyEvent.VK_7:
					case KeyEvent.VK_8:
					case KeyEvent.VK_9:
						if (isFullscreen()) {
							if ((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
								// VK_1 to VK_9 have the same codes as the characters '1' to '9',
								// so this gives slots 1 to 9. Slot 0 is saved with the menu
								// shortcut + S and loaded with Ctrl+Q.
								saveState(event.getKeyCode() - '0');
							} else {
								loadState(event.getKeyCode() - '0');
							}
						}
						break;
					case KeyEvent.VK_S:
						if (isFullscreen()) {
							if ((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
								saveState(0);
							}
						}
						break;
					case KeyEvent.VK_Z:
						if (isFullscreen()) {
							if ((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
								undoSavestateAction();
							}
						}
						break;
					case KeyEvent.VK_Y:
						if (isFullscreen()) {
							if ((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
								redoSavestateAction();
							}
						}
						break;
					case KeyEvent.VK_Q:
						if (isFullscreen() && event.isControlDown()) {
							loadState(0);
						}
						break;
					case KeyEvent.VK_I:
						if (event.isAltDown() && event.isControlDown() && event.isShiftDown()) {
							openStdioSMSCartridge();
						}
						break;
					case KeyEvent.VK_J:
						if (event.isAltDown() && event.isControlDown() && event.isShiftDown()) {
							plugInStdioSMSInputDevice();
						}
						break;
					case KeyEvent.VK_C:
						if (event.isAltDown() && event.isControlDown() && event.isShiftDown()) {
							insertSMScard();
						}
						break;
					case KeyEvent.VK_R:
						if (event.isAltDown() && event.isControlDown() && event.isShiftDown() && getEmulatedSystem() instanceof MSX) {
							final JFileChooser fc = new JFileChooser(getROMfile().getParentFile());
							fc.setAcceptAllFileFilterUsed(false);
							fc.addChoosableFileFilter(new FileFilter() {
								@Override
								public String getDescription() {
									return "Replay (*.zip)";
								}

								@Override
								public boolean accept(File f) {
									// Directories are accepted so the chooser can navigate into
									// them.
									if (f.getName().toLowerCase().endsWith(".zip") || f.isDirectory()) {
										return true;
									} else {
										return false;
									}
								}
							});
							// The chooser is built now but shown only after the key event has been
							// handled.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									if (fc.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {
										try {
											runReplay(new Bk2ReplayData(fc.getSelectedFile()));
										} catch (final IOException e) {
											try {
												// On a load failure, any previously set replay is
												// closed before the error is shown.
												if (replayData != null) replayData.close();
											} catch (IOException ioe) {
												ioe.printStackTrace();
											}
											JOptionPane.showMessageDialog(window, e.getMessage(), "Failed to load input log", JOptionPane.ERROR_MESSAGE);
										}
									}
								}
							});
						}
						break;
				}
			}
		});
	}

	private static JMenu makeMenuFile() {
		final JMenu menu = new JMenu("File");
		menu.setMnemonic('f');

		final MenuItem menuItemOpenFile = new MenuItem("Open File...", 111);
		menu.add(menuItemOpenFile);
		menuItemOpenFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				showFileChooser(window);
			}
		});

		final JMenu menuRecent = makeMenuOpenRecent();
		menu.add(menuRecent);
		
		final MenuItem menuItemApplyPatch = new MenuItem("Apply Patch...", 97);
		menu.add(menuItemApplyPatch);
		menuItemApplyPatch.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				showPatchFileChooser(window);
			}
		});

		menu.addSeparator();

		// The file type association item is offered only on Windows.
		if (WindowsUtilities.isWindows()) {
			final MenuItem filetypeItem = new MenuItem("Set Up Filetype Associations...");
			menu.add(filetypeItem);
			filetypeItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent event) {
					try {
						final File exeFile = new File(getHomeDirectory(), "Emulicious.exe");
						final File icoFile = new File(getHomeDirectory(), "Emulicious.icl");
						final List<String[]> associations = Arrays.asList(
								WindowsUtilities.fileTypeAssociation(".dsk", "Emulicious.dskfile", exeFile, icoFile, 0),
								WindowsUtilities.fileTypeAssociation(".gb", "Emulicious.gbfile", exeFile, icoFile, 1),
								WindowsUtilities.fileTypeAssociation(".gbc", "Emulicious.gbcfile", exeFile, icoFile, 2),
								WindowsUtilities.fileTypeAssociation(".gg", "Emulicious.ggfile", exeFile, icoFile, 3),
								WindowsUtilities.fileTypeAssociation(".rom", "Emulicious.romfile", exeFile, icoFile, 5),
								WindowsUtilities.fileTypeAssociation(".sg", "Emulicious.sgfile", exeFile, icoFile, 6),
								WindowsUtilities.fileTypeAssociation(".sms", "Emulicious.smsfile", exeFile, icoFile, 7)
						);
						new FileTypeAssociationsSetupDialog(window, associations, TITLE);
					} catch (final IOException e) {
						e.printStackTrace();
					}
				}
			});
			menu.addSeparator();
		}

		menu.add(menuState = makeMenuState());

		menu.addSeparator();

		menuItemReset = new MenuItem("Reset", 114);
		menu.add(menuItemReset);
		menuItemReset.setAction(new AbstractAction(menuItemReset.getText()) {
			public void actionPerformed(final ActionEvent event) {
				reset();
			}
		});

		menuItemReloadROM = new MenuItem("Reload ROM", 101);
		menu.add(menuItemReloadROM);
		menuItemReloadROM.setAction(new AbstractAction(menuItemReloadROM.getText()) {
			public void actionPerformed(final ActionEvent event) {
				reloadROM();
			}
		});

		final CheckBoxMenuItem menuItemReloadROMonChange =
				new CheckBoxMenuItem("Reload ROM On Change", Boolean.parseBoolean(properties.getProperty("ReloadRomFileOnChange")));
		menu.add(menuItemReloadROMonChange);
		menuItemReloadROMonChange.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				// The setting is stored before the watcher is created or removed.
				properties.setProperty("ReloadRomFileOnChange", Boolean.toString(menuItemReloadROMonChange.isSelected()));
				if (menuItemReloadROMonChange.isSelected()) {
					createRomFileChangeWatcher();
				} else {
					removeRomFileChangeWatcher();
				}
			}
		});

		final MenuItem menuItemUnloadROM = new MenuItem("Unload ROM", 117);
		menu.add(menuItemUnloadROM);
		menuItemUnloadROM.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				unloadROM();
			}
		});

		menu.addSeparator();

		menuItemScreenshot = new MenuItem("Take A Screenshot", 99);
		menu.add(menuItemScreenshot);
		menuItemScreenshot.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				takeScreenshot();
			}
		});
		menuItemScreenshot.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));

		menu.addSeparator();

		final MenuItem menuItemExit = new MenuItem("Exit", 120);
		menu.add(menuItemExit);
		menuItemExit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				exit();
				// exit() runs before the JVM is stopped; closing the window reaches exit() through
				// windowClosing.
				System.exit(0);
			}
		});

		menu.addMenuListener(new MenuListener() {
			// Items are enabled by current state only while the menu is open. On close,
			// menuDeselected enables them all again, so accelerators such as F12 keep firing and
			// their actions must cope with no ROM loaded.
			@Override
			public void menuSelected(final MenuEvent event) {
				menuRecent.setEnabled(!recentFiles.isEmpty());
				menuState.setEnabled(canSaveState());
				menuItemReloadROM.setEnabled(canReloadROM());
				// Unload and Apply Patch are available exactly when Reload is.
				menuItemUnloadROM.setEnabled(menuItemReloadROM.isEnabled());
				menuItemApplyPatch.setEnabled(menuItemReloadROM.isEnabled());
				menuItemScreenshot.setEnabled(displayWindow != null && getROMfile() != null);
			}

			@Override
			public void menuDeselected(final MenuEvent event) {
				menuState.setEnabled(true);
				menuItemReloadROM.setEnabled(true);
				menuItemUnloadROM.setEnabled(true);
				menuItemApplyPatch.setEnabled(true);
				menuItemScreenshot.setEnabled(true);
			}

			@Override
			public void menuCanceled(final MenuEvent event) {
			}
		});

		return menu;
	}
}
