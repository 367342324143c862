package msx;

import components.cpu.Z80Info;

/**
 * Z80 cycles on the MSX, where every M1 cycle (opcode fetch) has one wait state: one for an
 * unprefixed instruction, two for a prefixed one.
 */
public class MSXZ80Info extends Z80Info
{
	private static final MSXZ80Info INSTANCE = new MSXZ80Info();

	public MSXZ80Info()
	{
	}

	public static MSXZ80Info getInstance_2()
	{
		return INSTANCE;
	}

	@Override
	public int getMinCycles(int opcode, int prefix)
	{
		// An unprefixed opcode gets 1 wait, a prefixed one 2. An unprefixed 0xCB gets 0, because
		// the 2 of the CB table covers both fetches.
		int waits = prefix == 0x00 ? 1 : 2;
		// The fetches of a following prefix byte and the opcode after it are counted by the table
		// of the instruction that prefix starts.
		if (prefix == 0x00 || prefix == 0xdd || prefix == 0xfd) {
			if (opcode == 0xcb) {
				waits = 0;
			} else if (opcode == 0xdd || opcode == 0xed || opcode == 0xfd) {
				waits--;
			}
		}
		return super.getMinCycles(opcode, prefix) + waits;
	}
}
