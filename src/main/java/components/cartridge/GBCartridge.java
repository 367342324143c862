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
 * Game Boy cartridge: ROM only (optionally with RAM), MBC1, MBC2, MBC3 (with the real time clock)
 * and MBC5, chosen by the cartridge type that getType() reads from the header at 0x147. Battery
 * backed RAM (and the clock) is kept in a .sav file next to the ROM. Reads past the end of the ROM,
 * and header bytes of ROMs shorter than the header (boot ROMs), give 0xFF and 0.
 */
public class GBCartridge extends Cartridge {
	private static final int ROM_ONLY = 0, MBC1 = 1, MBC2 = 2, MBC3 = 3, MBC5 = 5;
	/**
	 * The clock counts one second for every 4194304 (2^22) emulated cycles.
	 */
	private static final int CYCLES_PER_SECOND = 4194304;
	/** SRAM sizes by header byte 0x149 */
	private static final int[] RAM_SIZES = { 0, 0x800, 0x2000, 0x8000, 0x20000, 0x10000 };
	/** Masks of the clock registers S, M, H, DL, DH */
	private static final int[] RTC_MASKS = { 0x3f, 0x3f, 0x1f, 0xff, 0xc1 };

	public interface State {
		public State clone();

		public int[] getSRAM();

		public int getRomBank();

		public int getRamBank();

		public int getBankingMode();

		public boolean isSRAMenabled();

		/** The running clock registers S, M, H, DL, DH */
		public int[] getRTC();

		/** The clock registers as last latched */
		public int[] getLatchedRTC();

		/** Cycles counted towards the next second */
		public int getRTCcycles();

		/** The last value written to the latch register */
		public int getRTClatch();
	}

	private final int mbc;
	private final boolean hasBattery;
	private final boolean hasRTC;
	private final int[] sram;
	private final int[] rtc = new int[5];
	private final int[] latchedRTC = new int[5];
	private int rtcCycles;
	private int rtcLatch;

	/** MBC1: lower 5 bits, MBC2: 4 bits, MBC3: 7 bits, MBC5: 9 bits of the ROM bank */
	private int romBank;
	/** RAM bank; MBC1: the upper two bits of the bank number; MBC3: 8-0xC select a clock register */
	private int ramBank;
	/** MBC1 banking mode */
	private int mode;
	private boolean ramEnabled;

	private int[] maskedRom;
	private int romBankMask;
	private boolean ramDirty;
	private long lastWrite;

	public GBCartridge(int[] rom) {
		super(rom);
		final int type = getType();
		mbc = getMBC(type);
		hasBattery = hasBattery(type);
		// 0x0F and 0x10 are the MBC3 types with a clock.
		hasRTC = type == 0x0f || type == 0x10;
		sram = new int[getSRAMsize(type)];
		init();
	}

	public GBCartridge(String filename, IPS ips) throws IOException {
		super(filename, ips);
		final int type = getType();
		mbc = getMBC(type);
		hasBattery = hasBattery(type);
		hasRTC = type == 0x0f || type == 0x10;
		sram = new int[getSRAMsize(type)];
		init();
	}

	/**
	 * The .sav file is read before reset(); reset() touches neither the RAM nor the clock.
	 */
	private void init() {
		if (hasBattery) {
			readRAMfromFile();
			// The hook is needed only when there is a file to save to.
			if (ramFilename != null)
				enableShutdownHook();
		}
		reset();
	}

	private static int getMBC(int type) {
		switch (type) {
		case 0x01:
		case 0x02:
		case 0x03:
		// 0xFF is handled as MBC1 with RAM and battery.
		case 0xff:
			return MBC1;
		case 0x05:
		case 0x06:
			return MBC2;
		case 0x0f:
		case 0x10:
		case 0x11:
		case 0x12:
		case 0x13:
			return MBC3;
		case 0x19:
		case 0x1a:
		case 0x1b:
		case 0x1c:
		case 0x1d:
		case 0x1e:
			return MBC5;
		default:
			return ROM_ONLY;
		}
	}

	private static boolean hasBattery(int type) {
		switch (type) {
		case 0x03:
		case 0x06:
		case 0x09:
		case 0x0f:
		case 0x10:
		case 0x13:
		case 0x1b:
		case 0x1e:
		case 0xff:
			return true;
		default:
			return false;
		}
	}

	private int getSRAMsize(int type) {
		switch (type) {
		case 0x05:
		case 0x06:
			// MBC2 holds 512 half-bytes inside the controller
			return 0x200;
		case 0x02:
		case 0x03:
		case 0x08:
		case 0x09:
		case 0x10:
		case 0x12:
		case 0x13:
		case 0x1a:
		case 0x1b:
		case 0x1d:
		case 0x1e:
		case 0xff:
			// Unknown values past the table give no RAM, e.g. 2 gives 0x2000 bytes but 6 gives
			// none.
			int size = getHeaderByte(0x149);
			return size < RAM_SIZES.length ? RAM_SIZES[size] : 0;
		default:
			return 0;
		}
	}

	private int getHeaderByte(int address) {
		// Header bytes past the end read as 0, so a very short ROM counts as ROM only with no RAM.
		return address < rom.length ? rom[address] : 0;
	}

	/** The cartridge type from header byte 0x147, which decides the memory bank controller */
	public int getType() {
		return getHeaderByte(0x147);
	}

	/** False only for ROMs that run on the Game Boy Color alone (header byte 0x143 = 0xC0) */
	public boolean isDMGSupported() {
		return getHeaderByte(0x143) != 0xc0;
	}

	@Override
	public boolean hasSRAM() {
		return sram.length > 0;
	}

	@Override
	public int[] getSRAM() {
		return sram;
	}

	/** Leaves the clock running: it is kept by the battery. */
	@Override
	public void reset() {
		// Bank 1 sits at 0x4000 after reset.
		romBank = 1;
		ramBank = 0;
		mode = 0;
		// Without a controller the RAM is always accessible.
		ramEnabled = mbc == ROM_ONLY;
		// Any value other than 0 here means the first write of 1 latches nothing; a 0 has to come
		// first.
		rtcLatch = 0xff;
	}

	private int getRomBankMask() {
		// Bank numbers wrap at the next power of two of the number of banks; a patch may have
		// replaced the ROM with one of another size.
		if (maskedRom != rom) {
			// Partial banks round up. E.g. 0x50000 bytes = 20 banks: 39 -> 32 -> mask 31. 16 banks
			// give 15, an empty ROM gives 0.
			romBankMask = Integer.highestOneBit(Math.max(1, (rom.length + 0x3fff) >> 14) * 2 - 1) - 1;
			maskedRom = rom;
		}
		return romBankMask;
	}

	private int readROM(int bank, int address) {
		int index = (bank & getRomBankMask()) << 14 | address & 0x3fff;
		// With a bank count that is not a power of two, the mask can still reach past the ROM;
		// those reads give 0xFF.
		return index < rom.length ? rom[index] : 0xff;
	}

	@Override
	public int readByte(int addr, int tick) {
		if (addr < 0x4000)
			return readROM(getBank0(), addr);
		if (addr < 0x8000)
			return readROM(getBank1(), addr);
		// 0x8000-0x9FFF and everything from 0xC000 up do not belong to the cartridge.
		if (addr < 0xa000 || addr >= 0xc000)
			return 0xff;
		// A negative value tells the caller that nothing answered.
		if (!ramEnabled)
			return -1;
		// Banks 8-0xC select the latched clock registers. Banks 0xD-0xF, and clock banks without a
		// clock, answer nothing.
		if (mbc == MBC3 && ramBank >= 0x08)
			return hasRTC && ramBank <= 0x0c ? latchedRTC[ramBank - 0x08] : -1;
		if (sram.length == 0)
			return -1;
		if (mbc == MBC2)
			return 0xf0 | sram[addr & 0x1ff];
		return sram[mapSRAM(getSRAMbank(), addr)];
	}

	private int mapSRAM(int bank, int addr) {
		// All RAM sizes are powers of two, so this mask wraps banks and addresses. E.g. 2 KB:
		// 0xA800 maps to 0.
		return (bank << 13 | addr & 0x1fff) & sram.length - 1;
	}

	@Override
	public void processWrite(int addr, int value, int tick) {
		if (addr >= 0x8000) {
			// Addresses outside 0xA000-0xBFFF are dropped in writeSRAM.
			writeSRAM(addr, value);
			return;
		}
		switch (mbc) {
		case MBC1:
			// Each register covers 0x2000 bytes: 0x0000, 0x2000, 0x4000 and 0x6000 select
			// registers 0-3.
			switch (addr >> 13) {
			case 0:
				ramEnabled = (value & 0x0f) == 0x0a;
				break;
			case 1:
				// A bank of 0 in the low 5 bits becomes 1, so writing 0x20 selects bank 1 as well.
				romBank = Math.max(1, value & 0x1f);
				break;
			case 2:
				// These two bits double as ROM bank bits 5-6 (see getBank0 and getBank1).
				ramBank = value & 0x03;
				break;
			case 3:
				mode = value & 0x01;
				break;
			}
			break;
		case MBC2:
			// Address bit 8 tells the RAM enable register from the ROM bank register.
			if (addr < 0x4000) {
				if ((addr & 0x100) == 0)
					ramEnabled = (value & 0x0f) == 0x0a;
				else
					romBank = Math.max(1, value & 0x0f);
			}
			break;
		case MBC3:
			switch (addr >> 13) {
			case 0:
				ramEnabled = (value & 0x0f) == 0x0a;
				break;
			case 1:
				romBank = Math.max(1, value & 0x7f);
				break;
			case 2:
				// Values 8-0xC select a clock register instead of a RAM bank.
				ramBank = value & 0x0f;
				break;
			case 3:
				// Writing 0 and then 1 copies the running clock into the latched registers.
				if (rtcLatch == 0x00 && value == 0x01)
					System.arraycopy(rtc, 0, latchedRTC, 0, rtc.length);
				rtcLatch = value;
				break;
			}
			break;
		case MBC5:
			// MBC5 needs the whole byte 0x0A, not just its low nibble. Its ROM bank may be 0.
			if (addr < 0x2000)
				ramEnabled = value == 0x0a;
			else if (addr < 0x3000)
				romBank = romBank & 0x100 | value;
			else if (addr < 0x4000)
				romBank = romBank & 0xff | (value & 0x01) << 8;
			else if (addr < 0x6000)
				ramBank = value & 0x0f;
			break;
		}
	}

	private void writeSRAM(int addr, int value) {
		if (addr < 0xa000 || addr >= 0xc000 || !ramEnabled)
			return;
		if (mbc == MBC3 && ramBank >= 0x08) {
			if (hasRTC && ramBank <= 0x0c) {
				int reg = ramBank - 0x08;
				// The latched copy is written too, so a read right after shows the new value
				// without a latch.
				rtc[reg] = latchedRTC[reg] = value & RTC_MASKS[reg];
				// Writing the seconds restarts the current second.
				if (reg == 0)
					rtcCycles = 0;
				// Marks the RAM dirty so the changed time is saved.
				ramDirty = true;
			}
			return;
		}
		if (sram.length == 0)
			return;
		if (mbc == MBC2)
			sram[addr & 0x1ff] = value & 0x0f;
		else
			sram[mapSRAM(getSRAMbank(), addr)] = value;
		ramDirty = true;
	}

	/** Runs the clock and writes changed battery RAM to the .sav file at most every few seconds. */
	@Override
	public void update(int cycles) {
		// Bit 6 of DH halts the clock.
		if (hasRTC && (rtc[4] & 0x40) == 0) {
			rtcCycles += cycles;
			// A long run of cycles can pass several seconds; the remainder is carried to the next
			// call.
			while (rtcCycles >= CYCLES_PER_SECOND) {
				rtcCycles -= CYCLES_PER_SECOND;
				tickRTC(1);
			}
		}
		// lastWrite starts at 0, so the first change is saved at once.
		if (ramDirty && hasBattery && System.currentTimeMillis() - lastWrite >= WRITE_TO_FILE_THROTTLE)
			writeRAMtoFile();
	}

	private void tickRTC(long seconds) {
		while (seconds-- > 0) {
			// Seconds, minutes and hours set to values past their range count on to the end of
			// their bits before they wrap to 0 without a carry.
			rtc[0] = rtc[0] + 1 & 0x3f;
			if (rtc[0] != 60)
				continue;
			rtc[0] = 0;
			rtc[1] = rtc[1] + 1 & 0x3f;
			if (rtc[1] != 60)
				continue;
			rtc[1] = 0;
			rtc[2] = rtc[2] + 1 & 0x1f;
			if (rtc[2] != 24)
				continue;
			rtc[2] = 0;
			// The day is 9 bits: DH bit 0 above the 8 bits of DL.
			int day = (rtc[4] & 0x01) << 8 | rtc[3];
			day++;
			// E.g. day 0x1FF + 1 = 0x200: DL becomes 0, DH bit 0 is cleared and the carry is set.
			// The carry stays set until written.
			rtc[3] = day & 0xff;
			// Past day 511 the day counter wraps and sets the carry bit 7 of DH.
			rtc[4] = rtc[4] & 0xc0 | day >> 8 & 0x01 | (day > 0x1ff ? 0x80 : 0);
		}
	}

	/**
	 * Reads the battery RAM from the .sav file; a clock cartridge's file ends in the clock
	 * registers, the latched registers (each as a 4-byte little endian number) and the time of
	 * saving in seconds since 1970 (8 bytes), and the clock is advanced by the time since then.
	 */
	protected boolean readRAMfromFile() {
		if (ramFilename == null || !new File(ramFilename).exists())
			return false;
		try (InputStream in = new FileInputStream(ramFilename)) {
			final byte[] data = IOUtilities.toByteArray(in);
			// A short file leaves the rest of the RAM as it was.
			for (int i = 0; i < Math.min(sram.length, data.length); i++)
				sram[i] = data[i] & 0xff;
			// 48 bytes = 5 clock registers * 4 + 5 latched registers * 4 + 8 for the time. A
			// shorter file loads only the RAM.
			if (hasRTC && data.length >= sram.length + 48) {
				for (int i = 0; i < 5; i++) {
					rtc[i] = readInt(data, sram.length + i * 4) & RTC_MASKS[i];
					latchedRTC[i] = readInt(data, sram.length + 20 + i * 4) & RTC_MASKS[i];
				}
				// The low word is taken unsigned, so the sign of its top bit does not reach the
				// upper half.
				long saved = readInt(data, sram.length + 40) & 0xffffffffL | (long) readInt(data, sram.length + 44) << 32;
				long elapsed = System.currentTimeMillis() / 1000 - saved;
				// A halted clock, or a save time that is not in the past, leaves the clock as
				// saved. One day away gives 86400 ticks, each taken one second at a time.
				if ((rtc[4] & 0x40) == 0 && elapsed > 0)
					tickRTC(elapsed);
			}
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static int readInt(byte[] data, int offset) {
		return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
	}

	private static void writeInt(byte[] data, int offset, int value) {
		for (int i = 0; i < 4; i++)
			data[offset + i] = (byte) (value >> i * 8);
	}

	/** Writes the battery RAM (and the clock) to the .sav file in the format readRAMfromFile reads. */
	protected void writeRAMtoFile() {
		if (ramFilename == null)
			return;
		final byte[] data = new byte[sram.length + (hasRTC ? 48 : 0)];
		for (int i = 0; i < sram.length; i++)
			data[i] = (byte) sram[i];
		if (hasRTC) {
			for (int i = 0; i < 5; i++) {
				writeInt(data, sram.length + i * 4, rtc[i]);
				writeInt(data, sram.length + 20 + i * 4, latchedRTC[i]);
			}
			long now = System.currentTimeMillis() / 1000;
			writeInt(data, sram.length + 40, (int) now);
			writeInt(data, sram.length + 44, (int) (now >> 32));
		}
		final File file = new File(ramFilename);
		// The save file of a ROM inside a zip file lives in a folder named after the zip file.
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		ramDirty = false;
		lastWrite = System.currentTimeMillis();
	}

	@Override
	protected void shutdown() {
		// The clock needs no saving while it was not written: the time saved with it lets it catch up.
		if (hasBattery && ramDirty)
			writeRAMtoFile();
	}

	@Override
	public boolean isROMaddress(int addr) {
		return addr >= 0 && addr < 0x8000;
	}

	@Override
	public boolean isSRAMaddress(int addr) {
		return addr >= 0xa000 && addr < 0xc000 && ramEnabled && sram.length > 0;
	}

	@Override
	public int mapAddress(int addr) {
		if (addr < 0x4000)
			return mapAddress(addr, getBank0());
		if (addr < 0x8000)
			return mapAddress(addr, getBank1());
		return mapAddress(addr, getSRAMbank());
	}

	@Override
	public int mapAddress(int addr, int bank) {
		if (isROMaddress(addr))
			return (bank & getRomBankMask()) << 14 | addr & 0x3fff;
		if (addr >= 0xa000 && addr < 0xc000 && sram.length > 0)
			return mbc == MBC2 ? addr & 0x1ff : mapSRAM(bank, addr);
		return addr;
	}

	// Debugging -------------------------------------------------------------
	/** The ROM bank at 0x0000-0x3FFF: 0, or in MBC1's second mode the upper bits of the bank */
	@Override
	public int getBank0() {
		// In mode 1, 0x0000 shows bank 0x20, 0x40 or 0x60.
		return mbc == MBC1 && mode == 1 ? ramBank << 5 : 0;
	}

	/** The ROM bank at 0x4000-0x7FFF */
	@Override
	public int getBank1() {
		switch (mbc) {
		case ROM_ONLY:
			return 1;
		case MBC1:
			// romBank is never 0 after a register write, so those banks appear here as 0x21, 0x41
			// and 0x61.
			return ramBank << 5 | romBank;
		default:
			return romBank;
		}
	}

	@Override
	public int getBank2() {
		return 0;
	}

	@Override
	public boolean isSRAMenabled() {
		return ramEnabled;
	}

	@Override
	public int getSRAMbank() {
		if (mbc == MBC1)
			return mode == 1 ? ramBank : 0;
		return mbc == MBC2 || mbc == ROM_ONLY ? 0 : ramBank;
	}

	@Override
	public void setBank0(int b) {
		if (mbc == MBC1 && mode == 1)
			ramBank = b >> 5 & 0x03;
	}

	@Override
	public void setBank1(int b) {
		switch (mbc) {
		case MBC1:
			// Unlike a register write, this can set ROM bank 0.
			romBank = b & 0x1f;
			ramBank = b >> 5 & 0x03;
			break;
		case MBC2:
			romBank = b & 0x0f;
			break;
		case MBC3:
			romBank = b & 0x7f;
			break;
		case MBC5:
			romBank = b & 0x1ff;
			break;
		}
	}

	@Override
	public void setBank2(int b) {
	}

	@Override
	public void setSRAMenabled(boolean b) {
		ramEnabled = b;
	}

	@Override
	public void setSRAMbank(int b) {
		// MBC1 in mode 0 has its RAM bank fixed at 0, so the value is ignored.
		if (mbc == MBC1 && mode == 1)
			ramBank = b & 0x03;
		else if (mbc == MBC3 || mbc == MBC5)
			ramBank = b & 0x0f;
	}

	// State -----------------------------------------------------------------
	/** A live view of the cartridge; clone() gives a snapshot */
	public State getState() {
		// Each getter reads the current field, and the arrays are the cartridge's own, so the view
		// changes as the cartridge runs.
		return new State() {

			@Override
			public State clone() {
				return new StateClone(this);
			}

			@Override
			public int[] getSRAM() {
				return sram;
			}

			@Override
			public int getRomBank() {
				return romBank;
			}

			@Override
			public int getRamBank() {
				return ramBank;
			}

			@Override
			public int getBankingMode() {
				return mode;
			}

			@Override
			public boolean isSRAMenabled() {
				return ramEnabled;
			}

			@Override
			public int[] getRTC() {
				return rtc;
			}

			@Override
			public int[] getLatchedRTC() {
				return latchedRTC;
			}

			@Override
			public int getRTCcycles() {
				return rtcCycles;
			}

			@Override
			public int getRTClatch() {
				return rtcLatch;
			}
		};
	}

	private static class StateClone implements State {
		private final int[] sram;
		private final int romBank;
		private final int ramBank;
		private final int mode;
		private final boolean ramEnabled;
		private final int[] rtc;
		private final int[] latchedRTC;
		private final int rtcCycles;
		private final int rtcLatch;

		public StateClone(State state) {
			// The arrays are copied, so the snapshot stays as taken.
			sram = state.getSRAM().clone();
			romBank = state.getRomBank();
			ramBank = state.getRamBank();
			mode = state.getBankingMode();
			ramEnabled = state.isSRAMenabled();
			rtc = state.getRTC().clone();
			latchedRTC = state.getLatchedRTC().clone();
			rtcCycles = state.getRTCcycles();
			rtcLatch = state.getRTClatch();
		}

		@Override
		public State clone() {
			return new StateClone(this);
		}

		@Override
		public int[] getSRAM() {
			return sram;
		}

		@Override
		public int getRomBank() {
			return romBank;
		}

		@Override
		public int getRamBank() {
			return ramBank;
		}

		@Override
		public int getBankingMode() {
			return mode;
		}

		@Override
		public boolean isSRAMenabled() {
			return ramEnabled;
		}

		@Override
		public int[] getRTC() {
			return rtc;
		}

		@Override
		public int[] getLatchedRTC() {
			return latchedRTC;
		}

		@Override
		public int getRTCcycles() {
			return rtcCycles;
		}

		@Override
		public int getRTClatch() {
			return rtcLatch;
		}
	}

	/** With keepSRAM set the battery RAM keeps its contents instead of taking the state's. */
	public void setState(State state, boolean keepSRAM) {
		if (!keepSRAM) {
			// Only the overlap is copied, so RAM beyond a smaller state's RAM keeps its contents.
			System.arraycopy(state.getSRAM(), 0, sram, 0, Math.min(sram.length, state.getSRAM().length));
			// Marks loaded battery RAM dirty so it reaches the .sav file.
			ramDirty = hasBattery;
		}
		romBank = state.getRomBank();
		ramBank = state.getRamBank();
		mode = state.getBankingMode();
		ramEnabled = state.isSRAMenabled();
		System.arraycopy(state.getRTC(), 0, rtc, 0, rtc.length);
		System.arraycopy(state.getLatchedRTC(), 0, latchedRTC, 0, latchedRTC.length);
		rtcCycles = state.getRTCcycles();
		rtcLatch = state.getRTClatch();
	}
}
