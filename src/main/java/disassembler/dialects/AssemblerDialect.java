/*
 * Declares the syntax hooks a disassembly writer calls to produce assembler-specific text: header
 * lines, RAM and port definition blocks, bank and section starts, and small queries for label,
 * byte-extraction, data and include-binary forms. The output methods add SourceLine entries to the
 * list passed as sb.
 */
package disassembler.dialects;

import disassembler.Section;
import disassembler.SectionProvider;
import disassembler.Symbols.Symbol;
import disassembler.Z80Disassembler.SourceLine;

import java.util.List;

import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

public interface AssemblerDialect {

	public void writeHeader(final List<SourceLine> sb, final int[] rom, final boolean useTables);

	public void writeRAMdefinitions(final List<SourceLine> sb, final Map<List<Symbol>> ramSymbols, final SectionProvider sectionProvider, final HashMap<IntHashSet> ramReads, final HashMap<IntHashSet> ramWrites, final HashIntMap wramSizes, final HashIntMap sramSizes, final String wramFormat, final String sramFormat);

	/**
	 * Takes the same inputs as writeRAMdefinitions; the RGBDS implementation removes the earlier
	 * RAM block and inserts the new one at its old position.
	 */
	public void updateRAMdefinitions(final List<SourceLine> sb, final Map<List<Symbol>> ramSymbols, final SectionProvider sectionProvider, final HashMap<IntHashSet> ramReads, final HashMap<IntHashSet> ramWrites, final HashIntMap wramSizes, final HashIntMap sramSizes, final String wramFormat, final String sramFormat);

	public void writePortDefinitions(final List<SourceLine> sb, final Map<String> portNames, final HashMap<IntHashSet> portUses, final String fmtString);

	public void updatePortDefinitions(final List<SourceLine> sb, final Map<String> portNames, final HashMap<IntHashSet> portUses, final String fmtString);

	public void writeStartOfBank(final List<SourceLine> sb, final int bank, final int pc);

	public void writeSection(final List<SourceLine> sb, final Section section);

	public char getChildLabelChar();

	public abstract String getHighByte(String toString);

	public abstract String getLowByte(String toString);

	/**
	 * Picks the data directive for a chunk size; RGBDS returns dw for 2, ds above 4 and db
	 * otherwise, so 3 or 4 give db.
	 */
	public abstract String getDataPrefix(int chunkSize);

	public abstract boolean requiresDataCommas();

	public abstract boolean requiresSquareBrackets();

	public boolean supportsAnonymousLabels();

	public abstract String getIncBinLine(String binFileName);

}
