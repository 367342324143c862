package components.video;

/**
 * V9938 video display processor
 *
 */
public class V9938 extends TMS9918A {
	/**
	 * Bits 14-16 of the VRAM address, kept 0-7 so that with the 14-bit base address they reach the
	 * 128k VRAM range.
	 */
	private int addressUpperBits;
	private int blinkColor;
	private int blinkPeriod;
	private int statusRegisterIndex;
	private int paletteIndex;
	private int registerPointer;
	private boolean autoIncrementRegisterPointer;
	private boolean paletteHiByteNext;
	private boolean overscan;
	private boolean pal;
	private int patternGeneratorAddress;

	/**
	 * Instantiates a new V9938 display.
	 *
	 */
	public V9938 (boolean pal) {
		// 128k VRAM, 16 colors palette
		super(pal ? 313 : 262, new int[128*1024], new int[16], false);
		this.pal = pal;
	}

	@Override
	protected int readVRAM (int address) {
		// The upper bits extend the 14-bit address from the base class, e.g. upper bits 2 and
		// address 0x0010 read 0x8010.
		return super.readVRAM(addressUpperBits << 14 | address);
	}

	@Override
	protected void writeVRAM (int address, int value) {
		// Writes are placed the same way as reads, so a byte written through the upper bits reads
		// back at that same address.
		super.writeVRAM(addressUpperBits << 14 | address, value);
	}

	/**
	 * Only the low four bits of the address are kept, so any address wraps onto one of the 16
	 * palette entries.
	 */
	@Override
	protected void cramWrite (int address, int value) {
		// Only 16 palette entries
		super.cramWrite(address & 0xf, value);
	}

	// Returns the VRAM address with the upper bits
	@Override
	public int getAddress() {
		return (addressUpperBits << 14) | super.getAddress();
	}

	// Increases the address register, increases upper address bits on overflow
	@Override
	protected void handleIncreaseAddress() {
		// Upper bits only carry in modes 8 and above; lower modes leave them untouched when the
		// base address wraps.
		int modeBits = getModeBits();
		if (modeBits < 8) {
			// For lower modes, use standard TMS9918A address increase
			super.handleIncreaseAddress();
			return;
		}
		// Only bits 0-2 of the upper address bits are used (supporting 128k VRAM)
		int oldAddress = getAddress();
		super.handleIncreaseAddress();
		int newAddress = getAddress();
		// A smaller address after the increase means the base address wrapped, e.g. 0x3fff to 0,
		// so one is carried into bits 14-16.
		if (newAddress < oldAddress) {
			// The mask keeps the carry within eight banks, so bank 7 wraps to bank 0.
			addressUpperBits = (addressUpperBits + 1) & 0x7;
		}
	}

	@Override
	public int getTextColor (int x, int y) {
		if (getModeBits() == 9) {
			int line = getLine();
			if (line >= getScreenHeight()) {
				// Outside of screen or in top/bottom border
				return super.getTextColor(x, y);
			}
			if (!isBlinkOn()) {
				// We are in the off period of the blinking, no need to check if a character pixel is blinking
				return super.getTextColor(x, y);
			}
			// Eight pixels share one blink byte, and each row of characters takes 80/8 = 10 bytes.
			int characterIndex = y + 80 / 8 * (line / 8) + x / 8;
			// Bit 7 holds the leftmost pixel of the group, so x & 7 is reversed with ^ 7.
			int bit = vram[characterIndex] & (1 << ((x & 7) ^ 7));
			if (bit != 0) {
				// The blink foreground is in the upper nibble of the blink color.
				return blinkColor >> 4;
			}
		}
		return super.getTextColor(x, y);
	}

	@Override
	public int getBackDropColor (int x, int y) {
		if (getModeBits() == 9) {
			if (x == 0) {
				return super.getBackDropColor(0, y);
			}
			// Exclude right border
			int screenX = x / 6;
			if (screenX >= 80) {
				// x is 6 times larger than the column index, and there are only 80 columns of characters
				return super.getBackDropColor(0, y);
			}
			if (!isBlinkOn()) {
				// No need to check for blinking pixel
				return super.getBackDropColor(0, y);
			}
			int characterIndex = y + 80 / 8 * (getLine() / 8) + screenX / 8;
			int bit = vram[characterIndex] & (1 << ((screenX & 7) ^ 7));
			if (bit != 0) {
				// The blink background is in the lower nibble of the blink color.
				return blinkColor & 0xf;
			} else {
				return super.getBackDropColor(0, y);
			}
		} else {
			return super.getBackDropColor(x, y);
		}
	}

	// Blinking is on when the upper nibble of the blink period is nonzero
	private boolean isBlinkOn () {
		// Only the upper nibble is tested; the lower nibble plays no part in the blink check.
		int countdown = blinkPeriod >> 4;
		return countdown > 0;
	}

	@Override
	public int getPatternGeneratorTableAddress () {
		if (getModeBits() == 9) {
			return patternGeneratorAddress;
		} else {
			return super.getPatternGeneratorTableAddress();
		}
	}

	@Override
	public int getScreenMapBaseAddress (int screenRows) {
		if (getModeBits() == 9) {
			// In mode 9 the low 12 bits of the screen map address are cleared.
			return super.getScreenMapBaseAddress(screenRows) & ~0xfff;
		} else {
			return super.getScreenMapBaseAddress(screenRows);
		}
	}

	@Override
	public int getColorTableAddress () {
		if (getModeBits() == 9) {
			// In mode 9 the low 9 bits of the color table address are cleared.
			return super.getColorTableAddress() & ~0x1ff;
		} else {
			return super.getColorTableAddress();
		}
	}

	@Override
	public int getScreenHeight () {
		if (overscan && getModeBits() == 9) {
			// With overscan, use 212 lines
			return 212;
		}
		return super.getScreenHeight();
	}

	@Override
	public int getScanlines () {
		// The count follows the flag given to the constructor or last set through register 9, not
		// the value that was fixed at construction.
		return pal ? 313 : 262;
	}

	@Override
	public void processInput (int port, int value, int cycles) {
		// Ports 0 and 1 go straight to the base class, which takes care of its own timing.
		if (port < 2) {
			super.processInput(port, value, cycles);
			return;
		}
		// The display is brought up to the current cycle before a palette or register write
		// changes its state.
		update(cycles);
		switch (port) {
		case 2: {
			processInputPort2(value);
			break;
		}
		case 3: {
			// Register 17 cannot be written indirectly, so the register pointer can only be set by
			// a direct write.
			if (registerPointer != 17) {
				regWrite(registerPointer, value);
			}
			if (autoIncrementRegisterPointer) {
				// The pointer wraps within 64 registers, so after 63 comes 0.
				registerPointer = (registerPointer + 1) & 0x3f;
			}
			break;
		}
		}
		// Only the path for ports 2 and 3 adds to the timer here.
		timer += cycles;
	}

	/**
	 * Palette writes come in pairs: the first byte sets the low byte of the entry, the second sets
	 * the high byte, and this alternation is held in paletteHiByteNext.
	 */
	private void processInputPort2 (int value) {
		int newColor;
		if (paletteHiByteNext) {
			// High byte of 16-bit color is set
			newColor = (value << 8) | (cram[paletteIndex] & 0xff);
		} else {
			// Low byte of 16-bit color is set, high byte remains unchanged
			newColor = (cram[paletteIndex] & 0xff00) | value;
		}
		// Check if the color changes
		boolean colorChange = cram[paletteIndex] != newColor;
		// Signal the color update for the index
		fireOutputAvailable(CRAM_WRITE, (paletteHiByteNext ? (paletteIndex << 1) | 1 : paletteIndex << 1) | (value << 8));
		// The old value is compared before it is replaced, so the change signal tells listeners
		// whether the color really changed.
		cram[paletteIndex] = newColor;
		// Signal the color has changed
		fireOutputAvailable(CRAM_WRITTEN, colorChange ? (0x10 | paletteIndex) : paletteIndex);
		// After the high byte the pair is complete, so move on to the next palette entry
		if (paletteHiByteNext) {
			paletteIndex = (paletteIndex + 1) & 0xf;
		}
		// Toggle high/low byte
		paletteHiByteNext = !paletteHiByteNext;
	}

	// Read VRAM data or status register status
	@Override
	public int readByte (int port, int cycles) {
		// Port 0, and status register 0 on any port, are handled by the base class.
		if (port == 0 || statusRegisterIndex == 0) {
			return super.readByte(port, cycles);
		}
		switch (statusRegisterIndex) {
		case 2: {
			// Status register 2 reports bit 0x40 from line 192 onward and 0 on earlier lines.
			return getLine() >= 192 ? 0x40 : 0;
		}
		default:{
			System.err.println("Reading unsupported VDP status register " + statusRegisterIndex);
			return super.readByte(port, cycles);
		}
		}
	}

	@Override
	protected void regWrite (int reg, int value) {
		switch (reg) {
		case 4: {
			// Six bits shifted by 11 select a 2k-aligned pattern table, e.g. 3 gives 0x1800.
			patternGeneratorAddress = (value & 0x3f) << 11;
			break;
		}
		case 9: {
			// Overscan and PAL/NTSC
			boolean oldOverscan = overscan;
			boolean oldPal = pal;
			overscan = (value & 0x80) != 0;
			pal = (value & 0x02) != 0;
			// A listener is told only when overscan or the PAL flag really changes, not on every
			// write.
			if ((overscan ^ oldOverscan) || (pal ^ oldPal)) {
				// Overscan and/or PAL/NTSC changed
				fireOutputAvailable(SET_MODE, getModeBits());
			}
			break;
		}
		case 12: {
			blinkColor = value;
			break;
		}
		case 13: {
			blinkPeriod = value;
			break;
		}
		case 14: {
			addressUpperBits = value & 0x07;
			break;
		}
		case 15: {
			statusRegisterIndex = value & 0xf;
			break;
		}
		case 16: {
			paletteIndex = value & 0xf;
			break;
		}
		case 17: {
			registerPointer = value & 0x3f;
			// Bit 7 set turns auto-increment off; bit 7 clear turns it on.
			autoIncrementRegisterPointer = (value & 0x80) == 0;
			break;
		}
		default: {
			if (reg >= 8 && reg < 24) {
				System.err.println("Unhandled write of value " + Integer.toHexString(value) + " to VDP register " + Integer.toHexString(reg));
			}
			break;
		}
		}
		// Registers 8 and above are handled only here; the base class sees only registers 0-7.
		if (reg >= 8) {
			return;
		}
		super.regWrite(reg, value);
	}

	@Override
	public void reset() {
		addressUpperBits = 0;
		blinkColor = 0;
		statusRegisterIndex = 0;
		paletteIndex = 0;
		registerPointer = 0;
		autoIncrementRegisterPointer = false;
		paletteHiByteNext = false;
		overscan = false;
		patternGeneratorAddress = 0;
		// The fields are cleared before the base reset runs; blinkPeriod and pal are kept as they
		// are.
		super.reset();
	}

	@Override
	public int getColorGreen (int paletteIndex) {
		// Each color is a 3-bit component, 0-7, matching getColorMaxIntensity: green is in bits
		// 8-10, red in bits 4-6 and blue in bits 0-2.
		return (cram[paletteIndex] & 0x700) >> 8;
	}

	@Override
	public int getColorRed(int paletteIndex) {
		return (cram[paletteIndex] & 0x70) >> 4;
	}

	@Override
	public int getColorBlue(int paletteIndex) {
		return cram[paletteIndex] & 7;
	}

	@Override
	public int getColorMaxIntensity() {
		return 7;
	}

}
