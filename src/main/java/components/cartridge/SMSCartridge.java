package components.cartridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import patching.IPS;

import util.io.IOUtilities;

/**
 * Master System / Game Gear cartridge. The mapper is not known from the ROM: it is detected from
 * the first write to one of its registers.
 * <ul>
 * <li>SEGA: 0xFFFC RAM control (bit 3 maps the battery RAM at 0x8000-0xBFFF, bit 2 selects its
 * 16 KB bank), 0xFFFD-0xFFFF the banks of the three 16 KB slots; the first 1 KB stays fixed.</li>
 * <li>Codemasters: writes to 0x0000, 0x4000 and 0x8000 select the banks of the three slots; bit 7
 * of the 0x4000 write maps 8 KB of RAM at 0xA000-0xBFFF.</li>
 * <li>Korean: writes to 0xA000 select the bank of slot 2.</li>
 * <li>DB (Korean 8 KB banks): writes to 0x0000-0x0003 select the 8 KB banks at 0x8000, 0xA000,
 * 0x4000 and 0x6000 (the first write to 0x0000 is taken for Codemasters, so the mapper is known
 * from the writes to 0x0001-0x0003); 0x0000-0x3FFF stays fixed.</li>
 * </ul>
 * Until a mapper is known the cartridge reads like the SEGA mapper after reset. Battery RAM is kept
 * in a .sav file next to the ROM once the game has used it.
 */
public class SMSCartridge extends Cartridge {
	public static final int MAPPER_UNKNOWN = 0;
	public static final int MAPPER_SEGA = 1;
	public static final int MAPPER_CODEMASTERS = 2;
	public static final int MAPPER_KOREAN = 3;
	public static final int MAPPER_DB = 4;

	/** The DB mapper switches banks of 8 KB (1 << 13). */
	private static final int DB_BANK_SHIFT = 13;

	/**
	 * Implemented by the live view of getState and by StateClone.
	 */
	public interface State {
		public State clone();

		public int getMapper();

		/**
		 * The bank registers: the banks of slots 0, 1 and 2 (the DB mapper: its four 8 KB banks for
		 * 0x8000, 0xA000, 0x4000 and 0x6000).
		 */
		public int[] getBanks();

		public boolean isSRAMenabled();

		public int getSRAMbank();

		public int[] getSRAM();

		/** Whether the game has used the battery RAM */
		public boolean isSRAMused();
	}

	private int mapper;
	/**
	 * Four registers because the DB mapper has four 8 KB banks; the other mappers use only the
	 * first three.
	 */
	private final int[] banks = new int[4];
	private boolean sramEnabled;
	private int sramBank;
	/** Two banks of 16 KB; the Codemasters RAM uses the first 8 KB. */
	private final int[] sram = new int[0x8000];
	/**
	 * Once set it stays set; it decides whether the battery RAM is written to the .sav file.
	 */
	private boolean sramUsed;
	private boolean ramDirty;
	private long lastWrite;

	/**
	 * Cache for getBankMask, valid as long as rom is the same array.
	 */
	private int[] maskedRom;
	private int bankMask;

	public SMSCartridge(int[] rom) {
		super(rom);
		init();
	}

	public SMSCartridge(String filename, IPS ips) throws IOException {
		super(filename, ips);
		init();
	}

	private void init() {
		// An existing .sav file means the game used its RAM before, so it is saved again on exit.
		if (readRAMfromFile()) {
			sramUsed = true;
			enableShutdownHook();
		}
		reset();
	}

	/** The detected mapper, MAPPER_UNKNOWN (0) as long as the game has written to none */
	public int getMapper() {
		return mapper;
	}

	/** Also true while the mapper is unknown, as the cartridge then reads like the SEGA mapper. */
	public boolean isSEGAmapper() {
		return mapper == MAPPER_SEGA || mapper == MAPPER_UNKNOWN;
	}

	public boolean isDBMapper() {
		return mapper == MAPPER_DB;
	}

	public int getDBbankShift() {
		return DB_BANK_SHIFT;
	}

	/** Whether the ROM holds the "TMR SEGA" header at 0x7FF0 (or 0x3FF0, 0x1FF0). */
	public boolean hasSEGAbranding() {
		// base goes 0x1FF0, 0x3FF0, 0x7FF0; the next step gives 0xFFF0 and ends the loop.
		for (int base = 0x1ff0; base <= 0x7ff0; base = base << 1 | 0x10) {
			if (hasString(base, "TMR SEGA")) return true;
		}
		return false;
	}

	private boolean hasString(int address, String s) {
		// A ROM shorter than the header's end has no header at this address.
		if (address + s.length() > rom.length) return false;
		for (int i = 0; i < s.length(); i++) {
			if (rom[address + i] != s.charAt(i)) return false;
		}
		return true;
	}

	@Override
	public boolean hasSRAM() {
		return sramUsed;
	}

	@Override
	public int[] getSRAM() {
		return sram;
	}

	@Override
	public void reset() {
		sramEnabled = false;
		sramBank = 0;
		// The mapper survives a reset; only its registers return to their start values.
		if (mapper == MAPPER_DB) {
			// the 8 KB banks 4, 5 at 0x8000 and 0xA000, 2, 3 at 0x4000 and 0x6000: the first 48 KB
			banks[0] = 4;
			banks[1] = 5;
			banks[2] = 2;
			banks[3] = 3;
		} else {
			banks[0] = 0;
			banks[1] = 1;
			banks[2] = 2;
			banks[3] = 0;
		}
	}

	private int getBankMask() {
		// Bank numbers wrap at the next power of two of the number of 16 KB banks; a patch may have
		// replaced the ROM with one of another size.
		if (maskedRom != rom) {
			// Worked example: a 48 KB ROM is 3 banks, 3 * 2 - 1 = 5, highest bit 4, mask 3; 256 KB
			// gives 16 banks, 31, 16, mask 15. The + 0x3fff rounds a partial bank up, and an empty
			// ROM gives mask 0.
			bankMask = Integer.highestOneBit(Math.max(1, (rom.length + 0x3fff) >> 14) * 2 - 1) - 1;
			maskedRom = rom;
		}
		return bankMask;
	}

	@Override
	public int readByte(int addr, int tick) {
		if (isSRAMaddress(addr)) {
			return sram[mapSRAM(addr)];
		}
		if (addr >= 0xc000) {
			return 0xff;
		}
		int index = mapAddress(addr);
		// Offsets past the end of a ROM whose size is not a power of two read 0xFF.
		return index < rom.length ? rom[index] : 0xff;
	}

	private int mapSRAM(int addr) {
		// The 8 KB at 0xA000-0xBFFF map to sram offsets 0-0x1FFF.
		if (mapper == MAPPER_CODEMASTERS) return addr & 0x1fff;
		// Example: bank 1 and address 0x8123 give offset 0x4123.
		return sramBank << 14 | addr & 0x3fff;
	}

	@Override
	public void processWrite(int addr, int value, int tick) {
		if (mapper == MAPPER_UNKNOWN) {
			// Only the first write to a mapper register decides; writes elsewhere leave the mapper
			// unknown.
			mapper = detectMapper(addr);
			// The DB start banks are set before this write loads its own register.
			if (mapper == MAPPER_DB) reset();
		}
		switch (mapper) {
		case MAPPER_SEGA:
			switch (addr) {
			case 0xfffc:
				setSRAMenabled((value & 8) != 0);
				// Bit 2 picks the 16 KB RAM bank, 0 or 1.
				sramBank = value >> 2 & 1;
				return;
			case 0xfffd:
				banks[0] = value;
				return;
			case 0xfffe:
				banks[1] = value;
				return;
			case 0xffff:
				banks[2] = value;
				return;
			}
			// A write that hits no register falls through to the RAM write below.
			break;
		case MAPPER_CODEMASTERS:
			switch (addr) {
			case 0x0000:
				banks[0] = value;
				return;
			case 0x4000:
				// Bit 7 enables the RAM and is not part of the bank number.
				banks[1] = value & 0x7f;
				setSRAMenabled((value & 0x80) != 0);
				return;
			case 0x8000:
				banks[2] = value;
				return;
			}
			break;
		case MAPPER_KOREAN:
			if (addr == 0xa000) {
				banks[2] = value;
				return;
			}
			break;
		case MAPPER_DB:
			// The addresses 0-3 index banks directly.
			if (addr < 4) {
				banks[addr] = value;
				return;
			}
			break;
		}
		if (isSRAMaddress(addr)) {
			sram[mapSRAM(addr)] = value;
			ramDirty = true;
			// Saved at most once per throttle interval; a skipped write leaves ramDirty set for
			// shutdown.
			if (System.currentTimeMillis() - lastWrite >= WRITE_TO_FILE_THROTTLE) writeRAMtoFile();
		}
	}

	private static int detectMapper(int addr) {
		switch (addr) {
		case 0xfffc:
		case 0xfffd:
		case 0xfffe:
		case 0xffff:
			return MAPPER_SEGA;
		case 0x0000:
		case 0x4000:
		case 0x8000:
			return MAPPER_CODEMASTERS;
		case 0xa000:
			return MAPPER_KOREAN;
		case 0x0001:
		case 0x0002:
		case 0x0003:
			return MAPPER_DB;
		default:
			return MAPPER_UNKNOWN;
		}
	}

	@Override
	public boolean isROMaddress(int addr) {
		return addr >= 0 && addr < 0xc000 && !isSRAMaddress(addr);
	}

	@Override
	public boolean isSRAMaddress(int addr) {
		if (!sramEnabled) return false;
		// The Codemasters RAM covers only the upper 8 KB of slot 2.
		if (mapper == MAPPER_CODEMASTERS) return addr >= 0xa000 && addr < 0xc000;
		return addr >= 0x8000 && addr < 0xc000;
	}

	/** The ROM offset of a CPU address with the current banks (the SRAM offset for SRAM addresses) */
	@Override
	public int mapAddress(int addr) {
		if (isSRAMaddress(addr)) return mapSRAM(addr);
		if (mapper == MAPPER_DB) {
			// With the DB mapper, the first 16 KB are never switched.
			if (addr < 0x4000) return addr;
			// the registers in the order of their slots 0x4000, 0x6000, 0x8000, 0xA000
			int bank = banks[addr >> 13 & 3];
			// The 8 KB mask is the 16 KB mask with one more low bit, e.g. 3 becomes 7.
			return (bank & (getBankMask() << 1 | 1)) << 13 | addr & 0x1fff;
		}
		switch (addr >> 14) {
		case 0:
			// Except with the Codemasters mapper, the first 1 KB stays at ROM offset 0.
			if (addr < 0x400 && mapper != MAPPER_CODEMASTERS) return addr;
			return mapAddress(addr, getBank0());
		case 1:
			return mapAddress(addr, getBank1());
		default:
			return mapAddress(addr, getBank2());
		}
	}

	@Override
	public int mapAddress(int addr, int bank) {
		// Example: bank 5 with mask 3 becomes bank 1, so 0x8010 maps to 0x4010.
		return (bank & getBankMask()) << 14 | addr & 0x3fff;
	}

	/** Writes the battery RAM once more if it has changed since it was last saved. */
	@Override
	protected void shutdown() {
		if (ramDirty) writeRAMtoFile();
	}

	/** Writes the battery RAM to the .sav file: 32 KB, or 8 KB for the Codemasters mapper. */
	protected void writeRAMtoFile() {
		if (ramFilename == null) return;
		final int length = mapper == MAPPER_CODEMASTERS ? 0x2000 : sram.length;
		final byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) sram[i];
		}
		final File file = new File(ramFilename);
		// The save file of a ROM inside a zip file lives in a folder named after the zip file.
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		ramDirty = false;
		lastWrite = System.currentTimeMillis();
	}

	/** Reads the battery RAM from the .sav file; false when there is none. */
	protected boolean readRAMfromFile() {
		if (ramFilename == null || !new File(ramFilename).exists()) return false;
		try (InputStream in = new FileInputStream(ramFilename)) {
			final byte[] data = IOUtilities.toByteArray(in);
			// A shorter file leaves the rest of sram as it is; a longer one is cut at 32 KB.
			for (int i = 0; i < Math.min(sram.length, data.length); i++) {
				sram[i] = data[i] & 0xff;
			}
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	// Debugging -------------------------------------------------------------
	@Override
	public int getBank0() {
		// The DB mapper's slot 0 is fixed and reported as bank 0.
		return mapper == MAPPER_DB ? 0 : banks[0];
	}

	@Override
	public int getBank1() {
		// The 16 KB bank is the 8 KB bank at 0x4000 shifted right, e.g. 8 KB bank 6 is 16 KB bank
		// 3.
		return mapper == MAPPER_DB ? banks[2] >> 1 : banks[1];
	}

	@Override
	public int getBank2() {
		return mapper == MAPPER_DB ? banks[0] >> 1 : banks[2];
	}

	@Override
	public boolean isSRAMenabled() {
		return sramEnabled;
	}

	@Override
	public int getSRAMbank() {
		return sramBank;
	}

	@Override
	public void setBank0(int b) {
		if (mapper != MAPPER_DB) banks[0] = b;
	}

	@Override
	public void setBank1(int b) {
		if (mapper == MAPPER_DB) {
			// A 16 KB bank is the 8 KB pair 2b and 2b + 1, e.g. b = 3 gives 6 and 7.
			banks[2] = b << 1;
			banks[3] = b << 1 | 1;
		} else {
			banks[1] = b;
		}
	}

	@Override
	public void setBank2(int b) {
		if (mapper == MAPPER_DB) {
			banks[0] = b << 1;
			banks[1] = b << 1 | 1;
		} else {
			banks[2] = b;
		}
	}

	@Override
	public void setSRAMenabled(boolean b) {
		sramEnabled = b;
		// The first enable marks the RAM as used and registers the shutdown save, once.
		if (b && !sramUsed) {
			sramUsed = true;
			enableShutdownHook();
		}
	}

	@Override
	public void setSRAMbank(int b) {
		sramBank = b & 1;
	}

	// State -----------------------------------------------------------------
	/** A live view of the cartridge; clone() takes a snapshot. */
	public State getState() {
		return new State() {
			@Override
			public State clone() {
				return new StateClone(this);
			}

			@Override
			public int getMapper() {
				return mapper;
			}

			@Override
			public int[] getBanks() {
				return banks;
			}

			@Override
			public boolean isSRAMenabled() {
				return sramEnabled;
			}

			@Override
			public int getSRAMbank() {
				return sramBank;
			}

			@Override
			public int[] getSRAM() {
				return sram;
			}

			@Override
			public boolean isSRAMused() {
				return sramUsed;
			}
		};
	}

	/**
	 * Restores the mapper and its registers; the battery RAM is taken from the state only when
	 * keepSRAM is false.
	 */
	public void setState(State state, boolean keepSRAM) {
		mapper = state.getMapper();
		// A shorter banks array from the state leaves the remaining registers as they are.
		System.arraycopy(state.getBanks(), 0, banks, 0, Math.min(banks.length, state.getBanks().length));
		// Masked to the two RAM banks.
		sramBank = state.getSRAMbank() & 1;
		sramEnabled = state.isSRAMenabled();
		if (!keepSRAM) {
			System.arraycopy(state.getSRAM(), 0, sram, 0, Math.min(sram.length, state.getSRAM().length));
			if (state.isSRAMused()) {
				sramUsed = true;
				// Set so that the restored RAM is written at shutdown.
				ramDirty = true;
				enableShutdownHook();
			}
		}
	}

	private static class StateClone implements State {
		private final int mapper;
		private final int[] banks;
		private final boolean sramEnabled;
		private final int sramBank;
		private final int[] sram;
		private final boolean sramUsed;

		StateClone(State state) {
			mapper = state.getMapper();
			// The arrays are cloned, so the snapshot no longer follows the live cartridge.
			banks = state.getBanks().clone();
			sramEnabled = state.isSRAMenabled();
			sramBank = state.getSRAMbank();
			sram = state.getSRAM().clone();
			sramUsed = state.isSRAMused();
		}

		@Override
		public State clone() {
			return new StateClone(this);
		}

		@Override
		public int getMapper() {
			return mapper;
		}

		@Override
		public int[] getBanks() {
			return banks;
		}

		@Override
		public boolean isSRAMenabled() {
			return sramEnabled;
		}

		@Override
		public int getSRAMbank() {
			return sramBank;
		}

		@Override
		public int[] getSRAM() {
			return sram;
		}

		@Override
		public boolean isSRAMused() {
			return sramUsed;
		}
	}
}
