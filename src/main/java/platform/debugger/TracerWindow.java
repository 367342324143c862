/*
 * Collects a trace of executed instructions in a single static dialog and shows it in a text area,
 * optionally also writing it to a plain or gzip log file. The emulator pushes each instruction,
 * interrupt marker or message through the static append methods, which do nothing until open has
 * created the window. toggleTracing must run first: it parses the start, trace and end conditions
 * and the additional expression, sizes the buffers, opens the log stream and locks the settings
 * controls. Each appended entry is filtered, stored in a bounded queue, and later drained into the
 * console by update, which also flushes the file. close saves every setting to the properties,
 * closes the log and discards the window.
 */
package platform.debugger;

import common.FileChooser;
import common.ScreenUtilities;

import expressions.ParseException;
import expressions.UnknownVariableException;
import expressions.VariableProvider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.text.BadLocationException;

import platform.Emulicious;

import system.EmulatableSystem;

import util.map.IntMap;
import util.queue.CyclicIntBuffer;

class TracerWindow extends JDialog
{
	/**
	 * The one instance that every static method works through; it is null before open and again
	 * after close, and the static methods return quietly in that case.
	 */
	private static TracerWindow window;

	private Debugger debugger;
	private JTextArea console = new JTextArea(10, 80);

	/**
	 * Entries recorded since the last drain: appendEntry adds at the tail and update removes from
	 * the head, so the console shows them in execution order.
	 */
	private ArrayDeque<TracerEntry> entries;
	/**
	 * Ring of the page addresses of traced instructions, exposed through getAddresses;
	 * toggleTracing sizes it to maxLines.
	 */
	private CyclicIntBuffer addresses;
	/**
	 * Number of entries queued since the last update, capped at maxLines; once the cap is reached
	 * each new entry evicts the oldest, so the queue never holds more than maxLines entries.
	 */
	private int count = 0;

	/**
	 * Mirrors the Start/Stop button and is what isTracing reports, whereas tracing is set by
	 * appendEntry once the start condition holds and cleared again when the end condition holds or
	 * tracing is stopped.
	 */
	private boolean shouldTrace;
	private boolean tracing;
	/**
	 * These three flags are copied from the radio buttons when tracing starts, and the buttons
	 * stay disabled until it stops.
	 */
	private boolean hideInterruptCode;
	private boolean showInterruptCodeOnly;
	private boolean traceBranchesOnly;

	/**
	 * printf pattern built by updateFormat; TracerEntry.toString supplies its arguments in the
	 * same order: address, instruction, then the selected registers.
	 */
	private String format = "";

	private JButton startButton = new JButton("Start Tracing");
	private final JButton buttonFile;
	private final JCheckBox checkBoxWriteToFile = new JCheckBox("Write Trace Log to File");
	private final JCheckBox checkBoxCompress = new JCheckBox("Compressed");

	private final JCheckBox checkBoxAddress = new JCheckBox("Address");
	private final JCheckBox checkBoxInstructions = new JCheckBox("Instructions");
	private final JCheckBox checkBoxLabels = new JCheckBox("Labels");
	private final JCheckBox checkBoxEmptyLines = new JCheckBox("Empty lines after branches");

	private final JCheckBox checkBoxIncludeExpression = new JCheckBox("Include Expression in log");
	private final JPanel checkBoxesRegisters = new JPanel();
	/**
	 * One checkbox per register name of the current system; index i matches index i of each
	 * entry's regValues.
	 */
	private JCheckBox[] registers;

	private JTextField textFieldFile = new JTextField("", 25);
	private JTextField textFieldStart = new JTextField("", 15);
	private JTextField textFieldEnd = new JTextField("", 15);
	private JTextField textFieldCondition = new JTextField("", 15);
	private JTextField textFieldMaxLines = new JTextField("", 8);
	private JTextField textFieldAdditionalExpression = new JTextField("", 25);

	private JRadioButton radioButtonShowAllCode = new JRadioButton("Show all code");
	private JRadioButton radioButtonHideInterruptCode = new JRadioButton("Hide interrupt code");
	private JRadioButton radioButtonShowInterruptCodeOnly = new JRadioButton("Show interrupt code only");

	/**
	 * Limit on both queued entries and console lines; toggleTracing falls back to 10000 when the
	 * field is negative or not a number.
	 */
	private int maxLines;
	private Debugger.Expression startCondition;
	private Debugger.Expression traceCondition;
	private Debugger.Expression endCondition;
	/**
	 * Parsed additional expression; the document listener resets it to null on every edit, so
	 * toggleTracing parses the text again only after it has changed.
	 */
	private Debugger.Expression additionalExpression;
	/**
	 * Variable names and memory locations the additional expression reads, captured per entry so
	 * the expression can be evaluated later against the values at trace time.
	 */
	private Set<String> additionalExpressionVariables;
	private Set<Debugger.Expression> additionalExpressionReadLocations;

	private JRadioButton radioButtonTraceAllInstructions = new JRadioButton("Trace all code");
	private JRadioButton radioButtonTraceBranchesOnly = new JRadioButton("Trace branches only");
	/**
	 * Branch flags of the current and previous instruction; in branches-only mode an instruction
	 * is kept when either is set, so the first instruction after a branch, its target, is traced
	 * as well.
	 */
	private boolean isBranch;
	private boolean wasBranch;

	/**
	 * Log stream opened on the first start with file output enabled; it stays open across stop and
	 * start and is closed only in close.
	 */
	private PrintStream out;

	/**
	 * Builds the layout and restores each control from the properties; textFieldFile must be
	 * filled before buttonFile is created because getTraceLogFile reads it to find the folder
	 * icon.
	 */
	private TracerWindow(final Debugger debugger, final SystemDebugger model)
	{
		super();

		this.setTitle(Emulicious.TITLE + " - Tracer");
		this.setIconImages(debugger.getIconImages());
		this.debugger = debugger;

		final JPanel northPanel = new JPanel(new BorderLayout());
		add(northPanel, BorderLayout.NORTH);

		final JPanel topButtonsPanel = new JPanel(new BorderLayout());
		northPanel.add(topButtonsPanel, BorderLayout.NORTH);

		final JPanel buttonsPanel = new JPanel();
		topButtonsPanel.add(buttonsPanel, BorderLayout.NORTH);

		buttonsPanel.add(startButton);

		startButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent event)
			{
				toggleTracing();
			}
		});

		final JButton clearButton = new JButton("Clear Trace");
		clearButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent event)
			{
				// Runs on the event thread; resetting prevEntry keeps the next drained entry from
				// being compared with one no longer shown, which would decide its blank line and
				// label.
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						console.setText("");
						count = 0;
						prevEntry = null;
						clearAddresses();
						TracerWindow.this.debugger.updateAnnotations();
					}
				});
			}
		});
		buttonsPanel.add(clearButton);

		final JPanel fileOptionsPanel = new JPanel();
		topButtonsPanel.add(fileOptionsPanel, BorderLayout.CENTER);

		// A missing property makes parseBoolean return false, so each of these options starts
		// unchecked.
		checkBoxWriteToFile.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("TraceWriteToFile")));
		fileOptionsPanel.add(checkBoxWriteToFile);

		checkBoxCompress.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("TraceCompress")));
		fileOptionsPanel.add(checkBoxCompress);

		textFieldFile.setText(Emulicious.getProperties().getProperty("TraceFilePath"));
		fileOptionsPanel.add(textFieldFile);

		buttonFile = new JButton(FileSystemView.getFileSystemView().getSystemIcon(getTraceLogFile(false).getParentFile()));
		buttonFile.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent event)
			{
				showWriteTraceLogFileChooser(window);
			}
		});
		fileOptionsPanel.add(buttonFile);

		final JPanel filterPanel = new JPanel();
		northPanel.add(filterPanel, BorderLayout.CENTER);

		textFieldMaxLines.setText(Emulicious.getProperties().getProperty("TraceMaxLines"));

		filterPanel.add(new JLabel("Max Lines:"));
		filterPanel.add(textFieldMaxLines);

		final ButtonGroup codeGroup = new ButtonGroup();
		codeGroup.add(radioButtonHideInterruptCode);
		codeGroup.add(radioButtonShowAllCode);
		codeGroup.add(radioButtonShowInterruptCodeOnly);
		// 0 shows all code, 1 hides interrupt code and 2 shows interrupt code only, the same
		// encoding close writes back.
		final int codeFilter = Emulicious.getProperties().getInt("TraceFilterCode");

		radioButtonShowAllCode.setSelected(codeFilter == 0);
		filterPanel.add(radioButtonShowAllCode);

		radioButtonHideInterruptCode.setSelected(codeFilter == 1);
		filterPanel.add(radioButtonHideInterruptCode);

		radioButtonShowInterruptCodeOnly.setSelected(codeFilter == 2);
		filterPanel.add(radioButtonShowInterruptCodeOnly);

		final JPanel conditionsPanel = new JPanel();
		northPanel.add(conditionsPanel, BorderLayout.SOUTH);

		conditionsPanel.add(new JLabel("Conditions:"));

		textFieldStart.setText(Emulicious.getProperties().getProperty("TraceStartCondition"));
		conditionsPanel.add(new JLabel("Start:"));
		conditionsPanel.add(textFieldStart);

		textFieldEnd.setText(Emulicious.getProperties().getProperty("TraceEndCondition"));
		conditionsPanel.add(new JLabel("End:"));
		conditionsPanel.add(textFieldEnd);

		textFieldCondition.setText(Emulicious.getProperties().getProperty("TraceCondition"));
		conditionsPanel.add(new JLabel("Trace:"));
		conditionsPanel.add(textFieldCondition);

		console.setEditable(false);
		// Monospaced so that the %-32s instruction column in the format lines up across rows.
		console.setFont(new Font(Font.MONOSPACED, console.getFont().getStyle(), textFieldMaxLines.getFont().getSize()));
		add(new JScrollPane(console), BorderLayout.CENTER);

		final JPanel bottomPanel = new JPanel(new BorderLayout());
		add(bottomPanel, BorderLayout.SOUTH);

		final JPanel traceFilterPanel = new JPanel();
		bottomPanel.add(traceFilterPanel, BorderLayout.NORTH);

		final ButtonGroup traceGroup = new ButtonGroup();
		traceGroup.add(radioButtonTraceAllInstructions);
		traceGroup.add(radioButtonTraceBranchesOnly);
		final int traceFilter = Emulicious.getProperties().getInt("TraceFilterTrace");

		radioButtonTraceAllInstructions.setSelected(traceFilter == 0);
		traceFilterPanel.add(radioButtonTraceAllInstructions);

		radioButtonTraceBranchesOnly.setSelected(traceFilter == 1);
		traceFilterPanel.add(radioButtonTraceBranchesOnly);

		final JPanel optionsPanel = new JPanel(new BorderLayout());
		final JPanel optionsTopPanel = new JPanel();
		optionsPanel.add(optionsTopPanel, BorderLayout.NORTH);

		checkBoxAddress.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("TraceAddress")));
		checkBoxInstructions.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("TraceInstructions")));
		checkBoxLabels.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("TraceLabels")));
		checkBoxEmptyLines.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("TraceEmptyLines")));

		optionsTopPanel.add(checkBoxAddress);
		optionsTopPanel.add(checkBoxInstructions);
		optionsTopPanel.add(checkBoxLabels);
		optionsTopPanel.add(checkBoxEmptyLines);

		optionsPanel.add(checkBoxesRegisters, BorderLayout.CENTER);
		bottomPanel.add(optionsPanel, BorderLayout.CENTER);

		final JPanel expressionPanel = new JPanel();
		bottomPanel.add(expressionPanel, BorderLayout.SOUTH);

		textFieldAdditionalExpression.setText(Emulicious.getProperties().getProperty("TraceAdditionalExpression"));
		textFieldAdditionalExpression.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void removeUpdate(final DocumentEvent event)
			{
				additionalExpression = null;
			}

			@Override
			public void insertUpdate(final DocumentEvent event)
			{
				additionalExpression = null;
			}

			@Override
			public void changedUpdate(final DocumentEvent event)
			{
				additionalExpression = null;
			}
		});

		checkBoxIncludeExpression.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("TraceIncludeExpression")));

		expressionPanel.add(new JLabel("Additional Expression:"));
		expressionPanel.add(textFieldAdditionalExpression);
		expressionPanel.add(checkBoxIncludeExpression);

		// updateSystem builds the format from checkBoxInstructions and checkBoxAddress, so those
		// must already be restored, as they are above.
		updateSystem(model);
		debugger.installRunActions(getRootPane());

		// Stored bounds are applied only when no window is visible; a stored value that can't be
		// parsed falls back to centring on the debugger or to pack.
		if ((window == null) || !window.isVisible())
		{
			try
			{
				setLocation(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"),
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
			}
			catch (NumberFormatException invalidProperties)
			{
				setLocationRelativeTo(debugger);
			}
			try
			{
				setSize(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"),
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
			}
			catch (NumberFormatException invalidProperties)
			{
				pack();
			}
		}
		// A position restored from another screen setup that is now off every screen is replaced
		// by one next to the debugger.
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null)
		{
			setLocationRelativeTo(debugger);
		}
	}

	/**
	 * Returns null when there is no window, and also before the first start because the ring is
	 * created in toggleTracing.
	 */
	public static CyclicIntBuffer getAddresses()
	{
		if (window == null)
		{
			return null;
		}
		return window.addresses;
	}

	/**
	 * Rebuilds the register checkboxes for the given system, restoring each from the property
	 * TraceRegister plus its index, and has every checkbox rebuild the format when toggled.
	 */
	private void updateSystem(final EmulatableSystem system)
	{
		checkBoxesRegisters.removeAll();
		checkBoxesRegisters.add(new JLabel("Registers: "));
		registers = new JCheckBox[system.getRegisterNames().length];

		final ActionListener listener = new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent event)
			{
				updateFormat(system);
			}
		};
		for (int i = 0;i < registers.length;i++)
		{
			boolean checked = false;
			if (Emulicious.getProperties().getProperty("TraceRegister" + i) != null)
			{
				checked = Boolean.parseBoolean(Emulicious.getProperties().getProperty("TraceRegister" + i));
			}
			registers[i] = new JCheckBox(system.getRegisterNames()[i], checked);
			registers[i].addActionListener(listener);
			checkBoxesRegisters.add(registers[i]);
		}
		checkBoxesRegisters.revalidate();
		checkBoxesRegisters.repaint();

		updateFormat(system);
	}

	/**
	 * Builds the pattern from the right: registers, then the instruction column, then the address
	 * prefix. With A and BC ticked plus instructions and address it gives the address format
	 * followed by ": %-32s A=%04X BC=%04X"; with instructions alone and no registers it gives ":
	 * %s" without padding because nothing follows.
	 */
	private void updateFormat(final EmulatableSystem system)
	{
		format = "";
		for (int i = 0;i < registers.length;i++)
		{
			if (registers[i].isSelected())
			{
				format += " " + system.getRegisterNames()[i] + "=%04X";
			}
		}
		if (checkBoxInstructions.isSelected())
		{
			format = format.isEmpty() ? ": %s" : ": %-32s" + format;
		}
		if (checkBoxAddress.isSelected())
		{
			format = debugger.getAddressFormat() + format;
		}
	}

	private void clearAddresses()
	{
		// Nothing to clear before the first trace has been started
		if (addresses != null)
		{
			// appendEntry adds only non-negative page addresses, so -2 differs from every recorded
			// value.
			addresses.fill(-2);
		}
	}

	private void toggleTracing()
	{
		if (!shouldTrace)
		{
			// The -1 sentinel sends an unparsable field into the default branch below.
			maxLines = -1;
			try
			{
				maxLines = Integer.parseInt(textFieldMaxLines.getText());
			}
			catch (final NumberFormatException noChange)
			{
			}
			if (maxLines < 0)
			{
				maxLines = 10000;
				textFieldMaxLines.setText("10000");
			}
			// The ring is rebuilt when it is too small or less than half used, which discards the
			// recorded addresses: for a 10000-slot ring, maxLines 4000 is below 5000 and gets a
			// new 4000-slot ring, while maxLines 6000 keeps the old one.
			if ((addresses == null) || (maxLines > addresses.size()) || (maxLines < addresses.size() / 2))
			{
				addresses = new CyclicIntBuffer(maxLines);
				clearAddresses();
			}

			// A fresh queue on each start drops any entries that were never drained.
			entries = new ArrayDeque<TracerEntry>(maxLines);
			startCondition = null;
			traceCondition = null;
			endCondition = null;
			shouldTrace = true;

			if (!textFieldStart.getText().trim().isEmpty())
			{
				try
				{
					startCondition = debugger.parseExpression(textFieldStart.getText());
					// A constant condition would be either always or never true, so it is rejected
					// and, through the catch below, reported and ignored while tracing still
					// starts.
					if (startCondition.isConstant())
					{
						throw new IsConstantException(startCondition.getValueString());
					}
				}
				catch (final Exception exception)
				{
					JOptionPane.showMessageDialog(window,
							"Failed to parse start condition:\n" + exception.getMessage() + "\nThe condition will be ignored.",
							"Error parsing start condition", JOptionPane.ERROR_MESSAGE);
					startCondition = null;
				}
			}
			if (!textFieldCondition.getText().trim().isEmpty())
			{
				try
				{
					traceCondition = debugger.parseExpression(textFieldCondition.getText());
					if (traceCondition.isConstant())
					{
						throw new IsConstantException(traceCondition.getValueString());
					}
				}
				catch (final Exception exception)
				{
					JOptionPane.showMessageDialog(window,
							"Failed to parse trace condition:\n" + exception.getMessage() + "\nThe condition will be ignored.",
							"Error parsing trace condition", JOptionPane.ERROR_MESSAGE);
					traceCondition = null;
				}
			}
			if (!textFieldEnd.getText().trim().isEmpty())
			{
				try
				{
					endCondition = debugger.parseExpression(textFieldEnd.getText());
					if (endCondition.isConstant())
					{
						throw new IsConstantException(endCondition.getValueString());
					}
				}
				catch (final Exception exception)
				{
					JOptionPane.showMessageDialog(window,
							"Failed to parse end condition:\n" + exception.getMessage() + "\nThe condition will be ignored.",
							"Error parsing end condition", JOptionPane.ERROR_MESSAGE);
					endCondition = null;
				}
			}
			// Parsed only when null, that is never parsed, failed, or edited since; unlike the
			// conditions, a failure here suspends emulation and cancels the start.
			if (additionalExpression == null)
			{
				additionalExpressionVariables = null;
				additionalExpressionReadLocations = null;
				if (!textFieldAdditionalExpression.getText().trim().isEmpty())
				{
					try
					{
						additionalExpression = debugger.parseConcatenatedExpression(textFieldAdditionalExpression.getText());
						additionalExpressionVariables = additionalExpression.getVariableNames();
						additionalExpressionReadLocations = additionalExpression.getReadLocations();
					}
					catch (final ParseException exception)
					{
						JOptionPane.showMessageDialog(window, "Failed to parse additional expression:\n" + exception.getMessage(),
								"Error parsing additional expression", JOptionPane.ERROR_MESSAGE);
						debugger.suspend();
						shouldTrace = false;
					}
					catch (final UnknownVariableException exception)
					{
						JOptionPane.showMessageDialog(window, exception.getMessage(), "Unknown variable in additional expression",
								JOptionPane.ERROR_MESSAGE);
						debugger.suspend();
						additionalExpression = null;
						shouldTrace = false;
					}
				}
			}
			hideInterruptCode = radioButtonHideInterruptCode.isSelected();
			showInterruptCodeOnly = radioButtonShowInterruptCodeOnly.isSelected();
			traceBranchesOnly = radioButtonTraceBranchesOnly.isSelected();
			// An already open stream is reused, so changing the path or compression between runs
			// takes effect only after close; the compressed file gets .gz appended while the field
			// keeps the plain path.
			if (checkBoxWriteToFile.isSelected() && (out == null))
			{
				try
				{
					if (checkBoxCompress.isSelected())
					{
						out = new PrintStream(new GZIPOutputStream(new FileOutputStream(getTraceLogFile(true))));
					}
					else
					{
						out = new PrintStream(new BufferedOutputStream(new FileOutputStream(getTraceLogFile(false))));
					}
					textFieldFile.setText(getTraceLogFile(false).getPath());
				}
				catch (final IOException exception)
				{
					JOptionPane.showMessageDialog(window, "Failed to create log file:\n" + exception.getMessage(),
							"Error Creating Log File", JOptionPane.ERROR_MESSAGE);
					debugger.suspend();
					shouldTrace = false;
				}
			}
		}
		else
		{
			// Stopping drains whatever is queued into the console.
			shouldTrace = false;
			tracing = false;
			update();
		}
		if (shouldTrace)
		{
			startButton.setText("Stop Tracing");
		}
		else
		{
			startButton.setText("Start Tracing");
		}

		// Locks the settings that the running trace copied or parsed; the display checkboxes stay
		// live because toString reads them each time it runs.
		checkBoxWriteToFile.setEnabled(!shouldTrace);
		checkBoxCompress.setEnabled(!shouldTrace);
		textFieldFile.setEnabled(!shouldTrace);
		buttonFile.setEnabled(!shouldTrace);
		textFieldMaxLines.setEnabled(!shouldTrace);
		textFieldStart.setEnabled(!shouldTrace);
		textFieldEnd.setEnabled(!shouldTrace);
		textFieldCondition.setEnabled(!shouldTrace);
		textFieldAdditionalExpression.setEnabled(!shouldTrace);
		radioButtonHideInterruptCode.setEnabled(!shouldTrace);
		radioButtonShowAllCode.setEnabled(!shouldTrace);
		radioButtonShowInterruptCodeOnly.setEnabled(!shouldTrace);
		radioButtonTraceAllInstructions.setEnabled(!shouldTrace);
		radioButtonTraceBranchesOnly.setEnabled(!shouldTrace);
	}

	/**
	 * Records one executed instruction. The start condition is checked before filtering and the
	 * end condition after, so both the instruction that meets the start condition and the one that
	 * meets the end condition are recorded.
	 */
	private void appendEntry(final int address, final int pageAddress, final boolean ramCondition, final boolean ramAddress, final boolean sramAddress, final String instruction, final boolean isBranch,
			final int[] regValues)
	{
		if (!tracing && isStartConditionMet())
		{
			tracing = true;
		}
		// Shifts the branch flags before shouldTrace reads them.
		wasBranch = this.isBranch;
		this.isBranch = isBranch;
		if (shouldTrace())
		{
			TracerEntry prev = null;
			if (!entries.isEmpty())
			{
				prev = entries.getLast();
			}
			TracerEntry entry;
			try
			{
				// Captures the current variable and memory values, because the additional
				// expression is evaluated only later, in toString; an unknown variable yields an
				// entry without the expression part.
				entry = new TracerEntry(address, instruction, regValues, ramAddress, sramAddress, additionalExpression, debugger.getVariableValues(additionalExpressionVariables),
						debugger.readValues(additionalExpressionReadLocations));
			}
			catch (final UnknownVariableException exception)
			{
				entry = new TracerEntry(address, instruction, regValues);
			}
			// A repeat of the previous entry, with the same address and register values, is
			// dropped, for example an instruction that jumps to itself without changing any
			// register.
			if (!entry.equals(prev))
			{
				entries.add(entry);
				if ((out != null) && checkBoxWriteToFile.isSelected())
				{
					// A blank line marks a jump: from 0x100 to 0x103 adds none, while from 0x100
					// to 0x110 or back to 0x0F0 adds one.
					if (window.checkBoxEmptyLines.isSelected() && (prev != null))
					{
						final int diff = entry.address - prev.address;
						if ((diff < 0) || (diff > 4))
						{
							out.println();
						}
					}
					if (window.checkBoxLabels.isSelected() && ((prev == null) || (entry.address != prev.address)))
					{
						// Labels are looked up only for addresses flagged as neither RAM nor SRAM.
						final String label = (!entry.ramAddress && !entry.sramAddress) ? window.debugger.getLabel(entry.address) : null;
						if (label != null)
						{
							out.println(label + ":");
						}
					}
					out.println(entry);
				}
				// Negative page addresses are not stored in the ring.
				if (pageAddress >= 0)
				{
					addresses.add(pageAddress);
				}
				if (count < maxLines)
				{
					count++;
				}
				else
				{
					entries.removeFirst();
				}
			}
		}
		if (tracing && isEndConditionMet())
		{
			tracing = false;
		}
	}

	private void appendInterruptEntry(final boolean exited)
	{
		if (exited)
		{
			appendMessageEntry("==== Interrupt Exited ====");
		}
		else
		{
			appendMessageEntry("==== Interrupt Taken ====");
		}
	}

	private void appendMessageEntry(final String message)
	{
		appendEntry(new MessageTracerEntry(message));
	}

	private void appendMessageEntry(final int address, final String message)
	{
		appendEntry(new MessageTracerEntry(address, message));
	}

	/**
	 * Message entries go through the same filters and cap but skip duplicate checks, labels, blank
	 * lines and the address ring; the branch filter uses the flags of the last instruction.
	 */
	private void appendEntry(final TracerEntry entry)
	{
		if (shouldTrace())
		{
			entries.add(entry);
			if ((out != null) && checkBoxWriteToFile.isSelected())
			{
				out.println(entry);
			}
			if (count < maxLines)
			{
				count++;
			}
			else
			{
				entries.removeFirst();
			}
		}
	}

	/**
	 * Checks the cheap filters first and evaluates the trace condition only when they all pass.
	 */
	private boolean shouldTrace()
	{
		if (!tracing)
		{
			return false;
		}
		if (hideInterruptCode && debugger.isExecutingInterrupt())
		{
			return false;
		}
		if (showInterruptCodeOnly && !debugger.isExecutingInterrupt())
		{
			return false;
		}
		if (traceBranchesOnly && !isBranch && !wasBranch)
		{
			return false;
		}
		return isTraceConditionMet();
	}

	private boolean isStartConditionMet()
	{
		if (startCondition != null)
		{
			try
			{
				return startCondition.isTrue();
			}
			catch (final UnknownVariableException exception)
			{
				// An unknown variable counts as met for the start and trace conditions but not for
				// the end condition, so such an expression neither holds tracing back nor ends it.
				return true;
			}
		}
		return true;
	}

	private boolean isTraceConditionMet()
	{
		if (traceCondition != null)
		{
			try
			{
				return traceCondition.isTrue();
			}
			catch (final UnknownVariableException exception)
			{
				return true;
			}
		}
		return true;
	}

	private boolean isEndConditionMet()
	{
		if (endCondition != null)
		{
			try
			{
				return endCondition.isTrue();
			}
			catch (final UnknownVariableException exception)
			{
				return false;
			}
		}
		return false;
	}

	/**
	 * Opens a save dialog in the log file's folder, or the current directory, showing only .txt
	 * files and folders; the chosen path is only written to the field and used on the next start.
	 */
	private void showWriteTraceLogFileChooser(final Component component)
	{
		final File traceLogFile = getTraceLogFile(false);
		File parentFile = traceLogFile.getParentFile();
		if (parentFile == null)
		{
			parentFile = new File(".");
		}
		final JFileChooser chooser = new FileChooser(parentFile);

		chooser.setDialogTitle("Save Trace Log To...");
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.addChoosableFileFilter(new FileFilter()
		{
			@Override
			public String getDescription()
			{
				return "Text files (*.txt)";
			}

			@Override
			public boolean accept(final File file)
			{
				if (!file.getName().toLowerCase().endsWith(".txt") && !file.isDirectory())
				{
					return false;
				}
				else
				{
					return true;
				}
			}
		});

		chooser.setSelectedFile(traceLogFile);
		if (chooser.showSaveDialog(component) == JFileChooser.APPROVE_OPTION)
		{
			textFieldFile.setText(chooser.getSelectedFile().getPath());
		}
	}

	/**
	 * An empty field gives ./log.txt and a bare name is placed under "."; with compressed set,
	 * "trace.txt" becomes ./trace.txt.gz.
	 */
	private File getTraceLogFile(final boolean compressed)
	{
		File file = new File((!textFieldFile.getText().isEmpty()) ? textFieldFile.getText() : "log.txt");
		if (file.getParentFile() == null)
		{
			file = new File(".", file.getPath());
		}
		if (compressed)
		{
			file = new File(file.getParentFile(), file.getName() + ".gz");
		}
		return file;
	}

	/**
	 * Static entry points for the emulator; each does nothing while no window exists.
	 */
	public static void append(final boolean exited)
	{
		if (window != null)
		{
			window.appendInterruptEntry(exited);
		}
	}

	public static void append(final int address, final String message)
	{
		if (window != null)
		{
			window.appendMessageEntry(address, message);
		}
	}

	public static void append(final int address, final int pageAddress, final boolean ramCondition, final boolean ramAddress, final boolean sramAddress, final String instruction, final boolean isBranch,
			final int[] regValues)
	{
		if (window != null)
		{
			window.appendEntry(address, pageAddress, ramCondition, ramAddress, sramAddress, instruction, isBranch, regValues);
		}
	}

	/**
	 * Last entry written to the console, kept across update calls so blank lines and labels
	 * compare correctly between batches.
	 */
	private static TracerEntry prevEntry;

	/**
	 * Drains the queue into the console on the calling thread; a hidden window keeps its entries
	 * queued, bounded by maxLines.
	 */
	public static void update()
	{
		if ((window == null) || (window.entries == null) || !window.isVisible())
		{
			return;
		}

		while (!window.entries.isEmpty())
		{
			final TracerEntry entry = window.entries.removeFirst();
			if (window.checkBoxEmptyLines.isSelected() && (prevEntry != null))
			{
				final int diff = entry.address - prevEntry.address;
				if ((diff < 0) || (diff > 4))
				{
					window.console.append("\n");
				}
			}
			if (window.checkBoxLabels.isSelected() && ((prevEntry == null) || (entry.address != prevEntry.address)))
			{
				final String label = (!entry.ramAddress && !entry.sramAddress) ? window.debugger.getLabel(entry.address) : null;
				if (label != null)
				{
					window.console.append(label + ":\n");
				}
			}
			window.console.append(entry + "\n");
			prevEntry = entry;
		}
		final int lineCount = window.console.getLineCount();
		if (lineCount > window.maxLines)
		{
			try
			{
				window.console.replaceRange("", 0, window.console.getLineStartOffset(lineCount - window.maxLines - 1));
			}
			catch (final BadLocationException exception)
			{
			}
		}
		window.console.setCaretPosition(window.console.getDocument().getLength());

		// The queue is empty now, so eviction starts counting again from zero.
		window.count = 0;
		if ((window.out != null) && window.checkBoxWriteToFile.isSelected())
		{
			window.out.flush();
		}
	}

	public static boolean isTracing()
	{
		if ((window != null) && window.shouldTrace)
		{
			return true;
		}
		return false;
	}

	/**
	 * Forces shouldTrace off so toggleTracing takes the start branch even if a trace is running,
	 * restarting it with a start condition on the given address.
	 */
	public static void startTracing(final Debugger debugger, final SystemDebugger model, final String addressExpression)
	{
		TracerWindow.open(debugger, model, false);
		window.shouldTrace = false;
		window.textFieldStart.setText("address = " + addressExpression);
		window.toggleTracing();
	}

	/**
	 * keepHidden matters only for an existing window, since a new one is always shown; a suspended
	 * emulator won't call update itself, so a drain is scheduled to show the queued entries.
	 */
	public static void open(final Debugger debugger, final SystemDebugger model, final boolean keepHidden)
	{
		if (window == null)
		{
			window = new TracerWindow(debugger, model);
			window.setVisible(true);
		}
		else if (!keepHidden)
		{
			window.setVisible(true);
		}
		if (model.isSuspended())
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					update();
				}
			});
		}
	}

	public static void updateModel(final EmulatableSystem newModel)
	{
		if (window != null)
		{
			window.updateSystem(newModel);
		}
	}

	/**
	 * Saves every setting: the four display options are stored only when cleared, while the
	 * include-expression option and each register are stored only when set.
	 */
	public static void close()
	{
		if (window != null)
		{
			Emulicious.getProperties().setProperty("TraceWriteToFile", window.checkBoxWriteToFile.isSelected() + "");
			Emulicious.getProperties().setProperty("TraceCompress", window.checkBoxCompress.isSelected() + "");
			Emulicious.getProperties().setProperty("TraceFilePath", window.textFieldFile.getText());

			if (window.checkBoxAddress.isSelected())
			{
				Emulicious.getProperties().remove("TraceAddress");
			}
			else
			{
				Emulicious.getProperties().setProperty("TraceAddress", "false");
			}

			if (window.checkBoxInstructions.isSelected())
			{
				Emulicious.getProperties().remove("TraceInstructions");
			}
			else
			{
				Emulicious.getProperties().setProperty("TraceInstructions", "false");
			}

			if (window.checkBoxLabels.isSelected())
			{
				Emulicious.getProperties().remove("TraceLabels");
			}
			else
			{
				Emulicious.getProperties().setProperty("TraceLabels", "false");
			}

			if (window.checkBoxEmptyLines.isSelected())
			{
				Emulicious.getProperties().remove("TraceEmptyLines");
			}
			else
			{
				Emulicious.getProperties().setProperty("TraceEmptyLines", "false");
			}

			if (window.checkBoxIncludeExpression.isSelected())
			{
				Emulicious.getProperties().setProperty("TraceIncludeExpression", "true");
			}
			else
			{
				Emulicious.getProperties().remove("TraceIncludeExpression");
			}

			for (int i = 0;i < window.registers.length;i++)
			{
				if (window.registers[i].isSelected())
				{
					Emulicious.getProperties().setProperty("TraceRegister" + i, "true");
				}
				else
				{
					Emulicious.getProperties().remove("TraceRegister" + i);
				}
			}
			Emulicious.getProperties().setProperty("TraceMaxLines", window.textFieldMaxLines.getText());
			Emulicious.getProperties().setProperty("TraceStartCondition", window.textFieldStart.getText());
			Emulicious.getProperties().setProperty("TraceCondition", window.textFieldCondition.getText());
			Emulicious.getProperties().setProperty("TraceEndCondition", window.textFieldEnd.getText());
			Emulicious.getProperties().setProperty("TraceAdditionalExpression", window.textFieldAdditionalExpression.getText());
			int codeFilter = 0;
			if (window.radioButtonHideInterruptCode.isSelected())
			{
				codeFilter = 1;
			}
			if (window.radioButtonShowInterruptCodeOnly.isSelected())
			{
				codeFilter = 2;
			}
			Emulicious.getProperties().setProperty("TraceFilterCode", codeFilter + "");
			int traceFilter = 0;
			if (window.radioButtonTraceBranchesOnly.isSelected())
			{
				traceFilter = 1;
			}
			Emulicious.getProperties().setProperty("TraceFilterTrace", traceFilter + "");
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Open", window.isVisible() + "");
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "X", window.getX() + "");
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Y", window.getY() + "");
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Width", window.getWidth() + "");
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Height", window.getHeight() + "");
			if (window.out != null)
			{
				// Closing the stream also finishes the gzip stream, which a compressed log needs
				// to be complete.
				window.out.close();
			}
			window.dispose();
			// Clearing the field turns later static calls into no-ops and makes the next open
			// build a new window.
			window = null;
		}
	}

	/**
	 * Entry carrying a plain message; an address of -1 prints the message alone.
	 */
	private class MessageTracerEntry extends TracerEntry
	{
		private final String message;

		public MessageTracerEntry(final int address, final String message)
		{
			super(address, null, null);
			this.message = message;
		}

		public MessageTracerEntry(final String message)
		{
			this(-1, message);
		}

		@Override
		public int hashCode()
		{
			return 0;
		}

		@Override
		public boolean equals(final Object other)
		{
			// Never equal to anything, so a message is never taken for a repeat of the previous
			// entry.
			return false;
		}

		@Override
		public String toString()
		{
			if (address >= 0)
			{
				return String.format(debugger.getAddressFormat() + ": %s", address, message);
			}
			return message;
		}
	}

	/**
	 * Snapshot of one executed instruction; equality compares only the address and register
	 * values, so the instruction text and expression values are ignored when repeats are dropped.
	 */
	private class TracerEntry
	{
		protected final int address;
		private final String instruction;
		private final int[] regValues;
		private final boolean ramAddress;
		private final boolean sramAddress;
		private final Debugger.Expression expression;
		private final HashMap<String, Integer> expressionVariables;
		private final IntMap expressionReadValues;
		/**
		 * Replays the values captured at construction so the expression can be evaluated long
		 * after execution; every name and read is reported as constant because those values can no
		 * longer change.
		 */
		private final VariableProvider variables = new VariableProvider()
		{
			@Override
			public int getValue(final String name) throws UnknownVariableException
			{
				return expressionVariables.get(name);
			}

			@Override
			public int readValue(final int location)
			{
				return expressionReadValues.get(location);
			}

			@Override
			public int readLocation(final String name, final int location) throws UnknownVariableException
			{
				return expressionReadValues.get(location);
			}

			@Override
			public boolean isConstant(final String name) throws UnknownVariableException
			{
				return true;
			}

			@Override
			public boolean isConstantRead(final int location)
			{
				return true;
			}

			@Override
			public int mapBank(final int address, final int bank)
			{
				// Combines a bank and an address into one value over 16 KiB banks: bank 3 with
				// address 0x4010 gives 0xC000 | 0x0010 = 0xC010.
				return (bank * 0x4000) | (address & 0x3FFF);
			}
		};

		public TracerEntry(final int address, final String instruction, final int[] regValues, final boolean ramAddress, final boolean sramAddress, final Debugger.Expression expression,
				final HashMap<String, Integer> expressionVariables, final IntMap expressionReadValues)
		{
			this.address = address;
			this.instruction = instruction;
			this.regValues = regValues;
			this.ramAddress = ramAddress;
			this.sramAddress = sramAddress;
			this.expression = expression;
			this.expressionVariables = expressionVariables;
			this.expressionReadValues = expressionReadValues;
		}

		public TracerEntry(final int address, final String instruction, final int[] regValues)
		{
			this(address, instruction, regValues, false, false, null, null, null);
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = (prime * result) + address;
			result = (prime * result) + Arrays.hashCode(regValues);
			return result;
		}

		@Override
		public boolean equals(final Object other)
		{
			if (this == other)
			{
				return true;
			}
			if (other == null)
			{
				return false;
			}
			if (getClass() != other.getClass())
			{
				return false;
			}
			final TracerEntry that = (TracerEntry) other;
			if (address != that.address)
			{
				return false;
			}
			if (!Arrays.equals(regValues, that.regValues))
			{
				return false;
			}
			return true;
		}

		/**
		 * Reads the current checkboxes and format, not the ones in use at capture, and adds
		 * arguments in the order updateFormat builds the pattern.
		 */
		@Override
		public String toString()
		{
			final ArrayList<Object> arguments = new ArrayList<Object>(registers.length);

			if (checkBoxAddress.isSelected())
			{
				arguments.add(address);
			}
			if (checkBoxInstructions.isSelected())
			{
				arguments.add(instruction);
			}
			for (int i = 0;i < registers.length;i++)
			{
				if (registers[i].isSelected())
				{
					arguments.add(regValues[i]);
				}
			}
			if (expressionVariables != null)
			{
				// When values were captured, the expression's value is appended after three
				// spaces, preceded by the expression text and " = " if the include checkbox is
				// ticked.
				return String.format(format, arguments.toArray()) + (checkBoxIncludeExpression.isSelected() ? "   " + textFieldAdditionalExpression.getText() + " = " : "   ") + expression.getValueString(variables);
			}
			return String.format(format, arguments.toArray());
		}
	}
}
