package disassembler.dialects;

import assembler.HexStrings;

import disassembler.Section;
import disassembler.SectionProvider;
import disassembler.Symbols;
import disassembler.Symbols.Symbol;
import disassembler.Z80Disassembler;
import disassembler.Z80Disassembler.SourceLine;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

/**
 * WLA DX syntax for the Master System and Game Gear: .MEMORYMAP/.ROMBANKMAP, .BANK/.ORG, RAM in
 * ".enum $C000 export" blocks (the form the debugger reads its RAM rows from), ports as .DEFINEs,
 * '@' child labels and anonymous labels. The output reads back through assembler.wladx.WLAParser.
 */
public class WlaSmsDialect implements AssemblerDialect {

	/**
	 * Shared by all callers; subclasses keep their own instance fields.
	 */
	private static AssemblerDialect instance = null;

	protected WlaSmsDialect() {
	}

	public static AssemblerDialect getInstance() {
		if (instance == null)
			instance = new WlaSmsDialect();
		return instance;
	}

	/**
	 * With the SEGA mapper, bank 0 ends at $7FF0 so that the header at $7FF0 is a bank of its own,
	 * as generateLines starts banks at $7FF0, $8000, $C000 and so on.
	 */
	@Override
	public void writeHeader(final List<SourceLine> sb, final int[] rom, final boolean segaMapper) {
		// Rounded up to whole 16 KiB banks and at least 1, e.g. 40 KiB gives 3.
		final int banks = Math.max(1, (rom.length + 0x3FFF) / 0x4000);
		// A ROM under 16 KiB uses its own size as the bank size, e.g. 8 KiB gives $2000; an empty
		// ROM gives 1.
		final int bankSize = Math.min(0x4000, Math.max(1, rom.length));
		sb.add(new SourceLine(".MEMORYMAP"));
		if (segaMapper) {
			sb.add(new SourceLine("SLOTSIZE $7FF0"));
			sb.add(new SourceLine("SLOT 0 $0000"));
			sb.add(new SourceLine("SLOTSIZE $10"));
			sb.add(new SourceLine("SLOT 1 $7FF0"));
			sb.add(new SourceLine("SLOTSIZE $4000"));
			sb.add(new SourceLine("SLOT 2 $8000"));
		} else {
			sb.add(new SourceLine("SLOTSIZE $4000"));
			sb.add(new SourceLine("SLOT 0 $0000"));
			sb.add(new SourceLine("SLOT 1 $4000"));
			sb.add(new SourceLine("SLOT 2 $8000"));
		}
		sb.add(new SourceLine("DEFAULTSLOT 2"));
		sb.add(new SourceLine(".ENDME"));
		sb.add(new SourceLine(".ROMBANKMAP"));
		sb.add(new SourceLine("BANKSTOTAL " + banks));
		if (segaMapper) {
			sb.add(new SourceLine("BANKSIZE $7FF0"));
			sb.add(new SourceLine("BANKS 1"));
			sb.add(new SourceLine("BANKSIZE $10"));
			sb.add(new SourceLine("BANKS 1"));
			// The first two banks are the $7FF0 and $10 ones; the rest are 16 KiB, e.g. 8 banks
			// give 6 more.
			if (banks > 2) {
				sb.add(new SourceLine("BANKSIZE $4000"));
				sb.add(new SourceLine("BANKS " + (banks - 2)));
			}
		} else {
			sb.add(new SourceLine("BANKSIZE $" + Integer.toHexString(bankSize).toUpperCase()));
			sb.add(new SourceLine("BANKS " + banks));
		}
		sb.add(new SourceLine(".ENDRO"));
	}

	@Override
	public void writeRAMdefinitions(final List<SourceLine> sb, final Map<List<Symbol>> ramSymbols, final SectionProvider sectionProvider, final HashMap<IntHashSet> ramUsage, final HashMap<IntHashSet> sramUsage, final HashIntMap ramSizes, final HashIntMap sramSizes, final String ramFormat, final String sramFormat) {
		// Written at the end of what the list holds so far.
		writeEnums(sb, sb.size(), ramSymbols, ramUsage, sramUsage, ramSizes, sramSizes, ramFormat, sramFormat);
	}

	@Override
	public void updateRAMdefinitions(final List<SourceLine> sb, final Map<List<Symbol>> ramSymbols, final SectionProvider sectionProvider, final HashMap<IntHashSet> ramUsage, final HashMap<IntHashSet> sramUsage, final HashIntMap ramSizes, final HashIntMap sramSizes, final String ramFormat, final String sramFormat) {
		// Old blocks are removed first and the new ones go where they were; when there are none,
		// the index is -1 and nothing is written.
		writeEnums(sb, removeEnums(sb), ramSymbols, ramUsage, sramUsage, ramSizes, sramSizes, ramFormat, sramFormat);
	}

	@Override
	public void writePortDefinitions(final List<SourceLine> sb, final Map<String> portNames, final HashMap<IntHashSet> portUses, final String fmtString) {
		writePortDefines(sb, sb.size(), portNames, portUses, fmtString);
	}

	@Override
	public void updatePortDefinitions(final List<SourceLine> sb, final Map<String> portNames, final HashMap<IntHashSet> portUses, final String fmtString) {
		// Same rule as for RAM: old defines are removed first and the new ones go where they were.
		writePortDefines(sb, removePortDefines(sb), portNames, portUses, fmtString);
	}

	/**
	 * @param slot the CPU slot (16 KiB window) the bank is mapped to
	 */
	@Override
	public void writeStartOfBank(final List<SourceLine> sb, final int bank, final int slot) {
		// Keeps one empty line before .BANK without doubling it; the list must not be empty here.
		if (sb.get(sb.size() - 1) != SourceLine.EMPTY_LINE)
			sb.add(SourceLine.EMPTY_LINE);
		sb.add(new SourceLine(".BANK " + bank + " SLOT " + slot));
		// Every bank starts at offset 0 of its slot.
		sb.add(new SourceLine(".ORG $0000"));
		sb.add(SourceLine.EMPTY_LINE);
	}

	@Override
	public void writeSection(final List<SourceLine> sb, final Section section) {
		// WLA DX sections are not taken from a section provider
	}

	@Override
	public char getChildLabelChar() {
		return '@';
	}

	@Override
	public String getHighByte(final String label) {
		return ">" + label;
	}

	@Override
	public String getLowByte(final String label) {
		return "<" + label;
	}

	@Override
	public String getDataPrefix(final int chunkSize) {
		// For example, 1 gives .db, 2 gives .dw and 8 gives .dsb.
		return chunkSize > 4 ? ".dsb" : chunkSize == 2 ? ".dw" : ".db";
	}

	@Override
	public boolean requiresDataCommas() {
		return true;
	}

	@Override
	public boolean requiresSquareBrackets() {
		return false;
	}

	@Override
	public boolean supportsAnonymousLabels() {
		return true;
	}

	@Override
	public String getIncBinLine(final String binFileName) {
		return binFileName != null ? ".INCBIN \"" + binFileName + "\"" : ".INCBIN ...";
	}

	/** The first and last address of the work RAM whose uses get a label */
	protected int getRAMstart() {
		return 0xC000;
	}

	protected int getRAMend() {
		return 0xFFFF;
	}

	/** Cartridge RAM: banks of getSRAMsize() bytes mapped at getSRAMstart() */
	protected int getNumSRAMbanks() {
		return 2;
	}

	protected int getSRAMsize() {
		return 0x4000;
	}

	protected int getSRAMstart() {
		return 0x8000;
	}

	/**
	 * Writes one .ENUM block for each run of used (or named) RAM addresses and for each run of
	 * used cartridge RAM, followed by an empty line.
	 */
	private void writeEnums(final List<SourceLine> sb, final int insertIndex, final Map<List<Symbol>> ramSymbols, final HashMap<IntHashSet> ramUsage, final HashMap<IntHashSet> sramUsage, final HashIntMap ramSizes, final HashIntMap sramSizes, final String ramFormat, final String sramFormat) {
		// -1 means the old blocks were not found; nothing is written then.
		if (insertIndex < 0)
			return;
		final BitSet ramUsed = ramUsage.keyBitSet();
		final BitSet sramUsed = sramUsage.keyBitSet();
		final BitSet ramSymbolKeys = Symbols.getRamSymbolKeys(ramSymbols);
		final List<SourceLine> list = new ArrayList<>();
		boolean open = false;
		for (int addr = getRAMstart(); addr <= getRAMend(); addr++) {
			// findRAMSymbol is called only where the key bitset shows a symbol.
			final Symbol symbol = ramSymbolKeys.get(addr) ? Symbols.findRAMSymbol(addr, ramSymbols) : null;
			// An address with no label, or neither used nor named, closes the open block and is
			// skipped.
			if (!isRAMlabel(addr) || !ramUsed.get(addr) && symbol == null) {
				open = closeEnum(list, open);
				continue;
			}
			if (!open)
				open = openEnum(list, addr);
			// Distance to the next used or named address, capped at the RAM end; & 0x7FFFFFFF
			// turns nextSetBit's -1 into Integer.MAX_VALUE. E.g. uses at $C000 and $C004 give 4.
			int size = Math.min(Math.min(ramUsed.nextSetBit(addr + 1) & 0x7FFFFFFF, ramSymbolKeys.nextSetBit(addr + 1) & 0x7FFFFFFF), getRAMend() + 1) - addr;
			if (size > 1) {
				final int knownSize = ramSizes.get(addr);
				// Without a known size the entry stays 1 byte; a known size is cut at the next
				// entry, e.g. 8 with the next at +4 gives 4.
				size = knownSize != Integer.MIN_VALUE ? Math.min(size, knownSize) : 1;
			}
			final String label = symbol != null ? symbol.getLabel() : String.format(ramFormat, addr);
			list.add(new SourceLine(label + getSizeString(size) + (symbol != null && symbol.getComment() != null ? "\t" + symbol.getComment() : "")));
			// Skips the bytes the entry covers; the loop adds the last 1.
			addr += size - 1;
		}
		open = closeEnum(list, open);
		final int sramBankSize = getSRAMsize();
		for (int bank = 0; bank < getNumSRAMbanks(); bank++) {
			for (int offset = 0; offset < sramBankSize; offset++) {
				// Keys are bank * size + offset, e.g. bank 1, offset $10 with 16 KiB banks is
				// $4010.
				final int key = bank * sramBankSize + offset;
				if (!sramUsed.get(key)) {
					open = closeEnum(list, open);
					continue;
				}
				if (!open)
					open = openEnum(list, getSRAMstart() + offset);
				// Capped at the bank end so an entry never spans two banks.
				int size = Math.min(sramUsed.nextSetBit(key + 1) & 0x7FFFFFFF, (bank + 1) * sramBankSize) - key;
				if (size > 1) {
					final int knownSize = sramSizes.get(key);
					size = knownSize != Integer.MIN_VALUE ? Math.min(size, knownSize) : 1;
				}
				list.add(new SourceLine(String.format(sramFormat, key) + getSizeString(size)));
				offset += size - 1;
			}
			// Closed after each bank so no block runs across banks.
			open = closeEnum(list, open);
		}
		// removeEnums takes this empty line as part of the blocks.
		list.add(SourceLine.EMPTY_LINE);
		sb.addAll(insertIndex, list);
	}

	/** @return whether uses of the address are defined as RAM labels */
	protected boolean isRAMlabel(final int address) {
		return true;
	}

	private static boolean openEnum(final List<SourceLine> list, final int address) {
		list.add(SourceLine.EMPTY_LINE);
		// removeEnums takes this empty line as the start of the blocks.
		list.add(new SourceLine(".enum $" + Integer.toHexString(address).toUpperCase() + " export"));
		return true;
	}

	private static boolean closeEnum(final List<SourceLine> list, final boolean open) {
		if (open)
			list.add(new SourceLine(".ende"));
		return false;
	}

	private static String getSizeString(final int size) {
		// For example, 1 gives db, 2 gives dw and 5 gives dsb 5.
		return size == 1 ? " db" : size == 2 ? " dw" : " dsb " + size;
	}

	/**
	 * Removes the .ENUM blocks that writeEnums wrote: from the empty line before the first .ENUM
	 * up to the empty line after the last .ENDE.
	 * 
	 * @return the index they started at, or -1 when there are none
	 */
	private static int removeEnums(final List<SourceLine> sb) {
		for (int i = Z80Disassembler.findBeginningOfDisassembly(sb); i < sb.size(); i++) {
			final SourceLine line = sb.get(i);
			// Only lines before the first line with an address are searched.
			if (line.getAddress() >= 0)
				break;
			if (line.toString().startsWith(".enum")) {
				// Takes along the empty line that openEnum wrote.
				final int start = sb.get(i - 1) == SourceLine.EMPTY_LINE ? i - 1 : i;
				int end = i;
				while (end < sb.size() && !sb.get(end).toString().equals(".ende"))
					end++;
				// further blocks follow after one empty line
				while (end + 2 < sb.size() && sb.get(end + 1) == SourceLine.EMPTY_LINE && sb.get(end + 2).toString().startsWith(".enum")) {
					end += 2;
					while (end < sb.size() && !sb.get(end).toString().equals(".ende"))
						end++;
				}
				// Past the .ende line itself.
				end++;
				// Takes along the empty line that writeEnums adds at the end.
				if (end < sb.size() && sb.get(end) == SourceLine.EMPTY_LINE)
					end++;
				// Math.min keeps the range inside the list when no .ende follows.
				sb.subList(start, Math.min(end, sb.size())).clear();
				return start;
			}
		}
		return -1;
	}

	/**
	 * Writes the ports as .DEFINEs: ports that are written or have one name first, then the
	 * ports that are only read under their input names (stored under the negated port number).
	 */
	private static void writePortDefines(final List<SourceLine> sb, final int insertIndex, final Map<String> portNames, final HashMap<IntHashSet> portUses, final String fmtString) {
		if (insertIndex < 0)
			return;
		final List<SourceLine> list = new ArrayList<>();
		final TreeSet<Integer> ports = new TreeSet<>();
		final IntHashSet inputs = new IntHashSet(), outputs = new IntHashSet();
		for (final Map.Entry<IntHashSet> entry : portUses.entrySet()) {
			final int port = entry.getKey();
			ports.add(port);
			boolean input = false, output = false;
			// The same name for reading and writing, or none for both, gives one define, counted
			// as output.
			if (Objects.equals(portNames.get(port), portNames.get(-port))) {
				output = true;
			} else {
				for (final int addr : entry.getValue().keys()) {
					// Otherwise each use address decides; the loop stops once both kinds are seen.
					if (Z80Disassembler.isPortRead(port, addr))
						input = true;
					else
						output = true;
					if (input && output)
						break;
				}
			}
			if (output)
				outputs.add(port);
			if (input)
				inputs.add(port);
		}
		if (!ports.isEmpty()) {
			list.add(new SourceLine("; Ports"));
			for (final int p : ports) {
				// Ports that are written, or have neither kind of use, get a define under their
				// output name.
				if (outputs.contains(p) || !inputs.contains(p))
					list.add(getPortDefine(portNames.get(p), p, fmtString));
			}
			if (!inputs.isEmpty()) {
				list.add(SourceLine.EMPTY_LINE);
				list.add(new SourceLine("; Input Ports"));
				for (final int p : ports) {
					if (inputs.contains(p))
						list.add(getPortDefine(portNames.get(-p), p, fmtString));
				}
			}
			list.add(SourceLine.EMPTY_LINE);
		}
		sb.addAll(insertIndex, list);
	}

	private static SourceLine getPortDefine(final String name, final int port, final String fmtString) {
		// Masked to one byte for the hex table; the value is appended right after the name.
		return new SourceLine(".DEFINE " + (name != null ? name : String.format(fmtString, port)) + HexStrings.PREFIXED_HEX_STRINGS[port & 0xFF]);
	}

	/**
	 * Removes the port .DEFINEs that writePortDefines wrote.
	 * 
	 * @return the index they started at, or where they belong: after the empty line that precedes
	 *         the first line with an address
	 */
	private static int removePortDefines(final List<SourceLine> sb) {
		for (int i = Z80Disassembler.findBeginningOfDisassembly(sb); i < sb.size(); i++) {
			SourceLine line = sb.get(i);
			if ("; Ports".equals(line.toString())) {
				int end = i + 1;
				// The defines end at the first other line, which is the empty line before "; Input
				// Ports" when that list exists.
				while (end < sb.size() && sb.get(end).toString().startsWith(".DEFINE "))
					end++;
				// The input list, when present, starts right after that empty line.
				if (end + 1 < sb.size() && "; Input Ports".equals(sb.get(end + 1).toString())) {
					end += 2;
					while (end < sb.size() && sb.get(end).toString().startsWith(".DEFINE "))
						end++;
				}
				// end + 1 also removes the empty line after the last define.
				sb.subList(i, Math.min(end + 1, sb.size())).clear();
				return i;
			} else if (line.getAddress() >= 0) {
				// No port list yet: walks back to the empty line before the first addressed line
				// and returns the index after it.
				while (i > 0 && line != SourceLine.EMPTY_LINE)
					line = sb.get(--i);
				return i + 1;
			}
		}
		// -1 when neither a port list nor an addressed line is found; nothing is written then.
		return -1;
	}

	@Override
	public String toString() {
		return "WLA-DX";
	}
}
