/*
 * Tests the assembler source readers by writing small projects into a temporary directory, parsing
 * them, and checking the sections, the parse errors and the bytes each emitting line produces. The
 * shared evaluator resolves only numbers, so a jump to a label comes out with -1 where its
 * displacement would be. The place helper turns a section's lines into "address file:line bytes"
 * strings, starting from the bank-resolved origin and advancing by each line's size. The Sjasm
 * test reads a listing instead of source, and the last test checks which dialect the Game Boy
 * multiplexer picks.
 */
package assembler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import assembler.gb.GBParserMultiplexer;
import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.ParseException;
import assembler.parsers.UnknownIdentifierException;
import assembler.rgbds.RGBDSParser;
import assembler.sjasm.SjasmParser;
import assembler.wladx.WLAParser;

import disassembler.dialects.RgbdsDialect;
import disassembler.dialects.WlaGbDialect;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One small project per assembler, parsed into lines that the disassembler places in the ROM and
 * maps back to their files and lines.
 */
class ParsersTest {
	/** Numbers ($hex or decimal); every name is unknown, as labels are before the ROM is matched. */
	private static final ExpressionEvaluator EVALUATOR = new ExpressionEvaluator() {
		@Override
		public int evaluate(CharSequence expression) throws UnknownIdentifierException {
			// Trimming first keeps surrounding spaces from defeating the prefix and digit checks,
			// so " $10 " gives 16.
			String s = expression.toString().trim();
			if(s.startsWith("$"))
				return Integer.parseInt(s.substring(1), 16);
			if(s.matches("[0-9]+"))
				return Integer.parseInt(s);
			// A quoted operand raises IllegalArgumentException, a different failure from the
			// unknown-name case below.
			if(s.startsWith("\""))
				throw new IllegalArgumentException("not a number: " + s);
			// Any other text, such as a label like Main, is reported as an unknown identifier.
			throw new UnknownIdentifierException(s);
		}
	};

	/**
	 * Lines are joined with newlines and a final newline is added, so the last line is terminated
	 * too; an existing file of the same name is overwritten.
	 */
	private static File write(Path dir, String name, String... lines) throws IOException {
		File file = dir.resolve(name).toFile();
		Files.writeString(file.toPath(), String.join("\n", lines) + "\n");
		return file;
	}

	/**
	 * @return "romAddress file:line bytes" of each line that emits bytes, the section placed at
	 *         its bank and origin
	 */
	private static List<String> place(Z80ParseResult result, Section section) {
		List<String> placed = new ArrayList<String>();
		// For ROM0 with origin $0150 this gives 0x150; in the WLA test, bank 2 with banks of $4000
		// and origin $10 gives 0x8010.
		int address = result.getROMBankMap().resolveAddress(section.getBank(), section.getOrg());
		// Begin and end are indices into the result's line list, and the end is exclusive.
		for(Z80SourceLine line : result.getLines().subList(section.getBegin(), section.getEnd())) {
			// Lines of size 0 or -1, such as labels, directives and inactive macro bodies, are
			// skipped and do not move the address.
			if(line.getSize() > 0) {
				StringBuilder sb = new StringBuilder(Integer.toHexString(address) + " " + line.getFile().getName() + ":" + line.getLineNumber());
				for(int b : line.getBytes())
					sb.append(' ').append(b);
				placed.add(sb.toString());
				address += line.getSize();
			}
		}
		return placed;
	}

	@Test
	void readsRGBDSProject(@TempDir Path dir) throws IOException {
		write(dir, "macros.inc",
				"COUNT EQU 5",
				"LOAD_B: MACRO",
				"\tld b, \\1",
				"ENDM");
		File main = write(dir, "main.asm",
				"INCLUDE \"macros.inc\"",
				"SECTION \"Main\", ROM0[$0150]",
				"Main:",
				"\tld a, COUNT ; comment",
				"\tLOAD_B 7",
				"\tREPT 2",
				"\tinc a",
				"\tENDR",
				"\tjr Main",
				"\tdb 1, 2",
				"/* a note */ ld c, 1");
		// Bracketed memory operands such as [hl] are rewritten in parenthesised form before the
		// LR35902 assembler sees them.
		Z80Assembler assembler = new LR35902Assembler(EVALUATOR) {
			@Override
			public Z80Instruction assemble(String s) throws ParseException {
				return super.assemble(s.replace('[', '(').replace(']', ')'));
			}
		};
		Z80ParseResult result = RGBDSParser.readLines(main, assembler, EVALUATOR);
		assertEquals(List.of(), result.getExceptions());
		Section section = result.getSections().get(0);
		assertEquals("Main", section.getName().toString());
		assertEquals(0x150, section.getOrg());
		// the macro body is read where it is defined, inactive, and again where it is called
		List<Z80SourceLine> lines = result.getLines();
		Z80SourceLine body = lines.stream().filter(l -> l.toString().equals("\tld b, \\1")).findFirst().get();
		// Size -1 marks the copy of the macro body read at its definition as inactive.
		assertEquals(-1, body.getSize());
		assertEquals(List.of(
				"150 main.asm:3 62 5",
				"152 macros.inc:2 6 7",
				"154 main.asm:6 60",
				"155 main.asm:6 60",
				// the displacement of a jump to a label is left to the ROM
				"156 main.asm:8 24 -1",
				"158 main.asm:9 1 2",
				"15a main.asm:10 14 1"), place(result, section));
		// The stored text of a line keeps its trailing comment.
		assertEquals("\tld a, COUNT ; comment", lines.get(section.getBegin() + 2).toString());
	}

	@Test
	void readsRGBDSLoopsAndSections(@TempDir Path dir) throws IOException {
		File main = write(dir, "main.asm",
				"SECTION \"Main\", ROM0[$0150]",
				"FOR I, 3",
				"\tdb I",
				"ENDR",
				"PUSHS",
				"SECTION \"Pushed\", ROM0[$0200]",
				"\tnop",
				"\tnop",
				"POPS",
				"\tnop",
				"SECTION \"B\", ROMX, BANK[2]",
				"\tnop");
		Z80Assembler assembler = new LR35902Assembler(EVALUATOR);
		Z80ParseResult result = RGBDSParser.readLines(main, assembler, EVALUATOR);
		assertEquals(List.of(), result.getExceptions());
		List<Section> sections = result.getSections();
		// Pushed comes before Main, which fits sections being recorded as they end: Pushed at
		// POPS, and Main when B begins. Main's size of 4 is the three FOR bytes plus the nop after
		// POPS.
		assertEquals(List.of("Pushed", "Main", "B"), sections.stream().map(s -> s.getName().toString()).toList());
		// a one-line FOR body sees its iterator
		assertEquals(List.of("150 main.asm:2 0", "151 main.asm:2 1", "152 main.asm:2 2"),
				place(result, sections.get(1)).subList(0, 3));
		// the pushed section's bytes do not count for the outer one
		assertEquals(4, sections.get(1).getSize());
		// A ROMX section with a bank but no address gets origin 0 and FREE mode.
		Section banked = sections.get(2);
		assertEquals(2, banked.getBank());
		assertEquals(0, banked.getOrg());
		assertEquals(Section.Mode.FREE, banked.getMode());
		// parsed from text, the last section is closed as well
		Z80ParseResult text = RGBDSParser.readLines("SECTION \"Main\", ROM0[$0150]\n\tnop\n", 4, assembler, EVALUATOR);
		assertEquals(1, text.getSections().size());
		assertEquals(1, text.getSections().get(0).getSize());
	}

	@Test
	void readsWLAProject(@TempDir Path dir) throws IOException {
		write(dir, "macros.inc",
				".MACRO LOADB ARGS value",
				"\tld b, value",
				".ENDM");
		File main = write(dir, "main.asm",
				".ROMBANKSIZE $4000",
				".ROMBANKS 4",
				".DEFINE COUNT 5",
				".DEFINE TITLE \"Hi\"",
				".INCLUDE \"macros.inc\"",
				".BANK 2 SLOT 2",
				".ORG $0010",
				".SECTION \"Code\" FORCE",
				"Start:",
				"\tld a, COUNT",
				"\tLOADB 7",
				"\tjr Start",
				"\t.db 1, 2, 3",
				".IFDEF TITLE",
				"\t.db \"A\\tB\", 4",
				".ENDIF",
				"/* a note */ ld c, 1",
				".ENDS");
		// A plain Z80Assembler is used here, without the bracket rewriting the RGBDS test needs.
		Z80ParseResult result = WLAParser.readLines(main, new Z80Assembler(EVALUATOR), EVALUATOR);
		assertEquals(List.of(), result.getExceptions());
		Section section = result.getSections().get(0);
		assertEquals(Section.Mode.FORCE, section.getMode());
		assertEquals(2, section.getBank());
		assertEquals(0x10, section.getOrg());
		// The escaped string "A\tB" gives 65 9 66, then 4, so that line is four bytes long, from
		// 0x8019 to 0x801d. It is emitted because TITLE is defined above.
		assertEquals(List.of(
				"8010 main.asm:9 62 5",
				"8012 macros.inc:1 6 7",
				"8014 main.asm:11 24 -1",
				"8016 main.asm:12 1 2 3",
				"8019 main.asm:14 65 9 66 4",
				"801d main.asm:16 14 1"), place(result, section));
		// .BANK and .ORG hand their values on to the disassembler in the first byte
		Z80SourceLine bank = result.getLines().stream().filter(l -> l.toString().startsWith(".BANK")).findFirst().get();
		assertEquals(2, bank.getFirstByte());
		// Size 0 keeps the directive out of the placed bytes while its first byte still carries
		// the bank number.
		assertEquals(0, bank.getSize());
	}

	/** A listing line: line number, include depth, page, address, bytes, source from column 40. */
	private static String listed(int lineNumber, String depth, int address, String bytes, String source) {
		// The widths add up to 8+2+1+2+1+4+2+18+2 = 40, so the source text starts at column 40.
		return String.format("%8d%-2s 00:%04X  %-18s  %s", lineNumber, depth, address, bytes, source);
	}

	@Test
	void readsSjasmListing(@TempDir Path dir) throws IOException {
		// The first line names the source file, and a depth of "." marks a line read from an
		// included file.
		File listing = write(dir, "game.lst",
				"game.asm",
				listed(1, "", 0, "", "\tdefpage 0,$4000,$4000"),
				listed(2, "", 0, "", "\tinclude \"bios.asm\""),
				listed(1, ".", 0x4000, "", "CHPUT equ $00A2"),
				listed(3, "", 0x4000, "41 42 10 40", "\tdb \"AB\",$10,$40"),
				listed(4, "", 0x4004, "3E 05", "start:\tld a,5"),
				listed(5, "", 0x4006, "CD A2 00", "\tcall CHPUT ; print"),
				listed(6, "", 0x4009, "18 F9", "\tjr start"),
				listed(7, "", 0x400B, "", "\tds 16"),
				listed(8, "", 0x401B, "", "\t.asc \"HI\""));
		SjasmParser.ParseResult result = SjasmParser.readLines(listing, new Z80Assembler(EVALUATOR), EVALUATOR);
		assertEquals(List.of(), result.getExceptions());
		List<String> placed = new ArrayList<String>();
		for(Z80SourceLine line : result.getLines())
			if(line.getSize() > 0)
				placed.add(Integer.toHexString(line.getAddress()) + " " + line.getFile().getName() + ":" + line.getLineNumber() + " " + line.getSize());
		// reserved space and text are data even with no bytes listed
		assertEquals(List.of("0 game.asm:2 4", "4 game.asm:3 2", "6 game.asm:4 3", "9 game.asm:5 2", "b game.asm:6 16", "1b game.asm:7 2"), placed);
		// the listed bytes are matched against the ROM, the jump's displacement included
		Z80SourceLine jr = result.getLines().stream().filter(l -> l.toString().contains("jr start")).findFirst().get();
		// The listed F9 displacement must match the ROM bytes at offset 0.
		assertTrue(jr.startsWith(new int[] {0x18, 0xF9}, 0));
		assertArrayEquals(new int[] {0x18, 0xF9}, jr.getBytes());
		Z80SourceLine equ = result.getLines().stream().filter(l -> l.toString().contains("CHPUT equ")).findFirst().get();
		assertEquals(0, equ.getSize());
	}

	@Test
	void readsGameBoySourcesWithTheParserTheyAreWrittenFor(@TempDir Path dir) throws IOException {
		Z80Assembler assembler = new LR35902Assembler(EVALUATOR);
		File wla = write(dir, "wla.s",
				"; WLA-GB",
				"Start: .INCLUDE \"none.i\"",
				".BANK 0 SLOT 0",
				"\tldi (hl),a");
		// Each file includes a file that is never written, and the dialect is still chosen from
		// the file's own syntax.
		Z80ParseResult result = GBParserMultiplexer.readLines(wla, assembler, EVALUATOR);
		assertTrue(result.getDialect() instanceof WlaGbDialect);
		File rgbds = write(dir, "rgbds.asm",
				"Start:: INCLUDE \"none.inc\"",
				".loop",
				"\tld [hl+], a");
		assertTrue(GBParserMultiplexer.readLines(rgbds, assembler, EVALUATOR).getDialect() instanceof RgbdsDialect);
	}
}
