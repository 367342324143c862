package platform.debugger;

import assembler.Z80Instruction;
import common.Properties;
import disassembler.SectionProvider;
import disassembler.Z80Disassembler;
import disassembler.Z80Disassembler.SourceLine;
import disassembler.dialects.AssemblerDialect;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import platform.Emulicious;
import util.map.HashIntBiMap;
import util.map.IntBiMap;
import util.string.StringUtilities;

public class Debugger extends JDialog implements SystemDebugger.SystemListener,
		SystemDebugger.BreakpointListener
{
	private static final List<SourceLine> DISASSEMBLING = Arrays.asList(SourceLine.DISASSEMBLING);
	private final JTable table;

	private SystemDebugger systemDebugger;
	private int[] tableRows;
	private IntBiMap tableRAMrows = new HashIntBiMap();
	private IntBiMap tableSRAMrows = new HashIntBiMap();
	private IntBiMap tablePortRows = new HashIntBiMap();
	private boolean determineSections = true;
	private Z80Disassembler.IntegerTreeMap sections;

	private final JLabel overviewRuler;
	private int[] memory;
	private List<SourceLine> lines = DISASSEMBLING;

	private SectionProvider sectionProvider;
	private util.map.Map<String> portNames;

	private final Properties properties;

	private int address = -2;
	private volatile boolean updatingDisassembly;

	// Prefixes a child label with the labels of its enclosing parents
	private String resolveChildLabel(int row)
	{
		char childLabelChar = Z80Disassembler.getDialect().getChildLabelChar();
		String label = parseLabel(row);
		if (label == null || label.isEmpty() || label.charAt(0) != childLabelChar)
		{
			return label;
		}
		// Each pass joins the label to the nearest row above that sits at a shallower nesting
		// level, so a deep child label gains one parent per pass. It stops once the label no
		// longer starts with the child label character or no rows are left, so an orphan comes
		// back only partly resolved.
		while (label.charAt(0) == childLabelChar && row >= 0)
		{
			// Counts the child label characters after the first one: one leading character gives
			// 0, two give 1.
			int levels = 0;
			while (levels + 1 < label.length() && label.charAt(levels + 1) == childLabelChar)
				levels++;
			// Row numbers are decremented here and never reset, so later passes keep scanning
			// upward from the parent found last.
			while (--row >= 0)
			{
				String label2 = parseLabel(row);
				// Rows without a label, or whose label starts with '+', '-' or '.', are never
				// taken as a parent.
				if (label2 == null || label2.isEmpty() || "+-.".indexOf(label2.charAt(0)) >= 0)
					continue;
				// Starts at -1 so that a label without a leading child label character scores -1
				// and is shallower than any child label.
				int levels2 = -1;
				while (levels2 + 1 < label2.length() && label2.charAt(levels2 + 1) == childLabelChar)
					levels2++;
				if (levels2 >= levels)
					continue;
				// Keeps one child label character as the separator. With '@' as the child
				// character, "@@b" under "@a" becomes "@a@b", and a later pass under "main" gives
				// "main@a@b".
				label = label2 + label.substring(levels);
				break;
			}
		}
		return label;
	}

	int findLabelAddress(int row)
	{
		// Walks back one address at a time until a labelled address is found. Returns -1 when a
		// row has no source line or the walk passes 0.
		while (row >= 0)
		{
			SourceLine line = getSourceLine(row);
			if (line == null)
				return -1;
			row = line.getAddress();
			if (hasLabel(row))
				return row;
			row--;
		}
		return -1;
	}

	int getSelectedRamAddress()
	{
		return getRamAddressAtRow(table.getSelectedRow());
	}

	int getROMsize()
	{
		return systemDebugger.getROMsize();
	}

	int getRAMlength()
	{
		return systemDebugger.getRAMlength();
	}

	long getCoverage(int address)
	{
		return systemDebugger.getCoverage(address);
	}

	long getRamCoverage(int address)
	{
		return systemDebugger.getRamCoverage(address);
	}

	void setRecordCoverage(boolean recordCoverage)
	{
		systemDebugger.setRecordCoverage(recordCoverage);
		updateAnnotations();
	}

	void clearCoverageData()
	{
		systemDebugger.clearCoverageData();
		updateAnnotations();
	}

	void resetROMcoverage(int address)
	{
		systemDebugger.resetROMcoverage(address);
		updateAnnotations();
	}

	void resetRAMcoverage(int address)
	{
		systemDebugger.resetRAMcoverage(address);
		updateAnnotations();
	}

	void setExcludedFromROMcoverage(int address, boolean exclude)
	{
		systemDebugger.setExcludedFromROMcoverage(address, exclude);
	}

	boolean isROMcoverageExcluded(int address)
	{
		return systemDebugger.isROMcoverageExcluded(address);
	}

	void setExcludedFromRAMcoverage(int address, boolean exclude)
	{
		systemDebugger.setExcludedFromRAMcoverage(address, exclude);
	}

	boolean isRAMcoverageExcluded(int address)
	{
		return systemDebugger.isRAMcoverageExcluded(address);
	}

	void updateAnnotations()
	{
		table.repaint();
		overviewRuler.repaint();
	}

	boolean isRecordCoverage()
	{
		return systemDebugger.isRecordCoverage();
	}

	int getRamAddressAtRow(int row)
	{
		// While a disassembly is being built, the table shows placeholder rows, so no row maps to
		// RAM.
		if (row < 0 || row >= table.getRowCount() || updatingDisassembly)
			return -1;

		SourceLine line = (SourceLine) table.getModel().getValueAt(row, 0);
		// Rows with a ROM address are never RAM rows; RAM is checked before SRAM.
		if (line.getAddress() >= 0)
			return -1;

		int rowRAM = tableRAMrows.getKey(row);
		if (rowRAM >= 0)
			return rowRAM;

		int rowSRAM = tableSRAMrows.getKey(row);
		if (rowSRAM >= 0)
			return rowSRAM;

		return -1;
	}

	boolean isInputPortAtRow(int row)
	{
		// Scans upward through address-less header lines. Any comment header other than "; Input
		// Ports" means the row belongs to a different block.
		SourceLine line = (SourceLine) table.getModel().getValueAt(--row, 0);
		while (row >= 0 && line.getAddress() < 0)
		{
			String head = line.toString().trim();
			if ("; Input Ports".equals(head))
				return true;
			if (!head.isEmpty() && head.charAt(0) == ';')
				return false;
			line = (SourceLine) table.getModel().getValueAt(--row, 0);
		}
		return false;
	}

	int getPortAtRow(int row)
	{
		if (row < 0 || row >= table.getRowCount())
			return -1;
		SourceLine line = (SourceLine) table.getModel().getValueAt(row, 0);
		if (line.getAddress() >= 0)
			return -1;
		int port = tablePortRows.getKey(row);
		if (port >= 0)
			return port;
		return -1;
	}

	private static boolean forceLoadSources;

	OutlineElement generateOutline(boolean codeSymbols, boolean dataSymbols)
	{
		sections = determineSections ? determineSections(codeSymbols, dataSymbols) : null;
		OutlineElement outlineTree = new OutlineElement();
		Stack<OutlineElement> stackSections = new Stack<>();
		Stack<OutlineElement> stack = new Stack<>();
		Z80Instruction instruction = null;
		stackSections.push(outlineTree);

		for (int i = 0; i < lines.size(); i++)
		{
			SourceLine sourceLine = lines.get(i);
			String line = sourceLine.toString();

			if (line.startsWith(";* "))
			{
				String uLine = line.toUpperCase();
				if (uLine.contains("INCLUDE"))
				{
					if (uLine.contains("END OF"))
					{
						// Closes every section still open inside this include. A section is kept
						// only if it has children; RAM sections are always kept.
						while (stackSections.peek().getIconChar() != 'I')
						{
							OutlineElement child = stackSections.pop();
							if ((child.getIconChar() == 'S' || child.getIconChar() == 'R')
									&& (!child.getChildren().isEmpty() || child.getIconChar() == 'R'))
							{
								stackSections.peek().addChild(child);
							}
						}
						// The closing marker must name the innermost open include; a mismatch
						// means the listing is not nested and aborts outline generation.
						if (!line.contains(stackSections.peek().toString()))
							throw new IllegalStateException("Closing include " + line + " while "
									+ stackSections.peek() + " is top most include");
						stackSections.pop();
						continue;
					}
					else
					{
						String name;
						int first = line.indexOf('"');
						if (first >= 0)
						{
							int last = line.lastIndexOf('"');
							name = line.substring(first + 1, last);
						}
						else
						{
							int offset = line.indexOf(' ');
							name = line.substring(offset);
						}
						OutlineElement streamElem = new OutlineElement(name, i, 'I');
						stackSections.peek().addChild(streamElem);
						stackSections.push(streamElem);
						continue;
					}
				}
			}

			int index;

			CharSequence content = line;
			// When a quote comes before the first ';', the comment is searched only after the last
			// quote, so a ';' inside a string literal does not cut the line.
			if (StringUtilities.indexOf(content, '\"') < StringUtilities.indexOf(content, ';'))
			{
				index = StringUtilities.indexOf(content, ';', StringUtilities.lastIndexOf(content, '\"') + 1);
			}
			else
			{
				index = StringUtilities.indexOf(content, ';');
			}
			if (index >= 0)
			{
				content = StringUtilities.subSequence(content, 0, index);
			}
			content = StringUtilities.trim(content);
			if (content.length() == 0)
			{
				// The disassembly header closes every module and section that is still open, back
				// to the root.
				if (isBeginningOfDisassembly(sourceLine))
				{
					while (stackSections.peek() != outlineTree)
					{
						OutlineElement child = stackSections.pop();
						if ((child.getIconChar() == 'S' || child.getIconChar() == 'R' || child.getIconChar() == ' ')
								&& (!child.getChildren().isEmpty() || child.getIconChar() == 'R'))
						{
							stackSections.peek().addChild(child);
						}
					}
				}
				continue;
			}
			index = StringUtilities.indexOf(content, "/*");
			if (index >= 0)
				content = StringUtilities.trim(StringUtilities.subSequence(content, 0, index));
			if (content.length() == 0)
				continue;

			if (StringUtilities.startsWithIgnoreCase(content, ".MODULE"))
			{
				// A new module closes the previous module or section, which is kept only if it has
				// children.
				if (stackSections.peek() != outlineTree)
				{
					OutlineElement child = stackSections.pop();
					if (!child.getChildren().isEmpty())
						stackSections.peek().addChild(child);
				}
				line = StringUtilities.subSequence(content, ".MODULE ".length()).toString();
				stackSections.push(new OutlineElement(line, i, ' '));
			}
			else if (isSectionStart(content) || isSectionEnd(content))
			{
				if (isSectionEnd(content))
				{
					OutlineElement child = stackSections.peek();
					if (child.getIconChar() == 'S' || child.getIconChar() == 'R')
					{
						stackSections.pop();
						if (!child.getChildren().isEmpty() || child.getIconChar() == 'R')
							stackSections.peek().addChild(child);
					}
				}
				if (isSectionStart(content))
				{
					String name;
					int first = line.indexOf('\"');
					int last = line.lastIndexOf('\"');
					name = line.substring(first + 1, last);

					if (name.charAt(0) == '!')
						name = name.substring(1);
					stackSections.push(new OutlineElement(name, i, 'S'));
				}
				else if (isRamSectionStart(content))
				{
					String name;
					int first = line.indexOf('\"');
					int last = line.lastIndexOf('\"');
					name = line.substring(first + 1, last);
					stackSections.push(new OutlineElement(name, i, 'R'));
				}
			}
			else if (!StringUtilities.startsWithIgnoreCase(content, ".ENDST"))
			{
				int lineAddress = sourceLine.getAddress();
				boolean code = isCode(lineAddress);
				AssemblerDialect dialect = Z80Disassembler.getDialect();
				char childLabelChar = dialect != null ? dialect.getChildLabelChar() : 0;

				if (codeSymbols && code || dataSymbols && !code)
				{
					for (String label : getLabels(lineAddress))
					{
						boolean global = Character.isJavaIdentifierStart(label.charAt(0));

						// Count the nesting levels and keep the innermost part of the label
						int labelLevel = 0;
						String temp = label;
						while (temp.indexOf(childLabelChar) >= 0)
						{
							int index2 = temp.indexOf(childLabelChar);
							if (index2 == temp.length() - 1)
								break;
							temp = temp.substring(index2 + 1);
							labelLevel++;
						}
						// A global label closes every open label at its own level or deeper before
						// it is added.
						while (global && !stack.isEmpty() && labelLevel <= stack.size())
						{
							stack.pop();
						}

						OutlineElement child = new OutlineElement(temp, i, lineAddress, code ? 'C' : 'D');

						// The previous instruction was not an unconditional JR (0x18), JP nn
						// (0xC3), JP (HL) (0xE9) or unconditional RET. Execution can therefore
						// fall into this top-level label, and it is nested under the preceding
						// label instead of starting a new entry.
						boolean closeStack = labelLevel == 0 && instruction != null && instruction.getOpCode() != 0x18
								&& instruction.getOpCode() != 0xC3 && instruction.getOpCode() != 0xE9
								&& (!instruction.isRet() || instruction.isConditional());

						boolean findParent = !global || closeStack || labelLevel == 1;

						OutlineElement parent = stack.isEmpty() ? stackSections.peek() : stack.peek();

						List<OutlineElement> list = parent.getChildren();
						int sectionAddress = -1;

						// A label whose address lies inside one of the determined sections is
						// grouped under the last code or data label, unless the parent is that
						// section itself.
						if (determineSections && !findParent && lineAddress >= 0 && !list.isEmpty())
						{
							Map.Entry<Integer, ?> entry = sections.lowerEntry(lineAddress);
							if (entry != null
									&& ((Z80Disassembler.IntegerTreeMap) entry.getValue()).containsKey(lineAddress))
							{
								sectionAddress = entry.getKey();
								findParent = true;
							}
						}

						if (findParent && !list.isEmpty()
								&& !(sectionAddress >= 0 && parent.getAddress() == sectionAddress))
						{
							OutlineElement lastElement = list.get(list.size() - 1);
							char ch = lastElement.getIconChar();
							if ((ch == 'C' || ch == 'D') && Character
									.isJavaIdentifierStart(lastElement.toString().charAt(0)))
							{
								parent = lastElement;
								list = parent.getChildren();
							}
						}
						if (labelLevel == 0 && sectionAddress >= 0 && parent.getAddress() != sectionAddress)
						{
							parent = stackSections.peek();
						}
						parent.addChild(child);
						if (global && labelLevel > stack.size())
						{
							stack.push(child);
						}
					}
				}
			}

			// Only lines that occupy bytes update the previous instruction, so label and comment
			// lines do not break the fall-through check.
			if (sourceLine.getSize() > 0)
			{
				instruction = sourceLine.getInstruction();
			}
		}
		// Only the innermost open element is closed here; anything open further out is not
		// attached to the tree.
		if (stackSections.peek() != outlineTree)
		{
			if (stackSections.peek().getIconChar() == 'S' || stackSections.peek().getIconChar() == 'R')
			{
				OutlineElement child = stackSections.pop();
				if (!child.getChildren().isEmpty())
					stackSections.peek().addChild(child);
			}
			else
			{
				OutlineElement child = stackSections.pop();
				if (!child.getChildren().isEmpty())
					stackSections.peek().addChild(child);
			}
		}
		return outlineTree;
	}

	Z80Disassembler.IntegerTreeMap determineSections(boolean codeSymbols, boolean dataSymbols)
	{
		final int[] tableRows = this.tableRows;
		if (lines.size() <= 1)
			return new Z80Disassembler.IntegerTreeMap();

		Z80Disassembler.IntegerTreeMap orderedMap = new Z80Disassembler.IntegerTreeMap(
				Z80Disassembler.findSections(memory, systemDebugger.getRamRomMap(), getLoadedSymbols().values(),
						codeSymbols, dataSymbols),
				new Comparator<Integer>()
				{
					@Override
					public int compare(Integer o1, Integer o2)
					{
						// Keys inside the snapshot of table rows are ordered by their row in the
						// table, other keys by their value. The snapshot keeps the order stable if
						// the field is replaced while the map is in use.
						if (o1 < tableRows.length && o2 < tableRows.length)
							return tableRows[o1] - tableRows[o2];
						else
							return o1 - o2;
					}
				});
		return orderedMap;
	}

	static boolean isCode(int address)
	{
		return Z80Disassembler.isCode(address);
	}

	private static boolean isSectionStart(CharSequence content)
	{
		return StringUtilities.startsWithIgnoreCase(content, ".SECTION")
				|| StringUtilities.startsWithIgnoreCase(content, "SECTION")
						&& StringUtilities.indexOfIgnoreCase(content, "ROM") >= 0;
	}

	private static boolean isSectionEnd(CharSequence content)
	{
		// A ".ENDS" counts only as a whole word. Any "SECTION" directive also ends the open
		// section, so consecutive SECTION lines do not nest.
		return StringUtilities.startsWithIgnoreCase(content, ".ENDS")
				&& (content.length() <= ".ENDS".length()
						|| content.charAt(".ENDS".length()) <= ' ')
				|| StringUtilities.startsWithIgnoreCase(content, "SECTION");
	}

	private static boolean isRamSectionStart(CharSequence content)
	{
		return StringUtilities.startsWithIgnoreCase(content, ".RAMSECTION")
				|| StringUtilities.startsWithIgnoreCase(content, "SECTION")
						&& StringUtilities.indexOfIgnoreCase(content, "RAM") >= 0;
	}

	private static boolean isBeginningOfDisassembly(SourceLine line)
	{
		// Identity comparison with the shared header line instance, not text equality.
		return line == SourceLine.DISASSEMBLY_HEAD_COMMENT;
	}

	Icon getDefaultIcon(Icon icon, boolean flag, char type)
	{
		int w;
		int h;
		if (icon != null)
		{
			w = icon.getIconWidth();
			h = icon.getIconHeight();
		}
		else
			w = h = table.getRowHeight();
		BufferedImage bufferedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bufferedImage.createGraphics();
		// With flag set, the given icon is not painted and only its size is used; the letter is
		// also drawn lower.
		if (!flag && icon != null)
			icon.paintIcon(this, g, 0, 0);
		Font font = getFont();
		if (font != null)
			g.setFont(getFont().deriveFont(Font.BOLD));
		int y;
		if (font != null)
			y = bufferedImage.getHeight() - getFontMetrics(getFont()).getDescent() + (flag ? 1 : -1);
		else
			y = bufferedImage.getHeight() - (flag ? 2 : 4);
		if (type == 'C')
		{
			g.setColor(CODE_COLOR);
			g.drawString("C", bufferedImage.getWidth() / 2 - 4, y);
		}
		else if (type == 'D')
		{
			g.setColor(DATA_COLOR);
			g.drawString("D", bufferedImage.getWidth() / 2 - 4, y);
		}
		else if (type == 'I')
		{
			g.setColor(INCLUDE_COLOR);
			// The narrower "I" gets a smaller left offset than the other letters so it is centred.
			g.drawString("I", bufferedImage.getWidth() / 2 - 1, y);
		}
		else if (type == 'S' || type == 'R')
		{
			g.setColor(SECTION_COLOR);
			g.drawString(Character.toString(type), bufferedImage.getWidth() / 2 - 4, y);
		}
		g.dispose();
		return new ImageIcon(bufferedImage);
	}

	private static final Color CODE_COLOR = new Color(0x164f6f);
	private static final Color DATA_COLOR = Color.RED;
	private static final Color INCLUDE_COLOR = new Color(0x4040ff);
	private static final Color SECTION_COLOR = new Color(0x4040ff);

	private void updateDisassembly()
	{
		// Copies of the fields are used by the background thread, so later changes to the fields
		// do not reach the running disassembly.
		final int[] memory = this.memory;
		final Properties properties = this.properties;
		final util.map.Map portNames = this.portNames;
		final SystemDebugger systemDebugger = this.systemDebugger;

		final int visibleAddress;
		// Row offsets are cleared and the view scrolled to the top. The previously visible address
		// is kept so it can be restored once the new lines are in place.
		if (tableRows.length > 0 && tableRows[0] != 0)
		{
			Arrays.fill(tableRows, 0);
			visibleAddress = getVisibleAddress();
			table.scrollRectToVisible(new Rectangle());
		}
		else
		{
			visibleAddress = -1;
		}

		// Set before the lines are replaced by the placeholder, so row lookups return -1 until the
		// thread finishes.
		updatingDisassembly = true;
		lines = DISASSEMBLING;
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				List<SourceLine> lines = Z80Disassembler.analyze(memory, null, getConfigFile(),
						Boolean.parseBoolean(properties.getProperty("DisassemblerAllowCallsToUnknownRAM")),
						getLoadedSymbols(), portNames, sectionProvider,
						properties.getInt("MaxDataBlockSize"),
						Emulicious.getProperties().getInt("DisassemblerDsbBlockSize"),
						Boolean.parseBoolean(properties.getProperty("DisassemblerCreateLinkFile")),
						properties.getProperty("DisassemblerFormatCodeLabel"),
						properties.getProperty("DisassemblerFormatDataLabel"),
						properties.getProperty("DisassemblerFormatRAMlabel"),
						properties.getProperty("DisassemblerFormatSRAMlabel"),
						properties.getProperty("DisassemblerFormatPortLabel"),
						Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseAnonymousLabels")),
						Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseUpperCaseMnemonics")),
						Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerVerbose")));

				// When a CDB file loads, the lines are generated again with the RAM/ROM map,
				// replacing the result of the plain analysis.
				if (Z80Disassembler.loadCDBfileIfAvailable(findSourceFile(), memory))
				{
					lines = Z80Disassembler.generateLines(memory, systemDebugger.getRamRomMap(),
							getLoadedSymbols(), portNames, sectionProvider,
							properties.getInt("MaxDataBlockSize"),
							Emulicious.getProperties().getInt("DisassemblerDsbBlockSize"),
							Boolean.parseBoolean(properties.getProperty("DisassemblerCreateLinkFile")),
							properties.getProperty("DisassemblerFormatCodeLabel"),
							properties.getProperty("DisassemblerFormatDataLabel"),
							properties.getProperty("DisassemblerFormatRAMlabel"),
							properties.getProperty("DisassemblerFormatSRAMlabel"),
							properties.getProperty("DisassemblerFormatPortLabel"),
							Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseAnonymousLabels")),
							Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseUpperCaseMnemonics")));
				}

				updateRows(lines);
				packDisassemblerTable();

				if (forceLoadSources || Boolean.parseBoolean(properties.getProperty("LoadSourcesAutomatically")))
				{
					try
					{
						readAssemblyLines(findSourceFile());
					}
					catch (IOException ioe)
					{
						// sources that cannot be read are skipped
					}
					catch (Exception exc)
					{
						exc.printStackTrace();
					}
				}
				
				// Cleared only after rows and sources are in place, so the update and breakpoint
				// recreation below see the finished lines.
				updatingDisassembly = false;
				update();
				systemDebugger.recreateInvalidBreakpoints();
				repaintRuler();
				BreakpointWindow.update();
				if (visibleAddress >= 0)
				{
					// Scrolling touches the Swing table, so it runs on the event dispatch thread.
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							scrollToVisible(visibleAddress);
						}
					});
				}
			}
		}, "Disassembly Updater").start();
	}

}
