/*
 * Checks the decoders against known byte sequences. Each helper parses from offset 0, compares the
 * printed text, and requires the size to equal the number of bytes given, so every call also
 * proves how many bytes the decoder consumes. The tests cover the base, CB, ED and DD/FD tables of
 * the Z80 and the Game Boy table, with their prefix, opcode, argument, displacement and branch
 * properties.
 */
package assembler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class Z80InstructionTest {
	private static Z80Instruction z80(String text, int... bytes) {
		Z80Instruction instruction = Z80Instruction.parse(bytes, 0);
		assertEquals(text, instruction.toString());
		assertEquals(bytes.length, instruction.getSize(), text);
		return instruction;
	}

	private static Z80Instruction gb(String text, int... bytes) {
		Z80Instruction instruction = LR35902Instruction.parse(bytes, 0);
		assertEquals(text, instruction.toString());
		assertEquals(bytes.length, instruction.getSize(), text);
		return instruction;
	}

	@Test
	void decodesBaseTable() {
		Z80Instruction ld = z80("ld hl,$1234", 0x21, 0x34, 0x12);
		assertEquals(0x1234, ld.getArg());
		assertEquals(2, ld.getArgSize());
		assertEquals(0x1234, ld.getDestination(0, 0));
		// relative jump: signed decimal displacement, target in the slot of the bank
		Z80Instruction jr = z80("jr nz,-2", 0x20, 0xFE);
		assertTrue(jr.isJump() && jr.isRelative() && jr.isConditional() && jr.isBranch());
		// nz is condition 0, z is 1 and pe is 5, and djnz reports 8, outside those.
		assertEquals(0, jr.getCondition());
		assertEquals(0x4100, jr.getDestination(0x8100, 1));
		assertEquals(8, z80("djnz 5", 0x10, 0x05).getCondition());
		Z80Instruction rst = z80("rst $38", 0xFF);
		assertTrue(rst.isCall() && !rst.hasArg());
		assertEquals(0x38, rst.getDestination(0, 0));
		Z80Instruction ret = z80("ret pe", 0xE8);
		assertTrue(ret.isRet() && ret.isConditional());
		assertEquals(5, ret.getCondition());
		assertTrue(z80("out ($BE),a", 0xD3, 0xBE).isPortWrite());
		assertFalse(z80("ld a,(hl)", 0x7E).hasDestination());
		// With no destination, getDestination returns -1.
		assertEquals(-1, z80("ld a,(hl)", 0x7E).getDestination(0, 0));
		assertTrue(z80("jp (hl)", 0xE9).isJump());
		// Parsing at offset 1 of a longer array gives an equal instruction, so equality depends on
		// the decoded bytes, not their position.
		assertEquals(z80("ld a,$12", 0x3E, 0x12), Z80Instruction.parse(new int[] {0, 0x3E, 0x12}, 1));
	}

	@Test
	void decodesCBAndEDTables() {
		Z80Instruction bit = z80("bit 7,(hl)", 0xCB, 0x7E);
		assertEquals(0, bit.getPrefix());
		// CB is not a prefix here: getPrefix is 0 and CB forms the high byte of the opcode, as ED
		// does for ldir.
		assertEquals(0xCB7E, bit.getOpCode());
		z80("sll b", 0xCB, 0x30);
		assertEquals(0xEDB0, z80("ldir", 0xED, 0xB0).getOpCode());
		assertTrue(z80("in a,(c)", 0xED, 0x78).isPortRead());
		assertTrue(z80("otir", 0xED, 0xB3).isPortAccess());
		assertTrue(z80("retn", 0xED, 0x45).isRet());
		z80("ld ($1234),de", 0xED, 0x53, 0x34, 0x12);
		z80("im 2", 0xED, 0x5E);
		// invalid opcode: two bytes, printed as data
		Z80Instruction invalid = z80("db $ED, $77", 0xED, 0x77);
		assertFalse(invalid.isValid());
	}

	@Test
	void decodesIndexedTables() {
		Z80Instruction ld = z80("ld (ix-2),$12", 0xDD, 0x36, 0xFE, 0x12);
		assertEquals(0xDD, ld.getPrefix());
		assertEquals(0x36, ld.getOpCode());
		// 0xFE is read as signed, giving -2, and the argument 0x12 follows the displacement.
		assertEquals(-2, ld.getDisplacement());
		assertEquals(0x12, ld.getArg());
		assertTrue(ld.hasDisplacement());
		// An index-register half has no displacement, so 0 is returned.
		assertEquals(0, z80("ld a,iyh", 0xFD, 0x7C).getDisplacement());
		z80("add ix,ix", 0xDD, 0x29);
		z80("ld iy,($C000)", 0xFD, 0x2A, 0x00, 0xC0);
		z80("ld h,(iy+5)", 0xFD, 0x66, 0x05);
		assertTrue(z80("jp (iy)", 0xFD, 0xE9).isJump());
		// a prefix before an instruction without HL is invalid and one byte long
		Z80Instruction prefix = Z80Instruction.parse(new int[] {0xDD, 0x00}, 0);
		assertFalse(prefix.isValid());
		assertEquals("db $DD", prefix.toString());
		// The invalid prefix takes one byte, so decoding can resume at the following byte.
		assertEquals(1, prefix.getSize());
		// DD CB d xx: prefix DD, opcode CBxx, the displacement before the opcode
		Z80Instruction set = z80("set 0,(iy+5)", 0xFD, 0xCB, 0x05, 0xC6);
		assertEquals(0xFD, set.getPrefix());
		assertEquals(0xCBC6, set.getOpCode());
		assertEquals(5, set.getDisplacement());
		// 0x80 is the most negative displacement, -128.
		z80("rlc (ix-128)", 0xDD, 0xCB, 0x80, 0x06);
		z80("res 1,(ix+0),a", 0xDD, 0xCB, 0x00, 0x8F);
	}

	@Test
	void decodesGameBoyTables() {
		Z80Instruction ldh = gb("ldh ($44),a", 0xE0, 0x44);
		assertEquals(1, ldh.getArgSize());
		// ldh addresses memory, so it is not a port access on the Game Boy.
		assertFalse(ldh.isPortAccess());
		// stop takes two bytes yet reports no argument.
		assertFalse(gb("stop", 0x10, 0x00).hasArg());
		gb("ld (hl+),a", 0x22);
		gb("ld a,(hl-)", 0x3A);
		gb("ld ($C000),sp", 0x08, 0x00, 0xC0);
		gb("ld hl,sp-2", 0xF8, 0xFE);
		gb("add sp,5", 0xE8, 0x05);
		gb("ld a,(c)", 0xF2);
		assertTrue(gb("reti", 0xD9).isRet());
		assertEquals(1, gb("jr z,-128", 0x28, 0x80).getCondition());
		// 0xD3 has no Game Boy instruction and decodes as one byte of data.
		assertFalse(gb("db $D3", 0xD3).isValid());
		assertEquals(0xCB37, gb("swap a", 0xCB, 0x37).getOpCode());
		gb("bit 0,b", 0xCB, 0x40);
	}
}
