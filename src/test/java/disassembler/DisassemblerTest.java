package disassembler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import assembler.LR35902Assembler;
import assembler.Z80Assembler;
import assembler.Z80ParseResult;
import assembler.Z80SourceLine;
import assembler.Z80Instruction;
import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.ParseException;
import assembler.parsers.UnknownIdentifierException;
import assembler.rgbds.RGBDSParser;
import assembler.wladx.WLAParser;
import disassembler.Z80Disassembler.SourceLine;
import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.RgbdsDialect;
import disassembler.dialects.SjasmMsxDialect;
import disassembler.dialects.WlaGbDialect;
import disassembler.dialects.WlaSmsDialect;
import util.map.HashIntMap;
import util.set.IntHashSet;

/**
 * A small SMS ROM and a small Game Boy ROM disassembled; with no system running, the selected
 * dialect (platform.Emulicious) is WLA DX for the Z80 and RGBDS for the Game Boy disassembler, and
 * the listing reads back through the WLA or RGBDS parser to the same bytes.
 */
class DisassemblerTest {
	@AfterEach
	void cleanUp() {
		// Each test creates its own disassembler instance (Z80 or LR35902), and the static state
		// is dropped here.
		Z80Disassembler.cleanUp();
	}

	private static List<SourceLine> disassemble(int[] rom) {
		// The name formats give the labels asserted below, e.g. _LABEL_60_, _RAM_C000_ and
		// _PORT_BF_, with the port in two hex digits.
		return Z80Disassembler.analyze(rom, new File("none.cfg"), false, new util.map.HashMap<List<Symbols.Symbol>>(), new util.map.HashMap<String>(), null,
				1024, 8, false, "_LABEL_%X_", "_DATA_%X_", "_RAM_%X_", "_SRAM_%X_", "_PORT_%02X_", true, false, true);
	}

	private static String text(List<SourceLine> lines) {
		StringBuilder sb = new StringBuilder();
		for(SourceLine line : lines)
			sb.append(line).append('\n');
		return sb.toString();
	}

	/**
	 * Parses the listing with the WLA or (Game Boy) RGBDS parser, its labels known, and compares each byte it assembles
	 * with the ROM (relative jumps by their distance).
	 */
	private static void assertReadsBack(List<SourceLine> lines, int[] rom, boolean gameBoy) throws IOException {
		final HashMap<String, Integer> labels = new HashMap<>();
		// A label's address is that of the line after it, so the loop stops one line short of the
		// end. A label followed by a line with a negative address is skipped. The anonymous +: is
		// stored as +, so call + resolves.
		for(int i = 0; i + 1 < lines.size(); i++) {
			String s = lines.get(i).toString();
			if(s.endsWith(":") && lines.get(i + 1).getAddress() >= 0)
				labels.put(s.substring(0, s.length() - 1), lines.get(i + 1).getAddress());
		}
		// Labels are tried first, then $hex, then decimal; any other text throws
		// UnknownIdentifierException.
		ExpressionEvaluator evaluator = expression -> {
			String e = expression.toString().trim();
			if(labels.containsKey(e))
				return labels.get(e);
			if(e.startsWith("$"))
				return Integer.parseInt(e.substring(1), 16);
			if(e.matches("-?[0-9]+"))
				return Integer.parseInt(e);
			throw new UnknownIdentifierException(e);
		};
		Z80ParseResult result = gameBoy ? RGBDSParser.readLines(text(lines), 4, new LR35902Assembler(evaluator) {
			@Override
			public Z80Instruction assemble(String s) throws ParseException {
				// The listing writes memory operands in RGBDS brackets, and the assembler is given
				// parentheses instead.
				return super.assemble(s.replace('[', '(').replace(']', ')'));
			}
		}, evaluator) : WLAParser.readLines(text(lines), 4, new Z80Assembler(evaluator), evaluator);
		assertEquals(List.of(), result.getExceptions());
		int address = 0, bank = 0;
		for(Z80SourceLine line : result.getLines()) {
			String s = line.toString().trim();
			// Tracks where each line lands. .BANK sets the bank for the next .ORG. SECTION
			// "romN... puts the address at N * $4000, with N in hex from index 12, just after
			// SECTION "rom, up to the quote. Only lines with bytes advance the address.
			if(s.startsWith(".BANK"))
				bank = Integer.parseInt(s.split(" ")[1]);
			else if(s.startsWith("SECTION \"rom"))
				address = Integer.parseInt(s.substring(12, s.indexOf('"', 12)), 16) * 0x4000;
			else if(s.startsWith(".ORG"))
				address = result.getROMBankMap().resolveAddress(bank, Integer.parseInt(s.substring(".ORG $".length()), 16));
			else if(line.getSize() > 0) {
				int[] bytes = line.getBytes();
				boolean relative = line.getInstruction() != null && line.getInstruction().isRelative();
				for(int i = 0; i < Math.min(bytes.length, line.getSize()); i++) {
					// Negative bytes are not compared.
					if(bytes[i] < 0)
						continue;
					// For a relative jump the listing's operand is the target's low byte, while
					// the ROM holds a signed distance from the next instruction: jr $ at $0060 is
					// $18 $FE, so $60 + 2 - 2 = $60. Since + binds before &, the whole sum is
					// masked.
					int expected = relative && i == 1 ? address + 2 + (byte)rom[address + 1] & 0xFF : rom[address + i];
					assertEquals(expected, bytes[i], s);
				}
				address += line.getSize();
			}
		}
		// The sizes must add up to the ROM length, so every byte is covered exactly once.
		assertEquals(rom.length, address);
	}

	@Test
	void smsRomGivesLabelsCodeAndJumpTable() throws IOException {
		int[] rom = new int[0x8000];
		// di; ld sp,$DFF0; call $0040; ld a,($C000); add a,a; ld l,a; ld h,0; ld de,$0050; add hl,de;
		// ld a,(hl); inc hl; ld h,(hl); ld l,a; jp (hl)
		int[] main = {0xF3, 0x31, 0xF0, 0xDF, 0xCD, 0x40, 0x00, 0x3A, 0x00, 0xC0, 0x87, 0x6F, 0x26, 0x00, 0x11, 0x50, 0x00, 0x19, 0x7E, 0x23, 0x66, 0x6F, 0xE9};
		// ld a,1; ld ($C000),a; out ($BF),a; ret
		int[] sub = {0x3E, 0x01, 0x32, 0x00, 0xC0, 0xD3, 0xBF, 0xC9};
		// main ends at $0016 and sub runs from $0040, so $0017 to $0037 (33 bytes) is the gap
		// asserted as data before $0038.
		System.arraycopy(main, 0, rom, 0, main.length);
		System.arraycopy(sub, 0, rom, 0x40, sub.length);
		// These are little-endian words with high bytes 0, indexed by the value at $C000 doubled
		// (ld a,($C000) / add a,a).
		rom[0x50] = 0x60; rom[0x52] = 0x64; // jump table: $0060, $0064
		// jr $ jumps to itself, which ends the code paths here.
		rom[0x60] = 0x18; rom[0x61] = 0xFE; // jr $
		rom[0x64] = 0x18; rom[0x65] = 0xFE;
		Z80Disassembler.createInstance(false);
		List<SourceLine> lines = disassemble(rom);
		String text = text(lines);

		assertTrue(text.contains("_LABEL_0_:\n\tdi\n\tld sp,$DFF0\n\tcall +\n\tld a,(_RAM_C000_)\n"), text);
		assertTrue(text.contains("+:\n\tld a,$01\n\tld (_RAM_C000_),a\n\tout (_PORT_BF_),a\n\tret\n"), text);
		assertTrue(text.contains("; Jump Table from 50 to 53 (2 entries, indexed by _RAM_C000_)\n_DATA_50_:\n.dw _LABEL_60_, _LABEL_64_\n"), text);
		assertTrue(text.contains("\tld de,_DATA_50_\n"), text);
		// the RST 38h entry point runs over NOPs into the subroutine
		assertTrue(text.contains("; Data from 17 to 37 (33 bytes)\n.dsb 33, $00\n\n_LABEL_38_:\n\tnop\n"), text);
		assertTrue(text.contains(".enum $C000 export\n_RAM_C000_ db\n.ende\n"), text);
		assertReadsBack(lines, rom, false);
	}

	@Test
	void gameBoyRomReassemblesToTheSameBytes() throws IOException {
		int[] rom = new int[0x8000];
		// reti sits at each of the 13 vectors from $00 to $60.
		for(int vector = 0; vector <= 0x60; vector += 8)
			rom[vector] = 0xD9; // reti
		// nop / jp $0150 at the cartridge entry $0100.
		int[] entry = {0x00, 0xC3, 0x50, 0x01};
		System.arraycopy(entry, 0, rom, 0x100, entry.length);
		// di; ld sp,$FFFE; ld a,$91; ldh ($40),a; ldh ($80),a; ldh a,($44); ld ($C000),sp;
		// ld hl,$C100; ld (hl+),a; swap a; ld ($C200),a; call $0170; jr $
		int[] code = {0xF3, 0x31, 0xFE, 0xFF, 0x3E, 0x91, 0xE0, 0x40, 0xE0, 0x80, 0xF0, 0x44, 0x08, 0x00, 0xC0, 0x21, 0x00, 0xC1, 0x22, 0xCB, 0x37, 0xEA, 0x00, 0xC2, 0xCD, 0x70, 0x01, 0x18, 0xFE};
		// ldh a,($80); inc a; ldh ($80),a; reti
		int[] sub = {0xF0, 0x80, 0x3C, 0xE0, 0x80, 0xD9};
		// code runs from $0150 to $016C, and call $0170 lands on sub.
		System.arraycopy(code, 0, rom, 0x150, code.length);
		System.arraycopy(sub, 0, rom, 0x170, sub.length);
		LR35902Disassembler.createInstance();
		List<SourceLine> lines = disassemble(rom);
		String text = text(lines);

		assertTrue(text.contains("_LABEL_100_:\n\tnop\n\tjp _LABEL_150_\n\n; Cartridge header\n"), text);
		assertTrue(text.contains("\tld [$C000],sp\n\tld hl,_RAM_C100_\n\tld [hl+],a\n\tswap a\n"), text);
		assertTrue(text.contains("\tldh [_RAM_FF80_],a\n\tldh a,[_PORT_44_]\n"), text);
		assertTrue(text.contains("SECTION \"hram_ff80\", HRAM[$FF80]\n_RAM_FF80_: db\n"), text);
		assertReadsBack(lines, rom, true);
	}

	/** The listing of a four-bank Game Boy ROM, loaded back as its source, places every bank. */
	@Test
	void gameBoyListingLoadsBackWithEveryBankInPlace(@TempDir Path dir) throws IOException {
		// Four 16 KB banks, each starting with its own number, so bank 3 reads back as "c000 db
		// $03".
		int[] rom = new int[0x10000];
		rom[0x100] = 0x18; rom[0x101] = 0xFE; // jr $
		for(int bank = 1; bank < 4; bank++)
			rom[bank * 0x4000] = bank;
		LR35902Disassembler.createInstance();
		List<SourceLine> lines = disassemble(rom);
		File asm = dir.resolve("game.gb.asm").toFile();
		Z80Disassembler.writeToFile(rom, lines, asm.getPath(), new util.map.HashMap<List<Symbols.Symbol>>());
		// There are no labels here, only unsigned decimal.
		ExpressionEvaluator evaluator = expression -> {
			String e = expression.toString().trim();
			if(e.startsWith("$"))
				return Integer.parseInt(e.substring(1), 16);
			if(e.matches("[0-9]+"))
				return Integer.parseInt(e);
			throw new UnknownIdentifierException(e);
		};
		String loaded = "";
		for(SourceLine line : Z80Disassembler.readLines(asm, rom, new HashMap<>(), new util.map.HashMap<>(), null, evaluator))
			loaded += Integer.toHexString(line.getAddress()) + " " + line + "\n";
		for(int bank = 1; bank < 4; bank++)
			assertTrue(loaded.contains(Integer.toHexString(bank * 0x4000) + " db $0" + bank + "\n"), loaded);
	}

	/** A TNI-ASM symbol file gives every symbol, the first line's too, at its address within the bank. */
	@Test
	void tniAsmSymbolFileLoadsEverySymbol(@TempDir Path dir) throws IOException {
		File sym = dir.resolve("game.sym").toFile();
		// 4010h and 4020h are looked up as $10 and $20.
		Files.writeString(sym.toPath(), "start: equ 4010h\nloop: equ 4020h\n");
		util.map.Map<List<Symbols.Symbol>> symbols = Symbols.loadSymbols(sym);
		assertEquals(List.of("start"), Symbols.findSymbols(0x10, symbols).stream().map(Symbols.Symbol::getLabel).toList());
		assertEquals(List.of("loop"), Symbols.findSymbols(0x20, symbols).stream().map(Symbols.Symbol::getLabel).toList());
	}

	/** The RAM definitions of every dialect are replaced in place when more RAM is seen. */
	@Test
	void ramDefinitionsAreUpdatedInPlace() {
		for(AssemblerDialect dialect : new AssemblerDialect[] {RgbdsDialect.getInstance(), SjasmMsxDialect.getInstance(), WlaSmsDialect.getInstance(), WlaGbDialect.getInstance()}) {
			util.map.HashMap<IntHashSet> ram = new util.map.HashMap<>(), sram = new util.map.HashMap<>();
			util.map.HashMap<List<Symbols.Symbol>> symbols = new util.map.HashMap<>();
			// The definitions are written and followed by the start of bank 0, so the later C001
			// has to be inserted rather than appended.
			ram.put(0xC000, new IntHashSet());
			ram.put(0xC100, new IntHashSet());
			sram.put(0x10, new IntHashSet());
			List<SourceLine> lines = new java.util.ArrayList<>();
			lines.add(SourceLine.DISASSEMBLY_HEAD_COMMENT);
			dialect.writeRAMdefinitions(lines, symbols, null, ram, sram, new HashIntMap(), new HashIntMap(), "_RAM_%X_", "_SRAM_%X_");
			dialect.writeStartOfBank(lines, 0, 0);
			// Added after writing, so only the update sees it.
			ram.put(0xC001, new IntHashSet());
			List<String> expected = new java.util.ArrayList<>();
			for(SourceLine line : lines)
				expected.add(line.toString());
			// the new entry follows _RAM_C000_
			int c000 = 0;
			while(!expected.get(c000).startsWith("_RAM_C000_"))
				c000++;
			// The new line is the C000 line with its address replaced, placed right after it;
			// every other line, the bank start too, stays as it was.
			expected.add(c000 + 1, expected.get(c000).replace("C000", "C001"));

			dialect.updateRAMdefinitions(lines, symbols, null, ram, sram, new HashIntMap(), new HashIntMap(), "_RAM_%X_", "_SRAM_%X_");
			List<String> updated = new java.util.ArrayList<>();
			for(SourceLine line : lines)
				updated.add(line.toString());
			assertEquals(expected, updated, dialect.toString());
		}
	}
}
