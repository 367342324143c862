/*
 * Provides a modeless Swing memory editor dialog with one hex-editor tab per memory region: ROM,
 * RAM, VRAM, a CPU view, palettes, SRAM when the model has it, and any additional regions the
 * MemoryEditorModel supplies. A single static instance is created by open and reused, and
 * updateModel rebuilds its tabs whenever the system changes. While the editor runs, a 100 ms Swing
 * timer refreshes register annotations, the followed-register selection and the status bar. Edits
 * pass through each HexEditorPanel's hex model into a MemoryModel, are recorded by the
 * ChangeWatcher for undo and redo, and are announced to static OutputListeners with an event id.
 * Menus save regions or the selection to disk, load a byte-to-symbol table, and drive Go To and
 * the find dialog.
 */
package platform;

import common.FileChooser;
import common.HistoryBox;
import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import components.OutputListener;

import hexeditor.AbstractHexEditorModel;
import hexeditor.DefaultHexEditorAnnotationModel;
import hexeditor.DefaultHexEditorColorModel;
import hexeditor.DefaultHexEditorStyleModel;
import hexeditor.HexEditor;
import hexeditor.HexEditorSelectionEvent;
import hexeditor.HexEditorSelectionListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import patching.IPS;

import platform.MemoryEditorModel.MemoryModel;

import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.string.StringUtilities;

@SuppressWarnings("serial")
public class MemoryEditor extends JDialog {

	/**
	 * Event ids passed as the first argument of OutputListener.outputAvailable. They are
	 * consecutive from 0: ROM is 0, RAM 1, VRAM 2, SRAM 3, palettes 4 and additional 5.
	 * ArrayMemoryModel only fires when its id is 0 or above.
	 */
	public static final int EVENT_ID_ROM_CHANGED = 0;
	public static final int EVENT_ID_RAM_CHANGED = EVENT_ID_ROM_CHANGED + 1;
	public static final int EVENT_ID_VRAM_CHANGED = EVENT_ID_RAM_CHANGED + 1;
	public static final int EVENT_ID_SRAM_CHANGED = EVENT_ID_VRAM_CHANGED +1;
	public static final int EVENT_ID_PAL_CHANGED = EVENT_ID_SRAM_CHANGED + 1;
    public static final int EVENT_ID_ADDITIONAL_CHANGED = EVENT_ID_PAL_CHANGED + 1;

	/**
	 * Stored in vramAnnotations in place of a register index, and rendered as "VA" by the
	 * annotation model. Real register indices are 0 or above, so -1 cannot collide with one.
	 */
	private static final int ANNOTATION_VRAM_ADDRESS = -1;

	/**
	 * Foreground colours shared by the hex cells and the status-bar data type. Gray for
	 * uninitialized bytes is checked before the data type, so it hides any type colour.
	 */
	private static final Color UNINITIALIZED_COLOR = Color.GRAY;
	private static final Color CODE_COLOR = new Color(0x164F6F);
	private static final Color TILE_COLOR = new Color(0xD30011);
	private static final Color PALETTE_COLOR = new Color(0x00ADCD);
    private static final Color TILEMAP_COLOR = new Color(0x721E72);
    private static final Color SPRITE_COLOR = new Color(0x941C37);
    private static final Color SOUND_COLOR = new Color(0x808080);

    /**
     * Created lazily by FindDialog.open and then reused. close saves its state but leaves the
     * reference in place.
     */
    private static FindDialog findDialog;
    /**
     * The one editor instance. open creates it when null, close disposes it and sets it back to
     * null, and the static openXaddress methods use it right after calling open.
     */
    static MemoryEditor window;

    /**
     * The list is used for membership checks, and the array snapshot is rebuilt after every add or
     * remove. fireOutputAvailable iterates the snapshot, so a listener added or removed during a
     * notification only takes part from the next event on.
     */
    private static LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
	private static OutputListener[] listeners = new OutputListener[0];

    /**
     * A javax.swing.Timer, so ticks run on the event thread. It is stopped while updateModel
     * rebuilds the tabs, on window closing, on Close and in close(). open and updateModel restart
     * it.
     */
    private Timer refreshTimer;
	private final MemoryEditorModel model;
	private MemoryModel[] additionalMemoryModels;
    private final JLabel statusBarLabel;
    private final JTabbedPane tabbedPane;
    private final JPanel followRegisterPanel;
    private HexEditorPanel romPanel;
    private HexEditorPanel ramPanel;
    private HexEditorPanel cpuPanel;
    private HexEditorPanel palPanel;
    private HexEditorPanel vramPanel;
    private HexEditorPanel[] additionalPanels;
    private HexEditorPanel sramPanel;
    private final ChangeWatcher changeWatcher;
    /**
     * True only while selectFollowRegister moves the selection. The tab change listener checks it
     * so that a tab switch caused by following does not reset the choice to None.
     */
    private boolean selectingFollowRegister;
    /**
     * -1 follows nothing, -2 follows model.getVRAMaddress(), and 0 or above is an index into
     * model.getRegisterNames(), set by the radio buttons built in updateModel.
     */
    private int followRegister;
    private JRadioButton buttonFollowRegisterNone;
    /**
     * Per region, a map from mapped address to register index, or ANNOTATION_VRAM_ADDRESS.
     * updateAnnotations clears and refills these on each timer tick, and the panel's annotation
     * model reads them on repaint.
     */
    private final HashIntMap romAnnotations;
    private final HashIntMap ramAnnotations;
    private final HashIntMap vramAnnotations;
    private final HashIntMap sramAnnotations;
    /**
     * View toggles read by the cell models on every repaint. They start from the properties and
     * are flipped by the View menu, which then repaints the tabs.
     */
    private boolean showRegisters;
    private boolean showLabels;
    private boolean showDebuggerHighlighting;
    /**
     * The file each region was last saved to. Save writes there again, Save As asks and then
     * remembers the chosen file, and the choosers open in that file's directory.
     */
    private File romFile;
    private File ramFile;
    private File vramFile;
    private File sramFile;
    private File palFile;
    /**
     * tableFile is set only by a successful loadTable, so the table chooser reopens there. table
     * maps a byte value to the symbol shown in the text column and used by table-based search, and
     * is null when no table is loaded.
     */
    private File tableFile;
    private Map<String> table;

	/**
	 * Builds the shared widgets and register maps first, then the tabs through updateModel, then
	 * the status bar, menus and window geometry. The tab change listener is attached after
	 * updateModel, which creates buttonFollowRegisterNone, so the selection change fired when the
	 * first tab is added does not reach it.
	 */
	private MemoryEditor(final Window owner, MemoryEditorModel model, boolean openingAddress) {
        super();
        refreshTimer = new Timer(100, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
            	try {
                	// Adds the SRAM tab when the model reports SRAM after construction, and
                	// removes the tab when the model stops reporting it.
                	if(sramPanel == null && MemoryEditor.this.model.hasSRAM()) {
                		sramPanel = addSramHexEditorPanel();
                		sramPanel.setDisplayOffsets(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorDisplayFileOffsetsForSRAM")));
                	} else if(sramPanel != null && !MemoryEditor.this.model.hasSRAM()) {
                		tabbedPane.remove(sramPanel);
                	}

                    // Order per tick: rebuild annotations from the current register values, move
                    // the followed selection, refresh the status text, then repaint the visible
                    // hex editor. The CPU tab also repaints its address column, whose row labels
                    // come from model.cpuAddressToString.
                    updateAnnotations();
                    selectFollowRegister();
                    updateStatusBar();
                    getCurrentPanel().hexEditor.repaint();
                    if(getCurrentPanel() == cpuPanel) {
                    	cpuPanel.addressColumn.repaint();	
                    }
            	} catch(NullPointerException e) {}
            }
        });
        statusBarLabel = new JLabel(" ");
		tabbedPane = new JTabbedPane();
		followRegisterPanel = new JPanel();
		romAnnotations = new HashIntMap();
		ramAnnotations = new HashIntMap();
		vramAnnotations = new HashIntMap();
		sramAnnotations = new HashIntMap();
		// Nothing is followed until a register button is chosen.
		followRegister = -1;

		setTitle(Emulicious.TITLE + " - Memory Editor");
        setIconImages(owner.getIconImages());
		this.model = model;
        // The undo history holds at most 64 changes; the oldest is dropped beyond that.
        changeWatcher = new ChangeWatcher(64);
        setLayout(new BorderLayout());

        // Boolean.parseBoolean gives true only for "true" in any case, so any other stored text
        // leaves a toggle off.
        showLabels = Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowLabels"));
        showRegisters = Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowRegisters"));
        showDebuggerHighlighting = Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowDebuggerHighlighting"));

        JPanel tabs = new JPanel(new BorderLayout());
        add(tabs, BorderLayout.CENTER);

        // When openingAddress is true, the saved tab and address are not restored, because the
        // caller selects an address itself right after.
        updateModel(openingAddress);

        tabs.add(tabbedPane, BorderLayout.CENTER);
        tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Switching tabs clears the new panel's selection and blanks the status text. A
				// switch the user makes also cancels following, but one made by
				// selectFollowRegister does not.
				HexEditorPanel currentPanel = getCurrentPanel();
				if(currentPanel != null) {
					currentPanel.clearSelection();
				}
				statusBarLabel.setText(" ");
				if(!selectingFollowRegister) {
					buttonFollowRegisterNone.setSelected(true);
					followRegister = -1;
				}
			}
        });

		JPanel statusBarPanel = new JPanel(new BorderLayout());
		statusBarPanel.setBorder(BorderFactory.createLoweredBevelBorder());
        // Both press and release are checked because platforms differ in which of them is the
        // popup trigger. The only entry copies the first selected address.
        statusBarLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {handleMouseEvent(e);}
			@Override
			public void mousePressed(MouseEvent e) {handleMouseEvent(e);}
			private void handleMouseEvent(MouseEvent event) {
                if(event.isPopupTrigger()) {
                    JPopupMenu popup = new JPopupMenu();
                    MenuItem miCopyAddress = new MenuItem("Copy Address");
                    popup.add(miCopyAddress);
                    miCopyAddress.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent event) {
                            copySelectedAddressToClipboard();
                        }
                    });
                    popup.show(statusBarLabel, event.getX(), event.getY());
                }
			}
        });
		statusBarPanel.add(statusBarLabel);
        tabs.add(statusBarPanel, BorderLayout.SOUTH);

        // Closing from the frame only stops the timer. JDialog hides on close by default, and open
        // shows the same instance again.
        addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				refreshTimer.stop();
			}
        });

        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);
		menuBar.add(makeMenuFile());
		menuBar.add(makeMenuEdit());
        menuBar.add(makeMenuView());
        menuBar.add(makeMenuNavigate());

        // Position and size come from keys "Window" + simple class name + X, Y, Width and Height,
        // which close writes. A NumberFormatException from getInt falls back to centring on the
        // owner or to pack.
        if(window == null || !window.isVisible()) {
        	try {
	            setLocation(
	        		Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"),
	        		Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y")
	            );
        	} catch(NumberFormatException e) {
	            setLocationRelativeTo(owner);
        	}
        	try {
	            setSize(
		    		Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"),
		    		Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height")
		    	);
        	} catch(NumberFormatException e) {
        		pack();
        	}
        }
        // If the restored position is on no current screen, the dialog is recentred on the owner.
        if(ScreenUtilities.getScreenAt(getX(), getY()) == null) {
        	setLocationRelativeTo(owner);
        }

        // The follow-register radio buttons sit at the dialog's bottom; updateModel rebuilds their
        // contents.
        add(followRegisterPanel, BorderLayout.SOUTH);
	}

	/**
	 * ROM tab: labels, data types, background and popup all use the model's ROM queries, every
	 * byte counts as initialized, and no source is shown. Writes fire EVENT_ID_ROM_CHANGED with
	 * the edited index.
	 */
	private HexEditorPanel addRomHexEditorPanel() {
		return addHexEditorPanel(
				new ArrayMemoryModel("ROM", model.getROM(), EVENT_ID_ROM_CHANGED) {
					@Override
					public boolean hasLabel(int address) {
						return model.hasLabel(address);
					}
					@Override
					public List<String> getLabels(int address) {
						if(model.hasLabel(address)) {
							return model.getLabels(address);
						} else {
							return null;
						}
					}
					@Override
					public String getSource(int address) {
						return null;
					}
					@Override
					public boolean isInitialized(int address) {
						// ROM is always reported as initialized, so its cells never get the gray
						// uninitialized colour.
						return true; //All of ROM is initialized
					}
					@Override
					public String addressToString(int address) {
						return model.romAddressToString(address);
					}
				},
				new AbstractDataTypeProvider() {
					@Override
					public boolean isCode(int address) {return model.isCode(address);}
					@Override
					public boolean isTileData(int address) {return model.isTileData(address);}
					@Override
					public boolean isPaletteData(int address) {return model.isPaletteData(address);}
                    @Override
                    public boolean isTilemapData(int address) {return model.isTilemapData(address);}
					@Override
                    public boolean isSpriteData(int address) {return model.isSpriteData(address);}
                    @Override
                    public boolean isSoundData(int address) {return model.isSoundData(address);}
                },
				new BackgroundColorProvider() {
					@Override
					public Color getBackground(int address) {
						return model.getBackgroundROM(address);
					}
				},
				romAnnotations,
				new PopupMenuProvider() {
					@Override
					public void showPopupMenu(int startSelection, int endSelection, Component parent, Point point) {
						model.showPopupMenuROM(startSelection, endSelection, parent, point);
					}
				}
		);
	}

	/**
	 * RAM tab: labels, data types and sources use the model's RAM variants, and initialization is
	 * tracked per byte by isRamInitialized. Writes fire EVENT_ID_RAM_CHANGED.
	 */
	private HexEditorPanel addRamHexEditorPanel() {
		return addHexEditorPanel(
				new ArrayMemoryModel("RAM", model.getRAM(), EVENT_ID_RAM_CHANGED) {
					@Override
					public boolean hasLabel(int address) {
						return model.hasRAMlabel(address);
					}
					@Override
					public List<String> getLabels(int address) {
						if(model.hasRAMlabel(address)) {
							return model.getRAMlabels(address);
						} else {
							return null;
						}
					}
					@Override
					public String getSource(int address) {
						return model.sourceToString(model.getRAMsource(address));
					}
					@Override
					public boolean isInitialized(int address) {
						return model.isRamInitialized(address);
					}
					@Override
					public String addressToString(int address) {
						return model.ramAddressToString(address);
					}
				},
				new AbstractDataTypeProvider() {
					@Override
					public boolean isCode(int address) {return model.isRAMcode(address);}
					@Override
					public boolean isTileData(int address) {return model.isTileDataInRAM(address);}
					@Override
					public boolean isPaletteData(int address) {return model.isPaletteDataInRAM(address);}
                    @Override
                    public boolean isTilemapData(int address) {return model.isTilemapDataInRAM(address);}
                    @Override
                    public boolean isSpriteData(int address) {return model.isSpriteDataInRAM(address);}
                    @Override
                    public boolean isSoundData(int address) {return model.isSoundDataInRAM(address);}
				},
                new BackgroundColorProvider() {
					@Override
					public Color getBackground(int address) {
						return model.getBackgroundRAM(address);
					}
				},
				ramAnnotations,
				new PopupMenuProvider() {
					@Override
					public void showPopupMenu(int startSelection, int endSelection, Component parent, Point point) {
						model.showPopupMenuRAM(startSelection, endSelection, parent, point);
					}
				}
		);
	}

	/**
	 * VRAM tab: no labels, and a null data-type provider, so cells are neither coloured by type
	 * nor bold and the status bar shows no data type. Its source text comes from traceToString.
	 */
	private HexEditorPanel addVramHexEditorPanel() {
		return addHexEditorPanel(
				new ArrayMemoryModel("VRAM", model.getVRAM(), EVENT_ID_VRAM_CHANGED) {
					@Override
					public boolean hasLabel(int address) {
						return false;
					}
					@Override
					public List<String> getLabels(int address) {
						return null;
					}
					@Override
					public String getSource(int address) {
						return model.traceToString(model.getVRAMsource(address));
					}
					@Override
					public boolean isInitialized(int address) {
						return model.isVramInitialized(address);
					}
					@Override
					public String addressToString(int address) {
						return model.vramAddressToString(address);
					}
				},
				null,
				new BackgroundColorProvider() {
					@Override
					public Color getBackground(int address) {
						return model.getBackgroundVRAM(address);
					}
				},
				vramAnnotations,
				new PopupMenuProvider() {
					@Override
					public void showPopupMenu(int startSelection, int endSelection, Component parent, Point point) {
						model.showPopupMenuVRAM(startSelection, endSelection, parent, point);
					}
				}
		);
	}

	/**
	 * SRAM tab: created only while the model has SRAM. Code is never reported there, but the other
	 * data types come from the model's SRAM queries.
	 */
	private HexEditorPanel addSramHexEditorPanel() {
		return addHexEditorPanel(
				new ArrayMemoryModel("SRAM", model.getSRAM(), EVENT_ID_SRAM_CHANGED) {
					@Override
					public boolean hasLabel(int address) {
						return model.hasSRAMlabel(address);
					}
					@Override
					public List<String> getLabels(int address) {
						if(model.hasSRAMlabel(address)) {
							return model.getSRAMlabels(address);
						} else {
							return null;
						}
					}
					@Override
					public String getSource(int address) {
						return model.sourceToString(model.getSRAMsource(address));
					}
					@Override
					public boolean isInitialized(int address) {
						return model.isSramInitialized(address);
					}
					@Override
					public String addressToString(int address) {
						return model.sramAddressToString(address);
					}
				},
				new AbstractDataTypeProvider() {
					@Override
					public boolean isCode(int address) {return false;}
					@Override
					public boolean isTileData(int address) {return model.isTileDataInSRAM(address);}
					@Override
					public boolean isPaletteData(int address) {return model.isPaletteDataInSRAM(address);}
                    @Override
                    public boolean isTilemapData(int address) {return model.isTilemapDataInSRAM(address);}
                    @Override
                    public boolean isSpriteData(int address) {return model.isSpriteDataInSRAM(address);}
                    @Override
                    public boolean isSoundData(int address) {return model.isSoundDataInSRAM(address);}
				},
                new BackgroundColorProvider() {
					@Override
					public Color getBackground(int address) {
						return model.getBackgroundSRAM(address);
					}
				},
				sramAnnotations,
				new PopupMenuProvider() {
					@Override
					public void showPopupMenu(int startSelection, int endSelection, Component parent, Point point) {
						model.showPopupMenuSRAM(startSelection, endSelection, parent, point);
					}
				}

		);
	}

	/**
	 * CPU tab: reads and writes go through model.getByte and setByte over model.getMemoryLength()
	 * bytes, and these writes fire no output event. With no data types, background, annotations or
	 * popup, registers and the debugger highlighting are not shown here.
	 */
	private HexEditorPanel addCpuHexEditorPanel() {
		return addHexEditorPanel(
				new MemoryModel() {
					@Override
					public String getName() {
						return "CPU";
					}
					@Override
					public int length() {
						return model.getMemoryLength();
					}
					@Override
					public int readByte(int address) {
						return model.getByte(address);
					}
					@Override
					public void writeByte(int address, int value) {
						model.setByte(address, value);
					}
					@Override
					public boolean hasLabel(int address) {
						return false;
					}
					@Override
					public List<String> getLabels(int address) {
						return null;
					}
					@Override
					public String getSource(int address) {
						return null;
					}
					@Override
					public boolean isInitialized(int address) {
						return model.isCpuMemoryInitialized(address);
					}
					@Override
					public String addressToString(int address) {
						return model.cpuAddressToString(address);
					}
				},
				null,
				null,
				null,
				null
		);
	}

	/**
	 * Palette tab: length and bytes come from the model's palette accessors, and each palette name
	 * becomes a one-entry label list. Writes fire EVENT_ID_PAL_CHANGED. Popup and background use
	 * the model's additional-memory hooks under the name "Palettes".
	 */
	private HexEditorPanel addPalHexEditorPanel() {
		MemoryModel palMemory = new MemoryModel() {
			@Override
			public String getName() {
				return "Palettes";
			}
			@Override
			public int length() {
				return model.getNumberOfPaletteBytes();
			}
			@Override
			public int readByte(int address) {
				return model.getPaletteByte(address);
			}
			@Override
			public void writeByte(int address, int value) {
				model.setPaletteByte(address, value);
				fireOutputAvailable(EVENT_ID_PAL_CHANGED, address);
			}
			@Override
			public boolean hasLabel(int address) {
				// True exactly when getLabels finds a palette name for the address.
				if(getLabels(address) != null) {
					return true;
				} else {
					return false;
				}
			}
			@Override
			public List<String> getLabels(int address) {
				String paletteName = model.getPaletteName(address);
				// A single name is wrapped in a one-element list so the status bar and tooltip
				// treat it like any other label list.
				return paletteName != null ? Arrays.asList(new String[] {paletteName}) : null;
			}
			@Override
			public String getSource(int address) {
				return model.traceToString(model.getColorSource(address));
			}
			@Override
			public boolean isInitialized(int address) {
				return model.isPaletteInitialized(address);
			}
			@Override
			public String addressToString(int address) {
				return model.palAddressToString(address);
			}
		};
		PopupMenuProvider palPopupMenuProvider = new PopupMenuProvider() {
			@Override
			public void showPopupMenu(int startSelection, int endSelection, Component parent, Point point) {
				model.showPopupMenuAdditionalMemoryModel("Palettes", startSelection, endSelection, parent, point);
			}
		};
		return addHexEditorPanel(
				palMemory,
				null,
				new BackgroundColorProvider() {
					@Override
					public Color getBackground(int address) {
						return model.getBackgroundAdditionalMemoryModel("Palettes", address);
					}
				},
				null,
				palPopupMenuProvider
		);
	}

	/**
	 * Builds the tab for additionalMemoryModels[index]. Popup and background calls reach the model
	 * by that memory's name. Writes go straight to the supplied MemoryModel, so any event it fires
	 * is its own.
	 */
	private HexEditorPanel addAdditionalHexEditorPanel(int index) {
		final MemoryModel additionalMemoryModel = additionalMemoryModels[index];
		PopupMenuProvider popupMenuProvider = new PopupMenuProvider() {
			@Override
			public void showPopupMenu(int startSelection, int endSelection, Component parent, Point point) {
				model.showPopupMenuAdditionalMemoryModel(additionalMemoryModel.getName(), startSelection, endSelection, parent, point);
			}
		};
		BackgroundColorProvider backgroundColorProvider = new BackgroundColorProvider() {
			@Override
			public Color getBackground(int address) {
				return model.getBackgroundAdditionalMemoryModel(additionalMemoryModel.getName(), address);
			}
		};
		return addHexEditorPanel(
                additionalMemoryModels[index],
                null,
                backgroundColorProvider,
                null,
                popupMenuProvider
		);
	}

	/**
	 * Wraps the panel in a scroll pane and appends a tab titled with the memory's name, so tab
	 * order follows call order. getCurrentPanel relies on each tab's component being this scroll
	 * pane.
	 */
	private HexEditorPanel addHexEditorPanel(MemoryModel model,
            DataTypeProvider dataTypeProvider,
            BackgroundColorProvider backgroundColorProvider,
            HashIntMap annotations,
            PopupMenuProvider popupMenuProvider) {
    	HexEditorPanel panel = new HexEditorPanel(model, dataTypeProvider, backgroundColorProvider, annotations, popupMenuProvider);
    	JScrollPane scrollPane = new JScrollPane(panel);
    	// When a table is already loaded, the symbol column is sized for its strings at creation.
    	if(table != null) {
    		panel.updateCharWidth(table.values());
    	}
        // Gives the viewport the panel's background, so the area below a short memory matches the
        // panel.
        scrollPane.getViewport().setBackground(panel.getBackground());
        tabbedPane.addTab(model.getName(), scrollPane);
        return panel;
	}

	/**
	 * Rebuilds every tab from the current model. When an instance already exists, its selected
	 * tab, visible rectangle and first selected address are saved first and restored at the end
	 * unless openingAddress is set. Annotations are cleared because their addresses belong to the
	 * previous system.
	 */
	private void updateModel(boolean openingAddress) {
        // Stopped so no refresh tick runs while panels are being replaced; restarted at the end.
        refreshTimer.stop();
        // window is still null while the first instance is being constructed, so this save only
        // happens on later rebuilds such as systemUpdated.
        if(window != null) {
	        Emulicious.getProperties().setProperty("Window" + getClass().getSimpleName() + "SelectedTab", getNameOfSelectedTab());
	        Emulicious.getProperties().setProperty("Window" + getClass().getSimpleName() + "TabVisibleRect", getTabVisibleRect());
	        Emulicious.getProperties().setProperty("Window" + getClass().getSimpleName() + "SelectedAddress", "" + getCurrentPanel().getFirstSelectedAddress());
        }
		// Fetched once per rebuild. additionalPanels uses the same indices, which
		// openAddressAdditionalMemory relies on.
		additionalMemoryModels = model.getAdditionalMemoryModels();
		romAnnotations.clear();
		ramAnnotations.clear();
		vramAnnotations.clear();
		sramAnnotations.clear();

		// Tries "<rom path>.tbl" first, for example game.gb.tbl. If that file is absent, it tries
		// the path with its last extension replaced, game.tbl.
		File tableFile = new File(Emulicious.getROMfile().getPath() + ".tbl");
		if(!tableFile.exists()) {
			tableFile = new File(Emulicious.getROMfile().getPath().substring(0, Emulicious.getROMfile().getPath().lastIndexOf('.')) + ".tbl");
		}
		// loadTable returns null when the file cannot be opened, leaving the default symbols.
		this.table = loadTable(tableFile);

		// All tabs are dropped and recreated, so panel fields always refer to panels of the
		// current model.
		tabbedPane.removeAll();
        romPanel = addRomHexEditorPanel();
        romPanel.setDisplayOffsets(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorDisplayFileOffsetsForROM")));
        ramPanel = addRamHexEditorPanel();
		vramPanel = addVramHexEditorPanel();
		cpuPanel = addCpuHexEditorPanel();
		palPanel = addPalHexEditorPanel();
    	if(this.model.hasSRAM()) {
	    	sramPanel = addSramHexEditorPanel();
	    	sramPanel.setDisplayOffsets(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorDisplayFileOffsetsForSRAM")));
    	}
		// One panel per additional model, at the same index as in additionalMemoryModels.
		additionalPanels = new HexEditorPanel[additionalMemoryModels.length];
		for(int i = 0; i < additionalPanels.length; i++) {
			additionalPanels[i] = addAdditionalHexEditorPanel(i);
		}
        // Rebuilds the buttons: None for -1, one per register the model can follow with its index,
        // and VA for -2 when the model has a VRAM address. The ButtonGroup keeps only one
        // selected.
        followRegisterPanel.removeAll();
        followRegisterPanel.add(new JLabel("Follow Register: "));
        ButtonGroup followRegisterButtonGroup = new ButtonGroup();
        buttonFollowRegisterNone = new JRadioButton("None", true);
        buttonFollowRegisterNone.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				followRegister = -1;
			}
        });
        followRegisterButtonGroup.add(buttonFollowRegisterNone);
		followRegisterPanel.add(buttonFollowRegisterNone);
		for(int i = 0; i < model.getRegisterNames().length; i++) {
			if(model.canFollowRegister(i)) {
				final int index = i;
				JRadioButton radioButton = new JRadioButton(model.getRegisterNames()[index]);
		        radioButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						followRegister = index;
					}
		        });
		        followRegisterButtonGroup.add(radioButton);
		        followRegisterPanel.add(radioButton);
			}
		}
		// A negative VRAM address means the model has none, so no VA button is offered.
		if(model.getVRAMaddress() >= 0) {
			JRadioButton radioButton = new JRadioButton("VA");
	        radioButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					followRegister = -2;
				}
	        });
	        followRegisterButtonGroup.add(radioButton);
	        followRegisterPanel.add(radioButton);
		}
        // Restores the tab saved in the properties; the address key defaults to -1 when absent.
        if(!openingAddress) {
	        selectTabByName(
	        		Emulicious.getProperties().getProperty("Window" + getClass().getSimpleName() + "SelectedTab"),
	        		Emulicious.getProperties().getProperty("Window" + getClass().getSimpleName() + "TabVisibleRect"),
	        		Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "SelectedAddress", -1)
				);
        }
        // restart also resets the timer's delay.
        refreshTimer.restart();
	}

	/**
	 * Reads UTF-8 lines of the form hex=text; for example "41=A" maps 0x41 to "A". A missing file
	 * returns null without a message, other IO errors print a stack trace and also return null,
	 * and tableFile is only updated on success.
	 */
	private Map<String> loadTable(File tableFile) {
		try {
			Map<String> table = new HashMap<String>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(tableFile), "UTF-8"));

			String line = reader.readLine();
			while(line != null) {
				try {
					// Lines that do not split into exactly two parts are skipped, so "41=" and
					// "3D==" are ignored because split drops trailing empty strings.
					String[] keyAndValue = line.split("=");
					// A key that is not hex prints a stack trace and only that line is lost;
					// reading continues.
					if(keyAndValue.length == 2) {
						table.put(Integer.parseInt(keyAndValue[0], 16), keyAndValue[1]);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				line = reader.readLine();
			}

			reader.close();
			// The loaded file name is reported on standard output.
			System.out.println("Tablefile loaded: " + tableFile.getName());
			this.tableFile = tableFile;
			return table;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only through a caught exception.
		return null;
	}

	/**
	 * Applies the symbol widths to every tab, including SRAM only when it exists and each
	 * additional panel.
	 */
	private void updateCharWidth(Collection<String> chars) {
		romPanel.updateCharWidth(chars);
		ramPanel.updateCharWidth(chars);
		vramPanel.updateCharWidth(chars);
		cpuPanel.updateCharWidth(chars);
		palPanel.updateCharWidth(chars);
		if(sramPanel != null) {
			sramPanel.updateCharWidth(chars);
		}
		for(HexEditorPanel panel : additionalPanels) {
			panel.updateCharWidth(chars);
		}
	}

	/**
	 * For each register, checks its value against ROM, RAM, VRAM and SRAM in that order, and
	 * stores the register index under the mapped address in the first region that matches. Values
	 * in no region get no annotation. The VRAM address marker is added last.
	 */
	void updateAnnotations() {
		String[] registerNames = model.getRegisterNames();
		romAnnotations.clear();
		ramAnnotations.clear();
		vramAnnotations.clear();
		sramAnnotations.clear();
        for(int i = 0; i < registerNames.length; i++) {
        	int address = model.getRegisterValue(i);
			// Addresses are stored after model.mapAddress, so the keys are indices into the
			// region's panel, the same form the annotation model builds from row * 16 + column.
			if(model.isROMaddress(address)) {
				romAnnotations.put(model.mapAddress(address), i);
			} else if(model.isRAMaddress(address)) {
				ramAnnotations.put(model.mapAddress(address), i);
			} else if(model.isVRAMaddress(address)) {
				vramAnnotations.put(model.mapAddress(address), i);
			} else if(model.isSRAMaddress(address)) {
				sramAnnotations.put(model.mapAddress(address), i);
			}
        }
        // Negative means the model has no VRAM address, so no marker is added.
        int vramAddress = model.getVRAMaddress();
        if(vramAddress >= 0) {
	        vramAnnotations.put(model.mapAddress(vramAddress), ANNOTATION_VRAM_ADDRESS);
        }
	}

	/**
	 * Selects the followed register's byte in whichever region contains it; setSelectedAddress
	 * also switches to that tab. The flag is set around the call so the resulting tab change keeps
	 * the follow choice.
	 */
	void selectFollowRegister() {
		// Must be set before any setSelectedAddress call, because the tab change listener reads it
		// synchronously.
		selectingFollowRegister = true;
        if(followRegister >= 0) {
        	int address = model.getRegisterValue(followRegister);
			if(model.isROMaddress(address)) {
				romPanel.setSelectedAddress(model.mapAddress(address));
			} else if(model.isRAMaddress(address)) {
				ramPanel.setSelectedAddress(model.mapAddress(address));
			} else if(model.isVRAMaddress(address)) {
				vramPanel.setSelectedAddress(model.mapAddress(address));
			} else if(model.isSRAMaddress(address)) {
				sramPanel.setSelectedAddress(model.mapAddress(address));
			}
        } else if(followRegister == -2) {
        	// -2 selects the raw VRAM address; updateAnnotations maps that address, but this line
        	// does not.
        	vramPanel.setSelectedAddress(model.getVRAMaddress());
        }
        selectingFollowRegister = false;
	}

	/**
	 * Builds the status text for the current tab. A single byte shows address, labels, value in
	 * hex, binary and decimal, initialization, data type and source. A range shows both ends and
	 * the byte count. No selection shows a single space, which keeps the label's height.
	 */
	void updateStatusBar() {
		String text;
		final HexEditorPanel panel = getCurrentPanel();
		int firstAddress = panel.getFirstSelectedAddress();
		// getFirstSelectedAddress is negative when nothing is selected.
		if(firstAddress < 0) {
			text = " ";
		} else {
			int lastAddress = panel.getLastSelectedAddress();
			// A one-byte selection has equal first and last addresses.
			if(firstAddress == lastAddress) {
				int value = panel.getValueAt(firstAddress);
				boolean initialized = panel.isInitialized(firstAddress);

				LabelProvider labelProvider = panel.getLabelProvider();
				List<String> labels = labelProvider != null ? labelProvider.getLabels(firstAddress) : null;

				String labelsAsString = null;
				if(labels != null && !labels.isEmpty()) {
					// At most two labels are shown, with "..." for more; for example ["start",
					// "loop", "x"] gives "start, loop, ...".
					if(labels.size() > 1) {
						labelsAsString = labels.get(0) + ", " + labels.get(1) + (labels.size() > 2 ? ", ..." : "");
					} else {
						labelsAsString = labels.get(0);
					}
				}
				// indexOf gives -1 when there is no newline, and -1 & Integer.MAX_VALUE is
				// 0x7FFFFFFF, so min picks the full length. With "main\nmore" the index is 4 and
				// only "main" is kept.
				int entryEnd = labelsAsString != null ? Math.min(labelsAsString.length(), labelsAsString.indexOf('\n') & Integer.MAX_VALUE) : -1;
				String labelsString = labelsAsString != null ? (" (" + labelsAsString.substring(0, entryEnd) + ")") : "";


				// The type order matches the cell colour model: code, tile, palette, tilemap,
				// sprite, sound. A panel without a provider shows no data type at all, while one
				// with a provider shows "Unknown" when nothing matches.
				DataTypeProvider dataTypeProvider = panel.getDataTypeProvider();

				String dataType;
				Color dataTypeColor;
				if(dataTypeProvider != null) {
					if(dataTypeProvider.isCode(firstAddress)) {
						dataType = "Code";
						dataTypeColor = CODE_COLOR;
					} else if(dataTypeProvider.isTileData(firstAddress)) {
						dataType = "Tile";
						dataTypeColor = TILE_COLOR;
					} else if(dataTypeProvider.isPaletteData(firstAddress)) {
						dataType = "Palette";
						dataTypeColor = PALETTE_COLOR;
                    } else if(dataTypeProvider.isTilemapData(firstAddress)) {
                        dataType = "Tilemap";
                        dataTypeColor = TILEMAP_COLOR;
                    } else if(dataTypeProvider.isSpriteData(firstAddress)) {
                        dataType = "Sprite";
                        dataTypeColor = SPRITE_COLOR;
                    } else if(dataTypeProvider.isSoundData(firstAddress)) {
                        dataType = "Sound";
                        dataTypeColor = SOUND_COLOR;
					} else {
						dataType = "Unknown";
						dataTypeColor = null;
					}
				} else {
					dataType = null;
					dataTypeColor = null;
				}
				// OR-ing 0x1000000 forces seven hex digits and substring(1) drops the leading 1,
				// keeping zero padding: CODE_COLOR 0x164F6F gives "1164f6f", then "164f6f".
				String coloredDatatype = dataTypeColor != null ? "<font color='#" + Integer.toHexString(0x1000000 | (dataTypeColor.getRGB() & 0x00ffffff)).substring(1) + "'>" + dataType + "</font>" : dataType;
				String dataTypeString = dataType != null ? "     Data type: " + coloredDatatype : "";


				SourceProvider sourceProvider = panel.getSourceProvider();
				String sourceAsString = sourceProvider != null ? sourceProvider.getSource(firstAddress) : null;
				String sourceString = sourceAsString != null ? "     Source: " + sourceAsString : "";

				// 0x100 | value forces nine binary digits, and dropping the first leaves eight.
				// For value 0x3E the text reads "Value: $3E | %00111110 | 62", since "%%" in the
				// format is a literal percent sign.
				text = String.format(panel.FORMAT_ADDRESS_AND_VALUE_WITH_LABELS,
						panel.addressToString(firstAddress), labelsString, value, Integer.toBinaryString(0x100 | value).substring(1), value, (initialized ? "" : " (uninitialized)")
					) + dataTypeString + sourceString;

				// The HTML wrapper is only added when a font colour tag is present; plain text
				// otherwise.
				if(dataTypeColor != null) {
					text = "<html>" + text + "</html>";
				}
			} else {
				// For a range 0x100 to 0x10F the count is 0x10F - 0x100 + 1 = 16 bytes. Each
				// address goes through the panel's addressToString.
				text = String.format(panel.FORMAT_ADDRESS_WITH_LABEL + " - " + panel.FORMAT_ADDRESS + " (%d bytes)",
						panel.addressToString(firstAddress),
						panel.addressToString(lastAddress),
						lastAddress - firstAddress + 1);
			}
		}
		statusBarLabel.setText(text);
	}

	/**
	 * Builds the File menu: Save, Save As, Save Selection, Load Table and Close. IO failures while
	 * saving are shown in an error dialog owned by the editor.
	 */
	private JMenu makeMenuFile() {
		JMenu menu = new JMenu("File");
		menu.setMnemonic('f');

		final MenuItem menuItemSave = new MenuItem("Save", 115);
		menu.add(menuItemSave);
		menuItemSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				try {
					HexEditorPanel currentPanel = getCurrentPanel();
					// Without a remembered file, Save asks through the chooser. A remembered ROM
					// file ending in .ips is written as a patch, and anything else as raw bytes.
					// The CPU and additional tabs match no branch, so Save does nothing there.
					if(currentPanel == romPanel) {
						if(romFile == null) {
							showSaveROMFileChooser(getOwner());
						} else {
							if(romFile.getName().toLowerCase().endsWith(".ips")) {
								saveIPS(romFile);
							} else {
								saveROM(romFile);
							}
						}
					} else if(currentPanel == ramPanel) {
						if(ramFile == null) {
							showSaveRAMFileChooser(getOwner());
						} else {
							saveRAM(ramFile);
						}
					} else if(currentPanel == vramPanel) {
						if(vramFile == null) {
							showSaveVRAMFileChooser(getOwner());
						} else {
							saveVRAM(vramFile);
						}
					} else if(currentPanel == sramPanel) {
						if(sramFile == null) {
							showSaveSRAMFileChooser(getOwner());
						} else {
							saveSRAM(sramFile);
						}
					} else if(currentPanel == palPanel) {
						if(palFile == null) {
							showSavePalettesFileChooser(getOwner());
						} else {
							savePalettes(palFile);
						}
					}
				} catch(IOException e) {
					JOptionPane.showMessageDialog(window, "An error occured while saving: " + e.getMessage(), "Error saving file", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		menuItemSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		final MenuItem menuItemSaveAs = new MenuItem("Save As...", 97);
		menu.add(menuItemSaveAs);
		menuItemSaveAs.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				try {
					HexEditorPanel currentPanel = getCurrentPanel();
					if(currentPanel == romPanel) {
						showSaveROMFileChooser(getOwner());
					} else if(currentPanel == ramPanel) {
						showSaveRAMFileChooser(getOwner());
					} else if(currentPanel == vramPanel) {
						showSaveVRAMFileChooser(getOwner());
					} else if(currentPanel == sramPanel) {
						showSaveSRAMFileChooser(getOwner());
					} else  if(currentPanel == palPanel) {
						showSavePalettesFileChooser(getOwner());
					}
				} catch(IOException e) {
					JOptionPane.showMessageDialog(window, "An error occured while saving: " + e.getMessage(), "Error saving file", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		final MenuItem menuItemSaveSelection = new MenuItem("Save Selection As...", 99);
		menu.add(menuItemSaveSelection);
		menuItemSaveSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				try {
					showSaveSelectionFileChooser(getOwner());
				} catch(IOException e) {
					JOptionPane.showMessageDialog(window, "An error occured while saving: " + e.getMessage(), "Error saving file", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		menu.addSeparator();

		MenuItem menuItemLoadTable = new MenuItem("Load Table File...", 116);
		menu.add(menuItemLoadTable);
		menuItemLoadTable.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				showTableFileChooser(getOwner());
			}
		});

		menu.addSeparator();

		MenuItem menuItemClose = new MenuItem("Close", 108);
		menu.add(menuItemClose);
		menuItemClose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				refreshTimer.stop();
				setVisible(false);
			}
		});

		// When the menu opens, Save and Save As are disabled on tabs with no save routine. They
		// are re-enabled on close because a disabled item's accelerator does not fire, which would
		// otherwise block the Save shortcut on every tab.
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent event) {
				HexEditorPanel currentPanel = getCurrentPanel();
				boolean enable = currentPanel == romPanel || currentPanel == ramPanel || currentPanel == vramPanel || currentPanel == sramPanel || currentPanel == palPanel;
				menuItemSave.setEnabled(enable);
				menuItemSaveAs.setEnabled(enable);
			}
			@Override
			public void menuDeselected(MenuEvent event) {
				menuItemSave.setEnabled(true);
				menuItemSaveAs.setEnabled(true);
			}
			@Override
			public void menuCanceled(MenuEvent event) {
			}
		});

		return menu;
	}

	/**
	 * Builds the Edit menu: undo and redo through the ChangeWatcher, copy, copy text and paste on
	 * the current hex editor, and Find. It uses the same enable-on-open, re-enable-on-close
	 * pattern as the File menu so the shortcuts keep working.
	 */
	private JMenu makeMenuEdit() {
		JMenu menu = new JMenu("Edit");
		menu.setMnemonic('e');

		final MenuItem menuItemUndo = new MenuItem("Undo", 117);
		menu.add(menuItemUndo);
		menuItemUndo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Undo works across tabs: each recorded change remembers its own panel, and
				// undoing it switches to that tab.
				changeWatcher.undo();
			}
		});
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		final MenuItem miRedo = new MenuItem("Redo", 114);
		menu.add(miRedo);
		miRedo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				changeWatcher.redo();
			}
		});
		miRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		menu.addSeparator();

		final MenuItem miCopy = new MenuItem("Copy", 99);
		menu.add(miCopy);
		miCopy.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				getCurrentPanel().copyToClipboard();
			}
		});
		miCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		final MenuItem miCopyText = new MenuItem("Copy Text", 116);
		menu.add(miCopyText);
		miCopyText.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				getCurrentPanel().copyTextToClipboard();
			}
		});
		miCopyText.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));

		final MenuItem miPaste = new MenuItem("Paste", 112);
		menu.add(miPaste);
		miPaste.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				getCurrentPanel().pasteFromClipboard();
			}
		});
		miPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		menu.addSeparator();

        MenuItem miFind = new MenuItem("Find...", 102);
        menu.add(miFind);
        miFind.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
				FindDialog.open();
            }
        });
        miFind.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		// Copy and Copy Text share the same enable check.
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent event) {
				menuItemUndo.setEnabled(changeWatcher.canUndo());
				miRedo.setEnabled(changeWatcher.canRedo());
				miCopy.setEnabled(getCurrentPanel().canCopyToClipboard());
				miCopyText.setEnabled(getCurrentPanel().canCopyToClipboard());
				miPaste.setEnabled(getCurrentPanel().canPasteFromClipboard());
			}
			@Override
			public void menuDeselected(MenuEvent event) {
				menuItemUndo.setEnabled(true);
				miRedo.setEnabled(true);
				miCopy.setEnabled(true);
				miCopyText.setEnabled(true);
				miPaste.setEnabled(true);
			}
			@Override
			public void menuCanceled(MenuEvent event) {
			}
		});

		return menu;
	}

	/**
	 * Builds the View menu, whose checkboxes persist to properties and update the panels.
	 */
	private JMenu makeMenuView() {
		JMenu menu = new JMenu("View");
		menu.setMnemonic('v');


		final JCheckBoxMenuItem menuItemShowRegisters = new JCheckBoxMenuItem("Show Registers");
		menu.add(menuItemShowRegisters);
		menuItemShowRegisters.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Unchecking stores "false", while checking removes the key instead of writing
				// "true". menuSelected sets every checkbox from the stored properties each time
				// the menu opens.
				if(!menuItemShowRegisters.isSelected()) {
					Emulicious.getProperties().setProperty("MemoryEditorShowRegisters", "false");
				} else {
					Emulicious.getProperties().remove("MemoryEditorShowRegisters");
				}
				showRegisters = menuItemShowRegisters.isSelected();
				tabbedPane.repaint();
			}
		});

		final JCheckBoxMenuItem menuItemShowLabels = new JCheckBoxMenuItem("Show Labels");
		menu.add(menuItemShowLabels);
		menuItemShowLabels.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if(!menuItemShowLabels.isSelected()) {
					Emulicious.getProperties().setProperty("MemoryEditorShowLabels", "false");
				} else {
					Emulicious.getProperties().remove("MemoryEditorShowLabels");
				}
				showLabels = menuItemShowLabels.isSelected();
				tabbedPane.repaint();
			}
		});

		final JCheckBoxMenuItem menuItemDebuggerHighlighting = new JCheckBoxMenuItem("Show Debugger Highlighting");
		menu.add(menuItemDebuggerHighlighting);
		menuItemDebuggerHighlighting.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if(!menuItemDebuggerHighlighting.isSelected()) {
					Emulicious.getProperties().setProperty("MemoryEditorShowDebuggerHighlighting", "false");
				} else {
					Emulicious.getProperties().remove("MemoryEditorShowDebuggerHighlighting");
				}
				showDebuggerHighlighting = menuItemDebuggerHighlighting.isSelected();
				tabbedPane.repaint();
			}
		});

		final JCheckBoxMenuItem menuItemDisplayFileOffsetsForROM = new JCheckBoxMenuItem("Display File Offsets For ROM");
		menu.add(menuItemDisplayFileOffsetsForROM);
		menuItemDisplayFileOffsetsForROM.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The file-offset toggles store the opposite way: checking writes "true" and
				// unchecking removes the key.
				if(menuItemDisplayFileOffsetsForROM.isSelected()) {
					Emulicious.getProperties().setProperty("MemoryEditorDisplayFileOffsetsForROM", "true");
				} else {
					Emulicious.getProperties().remove("MemoryEditorDisplayFileOffsetsForROM");
				}
				romPanel.setDisplayOffsets(menuItemDisplayFileOffsetsForROM.isSelected());
			}
		});

		final JCheckBoxMenuItem menuItemDisplayFileOffsetsForSRAM = new JCheckBoxMenuItem("Display File Offsets For SRAM");
		menu.add(menuItemDisplayFileOffsetsForSRAM);
		menuItemDisplayFileOffsetsForSRAM.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if(menuItemDisplayFileOffsetsForSRAM.isSelected()) {
					Emulicious.getProperties().setProperty("MemoryEditorDisplayFileOffsetsForSRAM", "true");
				} else {
					Emulicious.getProperties().remove("MemoryEditorDisplayFileOffsetsForSRAM");
				}
				// The SRAM tab may not exist, so only the property changes until one is created
				// with this setting.
				if(sramPanel != null) {
					sramPanel.setDisplayOffsets(menuItemDisplayFileOffsetsForSRAM.isSelected());
				}
			}
		});

		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent event) {
				menuItemShowRegisters.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowRegisters")));
				menuItemShowLabels.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowLabels")));
				menuItemDebuggerHighlighting.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowDebuggerHighlighting")));
				menuItemDisplayFileOffsetsForROM.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorDisplayFileOffsetsForROM")));
				menuItemDisplayFileOffsetsForSRAM.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorDisplayFileOffsetsForSRAM")));
			}
			@Override
			public void menuDeselected(MenuEvent event) {
			}
			@Override
			public void menuCanceled(MenuEvent event) {
			}
		});

		return menu;
	}

	/**
	 * Builds the Navigate menu, whose Go To item moves the selection live as the user types.
	 */
	private JMenu makeMenuNavigate() {
		JMenu menu = new JMenu("Navigate");
		menu.setMnemonic('n');

		MenuItem menuItemGoTo = new MenuItem("Go To", 103);
		menu.add(menuItemGoTo);
		menuItemGoTo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				final HexEditorPanel panel = getCurrentPanel();
				final LabelProvider labelProvider = panel.getLabelProvider();
				List<String> labels;
				if(labelProvider != null) {
					// Offers every label of the current panel's memory except those
					// AnonymousLabelRejector rejects; memories that provide no label provider
					// offer an empty list.
					labels = LabelProviderUtilities.getAllLabels(labelProvider, panel.getMemoryLength(), AnonymousLabelRejector.getInstance());
				} else {
					labels = Collections.emptyList();
				}
				int firstSelectedAddress = panel.getFirstSelectedAddress();
				// The document listener jumps while typing. Only inserts trigger a jump; deletions
				// are ignored.
				if(GoToDialog.open(window, "Enter Address (HEX) or label:", labels, new DocumentListener() {
					// The last text handled, so an insert that leaves the text unchanged does not
					// jump again.
					private String prevText;
					@Override
					public void removeUpdate(DocumentEvent event) {}
					@Override
					public void insertUpdate(DocumentEvent event) {
						Document doc = event.getDocument();
						try {
							String text = doc.getText(0, doc.getLength());
							// An unchanged text is skipped, but prevText is still updated below.
							if(!text.equals(prevText)) {
								try {
									// "2:4000" means bank 2, address 0x4000, and plain "C000" uses
									// bank 0. Text with more than one colon, such as "1:2:3", is
									// forced into the label lookup.
									String[] parts = text.split(":");
									if(parts.length > 2) {
										throw new NumberFormatException();
									}

									// Both parts are parsed as hex; a NumberFormatException from
									// either sends the whole text to the label lookup.
									int bank = parts.length == 2 ? Integer.parseInt(parts[0], 16) : 0;
									int address = Integer.parseInt(parts.length == 2 ? parts[1] : text, 16);
									panel.goTo(address, bank);
								} catch (NumberFormatException e) {
									// An unknown label gives a negative address and leaves the
									// selection where it is.
									int labelAddress = LabelProviderUtilities.getLabelAddress(labelProvider, panel.getMemoryLength(), text);
									if(labelAddress >= 0) {
										panel.setSelectedAddress(labelAddress);
									}
								}
							}
							// prevText is updated even when parsing failed.
							prevText = text;
						} catch (BadLocationException e) {
						}
					}
					@Override
					public void changedUpdate(DocumentEvent event) {}
				}) == null)
				{
					// GoToDialog.open returning null restores the selection held before the dialog
					// opened, undoing any live jumps.
					panel.setSelectedAddress(firstSelectedAddress);
				}
			}
		});
		menuItemGoTo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		return menu;
	}

    /**
     * Turns hex digits into a string with one char per byte; returns null on non-hex input. For
     * example "12 345" becomes "12345", then "012345", then chars 0x01, 0x23, 0x45, and reverse
     * reads the pairs backwards as 0x45, 0x23, 0x01.
     */
    private static String hexToText(String hex, boolean reverse) {
        hex = hex.replaceAll("\\s", "");
        // An odd digit count gets a leading zero so every pair is complete.
        hex = hex.length() % 2 != 0 ? '0' + hex : hex;
        String text = "";
        try {
            if(reverse) {
                // Walks the pairs from the last to the first.
                for(int index = hex.length() - 2; index >= 0; index -= 2) {
                    text += (char)Integer.parseInt(hex.substring(index, index + 2), 16);
                }
            } else {
                for(int index = 0; index < hex.length(); index += 2) {
                    text += (char)Integer.parseInt(hex.substring(index, index + 2), 16);
                }
            }
            return text;
        } catch(NumberFormatException e) {
            return null;
        }
    }

    /**
     * Hex search is always case-sensitive and runs on the raw bytes (truncate false). Invalid hex
     * returns the status "Input invalid" instead of searching.
     */
    final String findPrevHex(String hex, boolean reverse, boolean wholeWord, boolean regularExpressions, boolean wrapSearch) {
        String text = hexToText(hex, reverse);
        if(text == null) {
            return "Input invalid";
        } else {
            return findPrev(text, true, false, wholeWord, regularExpressions, wrapSearch);
        }
    }

	/**
	 * Delegates to the current tab. The returned text is a status for the find dialog: empty,
	 * "Wrapped search" or "Not Found".
	 */
	final String findPrev(String text, boolean caseSensitive, boolean truncate, boolean wholeWord, boolean regularExpressions, boolean wrapSearch) {
        HexEditorPanel panel = getCurrentPanel();
		return panel.findPrev(text, caseSensitive, truncate, wholeWord, regularExpressions, wrapSearch);
	}

	/**
	 * Like findPrevHex, but the search runs forward; the argument order of the flags differs from
	 * findPrevHex.
	 */
	final String findNextHex(String hex, boolean reverse, boolean wrapSearch, boolean wholeWord, boolean regularExpressions, boolean fromSelection) {
        String text = hexToText(hex, reverse);
        if(text == null) {
            return "Input invalid";
        } else {
    		return findNext(text, true, false, wrapSearch, wholeWord, regularExpressions, fromSelection);
        }
    }

    /**
     * Searches the current tab only, never the other regions.
     */
    final String findNext(String text, boolean caseSensitive, boolean truncate, boolean wrapSearch, boolean wholeWord, boolean regularExpressions, boolean fromSelection) {
        HexEditorPanel panel = getCurrentPanel();
		return panel.findNext(text, caseSensitive, truncate, wrapSearch, wholeWord, regularExpressions, fromSelection);
    }

    /**
     * Returns the first match start at or after offset, or -1. Whole-word or regex searches
     * compile a Pattern on each call; plain searches use the StringUtilities index functions, with
     * or without case.
     */
    private static int indexOfRegEx(CharSequence cs, String text, boolean caseSensitive, boolean wholeWord, boolean regularExpressions, int offset) {
		if(wholeWord || regularExpressions) {
			Pattern pattern;
			if(!regularExpressions) {
				// Without regular expressions, the text is quoted so its characters match
				// literally, then wrapped in word boundaries.
				text = Pattern.quote(text);
				pattern = Pattern.compile("\\b" + text + "\\b");
			} else {
				if(wholeWord) {
					if(caseSensitive) {
						pattern = Pattern.compile("\\b" + text + "\\b");
					} else {
						pattern = Pattern.compile("\\b" + text + "\\b", Pattern.CASE_INSENSITIVE);
					}
				} else {
					if(caseSensitive) {
						pattern = Pattern.compile(text);
					} else {
						pattern = Pattern.compile(text, Pattern.CASE_INSENSITIVE);
					}
				}
			}
			final Matcher matcher = pattern.matcher(cs);
			// A negative offset, such as -1 when nothing is selected, is clamped to 0.
			return matcher.find(Math.max(offset, 0)) ? matcher.start() : -1;
		} else {
			// Plain search with no word or regex option.
			return caseSensitive ? StringUtilities.indexOf(cs, text, offset) : StringUtilities.indexOfIgnoreCase(cs, text, offset);
		}
	}

	/**
	 * Returns the start of the last match lying within [0, offset), or -1, by scanning the region
	 * forwards and keeping the last start found.
	 */
	private static int lastIndexOfRegEx(CharSequence cs, String text, boolean caseSensitive, boolean wholeWord, boolean regularExpressions, int offset) {
		if(wholeWord || regularExpressions) {
			Pattern pattern;
			if(!regularExpressions) {
				text = Pattern.quote(text);
				pattern = Pattern.compile("\\b" + text + "\\b");
			} else {
				if(wholeWord) {
					if(caseSensitive) {
						pattern = Pattern.compile("\\b" + text + "\\b");
					} else {
						pattern = Pattern.compile("\\b" + text + "\\b", Pattern.CASE_INSENSITIVE);
					}
				} else {
					if(caseSensitive) {
						pattern = Pattern.compile(text);
					} else {
						pattern = Pattern.compile(text, Pattern.CASE_INSENSITIVE);
					}
				}
			}
			int lastIndex = -1;
			final Matcher matcher = pattern.matcher(cs);
			// Matches must end before offset, so a match that would run past it is not found.
			matcher.region(0, Math.max(offset, 0));
			while(matcher.find()) {
				lastIndex = matcher.start();
			}
			return lastIndex;
		} else {
			return caseSensitive ? StringUtilities.lastIndexOf(cs, text, offset) : StringUtilities.lastIndexOfIgnoreCase(cs, text, offset);
		}
	}

	/**
	 * Returns the panel in the selected tab's scroll pane. With no tab selected, it falls back to
	 * the tab component of tab 0.
	 */
	HexEditorPanel getCurrentPanel() {
		JScrollPane scrollPane = (JScrollPane)tabbedPane.getSelectedComponent();
		// Each tab's component is the JScrollPane made by addHexEditorPanel, with the panel as its
		// view.
		return (HexEditorPanel)(scrollPane != null ? scrollPane.getViewport().getView() : tabbedPane.getTabComponentAt(0));
	}

    /**
     * Puts a text flavor on the clipboard. The data is computed in getTransferData, so the address
     * is the hex first-selected address at the time the content is requested, without a "0x"
     * prefix.
     */
    void copySelectedAddressToClipboard() {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.stringFlavor.equals(flavor);
			}
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.stringFlavor};
			}
			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
				if(!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				// Nothing selected yields "-1" in hex, "ffffffff".
				return Integer.toHexString(getCurrentPanel().getFirstSelectedAddress());
			}
        }, null);
    }

    /**
     * Opens or shows the editor without restoring the saved tab, then selects the ROM range.
     * setSelectedAddress also switches to the ROM tab.
     */
    public static void openROMaddress(Window owner, MemoryEditorModel model, int firstAddress, int lastAddress) {
        open(owner, model, true, false);
        window.romPanel.setSelectedAddress(firstAddress, lastAddress);
    }

    /**
     * Same as openROMaddress for the RAM tab.
     */
    public static void openRAMaddress(Window owner, MemoryEditorModel model, int firstAddress, int lastAddress) {
        open(owner, model, true, false);
        window.ramPanel.setSelectedAddress(firstAddress, lastAddress);
    }

    /**
     * Does nothing when no SRAM tab exists or will exist, since sramPanel would be null.
     */
    public static void openSRAMaddress(Window owner, MemoryEditorModel model, int firstAddress, int lastAddress) {
    	// When no editor window exists yet, the model tells whether an SRAM tab will be created.
    	if(window != null ? window.sramPanel != null : model.hasSRAM()) {
	        open(owner, model, true, false);
	        window.sramPanel.setSelectedAddress(firstAddress, lastAddress);
    	}
    }

    /**
     * Same as openROMaddress for the VRAM tab.
     */
    public static void openVRAMaddress(Window owner, MemoryEditorModel model, int firstAddress, int lastAddress) {
        open(owner, model, true, false);
        window.vramPanel.setSelectedAddress(firstAddress, lastAddress);
    }

    /**
     * Looks the region up by name in the model; an unknown name returns before any window is
     * opened. The index found is valid in additionalPanels because both arrays come from the same
     * model list.
     */
    public static void openAddressAdditionalMemory(Window owner, MemoryEditorModel model, String name, int firstAddress, int lastAddress) {
        int index = indexOfAdditionalMemory(model, name);
        if(index < 0) {
        	return;
        }
        open(owner, model, true, false);
        window.additionalPanels[index].setSelectedAddress(firstAddress, lastAddress);
    }

	/**
	 * Case-insensitive match against each additional model's name; returns the first index or -1.
	 */
	private static int indexOfAdditionalMemory(MemoryEditorModel model, String name) {
		for(int index = 0; index < model.getAdditionalMemoryModels().length; index++) {
			if(model.getAdditionalMemoryModels()[index].getName().equalsIgnoreCase(name)) {
				return index;
			}
		}
		return -1;
	}

    /**
     * With keepHiddenIfClosed true, an existing hidden window stays hidden, but its timer is still
     * restarted.
     */
    public static void open(Window owner, MemoryEditorModel model, boolean keepHiddenIfClosed) {
    	open(owner, model, false, keepHiddenIfClosed);
    }

    /**
     * Creates and shows the instance on first use; a later call shows it again unless
     * keepHiddenIfClosed. A first creation always shows the window.
     */
    private static void open(Window owner, MemoryEditorModel model, boolean openingAddress, boolean keepHiddenIfClosed) {
        if(window == null) {
            window = new MemoryEditor(owner, model, openingAddress);
            window.setVisible(true);
        } else if(!keepHiddenIfClosed) {
            window.setVisible(true);
        }
        // Restarted in every case, including after Close stopped it.
        window.refreshTimer.restart();
    }

	/**
	 * Rebuilds the tabs for the new system state and restores the saved tab, scroll position and
	 * address. Does nothing before the first open or after close.
	 */
	public static void systemUpdated() {
		if(window != null) {
			window.updateModel(false);
		}
	}

	/**
	 * Its value is saved under the "SelectedTab" key and matched by selectTabByName.
	 */
	private String getNameOfSelectedTab() {
		int index = tabbedPane.getSelectedIndex();
		return tabbedPane.getTitleAt(index);
	}

	/**
	 * Selects the first tab whose title equals tabName, selects the saved address, and scrolls to
	 * the saved rectangle. If no title matches, nothing changes.
	 */
	private void selectTabByName(String tabName, String tabVisibleRect, int selectedAddress) {
		for(int i = 0; i < tabbedPane.getTabCount(); i++) {
			if(tabbedPane.getTitleAt(i).equals(tabName)) {
				tabbedPane.setSelectedIndex(i);
				getCurrentPanel().setSelectedAddress(selectedAddress);
				if(tabVisibleRect != null) {
					final String[] values = tabVisibleRect.split(",");
			        // Scrolling is posted to the event queue so it runs after the pending layout
			        // of the newly selected tab.
			        SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							getCurrentPanel().scrollRectToVisible(new Rectangle(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]), Integer.parseInt(values[3])));
						}
			        });
				}
				return;
			}
		}
	}

	/**
	 * Written as "x,y,w,h", the form selectTabByName splits on commas.
	 */
	private String getTabVisibleRect() {
		Rectangle rect = getCurrentPanel().getVisibleRect();
		return rect.x + "," + rect.y + "," + rect.width + "," + rect.height;
	}

	/**
	 * Persists visibility, geometry, tab, scroll rectangle, selected address and find options to
	 * the properties, then stops the timer and disposes the window. The next open builds a fresh
	 * instance.
	 */
	public static void close() {
        if(window != null) {
            Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Open", "" + window.isVisible());
            Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "X", "" + window.getX());
            Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Y", "" + window.getY());
            Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Width", "" + window.getWidth());
            Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Height", "" + window.getHeight());
            Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "SelectedTab", window.getNameOfSelectedTab());
            Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "TabVisibleRect", window.getTabVisibleRect());
            Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "SelectedAddress", "" + window.getCurrentPanel().getFirstSelectedAddress());
            if(findDialog != null) {
            	findDialog.saveState(Emulicious.getProperties());
            }
	    	// Setting window to null afterwards makes the next open run the constructor again.
	    	window.refreshTimer.stop();
	    	window.dispose();
	        window = null;
		}
	}

	/**
	 * Opens a table chooser in the last table's directory, or the ROM's directory. On approval it
	 * replaces the current table and resizes the symbol column of every tab.
	 */
	private void showTableFileChooser(Component parentComponent) {
		File directory = Emulicious.getROMfile().getParentFile();
		if(tableFile != null) {
			directory = tableFile.getParentFile();
		}
		JFileChooser fileChooser = new FileChooser(directory);
		fileChooser.setSelectedFile(tableFile);
		fileChooser.setDialogTitle("Load Table File...");
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return "Table files (*.tbl)";
			}
			@Override
			public boolean accept(File file) {
				// Accepts names ending in "tbl", with or without a dot, and directories so they
				// can be browsed.
				if(file.getName().toLowerCase().endsWith("tbl") || file.isDirectory()) {
					return true;
				} else {
					return false;
				}
			}
		});
		if(fileChooser.showOpenDialog(parentComponent) == JFileChooser.APPROVE_OPTION) {
			// A failed load sets table to null, so the tabs go back to their default symbols.
			table = loadTable(fileChooser.getSelectedFile());
			if(table != null) {
				updateCharWidth(table.values());
			}
		}
	}

	/**
	 * Starts in the last palette file's directory, or the ROM's directory. It suggests the
	 * remembered file, or the ROM name without extension plus .pal, and writes through
	 * savePalettes on approval.
	 */
	private void showSavePalettesFileChooser(Component parentComponent) throws IOException {
		File directory = Emulicious.getROMfile().getParentFile();
		if(palFile != null) {
			directory = palFile.getParentFile();
		}
		JFileChooser fileChooser = new FileChooser(directory);
		fileChooser.setDialogTitle("Save Palettes As...");
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.addChoosableFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return "Palette files (*.pal)";
			}

			@Override
			public boolean accept(File file) {
				if(file.getName().toLowerCase().endsWith(".pal") || file.isDirectory()) {
					return true;
				} else {
					return false;
				}
			}
		});

		// The suggested name has no directory part; the chooser places it in the current
		// directory.
		if(palFile != null) {
			fileChooser.setSelectedFile(palFile);
		} else {
			String fileName = Emulicious.getROMfile().getName();
			String fileNameWithoutExtension = fileName.substring(0, fileName.lastIndexOf('.'));
			fileChooser.setSelectedFile(new File(fileNameWithoutExtension + ".pal"));
		}

		if(fileChooser.showSaveDialog(parentComponent) == JFileChooser.APPROVE_OPTION) {
			savePalettes(fileChooser.getSelectedFile());
		}
	}

	/**
	 * Same flow as the palette chooser, for SRAM with .srm.
	 */
	private void showSaveSRAMFileChooser(Component parentComponent) throws IOException {
		File directory = Emulicious.getROMfile().getParentFile();
		if(sramFile != null) {
			directory = sramFile.getParentFile();
		}
		JFileChooser fileChooser = new FileChooser(directory);
		fileChooser.setDialogTitle("Save SRAM As...");
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.addChoosableFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return "SRAM files (*.srm)";
			}

			@Override
			public boolean accept(File file) {
				if(file.getName().toLowerCase().endsWith(".srm") || file.isDirectory()) {
					return true;
				} else {
					return false;
				}
			}
		});

		if(sramFile != null) {
			fileChooser.setSelectedFile(sramFile);
		} else {
			String fileName = Emulicious.getROMfile().getName();
			String fileNameWithoutExtension = fileName.substring(0, fileName.lastIndexOf('.'));
			fileChooser.setSelectedFile(new File(fileNameWithoutExtension + ".srm"));
		}

		if(fileChooser.showSaveDialog(parentComponent) == JFileChooser.APPROVE_OPTION) {
			saveSRAM(fileChooser.getSelectedFile());
		}
	}

	/**
	 * Same flow as the palette chooser, for VRAM with .vrm.
	 */
	private void showSaveVRAMFileChooser(Component parentComponent) throws IOException {
		File directory = Emulicious.getROMfile().getParentFile();
		if(vramFile != null) {
			directory = vramFile.getParentFile();
		}
		JFileChooser fileChooser = new FileChooser(directory);
		fileChooser.setDialogTitle("Save VRAM As...");
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.addChoosableFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return "VRAM files (*.vrm)";
			}

			@Override
			public boolean accept(File file) {
				if(file.getName().toLowerCase().endsWith(".vrm") || file.isDirectory()) {
					return true;
				} else {
					return false;
				}
			}
		});

		if(vramFile != null) {
			fileChooser.setSelectedFile(vramFile);
		} else {
			String fileName = Emulicious.getROMfile().getName();
			String fileNameWithoutExtension = fileName.substring(0, fileName.lastIndexOf('.'));
			fileChooser.setSelectedFile(new File(fileNameWithoutExtension + ".vrm"));
		}

		if(fileChooser.showSaveDialog(parentComponent) == JFileChooser.APPROVE_OPTION) {
			saveVRAM(fileChooser.getSelectedFile());
		}
	}

	/**
	 * Same flow as the palette chooser, for RAM with .ram.
	 */
	private void showSaveRAMFileChooser(Component parentComponent) throws IOException {
		File directory = Emulicious.getROMfile().getParentFile();
		if(ramFile != null) {
			directory = ramFile.getParentFile();
		}
		JFileChooser fileChooser = new FileChooser(directory);
		fileChooser.setDialogTitle("Save RAM As...");
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.addChoosableFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return "RAM files (*.ram)";
			}

			@Override
			public boolean accept(File file) {
				if(file.getName().toLowerCase().endsWith(".ram") || file.isDirectory()) {
					return true;
				} else {
					return false;
				}
			}
		});

		if(ramFile != null) {
			fileChooser.setSelectedFile(ramFile);
		} else {
			String fileName = Emulicious.getROMfile().getName();
			String fileNameWithoutExtension = fileName.substring(0, fileName.lastIndexOf('.'));
			fileChooser.setSelectedFile(new File(fileNameWithoutExtension + ".ram"));
		}

		if(fileChooser.showSaveDialog(parentComponent) == JFileChooser.APPROVE_OPTION) {
			saveRAM(fileChooser.getSelectedFile());
		}
	}

	/**
	 * The ROM chooser lists ROM and .ips names. The default suggestion is an .ips file, and the
	 * chosen extension decides between a patch and a raw ROM image.
	 */
	private void showSaveROMFileChooser(Component parentComponent) throws IOException {
		File directory = Emulicious.getROMfile().getParentFile();
		if(romFile != null) {
			directory = romFile.getParentFile();
		}
		JFileChooser fileChooser = new FileChooser(directory);
		fileChooser.setDialogTitle("Save ROM As...");
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.addChoosableFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return "All supported files (*.sms;*.gg;*.gb;*.gbc;*.ips)";
			}

			@Override
			public boolean accept(File file) {
				if(file.getName().toLowerCase().endsWith(".sms") || file.getName().toLowerCase().endsWith(".gg") || file.getName().toLowerCase().endsWith(".gb") || file.getName().toLowerCase().endsWith(".gbc") || file.getName().toLowerCase().endsWith(".ips") || file.isDirectory()) {
					return true;
				} else {
					return false;
				}
			}
		});

		if(romFile != null) {
			fileChooser.setSelectedFile(romFile);
		} else {
			String fileName = Emulicious.getROMfile().getName();
			String fileNameWithoutExtension = fileName.substring(0, fileName.lastIndexOf('.'));
			// game.sms, for example, suggests game.ips.
			fileChooser.setSelectedFile(new File(fileNameWithoutExtension + ".ips"));
		}

		if(fileChooser.showSaveDialog(parentComponent) == JFileChooser.APPROVE_OPTION) {
			// The extension check ignores case, so ".IPS" also writes a patch.
			if(fileChooser.getSelectedFile().getName().toLowerCase().endsWith(".ips")) {
				saveIPS(fileChooser.getSelectedFile());
			} else {
				saveROM(fileChooser.getSelectedFile());
			}
		}
	}

	/**
	 * Saves the current tab's selected bytes. The chooser always suggests the ROM name with .bin,
	 * starts in the ROM save directory, and keeps the accept-all filter available.
	 */
	private void showSaveSelectionFileChooser(Component parentComponent) throws IOException {
		File directory = Emulicious.getROMfile().getParentFile();
		if(romFile != null) {
			directory = romFile.getParentFile();
		}
		JFileChooser fileChooser = new FileChooser(directory);
		fileChooser.setDialogTitle("Save Selection As...");

		FileFilter binFilter = new FileFilter() {
			@Override
			public String getDescription() {
				return "Binary files (*.bin)";
			}

			@Override
			public boolean accept(File file) {
				if(file.getName().toLowerCase().endsWith(".bin") || file.isDirectory()) {
					return true;
				} else {
					return false;
				}
			}
		};
		// Set as the active filter so .bin files are listed first.
		fileChooser.addChoosableFileFilter(binFilter);
		fileChooser.setFileFilter(binFilter);

		String fileName = Emulicious.getROMfile().getName();
		String fileNameWithoutExtension = fileName.substring(0, fileName.lastIndexOf('.'));
		fileChooser.setSelectedFile(new File(fileNameWithoutExtension + ".bin"));

		if(fileChooser.showSaveDialog(parentComponent) == JFileChooser.APPROVE_OPTION) {
			saveSelection(fileChooser.getSelectedFile());
		}
	}

	/**
	 * Copies the palette bytes into an array so saveData can write them like the other regions.
	 */
	private void savePalettes(File selectedFile) throws IOException {
		int[] palettes = new int[model.getNumberOfPaletteBytes()];
		for(int i = 0; i < palettes.length; i++) {palettes[i] = model.getPaletteByte(i);}
		saveData(selectedFile, palettes);
		palFile = selectedFile;
	}

	/**
	 * Remembers the file so the next Save writes there without asking.
	 */
	private void saveSRAM(File selectedFile) throws IOException {
		saveData(selectedFile, model.getSRAM());
		sramFile = selectedFile;
	}

	private void saveVRAM(File selectedFile) throws IOException {
		saveData(selectedFile, model.getVRAM());
		vramFile = selectedFile;
	}

	private void saveRAM(File selectedFile) throws IOException {
		saveData(selectedFile, model.getRAM());
		ramFile = selectedFile;
	}

	/**
	 * Also marks the current undo depth as the saved state.
	 */
	private void saveROM(File selectedFile) throws IOException {
		saveData(selectedFile, model.getROM());
		romFile = selectedFile;
		// Marks the current undo depth as the saved point.
		changeWatcher.clearChangesFlag();
	}

    /**
     * Writes one byte per array element, keeping the low 8 bits: 0x1FF becomes 0xFF. The file is
     * overwritten from the start.
     */
    private static void saveData(File file, int[] data) throws IOException {
        OutputStream stream = new FileOutputStream(file);
        byte[] buffer = new byte[data.length];
        // Converting in a buffer first gives a single write call.
        for(int i = 0; i < buffer.length; i++) {buffer[i] = (byte)data[i];}
        stream.write(buffer);
        stream.close();
    }

	/**
	 * Builds the patch from the current ROM data and the loaded ROM file on disk, so the patch
	 * holds the edits made since loading.
	 */
	private void saveIPS(File selectedFile) throws IOException {
        IPS ips = new IPS(model.getROM(), Emulicious.getROMfile());
        ips.writeToFile(selectedFile);
        romFile = selectedFile;
		changeWatcher.clearChangesFlag();
	}

	/**
	 * Writes the selected bytes the same way saveData does. An empty selection produces an empty
	 * file.
	 */
	private void saveSelection(File file) throws IOException {
		OutputStream stream = new FileOutputStream(file);
		int[] data = getCurrentPanel().getSelectedBytes();
		byte[] buffer = new byte[data.length];
		for(int i = 0; i < buffer.length; i++) {buffer[i] = (byte)data[i];}
		stream.write(buffer);
		stream.close();
	}

	/**
	 * Notifies listeners newest first; the third argument is always 0.
	 */
	protected final static void fireOutputAvailable(int id, int address) {
		for(OutputListener l : listeners) {
		    l.outputAvailable(id, address, 0);
		}
	}

	/**
	 * Adding a listener already present does nothing. New listeners go to the front, so the most
	 * recent one hears events first.
	 */
	public final static void addOutputListener(OutputListener listener) {
		if(!listenerList.contains(listener)) {
		    // The array snapshot is rebuilt right away, so the next fire includes the new
		    // listener.
		    listenerList.addFirst(listener);
		    listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	/**
	 * The snapshot is only rebuilt when the list actually contained the listener.
	 */
	public final static void removeOutputListener(OutputListener listener) {
		if(listenerList.remove(listener)) {
		    listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	/**
	 * Base for the region tabs backed by an int array. Reads and writes index the array directly,
	 * and length is the array length. Subclasses supply labels, source, initialization and address
	 * text.
	 */
	private static abstract class ArrayMemoryModel implements MemoryModel {
		private final String name;
        private final int[] array;
        private final int eventID;

		public ArrayMemoryModel(String name, int[] array, int eventID) {
			this.name = name;
			this.array = array;
			this.eventID = eventID;
		}
		@Override
        public int readByte(int address) {
			return array[address];
		}
		@Override
        public void writeByte(int address, int value) {
			array[address] = value;
			// A negative event id would suppress notification; every id given in this file is 0 or
			// above.
			if(eventID >= 0) {
				fireOutputAvailable(eventID, address);
			}
		}
		@Override
		public int length() {
			return array.length;
		}
		@Override
		public String getName() {
			return name;
		}
	}

	/**
	 * True when any of the six type tests match; used for bold cells.
	 */
	private static abstract class AbstractDataTypeProvider implements DataTypeProvider {
		@Override
		public boolean hasDataType(int address) {
			return isCode(address) || isTileData(address) || isPaletteData(address) || isTilemapData(address) || isSpriteData(address) || isSoundData(address);
		}
	}

	/**
	 * Classifies a region index by data kind for cell colours, bold and the status bar.
	 */
	private interface DataTypeProvider {
		public boolean isCode(int address);
		public boolean isTileData(int address);
		public boolean isPaletteData(int address);
        public boolean isTilemapData(int address);
		public boolean isSpriteData(int address);
		public boolean isSoundData(int address);
		public boolean hasDataType(int address);
	}

	/**
	 * Supplies the debugger-highlighting background per address; only used when
	 * showDebuggerHighlighting is on.
	 */
	private interface BackgroundColorProvider {
		public Color getBackground(int address);
	}

	/**
	 * Receives the selection bounds as region indices, plus the component and point for the menu.
	 */
	private interface PopupMenuProvider {
		public void showPopupMenu(int startSelection, int endSelection, Component parent, Point point);
	}

	/**
	 * One undo entry: the panel it belongs to, the start address, and the values of length bytes
	 * read through the panel when the entry is created. It must therefore be built before the
	 * bytes change.
	 */
	private final class Change {
		private HexEditorPanel editor;
		private int[] oldValues;
		private int address;

		/**
		 * For example, address 0x10 and length 3 snapshot the values at 0x10, 0x11 and 0x12.
		 */
		public Change(HexEditorPanel editor, int address, int length) {
			this.editor = editor;
			this.address = address;
			oldValues = new int[length];
			for(int i = 0; i < oldValues.length; i++) {
				oldValues[i] = editor.getValueAt(address + i);
			}
		}

		/**
		 * Debug text: the address in five hex digits and only the first old value.
		 */
		@Override
		public String toString() {
			return String.format("Address: %05X OldValue: %02X", address, oldValues[0]);
		}
	}

	/**
	 * Two stacks of Change objects with a depth limit. savedStackSize records the undo depth at
	 * the last save, and -1 means the saved state can no longer be reached by undo or redo.
	 */
	private final class ChangeWatcher {
		private LinkedList<Change> undoStack;
		private LinkedList<Change> redoStack;
		/**
		 * Maximum undo depth, 64 as created by the editor.
		 */
		private int size;
		private int savedStackSize;
		private boolean hasChanges;

		public ChangeWatcher(int size) {
			undoStack = new LinkedList<Change>();
			redoStack = new LinkedList<Change>();
			this.size = size;
		}

		/**
		 * Pops the newest change, pushes a snapshot of the current bytes for redo, writes the old
		 * values back, and selects the restored range. This switches to the change's tab.
		 */
		public void undo() {
			if(canUndo()) {
				Change change = undoStack.pop();
				int[] oldValues = change.oldValues;
				// The redo entry is created before the write so it captures the values being
				// undone.
				redoStack.push(new Change(change.editor, change.address, oldValues.length));
				// valueAdjusting stops these writes from being recorded as a new change, which
				// would also clear the redo stack.
				change.editor.setValueAdjusting(true);
				for(int i = 0; i < oldValues.length; i++) {
					change.editor.setValueAt(oldValues[i], change.address + i);
				}
				change.editor.setValueAdjusting(false);
				change.editor.setSelectedAddress(change.address, change.address + change.oldValues.length - 1);

				// For example, with a save at depth 3 and one more edit (depth 4), undo returns to
				// 3, so hasChanges is false; a further undo to 2 sets it true.
				int stackSize = undoStack.size();
				if(stackSize == savedStackSize) {
					hasChanges = false;
				} else if(stackSize < savedStackSize) {
					hasChanges = true;
				}
			}
		}

		/**
		 * Mirror of undo: snapshots the current bytes for undo, then reapplies the stored values.
		 */
		public void redo() {
			if(canRedo()) {
				Change change = redoStack.pop();
				int[] oldValues = change.oldValues;
				// Pushing onto undoStack directly keeps the redo stack intact.
				undoStack.push(new Change(change.editor, change.address, oldValues.length));
				change.editor.setValueAdjusting(true);
				for(int i = 0; i < oldValues.length; i++) {
					change.editor.setValueAt(oldValues[i], change.address + i);
				}
				change.editor.setValueAdjusting(false);
				change.editor.setSelectedAddress(change.address, change.address + change.oldValues.length - 1);

				// Back at the saved depth means clean; above it means changed again.
				int stackSize = undoStack.size();
				if(stackSize == savedStackSize) {
					hasChanges = false;
				} else if(stackSize > savedStackSize) {
					hasChanges = true;
				}
			}
		}

		public boolean canUndo() {
			return !undoStack.isEmpty();
		}

		public boolean canRedo() {
			return !redoStack.isEmpty();
		}

		public boolean hasChanges() {
			return hasChanges;
		}

		/**
		 * Called after a ROM or patch save; the current undo depth becomes the saved point.
		 */
		public void clearChangesFlag() {
			hasChanges = false;
			savedStackSize = undoStack.size();
		}

		/**
		 * Records a new edit and discards redo history. If the user had undone past the save
		 * point, for example saved at 3 then undone to 1, a new edit makes the saved state
		 * unreachable, so savedStackSize becomes -1.
		 */
		public void changeOccurring(Change change) {
			// Checked before the push, while the depth still shows how far the user undid.
			if(undoStack.size() < savedStackSize) {
				savedStackSize = -1;
			}

			undoStack.push(change);
			redoStack.clear();

			// Beyond the limit the oldest entry is dropped, and the saved point is invalidated
			// because depths no longer line up.
			if(undoStack.size() > size) {
				undoStack.removeLast();
				savedStackSize = -1;
			}

			hasChanges = true;
		}
	}

	/**
	 * One tab's content: an address column beside a HexEditor laid out as rows of 16 bytes, where
	 * address = row * 16 + column. It adapts a MemoryModel for reading, writing, colours, labels,
	 * annotations, search and undo recording.
	 */
	private class HexEditorPanel extends JPanel implements Scrollable {
		private final MemoryModel memory;
		private final JList<String> addressColumn;
		private final HexEditor hexEditor;
		private final DataTypeProvider dataTypeProvider;
		private final String FORMAT_OFFSETS;
		private final String FORMAT_ADDRESS;
		private final String FORMAT_ADDRESS_WITH_LABEL;
	    private final String FORMAT_ADDRESS_AND_VALUE_WITH_LABELS;
		private final String[] REGISTER_NAMES;
		private final MemoryCharSequence MEMORY_CHAR_SEQUENCE;
		private final MemoryCharSequence TABLE_BASED_MEMORY_CHAR_SEQUENCE;
		private boolean displayOffsets;
		/**
		 * True while undo or redo writes bytes, so setValueAt does not record those writes.
		 */
		private boolean valueAdjusting;

		@SuppressWarnings("rawtypes")
		public HexEditorPanel(MemoryModel memory,
				DataTypeProvider dataTypeProvider,
				final BackgroundColorProvider backgroundColorProvider,
				final HashIntMap annotations,
				final PopupMenuProvider popupMenuProvider) {
			super(new BorderLayout());

			// Every other part of the panel reads memory, so a null memory is rejected at once.
			if(memory == null) {
				throw new IllegalArgumentException("memory must not be null");
			}

			this.memory = memory;
			this.dataTypeProvider = dataTypeProvider;

			MEMORY_CHAR_SEQUENCE = new MemoryCharSequence(memory);
			TABLE_BASED_MEMORY_CHAR_SEQUENCE = new TableBasedMemoryCharSequence(memory);


			// Counts hex digits of the highest index: length 0x2000 has maximum 0x1FFF, giving 4
			// digits and the offset format "%04X".
			final int maxAddress = memory.length() - 1;
			int addressDigits = 0;
			for(int i = maxAddress; i > 0; i /= 16) {
				addressDigits++;
			}
			FORMAT_OFFSETS = "%0" + addressDigits + "X";
			FORMAT_ADDRESS = "%s";
			FORMAT_ADDRESS_WITH_LABEL = "Address: " + FORMAT_ADDRESS;
			// Arguments in order: address, label text, value in hex, binary digits, decimal value,
			// and the uninitialized note.
			FORMAT_ADDRESS_AND_VALUE_WITH_LABELS = FORMAT_ADDRESS_WITH_LABEL + "%s    Value: $%02X | %%%s | %d%s";

			// Register names are taken once per panel; annotation indices refer to this array.
			REGISTER_NAMES = model.getRegisterNames();

			// Maps the grid onto the memory with 16 columns per row; a short last row holds the
			// remainder.
			hexEditor = new HexEditor(new AbstractHexEditorModel() {
				@Override
				public int getColumnCount(int row) {
					// For example, length 0x2001 leaves one column in the last row.
					if(row == getRowCount() - 1 && memory.length() % 16 != 0) {
						return memory.length() % 16;
					} else {
						return 16;
					}
				}
				@Override
				public int getRowCount() {
					if(memory.length() == 0) {
						return 0;
					} else {
						// Rounds up: (length + 15) / 16, so 0x2001 bytes need 0x201 rows.
						return (memory.length() - 1 + 16) / 16;
					}
				}
				@Override
				public int getValueAt(int row, int column) {
					return memory.readByte(row * 16 + column);
				}
				@Override
				public void setValueAt(int val, int row, int column) {
					int address = row * 16 + column;
					// Only a write to the first selected cell records a Change, sized to cover the
					// whole selection. Later writes into the same selection therefore share that
					// one undo entry.
					if(!valueAdjusting && row == hexEditor.getFirstSelectedRow() && column == hexEditor.getFirstSelectedColumn()) {
						int firstSelectedRow = hexEditor.getFirstSelectedRow();
						int firstSelectedColumn = hexEditor.getFirstSelectedColumn();
						int lastSelectedRow = hexEditor.getLastSelectedRow();
						int lastSelectedColumn = hexEditor.getLastSelectedColumn();
						// Rows of 16 make this last - first + 1 in linear terms: selecting 0x0E to
						// 0x11 gives (16-14) + 16*1 - (16-1-1) = 4.
						int length = (getColumnCount(firstSelectedRow) - firstSelectedColumn) + (getColumnCount(firstSelectedRow) * (lastSelectedRow - firstSelectedRow)) - (getColumnCount(firstSelectedRow) - lastSelectedColumn - 1);
						changeWatcher.changeOccurring(new Change(HexEditorPanel.this, address, length));
					}
					// Values are masked to one byte before the memory sees them.
					memory.writeByte(address, val & 0xFF);
				}
				// With a table, a missing or empty entry shows "."; without one, zero shows "."
				// and other values use the default symbol.
				@Override
				public String getSymbolAt(int row, int column) {
					if(table != null) {
						String value = table.get(getValueAt(row, column));
						return (value != null && !value.isEmpty()) ? value : ".";
					} else if(getValueAt(row, column) == 0) {
						return ".";
					} else {
						return super.getSymbolAt(row, column);
					}
				}
			});
			// Every selection change refreshes the status bar, in addition to the timer.
			hexEditor.getSelectionModel().addHexEditorSelectionListener(new HexEditorSelectionListener() {
				@Override
				public void valueChanged(HexEditorSelectionEvent event) {
					updateStatusBar();
				}
			});
			// Uninitialized bytes are gray. Otherwise the first matching data type picks the
			// colour, and null leaves the editor's default.
			hexEditor.setColorModel(new DefaultHexEditorColorModel() {
				@Override
				public Color getForegroundAt(int row, int column) {
					int address = row * 16 + column;
					// Checked before the data type, so gray hides any type colour.
					if(!memory.isInitialized(address)) {
						return UNINITIALIZED_COLOR;
					}
					if(dataTypeProvider == null) {
						return null;
					}
					Color color;
					if(dataTypeProvider.isCode(address)) {
						color = CODE_COLOR;
					} else if(dataTypeProvider.isTileData(address)) {
						color = TILE_COLOR;
					} else if(dataTypeProvider.isPaletteData(address)) {
						color = PALETTE_COLOR;
					} else if(dataTypeProvider.isTilemapData(address)) {
						color = TILEMAP_COLOR;
					} else if(dataTypeProvider.isSpriteData(address)) {
						color = SPRITE_COLOR;
					} else if(dataTypeProvider.isSoundData(address)) {
						color = SOUND_COLOR;
					} else {
						color = null;
					}
					return color;
				}
				@Override
				public Color getBackgroundAt(int row, int column) {
					// The highlight background only appears when the View toggle is on and the tab
					// has a provider.
					return showDebuggerHighlighting && backgroundColorProvider != null ? backgroundColorProvider.getBackground(row * 16 + column) : null;
				}
			});
			// Underline marks labelled bytes when labels are shown; bold marks any byte with a
			// known data type.
			hexEditor.setStyleModel(new DefaultHexEditorStyleModel() {
				@Override
				public boolean isUnderlined(int row, int column) {
					return showLabels ? memory.hasLabel(row * 16 + column) : false;
				}
				@Override
				public boolean isBold(int row, int column) {
					return dataTypeProvider != null && dataTypeProvider.hasDataType(row * 16 + column);
				}
			});
			// Only the ROM, RAM, VRAM and SRAM tabs get a map, so only those show register names.
			if(annotations != null) {
				hexEditor.setAnnotationModel(new DefaultHexEditorAnnotationModel() {
					@Override
					public String getAnnotation(int row, int column) {
						if(!showRegisters) {
							return null;
						}
						int value = annotations.get(row * 16 + column);
						// Integer.MIN_VALUE is treated as "no entry" for that address.
						if(value == Integer.MIN_VALUE) {
							return null;
						} else {
							return value == ANNOTATION_VRAM_ADDRESS ? "VA" : REGISTER_NAMES[value];
						}
					}
				});
			}
			// Hovering a labelled byte shows all of its labels as an HTML tooltip, one per line;
			// unlabelled bytes or points outside the grid clear or keep it.
			hexEditor.addMouseMotionListener(new MouseMotionAdapter() {
				@Override
				public void mouseMoved(MouseEvent e) {
					final int row = hexEditor.rowAtPoint(e.getPoint());
					final int column = hexEditor.columnAtPoint(e.getPoint());
					if(row < 0 || column < 0) {
						return;
					} else {
						List<String> labels = memory.getLabels(row * 16 + column);
						if(labels == null || labels.isEmpty()) {
							hexEditor.setToolTipText(null);
						} else {
							StringBuilder labelsAsString = new StringBuilder("<html>");
							for(int i = 0; i < labels.size(); i++) {
								if(i != 0) {
									labelsAsString.append('\n');
								}
								labelsAsString.append(labels.get(i));
							}
							labelsAsString.append("</html>");
							// Newlines become line breaks and spaces become non-breaking so the
							// label text keeps its layout in HTML.
							hexEditor.setToolTipText(labelsAsString.toString().replace("\n", "<br />").replace(" ", "&nbsp;"));
						}
					}
				}
			});

			// Both handlers make the same check because platforms differ in which mouse event
			// triggers a popup.
			if(popupMenuProvider != null) {
				hexEditor.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseReleased(MouseEvent e) {
						if(e.isPopupTrigger()) {
							int row = hexEditor.rowAtPoint(e.getPoint());
							int column = hexEditor.columnAtPoint(e.getPoint());
							// Right-clicking outside the current selection first selects the
							// clicked byte, so the menu always acts on what is highlighted.
							if(!hexEditor.getSelectionModel().isSelected(row, column)) {
								hexEditor.setSelection(row, column);
							}
							int startSelection = hexEditor.getFirstSelectedRow() * 16 + hexEditor.getFirstSelectedColumn();
							int endSelection = hexEditor.getLastSelectedRow() * 16 + hexEditor.getLastSelectedColumn();
							popupMenuProvider.showPopupMenu(startSelection, endSelection, hexEditor, e.getPoint());
						}
					}
					@Override
					public void mousePressed(MouseEvent e) {
						if(e.isPopupTrigger()) {
							int row = hexEditor.rowAtPoint(e.getPoint());
							int column = hexEditor.columnAtPoint(e.getPoint());
							if(!hexEditor.getSelectionModel().isSelected(row, column)) {
								hexEditor.setSelection(row, column);
							}
							int startSelection = hexEditor.getFirstSelectedRow() * 16 + hexEditor.getFirstSelectedColumn();
							int endSelection = hexEditor.getLastSelectedRow() * 16 + hexEditor.getLastSelectedColumn();
							popupMenuProvider.showPopupMenu(startSelection, endSelection, hexEditor, e.getPoint());
						}
					}
				});
			}

			// The address column is built after the hex editor because it reads the editor's row
			// count, font and row height.
			addressColumn = makeAddressColumn();
			packAddressColumn();
			setBackground(addressColumn.getBackground());
			hexEditor.setBackground(getBackground());
			add(addressColumn, BorderLayout.WEST);
			add(hexEditor, BorderLayout.CENTER);
		}

		/**
		 * The list's size is the row count, and its elements are row start addresses.
		 */
		private JList<String> makeAddressColumn() {
			// Row header showing the address of each row; selection is disabled
			AbstractListModel<String> model = new AbstractListModel<String>() {
				private final HexEditor hexEditor = HexEditorPanel.this.hexEditor;
				@Override
				public int getSize() {
					return hexEditor.getModel().getRowCount();
				}
				@Override
				public String getElementAt(int address) {
					// The argument is a row index: row 3 times the 16 columns of row 0 gives
					// address 0x30.
					return addressToString(address * hexEditor.getModel().getColumnCount(0));
				}
			};
			// The selection setters do nothing, so clicks on the address column never highlight
			// rows.
			return new JList<String>(model) {
				@Override
				public void setSelectedValue(Object value, boolean shouldScroll) {}
				@Override
				public void setSelectedIndex(int index) {}
				@Override
				public void setSelectedIndices(int[] indices) {}
				@Override
				public void setSelectionInterval(int startIndex, int endIndex) {}
			};
		}

		/**
		 * Sizes the address column from the text of row 0 in the hex editor's font and row height,
		 * so rows line up with the editor. It is called again when the address format changes.
		 */
		private void packAddressColumn() {
			String prototypeString = addressColumn.getModel().getElementAt(0);
			addressColumn.setFont(hexEditor.getFont());
			addressColumn.setPrototypeCellValue(prototypeString);
			addressColumn.setFixedCellHeight(hexEditor.getRowHeight());
			if(prototypeString != null) {
				int charWidth = addressColumn.getFontMetrics(addressColumn.getFont()).charWidth('0');
				// Three extra character widths of padding; for example "1FFF" needs 7 widths of
				// '0'.
				addressColumn.setPreferredSize(new Dimension((prototypeString.length() + 3) * charWidth, hexEditor.getPreferredScrollableViewportSize().height));
			} else {
				addressColumn.setPreferredSize(new Dimension(hexEditor.getColumnWidth(), hexEditor.getPreferredScrollableViewportSize().height));
			}
		}

		/**
		 * Searches backwards from just before the selection. If wrapSearch is set and nothing was
		 * found, it searches again from the end. A hit selects its first byte.
		 */
		public String findPrev(String text, boolean caseSensitive, boolean truncate, boolean wholeWord, boolean regularExpressions, boolean wrapSearch) {
			final CharSequence cs = truncate ? TABLE_BASED_MEMORY_CHAR_SEQUENCE : MEMORY_CHAR_SEQUENCE;
			int address = MemoryEditor.lastIndexOfRegEx(cs, text, caseSensitive, wholeWord, regularExpressions, getFirstSelectedAddress() - 1);
			String s = "";
			// On a wrapped search the status says "Wrapped search" even when the second pass also
			// finds nothing; the "Not Found" text then takes over below.
			if(wrapSearch && address < 0) {
				address = MemoryEditor.lastIndexOfRegEx(cs, text, caseSensitive, wholeWord, regularExpressions, cs.length());
				s = "Wrapped search";
			}
			if(address >= 0) {
				setSelectedAddress(address);
				return s;
			} else {
				return "Not Found";
			}
		}

		/**
		 * Searches forwards from the byte after the selection, or from the selected byte itself
		 * when fromSelection is set. With wrapSearch it retries from 0.
		 */
		public String findNext(String text, boolean caseSensitive, boolean truncate, boolean wrapSearch, boolean wholeWord, boolean regularExpressions, boolean fromSelection) {
			final MemoryCharSequence cs = truncate ? TABLE_BASED_MEMORY_CHAR_SEQUENCE : MEMORY_CHAR_SEQUENCE;
			// With nothing selected the start is -1 or 0, and indexOfRegEx clamps a negative start
			// to 0.
			int address = MemoryEditor.indexOfRegEx(cs, text, caseSensitive, wholeWord, regularExpressions, getFirstSelectedAddress() + (fromSelection ? 0 : 1));
			String s = "";
			if(wrapSearch && address < 0) {
				address = MemoryEditor.indexOfRegEx(cs, text, caseSensitive, wholeWord, regularExpressions, 0);
				s = "Wrapped search";
			}
			if(address >= 0) {
				setSelectedAddress(address);
				return s;
			} else {
				return "Not Found";
			}
		}

		public void updateCharWidth(Collection<String> chars) {
            hexEditor.updateSymbolWidth(chars);
		}

		public boolean canCopyToClipboard() {
			return hexEditor.canCopyToClipboard();
		}

		public void copyToClipboard() {
			hexEditor.copyToClipboard();
		}

		public void copyTextToClipboard() {
			hexEditor.copyTextToClipboard();
		}

		public boolean canPasteFromClipboard() {
			return hexEditor.canPasteFromClipboard();
		}

		public void pasteFromClipboard() {
			hexEditor.pasteFromClipboard();
		}

		/**
		 * Returns the editor's negative selected row when nothing is selected; otherwise row * 16
		 * + column of the first selected cell.
		 */
		public int getFirstSelectedAddress() {
			return hexEditor.getSelectedRow() < 0 ? hexEditor.getSelectedRow() : hexEditor.getFirstSelectedRow() * 16 + hexEditor.getFirstSelectedColumn();
		}

		public int getLastSelectedAddress() {
			return hexEditor.getSelectedRow() < 0 ? hexEditor.getSelectedRow() : hexEditor.getLastSelectedRow() * 16 + hexEditor.getLastSelectedColumn();
		}

		/**
		 * With file offsets shown and no bank given, the number is taken as an index; otherwise
		 * the model maps bank and address to an index.
		 */
		public void goTo(int address, int bank) {
			if(this.displayOffsets && bank == 0) {
				setSelectedAddress(address);
			} else {
				setSelectedAddress(model.mapAddress(address, bank));
			}
		}

		public void setSelectedAddress(int address) {
			setSelectedAddress(address, address);
		}

		/**
		 * Clamps the end to the last byte, switches to this panel's tab, then selects. A start
		 * beyond the clamped end selects nothing.
		 */
		public void setSelectedAddress(int startAddress, int endAddress) {
			if(endAddress >= this.getMemoryLength()) {
				endAddress = this.getMemoryLength() - 1;
			}
			if(startAddress <= endAddress) {
				Container container = getParent();
				// Climbs to the component placed directly in the tabbed pane, which is this
				// panel's scroll pane.
				while(container != null && !(container.getParent() instanceof JTabbedPane)) {
					container = container.getParent();
				}
				// The tab is switched before the selection is set, because the tab change listener
				// clears the selection of the newly shown panel.
				tabbedPane.setSelectedComponent(container);
                hexEditor.setSelection(startAddress / 16, startAddress % 16);
                hexEditor.setSelectionEnd(endAddress / 16, endAddress % 16);
			}
		}

		public int[] getSelectedBytes() {
			return hexEditor.getSelectedBytes();
		}

		public void clearSelection() {
			hexEditor.clearSelection();
		}

		public boolean isInitialized(int address) {
			return memory.isInitialized(address);
		}

		/**
		 * Reads through the hex model, which reads the MemoryModel; the address is split into row
		 * address / 16 and column address % 16.
		 */
		public int getValueAt(int address) {
			return hexEditor.getModel().getValueAt(address / 16, address % 16);
		}

		/**
		 * Set by ChangeWatcher around undo and redo writes.
		 */
		public void setValueAdjusting(boolean adjusting) {
			valueAdjusting = adjusting;
		}

		/**
		 * Repacks the address column, because plain offsets and model addresses can differ in
		 * length.
		 */
		public void setDisplayOffsets(boolean displayOffsets) {
			this.displayOffsets = displayOffsets;
			packAddressColumn();
		}

		/**
		 * Goes through the hex model, so the change-recording rules in its setValueAt apply.
		 */
		public void setValueAt(int value, int address) {
			hexEditor.getModel().setValueAt(value, address / 16, address % 16);
		}

		// ##### Interface Scrollable #####

		@Override
	    public Dimension getPreferredScrollableViewportSize() {
			// The preferred width adds the address column to the hex editor; the height is the
			// editor's.
			int width = hexEditor.getPreferredScrollableViewportSize().width + addressColumn.getPreferredScrollableViewportSize().width;
	        return new Dimension(width, hexEditor.getPreferredScrollableViewportSize().height);
	    }

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return hexEditor.getScrollableBlockIncrement(visibleRect, orientation, direction);
		}

	    @Override
	    public boolean getScrollableTracksViewportHeight() {
	        return hexEditor.getScrollableTracksViewportHeight();
	    }

	    @Override
	    public boolean getScrollableTracksViewportWidth() {
	    	return hexEditor.getScrollableTracksViewportWidth();
	    }

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return hexEditor.getScrollableUnitIncrement(visibleRect, orientation, direction);
		}

		// ##### Hooks to the MemoryModel #####

		public int getMemoryLength() {
			return memory.length();
		}

		public DataTypeProvider getDataTypeProvider() {
			return dataTypeProvider;
		}

		/**
		 * The MemoryModel itself serves as both label and source provider.
		 */
		public LabelProvider getLabelProvider() {
			return memory;
		}

		public SourceProvider getSourceProvider() {
			return memory;
		}

		/**
		 * Shows raw offsets in the hex width computed at construction, or the model's own address
		 * text.
		 */
		public String addressToString(int address) {
			if(this.displayOffsets) {
				return String.format(FORMAT_OFFSETS, address);
			} else {
				return memory.addressToString(address);
			}
		}

	}


	/**
	 * Exposes a memory as characters, one char per byte value, so index-based and regex searches
	 * return byte addresses directly.
	 */
	private static class MemoryCharSequence implements CharSequence {
		protected final MemoryModel memory;

		public MemoryCharSequence(MemoryModel memory) {
			this.memory = memory;
		}

		@Override
		public int length() {
			return memory.length();
		}

		@Override
		public char charAt(int index) {
			// Byte values 0 to 255 map to chars of the same code.
			return (char)memory.readByte(index);
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			// Not supported; the searches here only use length and charAt.
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Reads the editor's current table, so a table loaded later through Load Table File also
	 * applies to the search.
	 */
	private class TableBasedMemoryCharSequence extends MemoryCharSequence {
		public TableBasedMemoryCharSequence(MemoryModel memory) {
			super(memory);
		}

		/**
		 * Returns the first character of the byte's table entry, or char 0 when the entry is
		 * missing or empty, so multi-character entries match only their first character.
		 */
		@Override
		public char charAt(int index) {
			if(table == null) {
				return super.charAt(index);
			}
			String value = table.get(memory.readByte(index));
			// Reads through the table field at call time.
			return (value != null && !value.isEmpty()) ? value.charAt(0) : 0;
		}
	}

    /**
     * Modeless find dialog shared by all editor instances. Its buttons and the text document call
     * back into the editor through the attached listeners, and its options persist under
     * MemoryEditorFind keys.
     */
    static class FindDialog extends JDialog {

       	/**
       	 * A history combo box kept under the key "MemoryEditorFind", holding up to 16 entries.
       	 */
       	final HistoryBox find = new HistoryBox("MemoryEditorFind", 16);
		final JCheckBox checkBoxCSorLE = new JCheckBox("Case sensitive");
        final JCheckBox checkBoxWrapSearch = new JCheckBox("Wrap search");
		final JCheckBox checkBoxWholeWord = new JCheckBox("Whole word");
		final JCheckBox checkBoxSearchWhileTyping = new JCheckBox("Search while typing");
		final JCheckBox checkBoxRegularExpression = new JCheckBox("Regular expression");

        private FindDialog() {
            // Owned by the editor instance that exists when the dialog is first created.
            super(window, "Find", false);
            JPanel findPanel = new JPanel(new GridLayout(1, 2));
            findPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            findPanel.add(new JLabel("Find:"));
            findPanel.add(find);

			add(findPanel, BorderLayout.NORTH);

			JPanel optionsPanel = new JPanel(new GridLayout(4, 2));
            optionsPanel.setBorder(BorderFactory.createTitledBorder("Options"));

            ButtonGroup group = new ButtonGroup();

            JRadioButton radioText = new JRadioButton("Text", true);
            group.add(radioText);
            optionsPanel.add(radioText);

            JRadioButton radioHex = new JRadioButton("HEX", false);
            group.add(radioHex);
            optionsPanel.add(radioHex);

            MemoryEditorFindDialogClosure onTextOrHex = new MemoryEditorFindDialogClosure(this, radioText);
            radioText.addActionListener(onTextOrHex);
            radioHex.addActionListener(onTextOrHex);

            optionsPanel.add(checkBoxCSorLE);
            optionsPanel.add(checkBoxWrapSearch);
            optionsPanel.add(checkBoxWholeWord);
            optionsPanel.add(checkBoxSearchWhileTyping);
            optionsPanel.add(checkBoxRegularExpression);

            add(optionsPanel, BorderLayout.CENTER);

            JPanel buttonsPanel = new JPanel(new GridLayout(2, 2));
            buttonsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            final JLabel statusLabel = new JLabel();

            JButton buttonFindPrev = new JButton("Find Previous");
            buttonFindPrev.addActionListener(new MemoryEditorFindDialogClosure2(this, radioText, statusLabel));

            JButton buttonFindNext = new JButton("Find Next");
            buttonFindNext.addActionListener(new MemoryEditorFindDialogClosure3(this, radioText, statusLabel));

            JButton buttonClose = new JButton(new MemoryEditorFindDialogClosure4(this, "Close"));

            // Escape runs the same action as the Close button.
            getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
            getRootPane().getActionMap().put("Close", buttonClose.getAction());

            // Closing only hides the dialog, so FindDialog.open can show the same instance with
            // its history.
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

            buttonsPanel.add(buttonFindPrev);
            buttonsPanel.add(buttonFindNext);
            buttonsPanel.add(statusLabel);
            buttonsPanel.add(buttonClose);

            add(buttonsPanel, BorderLayout.SOUTH);

            setLocationRelativeTo(window);
            pack();
            // Enter triggers Find Next.
            getRootPane().setDefaultButton(buttonFindNext);
            loadState(Emulicious.getProperties());
            ((JTextComponent)find.getEditor().getEditorComponent()).getDocument().addDocumentListener(new MemoryEditorFindDialogClosure5(this, radioText, statusLabel));
        }

		/**
		 * Restores the search history and the five options; any stored value other than "true"
		 * leaves a box unchecked.
		 */
		public void loadState(Properties properties) {
			find.loadHistory(Emulicious.getProperties());
			checkBoxCSorLE.setSelected(Boolean.parseBoolean(properties.getProperty("MemoryEditorFindCaseSensitive")));
			checkBoxWrapSearch.setSelected(Boolean.parseBoolean(properties.getProperty("MemoryEditorFindWrapSearch")));
			checkBoxWholeWord.setSelected(Boolean.parseBoolean(properties.getProperty("MemoryEditorFindWholeWord")));
			checkBoxSearchWhileTyping.setSelected(Boolean.parseBoolean(properties.getProperty("MemoryEditorFindSearchWhileTyping")));
			checkBoxRegularExpression.setSelected(Boolean.parseBoolean(properties.getProperty("MemoryEditorFindRegularExpression")));
		}


		/**
		 * Writes the history and each option as "true" or "false"; close calls this before
		 * disposing the editor.
		 */
		public void saveState(Properties properties) {
			find.saveHistory(properties);
			properties.setProperty("MemoryEditorFindCaseSensitive", Boolean.toString(checkBoxCSorLE.isSelected()));
			properties.setProperty("MemoryEditorFindWrapSearch", Boolean.toString(checkBoxWrapSearch.isSelected()));
			properties.setProperty("MemoryEditorFindWholeWord", Boolean.toString(checkBoxWholeWord.isSelected()));
			properties.setProperty("MemoryEditorFindSearchWhileTyping", Boolean.toString(checkBoxSearchWhileTyping.isSelected()));
			properties.setProperty("MemoryEditorFindRegularExpression", Boolean.toString(checkBoxRegularExpression.isSelected()));
		}

        /**
         * Creates the dialog on first use, focuses the search box and shows the dialog.
         */
        private static void open() {
            if(findDialog == null) {
                findDialog = new FindDialog();
            }
            // Focus is requested before the dialog is made visible.
            findDialog.find.requestFocus();
            findDialog.setVisible(true);
        }
    }
}
