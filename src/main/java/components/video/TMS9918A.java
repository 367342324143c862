/*
 * Emulates a video display processor's register, memory and scanline timing, and reports each
 * observable event to registered OutputListener objects as a type code, a value and the pixel
 * position reached in the current line. CPU accesses arrive through processInput and readByte with
 * a cycle count: each calls update first, which subtracts the cycles from timer, walks completed
 * lines, raises frame and line interrupts, latches per-line values and settles pending reads and
 * address increments; the access itself follows, and the cycles are added back to timer at the
 * end. Register writes made mid-line are written into per-pixel or per-column arrays from the
 * current position onward, so a renderer answering RENDER_LINE can ask which value held at which
 * pixel. getState and setState snapshot and restore the state, and setState replays memory and
 * line events so listeners can rebuild their view.
 */
package components.video;

import components.OutputListener;

import java.util.Arrays;
import java.util.LinkedList;

public class TMS9918A {

	/**
	 * Every event type shares 0x11 in bits 16 to 23, and the low byte tells the events apart.
	 */
	public static final int SIGNATURE = (0x11 << 16);
	public static final int INVALID_VDP_ACCESS = SIGNATURE | 0xff;
	
	public static final int RENDER_LINE = SIGNATURE;
	public static final int SET_MODE = SIGNATURE | 0x01;
	public static final int CRAM_WRITE = SIGNATURE | 0x02;
	public static final int CRAM_WRITTEN = SIGNATURE | 0x03;
	public static final int VRAM_WRITE = SIGNATURE | 0x04;
	public static final int VRAM_READ = SIGNATURE | 0x05;
	public static final int PREPARE_SPRITES = SIGNATURE | 0x06;
	public static final int ADDRESS_WRITE = SIGNATURE | 0x10;
	public static final int REGISTER_WRITE = SIGNATURE | 0x11;
	public static final int ADDRESS_WRITE_CANCELLED = SIGNATURE | 0x12;
	public static final int INTERRUPT = SIGNATURE | 0xbf;

	public static final int SCANLINES_PAL = 313;
	public static final int SCANLINES_NTSC = 262;

	/**
	 * A VRAM_WRITE value packs the data byte from bit 16 up, sets this bit when the stored byte
	 * changed, and keeps the 14-bit address in the low bits.
	 */
	public static final int VRAM_CHANGE_MASK = 0x4000;
	public static final int ADDRESS_MASK = 0x3fff;
	public static final int DATA_OFFSET = 16;
	public static final int DATA_MASK = 0xff8000;

	/**
	 * Dividing one of these by the other converts between cycle and pixel positions within a line,
	 * as done by pixelToCycles and cyclesToPixel.
	 */
	protected static final int CYCLES_PER_LINE = 228;
	protected static final int PIXELS_PER_LINE = 342;
	/**
	 * This is the width of one memory access slot in cycles; the slot index, the increase check
	 * and the value of the invalid-access report are all derived from it.
	 */
	private static final int CYCLES_PER_INCREASE = 26;
	private final int SCANLINES;

	//number of scanlines not used for anything interesting
	private static final int LINES_VERTICAL_BLANKING = 3;
	private static final int LINES_TOP_BLANKING = 13;
	protected static final int LINES_BOTTOM_BLANKING = 3;
	/**
	 * There are 19 lines in all, which are subtracted with the screen height before the remaining
	 * lines are split into top and bottom borders.
	 */
	private static final int LINES_BLANKING = LINES_VERTICAL_BLANKING + LINES_TOP_BLANKING + LINES_BOTTOM_BLANKING;
	
	/**
	 * When true, a pending read or increase completes only at a slot change, outside active
	 * display, or near either end of the line; when false, it completes on every update.
	 */
	private final boolean EMULATE_VDP_CONSTRAINTS;

	/**
	 * The list is the master copy, and the array is rebuilt from it on each add or remove, so
	 * fireOutputAvailable loops over a plain array.
	 */
	private final LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();

	private OutputListener[] listeners = new OutputListener[0];

	protected final int[] vram;

	protected final int[] cram;

	/**
	 * Registers 0 to 10 only; regWrite drops writes whose low four bits name 11 to 15.
	 */
	protected final int[] regs = new int[11];
	/**
	 * Bit 7 is the frame flag, bit 6 the sprite overflow flag and bit 5 the collision flag;
	 * overflowSprite is ORed into the low bits when the register is read.
	 */
	private int regStatus;
	/**
	 * Holds the top two bits of the second control byte: 3 sends data writes to CRAM, 0 schedules
	 * a read-ahead, and 2 writes a register.
	 */
	private int regCode;
	private int regAddress;
	/**
	 * The read-ahead byte returned by port 0; a port 0 write also stores its byte here.
	 */
	private int buffer;
	/**
	 * Toggled by each port 1 write; any port read or port 0 write resets it, so the next control
	 * byte is taken as the low byte again.
	 */
	private boolean hiByteNext;
	private int height;
	private int line;
	/**
	 * Line interrupt down-counter, reloaded from regs[10] when it underflows and on every line
	 * after the active area.
	 */
	private int counter;
	private final int[] screenMapBaseAddress = new int[32];
	private int spriteAttributeTableAddress[] = new int[12];
	private int prevSpriteAttributeTableAddress[] = new int[12];
	private boolean nextSATprepared;
	private boolean backDropColorChanged;
	private int[] backDropColor = new int[288];
	/**
	 * Indexed with an offset of 11, so isDisplayOn accepts pixel positions down to -11.
	 */
	private boolean displayOn[] = new boolean[11 + 256 + 32];
	private boolean displayOnChanged;
	private int latchedHScroll;
	private int hScroll;
	private int vScroll;
	private int modeBits;
	/**
	 * Cycle span within the line where collisions were reported; a minimum equal to
	 * CYCLES_PER_LINE means no collision is pending.
	 */
	private int spriteCollisionCycleMin = CYCLES_PER_LINE;
	private int spriteCollisionCycleMax;
	private int overflowSprite;
	private boolean lineInterruptPending;
	private boolean lineInterruptDelayed;
	/**
	 * Cycles left in the current line; CYCLES_PER_LINE - timer gives the cycle position within it.
	 */
	protected int timer = CYCLES_PER_LINE;
	/**
	 * Slot index seen by the previous handleIncreaseAddress call; setState sets -1, a value never
	 * computed, so the next call counts as a slot change.
	 */
	private int slot;
	private boolean shouldIncrease;
	private boolean shouldRead;

	/**
	 * The arrays are kept as given, so the caller and this object share them.
	 */
	protected TMS9918A(int scanlines, int vram[], int cram[], boolean emulateVdpConstraints)
	{
		this.SCANLINES = scanlines;
		this.vram = vram;
		this.cram = cram;
		this.EMULATE_VDP_CONSTRAINTS = emulateVdpConstraints;
	}

	/**
	 * This is the live array; writing through it does not notify any listener.
	 */
	public int[] getVRAM()
	{
		return vram;
	}

	public int[] getCRAM()
	{
		return cram;
	}

	/**
	 * Each CRAM entry packs two bits per channel, red in bits 0 and 1, green in bits 2 and 3, blue
	 * in bits 4 and 5; for 0x39 this yields blue 3, green 2 and red 1.
	 */
	public int getColorBlue(int index)
	{
		return (cram[index] & 0x30) >> 4;
	}

	public int getColorGreen(int index)
	{
		return (cram[index] & 0xc) >> 2;
	}

	public int getColorRed(int index)
	{
		return cram[index] & 0x3;
	}

	public int getColor(int index)
	{
		return cram[index];
	}

	public int getColorMaxIntensity()
	{
		return 3;
	}

	public int getAddress()
	{
		return regAddress;
	}

	public int getLine()
	{
		return line;
	}

	public int getCyclesPerFrame()
	{
		return getScanlines() * CYCLES_PER_LINE;
	}

	public int getScanlines()
	{
		return SCANLINES;
	}

	public int getLinesTopBorder()
	{
		// Whatever is left after the screen, blanking and bottom border; PAL gives 313 - 192 - 19
		// - 48 = 54, and NTSC gives 262 - 192 - 19 - 24 = 27.
		return getScanlines() - getScreenHeight() - LINES_BLANKING - getLinesBottomBorder();
	}

	public int getLinesBottomBorder()
	{
		// Takes half of the spare lines, rounded down to a multiple of 4; for PAL, 102 >> 3 = 12
		// and 12 << 2 = 48.
		return ((getScanlines() - getScreenHeight() - LINES_BLANKING) >> 3) << 2;
	}

	public int getModeBits()
	{
		return modeBits;
	}

	/**
	 * The flag is set only during active lines; the sprite number from the first overflow is kept
	 * until a status read clears the flag.
	 */
	public void setSpriteOverflowFlag(int overflowSprite)
	{
		if(getLine() < getScreenHeight())
		{
			if((regStatus & 0x40) == 0)
			{
				this.overflowSprite = overflowSprite;
			}
			regStatus |= 0x40;
		}
	}

	public void setSpriteCollisionX(int x)
	{
		//convert pixel position to cycle position within the line
		int pixelToCycles = pixelToCycles(x);
		if(pixelToCycles < spriteCollisionCycleMin)
		{
			spriteCollisionCycleMin = pixelToCycles;
		}
		if(pixelToCycles > spriteCollisionCycleMax)
		{
			spriteCollisionCycleMax = pixelToCycles;
		}
	}

	/**
	 * Pixel 0 maps to cycle 23, and pixel 255 maps to 58140 / 342 + 23 = 193.
	 */
	public static final int pixelToCycles(int pixel)
	{
		return pixel * CYCLES_PER_LINE / PIXELS_PER_LINE + 23;
	}

	/**
	 * Java division truncates toward zero, so cycle 0 gives pixel 0, and cycle 228 gives 77862 /
	 * 228 = 341.
	 */
	public static final int cyclesToPixel(int cycles)
	{
		return (cycles * PIXELS_PER_LINE - PIXELS_PER_LINE / 3) / CYCLES_PER_LINE;
	}

	/**
	 * update only sees a changed height at the next line boundary, when latchValues copies this
	 * value into height.
	 */
	public int getScreenHeight()
	{
		return 192;
	}

	/**
	 * When this returns false the counter still runs and lineInterruptPending is still set, but no
	 * line interrupt is raised.
	 */
	protected boolean isLineInterruptEnabled()
	{
		return false;
	}

	public boolean isSyncEnabled()
	{
		if((regs[0] & 0x1) != 0)
		{
			return true;
		}
		return false;
	}

	public boolean isDisplayOn()
	{
		if((regs[1] & 0x40) != 0)
		{
			return true;
		}
		return false;
	}

	public boolean isDisplayOn(int pixel)
	{
		return displayOn[11 + pixel];
	}

	private boolean isFrameInterruptEnabled()
	{
		if((regs[1] & 0x20) != 0)
		{
			return true;
		}
		return false;
	}

	public boolean isLargeSpritesEnabled()
	{
		//16x16 sprites
		if((regs[1] & 0x2) != 0)
		{
			return true;
		}
		return false;
	}

	public boolean isDoubledSpritesEnabled()
	{
		if((regs[1] & 0x1) != 0)
		{
			return true;
		}
		return false;
	}

	public int getScreenMapBaseAddress(int pixel)
	{
		return screenMapBaseAddress[pixel];
	}

	/**
	 * In mode 2, only bit 7 of register 3 selects the base, 0x0000 or 0x2000, and the mask comes
	 * from the whole register; for 0xff the base is 0x2000 and the mask is 0x3fc0 | 0x7f = 0x3fff.
	 */
	public int getColorTableAddress()
	{
		if(getModeBits() == 2)
		{
			return (regs[3] & 0x80) << 6;
		}
		return regs[3] << 6;
	}

	public int getColorTableMask()
	{
		if(getModeBits() == 2)
		{
			return (regs[3] << 6) | 0x7f;
		}
		return 0x3fff;
	}

	/**
	 * When mode bit 1 is set, only bit 2 of register 4 selects base 0x0000 or 0x2000, while bits 0
	 * to 2 form the mask above its low 11 bits.
	 */
	public int getPatternGeneratorTableAddress()
	{
		if((getModeBits() & 0x2) != 0)
		{
			return (regs[4] & 0x4) << 11;
		}
		return (regs[4] & 0x7) << 11;
	}

	public int getPatternGeneratorTableMask()
	{
		if((getModeBits() & 0x2) != 0)
		{
			return ((regs[4] & 0x7) << 11) | 0x7ff;
		}
		return 0x3fff;
	}

	public int getSpriteAttributeTableAddress(int pixel)
	{
		// Pixel values past the end read the last entry.
		return spriteAttributeTableAddress[Math.min(pixel, spriteAttributeTableAddress.length - 1)];
	}

	public int getPrevSpriteAttributeTableAddress(int pixel)
	{
		return prevSpriteAttributeTableAddress[Math.min(pixel, prevSpriteAttributeTableAddress.length - 1)];
	}

	public int makeSATaddress()
	{
		// With bit 2 of register 0 set, bit 0 of register 5 is dropped, so 0x7f gives 0x3f00
		// rather than 0x3f80.
		return (regs[5] & ((regs[0] & 0x4) != 0 ? 0x7e : 0x7f)) << 7;
	}

	public int getSpritePatternAddress()
	{
		if((regs[0] & 0x4) != 0)
		{
			//sprite patterns may only be fetched from 0x0000 or 0x2000
			return (regs[6] & 4) << 11;
		}
		return (regs[6] & 7) << 11;
	}

	public int getBackDropColor(int pixel, int line)
	{
		return backDropColor[pixel];
	}

	public int getBackDropColor()
	{
		return getBackDropColor(0, 0);
	}

	public int getTextColor(int pixel, int line)
	{
		return regs[7] >> 4;
	}

	public int getHorizontalScroll()
	{
		return hScroll;
	}

	public int getVerticalScroll()
	{
		return vScroll;
	}

	protected int readVRAM(int address)
	{
		return vram[address];
	}

	protected void writeVRAM(int address, int value)
	{
		vram[address] = value;
	}

	/**
	 * Port 0 returns the byte fetched ahead and schedules the next fetch; port 1 returns the
	 * status and clears it. Any other port returns -1.
	 */
	public int readByte(int port, int cycles)
	{
		update(cycles);
		int result = -1;
		if(hiByteNext == true)
		{
			// A read between the two control bytes abandons the first byte, and listeners are told
			// so.
			fireOutputAvailable(ADDRESS_WRITE_CANCELLED, getAddress());
		}
		hiByteNext = false;
		switch(port)
		{
			case 0:
				result = buffer;
				if(shouldRead == true)
				{
					fireInvalidVDPaccess();
				}
				shouldRead = true;
				fireOutputAvailable(VRAM_READ, regAddress);
				break;
			case 1:
				// Collisions count only once the current cycle has passed the earliest reported
				// collision; once the cycle is past the latest one too, the span is emptied so the
				// flag is not raised again.
				if(CYCLES_PER_LINE - timer > spriteCollisionCycleMin)
				{
					regStatus |= 0x20;
					if(CYCLES_PER_LINE - timer > spriteCollisionCycleMax)
					{
						spriteCollisionCycleMin = CYCLES_PER_LINE;
						spriteCollisionCycleMax = 0;
					}
				}
				result = regStatus | overflowSprite;
				//read of the status registers resets the interrupt flags
				regStatus = 0;
				lineInterruptPending = false;
				fireOutputAvailable(INTERRUPT, -1);
				break;
		}
		timer += cycles;
		return result;
	}

	protected void regWrite(int reg, int value)
	{
		// A register index is only four bits, and indices 11 to 15 are ignored.
		reg &= 0xf;
		if(reg >= regs.length)
		{
			return;
		}
		// Bits that differ between the old and new value decide which side effects to recompute
		// below.
		int changed = regs[reg] ^ value;
		fireOutputAvailable(REGISTER_WRITE, (value << 4) | reg);
		regs[reg] = value;
		switch(reg)
		{
		case 0:
			if((changed & 0x10) != 0)
			{
				// Bit 4 of register 0 gates line interrupts, so the interrupt output is
				// re-evaluated whenever that bit toggles.
				fireOutputAvailable(INTERRUPT, (lineInterruptPending == true && isLineInterruptEnabled() == true) ? 1 : -1);
			}
			break;
		case 1:
			if((changed & 0x20) != 0)
			{
				fireOutputAvailable(INTERRUPT, ((regStatus & 0x80) != 0 && isFrameInterruptEnabled() == true) ? 1 : -1);
			}
			if((changed & 0x40) != 0)
			{
				//if display enable/disable bit was changed, see when the change was done and "latch" it (prepare it)
				int startPixel = cyclesToPixel(CYCLES_PER_LINE - timer) - LINES_BLANKING;
				// Pixels before the change keep the old state; latchValues later refills the whole
				// array because displayOnChanged is set.
				if(startPixel < displayOn.length)
				{
					Arrays.fill(displayOn,
							Math.max(0, startPixel),
							displayOn.length,
							isDisplayOn());
				}
				displayOnChanged = true;
			}
			break;
		case 2:
			// Columns from the one the raster has reached onward take the new name table base, and
			// earlier columns keep the old one until the next latchValues.
			if(cyclesToPixel(CYCLES_PER_LINE - timer - 4) / 8 - 1 < screenMapBaseAddress.length)
			{
				Arrays.fill(
						screenMapBaseAddress,
						Math.max(0, cyclesToPixel(CYCLES_PER_LINE - timer - 4) / 8 - 1),
						screenMapBaseAddress.length,
						((regs[2] & 0xf) << 10));
			}
			break;
		case 5:
			// Before cycle 190, the rest of the current table is updated; for example, cycle 10
			// gives (10 - 4 - 1) << 1 = 10, so entries 10 and 11 change, while cycle 100 gives
			// 168, clamped to 12, so none change. Later writes go to the other table, which
			// latchValues swaps in; the flag keeps it through the PREPARE_SPRITES event, and then
			// update refills both tables.
			if(CYCLES_PER_LINE - timer <= 190)
			{
				Arrays.fill(
						spriteAttributeTableAddress,
						Math.min(spriteAttributeTableAddress.length, Math.max(0, ((CYCLES_PER_LINE - timer) - 4 - ((CYCLES_PER_LINE - timer) / 8)) << 1)),
						spriteAttributeTableAddress.length,
						makeSATaddress());
			}
			else
			{
				Arrays.fill(prevSpriteAttributeTableAddress, Math.min(prevSpriteAttributeTableAddress.length, Math.max(0, (((CYCLES_PER_LINE - timer) - 187 - ((CYCLES_PER_LINE - timer) / 211 * 3)) / 4 - ((CYCLES_PER_LINE - timer) - 187) / 20 + ((CYCLES_PER_LINE - timer) - 187) / 40))), prevSpriteAttributeTableAddress.length, makeSATaddress());
				nextSATprepared = true;
			}
			break;
		case 7:
			{
				// Pixels from 20 before the current position to the end take the new backdrop
				// color, and earlier pixels keep the old one.
				int startPixel = cyclesToPixel(CYCLES_PER_LINE - timer) - 20;
				if(startPixel < backDropColor.length)
				{
					Arrays.fill(backDropColor, Math.max(0, startPixel), backDropColor.length, regs[7] & 0xf);
				}
				backDropColorChanged = true;
			}
			break;
		case 8:
			if(timer > 1)
			{
				//don't latch the value on the last cycle of the line
				latchedHScroll = regs[8];
			}
			break;
		}
	}

	protected void cramWrite(int address, int value)
	{
		// The index is masked to five bits, so address 0x25 writes entry 5; CRAM_WRITTEN sets bit
		// 5 of its value only when the entry changed.
		int changed = cram[address & 0x1f] != value ? 1 : 0;
		fireOutputAvailable(CRAM_WRITE, (value << 8) | (address & 0x1f));
		cram[address & 0x1f] = value;
		fireOutputAvailable(CRAM_WRITTEN, changed != 0 ? 0x20 | (address & 0x1f) : address & 0x1f);
	}

	public void processInput(int port, int value, int cycles)
	{
		update(cycles);
		switch(port)
		{
		case 0:
			processInputPort0(value);
			break;
		case 1:
			processInputPort1(value);
			break;
		}
		timer += cycles;
	}

	/**
	 * Data goes to CRAM only for code 3; every other code writes VRAM at the current address,
	 * after which an increase is requested.
	 */
	private final void processInputPort0(int buffer)
	{
		this.buffer = buffer;
		if(regCode == 0x03)
		{
			cramWrite(regAddress, this.buffer);
		}
		else
		{
			fireOutputAvailable(VRAM_WRITE, (this.buffer << DATA_OFFSET) | (vram[regAddress] != this.buffer ? (regAddress | VRAM_CHANGE_MASK) : regAddress));
			writeVRAM(regAddress, this.buffer);
		}
		requestIncrease();
		hiByteNext = false;
	}

	private final void processInputPort1(int value)
	{
		if(hiByteNext == true)
		{
			// For the second byte, 0x87 after 0x12 gives code 2, so register 0x87 & 0x7f = 7
			// receives 0x12.
			regCode = value >> 6;
			regAddress = ((value & 0x3f) << 8) | (regAddress & 0xff);
			fireOutputAvailable(ADDRESS_WRITE, regAddress);
			if(shouldRead == true)
			{
				fireInvalidVDPaccess();
			}
			shouldRead = false;
			switch(regCode)
			{
			case 0x00:
				shouldRead = true;
				break;
			case 0x02:
				regWrite(value & 0x7f, regAddress & 0xff);
				break;
			}
		}
		else
		{
			// The first byte replaces only the low eight address bits and leaves the code
			// unchanged.
			regAddress = (regAddress & 0xff00) | value;
			fireOutputAvailable(ADDRESS_WRITE, regAddress);
			if(shouldIncrease == true)
			{
				fireInvalidVDPaccess();
			}
		}
		hiByteNext = !hiByteNext;
		//a pending increase that would wrap the low 7 address bits is resolved here and reported as invalid access
		if(regCode > 0 && shouldIncrease == true && (((regAddress + 1) & 0x7f) < (regAddress & 0x7f)))
		{
			regAddress = (regAddress + (1 << 8)) & ADDRESS_MASK;
			shouldIncrease = false;

			fireInvalidVDPaccess();
		}
	}

	/**
	 * Registers, memory, timer and line are left as they are; only the access state, the interrupt
	 * state and the mode are cleared.
	 */
	public void reset()
	{
		spriteCollisionCycleMin = CYCLES_PER_LINE;
		lineInterruptPending = false;
		lineInterruptDelayed = false;
		hiByteNext = false;
		shouldIncrease = false;
		shouldRead = false;
		modeBits = 0;
		fireOutputAvailable(SET_MODE, 0);
	}

	public void update(int cycles)
	{
		// The delayed interrupt fires only once timer reaches 0; the call that parks it there
		// returns without spending its cycles.
		if(lineInterruptDelayed == true)
		{
			if(timer > 0)
			{
				//only if delayed line interrupt can occur at this clock cycle it can be serviced
				timer = 0;
				return;
			}
			lineInterruptDelayed = false;
			fireOutputAvailable(INTERRUPT, 1);
			timer = CYCLES_PER_LINE;
		}

		timer -= cycles;
		while(timer <= 0)
		{
			// The frame flag is set before the line is rendered, on the line whose number equals
			// the latched height.
			if(line == height)
			{
				regStatus |= 0x80;
				if(isFrameInterruptEnabled() == true)
				{
					fireOutputAvailable(INTERRUPT, 1);
				}
			}
			renderLine();
			if(++line >= getScanlines())
			{
				overflowSprite = 31;
				line = 0;
				vScroll = regs[9];
			}
			latchValues();
			// This runs on active lines and on the one line right after them, which is also where
			// the frame interrupt fires.
			if(line <= height)
			{
				if(spriteCollisionCycleMin < CYCLES_PER_LINE)
				{
					regStatus |= 0x20;
				}
				spriteCollisionCycleMin = CYCLES_PER_LINE;
				spriteCollisionCycleMax = 0;
				fireOutputAvailable(PREPARE_SPRITES, line);
				if(--counter < 0)
				{
					counter = regs[10];
					lineInterruptPending = true;
					if(isLineInterruptEnabled() == true)
					{
						// Inside the loop, timer >= 0 means timer is exactly 0; the loop exits
						// with timer still at 0, and the next update raises the interrupt and
						// starts a full line.
						if(timer >= 0)
						{
							//line interrupt must be delayed
							lineInterruptDelayed = true;
							break;
						}
						else
						{
							//line interrupt can be handled immediately
							fireOutputAvailable(INTERRUPT, 1);
						}
					}
				}
			}
			else
			{
				//while in VBLANK line interrupt counter is reloaded every line
				counter = regs[10];
			}
			if(nextSATprepared == true)
			{
				Arrays.fill(spriteAttributeTableAddress, makeSATaddress());
				Arrays.fill(prevSpriteAttributeTableAddress, makeSATaddress());
			}
			nextSATprepared = false;
			// Adding the line length carries any overshoot into the next line.
			timer += CYCLES_PER_LINE;
		}

		// Pending reads and increases are settled after all line boundaries, using the final timer
		// position.
		handleIncreaseAddress();
	}

	protected void renderLine()
	{
		fireOutputAvailable(RENDER_LINE, line);
	}

	private void latchValues()
	{
		// A register 8 write normally applies at the next boundary, but a write on the last cycle
		// is not latched by regWrite, so it shows one line later.
		hScroll = latchedHScroll;
		latchedHScroll = regs[8];
		if(backDropColorChanged == true)
		{
			Arrays.fill(backDropColor, regs[7] & 0xf);
			backDropColorChanged = false;
		}
		if(displayOnChanged == true)
		{
			Arrays.fill(displayOn, isDisplayOn());
			displayOnChanged = false;
		}
		Arrays.fill(screenMapBaseAddress, ((regs[2] & 0xf) << 10));
		// The two sprite table arrays swap roles every line; the table that becomes current is
		// refilled unless a late register 5 write has prepared it.
		int temp[] = spriteAttributeTableAddress;
		spriteAttributeTableAddress = prevSpriteAttributeTableAddress;
		prevSpriteAttributeTableAddress = temp;
		if(nextSATprepared == false)
		{
			Arrays.fill(spriteAttributeTableAddress, makeSATaddress());
		}
		// The mode bits gather register 0 bit 2 as bit 3, register 1 bit 3 as bit 2, register 0
		// bit 1 as bit 1 and register 1 bit 4 as bit 0; for register 0 = 0x06 and register 1 = 0,
		// the mode is 10.
		int mode = ((regs[0] & 4) << 1) | ((regs[1] & 8) >> 1) | (regs[0] & 2) | ((regs[1] & 0x10) >> 4);
		if(mode != modeBits)
		{
			modeBits = mode;
			fireOutputAvailable(SET_MODE, mode);
		}
		height = getScreenHeight();
	}

	protected void handleIncreaseAddress()
	{
		if(EMULATE_VDP_CONSTRAINTS == true)
		{
			int newSlot;
			if(timer == CYCLES_PER_LINE)
			{
				newSlot = 8;
			}
			else
			{
				// Slots run from 0 to 7, with 8 kept only at the exact line start; timer 100 gives
				// 127 / 26 = 4.
				newSlot = (CYCLES_PER_LINE - 1 - timer) / CYCLES_PER_INCREASE;
				if(newSlot == 8)
				{
					newSlot = 7;
				}
			}
			if(newSlot != slot
			|| line >= height
			|| isDisplayOn() == false
			|| timer < 20
			|| timer > 212)
			{
				if(shouldRead == true)
				{
					buffer = readVRAM(regAddress);
					requestIncrease();
					shouldRead = false;
				}
				if(shouldIncrease == true)
				{
					regAddress = (regAddress + 1) & ADDRESS_MASK;
					shouldIncrease = false;
				}
			}
			slot = newSlot;
		}
		else
		{
			if(shouldRead == true)
			{
				buffer = readVRAM(regAddress);
				requestIncrease();
				shouldRead = false;
			}
			if(shouldIncrease == true)
			{
				regAddress = (regAddress + 1) & ADDRESS_MASK;
				shouldIncrease = false;
			}
		}
	}

	private void requestIncrease()
	{
		// If an earlier increase is still pending, it is applied here only on an exact slot
		// boundary, and the access is reported as invalid either way.
		if(shouldIncrease == true)
		{
			if((CYCLES_PER_LINE - timer) % CYCLES_PER_INCREASE == 0)
			{
				regAddress = (regAddress + 1) & ADDRESS_MASK;
			}
			fireInvalidVDPaccess();
		}
		shouldIncrease = true;
	}

	public int getTimer()
	{
		return timer;
	}

	public void setReg(int reg, int value)
	{
		regWrite(reg, value);
	}

	private final void fireInvalidVDPaccess()
	{
		// The reported value is the cycle offset within the current 26-cycle slot.
		fireOutputAvailable(INVALID_VDP_ACCESS, (CYCLES_PER_LINE - timer) % CYCLES_PER_INCREASE);
	}

	protected final void fireOutputAvailable(int type, int value)
	{
		// The pixel position is computed once and passed to every listener for this event.
		int pixel = cyclesToPixel(CYCLES_PER_LINE - timer);
		for(OutputListener l : listeners)
		{
			l.outputAvailable(type, value, pixel);
		}
	}

	public final void addOutputListener(OutputListener l)
	{
		if(listenerList.contains(l) == false)
		{
			listenerList.addFirst(l);
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	public final void removeOutputListener(OutputListener l)
	{
		if(listenerList.remove(l) == true)
		{
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	/**
	 * Returns a live view over this object's fields and arrays, so later emulation changes what it
	 * returns; clone gives a detached copy.
	 */
	public State getState()
	{
		return new State()
		{
			public State clone() {return new StateClone(this);}
			public int getTimer() {return timer;}
			public int getReg(int reg) {return reg >= regs.length ? 0 : regs[reg];}
			public int[] getCram() {return cram;}
			public int[] getVram() {return vram;}
			public boolean isHiByteNext() {return hiByteNext;}
			public int getLine() {return line;}
			public int getRegAddress() {return regAddress;}
			public int getRegStatus() {return regStatus;}
			public int getRegCode() {return regCode;}
			public int getBuffer() {return buffer;}
			public int getCounter() {return counter;}
			public boolean isLineInterruptPending() {return lineInterruptPending;}
			public int getCramLatch() {throw new UnsupportedOperationException();}
		};
	}

	public void setState(State s)
	{
		// Registers are restored first so that latchValues derives scroll, tables, mode and height
		// from them; the flags set below force full refills.
		for(int i = 0; i < regs.length; i++)
		{
			regs[i] = s.getReg(i);
		}
		vScroll = regs[9];
		backDropColorChanged = true;
		displayOnChanged = true;
		nextSATprepared = false;
		latchValues();
		hScroll = latchedHScroll;
		System.arraycopy(s.getCram(), 0, cram, 0, cram.length);
		for(int i = 0; i < cram.length; i++)
		{
			fireOutputAvailable(CRAM_WRITTEN, 0x20 | i);
		}
		System.arraycopy(s.getVram(), 0, vram, 0, vram.length);
		for(int i = 0; i < vram.length; i++)
		{
			fireOutputAvailable(VRAM_WRITE, (vram[i] << DATA_OFFSET) | VRAM_CHANGE_MASK | i);
		}
		// This loop uses the line field as its counter to replay sprite preparation and rendering
		// for the whole frame; line is restored from the state afterwards.
		for(line = 0; line < getScanlines(); line++)
		{
			if(line <= height)
			{
				fireOutputAvailable(PREPARE_SPRITES, line);
			}
			fireOutputAvailable(RENDER_LINE, line);
		}
		slot = -1;
		timer = s.getTimer();
		hiByteNext = s.isHiByteNext();
		line = s.getLine();
		regAddress = s.getRegAddress() & ADDRESS_MASK;
		regStatus = s.getRegStatus();
		regCode = s.getRegCode();
		buffer = s.getBuffer();
		counter = s.getCounter();
		lineInterruptPending = s.isLineInterruptPending();
	}

	public static interface State
	{
		public State clone();
		public int getTimer();
		public int getReg(int reg);
		public int[] getCram();
		public int[] getVram();
		public boolean isHiByteNext();
		public int getLine();
		public int getRegAddress();
		public int getRegStatus();
		public int getRegCode();
		public int getBuffer();
		public int getCounter();
		public boolean isLineInterruptPending();
		public int getCramLatch();
	}

	/**
	 * Copies every value and both memory arrays at construction, so it does not change as
	 * emulation goes on.
	 */
	protected static class StateClone implements State
	{
		private final int[] regs = new int[11];
		private final int[] vram;
		private final int[] cram;
		private final int timer;
		private final boolean hiByteNext;
		private final int line;
		private final int regAddress;
		private final int regStatus;
		private final int regCode;
		private final int buffer;
		private final int counter;
		private final boolean lineInterruptPending;

		public StateClone(State s)
		{
			for(int i = 0; i < regs.length; i++)
			{
				regs[i] = s.getReg(i);
			}
			vram = new int[s.getVram().length];
			System.arraycopy(s.getVram(), 0, vram, 0, vram.length);
			cram = new int[s.getCram().length];
			System.arraycopy(s.getCram(), 0, cram, 0, cram.length);
			timer = s.getTimer();
			hiByteNext = s.isHiByteNext();
			line = s.getLine();
			regAddress = s.getRegAddress();
			regStatus = s.getRegStatus();
			regCode = s.getRegCode();
			buffer = s.getBuffer();
			counter = s.getCounter();
			lineInterruptPending = s.isLineInterruptPending();
		}

		public State clone() {return new StateClone(this);}
		public int getTimer() {return timer;}
		public int getReg(int reg) {return reg >= regs.length ? 0 : regs[reg];}
		public int[] getCram() {return cram;}
		public int[] getVram() {return vram;}
		public boolean isHiByteNext() {return hiByteNext;}
		public int getLine() {return line;}
		public int getRegAddress() {return regAddress;}
		public int getRegStatus() {return regStatus;}
		public int getRegCode() {return regCode;}
		public int getBuffer() {return buffer;}
		public int getCounter() {return counter;}
		public boolean isLineInterruptPending() {return lineInterruptPending;}
		public int getCramLatch() {throw new UnsupportedOperationException();}
	}
}
