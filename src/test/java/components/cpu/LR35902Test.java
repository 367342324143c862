package components.cpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LR35902Test
{
	/**
	 * Register indices for getRegisterValue.
	 */
	private static final int BC = 0, HL = 2, AF = 3;

	/** RAM below 0xFF00; the I/O registers, HRAM and IE go through the CPU's register file as on the Game Boy */
	private static class Bus implements MemoryMap, PortMap
	{
		final int[] memory = new int[0x10000];
		LR35902 cpu;

		@Override
		public int getMemoryLength()
		{
			return memory.length;
		}

		@Override
		public int readByte(int address, int cycle)
		{
			// Addresses from 0xff00 go to the CPU, so IE at 0xffff and the interrupt flags are
			// held there.
			return address >= 0xff00 ? cpu.readByte(address) : memory[address];
		}

		@Override
		public void writeByte(int address, int value, int cycle)
		{
			if (address >= 0xff00) {
				cpu.writeByte(address, value);
			} else {
				memory[address] = value;
			}
		}

		@Override
		public int readPort(int port, int cycle)
		{
			return 0;
		}

		@Override
		public void writePort(int port, int value, int cycle)
		{
		}
	}

	@Test
	void programWithCallAndInterruptedHalt()
	{
		Bus bus = new Bus();
		LR35902 cpu = new LR35902(false, null, bus, bus, new int[0x100]);
		// Set before the first execute, since reads from 0xff00 up go through it.
		bus.cpu = cpu;
		cpu.reset();
		int[] program = {
			0x31, 0xfe, 0xff,				// LD SP,$FFFE
			0x3e, 0x0f,						// LD A,$0F
			0xc6, 0x01,						// ADD A,1
			0xea, 0x00, 0xc0,				// LD ($C000),A
			0x21, 0x00, 0xc0,				// LD HL,$C000
			0x34,							// INC (HL)
			0x20, 0x10,						// JR NZ,+$10
			0xcd, 0x40, 0x00,				// CALL $0040
			0x3e, 0x10,						// LD A,$10
			0xe0, 0xff,						// LDH ($FF),A
			0xfb,							// EI
			0x76,							// HALT: IE has the joypad interrupt
			0x00
		};
		System.arraycopy(program, 0, bus.memory, 0, program.length);
		bus.memory[0x20] = 0x18;			// JR -$0E
		bus.memory[0x21] = 0xee;
		// 0xee is -18: 0x22 - 0x12 = 0x10, the address after JR NZ.
		int[] subroutine = {0xcb, 0x37, 0xc9};	// SWAP A; RET
		System.arraycopy(subroutine, 0, bus.memory, 0x40, subroutine.length);
		int[] handler = {0x06, 0x42, 0xd9};		// LD B,$42; RETI
		System.arraycopy(handler, 0, bus.memory, 0x60, handler.length);

		// Each entry is {cycles taken, pc after the step}.
		int[][] steps = {
			{12, 0x03}, {8, 0x05}, {8, 0x07}, {16, 0x0a}, {12, 0x0d},
			{12, 0x0e},						// INC (HL) costs its read-modify-write cycles in RAM too
			{12, 0x20},						// JR NZ taken
			{12, 0x10},						// JR taken
			{24, 0x40}, {8, 0x42}, {16, 0x13}, {8, 0x15}, {12, 0x17}, {4, 0x18}
		};
		for (int i = 0; i < steps.length; i++) {
			assertEquals(steps[i][0], cpu.execute(0), "cycles of step " + i);
			assertEquals(steps[i][1], cpu.getPC(), "pc after step " + i);
			if (i == 2) {
				// 0x0f + 1 = 0x10 carries out of bit 3, so A = 0x10 and F = 0x20.
				assertEquals(0x1020, cpu.getRegisterValue(AF));	// H in the Game Boy's flag layout
			} else if (i == 9) {
				// SWAP of 0x10 gives 0x01 with all flags clear.
				assertEquals(0x0100, cpu.getRegisterValue(AF));	// SWAP clears the flags
			}
		}
		// LD stored 0x10 and INC made 0x11, which is not zero, so JR NZ is taken.
		assertEquals(0x11, bus.memory[0xc000]);

		cpu.execute(100);
		assertTrue(cpu.isHalted());
		assertEquals(0x18, cpu.getPC());

		cpu.setInterruptLine(LR35902.INT_JOYPAD, true);
		assertEquals(20, cpu.execute(0));
		assertEquals(0x60, cpu.getPC());
		assertFalse(cpu.isHalted());
		assertFalse(cpu.isInterruptsEnabled());
		// The interrupt pushed the address after HALT, 0x19, below SP 0xfffe.
		assertEquals(0x19, cpu.readByte(0xfffc) | cpu.readByte(0xfffd) << 8);
		assertEquals(8, cpu.execute(0));
		// RETI takes 16 cycles, returns to 0x19 and enables interrupts again.
		assertEquals(16, cpu.execute(0));
		assertEquals(0x19, cpu.getPC());
		assertEquals(0x4200, cpu.getRegisterValue(BC));
		assertEquals(0xc000, cpu.getRegisterValue(HL));
		assertTrue(cpu.isInterruptsEnabled());
	}
}
