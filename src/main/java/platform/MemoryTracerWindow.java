/*
 * Shows the memory tracer as a singleton dialog. For each memory area of a MemoryEditorModel, one
 * tab lists every address with its traced source, and each row is computed from the model only
 * when it is drawn. The static methods manage the single window: open creates it, systemUpdated
 * rebuilds its tabs, and close saves its geometry and visibility to the properties before
 * disposing it. A listener registered with MemoryTracer repaints all lists when trace output
 * arrives. The two checkboxes toggle tracing and ROM file offsets and persist those choices.
 * SourceLabel is a clickable label that opens a memory editor or the debugger for the part
 * clicked.
 */
package platform;

import common.ClickableJLabel;
import common.FileChooser;
import common.MenuItem;
import common.ScreenUtilities;

import components.OutputListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

public class MemoryTracerWindow extends JDialog {
	/**
	 * Sole instance, set by open and cleared by close; the static menu actions read it when
	 * clicked, not when the menu is built.
	 */
	private static MemoryTracerWindow window;

	private final MemoryEditorModel model;

	private final JTabbedPane tabbedPane;
	private JList<String> ram, vram, palettes, sram;
	/**
	 * Lists for the model's extra memory areas, rebuilt with the fixed lists in updateTabs.
	 */
	private JList<?>[] additionalMemoryModels;

	/**
	 * Reads the list fields at call time, so after updateTabs replaces them it repaints the new
	 * lists. Because rows are generated on demand, a repaint is enough to show new trace data.
	 */
	private final OutputListener listener = new OutputListener() {
		@Override
		public void outputAvailable(int data, int address, int tag) {
			ram.repaint();
			vram.repaint();
			palettes.repaint();
			sram.repaint();
			for (JList<?> model : additionalMemoryModels) {
				model.repaint();
			}
		}
	};

	private MemoryTracerWindow(final JFrame introPanel, MemoryEditorModel model) {
		setTitle(Emulicious.TITLE + " - Memory Tracer");
		setIconImages(introPanel.getIconImages());
		setLayout(new BorderLayout());

		this.model = model;
		tabbedPane = new JTabbedPane();
		// Must run before the setEnabled calls below because it creates the lists; the extra lists
		// get their enabled state inside updateTabs.
		updateTabs();
		tabbedPane.setEnabled(MemoryTracer.isEnabled());
		ram.setEnabled(MemoryTracer.isEnabled());
		vram.setEnabled(MemoryTracer.isEnabled());
		palettes.setEnabled(MemoryTracer.isEnabled());
		sram.setEnabled(MemoryTracer.isEnabled());
		add(tabbedPane, BorderLayout.CENTER);

		// Paired with removeOutputListener in close.
		MemoryTracer.addOutputListener(listener);

		final JCheckBox enabled = new JCheckBox("Enabled", MemoryTracer.isEnabled());
		enabled.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The "MemoryTracer" property is set to "true" when enabled and removed entirely
				// when disabled, never stored as false.
				MemoryTracer.setEnabled(enabled.isSelected());
				if (enabled.isSelected()) {
					Emulicious.getProperties().setProperty("MemoryTracer", "true");
				} else {
					Emulicious.getProperties().remove("MemoryTracer");
				}
				tabbedPane.setEnabled(MemoryTracer.isEnabled());
				ram.setEnabled(MemoryTracer.isEnabled());
				vram.setEnabled(MemoryTracer.isEnabled());
				palettes.setEnabled(MemoryTracer.isEnabled());
				sram.setEnabled(MemoryTracer.isEnabled());
				for (JList<?> model : additionalMemoryModels) {
					model.setEnabled(MemoryTracer.isEnabled());
				}
			}
		});
		// Starts from the stored property; a missing property parses as false.
		final JCheckBox displayFileOffsetsForROM = new JCheckBox("Display file offsets for ROM",
				Boolean.parseBoolean(Emulicious.getProperties()
						.getProperty("MemoryTracerDisplayFileOffsetsForROM")));
		displayFileOffsetsForROM.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				MemoryTracer.setDisplayFileOffsetsForROM(displayFileOffsetsForROM.isSelected());
				Emulicious.getProperties().setProperty("MemoryTracerDisplayFileOffsetsForROM",
						Boolean.toString(displayFileOffsetsForROM.isSelected()));
				// Repaint so the visible rows are regenerated with the new address format.
				tabbedPane.repaint();
			}
		});
		JPanel settingsPanel = new JPanel(new GridLayout(2, 1));
		settingsPanel.add(enabled);
		settingsPanel.add(displayFileOffsetsForROM);
		add(settingsPanel, BorderLayout.NORTH);

		final JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		menuBar.add(makeMenuFile());

		// When reached from open, window is still null here, so the saved geometry is restored. If
		// getInt throws NumberFormatException, the position falls back to centring on introPanel
		// and the size falls back to pack.
		if ((window == null) || (!window.isVisible())) {
			try {
				setLocation(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"),
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException e) {
				setLocationRelativeTo(introPanel);
			}
			try {
				setSize(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"),
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException e) {
				pack();
			}
		}
		// A saved position may lie on no attached screen; getScreenAt then returns null and the
		// dialog is recentred on introPanel.
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null) {
			setLocationRelativeTo(introPanel);
		}
	}

	private void updateTabs() {
		// getSelectedIndex is -1 on the first build, so it is clamped to 0. The index is restored
		// only if that tab still exists: an old index of 5 with only 4 tabs leaves the default
		// selection.
		int oldIndex = Math.max(0, tabbedPane.getSelectedIndex());
		tabbedPane.removeAll();

		// The anonymous model stores no elements; each row is built from model on every call, and
		// getSize follows the current array length.
		ram = new JList<String>(new DefaultListModel<String>() {
			@Override
			public String getElementAt(int index) {
				return model.ramAddressToString(index) + " <- "
						+ model.sourceToString(model.getRAMsource(index));
			}

			@Override
			public int getSize() {
				return model.getRAM().length;
			}
		});
		// A prototype makes JList size every cell from row 0 instead of measuring all rows. This
		// reads element 0, so the area must have at least one entry.
		ram.setPrototypeCellValue(ram.getModel().getElementAt(0));
		tabbedPane.add("RAM", new JScrollPane(ram));

		vram = new JList<String>(new DefaultListModel<String>() {
			@Override
			public String getElementAt(int index) {
				return model.vramAddressToString(index) + " <- "
						+ model.traceToString(model.getVRAMsource(index));
			}

			@Override
			public int getSize() {
				return model.getVRAM().length;
			}
		});
		vram.setPrototypeCellValue(vram.getModel().getElementAt(0));
		tabbedPane.add("VRAM", new JScrollPane(vram));

		palettes = new JList<String>(new DefaultListModel<String>() {
			@Override
			public String getElementAt(int index) {
				return model.palAddressToString(index) + " <- "
						+ model.traceToString(model.getColorSource(index));
			}

			@Override
			public int getSize() {
				return model.getNumberOfPaletteBytes();
			}
		});
		palettes.setPrototypeCellValue(palettes.getModel().getElementAt(0));
		tabbedPane.add("Palettes", new JScrollPane(palettes));

		sram = new JList<String>(new DefaultListModel<String>() {
			@Override
			public String getElementAt(int index) {
				return model.sramAddressToString(index) + " <- "
						+ model.traceToString(model.getSRAMsource(index));
			}

			@Override
			public int getSize() {
				return model.getSRAM().length;
			}
		});
		sram.setPrototypeCellValue(sram.getModel().getElementAt(0));
		tabbedPane.add("SRAM", new JScrollPane(sram));

		// This local array shadows the field of the same name; the field receives the JLists.
		MemoryEditorModel.MemoryModel[] additionalMemoryModels = model.getAdditionalMemoryModels();
		this.additionalMemoryModels = new JList<?>[additionalMemoryModels.length];
		for (int i = 0; i < additionalMemoryModels.length; i++) {
			final MemoryEditorModel.MemoryModel additionalMemoryModel = additionalMemoryModels[i];
			final JList<String> list = new JList<String>(new DefaultListModel<String>() {
				@Override
				public String getElementAt(int index) {
					return additionalMemoryModel.addressToString(index) + " <- "
							+ additionalMemoryModel.getSource(index);
				}

				@Override
				public int getSize() {
					return additionalMemoryModel.length();
				}
			});
			this.additionalMemoryModels[i] = list;
			list.setPrototypeCellValue(list.getModel().getElementAt(0));
			tabbedPane.add(additionalMemoryModel.getName(), new JScrollPane(list));
			// Set here because the constructor only sets the enabled state of the four fixed
			// lists.
			list.setEnabled(MemoryTracer.isEnabled());
		}

		if (oldIndex < tabbedPane.getTabCount()) {
			tabbedPane.setSelectedIndex(oldIndex);
		}
	}

	/**
	 * Static so it can be built without an instance; its actions depend on window being set when
	 * they fire.
	 */
	private static JMenu makeMenuFile() {
		final JMenu menuFile = new JMenu("File");
		menuFile.setMnemonic('f');

		MenuItem item = new MenuItem("Save ROM Map As...", 's');
		menuFile.add(item);
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				showSaveROMMapFileChooser(window);
			}
		});
		// Uses S with the platform's menu shortcut modifier.
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit
				.getDefaultToolkit().getMenuShortcutKeyMask()));
		menuFile.addSeparator();
		item = new MenuItem("Close", 'l');
		menuFile.add(item);
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				window.setVisible(false);
			}
		});

		return menuFile;
	}

	private static void showSaveROMMapFileChooser(Component component) {
		// The chooser starts in the folder of the loaded ROM with a default name. An IOException
		// while writing is only printed, and no error is shown.
		JFileChooser fileChooser = new FileChooser(Emulicious.getROMfile().getParentFile());
		fileChooser.setDialogTitle("Save ROM Map As...");
		fileChooser.setSelectedFile(new File("ROM Map.txt"));
		int returnVal = fileChooser.showSaveDialog(component);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			try {
				MemoryTracer.printROMMap(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static SourceLabel createSourceLabel() {
		return new SourceLabel();
	}

	/**
	 * suppressShow only matters for an existing window; a newly created window is always shown.
	 */
	public static void open(JFrame introPanel, MemoryEditorModel model, boolean suppressShow) {
		if (window == null) {
			window = new MemoryTracerWindow(introPanel, model);
			window.setVisible(true);
		} else {
			if (!suppressShow) {
				window.setVisible(true);
			}
		}
	}

	/**
	 * Does nothing before open; otherwise rebuilds every tab for the new system and keeps the
	 * selected tab where possible.
	 */
	static void systemUpdated() {
		if (window != null) {
			window.updateTabs();
		}
	}

	public static void close() {
		if (window != null) {
			// Keys are "Window" plus the simple class name plus a suffix, the same keys the
			// constructor reads back.
			Emulicious.getProperties().setProperty(
					"Window" + window.getClass().getSimpleName() + "Open", window.isVisible() + "");
			Emulicious.getProperties().setProperty(
					"Window" + window.getClass().getSimpleName() + "X", window.getX() + "");
			Emulicious.getProperties().setProperty(
					"Window" + window.getClass().getSimpleName() + "Y", window.getY() + "");
			Emulicious.getProperties().setProperty(
					"Window" + window.getClass().getSimpleName() + "Width", window.getWidth() + "");
			Emulicious.getProperties().setProperty(
					"Window" + window.getClass().getSimpleName() + "Height", window.getHeight() + "");

			// Nulling window afterwards makes the next open build a fresh dialog with new lists
			// and a new registration.
			MemoryTracer.removeOutputListener(window.listener);
			window.dispose();
			window = null;
		}
	}

	/**
	 * Label for a packed long source that reacts to clicks at character position x through
	 * ClickableJLabel's canClick and indexClicked hooks.
	 */
	public static class SourceLabel extends ClickableJLabel {
		private long source;

		public void setSource(long source) {
			this.source = source;
			setText(MemoryTracer.sourceToString(source));
			// The tooltip holds the full trace and is cleared when source is 0.
			setToolTipText(source != 0L ? MemoryTracer.traceToString(source) : null);
		}

		/**
		 * With tracing off, any non-negative part is clickable and opens the tracer window. With
		 * tracing on, the source is first passed through resolveTrace: part 1 then needs a ROM
		 * instruction, and part 0 needs a ROM, RAM, SRAM or VRAM source.
		 */
		private boolean canOpenPart(int part) {
			if (part < 0) {
				return false;
			}
			if (!MemoryTracer.isEnabled()) {
				return true;
			}
			long source = MemoryTracer.resolveTrace(this.source);
			if (part == 1) {
				return MemoryTracer.isRomInstruction(source);
			}
			return MemoryTracer.isRomSource(source) || MemoryTracer.isRamSource(source)
					|| MemoryTracer.isSramSource(source) || MemoryTracer.isVramSource(source);
		}

		private void openPart(int part) {
			if (!canOpenPart(part)) {
				return;
			}

			if (!MemoryTracer.isEnabled()) {
				// With tracing off, the click only opens the tracer window.
				Emulicious.openMemoryTracer();
			} else {
				long source = MemoryTracer.resolveTrace(this.source);
				if (part == 0) {
					if (MemoryTracer.isRomSource(source)) {
						Emulicious.openMemoryEditorROM(MemoryTracer.getSourceAddress(source));
					} else if (MemoryTracer.isRamSource(source)) {
						Emulicious.openMemoryEditorRAM(MemoryTracer.getSourceAddress(source));
					} else if (MemoryTracer.isSramSource(source)) {
						Emulicious.openMemoryEditorSRAM(MemoryTracer.getSourceAddress(source));
					} else if (MemoryTracer.isVramSource(source)) {
						Emulicious.openMemoryEditorVRAM(MemoryTracer.getSourceAddress(source));
					}
				} else if (part == 1) {
					if (MemoryTracer.isRomInstruction(source)) {
						Emulicious.openDebugger(MemoryTracer.getInstructionAddress(source));
					}
				}
			}
		}

		// Part 0 is the source, part 1 the instruction after "see"; the " (see " in between is not clickable.
		private int partAt(int x) {
			// With tracing off, the whole label is part 0. Otherwise, if "see" starts at index 10,
			// x from 8 through 13 covers " (see " and gives -1, x below 8 gives 0, and 14 or more
			// gives 1.
			if (!MemoryTracer.isEnabled()) {
				return 0;
			}
			int seeIndex = getText().indexOf("see");
			if (x >= seeIndex - " (".length() && x < seeIndex + "see ".length()) {
				return -1;
			}
			if (x < seeIndex) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		protected boolean canClick(int x) {
			// Uses the same part split as indexClicked, so only positions that would open
			// something report as clickable.
			return canOpenPart(partAt(x));
		}

		@Override
		protected void indexClicked(int x) {
			openPart(partAt(x));
		}
	}
}
