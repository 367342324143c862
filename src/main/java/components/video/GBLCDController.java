package components.video;

import components.OutputListener;
import components.cpu.LR35902;

import java.util.Arrays;
import java.util.LinkedList;

public class GBLCDController {
	/**
	 * Custom event codes are ORed onto this value, which keeps them apart from the plain register
	 * offsets 0x40–0x4B that are also sent as event addresses.
	 */
	public static final int SIGNATURE = 0x110000;
	// custom event types
	public static final int INACCESSIBLE_VRAM = SIGNATURE | 0x100;
	public static final int INACCESSIBLE_OAM = SIGNATURE | 0x101;
	public static final int TURN_OFF_LCD_OUTSIDE_VBLANK = SIGNATURE | 0x102;
	public static final int OAM_BUG = SIGNATURE | 0x103;
	public static final int VRAM_WRITE = SIGNATURE | 0;
	public static final int VRAM_READ = SIGNATURE | 1;
	public static final int OAM_WRITE = SIGNATURE | 2;
	public static final int OAM_READ = SIGNATURE | 3;
	public static final int RENDER_FRAME = SIGNATURE | 0x10;
	// flags
	public static final int VRAM_CHANGE_MASK = 0x4000;
	public static final int ADDRESS_MASK = 0x3FFF;
	public static final int DATA_OFFSET = 16;
	public static final int DATA_MASK = 0xFF8000;
	
	/**
	 * One drawing line is 80 + 172 + 204 = 456 cycles, the same as one mode 1 line; update() moves
	 * extra mode 3 time out of mode 0 so that sum stays 456.
	 */
	protected static final int[] CYCLES = new int[] {
		// indexed by mode: 0, 1, 2, 3
		204, 456, 80, 172
	};
	
	/**
	 * The list keeps order and membership, while the array is a snapshot rebuilt on each add or
	 * remove and is what fireOutputAvailable iterates.
	 */
	private final LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
	private OutputListener[] listeners = new OutputListener[0];
	
	/**
	 * Cycles left in the current mode or sub-step; update() subtracts elapsed cycles and handles a
	 * transition whenever it reaches zero or below. Several access checks test its small values to
	 * find the last cycles of a mode.
	 */
	protected int timerMode;
	/**
	 * Extra mode 3 cycles from calcAdditionalMode3time: the multiple-of-4 part lengthens mode 3 at
	 * once, the low two bits run as a separate final step, and the whole amount is later taken out
	 * of mode 0.
	 */
	private int mode3additionalTime;
	protected int line153cycles;
	private boolean firstFrame;
	/**
	 * Mode 0 and mode 1 lines other than 153 are split into a main part 4 cycles shorter than
	 * CYCLES, then 3 cycles with lineLastCycle set, then 1 cycle with both flags clear, before LY
	 * advances.
	 */
	private boolean lineMainPart;
	private boolean lineLastCycle;
	/**
	 * True while the low two bits of mode3additionalTime are being run at the end of mode 3.
	 */
	private boolean mode3lastCycles;
	/**
	 * Set on entering mode 0 and when the LCD is switched off, and cleared at the end of a line's
	 * main part; in mode 3's final step it is set only when that step is 1 cycle.
	 */
	protected boolean hdmaReady;
	private boolean wySatisfied;
	/**
	 * Holds the OAM byte index DMA wrote at each 2-cycle step of mode 2, with first/last bounding
	 * the filled range; fillSpriteBuffer reads entries through it until entering mode 0 resets
	 * firstDmaWriteDuringMode2 to Integer.MAX_VALUE.
	 */
	private final int[] dmaWritesDuringMode2 = new int[40];
	private int firstDmaWriteDuringMode2;
	private int lastDmaWriteDuringMode2;
	/**
	 * Largest sprite penalty per group of 8 in x + scxLow; x up to 167 plus scxLow up to 7 gives
	 * groups 0–21.
	 */
	private final int[] mode3buckets = new int[22];
	/**
	 * Extra cycles charged at each mode 3 slot; calcCurrentMode3slot treats slot i as taking 1 +
	 * cycleOffsets[i] cycles, and lcdc, scx, scy and bgp share the same 176 slots.
	 */
	private final int[] cycleOffsets = new int[44*4];
	protected int[] vram;
	protected final int[] oam = new int[160];
	/**
	 * Each entry packs y << 16 | x << 8 | OAM entry index, read back by the getSpriteBuffer
	 * methods.
	 */
	private final int[] spriteBuffer = new int[10];
	private int spriteCount;
	private int regLCDC;
	private final int[] lcdc = new int[cycleOffsets.length];
	private int regSTAT;
	private int regSCY;
	private int regSCX;
	private int regLY;
	private int regLYC;
	private int regWY;
	private int regWX;
	/**
	 * SCX & 7 as used for this line's mode 3 length; set by SCX writes outside mode 3 and by
	 * propagateState at mode 3 entry.
	 */
	private int scxLow;
	private final int[] scx = new int[cycleOffsets.length];
	private final int[] scy = new int[cycleOffsets.length];
	private int regBGP;
	private int regOBP0;
	private int regOBP1;
	protected final int[] bgp = new int[cycleOffsets.length];
	private int regDMA;
	
	public GBLCDController() {
		vram = new int[0x2000];
	}
	
	public int[] getVRAM() {
		return vram;
	}
	
	public int[] getOAM() {
		return oam;
	}
	
	public int getSpriteBufferX(int index) {
		return (spriteBuffer[index] >> 8) & 0xFF;
	}
	
	public int getSpriteBufferY(int index) {
		return (spriteBuffer[index] >> 16) & 0xFF;
	}
	
	public int getSpriteBufferIndex(int index) {
		return spriteBuffer[index] & 0xFF;
	}
	
	public int getSpriteCount() {
		return spriteCount;
	}
	
	public int getMode() {
		return 0;
	}
	
	/**
	 * Takes a raw slot index: if LCDC bit 4 is set at slot index + 7 but clear at index + 8,
	 * returns high shifted left with low's bit 0 below it; otherwise returns low unchanged.
	 */
	public int mixWithTileSelReset(int index, int high, int low) {
		if ((lcdc[index + 8] & 0x10) < (lcdc[index + 7] & 0x10)) {
			return high << 1 | low & 1;
		} else {
			return low;
		}
	}
	
	/**
	 * Reads the slot 11 past the given raw slot index, as isBGPriorityOverride does with the
	 * inverse result.
	 */
	public boolean isBGDisplayEnabled(int index) {
		if ((lcdc[index + 11] & 0x01) != 0) {
			return true;
		}
		return false;
	}
	
	public boolean isBGPriorityOverride(int index) {
		if ((lcdc[index + 11] & 0x01) == 0) {
			return true;
		}
		return false;
	}
	
	public boolean isOBJDisplayEnabled() {
		if ((regLCDC & 0x02) != 0) {
			return true;
		}
		return false;
	}
	
	public int getOBJHeight() {
		if ((regLCDC & 0x04) != 0) {
			return 16;
		}
		return 8;
	}
	
	/**
	 * These getters take a group index and read slot index << 3; the returned values are offsets
	 * into the 0x2000-entry vram array.
	 */
	public int getBGTileMapDisplayAddress(int index) {
		if ((lcdc[index << 3] & 0x08) != 0) {
			return 0x1C00;
		}
		return 0x1800;
	}
	
	public int getBGandWindowDataAddress(int index) {
		if ((lcdc[index << 3] & 0x10) != 0) {
			return 0x0000;
		}
		return 0x0800;
	}
	
	public boolean isWindowDisplayEnabled(int index) {
		if ((lcdc[index << 3] & 0x20) != 0) {
			return true;
		}
		return false;
	}
	
	public int getWindowTileMapDisplayAddress(int index) {
		if ((lcdc[index << 3] & 0x40) != 0) {
			return 0x1C00;
		}
		return 0x1800;
	}
	
	public boolean isLCDDisplayEnabled() {
		if ((regLCDC & 0x80) != 0) {
			return true;
		}
		return false;
	}
	
	public boolean isWySatisfied() {
		return wySatisfied;
	}
	
	public boolean isFirstFrame() {
		return firstFrame;
	}
	
	public boolean isOBJxBasedPriority() {
		return true;
	}
	
	public int getRegLCDC() {
		return regLCDC;
	}
	
	public int getRegSTAT() {
		return regSTAT;
	}
	
	/**
	 * Reads slot 5 of the group, while getSCX reads slot 0.
	 */
	public int getSCY(int index) {
		return scy[(index << 3) | 5];
	}
	
	public int getRegSCY() {
		return regSCY;
	}
	
	public int getSCX(int index) {
		return scx[index << 3];
	}
	
	public int getSCXlow() {
		return scxLow;
	}
	
	public int getRegSCX() {
		return regSCX;
	}
	
	public int getRegLY() {
		return regLY;
	}
	
	public int getRegLYC() {
		return regLYC;
	}
	
	public int getRegWY() {
		return regWY;
	}
	
	public int getRegWX() {
		return regWX;
	}
	
	public int getRegBGP() {
		return regBGP;
	}
	
	/**
	 * If BGP changed between slots index + 10 and index + 11, both values are ORed together; 0xE4
	 * and 0x1B give 0xFF.
	 */
	public int getRegBGP(int index) {
		if (bgp[index + 11] != bgp[index + 10]) {
			return bgp[index + 10] | bgp[index + 11];
		}
		return bgp[index + 11];
	}
	
	public int getRegOBP0() {
		return regOBP0;
	}
	
	public int getRegOBP1() {
		return regOBP1;
	}
	
	public int getRegDMA() {
		return regDMA;
	}

	public long getBGP(int index, int forced) {
		return getRegBGP(index);
	}

	public long getOBP(int index) {
		if (index == 1) {
			return regOBP1;
		}
		return regOBP0;
	}
	
	public void setBGP(int index, long value) {
		regBGP = (int) value;
	}
	
	public void setOBP(int index, long value) {
		if (index == 1) {
			regOBP1 = (int) value;
		} else {
			regOBP0 = (int) value;
		}
	}
	
	/**
	 * Always returns 0xFF; the STAT and LY values a reader sees go out as events, and this method
	 * adds events only where the read sees a value ahead of the internal state.
	 */
	public int readPort(int address, int deltaCycles) {
		update(deltaCycles);
		if (address == 0x41) {
			if (regLY == 153) {
				if (line153cycles > 4 && timerMode <= 4 && !(this instanceof GBCLCDController)) {
					fireOutputAvailable(address, regSTAT & (0xFF ^ 0x03), deltaCycles);
				}
			}
			else if ((regSTAT & 0x03) == 0x03) {
				// During mode 3's final extra cycles a read already sees mode 0.
				if (mode3lastCycles) {
					fireOutputAvailable(address, regSTAT & (0xFF ^ 0x03), deltaCycles);
				}
			}
		} else if (address == 0x44) {
			if (regLY == 153) {
				if (line153cycles > 0 || !(this instanceof GBCLCDController)) {
					fireOutputAvailable(address, 0x00, deltaCycles);
				}
			} else if (lineLastCycle) {
				fireOutputAvailable(address, regLY + 1, deltaCycles);
			}
		}
		// Cancels the subtraction made by update; every access method ends the same way.
		timerMode += deltaCycles;
		return 0xFF;
	}
	
	/**
	 * Applies a register write at the given cycle; writes to addresses without a case only run
	 * update.
	 */
	public void processInput(int address, int value, int deltaCycles) {
		update(deltaCycles);
		switch (address) {
		case 0x40:
			// Toggling bit 7 switches the LCD on or off, and the event carries the old enable bit
			// at bit 8 above the new value: switching on from 0x00 to 0x91 sends 0x091, switching
			// off from 0x91 to 0x11 sends 0x111.
			if (((value ^ regLCDC) & 0x80) != 0) {
				int oldEnableBit = (regLCDC & 0x80) << 1;
				regLCDC = value;
				fireOutputAvailable(address, oldEnableBit|value, deltaCycles);
				if ((value & 0x80) != 0) {
					wySatisfied = false;
					firstFrame = true;
					setRegSTAT(regSTAT | 0x02, false, deltaCycles);
					timerMode = CYCLES[2];
				} else {
					// Switching off reports TURN_OFF_LCD_OUTSIDE_VBLANK when not in mode 1, forces
					// mode 0 and sets timerMode to 204, which update() lets fall no lower than 80
					// while the LCD stays off.
					if ((regSTAT & 0x03) != 0x01) {
						fireTurnOffLcdOutsideVblank();
					}
					setRegSTAT(regSTAT & (0xFF ^ 0x03), false, deltaCycles);
					hdmaReady = true;
					timerMode = CYCLES[0];
				}
				regLY = 0;
				fireOutputAvailable(0x44, 0, deltaCycles);
			}
			regLCDC = value;
			// The window condition can also be met by an LCDC write on a line where LY equals WY.
			if ((value & 0x20) != 0 && regLY == regWY) {
				wySatisfied = true;
			}
			// Mid-mode-3 writes apply from the current slot to the end of the line; SCY, SCX and
			// BGP use the same pattern.
			if ((regSTAT & 0x03) == 0x03) {
				Arrays.fill(lcdc, calcCurrentMode3slot(), lcdc.length, regLCDC);
			}
			break;
		case 0x41:
			// Only bits 3–6 are writable; the mode bits are kept, and setRegSTAT recomputes bit 2
			// and forces bit 7.
			setRegSTAT(value & 0x78 | regSTAT & 0x03, true, deltaCycles);
			break;
		case 0x42:
			regSCY = value;
			if ((regSTAT & 0x03) == 0x03) {
				Arrays.fill(scy, calcCurrentMode3slot(), scy.length, regSCY);
			}
			break;
		case 0x43:
			regSCX = value;
			// scxLow follows the write outside mode 3, or in mode 3 only while the elapsed time
			// 172 + mode3additionalTime - timerMode is still zero.
			if ((regSTAT & 0x03) != 0x03 || CYCLES[3] + mode3additionalTime - timerMode == 0) {
				// mode 3's length depends on SCX % 8
				scxLow = value & 0x07;
			}
			if ((regSTAT & 0x03) == 0x03) {
				Arrays.fill(scx, calcCurrentMode3slot(), scx.length, regSCX);
			}
			break;
		// A write to LY changes nothing; it only reports the current LY.
		case 0x44:
			fireOutputAvailable(address, regLY, deltaCycles);
			break;
		case 0x45:
			if (regLYC != value) {
				// CGB: compare against the next line during the line's last cycle
				if ((lineLastCycle ||
						(regLY == 153 && line153cycles == 4)) && (this instanceof GBCLCDController)) {
					regLY = (regLY+1) % 154;
					if (regLY == 153) {
						line153cycles = 0;
					}
					updateCoincidenceFlag();
					regLY = (regLY+154-1) % 154;
				}
				
				regLYC = value;
				if ((regSTAT & 0x03) > 1 || timerMode > 4 ||
						(lineMainPart && (timerMode > 4 || !(this instanceof GBCLCDController))) ||
						(regLY == 153 && line153cycles == 0 && timerMode == 4 && !(this instanceof GBCLCDController))) {
					updateCoincidenceFlag();
				}
				// skip the first cycles of line 153
				if (regLY == 153 && line153cycles == 0) {
					// Keeps the two counters in step, so at the next expiry update() sees 4, moves
					// to 8 and starts the 448-cycle remainder.
					line153cycles += 4;
					timerMode += 4;
				}
			}
			break;
		case 0x46:
			// Only stores and reports the value; no copying happens here.
			regDMA = value;
			fireOutputAvailable(address, regDMA, deltaCycles);
			break;
		case 0x47:
			regBGP = value;
			if ((regSTAT & 0x03) == 0x03) {
				Arrays.fill(bgp, calcCurrentMode3slot(), bgp.length, regBGP);
			}
			fireOutputAvailable(address, value, deltaCycles);
			break;
		case 0x48:
			regOBP0 = value;
			fireOutputAvailable(address, value, deltaCycles);
			break;
		case 0x49:
			regOBP1 = value;
			fireOutputAvailable(address, value, deltaCycles);
			break;
		case 0x4A:
			regWY = value;
			break;
		case 0x4B:
			regWX = value;
			break;
		}
		timerMode += deltaCycles;
	}
	
	/**
	 * Addresses below 0xA000 go to VRAM masked to 13 bits; all others use their low byte as an OAM
	 * index, and indices 160–255 read 0x00 when accessible.
	 */
	public final int readByte(int address, int deltaCycles) {
		update(deltaCycles);
		if (address < 0xA000) {
			int readData = readVRAM(address & 0x1FFF);
			timerMode += deltaCycles;
			return readData;
		}
		int oamIndex = address & 0x000000FF;
		boolean inaccessibleOAM = (!isFirstLine0() && (regSTAT & 0x03) == 0x02) ||
				((regSTAT & 0x03) == 0x03 && timerMode >= 4) ||
				((regSTAT & 0x03) == 0x00 && lineLastCycle);
		if (oamIndex < oam.length) {
			fireOutputAvailable(OAM_READ, oamIndex);
		}
		// A blocked read may corrupt OAM rows first, then returns 0xFF.
		if (inaccessibleOAM) {
			handleOamReadBug(oamIndex);
			fireInaccessibleOam(oamIndex);
			timerMode += deltaCycles;
			return 0xFF;
		}
		timerMode += deltaCycles;
		return readOAM(oamIndex);
	}
	
	protected int readOAM(int index) {
		if (index >= oam.length) {
			return 0x00;
		}
		return oam[index];
	}
	
	protected int readVRAM(int index) {
		boolean inaccessibleVRAM = ((regSTAT & 0x03) == 0x03 && timerMode > 2) ||
				((regSTAT & 0x03) == 0x02 && timerMode <= 4 &&
				!isFirstLine0());
		fireOutputAvailable(VRAM_READ, index);
		if (inaccessibleVRAM) {
			fireInaccessibleVram(index);
			return 0xFF;
		}
		return vram[index];
	}
	
	private boolean isFirstLine0() {
		if (firstFrame && regLY == 0) {
			return true;
		}
		return false;
	}
	
	public boolean isOddMode0() {
		if (isFirstLine0() && (regSTAT & 0x03) == 0x02) {
			return true;
		}
		return false;
	}
	
	/**
	 * Routes addresses as readByte does; DMA writes skip the OAM and VRAM blocking, and any that
	 * land in mode 2 are recorded for fillSpriteBuffer.
	 */
	public final void processWrite(int address, int value, int deltaCycles, boolean DMA) {
		update(deltaCycles);
		if (address < 0xA000) {
			writeVRAM(address & 0x1FFF, value, DMA);
		} else {
			int oamIndex = address & 0x000000FF;
			// remember which OAM entries DMA overwrote during mode 2
			if (DMA && (regSTAT & 0x03) == 0x02) {
				// Step of mode 2 at which the write lands: timerMode 80 gives 0, and timerMode 2
				// or 1 gives 39, the last slot of the 40-entry array.
				int posDuringMode2 = (CYCLES[2] - timerMode) / 2;
				if (posDuringMode2 < firstDmaWriteDuringMode2) {
					firstDmaWriteDuringMode2 = posDuringMode2;
				}
				dmaWritesDuringMode2[posDuringMode2] = oamIndex;
				lastDmaWriteDuringMode2 = posDuringMode2;
			}
			boolean inaccessibleOAM = DMA == false && ((!isFirstLine0() && (regSTAT & 0x03) == 0x02 && timerMode > 4) ||
					((regSTAT & 0x03) == 0x03 && timerMode >= 4));
			if (inaccessibleOAM) {
				handleOamWriteBug(oamIndex);
			}
			// The write event is sent even when blocked, with the change flag measured against the
			// byte still held.
			if (oamIndex < oam.length) {
				fireOutputAvailable(OAM_WRITE, value << DATA_OFFSET |
						(oam[oamIndex] != value ? VRAM_CHANGE_MASK : 0) | oamIndex);
				if (inaccessibleOAM == false) {
					oam[oamIndex] = value;
				} else {
					fireInaccessibleOam(oamIndex);
				}
			}
		}
		timerMode += deltaCycles;
	}
	
	/**
	 * Only non-DMA writes during mode 3 are blocked.
	 */
	protected void writeVRAM(int index, int value, boolean DMA) {
		boolean inaccessibleVRAM = DMA == false &&
				(regSTAT & 0x03) == 0x03;
		fireOutputAvailable(VRAM_WRITE, value << DATA_OFFSET |
				(vram[index] != value ? VRAM_CHANGE_MASK : 0) | index);
		if (inaccessibleVRAM == false) {
			vram[index] = value;
		} else {
			fireInaccessibleVram(index);
		}
	}
	
	/**
	 * Returns to LCD off, mode 0 with the coincidence bit set (0x84), a full 456-cycle timer and
	 * fixed register values, reporting each one to listeners.
	 */
	public void reset() {
		regLCDC = 0x00;
		fireOutputAvailable(0x40, 0x00);

		Arrays.fill(vram, (byte)0x00);
		// Every VRAM byte is reported with the change flag set, 0x2000 events in all.
		for (int i = 0; i < vram.length; i++) {
			fireOutputAvailable(VRAM_WRITE, vram[i] << DATA_OFFSET | VRAM_CHANGE_MASK | i);
		}

		regSTAT = 0x84;
		timerMode = CYCLES[1];
		mode3additionalTime = 0;
		firstFrame = false;
		lineMainPart = false;
		lineLastCycle = false;
		mode3lastCycles = false;

		regSCY = 0x00;
		fireOutputAvailable(0x42, 0x00);
		regSCX = 0x00;
		fireOutputAvailable(0x43, 0x00);
		regLY = 0x00;
		fireOutputAvailable(0x44, 0x00);
		regLYC = 0x00;
		fireOutputAvailable(0x45, 0x00);
		regBGP = 0xFC;
		fireOutputAvailable(0x47, 0xFC);
		regOBP0 = 0xFF;
		fireOutputAvailable(0x48, 0xFF);
		regOBP1 = 0xFF;
		fireOutputAvailable(0x49, 0xFF);
		regWY = 0x00;
		fireOutputAvailable(0x4A, 0x00);
		regWX = 0x00;
		fireOutputAvailable(0x4B, 0x00);
	}
	
	/**
	 * Each pass of the loop handles one expiry and adds the next step's length, so a large
	 * deltaCycles can cross several modes and lines in one call.
	 */
	public void update(int deltaCycles) {
		if (isLCDDisplayEnabled() == false) {
			// While the LCD is off, time only drains toward 80, and no mode changes or events
			// happen.
			timerMode = Math.max(CYCLES[2], timerMode - deltaCycles);
			return;
		}
		timerMode -= deltaCycles;
		while (timerMode <= 0) {
			int mode = regSTAT & 0x03;
			if (mode <= 1) {
				// The 3-cycle lineLastCycle step ends, and one more cycle runs with both flags
				// clear.
				if (lineLastCycle) {
					lineLastCycle = false;
					timerMode++;
					continue;
				} else if (lineMainPart) {
					clearCoincidenceFlagOnLineLastCycles();
					if (regLY <= 143) {
						fireOutputAvailable(0x41, regSTAT | 0x02 | (regLY != 143 && timerMode <= -2 ? 0 : 0x200),
								deltaCycles);
					}
					timerMode += 3;
					lineMainPart = false;
					hdmaReady = false;
					lineLastCycle = true;
					continue;
				} else if (regLY == 153 && line153cycles <= 4) {
					line153cycles += 4;
					updateCoincidenceFlag();
					timerMode += (line153cycles == 8 ? CYCLES[mode] - line153cycles : 4);
					continue;
				} else {
					// LY wraps from 153 to 0, starting a new frame in mode 2.
					regLY = (regLY + 1) % 154;
					if (regLY == 153) {
						wySatisfied = false;
						firstFrame = false;
						fireOutputAvailable(0x44, regLY, deltaCycles);
						line153cycles = 0;
						updateCoincidenceFlag();
						timerMode += 4;
						continue;
					}
					if (regLY >= 144) {
						setRegSTAT((regSTAT & 0xF8) | 0x01, false, deltaCycles);
						lineMainPart = true;
						timerMode -= 4;
					} else {
						setRegSTAT((regSTAT & 0xF8) | 0x02, false, deltaCycles);
					}
					fireOutputAvailable(0x44, regLY, deltaCycles);
				}
			} else {
				if (mode == 3) {
					// the last cycles of mode 3 are handled separately
					if (!mode3lastCycles && (mode3additionalTime & 3) != 0) {
						if ((mode3additionalTime & 3) != 3) {
							fireOutputAvailable(0x41, regSTAT & (0xFF ^ 0x03), deltaCycles);
						}
						hdmaReady = (mode3additionalTime & 3) == 1;
						timerMode += mode3additionalTime & 3;
						mode3lastCycles = true;
						continue;
					} else {
						// Mode 0 is shortened by all of mode3additionalTime to keep the line at
						// 456: with 13 extra, mode 3 lasts 172 + 12 + 1 = 185 and mode 0 lasts 204
						// - 13 = 191, so 80 + 185 + 191 = 456.
						timerMode -= mode3additionalTime;
						mode3lastCycles = false;
					}
				}
				setRegSTAT((regSTAT & 0xFC) | ((mode + 1) & 0x03), false, deltaCycles);
				if ((regSTAT & 0x03) == 0x03) {
					// The sprite buffer and latched registers must be ready before
					// calcAdditionalMode3time, which charges per buffered sprite and reads scxLow
					// as set by propagateState.
					fillSpriteBuffer();
					propagateState();
					// wy may have been triggered during mode 2
					if (regWY == regLY && (regLCDC & 0x20) != 0) {
						wySatisfied = true;
					}
					mode3additionalTime = calcAdditionalMode3time();
					timerMode += mode3additionalTime & ~3;
				} else if ((regSTAT & 0x03) == 0x00) {
					// Entering mode 0 ends the DMA remapping and starts the main part 4 cycles
					// short (see lineMainPart).
					firstDmaWriteDuringMode2 = Integer.MAX_VALUE;
					hdmaReady = true;
					lineMainPart = true;
					timerMode -= 4;
				}
			}
			// Adds the full length of the mode just entered; the steps above only adjust for
			// sub-steps.
			timerMode += CYCLES[regSTAT & 0x03];
		}
	}
	
	/**
	 * Scans the 40 OAM entries in order and keeps up to 10 whose rows cover LY; an entry with y =
	 * 16 and 8-row height matches LY 0–7.
	 */
	private void fillSpriteBuffer() {
		int foundSprites = 0;
		int ly = regLY;
		int[] oam = this.oam;
		int objHeight = getOBJHeight();
		
		for (int oamIndex = 0; oamIndex < 40; oamIndex++) {
			// Within the range of steps DMA wrote during mode 2, the entry is taken from the OAM
			// byte index DMA wrote at that step, divided by 4.
			int actualOamIndex = oamIndex >= firstDmaWriteDuringMode2 && oamIndex <= lastDmaWriteDuringMode2 ? dmaWritesDuringMode2[oamIndex] / 4 : oamIndex;
			int y = oam[actualOamIndex << 2];
			int oamIndexForX = oamIndex == 0 ? actualOamIndex : oamIndex;
			int x = oam[oamIndexForX << 2 | 1];
			if (ly - (y - 16) >= 0 && ly - (y - 16) < objHeight) {
				spriteBuffer[foundSprites++] = y << 16 | x << 8 | actualOamIndex;
				if (foundSprites == spriteBuffer.length) {
					break;
				}
			}
		}
		spriteCount = foundSprites;
	}
	
	/**
	 * Maps the cycles elapsed in mode 3 to a slot by letting slot i consume 1 + cycleOffsets[i]
	 * cycles; with no offsets and 5 cycles elapsed it returns 5, and the result never exceeds 175.
	 */
	private int calcCurrentMode3slot() {
		final int cyclesCopy = this.timerMode;
		// Every caller is in mode 3; zero or negative elapsed time gives slot 0.
		int elapsed = CYCLES[regSTAT & 0x03] + mode3additionalTime - cyclesCopy;
		if (elapsed <= 0) {
			return 0;
		}
		int i = -1;
		while (elapsed >= 0 && i + 1 < cycleOffsets.length) {
			elapsed -= (1 + cycleOffsets[++i]);
		}
		return i;
	}
	
	/**
	 * Computes the extra mode 3 cycles from scxLow, the window and the buffered sprites, and
	 * records in cycleOffsets where each cost falls. With scxLow 3 and one sprite at x 0 the
	 * result is 3 + 6 + min(5, 3) + (5 - 3) = 14.
	 */
	private int calcAdditionalMode3time() {
		Arrays.fill(cycleOffsets, 0);
		int additionalTime = scxLow;
		Arrays.fill(mode3buckets, 0);
		// WY can also be satisfied during mode 2
		int paddingTime = 0;
		// The window adds 6 cycles at slot WX, and for sprites right of WX it shifts the penalty
		// phase by (WX - 7) & 7; WX 10 gives 3.
		if (wySatisfied && isWindowDisplayEnabled(0) && regWX <= 166) {
			cycleOffsets[regWX] += 6;
			paddingTime = regWX - 7 & 7;
			additionalTime += 6;
		}
		// Sprites cost time on a GBCLCDController even with OBJ display off.
		if ((this instanceof GBCLCDController) || isOBJDisplayEnabled()) {
			boolean sprite0 = false;
			for (int loopIndex = 0; loopIndex < spriteCount; loopIndex++) {
				int oamIndex = getSpriteBufferIndex(loopIndex);
				int x = oam[(oamIndex << 2) | 1];
				if (x < 168) {
					if (x == 0) {
						sprite0 = true;
					}
					// The penalty is 5 minus the position within the group of 8, and positions 6
					// and 7 give negatives that the max with the zeroed bucket discards. Only the
					// largest penalty per bucket counts, plus 6 cycles per sprite.
					int penalty = 5 - ((x + scxLow + (x > regWX ? -paddingTime : 0)) & 7);
					int bucket = (x + scxLow) >> 3;
					mode3buckets[bucket] = Math.max(mode3buckets[bucket], penalty);
					cycleOffsets[bucket << 3] += 6;
					additionalTime += 6;
				}
			}
			// A sprite at x 0 costs a further min(5, scxLow) cycles.
			if (sprite0) {
				int cutOff = Math.min(5, scxLow);
				cycleOffsets[0] += cutOff;
				additionalTime += cutOff;
			}
			for (int loopIndex = 0; loopIndex < mode3buckets.length; loopIndex++) {
				additionalTime += mode3buckets[loopIndex];
				cycleOffsets[loopIndex << 3] += mode3buckets[loopIndex];
			}
		}
		return additionalTime;
	}
	
	/**
	 * Stores value with bit 7 forced and bit 2 from isCoincidenceFlag, and reports it. When
	 * optional is set, the event is tagged 0x100, and a non-GBCLCDController first sends a
	 * 0x300-tagged value with bits 3–7 set.
	 */
	private void setRegSTAT(int value, boolean optional, int deltaCycles) {
		if (optional) {
			if ((this instanceof GBCLCDController) == false) {
				fireOutputAvailable(0x41, 0x300 | 0xF8 | (isCoincidenceFlag() ? 0x04 : 0) | value & 0x03,
						deltaCycles);
			}
			fireOutputAvailable(0x41, 0x100 |
					(regSTAT = 0x80 | (isCoincidenceFlag() ? (value | 0x04) : (value & ~0x04))),
					deltaCycles);
		} else { 
			fireOutputAvailable(0x41,
					regSTAT = 0x80 | (isCoincidenceFlag() ? (value | 0x04) : (value & ~0x04)),
					deltaCycles);
		}
		
	}
	
	/**
	 * Clears bit 2 without comparing LY and LYC.
	 */
	protected void clearCoincidenceFlagOnLineLastCycles() {
		fireOutputAvailable(0x41, regSTAT &= 0xFF ^ 0x04);
	}
	
	/**
	 * With the LCD off, the stored bit is returned unchanged.
	 */
	protected boolean isCoincidenceFlag() {
		if (!isLCDDisplayEnabled()) {
			if ((regSTAT & 0x04) != 0) {
				return true;
			}
			return false;
		}
		int ly = regLY;
		if (ly == 153 && line153cycles > 0) {
			ly = line153cycles >= 8 ? 0 : -1;
		}
		if (ly == regLYC) {
			return true;
		}
		return false;
	}
	
	/**
	 * Does nothing while the LCD is off.
	 */
	private void updateCoincidenceFlag() {
		if (isLCDDisplayEnabled()) {
			fireOutputAvailable(0x41, regSTAT = (isCoincidenceFlag() ? regSTAT | 0x04: regSTAT & (0xFF ^ 0x04)));
		}
	}
	
	/**
	 * Called at mode 3 entry so every slot starts with the values written before mode 3; later
	 * writes overwrite slots from calcCurrentMode3slot onward.
	 */
	private void propagateState() {
		// latch the registers for the coming mode 3
		scxLow = regSCX & 7;
		Arrays.fill(scx, regSCX);
		Arrays.fill(scy, regSCY);
		Arrays.fill(bgp, regBGP);
		Arrays.fill(lcdc, regLCDC);
	}
	
	public int getTimer() {
		return timerMode;
	}
	
	public int calcDotsInModeLeft() {
		if (regLY == 153 && line153cycles < 8) {
			return CYCLES[1] - line153cycles;
		}
		int mode = regSTAT & 0x03;
		if (mode == 3) {
			if (mode3lastCycles) {
				return timerMode;
			} else {
				return timerMode + (mode3additionalTime & 0x03);
			}
		} else if (mode == 1) {
			return ((153 - regLY) * CYCLES[1]) + timerMode;
		} else if (mode == 0) {
			if (lineMainPart) {
				// During the main part the 4-cycle tail is added; in the tail itself a flat 4 is
				// returned.
				return timerMode + 4;
			} else {
				return 4;
			}
		}
		return timerMode;
	}
	
	/**
	 * Returns callbacks that corrupt OAM rows at the current mode 2 row; each runs update first
	 * and undoes its subtraction like the access methods.
	 */
	public LR35902.OamBugHandler createOamBugHandler() {
		return new LR35902.OamBugHandler() {

			@Override
			public void handleOamBugIncRead(final int deltaCycles) {
				update(deltaCycles);
				// Acts only when the current row is 24–143; it mixes the current row with the rows
				// before and after it, then copies the result over both.
				int row = getCurrentOamRow() + 8;
				timerMode += deltaCycles;
				if (row < 32 || row >= 152) {
					return;
				}
				oam[row - 8] = getOamReadIncreasePattern(oam[row - 16], oam[row - 8], oam[row],
						oam[row - 4]);
				oam[row - 7] = getOamReadIncreasePattern(oam[row - 15], oam[row - 7], oam[row + 1],
						oam[row - 3]);
				for (int i = 0; i < 8; i++) {
					oam[row - 16 + i] = oam[row + i] = oam[row - 8 + i];
				}
				fireOamBugTriggered(row);
			}

			@Override
			public void handleOamBugInc(final int deltaCycles) {
				update(deltaCycles);
				// Acts from row 8 up, mixing bytes 0–1 with the row before and copying that row's
				// other six bytes.
				int row = getCurrentOamRow();
				timerMode += deltaCycles;
				if (row < 8) {
					return;
				}
				oam[row] = getOamBugPattern(oam[row], oam[row - 8], oam[row - 4]);
				oam[row + 1] = getOamBugPattern(oam[row + 1], oam[row - 7], oam[row - 3]);
				for (int i = 2; i < 8; i++) {
					oam[row + i] = oam[row - 8 + i];
				}
				fireOamBugTriggered(row);
			}

		};
	}

	/**
	 * After the common corruption, a read at current row 152 of an index within OAM also mixes
	 * bytes 158–159 and copies row 152 over the 8-byte row holding the index.
	 */
	protected void handleOamReadBug(int index) {
		handleOamBug();
		int row = getCurrentOamRow() + 8;
		if (index >= oam.length || row != 160) {
			return;
		}
		oam[158] = getOamBugPattern(oam[156], oam[158], oam[(index & 0x00F8) | 6]);
		oam[159] = getOamBugPattern(oam[157], oam[159], oam[(index & 0x00F8) | 7]);
		for (int i = 0; i < 8; i++) {
			oam[(index & 0x00F8) | i] = oam[0x98 | i];
		}
		fireOamBugTriggered(152);
	}

	protected void handleOamWriteBug(int oamIndex) {
		handleOamBug();
	}

	/**
	 * Mixes bytes 0–1 of the current row and the next 8-byte row, writes the result into both, and
	 * copies bytes 2–7 of the current row into the next; it is skipped unless the current row is
	 * 0–151.
	 */
	private void handleOamBug() {
		int row = getCurrentOamRow() + 8;
		if (row < 8 || row >= 160) {
			return;
		}
		oam[row - 8] = oam[row] = getOamReadPattern(oam[row], oam[row - 8], oam[row - 4]);
		oam[row + 1] = oam[row - 7] = getOamReadPattern(oam[row + 1], oam[row - 7], oam[row - 3]);
		for (int i = 2; i < 8; i++) {
			oam[row + i] = oam[row - 8 + i];
		}
		fireOamBugTriggered(row);
	}

	/**
	 * Bitwise majority: each result bit is set when at least two inputs have it, so 0b1100, 0b1010
	 * and 0b0110 give 0b1110.
	 */
	static int getOamBugPattern(int v1, int v2, int v3) {
		return (v1 ^ v3) & (v2 ^ v3) ^ v3;
	}

	/**
	 * Keeps v2's bits and adds those set in both v1 and v3.
	 */
	static int getOamReadPattern(int v1, int v2, int v3) {
		return v2 | (v1 & v3);
	}

	/**
	 * A bit is set when v2 has it along with any other input, or when v1, v3 and v4 all have it.
	 */
	static int getOamReadIncreasePattern(int v1, int v2, int v3, int v4) {
		return (v2 & (v1 | v3 | v4)) | (v1 & v3 & v4);
	}

	/**
	 * Byte offset of the 8-byte OAM row reached in mode 2: (80 - timerMode) rounded down to a
	 * multiple of 4, times 2, so timerMode 76 gives 8 and timerMode 4 gives 152. Outside mode 2,
	 * or in its last 3 cycles, it is -1.
	 */
	int getCurrentOamRow() {
		if ((regSTAT & 0x03) == 0x02 && timerMode >= 4) {
			return (CYCLES[2] - timerMode & 0xFFFFFFFC) * 2;
		}
		return -1;
	}

	private final void fireInaccessibleVram(int vramIndex) {
		fireOutputAvailable(INACCESSIBLE_VRAM, 0x8000 | vramIndex);
	}
	
	private final void fireInaccessibleOam(int oamIndex) {
		fireOutputAvailable(INACCESSIBLE_OAM, 0xFE00 | oamIndex);
	}
	
	private final void fireTurnOffLcdOutsideVblank() {
		fireOutputAvailable(TURN_OFF_LCD_OUTSIDE_VBLANK, 0x0000);
	}

	private final void fireOamBugTriggered(int oamIndex) {
		fireOutputAvailable(OAM_BUG, 0xFE00 | oamIndex);
	}
	
	protected final void fireOutputAvailable(final int address, final int data) {
		fireOutputAvailable(address, data, 0);
	}
	
	protected final void fireOutputAvailable(final int address, final int data,
			final int deltaCycles) {
		// Iterates the snapshot array, so a listener added or removed during delivery only takes
		// part from the next event.
		for (OutputListener listener: listeners) {
			listener.outputAvailable(address, data, deltaCycles);
		}
	}
	
	/**
	 * Duplicates, as judged by equals, are ignored; new listeners go to the front and are called
	 * first.
	 */
	public final void addOutputListener(OutputListener l) {
		if (listenerList.contains(l) == false) {
			listenerList.addFirst(l);
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}
	
	public final void removeOutputListener(OutputListener l) {
		if (listenerList.remove(l)) {
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}
	
	/**
	 * Snapshot of the controller's registers and timing; the palette-index, VBK, HDMA and getMode
	 * getters throw in both implementations here.
	 */
	public static interface State {
		State clone();
		int getTimer();
		int[] getVram();
		int[] getOam();
		int getRegLCDC();
		int getRegSTAT();
		int getRegSCY();
		int getRegSCX();
		int getRegLY();
		int getRegLYC();
		int getRegWY();
		int getRegWX();
		int getRegBGP();
		int getRegOBP0();
		int getRegOBP1();
		int getRegDMA();
		int getRegBGPI();
		int getRegOBPI();
		int getRegOPRI();
		boolean hasCGBpalettes();
		long getBGP(int forced);
		long getOBP(int palNum);
		int getRegVBK();
		int getRegHDMA1();
		int getRegHDMA2();
		int getRegHDMA3();
		int getRegHDMA4();
		int getRegHDMA5();
		int getMode();
		boolean isHdmaReady();
		int getMode3additionalTime();
		int getLine153cycles();
		boolean isFirstFrame();
		boolean isLineMainPart();
		boolean isLineLastCycle();
		boolean isMode3lastCycles();
	}
	
	/**
	 * Copy made from any State whose fields are final: VRAM is copied at the source's length, the
	 * first 160 OAM bytes are copied, and the other values are stored as plain fields.
	 */
	protected static class StateClone implements State {
		private final int timerMode;
		private final int[] vram;
		private final int[] oam = new int[160];
		private final int regLCDC;
		private final int regSTAT;
		private final int regSCY;
		private final int regSCX;
		private final int regLY;
		private final int regLYC;
		private final int regWY;
		private final int regWX;
		private final int regBGP;
		private final int regOBP0;
		private final int regOBP1;
		private final int regDMA;
		private final boolean hdmaReady;
		private final int mode3additionalTime;
		private final int line153cycles;
		private final boolean firstFrame;
		private final boolean lineMainPart;
		private final boolean lineLastCycle;
		private final boolean mode3lastCycles;
		
		public StateClone(State original) {
			timerMode = original.getTimer();
			vram = new int[original.getVram().length];
			System.arraycopy(original.getVram(), 0, vram, 0, vram.length);
			System.arraycopy(original.getOam(), 0, oam, 0, oam.length);
			regLCDC = original.getRegLCDC();
			regSTAT = original.getRegSTAT();
			regSCY = original.getRegSCY();
			regSCX = original.getRegSCX();
			regLY = original.getRegLY();
			regLYC = original.getRegLYC();
			regWY = original.getRegWY();
			regWX = original.getRegWX();
			regBGP = original.getRegBGP();
			regOBP0 = original.getRegOBP0();
			regOBP1 = original.getRegOBP1();
			regDMA = original.getRegDMA();
			hdmaReady = original.isHdmaReady();
			mode3additionalTime = original.getMode3additionalTime();
			line153cycles = original.getLine153cycles();
			firstFrame = original.isFirstFrame();
			lineMainPart = original.isLineMainPart();
			lineLastCycle = original.isLineLastCycle();
			mode3lastCycles = original.isMode3lastCycles();
		}
		
		@Override
		public State clone() {
			return new StateClone(this);
		}
		
		@Override
		public int getTimer() {
			return timerMode;
		}
		
		@Override
		public int[] getVram() {
			return vram;
		}
		
		@Override
		public int[] getOam() {
			return oam;
		}
		
		@Override
		public int getRegLCDC() {
			return regLCDC;
		}
		
		@Override
		public int getRegSTAT() {
			return regSTAT;
		}
		
		@Override
		public int getRegSCY() {
			return regSCY;
		}
		
		@Override
		public int getRegSCX() {
			return regSCX;
		}
		
		@Override
		public int getRegLY() {
			return regLY;
		}
		
		@Override
		public int getRegLYC() {
			return regLYC;
		}
		
		@Override
		public int getRegWY() {
			return regWY;
		}
		
		@Override
		public int getRegWX() {
			return regWX;
		}
		
		@Override
		public int getRegBGP() {
			return regBGP;
		}
		
		@Override
		public int getRegOBP0() {
			return regOBP0;
		}
		
		@Override
		public int getRegOBP1() {
			return regOBP1;
		}
		
		@Override
		public int getRegDMA() {
			return regDMA;
		}
		
		@Override
		public int getMode3additionalTime() {
			return mode3additionalTime;
		}
		
		@Override
		public int getLine153cycles() {
			return line153cycles;
		}
		
		@Override
		public boolean isFirstFrame() {
			return firstFrame;
		}
		
		@Override
		public boolean isLineMainPart() {
			return lineMainPart;
		}
		
		@Override
		public boolean isLineLastCycle() {
			return lineLastCycle;
		}
		
		@Override
		public boolean isMode3lastCycles() {
			return mode3lastCycles;
		}
		
		@Override
		public boolean isHdmaReady() {
			return hdmaReady;
		}

		@Override
		public int getRegBGPI() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getRegOBPI() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getRegOPRI() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean hasCGBpalettes() {
			return false;
		}

		@Override
		public long getBGP(int phase) {
			throw new UnsupportedOperationException();
		}

		@Override
		public long getOBP(int index) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getRegVBK() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getRegHDMA1() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getRegHDMA2() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getRegHDMA3() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getRegHDMA4() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getRegHDMA5() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getMode() {
			throw new UnsupportedOperationException();
		}
		
	}
	
	/**
	 * Live view: each getter reads the controller's current fields and arrays, so its values
	 * change as emulation runs, and clone() freezes them into a StateClone.
	 */
	public State getState() {
		return new State() {

			@Override
			public State clone() {
				return new StateClone(this);
			}

			@Override
			public int getTimer() {
				return timerMode;
			}

			@Override
			public int[] getVram() {
				return vram;
			}

			@Override
			public int[] getOam() {
				return oam;
			}

			@Override
			public int getRegLCDC() {
				return regLCDC;
			}

			@Override
			public int getRegSTAT() {
				return regSTAT;
			}

			@Override
			public int getRegSCY() {
				return regSCY;
			}

			@Override
			public int getRegSCX() {
				return regSCX;
			}

			@Override
			public int getRegLY() {
				return regLY;
			}

			@Override
			public int getRegLYC() {
				return regLYC;
			}

			@Override
			public int getRegWY() {
				return regWY;
			}

			@Override
			public int getRegWX() {
				return regWX;
			}

			@Override
			public int getRegBGP() {
				return regBGP;
			}

			@Override
			public int getRegOBP0() {
				return regOBP0;
			}

			@Override
			public int getRegOBP1() {
				return regOBP1;
			}

			@Override
			public int getRegDMA() {
				return regDMA;
			}

			@Override
			public int getMode3additionalTime() {
				return mode3additionalTime;
			}

			@Override
			public int getLine153cycles() {
				return line153cycles;
			}

			@Override
			public boolean isFirstFrame() {
				return firstFrame;
			}

			@Override
			public boolean isLineMainPart() {
				return lineMainPart;
			}

			@Override
			public boolean isLineLastCycle() {
				return lineLastCycle;
			}

			@Override
			public boolean isMode3lastCycles() {
				return mode3lastCycles;
			}

			@Override
			public boolean isHdmaReady() {
				return hdmaReady;
			}

			@Override
			public int getRegBGPI() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int getRegOBPI() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int getRegOPRI() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean hasCGBpalettes() {
				return false;
			}

			@Override
			public long getBGP(int phase) {
				throw new UnsupportedOperationException();
			}

			@Override
			public long getOBP(int index) {
				throw new UnsupportedOperationException();
			}

			@Override
			public int getRegVBK() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int getRegHDMA1() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int getRegHDMA2() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int getRegHDMA3() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int getRegHDMA4() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int getRegHDMA5() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int getMode() {
				throw new UnsupportedOperationException();
			}

		};
	}
	
	/**
	 * VRAM is zeroed before copying, so a shorter saved VRAM leaves the tail at zero; the LCDC and
	 * SCY slots are refilled from the restored values, and a RENDER_FRAME event is sent last.
	 */
	public void setState(State state) {
		timerMode = state.getTimer();
		Arrays.fill(vram, (byte)0x00);
		System.arraycopy(state.getVram(), 0, vram, 0, Math.min(state.getVram().length, vram.length));
		if (state.getVram().length < vram.length) {
			Arrays.fill(vram, state.getVram().length, vram.length, (byte)0x00);
		}
		System.arraycopy(state.getOam(), 0, oam, 0, oam.length);
		regLCDC = state.getRegLCDC();
		Arrays.fill(lcdc, regLCDC);
		regSTAT = state.getRegSTAT();
		regSCY = state.getRegSCY();
		Arrays.fill(scy, regSCY);
		regSCX = state.getRegSCX();
		regLY = state.getRegLY();
		regLYC = state.getRegLYC();
		regWY = state.getRegWY();
		regWX = state.getRegWX();
		regBGP = state.getRegBGP();
		regOBP0 = state.getRegOBP0();
		regOBP1 = state.getRegOBP1();
		regDMA = state.getRegDMA();
		
		mode3additionalTime = state.getMode3additionalTime();
		line153cycles = state.getLine153cycles();
		firstFrame = state.isFirstFrame();
		lineMainPart = state.isLineMainPart();
		lineLastCycle = state.isLineLastCycle();
		mode3lastCycles = state.isMode3lastCycles();
		// redraw the frame
		fireOutputAvailable(RENDER_FRAME, 0);
	}
	
}
