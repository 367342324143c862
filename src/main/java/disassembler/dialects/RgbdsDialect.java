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
 * RGBDS syntax: SECTION directives, '.' child labels, HIGH()/LOW() byte operators and no anonymous
 * labels.
 */
public class RgbdsDialect implements AssemblerDialect {

	private static AssemblerDialect INSTANCE = null;

	private RgbdsDialect() {}

	/**
	 * Lazy singleton without synchronization; concurrent first calls may build separate instances,
	 * which hold no state.
	 */
	public static AssemblerDialect getInstance() {
		if (RgbdsDialect.INSTANCE == null)
			RgbdsDialect.INSTANCE = new RgbdsDialect();
		return INSTANCE;
	}

	@Override
	public void writeHeader(final List<SourceLine> sb, final int[] rom, final boolean useTables) {
		sb.add(new SourceLine("; If you want to reassemble this disassembly make sure to disable RGBDS optimizations."));
		sb.add(new SourceLine("; To disable them use the -h and -L commandline flags when invoking rgbasm."));
	}

	@Override
	public void writeRAMdefinitions(final List<SourceLine> sb, final Map<List<Symbol>> ramSymbols, final SectionProvider sectionProvider, final HashMap<IntHashSet> ramReads, final HashMap<IntHashSet> ramWrites, final HashIntMap wramSizes, final HashIntMap sramSizes, final String wramFormat, final String sramFormat) {
		writeRamSections(sb, ramSymbols, sectionProvider, ramReads, ramWrites, wramSizes, sramSizes, wramFormat, sramFormat);
	}

	@Override
	public void updateRAMdefinitions(final List<SourceLine> sb, final Map<List<Symbol>> ramSymbols, final SectionProvider sectionProvider, final HashMap<IntHashSet> ramReads, final HashMap<IntHashSet> ramWrites, final HashIntMap wramSizes, final HashIntMap sramSizes, final String wramFormat, final String sramFormat) {
		rewriteRamSections(sb, ramSymbols, sectionProvider, ramReads, ramWrites, wramSizes, sramSizes, wramFormat, sramFormat);
	}

	@Override
	public void writePortDefinitions(final List<SourceLine> sb, final Map<String> portNames, final HashMap<IntHashSet> portUses, final String fmtString) {
		writePortEqus(sb, portNames, portUses, fmtString);
	}

	@Override
	public void updatePortDefinitions(final List<SourceLine> sb, final Map<String> portNames, final HashMap<IntHashSet> portUses, final String fmtString) {
		rewritePortEqus(sb, portNames, portUses, fmtString);
	}

	@Override
	public void writeStartOfBank(final List<SourceLine> sb, final int bank, final int pc) {
		// Bank 0 goes to ROM0; other banks become ROMX with an explicit BANK, e.g. bank 0x1f gives
		// SECTION "rom1f", ROMX, BANK[$1f].
		sb.add(new SourceLine(new StringBuilder("SECTION \"rom").append(Integer.toHexString(bank)).append("\", ").append(bank == 0 ? "ROM0" : new StringBuilder("ROMX, BANK[$").append(Integer.toHexString(bank)).append("]").toString()).toString()));
	}

	@Override
	public void writeSection(final List<SourceLine> sb, final Section section) {
		sb.add(new SourceLine(section.toString()));
	}

	@Override
	public char getChildLabelChar() {
		return '.';
	}

	@Override
	public String getDataPrefix(final int chunkSize) {
		// Sizes above 4 use ds, exactly 2 uses dw, and 1, 3 and 4 fall back to db.
		return chunkSize > 4 ? "ds" : chunkSize == 2 ? "dw" : "db";
	}

	@Override
	public String getHighByte(final String sym) {
		return new StringBuilder("HIGH(").append(sym).append(")").toString();
	}

	@Override
	public String getLowByte(final String sym) {
		return new StringBuilder("LOW(").append(sym).append(")").toString();
	}

	@Override
	public boolean requiresDataCommas() {
		return true;
	}

	@Override
	public boolean requiresSquareBrackets() {
		return true;
	}

	@Override
	public boolean supportsAnonymousLabels() {
		return false;
	}

	@Override
	public String getIncBinLine(final String incBinFileName) {
		// Without a file name a placeholder line is written that still has to be filled in.
		return incBinFileName != null ? new StringBuilder("INCBIN \"").append(incBinFileName).append("\"").toString() : "INCBIN ...";
	}

	/**
	 * Writes the RAM sections: a SECTION directive for each block of used
	 * WRAM/HRAM and SRAM addresses, followed by a labelled db, dw or ds
	 * directive for each entry.
	 *
	 * @param sb
	 *            The list to write to.
	 */
	private void writeRamSections(final List<SourceLine> sb, final Map<List<Symbol>> ramSymbols, final SectionProvider sectionProvider, final HashMap<IntHashSet> ramReads, final HashMap<IntHashSet> ramWrites, final HashIntMap wramSizes, final HashIntMap sramSizes, final String wramFormat, final String sramFormat) {
		// Appends after everything already in the list.
		writeRamSections(sb, sb.size(), ramSymbols, sectionProvider, ramReads, ramWrites, wramSizes, sramSizes, wramFormat, sramFormat);
	}

	private void writeRamSections(final List<SourceLine> sb, final int insertIndex, final Map<List<Symbol>> ramSymbols, final SectionProvider sectionProvider, final HashMap<IntHashSet> ramReads, final HashMap<IntHashSet> ramWrites, final HashIntMap wramSizes, final HashIntMap sramSizes, final String wramFormat, final String sramFormat) {
		// A negative index means no insertion point was found, so nothing is written.
		if (insertIndex < 0) {
			return;
		}
		// WRAM usage comes from the keys of ramReads and SRAM usage from the keys of ramWrites.
		final BitSet wramUsed = ramReads.keyBitSet();
		final BitSet sramUsed = ramWrites.keyBitSet();
		final BitSet wramSymbolsBits = Symbols.getRamSymbolKeys(ramSymbols);
		final List<SourceLine> list = new ArrayList<>(2 * (ramReads.size() + ramWrites.size()));

		// Begin writing the RAM labels.

		// Write the labels in the WRAM. (may be in WRAM0 or WRAMX, depending on address).
		boolean newSection = true;
		// Covers $C000-$FFFF; addresses from $E000 to $FF7F get entries but no generated SECTION
		// header.
		for (int addr = 0xC000; addr < 0x10000; addr++) {
			final Symbol sym = wramSymbolsBits.get(addr) ? Symbols.findRAMSymbol(addr, ramSymbols) : null;
			if (!wramUsed.get(addr) && sym == null) {
				// Skip to the next address to check.
				addr = Math.min(wramUsed.nextSetBit(addr) & 0x7FFFFFFF, wramSymbolsBits.nextSetBit(addr) & 0x7FFFFFFF) - 1;

				// The next used address starts a new section.
				newSection = true;
			} else {
				// Write the section header before the entries of a block.
				if (sectionProvider != null) {
					// A provided section header is written at every address it reports, not only
					// at the start of a block.
					final Section wramSection = sectionProvider.getRamSection(addr);
					if (wramSection != null) {
						list.add(SourceLine.EMPTY_LINE);
						list.add(new SourceLine(wramSection.toString()));
					}
				} else if (newSection) {
					list.add(SourceLine.EMPTY_LINE);
					if (addr < 0xD000) {
						list.add(new SourceLine(new StringBuilder("SECTION \"wram_").append(Integer.toHexString(addr)).append("\", WRAM0[").append("$").append(Integer.toHexString(addr).toUpperCase()).append("]").toString()));
					} else if (addr < 0xE000) {
						list.add(new SourceLine(new StringBuilder("SECTION \"wram_").append(Integer.toHexString(addr)).append("\", WRAMX[").append("$").append(Integer.toHexString(addr).toUpperCase()).append("]").toString()));
					} else if (addr >= 0xff80) {
						list.add(new SourceLine(new StringBuilder("SECTION \"hram_").append(Integer.toHexString(addr)).append("\", HRAM[").append("$").append(Integer.toHexString(addr).toUpperCase()).append("]").toString()));
					}
					newSection = false;
				}

				// Output a ds/db/dw directive for the address and size.
				int size = Math.min(wramUsed.nextSetBit(addr + 1) & 0x7FFFFFFF, wramSymbolsBits.nextSetBit(addr + 1) & 0x7FFFFFFF) - addr;
				if (size > 1) {
					final int label_size = wramSizes.get(addr);
					// Use the known size, limited by the next used address; without one, assume a single byte.
					size = label_size != Integer.MIN_VALUE ? Math.min(size, label_size) : 1;
				}
				final String sizestr =
						  size == 1 ? ": db"
						: size == 2 ? ": dw"
						: new StringBuilder(": ds $").append(Integer.toHexString(size)).toString();
				if (sym != null) {
					list.add(new SourceLine(new StringBuilder(String.valueOf(sym.getLabel())).append(sizestr).append(sym.getComment() != null ? new StringBuilder("\t").append(sym.getComment()).toString() : "").toString()));
				} else {
					list.add(new SourceLine(new StringBuilder(String.format(wramFormat, addr)).append(sizestr).toString()));
				}
				// Skip the bytes covered by this entry; the loop increment adds the final 1.
				addr += size - 1;
			}
		}

		// Get some constants to simplify the logic below.
		final int sramBankSize = getSRAMsize();
		// Bank size is a power of two, so the mask keeps the offset within a bank.
		final int sramBankMask = sramBankSize - 1;
		for (int bank = 0; bank < getNumSRAMbanks(); bank++) {
			newSection = true;
			for (int offset = 0; offset < sramBankSize; offset++) {
				// Addresses are flat across banks: bank 2, offset $10 gives $4010 with the default
				// $2000 bank size.
				final int addr = (bank * sramBankSize) | (offset & sramBankMask);
				if (sramUsed.get(addr)) {
					if (newSection) {
						list.add(SourceLine.EMPTY_LINE);
						list.add(new SourceLine(new StringBuilder("SECTION \"sram_")
								.append(Integer.toHexString(getSRAMstart() + addr))
								.append("\", SRAM[")
								.append("$").append(Integer.toHexString(getSRAMstart() + offset).toUpperCase())
								.append(bank > 0 ? new StringBuilder("], BANK[").append(bank).append("]").toString() : "]").toString()));
						newSection = false;
					}
					int size = (sramUsed.nextSetBit(addr + 1) & 0x7FFFFFFF) - addr;
					if (size > 1) {
						final int label_size = sramSizes.get(addr);
						// Use the known size, limited by the next used address; without one, assume a single byte.
						size = label_size != Integer.MIN_VALUE ? Math.min(size, label_size) : 1;
					}
					final String sizestr =
							  size == 1 ? ": db"
							: size == 2 ? ": dw"
							: new StringBuilder(": ds $").append(Integer.toHexString(size)).toString();
					list.add(new SourceLine(new StringBuilder(String.format(sramFormat, addr)).append(sizestr).toString()));
					offset += (size - 1);
				} else {
					// Advance offset to the next area with usage.
					newSection = true;
					// Jumps to the next used flat address; one in a later bank makes offset reach
					// the bank size and end this bank's loop.
					offset = (sramUsed.nextSetBit(addr) & 0x7FFFFFFF) - bank * sramBankSize - 1;
				}
			}
		}

		list.add(SourceLine.EMPTY_LINE);
		// All lines are built first and inserted in one call so the insertion index stays valid.
		sb.addAll(insertIndex, list);
	}

	/**
	 * Overridable SRAM geometry: 4 banks of $2000 bytes mapped at $A000.
	 */
	protected int getNumSRAMbanks() {
		return 4;
	}

	protected int getSRAMsize() {
		return 0x2000;
	}

	protected int getSRAMstart() {
		return 0xA000;
	}

	/**
	 * Removes any RAM-related directives.
	 *
	 * @param list
	 *            the list that to remove from
	 * @return the original index
	 */
	private static int removeRamSections(final List<SourceLine> list) {
		// Start at the beginning disassembly and look for the first RAM SECTION or entry line,
		// which writeRamSections writes after an empty line.
		for (int i = Z80Disassembler.findBeginningOfDisassembly(list); i < list.size() && list.get(i).getAddress() < 0; ++i) {
			if (isRamSection(list.get(i)) || isRamEntry(list.get(i))) {
				final int start = list.get(i - 1) == SourceLine.EMPTY_LINE ? i - 1 : i;
				// Every section and its entries up to the empty line, as long as another RAM
				// section follows that empty line.
				while (i < list.size() && list.get(i) != SourceLine.EMPTY_LINE) {
					++i;
					if (i + 1 < list.size() && list.get(i) == SourceLine.EMPTY_LINE && isRamSection(list.get(i + 1))) {
						++i;
					}
				}
				// The closing empty line is removed as well.
				list.subList(start, Math.min(i + 1, list.size())).clear();
				return start;
			}
		}
		return -1;
	}

	private static boolean isRamEntry(final SourceLine line) {
		return line.toString().matches("[^\\s;]+: (db|dw|ds \\$[0-9a-f]+)(\t.*)?");
	}

	private static boolean isRamSection(final SourceLine line) {
		final String s = line.toString();
		return s.startsWith("SECTION") && (s.contains("WRAM0") || s.contains("WRAMX") || s.contains("HRAM") || s.contains("SRAM"));
	}

	private void rewriteRamSections(final List<SourceLine> sb, final Map<List<Symbol>> ramSymbols, final SectionProvider sectionProvider, final HashMap<IntHashSet> ramReads, final HashMap<IntHashSet> ramWrites, final HashIntMap wramSizes, final HashIntMap sramSizes, final String wramFormat, final String sramFormat) {
		final int firstIndex = removeRamSections(sb);
		// Writes the new sections at the index where the old ones were; -1 from removal writes
		// nothing.
		writeRamSections(sb, firstIndex, ramSymbols, sectionProvider, ramReads, ramWrites, wramSizes, sramSizes, wramFormat, sramFormat);
	}

	private static void writePortEqus(final List<SourceLine> sb, final Map<String> portNames, final HashMap<IntHashSet> portUses, final String fmtString) {
		writePortEqus(sb, sb.size(), portNames, portUses, fmtString);
	}

	private static void writePortEqus(final List<SourceLine> sb, final int insertIndex, final Map<String> portNames, final HashMap<IntHashSet> portUses, final String fmtString) {
		if (insertIndex < 0) {
			return;
		}
		final List<SourceLine> list = new ArrayList<>(portUses.size() + 4);
		final TreeSet<Integer> portDefs = new TreeSet<>();
		final IntHashSet iports = new IntHashSet(), oports = new IntHashSet();
		int port;
		for (final Map.Entry<IntHashSet> entry : portUses.entrySet()) {
			port = entry.getKey();
			portDefs.add(Integer.valueOf(port));
			boolean input = false, output = false;
			// A port whose input and output entries give the same name, including both null, is
			// treated as output only.
			if (Objects.equals(portNames.get(port), portNames.get(-port))) {
				// Input/output ports have the same name etc.
				output = true;
			} else {
				// Input/output ports have different name etc.
				for (final int addr : entry.getValue().keys()) {
					// Each use site decides the direction; the scan stops once both directions are
					// seen.
					if (Z80Disassembler.isPortRead(port, addr)) {
						input = true;
					} else {
						// OUT
						output = true;
					}
					if (input && output) {
						break;
					}
				}
			}
			// Remember the type(s).
			if (output) {
				oports.add(port);
			}
			if (input) {
				iports.add(port);
			}
		}
		// We now have a list of ports with information on whether their direction is input/output
		if (!portDefs.isEmpty()) {
			list.add(new SourceLine("; Ports"));
			String name;
			for (final int p : portDefs) {
				// The plain list holds every port that is output or not known as input.
				if (oports.contains(p) || !iports.contains(p)) {
					// Output ports are output port *and* unspecified port.
					name = portNames.get(p);
					if (name != null) {
						// PREFIXED_HEX_STRINGS is indexed by port, so ports must fit within that
						// table.
						list.add(new SourceLine(new StringBuilder(name).append(" EQU").append(HexStrings.PREFIXED_HEX_STRINGS[p]).toString()));
					} else {
						if (oports.contains(p)) {
							list.add(new SourceLine(new StringBuilder(String.format(fmtString, p)).append(" EQU").append(HexStrings.PREFIXED_HEX_STRINGS[p]).toString()));
						} else {
							list.add(new SourceLine(new StringBuilder(String.format(fmtString, p)).append(" EQU").append(HexStrings.PREFIXED_HEX_STRINGS[p]).toString()));
						}
					}
				}
			}
			if (!iports.isEmpty()) {
				list.add(SourceLine.EMPTY_LINE);
				list.add(new SourceLine("; Input Ports"));
				for (final int p : portDefs) {
					// We know it's used as an input.
					if (iports.contains(p)) {
						// Input port names are stored under the negated port number.
						name = portNames.get(-p);
						if (name != null) {
							list.add(new SourceLine(new StringBuilder(name).append(" EQU").append(HexStrings.PREFIXED_HEX_STRINGS[p]).toString()));
						} else {
							if (oports.contains(p)) {
								list.add(new SourceLine(new StringBuilder(String.format(fmtString, p)).append(" EQU").append(HexStrings.PREFIXED_HEX_STRINGS[p]).toString()));
							} else {
								list.add(new SourceLine(new StringBuilder(String.format(fmtString, p)).append(" EQU").append(HexStrings.PREFIXED_HEX_STRINGS[p]).toString()));
							}
						}
					}
				}
			}
			list.add(SourceLine.EMPTY_LINE);
		}
		sb.addAll(insertIndex, list);
	}

	/**
	 * Removes any port-related directives.
	 *
	 * @param sb
	 *            the list to remove from
	 * @return the original index
	 */
	private static int removePortEqus(final List<SourceLine> sb) {
		// Start at the beginning disassembly and look for the first PORT line.
		for (int i = Z80Disassembler.findBeginningOfDisassembly(sb); i < sb.size(); ++i) {
			SourceLine line = sb.get(i);
			if ("; Ports".equals(line.toString())) {
				final int start = i;
				// Skips the EQU lines after the header; the one after the last is the blank line.
				for (SourceLine line2 = sb.get(++i); line2.toString().contains(" EQU "); line2 = sb.get(++i))
					;
				// The blank line separating the input list is skipped too, and so is the input
				// header.
				if ("; Input Ports".equals(sb.get(i + 1).toString())) {
					++i;
					for (SourceLine line2 = sb.get(++i); line2.toString().contains(" EQU "); line2 = sb.get(++i))
						;
				}
				// Includes the trailing empty line in the removed range.
				++i;
				sb.subList(start, i).clear();
				return start;
			} else if (line.getAddress() >= 0) {
				// With no port block before the first addressed line, walks back to the preceding
				// empty line and inserts after it.
				for (; i > 0 && line != SourceLine.EMPTY_LINE; line = sb.get(--i))
					;
				return i + 1;
			}
		}
		return -1;
	}

	private static void rewritePortEqus(final List<SourceLine> sb, final Map<String> portNames, final HashMap<IntHashSet> portUses, final String fmtString) {
		// The write position is where the old port block was or where one would belong.
		writePortEqus(sb, removePortEqus(sb), portNames, portUses, fmtString);
	}

	@Override
	public String toString() {
		return "RGBDS";
	}

}
