package components.cartridge;

import components.sound.SCC;

import java.io.IOException;
import java.util.Arrays;

import msx.MSXDevice;

import patching.IPS;

/**
 * MSX ROM cartridge in a slot. ROMs up to 64 KB (and no larger than 48 KB when the "AB" header
 * sits at the start) are plain: they are placed at the page their header's init (or BASIC text)
 * address points to, or at page 0 when the header is at 0x4000. Larger ROMs use a mapper, guessed
 * from the "LD (nnnn),A" instructions that write to the mappers' bank registers: ASCII8, ASCII16,
 * Konami and Konami with SCC (the sound chip answers at 0x9800-0x9FFF while the bank register at
 * 0x9000 holds 0x3F).
 * <p>
 * The banks are kept per 8 KB region of the address space; getBank0-2 and setBank0-2 give them in
 * 16 KB units for pages 0-2, as the debugger counts them.
 */
public class MSXCartridge extends Cartridge implements MSXDevice {
	private static final int PLAIN = 0, ASCII8 = 1, ASCII16 = 2, KONAMI = 3, KONAMI_SCC = 4;

	public interface State {
		public State clone();

		/** The bank register of each 8 KB region 0x0000-0xFFFF, -1 where no ROM is mapped */
		public int[] getBanks();
	}

	private static class StateClone implements State {
		private final int[] banks;

		public StateClone(State state) {
			banks = state.getBanks().clone();
		}

		@Override
		public State clone() {
			return new StateClone(this);
		}

		@Override
		public int[] getBanks() {
			return banks;
		}
	}

	private final int mapper;
	private final int headerAddress;
	private final int firstPage;
	private final int[] banks = new int[8];
	private SCC scc;

	public MSXCartridge(int[] rom) {
		super(rom);
		headerAddress = findHeader();
		mapper = detectMapper();
		firstPage = findFirstPage();
		reset();
	}

	public MSXCartridge(String filename, IPS ips) throws IOException {
		super(filename, ips);
		headerAddress = findHeader();
		mapper = detectMapper();
		firstPage = findFirstPage();
		reset();
	}

	private boolean isHeaderAt(int address) {
		// Both bytes must be present; a ROM shorter than address + 2 has no header there.
		return rom.length > address + 1 && rom[address] == 'A' && rom[address + 1] == 'B';
	}

	private int findHeader() {
		// ROMs for pages 0-2 (or 0-3) start with the BIOS area and carry their header at 0x4000
		if (!isHeaderAt(0) && isHeaderAt(0x4000)) return 0x4000;
		return 0;
	}

	private int detectMapper() {
		// E.g. a 48 KB ROM is always plain, and a 64 KB one is plain only with its header at
		// offset 0.
		if (rom.length <= 0xc000 || rom.length <= 0x10000 && headerAddress != 0) return PLAIN;
		// count the "LD (nnnn),A" writes to each mapper's bank registers
		int ascii8 = 0, ascii16 = 0, konami = 0, konamiSCC = 0;
		for (int i = 0; i + 2 < rom.length; i++) {
			// 0x32 is LD (nnnn),A; the target address follows in little endian order.
			if (rom[i] != 0x32) continue;
			switch (rom[i + 1] | rom[i + 2] << 8) {
			case 0x5000:
			case 0x9000:
			case 0xb000:
				konamiSCC++;
				break;
			case 0x8000:
			case 0xa000:
				konami++;
				break;
			case 0x6800:
			case 0x7800:
				ascii8++;
				break;
			case 0x6000:
				konami++;
				ascii8++;
				ascii16++;
				break;
			case 0x7000:
				konamiSCC++;
				ascii8++;
				ascii16++;
				break;
			case 0x77ff:
				ascii16++;
				break;
			}
		}
		// an ASCII16 game switches at 0x6000 and 0x7000 only, which ASCII8 counts as well
		if (konamiSCC > Math.max(konami, Math.max(ascii8, ascii16))) return KONAMI_SCC;
		if (konami > Math.max(ascii8, ascii16)) return KONAMI;
		// A tie goes to ASCII16. With no matches at all, ASCII8 is chosen.
		if (ascii16 >= ascii8 && ascii16 > 0) return ASCII16;
		return ASCII8;
	}

	private int findFirstPage() {
		if (mapper != PLAIN) return 1;
		if (headerAddress == 0x4000) return 0;
		// Pages round up, and an empty ROM still counts as one page.
		final int pages = Math.max(1, (rom.length + 0x3fff) >> 14);
		int page = 1;
		if (isHeaderAt(0)) {
			// the init address tells where the ROM runs, a BASIC ROM has only the text address
			final int address = getInitAddress() != 0 ? getInitAddress() : getTextAddress();
			// E.g. init 0x8010 gives page 2. Addresses outside pages 1-2 are clamped to them.
			if (address != 0) page = Math.max(1, Math.min(2, address >> 14));
		}
		// The ROM must end below 0x10000: 3 pages start at page 1 at most, and 4 pages start at 0.
		return Math.max(0, Math.min(page, 4 - pages));
	}

	public void setSCC(SCC scc) {
		this.scc = scc;
	}

	/** The ROM offset of the header */
	public int getHeaderAddress() {
		return headerAddress;
	}

	/** The page (0x4000 units of the address space) that the start of the ROM is mapped to */
	public int getFirstPage() {
		return firstPage;
	}

	private int getHeaderWord(int offset) {
		final int address = headerAddress + offset;
		// Header words past the end of the ROM read as 0.
		if (address + 1 >= rom.length) return 0;
		return rom[address] | rom[address + 1] << 8;
	}

	public String getID() {
		if (headerAddress + 1 >= rom.length) return "";
		return "" + (char) rom[headerAddress] + (char) rom[headerAddress + 1];
	}

	public int getInitAddress() {
		return getHeaderWord(2);
	}

	public int getStatementAddress() {
		return getHeaderWord(4);
	}

	public int getDeviceAddress() {
		return getHeaderWord(6);
	}

	public int getTextAddress() {
		return getHeaderWord(8);
	}

	@Override
	public boolean hasSRAM() {
		return false;
	}

	@Override
	public int[] getSRAM() {
		return new int[0];
	}

	@Override
	public void reset() {
		Arrays.fill(banks, -1);
		switch (mapper) {
		case PLAIN:
			// an 8 KB ROM is mirrored over its 16 KB page
			final int regions = Math.min(8 - firstPage * 2, Math.max(2, (rom.length + 0x1fff) >> 13));
			final int romBanks = Math.max(1, (rom.length + 0x1fff) >> 13);
			for (int i = 0; i < regions; i++)
				banks[firstPage * 2 + i] = i % romBanks;
			break;
		case ASCII8:
		case ASCII16:
			for (int i = 2; i < 6; i++)
				banks[i] = mapper == ASCII16 ? i & 1 : 0;
			break;
		default:
			for (int i = 2; i < 6; i++)
				banks[i] = i - 2;
			break;
		}
	}

	private boolean isSCCaddress(int addr) {
		// Only the low 6 bits of the 0x9000 register (region 4) are compared with 0x3F.
		return mapper == KONAMI_SCC && scc != null && addr >= 0x9800 && addr < 0xa000 && (banks[4] & 0x3f) == 0x3f;
	}

	private int getBankMask() {
		// Counts 8 KB banks and rounds to a power of two. E.g. 96 KB = 12 banks: 23 -> 16 -> mask
		// 15.
		return Integer.highestOneBit(Math.max(1, (rom.length + 0x1fff) >> 13) * 2 - 1) - 1;
	}

	@Override
	public int readByte(int addr, int tick) {
		if (isSCCaddress(addr)) return scc.readByte(addr, tick);
		if (!isROMaddress(addr)) return 0xff;
		final int index = mapAddress(addr);
		return index < rom.length ? rom[index] : 0xff;
	}

	@Override
	public int getByte(int address) {
		return readByte(address, 0);
	}

	@Override
	public void writeByte(int address, int value, int cycle) {
		processWrite(address, value, cycle);
	}

	@Override
	public void processWrite(int addr, int value, int tick) {
		switch (mapper) {
		case ASCII8:
			// Bits 11-12 pick the register: 0x6000, 0x6800, 0x7000 and 0x7800 set regions 2, 3, 4
			// and 5.
			if (addr >= 0x6000 && addr < 0x8000) banks[2 + (addr >> 11 & 3)] = value;
			break;
		case ASCII16:
			if (addr >= 0x6000 && addr < 0x6800 || addr >= 0x7000 && addr < 0x7800) {
				// 0x6000 sets page 1 (regions 2-3) and 0x7000 sets page 2 (regions 4-5).
				final int region = (addr & 0x1000) != 0 ? 4 : 2;
				banks[region] = value << 1;
				banks[region + 1] = value << 1 | 1;
			}
			break;
		case KONAMI:
			// 0x4000-0x5FFF stays on bank 0
			if (addr >= 0x6000 && addr < 0xc000) banks[addr >> 13] = value;
			break;
		case KONAMI_SCC:
			// While the sound chip is visible, writes to 0x9800-0x9FFF go to it, not to a bank
			// register.
			if (isSCCaddress(addr)) scc.writeByte(addr, value, tick);
			else if (addr >= 0x4000 && addr < 0xc000 && (addr & 0x1800) == 0x1000) banks[addr >> 13] = value;
			break;
		}
	}

	/** None of these cartridges has battery RAM, so there is no .sav file to read */
	protected boolean readRAMfromFile() {
		return false;
	}

	protected void writeRAMtoFile() {
	}

	@Override
	protected void shutdown() {
	}

	@Override
	public boolean isROMaddress(int addr) {
		// Regions set to -1 are not ROM, so reads there give 0xFF.
		return addr >= 0 && addr < 0x10000 && banks[addr >> 13] >= 0 && !isSCCaddress(addr);
	}

	@Override
	public boolean isSRAMaddress(int addr) {
		return false;
	}

	@Override
	public int mapAddress(int addr) {
		if (addr < 0 || addr >= 0x10000 || banks[addr >> 13] < 0) return addr;
		// E.g. bank 5 at 0x8123 gives 5 << 13 | 0x123 = 0xA123.
		return (banks[addr >> 13] & getBankMask()) << 13 | addr & 0x1fff;
	}

	@Override
	public int mapAddress(int addr, int bank) {
		// Takes a 16 KB bank without masking, as the debugger counts banks.
		return bank << 14 | addr & 0x3fff;
	}

	private int getBank(int page) {
		// Converts the first 8 KB half to a 16 KB bank. An unmapped page shows 0.
		return banks[page * 2] < 0 ? 0 : (banks[page * 2] & getBankMask()) >> 1;
	}

	private void setBank(int page, int bank) {
		// a plain ROM has no bank registers
		if (mapper == PLAIN || page == 0) return;
		banks[page * 2] = bank << 1;
		banks[page * 2 + 1] = bank << 1 | 1;
	}

	@Override
	public int getBank0() {
		return getBank(0);
	}

	@Override
	public int getBank1() {
		return getBank(1);
	}

	@Override
	public int getBank2() {
		return getBank(2);
	}

	@Override
	public boolean isSRAMenabled() {
		return false;
	}

	@Override
	public int getSRAMbank() {
		return 0;
	}

	@Override
	public void setBank0(int b) {
		setBank(0, b);
	}

	@Override
	public void setBank1(int b) {
		setBank(1, b);
	}

	@Override
	public void setBank2(int b) {
		setBank(2, b);
	}

	@Override
	public void setSRAMenabled(boolean b) {
	}

	@Override
	public void setSRAMbank(int b) {
	}

	/** A live view of the bank registers */
	public State getState() {
		return new State() {
			@Override
			public State clone() {
				return new StateClone(this);
			}

			@Override
			public int[] getBanks() {
				return banks;
			}
		};
	}

	/** keepSRAM has nothing to keep: these cartridges have no battery RAM */
	public void setState(State state, boolean keepSRAM) {
		System.arraycopy(state.getBanks(), 0, banks, 0, banks.length);
	}
}
