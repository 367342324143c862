package components.cpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import msx.MSXZ80Info;

class Z80Test
{
	private static final int BC = 0, DE = 1, HL = 2, AF = 3, IX = 4, IY = 5, SP = 6, PC = 7, R = 12, I = 13;

	/** 64 KB of RAM and 256 ports; port reads return portValue, writes are recorded */
	private static class Bus implements MemoryMap, PortMap
	{
		final int[] memory = new int[0x10000];
		final List<Integer> portWrites = new ArrayList<Integer>();
		int portValue;

		@Override
		public int getMemoryLength()
		{
			return memory.length;
		}

		@Override
		public int readByte(int address, int cycle)
		{
			return memory[address];
		}

		@Override
		public void writeByte(int address, int value, int cycle)
		{
			memory[address] = value;
		}

		@Override
		public int readPort(int port, int cycle)
		{
			return portValue;
		}

		@Override
		public void writePort(int port, int value, int cycle)
		{
			// Port in the high byte, value in the low one: port $BE with value $11 is recorded as
			// 0xbe11.
			portWrites.add(port << 8 | value);
		}
	}

	private Bus bus;
	private Z80 cpu;

	@BeforeEach
	void setUp()
	{
		bus = new Bus();
		cpu = new Z80(bus, bus);
		// Every test starts with SP at $F000 and A and F zero, so a pushed word lands at $EFFE and
		// $EFFF.
		cpu.reset();
		cpu.setRegValue(SP, 0xf000);
		cpu.setRegValue(AF, 0);
	}

	private void load(int address, int... bytes)
	{
		for (int b : bytes) {
			bus.memory[address++] = b;
		}
	}

	/** runs one step and checks its cost and the PC after it */
	private void step(int cycles, int pc)
	{
		// A budget of 0 still runs exactly one instruction or one interrupt acceptance and returns
		// its cycles.
		assertEquals(cycles, cpu.execute(0), "cycles");
		assertEquals(pc, cpu.getPC(), "pc");
	}

	private int flags()
	{
		return cpu.getRegisterValue(AF) & 0xff;
	}

	@Test
	void programWithCallAndInterruptedHalt()
	{
		load(0x0000, 0x31, 0x00, 0xf0,		// LD SP,$F000
				0x3e, 0x7f,					// LD A,$7F
				0xc6, 0x01,					// ADD A,1
				0xf2, 0x00, 0x01,			// JP P,$0100
				0xcd, 0x30, 0x00,			// CALL $0030
				0xed, 0x56,					// IM 1
				0xfb,						// EI
				0x76,						// HALT
				0x00);						// NOP
		load(0x0030, 0x3c, 0xc9);			// INC A; RET
		load(0x0038, 0x06, 0x55, 0xfb, 0xc9);	// LD B,$55; EI; RET

		step(10, 0x03);
		step(7, 0x05);
		step(7, 0x07);
		// $7F + 1 = $80 sets sign, half carry out of bit 3, and overflow because two positives
		// gave a negative: F = $94.
		assertEquals(0x8094, cpu.getRegisterValue(AF));	// S, H, overflow
		step(10, 0x0a);						// S set: not taken
		step(17, 0x30);
		step(4, 0x31);
		// INC A takes $80 to $81 and leaves carry alone, so F holds only S.
		assertEquals(0x8180, cpu.getRegisterValue(AF));	// S, carry kept clear
		step(10, 0x0d);
		step(8, 0x0f);
		cpu.setInterruptLine(1, true);
		step(4, 0x10);						// EI
		// EI takes effect only after the next instruction.
		assertFalse(cpu.isInterruptsEnabled());
		step(4, 0x10);						// HALT still runs after EI
		assertTrue(cpu.isHalted());
		step(13, 0x38);						// accepting the interrupt is a step of its own
		assertFalse(cpu.isHalted());
		assertFalse(cpu.isInterruptsEnabled());
		// The pushed return address is $0011, the byte after HALT, with its low byte at $EFFE.
		assertEquals(0x0011, bus.memory[0xeffe] | bus.memory[0xefff] << 8);
		cpu.setInterruptLine(1, false);
		step(7, 0x3a);
		step(4, 0x3b);
		// RET pops $0011; the EI in the handler has taken effect by now.
		step(10, 0x11);
		assertTrue(cpu.isInterruptsEnabled());
		assertEquals(0x5500, cpu.getRegisterValue(BC));

		// a halted CPU burns its budget on HALT
		load(0x0011, 0x76);
		// A halted CPU keeps running HALT until the cycle budget is spent, possibly past it, with
		// PC left on the HALT.
		assertTrue(cpu.execute(100) >= 100);
		assertEquals(0x11, cpu.getPC());
	}

	@Test
	void branchTimings()
	{
		load(0x0000, 0xaf,					// XOR A: Z
				0x20, 0x10,					// JR NZ
				0x28, 0x01,					// JR Z,+1
				0x00,
				0x06, 0x02,					// LD B,2
				0x10, 0xfe,					// DJNZ -2
				0xc4, 0x00, 0x10,			// CALL NZ,$1000
				0xcc, 0x20, 0x00,			// CALL Z,$0020
				0xc2, 0x00, 0x10,			// JP NZ,$1000
				0xca, 0x00, 0x00);			// JP Z,$0000
		load(0x0020, 0xc0, 0xc8);			// RET NZ; RET Z
		step(4, 0x01);
		// XOR A gives zero: Z and even parity, nothing else.
		assertEquals(0x44, flags());		// Z, P
		step(7, 0x03);
		// A taken JR costs 12 against 7 when not taken; the target is $03 + 2 + 1 = $06.
		step(12, 0x06);
		step(7, 0x08);
		// DJNZ takes B from 2 to 1 and loops to itself for 13, then falls through for 8 once B
		// reaches 0.
		step(13, 0x08);
		step(8, 0x0a);
		step(10, 0x0d);
		// Conditional CALL costs 10 not taken and 17 taken, conditional RET 5 and 11, and JP 10
		// either way.
		step(17, 0x20);
		step(5, 0x21);
		step(11, 0x10);
		step(10, 0x13);
		step(10, 0x00);
	}

	@Test
	void blockInstructions()
	{
		// LDIR
		load(0x4000, 0x01, 0x02, 0x08);
		load(0x0000, 0xed, 0xb0);
		cpu.setRegValue(HL, 0x4000);
		cpu.setRegValue(DE, 0x5000);
		cpu.setRegValue(BC, 3);
		// A repeating LDIR step costs 21 and leaves PC on the instruction; the last one costs 16
		// and moves on.
		step(21, 0x00);
		assertEquals(0x04, flags());		// BC != 0
		step(21, 0x00);
		step(16, 0x02);
		assertEquals(0x01, bus.memory[0x5000]);
		assertEquals(0x08, bus.memory[0x5002]);
		assertEquals(0x4003, cpu.getRegisterValue(HL));
		assertEquals(0x5003, cpu.getRegisterValue(DE));
		assertEquals(0, cpu.getRegisterValue(BC));
		// A is 0 and the last byte $08, so bit 3 of their sum sets X while bit 1, clear, leaves Y
		// off.
		assertEquals(0x08, flags());		// X from A + last byte

		// CPIR stops on a match
		load(0x4000, 0x11, 0x33, 0x44);
		load(0x0002, 0xed, 0xb1);
		cpu.setRegValue(HL, 0x4000);
		cpu.setRegValue(BC, 3);
		cpu.setRegValue(AF, 0x3301);
		// $11 misses at 21 cycles, then $33 matches A and stops with 1 left in BC.
		step(21, 0x02);
		step(16, 0x04);
		assertEquals(0x4002, cpu.getRegisterValue(HL));
		assertEquals(1, cpu.getRegisterValue(BC));
		assertEquals(0x47, flags());		// Z, P/V, N, C kept

		// OTIR sends B bytes to port C
		load(0x0004, 0xed, 0xb3);
		cpu.setRegValue(HL, 0x4000);
		cpu.setRegValue(BC, 0x02be);
		// The port is C ($BE); B counts down from 2, sending $11 and then $33 from HL.
		step(21, 0x04);
		step(16, 0x06);
		assertEquals(List.of(0xbe11, 0xbe33), bus.portWrites);
		assertEquals(0x40, flags() & 0xc2);	// Z, N clear (bit 7 of $33 clear)

		// IND stores port C at HL and counts B down
		load(0x0006, 0xed, 0xaa);
		bus.portValue = 0x80;
		cpu.setRegValue(BC, 0x0110);
		// IND moves HL down: the byte lands at $4002 and HL ends at $4001.
		step(16, 0x08);
		assertEquals(0x80, bus.memory[0x4002]);
		assertEquals(0x4001, cpu.getRegisterValue(HL));
		assertEquals(0x0010, cpu.getRegisterValue(BC));
		assertEquals(0x42, flags());		// Z, N; $80 + $0F gives no carry
	}

	@Test
	void portInputAndOutputThroughC()
	{
		load(0x0000, 0xed, 0x40,			// IN B,(C)
				0xed, 0x79,					// OUT (C),A
				0xed, 0x70,					// IN F,(C)
				0xed, 0x71);				// OUT (C),0
		cpu.setRegValue(BC, 0x0012);
		cpu.setRegValue(AF, 0x5501);
		bus.portValue = 0x80;
		step(12, 0x02);
		assertEquals(0x8012, cpu.getRegisterValue(BC));
		assertEquals(0x5581, cpu.getRegisterValue(AF));	// S, odd parity, C kept
		step(12, 0x04);
		bus.portValue = 0x00;
		// ED 70 sets the flags from the input but writes no register.
		step(12, 0x06);
		assertEquals(0x5545, cpu.getRegisterValue(AF));	// Z, P, registers kept
		assertEquals(0x8012, cpu.getRegisterValue(BC));
		step(12, 0x08);
		// B is $80 by now, yet the recorded port is $12: only C reaches writePort.
		assertEquals(List.of(0x1255, 0x1200), bus.portWrites);
	}

	@Test
	void nmiAndReturnsFromInterrupts()
	{
		load(0x0000, 0xfb, 0x00, 0x00);		// EI; NOP
		load(0x0066, 0xed, 0x45);			// RETN
		load(0x1000, 0xed, 0x4d);			// RETI
		step(4, 0x01);
		cpu.setInterruptLine(2, true);
		step(11, 0x66);						// NMI is taken even right after EI
		assertFalse(cpu.isInterruptsEnabled());
		// RETN returns to $0001, the address pushed when the NMI was taken.
		step(14, 0x01);
		assertTrue(cpu.isInterruptsEnabled());	// RETN restores IFF1 from IFF2
		step(4, 0x02);						// the line held high is one edge only
		cpu.setInterruptLine(2, false);

		// A hand-made stack: RETI pops $1234 from $EFFE, and SP ends at $F000.
		cpu.setRegValue(SP, 0xeffe);
		load(0xeffe, 0x34, 0x12);
		cpu.setRegValue(PC, 0x1000);
		step(14, 0x1234);
		assertEquals(0xf000, cpu.getSP());
	}

	@Test
	void interruptModes()
	{
		load(0x0000, 0xed, 0x5e, 0xfb, 0x00, 0xed, 0x56, 0x00);	// IM 2; EI; NOP; IM 1; NOP
		load(0x80ff, 0x34, 0x12);
		cpu.setRegValue(I, 0x80);
		// The line stays high through the test; each acceptance clears IFF, so the next one waits
		// for another EI.
		cpu.setInterruptLine(1, true);
		step(8, 0x02);
		step(4, 0x03);
		// The NOP after EI runs before the pending interrupt is accepted.
		step(4, 0x04);
		step(19, 0x1234);					// IM 2: vector from (I << 8 | $FF)
		cpu.setRegValue(PC, 0x0004);
		load(0x0007, 0xfb, 0x00);
		step(8, 0x06);
		step(4, 0x07);
		// EI at $07 and the NOP at $08 run before the IM 1 acceptance.
		step(4, 0x08);
		step(4, 0x09);
		step(13, 0x38);						// IM 1: RST 38h
	}

	@Test
	void loadAccumulatorFromIAndR()
	{
		load(0x0000, 0xed, 0x57, 0xfb, 0xed, 0x57, 0xed, 0x5f);	// LD A,I; EI; LD A,I; LD A,R
		cpu.setRegValue(I, 0x80);
		cpu.setRegValue(AF, 0x0001);
		step(9, 0x02);
		assertEquals(0x8081, cpu.getRegisterValue(AF));	// S, P/V = IFF2 off, C kept
		// IFF2 is already set when the instruction right after EI reads it.
		step(4, 0x03);
		step(9, 0x05);
		assertEquals(0x8085, cpu.getRegisterValue(AF));	// P/V = IFF2 on
		cpu.setRegValue(R, 0xfe);
		step(9, 0x07);
		// ED 5F makes two fetches: $7E + 2 in the low 7 bits wraps to $00, bit 7 of $FE stays, and
		// A = $80.
		assertEquals(0x80, cpu.getRegisterValue(AF) >> 8);	// R counts in its low 7 bits, bit 7 stays
	}

	@Test
	void negate()
	{
		load(0x0000, 0xed, 0x44, 0xed, 0x44, 0xed, 0x44);
		cpu.setRegValue(AF, 0x0100);
		step(8, 0x02);
		assertEquals(0xffbb, cpu.getRegisterValue(AF));	// S, Y, H, X, N, C
		cpu.setRegValue(AF, 0x8000);
		// NEG of $80 gives $80 again.
		step(8, 0x04);
		assertEquals(0x8087, cpu.getRegisterValue(AF));	// S, overflow, N, C
		cpu.setRegValue(AF, 0x0000);
		step(8, 0x06);
		assertEquals(0x0042, cpu.getRegisterValue(AF));	// Z, N
	}

	@Test
	void rotateDigits()
	{
		load(0x0000, 0xed, 0x6f, 0xed, 0x67);	// RLD; RRD
		cpu.setRegValue(HL, 0x4000);
		bus.memory[0x4000] = 0x31;
		cpu.setRegValue(AF, 0x7a01);
		// RLD turns memory $31 into $1A and A $7A into $73; $73 has five set bits, so P is clear.
		step(18, 0x02);
		assertEquals(0x1a, bus.memory[0x4000]);
		assertEquals(0x7321, cpu.getRegisterValue(AF));	// odd parity, Y from A, C kept
		bus.memory[0x4000] = 0x20;
		cpu.setRegValue(AF, 0x8400);
		// RRD turns memory $20 into $42 and A $84 into $80.
		step(18, 0x04);
		assertEquals(0x42, bus.memory[0x4000]);
		assertEquals(0x8080, cpu.getRegisterValue(AF));
	}

	@Test
	void sixteenBitArithmeticAndLoads()
	{
		load(0x0000, 0xed, 0x5a,			// ADC HL,DE
				0xed, 0x42,					// SBC HL,BC
				0xed, 0x42,					// SBC HL,BC
				0xed, 0x43, 0x00, 0x40,		// LD ($4000),BC
				0xed, 0x7b, 0x00, 0x40);	// LD SP,($4000)
		cpu.setRegValue(HL, 0x7fff);
		cpu.setRegValue(DE, 0x0000);
		cpu.setRegValue(AF, 0x0001);
		// $7FFF + 0 + carry 1 = $8000; H here is the carry out of bit 11.
		step(15, 0x02);
		assertEquals(0x8000, cpu.getRegisterValue(HL));
		assertEquals(0x94, flags());		// S, H, overflow
		cpu.setRegValue(BC, 0x8000);
		// The ADC cleared carry, so $8000 - $8000 - 0 = 0.
		step(15, 0x04);
		assertEquals(0x0000, cpu.getRegisterValue(HL));
		assertEquals(0x42, flags());		// Z, N
		cpu.setRegValue(BC, 0x0001);
		// 0 - 1 borrows to $FFFF; X and Y come from its high byte.
		step(15, 0x06);
		assertEquals(0xffff, cpu.getRegisterValue(HL));
		assertEquals(0xbb, flags());		// S, Y, H, X, N, C
		step(20, 0x0a);
		assertEquals(0x01, bus.memory[0x4000]);
		step(20, 0x0e);
		assertEquals(0x0001, cpu.getSP());
	}

	@Test
	void indexRegisters()
	{
		load(0x0000, 0xdd, 0x21, 0x00, 0x20,	// LD IX,$2000
				0xdd, 0x36, 0x05, 0x12,		// LD (IX+5),$12
				0xdd, 0x34, 0x05,			// INC (IX+5)
				0xdd, 0x7e, 0x05,			// LD A,(IX+5)
				0xdd, 0x86, 0xff,			// ADD A,(IX-1)
				0xdd, 0x74, 0x00,			// LD (IX+0),H
				0xfd, 0x21, 0xff, 0x10,		// LD IY,$10FF
				0xfd, 0x09,					// ADD IY,BC
				0xfd, 0x45,					// LD B,IYL
				0xfd, 0x24,					// INC IYH
				0xfd, 0xe5,					// PUSH IY
				0xdd, 0xe1,					// POP IX
				0xdd, 0x47);				// LD B,A (no index register)
		bus.memory[0x1fff] = 0x70;
		cpu.setRegValue(HL, 0x9900);
		cpu.setRegValue(BC, 0x0001);
		step(14, 0x04);
		step(19, 0x08);
		step(23, 0x0b);
		assertEquals(0x13, bus.memory[0x2005]);
		step(19, 0x0e);
		// Displacement $FF is -1 and reads $70 from $1FFF: $13 + $70 = $83.
		step(19, 0x11);
		assertEquals(0x8384, cpu.getRegisterValue(AF));	// $13 + $70: S, overflow
		// With the DD prefix, H in LD (IX+d),H is still H: $99 is stored.
		step(19, 0x14);
		assertEquals(0x99, bus.memory[0x2000]);
		step(14, 0x18);
		step(15, 0x1a);
		assertEquals(0x1100, cpu.getRegisterValue(IY));
		// LD B,IYL moves IY's low byte $00 into B; C stays 1.
		step(8, 0x1c);
		assertEquals(0x0001, cpu.getRegisterValue(BC));
		// INC IYH takes $11 to $12, and HL is untouched.
		step(8, 0x1e);
		assertEquals(0x1200, cpu.getRegisterValue(IY));
		assertEquals(0x9900, cpu.getRegisterValue(HL));
		step(15, 0x20);
		step(14, 0x22);
		assertEquals(0x1200, cpu.getRegisterValue(IX));
		// LD B,A after DD costs 4 + 4 and acts as a plain LD B,A: B = $83.
		step(8, 0x24);
		assertEquals(0x8301, cpu.getRegisterValue(BC));
	}

	@Test
	void indexedBitInstructions()
	{
		load(0x0000, 0xdd, 0xcb, 0x02, 0xd8,	// SET 3,(IX+2),B
				0xfd, 0xcb, 0xff, 0x7e,		// BIT 7,(IY-1)
				0xdd, 0xcb, 0x02, 0x06,		// RLC (IX+2)
				0xdd, 0xcb, 0x02, 0x36);	// SLL (IX+2)
		cpu.setRegValue(IX, 0x3000);
		cpu.setRegValue(IY, 0x2801);
		bus.memory[0x3002] = 0x81;
		bus.memory[0x2800] = 0x80;
		cpu.setRegValue(AF, 0x0001);
		// $81 | $08 = $89.
		step(23, 0x04);
		assertEquals(0x89, bus.memory[0x3002]);
		assertEquals(0x8900, cpu.getRegisterValue(BC));	// the result is copied to B
		// $28 has bits 5 and 3 set, giving Y and X; Z is clear because bit 7 of $80 is set.
		step(20, 0x08);
		assertEquals(0xb9, flags());		// S, H, C kept; X/Y from the address' high byte $28
		// RLC $89 moves bit 7 into carry and bit 0, giving $13, which has three set bits.
		step(23, 0x0c);
		assertEquals(0x13, bus.memory[0x3002]);
		assertEquals(0x01, flags());		// carry out, odd parity
		// SLL $13 shifts left and sets bit 0: $27 with carry clear and four set bits.
		step(23, 0x10);
		assertEquals(0x27, bus.memory[0x3002]);
		assertEquals(0x24, flags());		// SLL shifts a 1 in: Y, even parity
	}

	@Test
	void msxWaitStatePerOpcodeFetch()
	{
		// This CPU is not reset; AF is set by hand.
		cpu = new Z80(MSXZ80Info.getInstance_2(), bus, bus);
		cpu.setRegValue(AF, 0);
		load(0x0000, 0x00,					// NOP
				0xdd, 0x21, 0x00, 0x30,		// LD IX,$3000
				0xdd, 0xcb, 0x02, 0xde,		// SET 3,(IX+2)
				0xed, 0xb0,					// LDIR
				0x20, 0xfe);				// JR NZ,-2
		cpu.setRegValue(BC, 2);
		// Each opcode fetch adds one cycle: NOP 4 + 1, LD IX,nn 14 + 2 with the DD prefix.
		step(5, 0x01);
		step(16, 0x05);
		// DD CB d op has two opcode fetches, DD and CB: 23 + 2; the displacement and last byte add
		// none.
		step(25, 0x09);
		assertEquals(0x08, bus.memory[0x3002]);
		// Each LDIR round fetches ED and B0 again: 21 + 2, then 16 + 2.
		step(23, 0x09);
		step(18, 0x0b);
		// A taken JR to itself: 12 + 1.
		step(13, 0x0b);
	}
}
