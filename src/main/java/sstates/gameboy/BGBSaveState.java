/*
 * Converts between the emulator's Game Boy state and a file of named blocks. writeToFile emits one
 * block per register, memory area or counter, packing some flags into bit fields. readBlocks
 * splits a file into a name-to-bytes map in file order and rejects it unless a header block holds
 * "BGB"; the package constructor wraps that map in FileState. FileState's nested views decode a
 * block only when a getter is called, returning 0, an empty array or a zero-filled minimum-size
 * array for missing or short blocks. Block names are the only link between writer and reader, so
 * renaming one side turns the value into 0.
 */
package sstates.gameboy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import components.cartridge.GBCartridge;
import components.cpu.LR35902;
import components.sound.GBSoundController;
import components.video.GBLCDController;
import system.EmulatableSystem;
import system.GameBoy;
import system.GameBoyColor;

/**
 * A Game Boy state in BGB's block format (.sn0-.sn9): a list of blocks, each a zero-terminated
 * name, the data's length (32 bits) and the data, numbers little-endian. The file starts with the
 * "header" block ("BGB"), the ROM's name and MD5 follow; a reader skips blocks it does not know and
 * takes 0 for those it misses. CGB registers, palettes (8 bytes a palette) and the speed are
 * written for a Game Boy Color only.
 */
public class BGBSaveState extends GBSaveState {
	/**
	 * Written as a 4-byte version block; nothing in the reader looks at it.
	 */
	private static final int VERSION = 0x0105;
	/**
	 * Paired by index with the lcdRegisters array in writeToFile, and the Lcd getters look up the
	 * same strings, so order and spelling must agree.
	 */
	private static final String[] LCD_REGISTERS = { "LCDC", "STAT", "SCY", "SCX", "LY", "LYC", "WY", "WX", "BGP", "OBP0", "OBP1", "DMA" };
	/**
	 * Paired by index with soundRegisters in writeToFile; both have 21 entries.
	 */
	private static final String[] SOUND_REGISTERS = { "NR10", "NR11", "NR12", "NR13", "NR14", "NR21", "NR22", "NR23", "NR24", "NR30", "NR31", "NR32", "NR33", "NR34", "NR41",
			"NR42", "NR43", "NR44", "NR50", "NR51", "NR52" };

	private final GameBoy.State state;
	/**
	 * Decides whether the CGB-only blocks are written; on reading, it comes from the cgb block.
	 */
	private final boolean cgb;
	private final String romName;
	private final byte[] romMD5;

	/**
	 * Keeps the system's state, the ROM file's name (empty when romFile is null) and the caller's
	 * MD5 bytes, which are written unchanged as the rommd5 block.
	 */
	public BGBSaveState(GameBoy system, File romFile, byte[] romMD5) {
		this.state = (GameBoy.State) system.getState().clone();
		this.cgb = system instanceof GameBoyColor;
		this.romName = romFile != null ? romFile.getName() : "";
		this.romMD5 = romMD5;
	}

	/** A state read into its blocks, from a BGB file or converted from another format */
	BGBSaveState(Map<String, byte[]> blocks, File romFile) {
		FileState fileState = new FileState(blocks);
		this.state = fileState;
		// A missing cgb block reads as 0, so such a file is treated as a plain Game Boy state.
		this.cgb = fileState.value("cgb") != 0;
		// The name comes from the romname block, else from romFile, else it is empty.
		this.romName = blocks.containsKey("romname") ? new String(blocks.get("romname"), StandardCharsets.ISO_8859_1) : romFile != null ? romFile.getName() : "";
		// A missing digest becomes 16 zero bytes, the length of an MD5.
		this.romMD5 = blocks.containsKey("rommd5") ? blocks.get("rommd5") : new byte[16];
	}

	/**
	 * Reads blocks until the buffer is exhausted. Each name ends at a 0 byte and is read as
	 * ISO-8859-1, followed by a 32-bit length in the buffer's byte order and the data. A later
	 * block with the same name replaces the earlier data but keeps the first one's place in the
	 * map.
	 */
	static Map<String, byte[]> readBlocks(ByteBuffer in) throws IOException {
		Map<String, byte[]> blocks = new LinkedHashMap<>();
		try {
			while (in.hasRemaining()) {
				StringBuilder name = new StringBuilder();
				for (int c = in.get(); c != 0; c = in.get()) {
					name.append((char) (c & 0xff));
				}
				// A negative length raises NegativeArraySizeException and a length past the end
				// raises BufferUnderflowException; both become the IOException below.
				byte[] data = new byte[in.getInt()];
				in.get(data);
				blocks.put(name.toString(), data);
			}
		} catch (BufferUnderflowException | NegativeArraySizeException e) {
			throw new IOException("Truncated save state");
		}
		// Checked only after all blocks parse; a missing header compares as the empty string and
		// fails.
		if (!"BGB".equals(new String(blocks.getOrDefault("header", new byte[0]), StandardCharsets.ISO_8859_1))) {
			throw new IOException("Not a BGB save state");
		}
		return blocks;
	}

	@Override
	public EmulatableSystem.State getState() {
		return state;
	}

	@Override
	public void writeToFile(File file) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The reader finds every block by name, so only names and data sizes matter to it, not the
		// order of blocks.
		block(out, "header", "BGB".getBytes(StandardCharsets.ISO_8859_1));
		block(out, "version", VERSION, 4);
		block(out, "romname", romName.getBytes(StandardCharsets.ISO_8859_1));
		block(out, "rommd5", romMD5);
		block(out, "cgb", cgb ? 1 : 0, 1);

		LR35902.State cpu = state.getCPUstate();
		int af = cpu.getRegAF();
		// Moves the flag bits into the file's layout: internal bit 0 goes to 4, bit 1 to 6, bit 4
		// to 5 and bit 6 to 7, and other low bits are dropped. Example: low byte 0x53 becomes 0x10
		// | 0x40 | 0xA0 = 0xF0.
		block(out, "AF", (af & 0xff00) | ((af & 0x50) << 1) | ((af & 0x01) << 4) | ((af & 0x02) << 5), 2);
		block(out, "BC", cpu.getRegBC(), 2);
		block(out, "DE", cpu.getRegDE(), 2);
		block(out, "HL", cpu.getRegHL(), 2);
		block(out, "SP", cpu.getRegSP(), 2);
		block(out, "PC", cpu.getRegPC(), 2);
		block(out, "IME", cpu.isFlagIME() ? 1 : 0, 1);
		block(out, "EIDELAY", cpu.isAfterEI() ? 1 : 0, 1);
		// Bit 0 is halted and bit 1 is just halted; Cpu reads each bit back separately.
		block(out, "HALT", (cpu.isHalted() ? 1 : 0) | (cpu.isJustHalted() ? 2 : 0), 1);
		block(out, "HALTBUG", cpu.isSkip() ? 1 : 0, 1);
		block(out, "CPUCYCLES", cpu.getCycleCount(), 4);

		block(out, "WRAM", state.getWRam());
		// The IO block holds getHRam's array. The reader accepts it only with exactly 256 entries
		// and otherwise returns 256 zeros.
		block(out, "IO", state.getHRam());
		block(out, "DIVCOUNTER", state.getCounter(), 4);
		// the timer's state is set from the first timer step on
		block(out, "TIMASTATE", state.getTimaState() != null ? state.getTimaState().ordinal() : 0, 1);
		block(out, "SERIALCOUNTER", state.getSerialCounter(), 4);
		block(out, "STATLINE", state.isPrevSTATline() ? 1 : 0, 1);
		block(out, "BOOTROM", state.isBootROMenabled() ? 1 : 0, 1);
		// Absent for a plain Game Boy, so the reader gets 0 for each of these.
		if (cgb) {
			block(out, "SVBK", state.getRegSVBK(), 1);
			block(out, "DOUBLESPEED", state.isDoubleSpeed() ? 1 : 0, 1);
			block(out, "DMGMODE", state.isDmgMode() ? 1 : 0, 1);
		}

		GBLCDController.State lcd = state.getLCDstate();
		block(out, "VRAM", lcd.getVram());
		block(out, "OAM", lcd.getOam());
		// Must list the registers in LCD_REGISTERS order; each becomes its own 1-byte block.
		int[] lcdRegisters = { lcd.getRegLCDC(), lcd.getRegSTAT(), lcd.getRegSCY(), lcd.getRegSCX(), lcd.getRegLY(), lcd.getRegLYC(), lcd.getRegWY(), lcd.getRegWX(), lcd.getRegBGP(),
				lcd.getRegOBP0(), lcd.getRegOBP1(), lcd.getRegDMA() };
		for (int i = 0; i < LCD_REGISTERS.length; i++) {
			block(out, LCD_REGISTERS[i], lcdRegisters[i], 1);
		}
		block(out, "LCDTIMER", lcd.getTimer(), 4);
		block(out, "MODE3EXTRA", lcd.getMode3additionalTime(), 4);
		block(out, "LINE153CYCLES", lcd.getLine153cycles(), 4);
		// Five flags in bits 0 to 4. For example, first frame plus HDMA ready gives 1 | 16 = 17.
		block(out, "LCDFLAGS", (lcd.isFirstFrame() ? 1 : 0) | (lcd.isLineMainPart() ? 2 : 0) | (lcd.isLineLastCycle() ? 4 : 0) | (lcd.isMode3lastCycles() ? 8 : 0) | (lcd.isHdmaReady() ? 16 : 0), 1);
		if (cgb) {
			int[] cgbRegisters = { lcd.getRegVBK(), lcd.getRegBGPI(), lcd.getRegOBPI(), lcd.getRegOPRI(), lcd.getRegHDMA1(), lcd.getRegHDMA2(), lcd.getRegHDMA3(), lcd.getRegHDMA4(),
					lcd.getRegHDMA5(), lcd.getMode() };
			String[] names = { "VBK", "BGPI", "OBPI", "OPRI", "HDMA1", "HDMA2", "HDMA3", "HDMA4", "HDMA5", "LCDMODE" };
			for (int i = 0; i < names.length; i++) {
				block(out, names[i], cgbRegisters[i], 1);
			}
			// Each palette is a long split into two 32-bit values, low half first: 8 bytes per
			// palette and 64 per block. Palette 3 sits at bytes 24 to 31, which palette() reads
			// back as values 6 and 7.
			ByteArrayOutputStream bgp = new ByteArrayOutputStream(), obp = new ByteArrayOutputStream();
			for (int i = 0; i < 8; i++) {
				writeInt(bgp, (int) lcd.getBGP(i));
				writeInt(bgp, (int) (lcd.getBGP(i) >> 32));
				writeInt(obp, (int) lcd.getOBP(i));
				writeInt(obp, (int) (lcd.getOBP(i) >> 32));
			}
			block(out, "BGPAL", bgp.toByteArray());
			block(out, "OBPAL", obp.toByteArray());
		}

		GBSoundController.State sound = state.getSoundState();
		// Same order as SOUND_REGISTERS; any mismatch stores values under the wrong names.
		int[] soundRegisters = { sound.getRegNR10(), sound.getRegNR11(), sound.getRegNR12(), sound.getRegNR13(), sound.getRegNR14(), sound.getRegNR21(), sound.getRegNR22(),
				sound.getRegNR23(), sound.getRegNR24(), sound.getRegNR30(), sound.getRegNR31(), sound.getRegNR32(), sound.getRegNR33(), sound.getRegNR34(), sound.getRegNR41(),
				sound.getRegNR42(), sound.getRegNR43(), sound.getRegNR44(), sound.getRegNR50(), sound.getRegNR51(), sound.getRegNR52() };
		for (int i = 0; i < SOUND_REGISTERS.length; i++) {
			block(out, SOUND_REGISTERS[i], soundRegisters[i], 1);
		}
		block(out, "WAVE", sound.getWaveRAM());
		// Five 32-bit values per channel, 80 bytes in all. The reader finds field k of channel c
		// at value index c * 5 + k; for example, channel 2's position is index 14, bytes 56 to 59.
		ByteArrayOutputStream channels = new ByteArrayOutputStream();
		for (int i = 0; i < 4; i++) {
			writeInt(channels, sound.getLength(i));
			writeInt(channels, sound.getVolume(i));
			writeInt(channels, sound.getEnvelopeTimer(i));
			writeInt(channels, sound.getTimer(i));
			writeInt(channels, sound.getPosition(i));
		}
		block(out, "SNDCHANNELS", channels.toByteArray());
		block(out, "LFSR", sound.getLFSR(), 4);
		block(out, "SWEEPTIMER", sound.getSweepTimer(), 4);
		block(out, "SWEEPSHADOW", sound.getSweepShadow(), 4);
		block(out, "SWEEPENABLED", sound.isSweepEnabled() ? 1 : 0, 1);
		block(out, "FRAMESEQUENCER", sound.getFrameSequencerStep(), 4);

		GBCartridge.State cartridge = state.getCartridgeState();
		// Written only when the state has a cartridge; on reading, a ROMBANK block is what makes
		// FileState expose one.
		if (cartridge != null) {
			block(out, "ROMBANK", cartridge.getRomBank(), 2);
			block(out, "SRAMBANK", cartridge.getRamBank(), 1);
			block(out, "MBCMODE", cartridge.getBankingMode(), 1);
			block(out, "SRAMENABLE", cartridge.isSRAMenabled() ? 1 : 0, 1);
			block(out, "SRAM", cartridge.getSRAM());
			block(out, "RTC", cartridge.getRTC());
			block(out, "RTCLATCHED", cartridge.getLatchedRTC());
			block(out, "RTCCYCLES", cartridge.getRTCcycles(), 4);
			block(out, "RTCLATCH", cartridge.getRTClatch(), 1);
		}

		// The file is opened only after every block is built, so a failure while gathering state
		// leaves an existing file untouched.
		try (OutputStream file2 = new FileOutputStream(file)) {
			out.writeTo(file2);
		}
	}

	/**
	 * Block layout: the name in ISO-8859-1, a 0 terminator, the data length as four bytes low
	 * first via writeInt, then the data.
	 */
	private static void block(ByteArrayOutputStream out, String name, byte[] data) {
		out.writeBytes(name.getBytes(StandardCharsets.ISO_8859_1));
		out.write(0);
		writeInt(out, data.length);
		out.writeBytes(data);
	}

	/**
	 * One byte per entry, keeping the low 8 bits of each int.
	 */
	private static void block(ByteArrayOutputStream out, String name, int[] data) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		writeBytes(bytes, data, data.length);
		block(out, name, bytes.toByteArray());
	}

	/**
	 * The reading side decodes these number blocks with value(), low byte first.
	 */
	private static void block(ByteArrayOutputStream out, String name, int value, int size) {
		block(out, name, number(value, size));
	}

	/** The machine state as read from the blocks; nothing changes it, so clone() returns it. */
	private static class FileState implements GameBoy.State {
		/**
		 * The parsed blocks, read by the nested views through the enclosing instance; nothing here
		 * modifies them.
		 */
		private final Map<String, byte[]> blocks;
		private final Cpu cpu = new Cpu();
		private final Lcd lcd = new Lcd();
		private final Sound sound = new Sound();
		private final Cartridge cartridge;

		FileState(Map<String, byte[]> blocks) {
			this.blocks = blocks;
			// null when no ROMBANK block exists, which matches a state written without a
			// cartridge.
			this.cartridge = blocks.containsKey("ROMBANK") ? new Cartridge() : null;
		}

		/** A block's number, unsigned, 0 if the block is missing */
		int value(String name) {
			// Little-endian over at most the first 4 bytes: {0x34, 0x12} gives 0x1234, and an
			// empty or missing block gives 0. A set top bit in a fourth byte makes the result
			// negative.
			byte[] data = blocks.getOrDefault(name, new byte[0]);
			int value = 0;
			for (int i = Math.min(data.length, 4) - 1; i >= 0; i--) {
				value = value << 8 | data[i] & 0xff;
			}
			return value;
		}

		/**
		 * An unsigned copy of a block, empty when the block is missing. A new array is built on
		 * each call, so a caller changing it leaves the block as it was.
		 */
		int[] bytes(String name) {
			byte[] data = blocks.getOrDefault(name, new byte[0]);
			int[] bytes = new int[data.length];
			for (int i = 0; i < data.length; i++) {
				bytes[i] = data[i] & 0xff;
			}
			return bytes;
		}

		/** The index-th number of 32 bits in a block */
		int value(String name, int index) {
			int[] bytes = bytes(name);
			// Value index 3 covers bytes 12 to 15; a block too short for the whole value yields 0.
			int offset = index * 4;
			return offset + 4 > bytes.length ? 0 : bytes[offset] | bytes[offset + 1] << 8 | bytes[offset + 2] << 16 | bytes[offset + 3] << 24;
		}

		long palette(String name, int palette) {
			// The mask keeps the low half from sign-extending over the high half taken from the
			// next value.
			return value(name, palette * 2) & 0xffffffffL | (long) value(name, palette * 2 + 1) << 32;
		}

		@Override
		public GameBoy.State clone() {
			// Getters decode from the unchanging map on each call, so this object can serve as its
			// own copy.
			return this;
		}

		@Override
		public int[] getWRam() {
			return bytes("WRAM");
		}

		@Override
		public int[] getHRam() {
			int[] io = bytes("IO");
			// Any other length, including a missing block, gives 256 zeros.
			return io.length == 0x100 ? io : new int[0x100];
		}

		@Override
		public GBCartridge.State getCartridgeState() {
			return cartridge;
		}

		@Override
		public LR35902.State getCPUstate() {
			return cpu;
		}

		@Override
		public GBLCDController.State getLCDstate() {
			return lcd;
		}

		@Override
		public GBSoundController.State getSoundState() {
			return sound;
		}

		@Override
		public boolean isPrevSTATline() {
			return value("STATLINE") != 0;
		}

		@Override
		public boolean isBootROMenabled() {
			return value("BOOTROM") != 0;
		}

		@Override
		public int getCounter() {
			return value("DIVCOUNTER");
		}

		@Override
		public GameBoy.TIMAState getTimaState() {
			// Numbers past the last TIMAState constant map to that last constant.
			return GameBoy.TIMAState.values()[Math.min(value("TIMASTATE"), GameBoy.TIMAState.values().length - 1)];
		}

		@Override
		public int getSerialCounter() {
			return value("SERIALCOUNTER");
		}

		@Override
		public int getRegSVBK() {
			return value("SVBK");
		}

		@Override
		public boolean isDoubleSpeed() {
			return value("DOUBLESPEED") != 0;
		}

		@Override
		public boolean isDmgMode() {
			return value("DMGMODE") != 0;
		}

		/**
		 * Every getter reads the enclosing FileState's blocks again, so no decoded copy is kept.
		 */
		private class Cpu implements LR35902.State {
			@Override
			public LR35902.State clone() {
				return this;
			}

			@Override
			public int getRegAF() {
				// the CPU keeps the flags in its own layout
				int af = value("AF");
				// Reverses the writer's move: file bit 7 goes to 6, bit 5 to 4, bit 4 to 0 and bit
				// 6 to 1, and file bits 0 to 3 are dropped. File byte 0xF0 gives 0x53.
				return (af & 0xff00) | ((af & 0xa0) >> 1) | ((af & 0x10) >> 4) | ((af & 0x40) >> 5);
			}

			@Override
			public int getRegBC() {
				return value("BC");
			}

			@Override
			public int getRegDE() {
				return value("DE");
			}

			@Override
			public int getRegHL() {
				return value("HL");
			}

			@Override
			public int getRegPC() {
				return value("PC");
			}

			@Override
			public int getRegSP() {
				return value("SP");
			}

			@Override
			public boolean isAfterEI() {
				return value("EIDELAY") != 0;
			}

			@Override
			public boolean isFlagIME() {
				return value("IME") != 0;
			}

			@Override
			public boolean isSkip() {
				return value("HALTBUG") != 0;
			}

			@Override
			public int getCycleCount() {
				return value("CPUCYCLES");
			}

			@Override
			public boolean isHalted() {
				// Bit 0 of the HALT block; bit 1 is read by isJustHalted.
				return (value("HALT") & 1) != 0;
			}

			@Override
			public boolean isJustHalted() {
				return (value("HALT") & 2) != 0;
			}
		}

		private class Lcd implements GBLCDController.State {
			@Override
			public GBLCDController.State clone() {
				return this;
			}

			@Override
			public int getTimer() {
				return value("LCDTIMER");
			}

			@Override
			public int[] getVram() {
				return bytes("VRAM");
			}

			@Override
			public int[] getOam() {
				int[] oam = bytes("OAM");
				// OAM shorter than 160 entries is replaced by 160 zeros; a longer one is returned
				// whole.
				return oam.length >= 0xa0 ? oam : new int[0xa0];
			}

			@Override
			public int getRegLCDC() {
				return value("LCDC");
			}

			@Override
			public int getRegSTAT() {
				return value("STAT");
			}

			@Override
			public int getRegSCY() {
				return value("SCY");
			}

			@Override
			public int getRegSCX() {
				return value("SCX");
			}

			@Override
			public int getRegLY() {
				return value("LY");
			}

			@Override
			public int getRegLYC() {
				return value("LYC");
			}

			@Override
			public int getRegWY() {
				return value("WY");
			}

			@Override
			public int getRegWX() {
				return value("WX");
			}

			@Override
			public int getRegBGP() {
				return value("BGP");
			}

			@Override
			public int getRegOBP0() {
				return value("OBP0");
			}

			@Override
			public int getRegOBP1() {
				return value("OBP1");
			}

			@Override
			public int getRegDMA() {
				return value("DMA");
			}

			@Override
			public int getRegBGPI() {
				return value("BGPI");
			}

			@Override
			public int getRegOBPI() {
				return value("OBPI");
			}

			@Override
			public int getRegOPRI() {
				return value("OPRI");
			}

			@Override
			public boolean hasCGBpalettes() {
				// True only when the file has a BGPAL block, which writeToFile emits for a Game
				// Boy Color.
				return blocks.containsKey("BGPAL");
			}

			@Override
			public long getBGP(int palette) {
				// Bytes palette * 8 to palette * 8 + 7 of the block; 0 when the block is too
				// short.
				return palette("BGPAL", palette);
			}

			@Override
			public long getOBP(int palette) {
				return palette("OBPAL", palette);
			}

			@Override
			public int getRegVBK() {
				return value("VBK");
			}

			@Override
			public int getRegHDMA1() {
				return value("HDMA1");
			}

			@Override
			public int getRegHDMA2() {
				return value("HDMA2");
			}

			@Override
			public int getRegHDMA3() {
				return value("HDMA3");
			}

			@Override
			public int getRegHDMA4() {
				return value("HDMA4");
			}

			@Override
			public int getRegHDMA5() {
				return value("HDMA5");
			}

			@Override
			public int getMode() {
				return value("LCDMODE");
			}

			@Override
			public boolean isHdmaReady() {
				// Bit 4 of the packed LCD flags byte.
				return (value("LCDFLAGS") & 16) != 0;
			}

			@Override
			public int getMode3additionalTime() {
				return value("MODE3EXTRA");
			}

			@Override
			public int getLine153cycles() {
				return value("LINE153CYCLES");
			}

			@Override
			public boolean isFirstFrame() {
				return (value("LCDFLAGS") & 1) != 0;
			}

			@Override
			public boolean isLineMainPart() {
				return (value("LCDFLAGS") & 2) != 0;
			}

			@Override
			public boolean isLineLastCycle() {
				return (value("LCDFLAGS") & 4) != 0;
			}

			@Override
			public boolean isMode3lastCycles() {
				return (value("LCDFLAGS") & 8) != 0;
			}
		}

		private class Sound implements GBSoundController.State {
			@Override
			public GBSoundController.State clone() {
				return this;
			}

			@Override
			public int getRegNR10() {
				return value("NR10");
			}

			@Override
			public int getRegNR11() {
				return value("NR11");
			}

			@Override
			public int getRegNR12() {
				return value("NR12");
			}

			@Override
			public int getRegNR13() {
				return value("NR13");
			}

			@Override
			public int getRegNR14() {
				return value("NR14");
			}

			@Override
			public int getRegNR21() {
				return value("NR21");
			}

			@Override
			public int getRegNR22() {
				return value("NR22");
			}

			@Override
			public int getRegNR23() {
				return value("NR23");
			}

			@Override
			public int getRegNR24() {
				return value("NR24");
			}

			@Override
			public int getRegNR30() {
				return value("NR30");
			}

			@Override
			public int getRegNR31() {
				return value("NR31");
			}

			@Override
			public int getRegNR32() {
				return value("NR32");
			}

			@Override
			public int getRegNR33() {
				return value("NR33");
			}

			@Override
			public int getRegNR34() {
				return value("NR34");
			}

			@Override
			public int getRegNR41() {
				return value("NR41");
			}

			@Override
			public int getRegNR42() {
				return value("NR42");
			}

			@Override
			public int getRegNR43() {
				return value("NR43");
			}

			@Override
			public int getRegNR44() {
				return value("NR44");
			}

			@Override
			public int getRegNR50() {
				return value("NR50");
			}

			@Override
			public int getRegNR51() {
				return value("NR51");
			}

			@Override
			public int getRegNR52() {
				return value("NR52");
			}

			@Override
			public int[] getWaveRAM() {
				int[] wave = bytes("WAVE");
				// Returns at least 16 entries; a shorter or missing block gives 16 zeros.
				return wave.length >= 16 ? wave : new int[16];
			}

			@Override
			public int getLength(int channel) {
				// Field 0 of the channel's five 32-bit values; the following getters take fields 1
				// to 4.
				return value("SNDCHANNELS", channel * 5);
			}

			@Override
			public int getVolume(int channel) {
				return value("SNDCHANNELS", channel * 5 + 1);
			}

			@Override
			public int getEnvelopeTimer(int channel) {
				return value("SNDCHANNELS", channel * 5 + 2);
			}

			@Override
			public int getTimer(int channel) {
				return value("SNDCHANNELS", channel * 5 + 3);
			}

			@Override
			public int getPosition(int channel) {
				return value("SNDCHANNELS", channel * 5 + 4);
			}

			@Override
			public int getLFSR() {
				return value("LFSR");
			}

			@Override
			public int getSweepTimer() {
				return value("SWEEPTIMER");
			}

			@Override
			public int getSweepShadow() {
				return value("SWEEPSHADOW");
			}

			@Override
			public boolean isSweepEnabled() {
				return value("SWEEPENABLED") != 0;
			}

			@Override
			public int getFrameSequencerStep() {
				return value("FRAMESEQUENCER");
			}
		}

		/**
		 * Created only when the blocks include ROMBANK; each getter reads its block on demand.
		 */
		private class Cartridge implements GBCartridge.State {
			@Override
			public GBCartridge.State clone() {
				return this;
			}

			@Override
			public int[] getSRAM() {
				return bytes("SRAM");
			}

			@Override
			public int getRomBank() {
				return value("ROMBANK");
			}

			@Override
			public int getRamBank() {
				return value("SRAMBANK");
			}

			@Override
			public int getBankingMode() {
				return value("MBCMODE");
			}

			@Override
			public boolean isSRAMenabled() {
				return value("SRAMENABLE") != 0;
			}

			@Override
			public int[] getRTC() {
				int[] rtc = bytes("RTC");
				// Returns at least five entries; fewer gives an all-zero array of five.
				return rtc.length >= 5 ? rtc : new int[5];
			}

			@Override
			public int[] getLatchedRTC() {
				int[] rtc = bytes("RTCLATCHED");
				return rtc.length >= 5 ? rtc : new int[5];
			}

			@Override
			public int getRTCcycles() {
				return value("RTCCYCLES");
			}

			@Override
			public int getRTClatch() {
				return value("RTCLATCH");
			}
		}
	}
}
