package assembler.gb;

import assembler.AbstractZ80ParseResult;
import assembler.ROMBankMap;
import assembler.Section;
import assembler.Z80Assembler;
import assembler.Z80ParseResult;
import assembler.Z80SourceLine;
import assembler.parsers.ExpressionEvaluator;
import assembler.rgbds.RGBDSParser;
import assembler.wladx.WLAParser;

import disassembler.Z80Disassembler;
import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.WlaGbDialect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

/**
 * Reads Game Boy sources with the parser of the assembler they are written for: RGBDS or WLA-DX
 * (WLA-GB).
 */
public final class GBParserMultiplexer {
	private static final List<String> WLA_DIRECTIVES = Arrays.asList(".BANK", ".ORG", ".ORGA", ".SECTION", ".RAMSECTION",
			".INCLUDE", ".INCBIN", ".MEMORYMAP", ".ROMBANKMAP", ".ROMBANKS", ".ROMBANKSIZE", ".GBHEADER", ".DEFINE",
			".DEF", ".DB", ".DW", ".DS", ".DSB", ".DSW", ".MACRO", ".ENUM", ".STRUCT", ".EMPTYFILL");
	private static final List<String> RGBDS_DIRECTIVES = Arrays.asList("SECTION", "INCLUDE", "INCBIN", "DEF", "MACRO",
			"REPT", "FOR", "EXPORT", "CHARMAP", "DB", "DW", "DS", "DL", "RSRESET", "RSSET");

	private GBParserMultiplexer() {
	}

	/**
	 * Only the WLA-DX result is wrapped, so that it reports the WLA-GB dialect; the RGBDS result
	 * is returned as it is.
	 */
	public static Z80ParseResult readLines(File file, Z80Assembler assembler, ExpressionEvaluator evaluator) throws IOException {
		if(!isWLA(file))
			return RGBDSParser.readLines(file, assembler, evaluator);
		final WLAParser.ParseResult result = WLAParser.readLines(file, assembler, evaluator);
		return new AbstractZ80ParseResult() {
			@Override
			public List<Z80SourceLine> getLines() {
				return result.getLines();
			}

			@Override
			public List<Section> getSections() {
				return result.getSections();
			}

			@Override
			public List<Exception> getExceptions() {
				return result.getExceptions();
			}

			@Override
			public ROMBankMap getROMBankMap() {
				return result.getROMBankMap();
			}

			@Override
			public AssemblerDialect getDialect() {
				// Always WLA-GB for a WLA-DX source, whatever dialect is chosen for the
				// disassembly.
				return WlaGbDialect.getInstance();
			}
		};
	}

	/**
	 * WLA-DX directives start with a dot (.BANK, .SECTION, .INCLUDE, .DB ...), those of RGBDS do
	 * not (SECTION, INCLUDE, DB ...): the first directive in the file decides. A file with none
	 * goes to the parser of the dialect chosen for the disassembly.
	 */
	private static boolean isWLA(File file) throws IOException {
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			for(String line = reader.readLine(); line != null; line = reader.readLine()) {
				// Text after ';' is a comment in both dialects and is cut before looking for a
				// directive.
				int comment = line.indexOf(';');
				String text = (comment >= 0 ? line.substring(0, comment) : line).trim();
				// the directive follows a label that ends with a colon
				int colon = text.indexOf(':');
				// A colon inside a string does not end a label: in 'DB "a:b"' the colon comes
				// after the quote and is kept. colon > 0 also leaves a line starting with ':' as
				// it is.
				int quote = text.indexOf('"');
				if(colon > 0 && (quote < 0 || colon < quote))
					text = text.substring(colon + 1).replaceFirst("^:", "").trim();
				// The directive is the first word, ended by whitespace or a comma, in upper case:
				// ".db 1,2" gives ".DB".
				String directive = text.split("[\\s,]", 2)[0].toUpperCase();
				// The two lists share no entry, since every WLA-DX directive starts with a dot.
				if(WLA_DIRECTIVES.contains(directive))
					return true;
				if(RGBDS_DIRECTIVES.contains(directive))
					return false;
			}
		}
		// Reached when no line holds a known directive, such as an empty file.
		return Z80Disassembler.getDialect() instanceof WlaGbDialect;
	}
}
