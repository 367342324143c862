package disassembler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import assembler.LR35902Assembler;
import assembler.Z80Instruction;
import assembler.parsers.UnknownIdentifierException;
import disassembler.Z80Disassembler.SourceLine;

/**
 * With no system running, the selected dialect (platform.Emulicious) is WLA DX.
 */
class DisassemblerTest {
	@AfterEach
	void cleanUp() {
		Z80Disassembler.cleanUp();
	}

	private static List<SourceLine> disassemble(int[] rom) {
		return Z80Disassembler.analyze(rom, new File("none.cfg"), false, new util.map.HashMap<List<Symbols.Symbol>>(), new util.map.HashMap<String>(), null,
				1024, 8, false, "_LABEL_%X_", "_DATA_%X_", "_RAM_%X_", "_SRAM_%X_", "_PORT_%02X_", true, false, true);
	}

	private static String text(List<SourceLine> lines) {
		StringBuilder sb = new StringBuilder();
		for(SourceLine line : lines)
			sb.append(line).append('\n');
		return sb.toString();
	}

	@Test
	void smsRomGivesLabelsCodeAndJumpTable() {
		int[] rom = new int[0x8000];
		// di; ld sp,$DFF0; call $0040; ld a,($C000); add a,a; ld l,a; ld h,0; ld de,$0050; add hl,de;
		// ld a,(hl); inc hl; ld h,(hl); ld l,a; jp (hl)
		int[] main = {0xF3, 0x31, 0xF0, 0xDF, 0xCD, 0x40, 0x00, 0x3A, 0x00, 0xC0, 0x87, 0x6F, 0x26, 0x00, 0x11, 0x50, 0x00, 0x19, 0x7E, 0x23, 0x66, 0x6F, 0xE9};
		// ld a,1; ld ($C000),a; out ($BF),a; ret
		int[] sub = {0x3E, 0x01, 0x32, 0x00, 0xC0, 0xD3, 0xBF, 0xC9};
		System.arraycopy(main, 0, rom, 0, main.length);
		System.arraycopy(sub, 0, rom, 0x40, sub.length);
		rom[0x50] = 0x60; rom[0x52] = 0x64; // jump table: $0060, $0064
		rom[0x60] = 0x18; rom[0x61] = 0xFE; // jr $
		rom[0x64] = 0x18; rom[0x65] = 0xFE;
		Z80Disassembler.createInstance(false);
		String text = text(disassemble(rom));

		assertTrue(text.contains("_LABEL_0_:\n\tdi\n\tld sp,$DFF0\n\tcall +\n\tld a,(_RAM_C000_)\n"), text);
		assertTrue(text.contains("+:\n\tld a,$01\n\tld (_RAM_C000_),a\n\tout (_PORT_BF_),a\n\tret\n"), text);
		assertTrue(text.contains("; Jump Table from 50 to 53 (2 entries, indexed by _RAM_C000_)\n_DATA_50_:\n.dw _LABEL_60_, _LABEL_64_\n"), text);
		assertTrue(text.contains("\tld de,_DATA_50_\n"), text);
		// the RST 38h entry point runs over NOPs into the subroutine
		assertTrue(text.contains("; Data from 17 to 37 (33 bytes)\n.dsb 33, $00\n\n_LABEL_38_:\n\tnop\n"), text);
		assertTrue(text.contains(".ENUM $C000\n_RAM_C000_ db\n.ENDE\n"), text);
	}

	@Test
	void gameBoyRomReassemblesToTheSameBytes() throws Exception {
		int[] rom = new int[0x8000];
		for(int vector = 0; vector <= 0x60; vector += 8)
			rom[vector] = 0xD9; // reti
		int[] entry = {0x00, 0xC3, 0x50, 0x01};
		System.arraycopy(entry, 0, rom, 0x100, entry.length);
		// di; ld sp,$FFFE; ld a,$91; ldh ($40),a; ldh ($80),a; ldh a,($44); ld ($C000),sp;
		// ld hl,$C100; ld (hl+),a; swap a; ld ($C200),a; call $0170; jr $
		int[] code = {0xF3, 0x31, 0xFE, 0xFF, 0x3E, 0x91, 0xE0, 0x40, 0xE0, 0x80, 0xF0, 0x44, 0x08, 0x00, 0xC0, 0x21, 0x00, 0xC1, 0x22, 0xCB, 0x37, 0xEA, 0x00, 0xC2, 0xCD, 0x70, 0x01, 0x18, 0xFE};
		// ldh a,($80); inc a; ldh ($80),a; reti
		int[] sub = {0xF0, 0x80, 0x3C, 0xE0, 0x80, 0xD9};
		System.arraycopy(code, 0, rom, 0x150, code.length);
		System.arraycopy(sub, 0, rom, 0x170, sub.length);
		LR35902Disassembler.createInstance();
		List<SourceLine> lines = disassemble(rom);
		String text = text(lines);
		assertTrue(text.contains("\tld ($C000),sp\n"), text);
		assertTrue(text.contains("\tldh (_RAM_FF80_),a\n"), text);
		assertTrue(text.contains(".ENUM $FF80\n_RAM_FF80_ db\n.ENDE\n"), text);

		// labels of the listing, then every instruction line assembled back
		final HashMap<String, Integer> labels = new HashMap<>();
		labels.put("_PORT_44_", 0x44);
		labels.put("_PORT_40_", 0x40);
		for(int i = 0; i + 1 < lines.size(); i++) {
			String s = lines.get(i).toString();
			if(s.endsWith(":") && lines.get(i + 1).getAddress() >= 0)
				labels.put(s.substring(0, s.length() - 1), lines.get(i + 1).getAddress());
		}
		LR35902Assembler assembler = new LR35902Assembler(expression -> {
			String e = expression.toString().trim();
			if(labels.containsKey(e))
				return labels.get(e);
			if(e.matches("_RAM_[0-9A-F]+_"))
				return Integer.parseInt(e.substring(5, e.length() - 1), 16);
			if(e.startsWith("$"))
				return Integer.parseInt(e.substring(1), 16);
			if(e.matches("-?[0-9]+"))
				return Integer.parseInt(e);
			throw new UnknownIdentifierException(e);
		});
		List<Integer> checked = new ArrayList<>();
		for(SourceLine line : lines) {
			if(line.getInstruction() == null)
				continue;
			Z80Instruction instruction = assembler.assemble(line.toString().trim());
			int[] expected = new int[line.getSize()];
			System.arraycopy(rom, line.getAddress(), expected, 0, expected.length);
			int[] bytes = instruction.getBytes();
			if(instruction.isRelative())
				bytes[1] = (labels.getOrDefault(line.toString().trim().substring(3), 0) - line.getAddress() - 2) & 0xFF;
			assertArrayEquals(expected, bytes, line.toString());
			if(line.getAddress() >= 0x100)
				checked.add(line.getAddress());
		}
		assertEquals(List.of(0x100, 0x101, 0x150, 0x151, 0x154, 0x156, 0x158, 0x15A, 0x15C, 0x15F, 0x162, 0x163, 0x165, 0x168, 0x16B, 0x170, 0x172, 0x173, 0x175), checked);
	}
}
