package disassembler.dialects;

import disassembler.Z80Disassembler.SourceLine;

import java.util.List;

/**
 * WLA DX syntax for the Game Boy: two 16 KiB slots, work RAM at $C000-$DFFF, high RAM from $FF80
 * and cartridge RAM in banks of 8 KiB at $A000.
 */
public class WlaGbDialect extends WlaSmsDialect {

	private static AssemblerDialect instance = null;

	protected WlaGbDialect() {
	}

	public static AssemblerDialect getInstance() {
		if (instance == null)
			instance = new WlaGbDialect();
		return instance;
	}

	@Override
	public void writeHeader(final List<SourceLine> sb, final int[] rom, final boolean segaMapper) {
		// Rounded up to whole 16 KiB banks and at least 2, e.g. 20 KiB gives 2 and 48 KiB gives 3.
		final int banks = Math.max(2, (rom.length + 0x3FFF) / 0x4000);
		sb.add(new SourceLine(".MEMORYMAP"));
		sb.add(new SourceLine("SLOTSIZE $4000"));
		sb.add(new SourceLine("SLOT 0 $0000"));
		sb.add(new SourceLine("SLOT 1 $4000"));
		sb.add(new SourceLine("DEFAULTSLOT 1"));
		sb.add(new SourceLine(".ENDME"));
		sb.add(new SourceLine(".ROMBANKMAP"));
		sb.add(new SourceLine("BANKSTOTAL " + banks));
		sb.add(new SourceLine("BANKSIZE $4000"));
		sb.add(new SourceLine("BANKS " + banks));
		sb.add(new SourceLine(".ENDRO"));
	}

	@Override
	protected int getRAMend() {
		// Stops before $FFFF, the interrupt enable register, which is a port.
		return 0xFFFE;
	}

	/** The I/O registers $FF00-$FF7F are ports, not RAM */
	@Override
	protected boolean isRAMlabel(final int address) {
		return address < 0xFE00 || address >= 0xFF80;
	}

	@Override
	protected int getNumSRAMbanks() {
		// Four 8 KiB banks, so cartridge RAM keys run from 0 to $7FFF, as mapSRAMaddress produces
		// them.
		return 4;
	}

	@Override
	protected int getSRAMsize() {
		return 0x2000;
	}

	@Override
	protected int getSRAMstart() {
		return 0xA000;
	}
}
