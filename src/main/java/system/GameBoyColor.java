package system;

import components.cartridge.GBCartridge;
import components.cpu.LR35902;
import components.input.ButtonInputProvider;
import components.sound.GBSoundController;
import components.video.GBCLCDController;
import components.video.GBLCDController;

import network.Network;

import output.GBDisplayWindow;
import output.GBSoundOutput;

/**
 * The Game Boy Color: 32 KB of work RAM in 4 KB banks (SVBK), double speed (KEY1 and STOP),
 * general purpose and H-Blank DMA into VRAM (HDMA1-5), the LCD controller with VRAM banks and
 * colour palettes, and the DMG mode (KEY0) its boot ROM chooses for Game Boy cartridges.
 */
public class GameBoyColor extends GameBoy {

	/**
	 * White, light grey, dark grey and black, colour 0 lowest: the palettes of DMG mode.
	 */
	private static final long DMG_PALETTE = 0x0000318C5AD67FFFL;

	private static GBCartridge emuliciousBootROM;

	private boolean doubleSpeed;
	private int regSVBK;
	private boolean hdmaReady;
	private int halfCycle;

	protected static class StateClone extends GameBoy.StateClone {
		private final int regSVBK;
		private final boolean doubleSpeed;
		private final boolean dmgMode;

		public StateClone(State state) {
			super(state);
			regSVBK = state.getRegSVBK();
			doubleSpeed = state.isDoubleSpeed();
			dmgMode = state.isDmgMode();
		}

		@Override
		public State clone() {
			return new StateClone(this);
		}

		@Override
		public int getRegSVBK() {
			return regSVBK;
		}

		@Override
		public boolean isDoubleSpeed() {
			return doubleSpeed;
		}

		@Override
		public boolean isDmgMode() {
			return dmgMode;
		}
	}

	public GameBoyColor(GBDisplayWindow window, ButtonInputProvider input, GBSoundOutput soundOutput, Network network) {
		// 32 KB: eight 4 KB banks of work RAM.
		super(window, input, soundOutput, network, new int[0x8000]);
	}

	@Override
	protected void init(GBDisplayWindow window, ButtonInputProvider input, GBSoundOutput soundOutput, Network network) {
		// Set before super.init runs, so anything it does with lcd acts on the colour controller.
		lcd = new GBCLCDController();
		super.init(window, input, soundOutput, network);
	}

	/**
	 * Builds the built-in boot program once, then returns the cached instance. It sets the
	 * palettes, chooses CGB mode for a cartridge whose header byte 0x143 has bit 7 set and DMG
	 * mode (with grey palettes) otherwise, switches the LCD on and hands over at 0x0100 with
	 * A = 0x11, as a game expects after the Game Boy Color's boot.
	 */
	public static GBCartridge createEmuliciousBootROM() {
		if (emuliciousBootROM != null)
			return emuliciousBootROM;
		int[] data = new int[0x100];
		// Relative jumps count from the next instruction: JR Z at 0x000E jumps 0x11 from 0x0010 to
		// 0x0021.
		int[] program = {
				0x31, 0xFE, 0xFF, // 0000 LD SP,$FFFE
				0x3E, 0x80, // 0003 LD A,$80
				0xE0, 0x68, // 0005 LDH ($68),A  BCPS: index 0, auto-increment
				0xE0, 0x6A, // 0007 LDH ($6A),A  OCPS
				0xFA, 0x43, 0x01, // 0009 LD A,($0143)
				0xCB, 0x7F, // 000C BIT 7,A
				0x28, 0x11, // 000E JR Z,$0021
				0xE0, 0x4C, // 0010 LDH ($4C),A  KEY0: CGB mode
				0x06, 0x40, // 0012 LD B,64
				0x3E, 0xFF, // 0014 LD A,$FF
				0xE0, 0x69, // 0016 LDH ($69),A  every background colour white
				0x05, // 0018 DEC B
				0x20, 0xFB, // 0019 JR NZ,$0016
				0x11, 0x56, 0xFF, // 001B LD DE,$FF56
				0xC3, 0xF1, 0x00, // 001E JP $00F1
				0x3E, 0x04, // 0021 LD A,$04
				0xE0, 0x4C, // 0023 LDH ($4C),A  KEY0: DMG mode
				0x3E, 0x01, // 0025 LD A,$01
				0xE0, 0x6C, // 0027 LDH ($6C),A  OPRI: priority by X
				0x0E, 0x69, // 0029 LD C,$69
				0xCD, 0x40, 0x00, // 002B CALL $0040  BG palette 0
				0x0E, 0x6B, // 002E LD C,$6B
				0xCD, 0x40, 0x00, // 0030 CALL $0040  OBJ palette 0
				0xCD, 0x40, 0x00, // 0033 CALL $0040  OBJ palette 1
				0x11, 0x08, 0x00, // 0036 LD DE,$0008
				0xC3, 0xF1, 0x00, // 0039 JP $00F1
		};
		System.arraycopy(program, 0, data, 0, program.length);
		int[] greys = {
				0x21, 0xD0, 0x00, // 0040 LD HL,$00D0
				0x06, 0x08, // 0043 LD B,8
				0x2A, // 0045 LD A,(HL+)
				0xE2, // 0046 LD ($FF00+C),A
				0x05, // 0047 DEC B
				0x20, 0xFB, // 0048 JR NZ,$0045
				0xC9, // 004A RET
		};
		System.arraycopy(greys, 0, data, 0x40, greys.length);
		// Byte i of DMG_PALETTE, lowest first: data[0xD0] = 0xFF and data[0xD1] = 0x7F make white.
		// The routine at 0x0040 copies these 8 bytes, and because the index auto-increments, the
		// second OBJ call carries on at index 8.
		for (int i = 0; i < 8; i++)
			data[0xD0 + i] = (int) (DMG_PALETTE >> (i << 3)) & 0xFF;
		int[] handOver = {
				0x3E, 0x91, // 00F1 LD A,$91
				0xE0, 0x40, // 00F3 LDH ($40),A  LCD on
				0x01, 0x00, 0x00, // 00F5 LD BC,$0000
				0x21, 0x0D, 0x00, // 00F8 LD HL,$000D
				0xAF, // 00FB XOR A  F = Z
				0x3E, 0x11, // 00FC LD A,$11
				0xE0, 0x50, // 00FE LDH ($50),A  boot ROM off
		};
		// 0xF1 plus 15 bytes ends at 0x100, so the write to 0x50 is the last boot instruction and
		// the next fetch comes from the cartridge.
		System.arraycopy(handOver, 0, data, 0xF1, handOver.length);
		return emuliciousBootROM = new GBCartridge(data);
	}

	@Override
	public void reset() {
		super.reset();
		doubleSpeed = false;
		regSVBK = 0;
		// Starts from the controller's current state so the first updateDMA sees no false edge.
		hdmaReady = ((GBCLCDController) lcd).isHdmaReady();
		halfCycle = 0;
		// Unused bits of KEY1, RP, SVBK and 0x75 read as 1.
		memory[0x4d] = 0x7e;
		memory[0x56] = 0x3e;
		memory[0x70] = 0xf8;
		memory[0x72] = memory[0x73] = memory[0x74] = 0x00;
		memory[0x75] = 0x8f;
		memory[0x76] = memory[0x77] = 0x00;
		// Without a boot ROM, a Game Boy cartridge starts in the DMG mode the boot ROM would set
		if (bootROM == null && (cartridge.readByte(0x143, 0) & 0x80) == 0) {
			// The same KEY0 write the boot ROM makes at 0x0023.
			lcd.processInput(0x4c, 0x04, 0);
			lcd.setBGP(0, DMG_PALETTE);
			lcd.setOBP(0, DMG_PALETTE);
			lcd.setOBP(1, DMG_PALETTE);
		}
	}

	private boolean isDmgMode() {
		return lcd.getMode() == 0;
	}

	@Override
	protected void writePort(int port, int data, int clock, GBDisplayWindow window, Network network) {
		GBCLCDController lcd = (GBCLCDController) this.lcd;
		switch (port) {
		case 0x4c:
			// KEY0 can only be written by the boot ROM
			if (isBootROMenabled())
				lcd.processInput(port, data, clock);
			break;
		case 0x4d:
			if (!isDmgMode())
				memory[port] = (doubleSpeed ? 0xfe : 0x7e) | data & 0x01;
			break;
		case 0x4f:
		case 0x51:
		case 0x52:
		case 0x53:
		case 0x54:
		case 0x68:
		case 0x6a:
		case 0x6c:
			lcd.processInput(port, data, clock);
			break;
		case 0x55:
			// Taken before the write, since the write changes isHdmaActive. Bit 7 clear during an
			// H-Blank DMA stops it rather than starting a general purpose DMA.
			boolean stop = lcd.isHdmaActive() && (data & 0x80) == 0;
			lcd.processInput(port, data, clock);
			if (!stop && (data & 0x80) == 0) {
				// General purpose DMA: all blocks at once while the CPU waits 32 cycles per block
				// (64 in double speed)
				int blocks = 0;
				while (lcd.isHdmaActive()) {
					transferHdmaBlock(clock);
					blocks++;
				}
				// For example, 4 blocks (64 bytes) cost 128 cycles in normal speed.
				cpu.reduceCycleCount(blocks * (doubleSpeed ? 64 : 32));
			}
			break;
		case 0x56:
			// no infrared light is ever received
			memory[port] = 0x3e | data & 0xc1;
			break;
		case 0x69:
		case 0x6b:
			// The index register is the port just below, low 6 bits used: OCPS 0x85 gives entry
			// 69. The old byte is read before the write so listeners get both values.
			int entry = (port == 0x69 ? 0 : 64) + (memory[port - 1] & 0x3f);
			int oldValue = getPaletteByte(entry);
			lcd.processInput(port, data, clock);
			firePalettesWrite(entry, oldValue, getPaletteByte(entry));
			break;
		case 0x70:
			if (!isDmgMode()) {
				regSVBK = data & 0x07;
				memory[port] = 0xf8 | regSVBK;
			}
			break;
		case 0x72:
		case 0x73:
			memory[port] = data;
			break;
		case 0x74:
			if (!isDmgMode())
				memory[port] = data;
			break;
		case 0x75:
			// Only bits 4-6 are writable; the rest read 1.
			memory[port] = 0x8f | data & 0x70;
			break;
		}
		// Runs for every port after the colour-specific handling above.
		super.writePort(port, data, clock, window, network);
	}

	/**
	 * BCPD and OCPD read the palette byte their index register points at.
	 */
	@Override
	protected void onReadPort(int port, int clock) {
		if (port == 0x69 || port == 0x6b)
			memory[port] = getPaletteByte((port == 0x69 ? 0 : 64) + (memory[port - 1] & 0x3f));
		super.onReadPort(port, clock);
	}

	private void transferHdmaBlock(int cycle) {
		GBCLCDController lcd = (GBCLCDController) this.lcd;
		int source = lcd.getRegHDMA1() << 8 | lcd.getRegHDMA2();
		int destination = 0x8000 | lcd.getRegHDMA3() << 8 | lcd.getRegHDMA4();
		for (int i = 0; i < 0x10; i++)
			lcd.processWrite(destination + i, doReadByte(source + i & 0xffff, cycle), cycle, true);
		lcd.hdmaBlockTransferred();
	}

	/**
	 * Also transfers a block of a running H-Blank DMA when the LCD controller enters H-Blank.
	 */
	@Override
	protected void updateDMA(int clock) {
		super.updateDMA(clock);
		GBCLCDController lcd = (GBCLCDController) this.lcd;
		boolean ready = lcd.isHdmaReady();
		// Only on the edge into H-Blank, so each H-Blank moves exactly one block.
		if (ready && !hdmaReady && lcd.isHdmaActive())
			transferHdmaBlock(0);
		hdmaReady = ready;
	}

	/**
	 * On STOP with KEY1 bit 0 set, switches between normal and double speed instead of stopping.
	 */
	@Override
	protected void handleStop() {
		if ((memory[0x4d] & 0x01) != 0 && !isDmgMode()) {
			doubleSpeed = !doubleSpeed;
			memory[0x4d] = doubleSpeed ? 0xfe : 0x7e;
		} else
			super.handleStop();
	}

	/**
	 * In double speed the CPU, the timers and OAM DMA run twice as fast while the LCD controller,
	 * the sound and the cartridge clock keep their pace, so they get half the cycles.
	 */
	@Override
	public int execute(int cycles) {
		if (!doubleSpeed)
			return super.execute(cycles);
		if (isStopped())
			return Math.min(0, cycles - 4);

		do {
			// The LCD timer counts dots, which take twice as many CPU cycles at this speed.
			int executed = cpu.execute(Math.min(Math.max(4, cycles), calcNextTimeout(lcd.getTimer() << 1)));
			cycles -= executed;

			updateTimers(executed);
			updateDMA(executed);
			// halfCycle carries the odd cycle. With halfCycle 0, executing 5 cycles gives 2 dots
			// and leaves halfCycle 1; the next 5 cycles then give 3 dots.
			int dots = executed + halfCycle >> 1;
			halfCycle = executed + halfCycle & 1;
			lcd.update(dots);
			cartridge.update(dots);
		} while (cycles > 0 && !isStopped());

		return cycles;
	}

	@Override
	protected int getSoundBit() {
		return doubleSpeed ? super.getSoundBit() << 1 : super.getSoundBit();
	}

	@Override
	protected int calcNextSoundClock() {
		return doubleSpeed ? super.calcNextSoundClock() >> 1 : super.calcNextSoundClock();
	}

	@Override
	public int getCyclesPerSecond() {
		return doubleSpeed ? super.getCyclesPerSecond() << 1 : super.getCyclesPerSecond();
	}

	@Override
	public int getCyclesPerFrame() {
		return doubleSpeed ? super.getCyclesPerFrame() << 1 : super.getCyclesPerFrame();
	}

	/**
	 * Returns the offset in work RAM: 0xD000-0xDFFF (and its echo) show the bank SVBK selects, 0
	 * selecting bank 1.
	 */
	private int toWRAMlocation(int address) {
		if ((address & 0x1000) == 0)
			return address & 0x0fff;
		// SVBK 3 maps 0xD123 to 0x3123; SVBK 0 maps it to 0x1123. Echo addresses with bit 12 set
		// are banked the same way.
		return Math.max(1, regSVBK) << 12 | address & 0x0fff;
	}

	@Override
	protected int readWRAM(int address) {
		if (!wramInitialized[toWRAMlocation(address)])
			fireErrorOccurred(-1, address);
		return doReadWRAM(address);
	}

	@Override
	protected int doReadWRAM(int address) {
		return wram[toWRAMlocation(address)];
	}

	/**
	 * Banks 2 to 7 are written here; bank 0 and 1 go through the Game Boy's own tracking of where
	 * a byte came from.
	 */
	@Override
	protected void writeWRAM(int address, int data) {
		int location = toWRAMlocation(address);
		// Bank 0 or 1.
		if (location < 0x2000) {
			super.writeWRAM(address, data);
			return;
		}
		// Writes made while the boot ROM is mapped do not mark a byte as initialised.
		if (!isBootROMenabled())
			wramInitialized[location] = true;
		wram[location] = data;
	}

	@Override
	public int getNumberOfPaletteBytes() {
		return 128;
	}

	@Override
	public int getNumberOfPaletteEntries() {
		return 64;
	}

	/**
	 * Entries 0-63 are the background palette bytes, 64-127 those of the objects, two per colour,
	 * low byte first.
	 */
	@Override
	public int getPaletteByte(int entry) {
		long palette = entry < 64 ? lcd.getBGP(0, entry >> 3) : lcd.getOBP(entry - 64 >> 3);
		// Entry 13 is background palette 1, byte 5: the high byte of colour 2.
		return (int) (palette >> ((entry & 7) << 3)) & 0xff;
	}

	@Override
	public void setPaletteByte(int entry, int value) {
		long palette = entry < 64 ? lcd.getBGP(0, entry >> 3) : lcd.getOBP(entry - 64 >> 3);
		int shift = (entry & 7) << 3;
		palette = palette & ~(0xffL << shift) | (long) (value & 0xff) << shift;
		if (entry < 64)
			lcd.setBGP(entry >> 3, palette);
		else
			lcd.setOBP(entry - 64 >> 3, palette);
	}

	@Override
	public String getPaletteName(int entry) {
		// Only the first byte of each palette has a name.
		if ((entry & 7) != 0)
			return null;
		return (entry < 64 ? "BGP" : "OBP") + (entry >> 3 & 7);
	}

	@Override
	public String palAddressToString(int address) {
		return (address < 64 ? "BGP" : "OBP") + (address >> 3 & 7) + ":" + (address & 7);
	}

	@Override
	public State getState() {
		final State state = super.getState();
		return new State() {

			@Override
			public State clone() {
				return new StateClone(this);
			}

			@Override
			public int[] getWRam() {
				return state.getWRam();
			}

			@Override
			public int[] getHRam() {
				return state.getHRam();
			}

			@Override
			public GBCartridge.State getCartridgeState() {
				return state.getCartridgeState();
			}

			@Override
			public LR35902.State getCPUstate() {
				return state.getCPUstate();
			}

			@Override
			public GBLCDController.State getLCDstate() {
				return state.getLCDstate();
			}

			@Override
			public GBSoundController.State getSoundState() {
				return state.getSoundState();
			}

			@Override
			public boolean isPrevSTATline() {
				return state.isPrevSTATline();
			}

			@Override
			public boolean isBootROMenabled() {
				return state.isBootROMenabled();
			}

			@Override
			public int getCounter() {
				return state.getCounter();
			}

			@Override
			public TIMAState getTimaState() {
				return state.getTimaState();
			}

			@Override
			public int getSerialCounter() {
				return state.getSerialCounter();
			}

			@Override
			public int getRegSVBK() {
				// These read the live fields on each call; clone() freezes them in a StateClone.
				return regSVBK;
			}

			@Override
			public boolean isDoubleSpeed() {
				return doubleSpeed;
			}

			@Override
			public boolean isDmgMode() {
				return GameBoyColor.this.isDmgMode();
			}

		};
	}

	@Override
	public void setState(EmulatableSystem.State state, boolean keepSRAM) {
		super.setState(state, keepSRAM);
		// A state without these fields leaves the WRAM bank and speed as they are.
		if (state instanceof State) {
			State gbcState = (State) state;
			regSVBK = gbcState.getRegSVBK();
			doubleSpeed = gbcState.isDoubleSpeed();
		}
	}
}
