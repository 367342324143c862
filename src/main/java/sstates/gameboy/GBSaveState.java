package sstates.gameboy;

import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import sstates.SaveState;

/** A Game Boy save state in one of the formats the Game Boy reads. */
public abstract class GBSaveState extends SaveState {

	/**
	 * Reads a Game Boy state file of the given ROM: a file that ends with a BESS footer (a .bess
	 * file, or another format with BESS appended) is read as BESS, any other as BGB's format.
	 */
	public static GBSaveState from(File state, File rom) throws IOException {
		ByteBuffer in = readFile(state);
		int end = in.limit();
		// The last 8 bytes hold the offset of the first BESS block, then the letters BESS read as
		// a little-endian int. A file shorter than 8 bytes cannot hold both.
		if (end >= 8 && in.getInt(end - 4) == ('B' | 'E' << 8 | 'S' << 16 | 'S' << 24)) {
			try {
				return new BGBSaveState(readBESS(in, in.getInt(end - 8)), rom);
			} catch (BufferUnderflowException | IndexOutOfBoundsException | IllegalArgumentException | NegativeArraySizeException e) {
				// Any offset or size in the file that points outside it ends here: underflow from
				// relative reads, index errors from absolute ones, a position past the limit, or a
				// negative memory size.
				throw new IOException("Truncated BESS save state: " + state.getName());
			}
		}
		return new BGBSaveState(BGBSaveState.readBlocks(in), rom);
	}

	/**
	 * Converts the BESS blocks (4 letters, a length of 32 bits, the data) into the blocks of BGB's
	 * format: CORE's registers, memory mapped registers and the memories it points to, the MBC
	 * register writes and the RTC. What BESS does not hold stays 0.
	 */
	private static Map<String, byte[]> readBESS(ByteBuffer in, int offset) throws IOException {
		Map<String, byte[]> blocks = new LinkedHashMap<>();
		int romBank = 1, ramBank = 0, mode = 0, ramEnable = 0;
		boolean core = false;
		in.position(offset);
		while (true) {
			byte[] id = new byte[4];
			in.get(id);
			// One char per byte, so the id compares exactly.
			String name = new String(id, "ISO-8859-1");
			int length = in.getInt();
			int start = in.position();
			if (name.equals("END ")) {
				break;
			} else if (name.equals("CORE")) {
				core = true;
				boolean cgb = in.get(start + 4) == 'C';
				put(blocks, "cgb", cgb ? 1 : 0, 1);
				String[] pairs = { "PC", "AF", "BC", "DE", "HL", "SP" };
				for (int i = 0; i < pairs.length; i++) {
					put(blocks, pairs[i], in.getShort(start + 8 + 2 * i), 2);
				}
				put(blocks, "IME", in.get(start + 0x14), 1);
				put(blocks, "HALT", in.get(start + 0x16) == 1 ? 1 : 0, 1);
				byte[] io = new byte[0x100];
				in.position(start + 0x18);
				in.get(io, 0, 0x80);
				io[0xff] = in.get(start + 0x15);
				byte[] hram = memory(in, start + 0xb8);
				// At most 0x7f bytes, so HRAM never overwrites IE at io[0xff].
				System.arraycopy(hram, 0, io, 0x80, Math.min(hram.length, 0x7f));
				blocks.put("IO", io);
				// DIV is the high byte of the divider counter: DIV 0x12 becomes 0x1200.
				put(blocks, "DIVCOUNTER", (io[0x04] & 0xff) << 8, 4);
				// Bit 0 of 0x50 clear means the boot ROM is still mapped.
				put(blocks, "BOOTROM", (io[0x50] & 1) == 0 ? 1 : 0, 1);
				blocks.put("WRAM", memory(in, start + 0x98));
				blocks.put("VRAM", memory(in, start + 0xa0));
				blocks.put("SRAM", memory(in, start + 0xa8));
				blocks.put("OAM", memory(in, start + 0xb0));
				String[] registers = { "LCDC", "STAT", "SCY", "SCX", "LY", "LYC", "DMA", "BGP", "OBP0", "OBP1", "WY", "WX" };
				for (int i = 0; i < registers.length; i++) {
					put(blocks, registers[i], io[0x40 + i], 1);
				}
				// The nulls skip 0x15 and 0x1f, so sound[i] always pairs with io[0x10 + i].
				String[] sound = { "NR10", "NR11", "NR12", "NR13", "NR14", null, "NR21", "NR22", "NR23", "NR24", "NR30", "NR31", "NR32", "NR33", "NR34", null, "NR41", "NR42",
						"NR43", "NR44", "NR50", "NR51", "NR52" };
				for (int i = 0; i < sound.length; i++) {
					if (sound[i] != null) {
						put(blocks, sound[i], io[0x10 + i], 1);
					}
				}
				blocks.put("WAVE", Arrays.copyOfRange(io, 0x30, 0x40));
				if (cgb) {
					put(blocks, "SVBK", io[0x70] & 7, 1);
					put(blocks, "DOUBLESPEED", (io[0x4d] & 0x80) != 0 ? 1 : 0, 1);
					put(blocks, "VBK", io[0x4f] & 1, 1);
					String[] cgbRegisters = { "HDMA1", "HDMA2", "HDMA3", "HDMA4", "HDMA5" };
					for (int i = 0; i < cgbRegisters.length; i++) {
						put(blocks, cgbRegisters[i], io[0x51 + i], 1);
					}
					put(blocks, "BGPI", io[0x68], 1);
					put(blocks, "OBPI", io[0x6a], 1);
					put(blocks, "OPRI", io[0x6c], 1);
					blocks.put("BGPAL", memory(in, start + 0xc0));
					blocks.put("OBPAL", memory(in, start + 0xc8));
				}
			} else if (name.equals("MBC ")) {
				// Each write is a 16-bit address and a value byte. They are replayed in order, so
				// the last write wins, and a trailing partial entry is ignored.
				for (int i = 0; i + 3 <= length; i += 3) {
					int address = in.getShort(start + i) & 0xffff;
					int value = in.get(start + i + 2) & 0xff;
					if (address < 0x2000) {
						ramEnable = (value & 0x0f) == 0x0a ? 1 : 0;
					} else if (address < 0x3000) {
						// Keeps the ninth bit that a write to 0x3000 may have set.
						romBank = romBank & 0x100 | value;
					} else if (address < 0x4000) {
						// MBC5's ninth bit; the other MBCs are written at 0x2000
						romBank = romBank & 0xff | (value & 1) << 8;
					} else if (address < 0x6000) {
						ramBank = value;
					} else if (address < 0x8000) {
						mode = value & 1;
					}
				}
			} else if (name.equals("RTC ")) {
				byte[] rtc = new byte[5], latched = new byte[5];
				for (int i = 0; i < 5; i++) {
					// Each RTC field takes 4 bytes, of which only the low one is kept; the latched
					// copy starts 0x14 bytes later.
					rtc[i] = in.get(start + 4 * i);
					latched[i] = in.get(start + 0x14 + 4 * i);
				}
				blocks.put("RTC", rtc);
				blocks.put("RTCLATCHED", latched);
			}
			// Moves to the next block however much was read, so unknown blocks are skipped.
			in.position(start + length);
		}
		if (!core) {
			throw new IOException("BESS save state without CORE block");
		}
		put(blocks, "ROMBANK", romBank, 2);
		put(blocks, "SRAMBANK", ramBank, 1);
		put(blocks, "MBCMODE", mode, 1);
		put(blocks, "SRAMENABLE", ramEnable, 1);
		return blocks;
	}

	/** A memory CORE points to: its size and its offset in the file, 32 bits each */
	private static byte[] memory(ByteBuffer in, int sizeAndOffset) {
		int size = in.getInt(sizeAndOffset);
		int offset = in.getInt(sizeAndOffset + 4);
		byte[] data = new byte[size];
		// The absolute get leaves the buffer position unchanged.
		in.get(offset, data);
		return data;
	}

	private static void put(Map<String, byte[]> blocks, String name, int value, int size) {
		blocks.put(name, number(value, size));
	}

	/** A number of size bytes, little-endian */
	static byte[] number(int value, int size) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			// number(0x1234, 2) gives {0x34, 0x12}; bits beyond size bytes are dropped.
			data[i] = (byte) (value >> 8 * i);
		}
		return data;
	}
}
