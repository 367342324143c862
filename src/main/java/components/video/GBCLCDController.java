package components.video;

import java.util.Arrays;

/**
 * The LCD controller of the Game Boy Color: 16 KB of VRAM in two banks (VBK), 8 background and 8
 * object palettes of four 15-bit colours (BCPS/BCPD, OCPS/OCPD), the object priority mode (OPRI)
 * and the HDMA registers, whose transfers the system carries out. KEY0 chooses between CGB mode
 * and the DMG mode a Game Boy cartridge runs in.
 */
public class GBCLCDController extends GBLCDController {

	private int mode;
	private int regVBK;
	private int regBGPI;
	private int regOBPI;
	private int regOPRI;
	private final int[] bgPalettes = new int[64];
	private final int[] objPalettes = new int[64];
	private int regHDMA1;
	private int regHDMA2;
	private int regHDMA3;
	private int regHDMA4;
	private int regHDMA5;

	public GBCLCDController() {
		// Two 8 KB banks; readVRAM and writeVRAM put bank 1 at offset 0x2000.
		vram = new int[0x4000];
	}

	/**
	 * Returns 1 in CGB mode and 0 in DMG mode (KEY0).
	 */
	@Override
	public int getMode() {
		return mode;
	}

	@Override
	public boolean isOBJxBasedPriority() {
		// DMG mode always uses X-based object priority; in CGB mode OPRI bit 0 set selects it.
		return mode == 0 || (regOPRI & 0x01) != 0;
	}

	public int getRegHDMA1() {
		return regHDMA1;
	}

	public int getRegHDMA2() {
		return regHDMA2;
	}

	public int getRegHDMA3() {
		return regHDMA3;
	}

	public int getRegHDMA4() {
		return regHDMA4;
	}

	/**
	 * Returns whether a transfer runs: HDMA5 reads bit 7 clear with the blocks left minus 1 then,
	 * 0xFF otherwise.
	 */
	public boolean isHdmaActive() {
		return (regHDMA5 & 0x80) == 0;
	}

	/**
	 * Returns whether an H-Blank DMA block may be transferred now (mode 0, or the LCD is off).
	 */
	public boolean isHdmaReady() {
		return hdmaReady;
	}

	/**
	 * Moves source and destination on by the 16 bytes of a block just transferred and counts the
	 * block off; after the last one HDMA5 reads 0xFF.
	 */
	public void hdmaBlockTransferred() {
		int source = (regHDMA1 << 8 | regHDMA2) + 0x10;
		int destination = (regHDMA3 << 8 | regHDMA4) + 0x10;
		// Source stays 16 bits and destination within 0x1FF0, low nibbles clear: destination
		// 0x1FF0 plus a block wraps to 0x0000.
		regHDMA1 = source >> 8 & 0xFF;
		regHDMA2 = source & 0xF0;
		regHDMA3 = destination >> 8 & 0x1F;
		regHDMA4 = destination & 0xF0;
		// HDMA5 counts blocks left minus one: 2 means three blocks, reading 1, 0 and then 0xFF.
		regHDMA5 = regHDMA5 == 0 ? 0xFF : regHDMA5 - 1;
		fireOutputAvailable(0x55, regHDMA5);
	}

	/**
	 * Packs the four colours of a palette 16 bits apart, colour 0 lowest.
	 */
	private static long getPalette(int[] palettes, int index) {
		long palette = 0;
		for (int i = 3; i >= 0; i--) {
			// Each colour is two bytes, low byte first, eight bytes per palette: colour 1 of
			// palette 2 is bytes 18 and 19.
			palette = palette << 16 | palettes[index << 3 | i << 1 | 1] << 8 | palettes[index << 3 | i << 1];
		}
		return palette;
	}

	private static void setPalette(int[] palettes, int index, long value) {
		for (int i = 0; i < 8; i++) {
			// Byte i of value goes to byte i of the palette, the inverse of getPalette.
			palettes[index << 3 | i] = (int) (value >> (i << 3)) & 0xFF;
		}
	}

	@Override
	public long getBGP(int index, int forced) {
		return getPalette(bgPalettes, forced & 7);
	}

	@Override
	public long getOBP(int index) {
		return getPalette(objPalettes, index & 7);
	}

	@Override
	public void setBGP(int index, long value) {
		setPalette(bgPalettes, index & 7, value);
	}

	@Override
	public void setOBP(int index, long value) {
		setPalette(objPalettes, index & 7, value);
	}

	@Override
	protected int readVRAM(int index) {
		// Index must be below 0x2000; bank 1 adds 0x2000.
		return super.readVRAM(regVBK << 13 | index);
	}

	@Override
	protected void writeVRAM(int index, int value, boolean DMA) {
		super.writeVRAM(regVBK << 13 | index, value, DMA);
	}

	@Override
	public void processInput(int address, int value, int deltaCycles) {
		switch (address) {
		case 0x4C:
			// KEY0: bit 2 or 3 leaves CGB mode
			mode = (value & 0x0C) != 0 ? 0 : 1;
			return;
		case 0x4F:
			// VBK only changes in CGB mode; it reads back with bits 1-7 set.
			if (mode != 0) {
				regVBK = value & 0x01;
			}
			fireOutputAvailable(address, 0xFE | regVBK);
			return;
		case 0x51:
			regHDMA1 = value;
			return;
		case 0x52:
			// Low nibbles of source and destination are dropped, and the destination keeps 13
			// bits, an offset within VRAM.
			regHDMA2 = value & 0xF0;
			return;
		case 0x53:
			regHDMA3 = value & 0x1F;
			return;
		case 0x54:
			regHDMA4 = value & 0xF0;
			return;
		case 0x55:
			// Writing bit 7 clear while an H-Blank DMA runs stops it; otherwise a transfer of
			// (value & 0x7F) + 1 blocks starts.
			if (isHdmaActive() && (value & 0x80) == 0) {
				// Stopping sets bit 7 and keeps the blocks left in the low bits.
				regHDMA5 |= 0x80;
			} else {
				// Bit 7 clear marks the transfer active; the low 7 bits hold the blocks minus one.
				regHDMA5 = value & 0x7F;
			}
			fireOutputAvailable(address, regHDMA5);
			return;
		case 0x68:
			// Bit 6 is not stored and reads back as set.
			regBGPI = value & 0xBF;
			fireOutputAvailable(address, 0x40 | regBGPI);
			return;
		case 0x6A:
			regOBPI = value & 0xBF;
			fireOutputAvailable(address, 0x40 | regOBPI);
			return;
		case 0x69:
			regBGPI = writePalette(address, regBGPI, bgPalettes, value, deltaCycles);
			return;
		case 0x6B:
			regOBPI = writePalette(address, regOBPI, objPalettes, value, deltaCycles);
			return;
		case 0x6C:
			regOPRI = value & 0x01;
			fireOutputAvailable(address, 0xFE | regOPRI);
			return;
		}
		super.processInput(address, value, deltaCycles);
	}

	/**
	 * Writes a palette byte unless the controller is drawing (mode 3); the index moves on in
	 * either case when its bit 7 asks for it. The new index is output before the data, so with
	 * auto-increment a listener finds the byte written one before it. Returns the new index register.
	 */
	private int writePalette(int address, int index, int[] palettes, int value, int deltaCycles) {
		update(deltaCycles);
		// With the LCD off the byte is always stored.
		if (!isLCDDisplayEnabled() || (getRegSTAT() & 0x03) != 0x03) {
			palettes[index & 0x3F] = value;
		}
		if ((index & 0x80) != 0) {
			// The 6-bit index wraps and bit 7 is kept: 0xBF becomes 0x80.
			index = index & 0x80 | index + 1 & 0x3F;
		}
		fireOutputAvailable(address - 1, 0x40 | index);
		fireOutputAvailable(address, value);
		timerMode += deltaCycles;
		return index;
	}

	@Override
	public void reset() {
		// Cleared before super.reset() so any VRAM access during the base reset goes to bank 0.
		regVBK = 0;
		super.reset();
		mode = 1;
		regBGPI = 0;
		regOBPI = 0;
		regOPRI = 0;
		// Background palettes start as all 0xFF bytes, object palettes as all 0.
		Arrays.fill(bgPalettes, 0xFF);
		Arrays.fill(objPalettes, 0x00);
		regHDMA1 = regHDMA2 = regHDMA3 = regHDMA4 = 0;
		regHDMA5 = 0xFF;
		// Listeners get the read-back forms of the reset registers, unused bits set.
		fireOutputAvailable(0x4F, 0xFE);
		fireOutputAvailable(0x55, 0xFF);
		fireOutputAvailable(0x68, 0x40);
		fireOutputAvailable(0x6A, 0x40);
		fireOutputAvailable(0x6C, 0xFE);
	}

	@Override
	public State getState() {
		// Base fields come from the wrapped state; the CGB fields are read live from this
		// controller, so clone() is needed for a snapshot.
		final State state = super.getState();
		return new State() {

			@Override
			public State clone() {
				return new StateClone(this);
			}

			@Override
			public int getTimer() {
				return state.getTimer();
			}

			@Override
			public int[] getVram() {
				return state.getVram();
			}

			@Override
			public int[] getOam() {
				return state.getOam();
			}

			@Override
			public int getRegLCDC() {
				return state.getRegLCDC();
			}

			@Override
			public int getRegSTAT() {
				return state.getRegSTAT();
			}

			@Override
			public int getRegSCY() {
				return state.getRegSCY();
			}

			@Override
			public int getRegSCX() {
				return state.getRegSCX();
			}

			@Override
			public int getRegLY() {
				return state.getRegLY();
			}

			@Override
			public int getRegLYC() {
				return state.getRegLYC();
			}

			@Override
			public int getRegWY() {
				return state.getRegWY();
			}

			@Override
			public int getRegWX() {
				return state.getRegWX();
			}

			@Override
			public int getRegBGP() {
				return state.getRegBGP();
			}

			@Override
			public int getRegOBP0() {
				return state.getRegOBP0();
			}

			@Override
			public int getRegOBP1() {
				return state.getRegOBP1();
			}

			@Override
			public int getRegDMA() {
				return state.getRegDMA();
			}

			@Override
			public int getMode3additionalTime() {
				return state.getMode3additionalTime();
			}

			@Override
			public int getLine153cycles() {
				return state.getLine153cycles();
			}

			@Override
			public boolean isFirstFrame() {
				return state.isFirstFrame();
			}

			@Override
			public boolean isLineMainPart() {
				return state.isLineMainPart();
			}

			@Override
			public boolean isLineLastCycle() {
				return state.isLineLastCycle();
			}

			@Override
			public boolean isMode3lastCycles() {
				return state.isMode3lastCycles();
			}

			@Override
			public boolean isHdmaReady() {
				return state.isHdmaReady();
			}

			@Override
			public int getRegBGPI() {
				return regBGPI;
			}

			@Override
			public int getRegOBPI() {
				return regOBPI;
			}

			@Override
			public int getRegOPRI() {
				return regOPRI;
			}

			@Override
			public boolean hasCGBpalettes() {
				return true;
			}

			@Override
			public long getBGP(int forced) {
				// forced is used unmasked, so it must be 0-7.
				return getPalette(bgPalettes, forced);
			}

			@Override
			public long getOBP(int palNum) {
				return getPalette(objPalettes, palNum);
			}

			@Override
			public int getRegVBK() {
				return regVBK;
			}

			@Override
			public int getRegHDMA1() {
				return regHDMA1;
			}

			@Override
			public int getRegHDMA2() {
				return regHDMA2;
			}

			@Override
			public int getRegHDMA3() {
				return regHDMA3;
			}

			@Override
			public int getRegHDMA4() {
				return regHDMA4;
			}

			@Override
			public int getRegHDMA5() {
				return regHDMA5;
			}

			@Override
			public int getMode() {
				return mode;
			}

		};
	}

	/**
	 * A state with the CGB registers of a GBCLCDController; a state without CGB palettes leaves
	 * them as they are.
	 */
	@Override
	public void setState(State state) {
		if (state.hasCGBpalettes()) {
			mode = state.getMode();
			regVBK = state.getRegVBK();
			regBGPI = state.getRegBGPI();
			regOBPI = state.getRegOBPI();
			regOPRI = state.getRegOPRI();
			for (int i = 0; i < 8; i++) {
				setPalette(bgPalettes, i, state.getBGP(i));
				setPalette(objPalettes, i, state.getOBP(i));
			}
			regHDMA1 = state.getRegHDMA1();
			regHDMA2 = state.getRegHDMA2();
			regHDMA3 = state.getRegHDMA3();
			regHDMA4 = state.getRegHDMA4();
			regHDMA5 = state.getRegHDMA5();
		}
		// The CGB registers, VBK included, are already restored when the base state is applied.
		super.setState(state);
	}

	protected static class StateClone extends GBLCDController.StateClone {
		private final int mode;
		private final int regVBK;
		private final int regBGPI;
		private final int regOBPI;
		private final int regOPRI;
		/**
		 * Palettes are kept packed, one long per palette, as getBGP and getOBP return them.
		 */
		private final long[] bgp = new long[8];
		private final long[] obp = new long[8];
		private final int regHDMA1;
		private final int regHDMA2;
		private final int regHDMA3;
		private final int regHDMA4;
		private final int regHDMA5;

		public StateClone(State original) {
			super(original);
			// The CGB values are copied here, so they stay fixed when the controller changes.
			mode = original.getMode();
			regVBK = original.getRegVBK();
			regBGPI = original.getRegBGPI();
			regOBPI = original.getRegOBPI();
			regOPRI = original.getRegOPRI();
			for (int i = 0; i < 8; i++) {
				bgp[i] = original.getBGP(i);
				obp[i] = original.getOBP(i);
			}
			regHDMA1 = original.getRegHDMA1();
			regHDMA2 = original.getRegHDMA2();
			regHDMA3 = original.getRegHDMA3();
			regHDMA4 = original.getRegHDMA4();
			regHDMA5 = original.getRegHDMA5();
		}

		@Override
		public State clone() {
			return new StateClone(this);
		}

		@Override
		public int getRegBGPI() {
			return regBGPI;
		}

		@Override
		public int getRegOBPI() {
			return regOBPI;
		}

		@Override
		public int getRegOPRI() {
			return regOPRI;
		}

		@Override
		public boolean hasCGBpalettes() {
			return true;
		}

		@Override
		public long getBGP(int forced) {
			return bgp[forced];
		}

		@Override
		public long getOBP(int palNum) {
			return obp[palNum];
		}

		@Override
		public int getRegVBK() {
			return regVBK;
		}

		@Override
		public int getRegHDMA1() {
			return regHDMA1;
		}

		@Override
		public int getRegHDMA2() {
			return regHDMA2;
		}

		@Override
		public int getRegHDMA3() {
			return regHDMA3;
		}

		@Override
		public int getRegHDMA4() {
			return regHDMA4;
		}

		@Override
		public int getRegHDMA5() {
			return regHDMA5;
		}

		@Override
		public int getMode() {
			return mode;
		}
	}
}
