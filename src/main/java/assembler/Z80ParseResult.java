package assembler;

import disassembler.dialects.AssemblerDialect;

import java.util.List;

/**
 * What a parser read from an assembler source: its lines, sections, errors and ROM layout.
 */
public interface Z80ParseResult {
	List<Z80SourceLine> getLines();

	List<Section> getSections();

	/**
	 * The exceptions met while reading the source, gathered into a list rather than thrown.
	 */
	List<Exception> getExceptions();

	/** @return the ROM bank layout the source declares, null if none */
	ROMBankMap getROMBankMap();

	/** @return the dialect the source is written in */
	AssemblerDialect getDialect();
}
