package disassembler.dialects;

import disassembler.Z80Disassembler.SourceLine;

import java.util.List;

/**
 * Sjasm syntax for the Master System and Game Gear: the pages follow the SEGA mapper's slots and
 * the cartridge RAM has two banks of 16 KiB at $8000.
 */
public class SjasmSmsDialect extends SjasmMsxDialect {

	// SjasmMsxDialect.getInstance() would give the MSX dialect, so this class has its own
	private static AssemblerDialect instance = null;

	protected SjasmSmsDialect() {
	}

	public static AssemblerDialect getInstance() {
		if(instance == null) {
			instance = new SjasmSmsDialect();
		}
		return instance;
	}

	/**
	 * With the SEGA mapper, pages 0 and 1 sit at 0x0000 and 0x4000 and every further page at
	 * 0x8000 (slot 2); without it, the pages follow each other from 0x0000.
	 */
	@Override
	protected void writePageLayout(List<SourceLine> sourceLines, final int[] romData, boolean segaMapper) {
		// Index of the last 16 KiB page, e.g. 48 KiB gives 2; an empty ROM gives 0, as -1/0x4000
		// is 0.
		int lastPage = (romData.length-1)/0x4000;
		sourceLines.add(new SourceLine("; You might need to adjust this page layout to reassemble the disassembly to an equal ROM"));
		// With the mapper only pages 0 and 1 get an address of their own.
		for(int page = 0; page <= lastPage && (page < 2 || !segaMapper); ++page) {
			sourceLines.add(new SourceLine("\tdefpage "+page+", 0x"+Integer.toHexString(page*0x4000)+", 0x4000"));
		}
		// Pages 2 to lastPage all share 0x8000, e.g. "defpage 2..7" for 128 KiB.
		if(segaMapper && lastPage >= 2) {
			sourceLines.add(new SourceLine("\tdefpage 2.."+lastPage+", 0x8000, 0x4000"));
		}
	}

	@Override
	protected int getNumSRAMbanks() {
		return 2;
	}

	@Override
	public String toString() {
		return "Sjasm";
	}
}
