/*
 * Converts between the emulator's Master System or Game Gear state and a fixed byte layout. One
 * constructor wraps a live system's state for writeToFile, which serializes it field by field in a
 * single pass. The other parses a file in the same order into FileState, whose nested views hold
 * the raw values and decode bit-packed bytes on request. Reader and writer must stay in step byte
 * for byte, since the layout has no field tags or lengths. Apart from truncation, only the magic
 * and the driver are checked.
 */
package sstates;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.BufferUnderflowException;
import java.util.Arrays;

import components.cartridge.SMSCartridge;
import components.cpu.Z80;
import components.sound.SN76489;
import components.sound.YM2413;
import components.video.TMS9918A;
import system.EmulatableSystem;
import system.GameGear;
import system.MasterSystem;

/**
 * A Master System or Game Gear state in the layout of MEKA's .S00 files: the "MEKA" 0x1A magic,
 * the version, the driver (0 Master System, 1 Game Gear), the ROM's CRC32, then the Z80, the VDP,
 * the system's ports, the mapper, 8 KB RAM, 16 KB VRAM, the palette (32 bytes, 64 on Game Gear),
 * the PSG, the FM registers, the battery RAM if the game used it and "EOF". The Z80's IFF byte has
 * the bits of Marat Fayzullin's Z80 core that MEKA stores.
 */
public class MekaSaveState extends SaveState {
	/**
	 * Compared byte by byte at the start of every read; the first mismatch rejects the file.
	 */
	private static final byte[] MAGIC = { 'M', 'E', 'K', 'A', 0x1a };
	/**
	 * Written into each file, but the reader skips this byte, so it selects nothing about the
	 * layout.
	 */
	private static final int VERSION = 0x0d;
	private static final int DRIVER_SMS = 0;
	private static final int DRIVER_GG = 1;

	/**
	 * Bits of the packed interrupt byte: writeToFile ORs them together, and Cpu tests them one by
	 * one.
	 */
	private static final int IFF_1 = 0x01, IFF_IM1 = 0x02, IFF_IM2 = 0x04, IFF_2 = 0x08, IFF_EI = 0x20, IFF_HALT = 0x80;

	/**
	 * Byte counts of the fixed blocks. writeBytes pads a shorter array with zeros and drops
	 * anything past these lengths, so each block always has this size in the file.
	 */
	private static final int RAM_SIZE = 0x2000;
	private static final int VRAM_SIZE = 0x4000;
	private static final int SRAM_SIZE = 0x8000;
	/**
	 * Register slots in the file; the VDP supplies only the first 11.
	 */
	private static final int VDP_REGISTERS = 16;

	/**
	 * Source of every value writeToFile emits: either a live system's state or a FileState.
	 */
	private final MasterSystem.State state;
	/**
	 * Either 0 or 1; it selects the palette size (32 or 64 bytes) and whether the palette latch is
	 * saved.
	 */
	private final int driver;
	private final int romCRC32;

	/**
	 * Captures the system's current state together with the ROM checksum the caller computed; a
	 * GameGear instance selects the Game Gear layout.
	 */
	public MekaSaveState(MasterSystem system, int romCRC32) {
		this.state = (MasterSystem.State)system.getState().clone();
		this.driver = system instanceof GameGear ? DRIVER_GG : DRIVER_SMS;
		this.romCRC32 = romCRC32;
	}

	/**
	 * Parses a file in exactly the order writeToFile writes it; bytes after the battery RAM, such
	 * as the trailer, are never read. A file shorter than the layout raises
	 * BufferUnderflowException, which is reported as an IOException naming the file.
	 */
	public MekaSaveState(File file) throws IOException {
		ByteBuffer in = readFile(file);
		try {
			for (byte b : MAGIC) {
				if (in.get() != b) {
					throw new IOException("Not a MEKA save state: " + file.getName());
				}
			}
			// Because the version byte is skipped, files of any version are read with this one
			// layout.
			in.get(); // version
			// Read as a signed byte; anything other than 0 or 1 is rejected before the rest is
			// parsed.
			driver = in.get();
			if (driver != DRIVER_SMS && driver != DRIVER_GG) {
				throw new IOException("Unsupported MEKA save state driver: " + driver);
			}
			romCRC32 = in.getInt();
			// The palette length depends on the driver just read, which keeps all later fields at
			// the right offsets.
			state = new FileState(in, driver == DRIVER_GG ? 64 : 32);
		} catch (BufferUnderflowException e) {
			throw new IOException("Truncated save state: " + file.getName());
		}
	}

	@Override
	public EmulatableSystem.State getState() {
		return state;
	}

	@Override
	public void writeToFile(File file) throws IOException {
		// The whole image is built in memory first and the target file is opened only at the end,
		// so a failure while gathering state leaves any existing file untouched.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(MAGIC);
		out.write(VERSION);
		out.write(driver);
		// Four bytes, low byte first, as with every multi-byte number in this layout.
		writeInt(out, romCRC32);

		Z80.State cpu = state.getCPUstate();
		// Twelve 16-bit pairs in this order; FileState reads them back into Cpu.pairs indices 0 to
		// 11 in the same order.
		for (int pair : new int[] { cpu.getRegAF(), cpu.getRegBC(), cpu.getRegDE(), cpu.getRegHL(), cpu.getRegIX(), cpu.getRegIY(), cpu.getRegPC(), cpu.getRegSP(), cpu.getRegAF_(),
				cpu.getRegBC_(), cpu.getRegDE_(), cpu.getRegHL_() }) {
			writeWord(out, pair);
		}
		// Example: IFF1 and IFF2 set, interrupt mode 1 and halted give 0x01 | 0x08 | 0x02 | 0x80 =
		// 0x8B. Mode 0 sets neither mode bit.
		out.write((cpu.isIFF1() ? IFF_1 : 0) | (cpu.isIFF2() ? IFF_2 : 0) | (cpu.getInterruptMode() == 1 ? IFF_IM1 : 0) | (cpu.getInterruptMode() == 2 ? IFF_IM2 : 0)
				| (cpu.isAfterEI() ? IFF_EI : 0) | (cpu.isHalted() ? IFF_HALT : 0));
		out.write(cpu.getRegI());
		out.write(cpu.getRegR());
		writeInt(out, cpu.getCycleCount());
		out.write(cpu.getInterruptLines());
		out.write(cpu.isNMIpending() ? 1 : 0);

		TMS9918A.State vdp = state.getVDPstate();
		for (int i = 0; i < VDP_REGISTERS; i++) {
			// Slots 11 to 15 are always written as 0; a state read back from the file still
			// returns them from getReg.
			out.write(i < 11 ? vdp.getReg(i) : 0);
		}
		out.write(vdp.getRegStatus());
		writeWord(out, vdp.getRegAddress());
		out.write(vdp.getRegCode());
		out.write(vdp.isHiByteNext() ? 1 : 0);
		out.write(vdp.getBuffer());
		writeWord(out, vdp.getLine());
		out.write(vdp.getCounter());
		writeInt(out, vdp.getTimer());
		out.write(vdp.isLineInterruptPending() ? 1 : 0);
		// only the Game Gear VDP latches the first byte of a palette entry
		out.write(driver == DRIVER_GG ? vdp.getCramLatch() : 0);

		// port 0x3E: a set bit disables the part
		out.write((state.isCartridgeEnabled() ? 0 : 0x40) | (state.isCardEnabled() ? 0 : 0x20) | (state.isRamEnabled() ? 0 : 0x10) | (state.isBiosEnabled() ? 0 : 0x08)
				| (state.isIoEnabled() ? 0 : 0x04));
		out.write(state.getPort3F());
		out.write(state.getReg3Dglasses());
		// Bit 0 is FM enabled and bit 1 is PSG enabled; FileState tests the same bits.
		out.write((state.isFmEnabled() ? 1 : 0) | (state.isPsgEnabled() ? 2 : 0));

		SMSCartridge.State cartridge = state.getCartridgeState();
		out.write(cartridge.getMapper());
		// Exactly four bank bytes are written; missing entries become 0.
		writeBytes(out, cartridge.getBanks(), 4);
		// as the mapper's register 0xFFFC: bit 3 enables the battery RAM, bit 2 selects its bank
		out.write((cartridge.isSRAMenabled() ? 0x08 : 0) | (cartridge.getSRAMbank() & 1) << 2);

		writeBytes(out, state.getRam(), RAM_SIZE);
		writeBytes(out, vdp.getVram(), VRAM_SIZE);
		// A Game Gear file is 32 bytes longer here, and the reader uses the driver byte to know
		// which size to expect.
		writeBytes(out, vdp.getCram(), driver == DRIVER_GG ? 64 : 32);

		SN76489.State psg = state.getPSGstate();
		// PSG block: four volumes, three 16-bit tones, noise, stereo, the 16-bit shift register,
		// the latched register and a 32-bit timer, in the same order Psg is filled on reading.
		for (int i = 0; i < 4; i++) {
			out.write(psg.getRegVolume(i));
		}
		for (int i = 0; i < 3; i++) {
			writeWord(out, psg.getRegTone(i));
		}
		out.write(psg.getRegNoise());
		out.write(psg.getRegStereo());
		writeWord(out, psg.getRegLinearFeedbackShift());
		out.write(psg.getLatchedRegister());
		writeInt(out, psg.getTimer());

		YM2413.State fm = state.getFMstate();
		// All 64 FM register bytes, read back as one 64-byte block.
		for (int i = 0; i < 64; i++) {
			out.write(fm.getReg(i));
		}

		// A flag byte decides whether 32 KB of battery RAM follows; the reader branches on the
		// same byte.
		out.write(cartridge.isSRAMused() ? 1 : 0);
		if (cartridge.isSRAMused()) {
			writeBytes(out, cartridge.getSRAM(), SRAM_SIZE);
		}
		// A closing marker; the reader stops before it.
		out.write(new byte[] { 'E', 'O', 'F' });

		try (OutputStream file2 = new FileOutputStream(file)) {
			out.writeTo(file2);
		}
	}

	/** The machine state as read from a file; nothing changes it, so clone() returns it. */
	private static class FileState implements MasterSystem.State {
		/**
		 * These views are created empty and filled by the constructor; the getters of FileState
		 * hand out these same objects.
		 */
		private final Cpu cpu = new Cpu();
		private final Vdp vdp = new Vdp();
		private final Psg psg = new Psg();
		private final Fm fm = new Fm();
		private final Mapper mapper = new Mapper();
		/**
		 * Kept raw, and each enable flag is the inverse of one bit. For example, 0x48 means the
		 * cartridge and the BIOS are disabled.
		 */
		private final int port3E;
		private final int port3F;
		private final int reg3Dglasses;
		private final int audio;
		private final int[] ram;

		/**
		 * cramSize is 32 or 64 and must match the driver the file was written with; every read
		 * mirrors a write in writeToFile.
		 */
		FileState(ByteBuffer in, int cramSize) {
			int[] pairs = new int[12];
			for (int i = 0; i < pairs.length; i++) {
				// The buffer is little-endian, so getShort matches writeWord; the mask turns the
				// signed short into 0 to 65535.
				pairs[i] = in.getShort() & 0xffff;
			}
			cpu.pairs = pairs;
			// Kept as a signed byte. Only its bits are tested, and sign extension still leaves bit
			// 7 (halt) testable.
			cpu.iff = in.get();
			cpu.regI = in.get() & 0xff;
			cpu.regR = in.get() & 0xff;
			cpu.cycleCount = in.getInt();
			cpu.interruptLines = in.get() & 0xff;
			cpu.nmiPending = in.get() != 0;

			vdp.regs = readBytes(in, VDP_REGISTERS);
			vdp.regStatus = in.get() & 0xff;
			vdp.regAddress = in.getShort() & 0xffff;
			vdp.regCode = in.get() & 0xff;
			vdp.hiByteNext = in.get() != 0;
			vdp.buffer = in.get() & 0xff;
			vdp.line = in.getShort() & 0xffff;
			vdp.counter = in.get() & 0xff;
			vdp.timer = in.getInt();
			vdp.lineInterruptPending = in.get() != 0;
			// Read for both drivers; a Master System file holds 0 here.
			vdp.cramLatch = in.get() & 0xff;

			port3E = in.get() & 0xff;
			port3F = in.get() & 0xff;
			reg3Dglasses = in.get() & 0xff;
			audio = in.get() & 0xff;

			mapper.mapper = in.get() & 0xff;
			mapper.banks = readBytes(in, 4);
			// The packed battery RAM byte, decoded by Mapper from bits 3 and 2.
			mapper.regFFFC = in.get() & 0xff;

			ram = readBytes(in, RAM_SIZE);
			vdp.vram = readBytes(in, VRAM_SIZE);
			// a Master System state loaded into a Game Gear leaves the Game Gear's second half of the palette 0
			vdp.cram = Arrays.copyOf(readBytes(in, cramSize), 64);

			psg.volume = readBytes(in, 4);
			psg.tone = new int[3];
			for (int i = 0; i < 3; i++) {
				psg.tone[i] = in.getShort() & 0xffff;
			}
			psg.noise = in.get() & 0xff;
			psg.stereo = in.get() & 0xff;
			psg.lfsr = in.getShort() & 0xffff;
			psg.latchedRegister = in.get() & 0xff;
			psg.timer = in.getInt();

			fm.regs = readBytes(in, 64);

			mapper.sramUsed = in.get() != 0;
			// Without battery RAM, an all-zero 32 KB array is kept, so getSRAM never returns null.
			mapper.sram = mapper.sramUsed ? readBytes(in, SRAM_SIZE) : new int[SRAM_SIZE];
		}

		@Override
		public MasterSystem.State clone() {
			// Nothing in these classes writes a field after the constructor, so the object serves
			// as its own copy.
			return this;
		}

		@Override
		public boolean isCartridgeEnabled() {
			return (port3E & 0x40) == 0;
		}

		@Override
		public boolean isCardEnabled() {
			return (port3E & 0x20) == 0;
		}

		@Override
		public boolean isBiosEnabled() {
			return (port3E & 0x08) == 0;
		}

		@Override
		public boolean isRamEnabled() {
			return (port3E & 0x10) == 0;
		}

		@Override
		public boolean isIoEnabled() {
			return (port3E & 0x04) == 0;
		}

		@Override
		public boolean isPsgEnabled() {
			return (audio & 2) != 0;
		}

		@Override
		public boolean isFmEnabled() {
			return (audio & 1) != 0;
		}

		@Override
		public int[] getRam() {
			return ram;
		}

		@Override
		public int getReg3Dglasses() {
			return reg3Dglasses;
		}

		@Override
		public int getPort3F() {
			return port3F;
		}

		@Override
		public SMSCartridge.State getCartridgeState() {
			return mapper;
		}

		@Override
		public Z80.State getCPUstate() {
			return cpu;
		}

		@Override
		public TMS9918A.State getVDPstate() {
			return vdp;
		}

		@Override
		public SN76489.State getPSGstate() {
			return psg;
		}

		@Override
		public YM2413.State getFMstate() {
			return fm;
		}
	}

	/**
	 * Raw Z80 fields as read: register getters index pairs, and flag getters test bits of iff.
	 */
	private static class Cpu implements Z80.State {
		/** AF, BC, DE, HL, IX, IY, PC, SP, AF', BC', DE', HL' */
		private int[] pairs;
		private int iff;
		private int regI;
		private int regR;
		private int cycleCount;
		private int interruptLines;
		private boolean nmiPending;

		@Override
		public Z80.State clone() {
			return this;
		}

		@Override
		public int getRegAF() {
			return pairs[0];
		}

		@Override
		public int getRegBC() {
			return pairs[1];
		}

		@Override
		public int getRegDE() {
			return pairs[2];
		}

		@Override
		public int getRegHL() {
			return pairs[3];
		}

		@Override
		public int getRegIX() {
			return pairs[4];
		}

		@Override
		public int getRegIY() {
			return pairs[5];
		}

		@Override
		public int getRegPC() {
			return pairs[6];
		}

		@Override
		public int getRegSP() {
			return pairs[7];
		}

		@Override
		public int getRegAF_() {
			return pairs[8];
		}

		@Override
		public int getRegBC_() {
			return pairs[9];
		}

		@Override
		public int getRegDE_() {
			return pairs[10];
		}

		@Override
		public int getRegHL_() {
			return pairs[11];
		}

		@Override
		public int getRegI() {
			return regI;
		}

		@Override
		public int getRegR() {
			return regR;
		}

		@Override
		public boolean isIFF1() {
			return (iff & IFF_1) != 0;
		}

		@Override
		public boolean isIFF2() {
			return (iff & IFF_2) != 0;
		}

		@Override
		public int getInterruptMode() {
			// Mode 2 wins when both mode bits are set. 0x04 gives 2, 0x02 gives 1, and neither bit
			// gives 0.
			return (iff & IFF_IM2) != 0 ? 2 : (iff & IFF_IM1) != 0 ? 1 : 0;
		}

		@Override
		public boolean isHalted() {
			return (iff & IFF_HALT) != 0;
		}

		@Override
		public boolean isAfterEI() {
			return (iff & IFF_EI) != 0;
		}

		@Override
		public int getCycleCount() {
			return cycleCount;
		}

		@Override
		public int getInterruptLines() {
			return interruptLines;
		}

		@Override
		public boolean isNMIpending() {
			return nmiPending;
		}
	}

	private static class Vdp implements TMS9918A.State {
		private int[] regs;
		private int[] vram;
		private int[] cram;
		private int regStatus;
		private int regAddress;
		private int regCode;
		private boolean hiByteNext;
		private int buffer;
		private int line;
		private int counter;
		private int timer;
		private boolean lineInterruptPending;
		private int cramLatch;

		@Override
		public TMS9918A.State clone() {
			return this;
		}

		@Override
		public int getTimer() {
			return timer;
		}

		@Override
		public int getReg(int reg) {
			return regs[reg];
		}

		@Override
		public int[] getCram() {
			return cram;
		}

		@Override
		public int[] getVram() {
			return vram;
		}

		@Override
		public boolean isHiByteNext() {
			return hiByteNext;
		}

		@Override
		public int getLine() {
			return line;
		}

		@Override
		public int getRegAddress() {
			return regAddress;
		}

		@Override
		public int getRegStatus() {
			return regStatus;
		}

		@Override
		public int getRegCode() {
			return regCode;
		}

		@Override
		public int getBuffer() {
			return buffer;
		}

		@Override
		public int getCounter() {
			return counter;
		}

		@Override
		public boolean isLineInterruptPending() {
			return lineInterruptPending;
		}

		@Override
		public int getCramLatch() {
			return cramLatch;
		}
	}

	private static class Psg implements SN76489.State {
		private int[] volume;
		private int[] tone;
		private int noise;
		private int stereo;
		private int lfsr;
		private int latchedRegister;
		private int timer;

		@Override
		public SN76489.State clone() {
			return this;
		}

		@Override
		public int getRegVolume(int channel) {
			return volume[channel];
		}

		@Override
		public int getRegTone(int channel) {
			return tone[channel];
		}

		@Override
		public int getRegNoise() {
			return noise;
		}

		@Override
		public int getRegStereo() {
			return stereo;
		}

		@Override
		public int getRegLinearFeedbackShift() {
			return lfsr;
		}

		@Override
		public int getLatchedRegister() {
			return latchedRegister;
		}

		@Override
		public int getTimer() {
			return timer;
		}
	}

	private static class Fm implements YM2413.State {
		private int[] regs;

		@Override
		public YM2413.State clone() {
			return this;
		}

		@Override
		public int getReg(int reg) {
			return regs[reg];
		}
	}

	private static class Mapper implements SMSCartridge.State {
		private int mapper;
		private int[] banks;
		private int regFFFC;
		private int[] sram;
		private boolean sramUsed;

		@Override
		public SMSCartridge.State clone() {
			return this;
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
			// The same bit writeToFile sets: 0x0C, for example, means enabled with bank 1.
			return (regFFFC & 0x08) != 0;
		}

		@Override
		public int getSRAMbank() {
			// Only bit 2 is used, so the bank is always 0 or 1.
			return regFFFC >> 2 & 1;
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
