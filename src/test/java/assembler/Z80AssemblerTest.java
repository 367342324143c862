/*
 * Tests the Z80 and Game Boy assemblers. Most cases assemble a line, decode its bytes with the
 * matching decoder, and require the decoder to print the same text and yield an equal instruction.
 * The others check exact bytes for alternative spellings, -1 bytes for identifiers the evaluator
 * cannot resolve, and ParseException for lines that are not single instructions.
 */
package assembler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.ParseException;
import assembler.parsers.UnknownIdentifierException;

import org.junit.jupiter.api.Test;

class Z80AssemblerTest {
	/** Numbers ($hex, decimal or 'c', optionally negative) and the label "start" = $0150. */
	private static final ExpressionEvaluator EVALUATOR = new ExpressionEvaluator() {
		@Override
		public int evaluate(CharSequence expression) throws UnknownIdentifierException {
			String s = expression.toString().trim();
			// A leading minus recurses on the rest, so "-$10" gives -16.
			if(s.startsWith("-"))
				return -evaluate(s.substring(1));
			if(s.startsWith("$"))
				return Integer.parseInt(s.substring(1), 16);
			if(s.matches("'.'"))
				return s.charAt(1);
			if(s.matches("[0-9]+"))
				return Integer.parseInt(s);
			if(s.equals("start"))
				return 0x150;
			// Any other name, such as "later", "offset" or "vector" below, throws; the tests then
			// expect -1 for the bytes it would fill.
			throw new UnknownIdentifierException(s);
		}
	};

	/** Assembles each text, decodes its bytes and prints them back. */
	private static void roundTrip(Z80Assembler assembler, boolean gb, String... texts) throws ParseException {
		for(String text : texts) {
			Z80Instruction assembled = assembler.assemble(text);
			Z80Instruction parsed = gb ? LR35902Instruction.parse(assembled.getBytes(), 0) : Z80Instruction.parse(assembled.getBytes(), 0);
			// Each text must be written exactly as the decoder prints it, or the round trip fails.
			assertEquals(text, parsed.toString());
			assertEquals(parsed.getOpCode(), assembled.getOpCode(), text);
			assertEquals(parsed.getPrefix(), assembled.getPrefix(), text);
			assertEquals(parsed, assembled, text);
		}
	}

	@Test
	void roundTripsZ80() throws ParseException {
		Z80Assembler assembler = new Z80Assembler(EVALUATOR);
		roundTrip(assembler, false, "nop", "ex af,af'", "ld bc,$1234", "ld a,($C000)", "jr nz,-2", "djnz 5", "rst $28",
				"out ($BE),a", "jp (hl)", "call m,$0038", "sub $10", "add a,(hl)");
		roundTrip(assembler, false, "rrc e", "bit 3,(hl)", "set 7,a");
		roundTrip(assembler, false, "im 1", "in b,(c)", "ld hl,($1234)", "ld ($C000),sp", "otdr", "ld a,r", "reti");
		roundTrip(assembler, false, "ld (ix-4),$FF", "ld iy,$1234", "add iy,sp", "ld ixl,$01", "jp (ix)", "ex (sp),iy");
		roundTrip(assembler, false, "bit 5,(iy+127)", "rr (ix-1)", "set 2,(ix+3),b");
		// label, comment, case and spacing; the other forms of ALU and index operands
		assertArrayEquals(new int[] {0xDD, 0x7E, 0xFC}, assembler.assemble("loop:  LD A , ( IX + -4 ) ; comment; more").getBytes());
		// The one-operand ALU form implies a, and (iy) gets displacement 0.
		assertArrayEquals(new int[] {0xFD, 0x86, 0x00}, assembler.assemble("add (iy)").getBytes());
		assertArrayEquals(new int[] {0xFE, ';'}, assembler.assemble("cp ';' ; a quoted ';' is no comment").getBytes());
		// The label resolves through EVALUATOR to 0x150, stored low byte first.
		assertArrayEquals(new int[] {0x01, 0x50, 0x01}, assembler.assemble("ld bc,start").getBytes());
	}

	@Test
	void roundTripsGameBoy() throws ParseException {
		Z80Assembler assembler = new LR35902Assembler(EVALUATOR);
		roundTrip(assembler, true, "ld (hl+),a", "ld a,(hl-)", "ldh ($44),a", "ld a,(c)", "add sp,-8", "ld hl,sp+4",
				"ld ($1234),sp", "stop", "reti", "jp hl", "jr c,127", "ld a,($FF44)");
		roundTrip(assembler, true, "swap b", "res 0,(hl)");
		assertTrue(assembler.assemble("ld a,$12") instanceof LR35902Instruction);
		// the other spellings, and ld ($FFxx),a is not shortened
		assertArrayEquals(new int[] {0x2A}, assembler.assemble("ldi a,(hl)").getBytes());
		assertArrayEquals(new int[] {0x32}, assembler.assemble("ld (hld),a").getBytes());
		assertArrayEquals(new int[] {0xE2}, assembler.assemble("ldh ($ff00+c),a").getBytes());
		// ldh takes the full $FF44 address and emits only its low byte, but plain ld keeps the
		// three-byte form.
		assertArrayEquals(new int[] {0xF0, 0x44}, assembler.assemble("ldh a,($FF44)").getBytes());
		assertArrayEquals(new int[] {0xEA, 0x44, 0xFF}, assembler.assemble("ld ($FF44),a").getBytes());
		// Index registers exist only on the Z80, so the Game Boy assembler rejects them.
		assertThrows(ParseException.class, () -> assembler.assemble("ld a,ixh"));
	}

	@Test
	void unknownIdentifierGivesUnknownBytes() throws ParseException {
		Z80Assembler assembler = new Z80Assembler(EVALUATOR);
		Z80Instruction jp = assembler.assemble("jp nz,later");
		assertEquals(0xC2, jp.getOpCode());
		// The opcode is still chosen, and the unknown address bytes are -1.
		assertArrayEquals(new int[] {0xC2, -1, -1}, jp.getBytes());
		assertArrayEquals(new int[] {0xDD, 0x36, -1, 0x05}, assembler.assemble("ld (ix+offset),5").getBytes());
		assertEquals(0xC7, assembler.assemble("rst vector").getOpCode());
		Z80Instruction jr = assembler.assemble("jr later");
		// An unresolved jr target still yields a two-byte relative instruction.
		assertTrue(jr.isRelative());
		assertEquals(2, jr.getSize());
	}

	@Test
	void directivesAndOtherTextAreNoInstructions() {
		Z80Assembler assembler = new Z80Assembler(EVALUATOR);
		// A directive, a label without a colon before an instruction, a bare label, the Game
		// Boy-only (hl+) and an impossible operand pair all fail.
		for(String text : new String[] {".db 1,2", "db $12", "label ld a,1", "label:", "ld a,(hl+)", "ld (hl),(hl)"})
			assertThrows(ParseException.class, () -> assembler.assemble(text), text);
	}
}
