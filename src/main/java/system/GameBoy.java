/*
 * Emulates a Game Boy by tying an LR35902 CPU, an LCD controller, a sound controller, a joypad, a
 * serial link and a cartridge to one address space, and also serves a debugger through
 * DebuggableSystem. execute hands the CPU slices no longer than the next LCD or timer event, then
 * advances the divider and timer, OAM DMA, the LCD and the cartridge by the cycles actually run.
 * CPU port writes pass through writePort, which keeps the 256-entry memory array (I/O registers,
 * HRAM and IE) and forwards to the LCD and sound controllers. Those controllers report back
 * through output listeners that raise interrupt lines and store register values. Mid-instruction
 * memory accesses first catch the divider and DMA up to their clock, using counterAdjustment so no
 * cycles are counted twice. A cartridge must be inserted before reset or execute, since both call
 * into it.
 */
package system;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.cartridge.GBCartridge;
import components.cpu.LR35902;
import components.cpu.PortMap;
import components.input.ButtonInputProvider;
import components.input.GBJoypad;
import components.input.InputDevice;
import components.sound.GBSoundController;
import components.video.GBLCDController;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;

import network.Network;
import network.SerialTransferListener;

import output.GBDisplayWindow;
import output.GBSoundOutput;

import util.map.HashIntBiMap;
import util.map.IntBiMap;

public class GameBoy implements DebuggableSystem {

	/**
	 * 4 * 1048576 = 4194304 machine cycles per second.
	 */
	public static final int CYCLES_PER_SECOND = 1024 * 1024 * 4;
	/**
	 * 4194304 / 69904 is about 60.001 frames per second.
	 */
	private static final int CYCLES_PER_FRAME = 69904;
	/**
	 * Indexed by TAC bits 0-1, this gives the divider bit whose falling edge increments TIMA. Bit
	 * 9, 3, 5 and 7 fall every 1024, 16, 64 and 256 cycles.
	 */
	private static final int TIMA_BITS[] = { 1 << 9, 1 << 3, 1 << 5, 1 << 7 };
	/**
	 * Divider bit whose falling edge, every 2048 cycles, shifts one serial step while a transfer
	 * runs.
	 */
	private static final int SERIAL_BIT = 1 << 10;
	/**
	 * Divider bit whose falling edge, every 8192 cycles, clocks the sound controller; subclasses
	 * may pick another bit through getSoundBit.
	 */
	private static final int SOUND_BIT = 1 << 12;

	public static final int ERROR_ILLEGAL_INSTRUCTION = 0xDD;
	public static final int ERROR_BREAKPOINT = 0x00;
	public static final int ERROR_EXECUTE_VRAM = 0x01;
	public static final int ERROR_EXECUTE_OAM = 0x02;
	public static final int ERROR_EXECUTE_PORT = 0x3;
	public static final int ERROR_ACCESS_UNUSABLE = 0x04;
	public static final int ERROR_ACCESS_MIRROR = 0x05;
	/**
	 * Base for errors the LCD reports: fireErrorOccurred uses ERROR_LCD + (port & 15), so the
	 * LCD's event codes land on 0x10-0x13 and match the four constants below.
	 */
	public static final int ERROR_LCD = 0x10;
	public static final int ERROR_INACCESSIBLE_VRAM = 0x10;
	public static final int ERROR_INACCESSIBLE_OAM = 0x11;
	public static final int ERROR_TURN_OFF_LCD_OUTSIDE_VBLANK = 0x12;
	public static final int ERROR_OAM_BUG = 0x13;

	/**
	 * Returned by getErrorCodes; ERROR_LCD shares its value with ERROR_INACCESSIBLE_VRAM and so is
	 * not listed separately.
	 */
	private static final int ERROR_CODES[] = { ERROR_ILLEGAL_INSTRUCTION, ERROR_BREAKPOINT, ERROR_EXECUTE_VRAM, ERROR_EXECUTE_OAM, ERROR_EXECUTE_PORT, ERROR_ACCESS_UNUSABLE, ERROR_ACCESS_MIRROR, ERROR_INACCESSIBLE_VRAM, ERROR_INACCESSIBLE_OAM,
			ERROR_TURN_OFF_LCD_OUTSIDE_VBLANK, ERROR_OAM_BUG };

	private static final String[] ADDITIONAL_MEMORY_LOCATION_NAMES = new String[] { "HRAM", "OAM" };
	/**
	 * Entry i names port 0x40+i; the null at index 6 leaves 0x46 unnamed, so its debugger name is
	 * "" and its value is -1.
	 */
	private static final String[] PPU_REGISTER_NAMES = new String[] { "LCDC", "STAT", "SCY", "SCX", "LY", "LYC", null, "BGP", "OBP0", "OBP1", "WY", "WX" };
	/**
	 * Entry i names port 0x10+i; the nulls leave 0x15 and 0x1F unnamed.
	 */
	private static final String[] APU_REGISTER_NAMES = new String[] { "NR10", "NR11", "NR12", "NR13", "NR14", null, "NR21", "NR22", "NR23", "NR24", "NR30", "NR31", "NR32", "NR33", "NR34", null, "NR41", "NR42", "NR43", "NR44", "NR50", "NR51",
			"NR52" };
	/**
	 * Kept parallel to the regIndexes arrays in the additional-register methods, and getMemoryName
	 * picks entries by fixed position, so reordering this array breaks both.
	 */
	private static final String[] SYSTEM_VARIABLE_NAMES = new String[] { "IE", "IF", "SVBK", "DIV", "TIMA", "TMA", "TAC", "JOYP", "SB", "SC", "VBK" };
	/**
	 * Debugger registers read from and written to the cartridge's bank 0, bank 1 and SRAM bank
	 * selectors.
	 */
	private static final String[] ADDITIONAL_VARIABLE_NAMES = new String[] { "ROMB0", "ROMB1", "RAMG" };

	/**
	 * Built once by createEmuliciousBootROM; isEmuliciousBootROM tests for this exact instance,
	 * not equal contents.
	 */
	private static GBCartridge emuliciousBootROM;

	/**
	 * Machine snapshot used by getState and setState, covering RAM, component states, divider,
	 * timer and serial counters.
	 */
	public interface State extends EmulatableSystem.State {
		public int[] getWRam();

		public int[] getHRam();

		public GBCartridge.State getCartridgeState();

		public LR35902.State getCPUstate();

		public GBLCDController.State getLCDstate();

		public GBSoundController.State getSoundState();

		public boolean isPrevSTATline();

		public boolean isBootROMenabled();

		public int getCounter();

		public TIMAState getTimaState();

		public int getSerialCounter();

		public int getRegSVBK();

		public boolean isDoubleSpeed();
		
		public boolean isDmgMode();		
	}

	/**
	 * Deep snapshot: it copies both arrays and clones each component state, so later emulation
	 * cannot change it. The three colour-model getters throw, as they do in the live view from
	 * getState.
	 */
	protected static class StateClone implements State {

		private final int[] wram;
		private final int[] memory;
		private final GBCartridge.State cartridge;
		private final LR35902.State cpu;
		private final GBLCDController.State lcd;
		private final GBSoundController.State sound;
		private final boolean prevSTATline;
		private final boolean bootROMenabled;
		private final int counter;
		private final TIMAState timaState;
		private final int serialCounter;

		/**
		 * Builds the copy from any State, so cloning a StateClone or a live getState view takes
		 * the same path.
		 */
		public StateClone(State state) {
			wram = new int[state.getWRam().length];
			System.arraycopy(state.getWRam(), 0, wram, 0, Math.min(wram.length, state.getWRam().length));
			memory = new int[state.getHRam().length];
			System.arraycopy(state.getHRam(), 0, memory, 0, memory.length);
			// getState gives no cartridge state while no cartridge is inserted.
			cartridge = state.getCartridgeState() != null ? state.getCartridgeState().clone() : null;
			cpu = state.getCPUstate().clone();
			lcd = state.getLCDstate().clone();
			sound = state.getSoundState().clone();
			prevSTATline = state.isPrevSTATline();
			bootROMenabled = state.isBootROMenabled();
			counter = state.getCounter();
			// TIMAState is an enum, so the reference can be shared without copying.
			timaState = state.getTimaState();
			serialCounter = state.getSerialCounter();
		}

		@Override
		public State clone() {
			return new StateClone(this);
		}

		@Override
		public int[] getWRam() {
			return wram;
		}

		@Override
		public int[] getHRam() {
			return memory;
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
			return prevSTATline;
		}

		@Override
		public boolean isBootROMenabled() {
			return bootROMenabled;
		}

		@Override
		public int getCounter() {
			return counter;
		}

		@Override
		public TIMAState getTimaState() {
			return timaState;
		}

		@Override
		public int getSerialCounter() {
			return serialCounter;
		}

		@Override
		public int getRegSVBK() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isDoubleSpeed() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isDmgMode() {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Timer reload phases, stepped per 4-cycle tick in addToCounter. OVERFLOWED covers the tick
	 * after TIMA wrapped to 0 before TMA is loaded. RELOADED covers the tick after the reload,
	 * when writePort ignores TIMA writes and copies TMA writes into TIMA.
	 */
	public static enum TIMAState {
		REGULAR, OVERFLOWED, RELOADED
	};

	/**
	 * Work RAM; 0x2000 ints in the public constructor, and the size a subclass passes otherwise;
	 * wramInitialized is sized to match.
	 */
	protected final int[] wram;
	/**
	 * Registers at 0xFF00-0xFFFF indexed by address & 0xFF: I/O at 0x00-0x7F, HRAM at 0x80-0xFE,
	 * IE at 0xFF. The same array is passed to the LR35902 constructor.
	 */
	protected final int[] memory = new int[256];
	protected final LR35902 cpu;
	protected GBCartridge cartridge;
	protected GBCartridge bootROM;
	protected GBLCDController lcd;
	protected GBSoundController sound = new GBSoundController();
	private GBJoypad joypad;
	/**
	 * Last STAT value the LCD reported, used to serve delayed STAT reads and to detect the mode 3
	 * to mode 0 change.
	 */
	private int prevSTAT;
	/**
	 * Level of the combined STAT interrupt line; an interrupt is requested only when it rises from
	 * false to true.
	 */
	private boolean prevSTATline;
	private boolean bootROMenabled;
	/**
	 * 16-bit divider counter in cycles; DIV (memory[0x04]) is its high byte.
	 */
	protected int counter;
	/**
	 * Cycles of the current CPU step already added to counter by mid-step accesses. addToCounter
	 * adds only clock minus this value and then zeroes it, so a step's cycles are counted once.
	 */
	private int counterAdjustment;
	private TIMAState timaState;
	/**
	 * OAM DMA bytes still to copy: 0xA0 when a transfer starts, 0 when idle.
	 */
	private int dmaCounter;
	/**
	 * Next DMA source address, post-incremented by doDmaWrite.
	 */
	private int dmaSource;
	/**
	 * Cycles left in the DMA transfer, starting at 0xA0 * 4 + 4 = 644. The bus counts as busy only
	 * once timerDMA / 4 <= 160, which leaves the first 4 cycles free.
	 */
	private int timerDMA;
	/**
	 * Makes the next updateDMA skip, so the cycles of the instruction that started DMA are not
	 * charged to the transfer.
	 */
	private boolean dmaJustStarted;
	/**
	 * Set when a new DMA starts while the previous one still had bytes left, keeping the bus
	 * blocked until the next real updateDMA clears it.
	 */
	private boolean dmaStillRunning;
	private boolean stopped;
	/**
	 * Volatile because the network listener writes these serial fields and serialTransferBit
	 * busy-waits on serialTransferFinished.
	 */
	private volatile int serialCounter;
	private volatile int serialData;
	private volatile boolean serialTransferStarted = false;
	private volatile boolean serialTransferFinished = false;
	/**
	 * Last value seen on the external bus (ROM, SRAM, WRAM and I/O). Reads that lose a DMA bus
	 * conflict return it instead of real memory.
	 */
	protected int memoryBusCartridge;
	/**
	 * Last value read from VRAM, returned when DMA is copying from VRAM.
	 */
	protected int memoryBusVRAM;
	/**
	 * Set per WRAM byte on its first write after the boot ROM is disabled; readWRAM reports a type
	 * -1 error for bytes still unset.
	 */
	protected final boolean wramInitialized[];
	/**
	 * One flag per HRAM byte 0xFF80-0xFFFE (0xFF - 0x80 = 127 entries).
	 */
	private final boolean hramInitialized[] = new boolean[0xff - 0x80];
	/**
	 * Records, for RAM locations, the mapped ROM address their last byte was copied from, as
	 * recognised by writeWRAM and writeHRAM.
	 */
	private final IntBiMap ramSources = new HashIntBiMap();
	private final RamRomMap ramRomMap = new IntBiMapBasedRamRomMap(ramSources);

	/**
	 * Listener lists are copied to arrays on each change, so the fire methods loop over a fixed
	 * array; addFirst puts the newest listener first.
	 */
	private final LinkedList<SystemEventListener> systemEventListenerList = new LinkedList<>();
	private SystemEventListener[] systemEventListeners = new SystemEventListener[0];
	private final LinkedList<OutputListener> portListenerList = new LinkedList<>();
	private OutputListener[] portListeners = new OutputListener[0];

	private final ButtonInputProvider.ButtonListener buttonListener = new ButtonInputProvider.ButtonListener() {

		@Override
		public void buttonPressed() {
			if ((joypad.getKeyStates(memory[0x00]) & 0x0F) != 0x0F)
				cpu.setInterruptLine(16, true);
		}
	};

	/**
	 * Plain DMG model with 8 KiB of work RAM.
	 */
	public GameBoy(GBDisplayWindow window, ButtonInputProvider provider, GBSoundOutput sound, Network network) {
		this(window, provider, sound, network, new int[0x2000]);
	}

	/**
	 * init runs first because the LR35902 constructor needs lcd.createOamBugHandler(). The
	 * listeners it installs use cpu only when they fire, after construction. The port map's
	 * readPort refreshes memory[port] through onReadPort and always returns 0.
	 */
	protected GameBoy(GBDisplayWindow window, ButtonInputProvider input, GBSoundOutput soundOutput, Network network, int[] wram) {
		init(window, input, soundOutput, network);
		cpu = new LR35902(this instanceof GameBoyColor, lcd.createOamBugHandler(), this, new PortMap() {

			@Override
			public void writePort(int port, int data, int clock) {
				GameBoy.this.writePort(port, data, clock, window, network);
			}

			@Override
			public int readPort(int port, int clock) {
				onReadPort(port, clock);
				return 0;
			}
		}, memory);
		this.wram = wram;
		this.wramInitialized = new boolean[this.wram.length];
	}

	/**
	 * Creates the LCD only if lcd is still null, so a subclass override of init may assign its own
	 * controller first. It then wires the display, sound output, joypad and serial link to this
	 * machine through listeners.
	 */
	protected void init(GBDisplayWindow window, ButtonInputProvider input, GBSoundOutput soundOutput, Network network) {
		if (lcd == null)
			lcd = new GBLCDController();
		joypad = new GBJoypad(input);
		input.addButtonListener(buttonListener);
		window.setLCD(lcd);
		soundOutput.setController(sound);
		lcd.addOutputListener(new OutputListener() {

			@Override
			public void outputAvailable(int port, int data, int cycle) {
				switch (port) {
				// LCDC report: bits above 7 carry status, and bit 8 set with bit 7 clear blanks
				// the screen. The masked byte falls through to memory[0x40].
				case 0x40:
					if ((data & 0x180) == 0x100)
						window.renderBlankScreen();
					data &= 0xFF;
					cpu.sync();
					break;
				// STAT report: bit 9 asks for the previous STAT to be stored (delayed), and bit 8
				// is the LY coincidence, counted only while the display is on.
				case 0x41:
					boolean delay = (data & 0x200) != 0;
					boolean ly = (data & 0x100) != 0 && lcd.isLCDDisplayEnabled();
					data &= 0xff;
					int oldSTAT = prevSTAT;
					int newSTAT = data;
					if (delay)
						data = oldSTAT;
					// With the display off, STAT is stored but prevSTAT and the interrupt line
					// stay unchanged.
					if (!lcd.isLCDDisplayEnabled())
						break;
					prevSTAT = newSTAT;
					// Mode 3 stands for no mode interrupt source; this covers mode 2 on a
					// coincidence line and the LCD's odd mode 0.
					int mode = newSTAT & 0x03;
					if (ly && mode == 0x02 || lcd.isOddMode0())
						mode = 3;
					// For modes 0-2 the enable bit is STAT bit 3+mode, tested as (STAT >> mode) &
					// 8; in mode 2 that is bit 5. Bits 6 and 2 both set (0x44) raise the line
					// through coincidence.
					boolean edgeSTAT = mode < 3 && (newSTAT >> mode & 8) != 0 || (newSTAT & 0x44) == 0x44;

					if (!prevSTATline && edgeSTAT)
						cpu.setInterruptLine(2, true);
					prevSTATline = edgeSTAT;
					// During odd mode 0 the stored STAT shows mode 0.
					if (lcd.isOddMode0())
						data &= ~3;
					// A change from mode 3 to mode 0 completes a line, so it is drawn now.
					if ((oldSTAT & 0x03) == 0x03 && (newSTAT & 0x03) == 0x00)
						window.drawCurrentLine();
					break;
				case 0x44:
					if (data == 144) {
						cpu.setInterruptLine(1, true);
					}
					break;
				// DMA start, e.g. a write of 0xC1 copies 160 bytes from 0xC100 to 0xFE00-0xFE9F
				// over 644 cycles. dmaStillRunning records whether an earlier transfer was cut
				// short.
				case 0x46:
					dmaSource = data << 8;
					dmaJustStarted = true;
					dmaStillRunning = dmaCounter > 0;
					dmaCounter = 0xa0;
					timerDMA = dmaCounter * 4 + 4;
					cpu.sync();
					break;
				// Ports 0x47-0x49 become palette entries 0-2 (BGP, OBP0, OBP1), with the same
				// value passed as old and new.
				case 0x47:
				case 0x48:
				case 0x49:
					firePalettesWrite(port - 0x47, data, data);
					break;
				// VRAM and OAM events pack the address in bits 0-13 and a value in bits 16-23. Bit
				// 14 on a write below 0x1800 marks tile data dirty. These cases return so memory[]
				// is not touched.
				case GBLCDController.VRAM_WRITE:
					if ((data & 0x4000) != 0 && (data & 0x1fff) < 0x1800) {
						window.makeTileDirty((data & 0x3fff) >> 1);
					}
					fireVRAMwrite(data & 0x3fff, lcd.getVRAM()[data & 0x3fff], (data & 0xff8000) >> 16);
					return;
				case GBLCDController.VRAM_READ:
					fireVRAMread(data & 0x3fff, lcd.getVRAM()[data & 0x3fff]);
					return;
				case GBLCDController.OAM_WRITE:
					fireOamWrite(data & 0x3fff, lcd.getOAM()[data & 0x3fff], (data & 0xff8000) >> 16);
					return;
				case GBLCDController.OAM_READ:
					fireOamRead(data & 0x3fff, lcd.getOAM()[data & 0x3fff]);
					return;
				case GBLCDController.RENDER_FRAME:
					window.renderFrame();
					return;
				case GBLCDController.INACCESSIBLE_VRAM:
				case GBLCDController.INACCESSIBLE_OAM:
				case GBLCDController.TURN_OFF_LCD_OUTSIDE_VBLANK:
				case GBLCDController.OAM_BUG:
					// The low 4 bits of the event code pick 0x10-0x13, e.g. an OAM_BUG code ending
					// in 3 gives ERROR_OAM_BUG.
					fireErrorOccurred(ERROR_LCD + (port & 15), data);
					return;
				}
				memory[port] = data;
			}
		});
		sound.addOutputListener(new OutputListener() {

			@Override
			public void outputAvailable(int port, int data, int cycle) {
				// Port 0x27 carries samples: a negative value ends the audio frame, any other
				// value goes to the output buffer.
				if (port == 0x27) {
					if (data < 0)
						soundOutput.finishFrame();
					else
						soundOutput.updateBuffer(data);
				} else {
					// NR52 report: when the master enable turns on while the divider's sound bit
					// is set, the controller is told to delay its first clock. Each channel status
					// bit that drops from 1 to 0 tells the output that channel stopped.
					if (port == 0x26) {
						int changed = memory[port] ^ data;
						if ((changed & 0x80) != 0 && (data & 0x80) != 0) {
							if ((counter & getSoundBit()) != 0)
								GameBoy.this.sound.delayEnable();
							cpu.sync();
						}
						if ((changed & 0x0f) != 0) {
							for (int i = 0; i < 4; i++)
								if ((memory[port] & 1 << i) != 0 && (data & 1 << i) == 0)
									soundOutput.channelDisabled(i);
						}
					}
					memory[port] = data;
				}
			}
		});
		// Serial link: transferStarted arms 12 countdown steps, so completion comes on the 13th
		// falling edge of bit 10, about 26624 cycles. transferFinished hands over the received
		// byte.
		network.setSerialTransferListener(new SerialTransferListener() {

			@Override
			public void transferStarted() {
				serialTransferFinished = false;
				serialCounter = 12;
				serialTransferStarted = true;
			}

			@Override
			public void transferFinished(int data) {
				serialData = data;
				serialTransferFinished = true;
			}
		});
	}

	/**
	 * Handles one CPU write to 0xFF00+port and then reports it to the port listeners. The timer
	 * and serial cases first call updateTimers(clock) so the divider is current, then set
	 * counterAdjustment to clock to avoid counting those cycles again.
	 */
	protected void writePort(int port, int data, int clock, GBDisplayWindow window, Network network) {
		switch (port) {
		case 0x00:
			// The joypad value depends on the select bits written. (changed & keyStates) < changed
			// holds when a line fell from 1 to 0: 0x0F to 0x0E gives changed 1 and 1 & 0x0E = 0,
			// so the joypad interrupt is raised.
			int keyStates = joypad.getKeyStates(data);
			int changed = (keyStates ^ memory[port]) & 0x0F;
			if ((changed & keyStates) < changed) // falling edge
				cpu.setInterruptLine(16, true);
			memory[port] = keyStates;
			break;
		case 0x01:
			memory[port] = data;
			break;
		case 0x02:
			// Bits 1-6 of SC always read as 1; bit 7 starts a transfer with the current SB and SC.
			memory[port] = 0x7e | data;
			if ((data & 0x80) != 0) {
				updateTimers(clock);
				network.startSerialTransfer(memory[1], memory[2]);
				counterAdjustment = clock;
			}
			break;
		// Any DIV write zeroes the whole divider, which clearCounter handles, including falling
		// edges this causes.
		case 0x04:
			updateTimers(clock);
			clearCounter();
			counterAdjustment = clock;
			break;
		// Writing TIMA in the overflow tick sets timaState to REGULAR, which cancels the pending
		// reload and interrupt. In the reload tick the write is dropped.
		case 0x05:
			updateTimers(clock);
			if (timaState != TIMAState.RELOADED)
				memory[port] = data;
			timaState = TIMAState.REGULAR;
			if ((memory[7] & 0x04) != 0)
				cpu.sync();
			counterAdjustment = clock;
			break;
		// TMA written during the reload tick also lands in TIMA.
		case 0x06:
			updateTimers(clock);
			memory[port] = data;
			if (timaState == TIMAState.RELOADED) {
				memory[5] = data;
				timaState = TIMAState.REGULAR;
			}
			counterAdjustment = clock;
			break;
		case 0x07:
			updateTimers(clock);
			setTAC(data);
			if ((memory[7] & 0x04) != 0)
				cpu.sync();
			counterAdjustment = clock;
			break;
		// IF reaches the LCD first, then is stored with the unused top 3 bits set.
		case 0x0f:
			lcd.processInput(port, data, clock);
			updateTimers(clock);
			memory[port] = 0xe0 | data;
			counterAdjustment = clock;
			break;
		case 0x10:
		case 0x11:
		case 0x12:
		case 0x13:
		case 0x14:
		case 0x16:
		case 0x17:
		case 0x18:
		case 0x19:
		case 0x1a:
		case 0x1b:
		case 0x1c:
		case 0x1d:
		case 0x1e:
		case 0x20:
		case 0x21:
		case 0x22:
		case 0x23:
		case 0x24:
		case 0x25:
		case 0x26:
		case 0x30:
		case 0x31:
		case 0x32:
		case 0x33:
		case 0x34:
		case 0x35:
		case 0x36:
		case 0x37:
		case 0x38:
		case 0x39:
		case 0x3a:
		case 0x3b:
		case 0x3c:
		case 0x3d:
		case 0x3e:
		case 0x3f:
			// Sound registers and wave RAM get the cycles left until the next sound clock edge, so
			// the controller can place the write in time.
			updateTimers(clock);
			counterAdjustment = clock;
			sound.processInput(port, data, calcNextSoundClock());
			break;
		case 0x40:
		case 0x41:
		case 0x42:
		case 0x43:
		case 0x44:
		case 0x45:
		case 0x46:
		case 0x47:
		case 0x48:
		case 0x49:
		case 0x4a:
		case 0x4b:
			memory[port] = data;
			lcd.processInput(port, data, clock);
			break;
		// Setting bit 0 unmaps the boot ROM; the register reads 0xFF afterwards.
		case 0x50:
			if ((data & 0x01) != 0)
				disableBootROM();
			memory[port] = 0xff;
			break;
		// Port 0x78 is how the CPU signals STOP. If stop mode was entered, the window shows a stop
		// screen, or on the colour model during mode 3 the current frame.
		case 0x78:
			handleStop();
			if (isStopped()) {
				window.avoidFrameSkip();
				if (this instanceof GameBoyColor && (lcd.getRegSTAT() & 3) == 3)
					window.renderFrame();
				else
					window.renderStopScreen();
			}
			break;
		case 0x79:
			fireErrorOccurred(ERROR_BREAKPOINT, 0x00);
			break;
		case 0xdd:
			fireErrorOccurred(ERROR_ILLEGAL_INSTRUCTION, data);
			break;
		case 0xff:
			memory[port] = data;
			break;
		default:
			// On DMG, unused ports 0x4C-0x7F read as 0xFF; other unlisted ports below 0x4C keep
			// their stored value.
			if (port > 0x4b && port < 0x80 && !(this instanceof GameBoyColor))
				memory[port] = 0xff;
			break;
		}
		firePortWritten(port, data, clock);
	}

	/**
	 * Lets the LCD and sound controllers catch up to clock before a read, then reports the read
	 * with memory[port]. The NR52 result is ignored because the sound listener stores it, while
	 * wave RAM results are stored here.
	 */
	protected void onReadPort(int port, int clock) {
		switch (port) {
		case 0x0f:
		case 0x40:
		case 0x41:
		case 0x42:
		case 0x43:
		case 0x44:
		case 0x45:
		case 0x46:
		case 0x47:
		case 0x48:
		case 0x49:
		case 0x4a:
		case 0x4b:
			lcd.readPort(port, clock);
			break;
		case 0x26:
			sound.readPort(port, calcNextSoundClock());
			break;
		case 0x30:
		case 0x31:
		case 0x32:
		case 0x33:
		case 0x34:
		case 0x35:
		case 0x36:
		case 0x37:
		case 0x38:
		case 0x39:
		case 0x3a:
		case 0x3b:
		case 0x3c:
		case 0x3d:
		case 0x3e:
		case 0x3f:
			memory[port] = sound.readPort(port, calcNextSoundClock());
			break;
		}
		firePortRead(port, memory[port], clock);
	}

	protected boolean isBootROMenabled() {
		return bootROMenabled;
	}

	/**
	 * With the built-in boot ROM, bit 0 of stored NR52 is also set when the boot ROM is switched
	 * off.
	 */
	protected void disableBootROM() {
		bootROMenabled = false;
		if (isEmuliciousBootROM())
			memory[0x26] |= 0x01;
	}

	/**
	 * STOP with a button already showing pressed goes to cpu.stop() instead of stop mode.
	 */
	protected void handleStop() {
		if ((joypad.getKeyStates(memory[0x00]) & 0x0F) != 0x0F) {
			cpu.stop();
		} else {
			enterStopMode();
		}
	}
	
	protected void enterStopMode() {
		stopped = true;
		cpu.sync();
	}

	/**
	 * Leaving stop mode charges 4 cycles back to the CPU, advances the LCD by 46092 cycles and
	 * zeroes the divider.
	 */
	protected void leaveStopMode() {
		cpu.reduceCycleCount(4);
		lcd.update(46092);
		counter = 0;
		stopped = false;
	}

	/**
	 * Also wakes the machine when a button shows pressed, so polling it from execute is what ends
	 * stop mode.
	 */
	protected boolean isStopped() {
		if (stopped && (joypad.getKeyStates(memory[0x00]) & 0x0F) != 0x0F) {
			leaveStopMode();
		}
		return stopped;
	}

	@Override
	public int getMemoryLength() {
		return 0x10000;
	}

	/**
	 * With accurate timing, DMA and the divider are brought up to clock before the read, so DIV
	 * and OAM reads see the right moment. updateDMA subtracts clock from timerDMA and the next
	 * line adds it back, leaving the full step to be charged by execute.
	 */
	@Override
	public int readByte(int address, int clock) {
		if (clock > 0 && cpu.isAccurateTiming()) {
			updateDMA(clock);
			timerDMA += clock;
			updateTimers(clock);
			counterAdjustment = clock;
			return doReadByte(address, clock);
		} else
			return doReadByte(address, clock);
	}

	protected int doReadByte(int address, int clock) {
		return doReadByte(address, clock, false);
	}

	/**
	 * Routes by 8 KiB region (address >> 13): 0-1 ROM bank 0, 2-3 switchable ROM, 4 VRAM, 5 SRAM,
	 * 6 WRAM, 7 echo, OAM, unusable and registers. dma is true for reads made by the DMA itself,
	 * which never conflict with themselves. While DMA holds a bus, CPU reads on that bus return
	 * the last value seen on it.
	 */
	private int doReadByte(int address, int clock, boolean dma) {
		switch (address >> 13) {
		case 0x00:
			// The boot ROM overlays 0x0000-0x00FF and, when it is longer (the CGB one), 0x0200 up to
			// its end, leaving 0x0100-0x01FF for the cartridge header. If the overlay does not
			// apply, execution falls through to the cartridge case.
			if (bootROMenabled && (address < 0x100 || address >= 0x200 && address < bootROM.getRom().length))
				return memoryBusCartridge = bootROM.readByte(address, clock);
		case 0x01:
			// No conflict when DMA is idle or in its first 4 cycles. A source in echo RAM, or in
			// ROM or 0xA000+ on the external bus (on the colour model only 0xA000-0xBFFF), blocks
			// ROM reads.
			if (dma || !dmaStillRunning && (dmaCounter <= 0 || timerDMA / 4 > 160))
				return memoryBusCartridge = cartridge.readByte(address, clock);
			if (dmaSource >= 0xe000 && dmaSource < 0xfe00)
				return memoryBusCartridge;
			if (dmaSource < 0x8000 || dmaSource >= 0xa000 && (!(this instanceof GameBoyColor) || dmaSource < 0xC000))
				return memoryBusCartridge;
			else
				return memoryBusCartridge = cartridge.readByte(address, clock);
		case 0x02:
		case 0x03:
			if (dma || !dmaStillRunning && (dmaCounter <= 0 || timerDMA / 4 > 160))
				return memoryBusCartridge = cartridge.readByte(address, clock);
			if (dmaSource >= 0xe000 && dmaSource < 0xfe00)
				return memoryBusCartridge;
			if (dmaSource < 0x8000 || dmaSource >= 0xa000 && (!(this instanceof GameBoyColor) || dmaSource < 0xC000))
				return memoryBusCartridge;
			else
				return memoryBusCartridge = cartridge.readByte(address, clock);
		case 0x04:
			// DMA copying from VRAM hides VRAM from the CPU, which then sees memoryBusVRAM.
			if (!dma && dmaSource >= 0x8000 && dmaSource < 0xa000 && (dmaCounter > 0 && timerDMA / 4 <= 160 || dmaStillRunning))
				return memoryBusVRAM;
			if (address == cpu.getPC())
				fireErrorOccurred(ERROR_EXECUTE_VRAM, address);
			return memoryBusVRAM = lcd.readByte(address, clock);
		case 0x05:
			if (!dma && (dmaCounter > 0 && timerDMA / 4 <= 160 || dmaStillRunning)) {
				if (dmaSource >= 0xe000 && dmaSource < 0xfe00)
					return memoryBusCartridge;
				if (dmaSource < 0x8000 || dmaSource >= 0xa000)
					return memoryBusCartridge;
			}
			// A negative result (SRAM not readable) leaves the last bus value visible.
			int sram = cartridge.readByte(address, clock);
			if (sram < 0)
				return memoryBusCartridge;
			return memoryBusCartridge = sram;
		case 0x06:
			if (!dma && (dmaCounter > 0 && timerDMA / 4 <= 160 || dmaStillRunning)) {
				if (dmaSource >= 0xe000 && dmaSource < 0xfe00)
					return memoryBusCartridge;
				// On the colour model, a ROM source does not block WRAM.
				if (dmaSource < 0x8000 && !(this instanceof GameBoyColor) || dmaSource >= 0xa000)
					return memoryBusCartridge;
			}
			return memoryBusCartridge = readWRAM(address);
		case 0x07:
			// Echo RAM 0xE000-0xFDFF mirrors WRAM and reports ERROR_ACCESS_MIRROR; DMA conflicts
			// here apply only on DMG.
			if (address < 0xfe00) {
				fireErrorOccurred(ERROR_ACCESS_MIRROR, address);
				if (!dma && !(this instanceof GameBoyColor) && (dmaCounter > 0 && timerDMA / 4 <= 160 || dmaStillRunning)) {
					if (dmaSource >= 0xe000 && dmaSource < 0xfe00)
						return memoryBusCartridge;
					if (dmaSource < 0x8000 || dmaSource >= 0xa000)
						return memoryBusCartridge;
				}
				return memoryBusCartridge = readWRAM(address);
			}
			// DMA sources at 0xFE00 and above read WRAM instead, e.g. 0xFE10 becomes 0xDE10.
			if (dma)
				return doReadByte(0xC000 | address & 0x1fff, 0, true);
			else if (address < 0xfEA0) {
				if (address == cpu.getPC())
					fireErrorOccurred(ERROR_EXECUTE_OAM, address);
				// OAM reads 0xFF while DMA owns it.
				return dmaCounter > 0 && timerDMA / 4 <= 160 || dmaStillRunning ? 0xff : lcd.readByte(address, clock);
			} else if (address < 0xfF00)
				fireErrorOccurred(ERROR_ACCESS_UNUSABLE, address);
			else
				break;
			return lcd.readByte(address, clock);
		}
		// 0xFF00-0xFF7F are I/O, 0xFF80-0xFFFE HRAM (reading an unwritten byte reports error -1),
		// 0xFFFF IE, all read through the CPU.
		if (address < 0xff80) {
			if (address == cpu.getPC())
				fireErrorOccurred(ERROR_EXECUTE_PORT, address);
			return memoryBusCartridge = cpu.readByte(address);
		} else if (address < 0xffff) {
			if (!hramInitialized[address - 0xff80])
				fireErrorOccurred(-1, address);
			int data = cpu.readByte(address);
			fireHramRead(address, data);
			memoryBusCartridge = 0xff;
			return data;
		} else
			return cpu.readByte(address);
	}

	/**
	 * Reports error type -1 for a WRAM byte not written since the boot ROM was disabled, then
	 * returns it anyway.
	 */
	protected int readWRAM(int address) {
		if (!wramInitialized[address & 0x1fff])
			fireErrorOccurred(-1, address);
		return doReadWRAM(address);
	}

	protected int doReadWRAM(int address) {
		return wram[address & 0x1fff];
	}

	/**
	 * Same catch-up as readByte, but applied for every clock value, including 0.
	 */
	@Override
	public void writeByte(int address, int data, int clock) {
		if (cpu.isAccurateTiming()) {
			updateDMA(clock);
			timerDMA += clock;
			updateTimers(clock);
			counterAdjustment = clock;
		}
		doWriteByte(address, data, clock);
	}

	/**
	 * ROM-area writes go to the cartridge's write handler. On DMG, SRAM, WRAM and echo writes are
	 * dropped while DMA uses the external bus, and OAM writes are dropped during any DMA.
	 */
	protected void doWriteByte(int address, int data, int clock) {
		switch (address >> 13) {
		case 0x00:
		case 0x01:
		case 0x02:
		case 0x03:
			cartridge.processWrite(address, data, clock);
			break;
		case 0x04:
			lcd.processWrite(address, data, clock, false);
			break;
		case 0x05:
			if (!(this instanceof GameBoyColor) && (dmaSource < 0x8000 || dmaSource >= 0xa000 && dmaSource < 0xe000) && (dmaCounter > 0 && timerDMA / 4 <= 160 || dmaStillRunning))
				break;
			cartridge.processWrite(address, data, clock);
			break;
		case 0x06:
			if (!(this instanceof GameBoyColor) && (dmaSource < 0x8000 || dmaSource >= 0xa000 && dmaSource < 0xe000) && (dmaCounter > 0 && timerDMA / 4 <= 160 || dmaStillRunning))
				break;
			writeWRAM(address, data);
			break;
		case 0x07:
			if (address < 0xfe00) {
				fireErrorOccurred(ERROR_ACCESS_MIRROR, address);
				if (!(this instanceof GameBoyColor) && (dmaSource < 0x8000 || dmaSource >= 0xa000 && dmaSource < 0xe000) && (dmaCounter > 0 && timerDMA / 4 <= 160 || dmaStillRunning))
					break;
				writeWRAM(address, data);
				break;
			} else if (address < 0xfEA0) {
				if (!dmaStillRunning && (dmaCounter <= 0 || timerDMA / 4 > 160))
					lcd.processWrite(address, data, clock, false);
				break;
			} else if (address < 0xfF00) {
				fireErrorOccurred(ERROR_ACCESS_UNUSABLE, address);
				// 0xFEA0-0xFEFF reports ERROR_ACCESS_UNUSABLE but still goes to the LCD.
				lcd.processWrite(address, data, clock, false);
				break;
			}
		// Addresses 0xFF00 and above fall through to here; HRAM writes are tracked first, then
		// every write goes to the CPU.
		default:
			if (address >= 0xff80 && address < 0xffff)
				writeHRAM(address, data);
			cpu.writeByte(address, data);
			break;
		}
	}

	/**
	 * Tracks where a WRAM byte came from. If the instruction just run is LD (rr),A (opcode & 0xCF
	 * == 0x02) and the byte before it is LD A,(rr) (opcode & 0xCF == 0x0A), the read address is
	 * rebuilt from the CPU registers. A ROM source is recorded in ramSources, and any other write
	 * clears the entry.
	 */
	protected void writeWRAM(int address, int data) {
		int location = address & 0x1fff, source = -1;

		if ((getByte(cpu.getPrevPC()) & 0xcf) == 0x02) {
			int prev = getByte(cpu.getPrevPC() - 1);
			if ((prev & 0xcf) == 0x0a)
				switch (prev >> 4) {
				case 0:
					source = cpu.getRegisterValue(0);
					break;
				case 1:
					source = cpu.getRegisterValue(1);
					break;
				// Opcode 0x2A steps its pointer up after reading, so the source is one below the
				// register's current value; 0x3A steps it down, so one is added.
				case 2:
					source = cpu.getRegisterValue(2) - 1 & 0xffff;
					break;
				default:
					source = cpu.getRegisterValue(2) + 1 & 0xffff;
					break;
				}
		}

		if (source < 0 || !isROMaddress(source))
			ramSources.remove(location);
		else
			ramSources.put(location, mapAddress(source));

		// Writes made while the boot ROM runs do not count as initialising the byte.
		if (!isBootROMenabled())
			wramInitialized[location] = true;
		wram[location] = data;
	}

	/**
	 * HRAM counterpart of writeWRAM that also accepts LDH (C),A (0xE2) as the store. Entries are
	 * keyed by the full address instead of a masked offset.
	 */
	private void writeHRAM(int address, int data) {
		fireHramWrite(address - 0xff80, memory[address - 0xff80], data);

		int source = -1;

		int inst = getByte(cpu.getPrevPC());
		if ((inst & 0xcf) == 0x02 || inst == 0xE2) {
			int prev = getByte(cpu.getPrevPC() - 1);
			if ((prev & 0xcf) == 0x0a)
				switch (prev >> 4) {
				case 0:
					source = cpu.getRegisterValue(0);
					break;
				case 1:
					source = cpu.getRegisterValue(1);
					break;
				case 2:
					source = cpu.getRegisterValue(2) - 1 & 0xffff;
					break;
				default:
					source = cpu.getRegisterValue(2) + 1 & 0xffff;
					break;
				}
		}

		if (source < 0 || !isROMaddress(source))
			ramSources.remove(address);
		else
			ramSources.put(address, mapAddress(source));

		if (!isBootROMenabled())
			hramInitialized[address - 0xff80] = true;
	}

	/**
	 * Moves the shared button listener from the old input provider to the new one, so presses keep
	 * raising the joypad interrupt.
	 */
	public void setInputProvider(ButtonInputProvider provider) {
		joypad.getInputProvider().removeButtonListener(buttonListener);
		joypad = new GBJoypad(provider);
		joypad.getInputProvider().addButtonListener(buttonListener);
	}

	@Override
	public void insertCartridge(Cartridge cartridge) {
		this.cartridge = (GBCartridge) cartridge;
		reset();
	}

	@Override
	public void ejectCartridge() {
		if (cartridge != null)
			cartridge.eject();
		cartridge = null;
	}

	@Override
	public void shutdown() {
		ejectCartridge();
		joypad.getInputProvider().removeButtonListener(buttonListener);
	}

	protected boolean isEmuliciousBootROM() {
		if (bootROM == emuliciousBootROM)
			return true;
		return false;
	}

	/**
	 * Builds the built-in 256-byte boot ROM from the table below on first call and caches it;
	 * later calls return the same instance.
	 */
	public static GBCartridge createEmuliciousBootROM() {
		if (emuliciousBootROM != null)
			return emuliciousBootROM;
		int[] data = new int[0x100];
		data[0x00] = 0x31;
		data[0x01] = 0xFE;
		data[0x02] = 0xFF;
		data[0x0C] = 0x21;
		data[0x0D] = 0x26;
		data[0x0E] = 0xFF;
		data[0x0F] = 0x0E;
		data[0x10] = 0x11;
		data[0x11] = 0x3E;
		data[0x12] = 0x80;
		data[0x13] = 0x32;
		data[0x14] = 0xE2;
		data[0x15] = 0x0C;
		data[0x16] = 0x3E;
		data[0x17] = 0xF3;
		data[0x18] = 0xE2;
		data[0x19] = 0x32;
		data[0x1A] = 0x3E;
		data[0x1B] = 0x77;
		data[0x1C] = 0x77;
		data[0x21] = 0x11;
		data[0x22] = 0x04;
		data[0x23] = 0x01;
		data[0x24] = 0x21;
		data[0x25] = 0x10;
		data[0x26] = 0x80;
		data[0x27] = 0x1A;
		data[0x28] = 0xCD;
		data[0x29] = 0x95;
		data[0x2A] = 0x00;
		data[0x2B] = 0xCD;
		data[0x2C] = 0x96;
		data[0x2D] = 0x00;
		data[0x2E] = 0x13;
		data[0x2F] = 0x7B;
		data[0x30] = 0xFE;
		data[0x31] = 0x34;
		data[0x32] = 0x20;
		data[0x33] = 0xF3;
		data[0x34] = 0x11;
		data[0x35] = 0xD8;
		data[0x36] = 0x00;
		data[0x37] = 0x06;
		data[0x38] = 0x08;
		data[0x39] = 0x1A;
		data[0x3A] = 0x13;
		data[0x3B] = 0x22;
		data[0x3C] = 0x23;
		data[0x3D] = 0x05;
		data[0x3E] = 0x20;
		data[0x3F] = 0xF9;
		data[0x40] = 0x3E;
		data[0x41] = 0x19;
		data[0x42] = 0xEA;
		data[0x43] = 0x10;
		data[0x44] = 0x99;
		data[0x45] = 0x21;
		data[0x46] = 0x2F;
		data[0x47] = 0x99;
		data[0x48] = 0x0E;
		data[0x49] = 0x0C;
		data[0x4A] = 0x3D;
		data[0x4B] = 0x28;
		data[0x4C] = 0x08;
		data[0x4D] = 0x32;
		data[0x4E] = 0x0D;
		data[0x4F] = 0x20;
		data[0x50] = 0xF9;
		data[0x51] = 0x2E;
		data[0x52] = 0x0F;
		data[0x53] = 0x18;
		data[0x54] = 0xF3;
		data[0x5B] = 0x3E;
		data[0x5C] = 0x91;
		data[0x5D] = 0xe0;
		data[0x5E] = 0x40;
		data[0x5F] = 0xc3;
		data[0x60] = 0xe0;
		data[0x61] = 0x00;
		data[0x7C] = 0x0E;
		data[0x7D] = 0x13;
		data[0x7E] = 0x1E;
		data[0x7F] = 0xC1;
		data[0x80] = 0x7B;
		data[0x81] = 0xE2;
		data[0x82] = 0x0C;
		data[0x83] = 0x3E;
		data[0x84] = 0x07;
		data[0x85] = 0xE2;
		data[0x95] = 0x4F;
		data[0x96] = 0x06;
		data[0x97] = 0x04;
		data[0x98] = 0xC5;
		data[0x99] = 0xCB;
		data[0x9A] = 0x11;
		data[0x9B] = 0x17;
		data[0x9C] = 0xC1;
		data[0x9D] = 0xCB;
		data[0x9E] = 0x11;
		data[0x9F] = 0x17;
		data[0xA0] = 0x05;
		data[0xA1] = 0x20;
		data[0xA2] = 0xF5;
		data[0xA3] = 0x22;
		data[0xA4] = 0x23;
		data[0xA5] = 0x22;
		data[0xA6] = 0x23;
		data[0xA7] = 0xC9;
		data[0xD8] = 0x3C;
		data[0xD9] = 0x42;
		data[0xDA] = 0xB9;
		data[0xDB] = 0xA5;
		data[0xDC] = 0xB9;
		data[0xDD] = 0xA5;
		data[0xDE] = 0x42;
		data[0xDF] = 0x3C;
		data[0xF1] = 0x0E;
		data[0xF2] = 0x13;
		data[0xF3] = 0x1E;
		data[0xF4] = 0xD8;
		data[0xF5] = 0x21;
		data[0xF6] = 0x4D;
		data[0xF7] = 0x01;
		data[0xF8] = 0x3E;
		data[0xF9] = 0xff;
		data[0xFA] = 0xC6;
		data[0xFB] = 0x01;
		data[0xFC] = 0x3E;
		data[0xFD] = 0x01;
		data[0xFE] = 0xE0;
		data[0xFF] = 0x50;
		return emuliciousBootROM = new GBCartridge(data);
	}

	public void setBootROM(GBCartridge bootROM) {
		this.bootROM = bootROM;
	}

	/**
	 * Restarts every component and sets register start values. The divider starts at 0x1A44 with
	 * the built-in boot ROM and at 8 otherwise. DMA progress, RAM source tracking and all
	 * initialisation flags are cleared.
	 */
	@Override
	public void reset() {
		bootROMenabled = bootROM != null;
		cpu.reset();
		Arrays.fill(memory, 0x4c, 0x7f, 0xff); // TODO what values?
		lcd.reset();
		sound.reset();
		cartridge.reset();

		memory[0x00] = 0xCF; // joypad
		memory[0x01] = 0x00; // serial data
		memory[0x02] = 0x7E; // serial control
		memory[0x05] = 0x00;
		memory[0x06] = 0x00;
		memory[0x07] = 0xF8;
		memory[0x0F] = 0xE1;
		memory[0x41] = 0x84;
		memory[0x46] = 0xFF;
		memory[0xff] = 0x00; // interrupt enable

		counter = isEmuliciousBootROM() ? 0x1A44 : 8;
		counterAdjustment = 0;
		stopped = false;
		dmaCounter = 0;
		ramSources.clear();
		Arrays.fill(wramInitialized, false);
		Arrays.fill(hramInitialized, false);
	}

	/**
	 * Returns the cycles left over, usually 0 or negative when the last CPU slice ran past the
	 * budget. Each slice is at least 4 cycles and at most the next LCD or timer event. The result
	 * is positive only when stop mode ended the loop early.
	 */
	@Override
	public int execute(int cycles) {
		// While stopped no code runs; the result is 0 for budgets of at least 4 cycles, e.g. 100
		// gives min(0, 96) = 0.
		if (isStopped())
			return Math.min(0, cycles - 4);

		do {
			int executed = cpu.execute(Math.min(Math.max(4, cycles), calcNextTimeout(lcd.getTimer())));
			cycles -= executed;

			updateTimers(executed);
			updateDMA(executed);
			lcd.update(executed);
			cartridge.update(executed);
		} while (cycles > 0 && !isStopped());

		return cycles;
	}

	/**
	 * Serial and DMA need per-4-cycle updates, so slices shrink to 4 while either runs. With the
	 * timer enabled the slice also ends at TIMA overflow.
	 */
	protected int calcNextTimeout(int next) {
		if (serialTransferStarted || dmaCounter > 0)
			return 4;

		if ((memory[7] & 0x04) != 0) {
			int nextInterrupt = calcNextTIMAinterrupt();
			if (nextInterrupt < next)
				next = nextInterrupt;
		}

		return next;
	}

	/**
	 * Copies DMA bytes due by clock cycles into the current step. Example: timerDMA 644, clock 8
	 * gives timerDMA 636 and dmaLength 159, so one byte goes to 0xFE00 at cycle 4. The next source
	 * byte is then read to update the bus value. Nothing moves while the CPU is halted.
	 */
	protected void updateDMA(int clock) {
		if (dmaJustStarted) {
			dmaJustStarted = false;
			return;
		}
		if (dmaCounter <= 0 || cpu.isHalted()) {
			return;
		}

		dmaStillRunning = false;
		timerDMA -= clock;
		int dmaLength = Math.max(0, timerDMA / 4);
		int counter = dmaCounter;
		int cycle = clock - (counter - dmaLength) * 4;
		while (counter > dmaLength) {
			doDmaWrite(0xfea0 - counter--, cycle);
			cycle += 4;
		}
		if (counter > 0) {
			doReadByte(dmaSource, cycle, true);
		}
		dmaCounter = counter;
	}

	protected void doDmaWrite(int address, int cycle) {
		lcd.processWrite(address, doReadByte(dmaSource++, cycle, true), cycle, true);
	}

	private void serialTransferBit() {
		if (serialCounter <= 0) {
			while (!serialTransferFinished)
				Thread.yield();
			memory[1] = serialData;
			memory[2] &= 0x7f;
			cpu.setInterruptLine(8, true);
			serialTransferStarted = false;
		} else
			serialCounter--;
	}

	protected void updateTimers(int clock) {
		addToCounter(clock);
	}

	/**
	 * Steps counter toward the target in 4-cycle ticks, checking each tick for falling edges of
	 * the TIMA, serial and sound bits. A remainder under 4 is not carried. Because the target
	 * wraps at 0x10000, stepping continues across the wrap: counter 0xFFFC with target 0x0004
	 * takes two ticks through 0x0000.
	 */
	private void addToCounter(int clock) {
		int newCounter = counter + (clock - counterAdjustment);
		counterAdjustment = 0;
		clock = newCounter & 0xffff;
		int tima = getTIMAbit(), sound = getSoundBit();
		while (Math.abs(clock - counter) >= 4) {
			int counterBefore = counter;
			counter = counter + 4 & 0xffff;
			// The reload from TMA and the timer interrupt come one tick after the overflow.
			if (timaState == TIMAState.OVERFLOWED) {
				memory[5] = memory[6];
				cpu.setInterruptLine(4, true);
				timaState = TIMAState.RELOADED;
			} else
				timaState = TIMAState.REGULAR;
			if ((counter & tima) < (counterBefore & tima))
				incTIMA();
			if (serialTransferStarted && (counter & SERIAL_BIT) < (counterBefore & SERIAL_BIT))
				serialTransferBit();
			if ((counter & sound) < (counterBefore & sound))
				this.sound.clock(false);
		}
		memory[0x04] = counter >> 8;
	}

	/**
	 * Zeroing the divider is a falling edge for any watched bit that was set. With TAC=5 (bit 3)
	 * and counter 0x0008, a DIV write increments TIMA.
	 */
	private void clearCounter() {
		int tima = getTIMAbit(), sound = getSoundBit(), counterBefore = counter;
		// must do resync before counter is set
		this.sound.resync(calcNextSoundClock());
		counter = 0;
		if ((counter & tima) < (counterBefore & tima))
			incTIMA();
		if (serialTransferStarted && (counter & SERIAL_BIT) < (counterBefore & SERIAL_BIT))
			serialTransferBit();
		if ((counter & sound) < (counterBefore & sound))
			this.sound.clock(true);
		memory[0x04] = counter >> 8;
	}

	protected int getSoundBit() {
		return SOUND_BIT;
	}

	/**
	 * Cycles until the sound bit next falls: with bit 12 the period is 8192, so counter 0x1000
	 * gives 8192 - 4096 = 4096.
	 */
	protected int calcNextSoundClock() {
		int period = getSoundBit() << 1;
		return period - counter % period;
	}

	/**
	 * Switching the selected bit, or disabling the timer (bit 0), counts as a falling edge when
	 * the old bit was set and the new one is clear, so TIMA is incremented.
	 */
	protected void setTAC(int data) {
		int tima1 = getTIMAbit();
		memory[0x07] = 0xF8 | data & 0x07;
		int tima2 = getTIMAbit();
		if ((counter & tima1) != 0 && (counter & tima2) == 0)
			incTIMA();
	}

	/**
	 * On a wrap from 0xFF to 0 it only marks OVERFLOWED; addToCounter does the reload and
	 * interrupt on the next tick.
	 */
	private void incTIMA() {
		if (++memory[5] >= 0x100) {
			memory[5] = 0;
			timaState = TIMAState.OVERFLOWED;
			cpu.sync();
		}
	}

	/**
	 * Cycles until TIMA wraps: with TAC=5 (period 16), TIMA 0xFE and counter 4, 16 * 2 - 4 = 28.
	 * That is 12 cycles to the next edge and 16 more.
	 */
	private int calcNextTIMAinterrupt() {
		if (timaState == TIMAState.OVERFLOWED)
			return 4;
		int period = getTIMAbit() << 1;
		return period * (0x100 - memory[5]) - counter % period;
	}

	/**
	 * 0 - ((tac & 4) >> 2) is -1 (all bits) when the timer is enabled and 0 otherwise; e.g. TAC
	 * 0x06 gives 1 << 5 and TAC 0x02 gives 0.
	 */
	private int getTIMAbit() {
		int tac = memory[7];
		return 0 - ((tac & 4) >> 2) & TIMA_BITS[tac & 3];
	}

	@Override
	public void plugInInputDevice(int port, InputDevice device) {
		// not implemented
	}

	/**
	 * A pattern outside 0-255 fills registers, HRAM and WRAM with random bytes, otherwise with the
	 * pattern; the initialisation flags are left as they are.
	 */
	@Override
	public void uninitializeMemory(int pattern) {
		if (pattern < 0 || pattern >= 0x100) {
			Random r = new Random();
			for (int i = 0; i < memory.length; i++)
				memory[i] = r.nextInt(0x100);
			for (int i = 0; i < wram.length; i++)
				wram[i] = r.nextInt(0x100);
		} else {
			Arrays.fill(memory, pattern);
			Arrays.fill(wram, pattern);
		}
	}

	@Override
	public int[] getRAM() {
		return wram;
	}

	@Override
	public int[] getSRAM() {
		return cartridge != null ? cartridge.getSRAM() : new int[0];
	}

	@Override
	public int getCyclesPerSecond() {
		return CYCLES_PER_SECOND;
	}

	@Override
	public int getCyclesPerFrame() {
		return CYCLES_PER_FRAME;
	}

	@Override
	public int[] getVRAM() {
		return lcd.getVRAM();
	}

	public int[] getOAM() {
		return lcd.getOAM();
	}

	public int[] getMemory() {
		return memory;
	}

	@Override
	public int getNumberOfPaletteBytes() {
		return 3;
	}

	@Override
	public int getNumberOfPaletteEntries() {
		return 12;
	}

	/**
	 * Entry 0 is BGP and entries from 1 are OBP(entry - 1).
	 */
	@Override
	public int getPaletteByte(int entry) {
		return (int) (entry > 0 ? lcd.getOBP(entry - 1) : lcd.getRegBGP());
	}

	@Override
	public void setPaletteByte(int entry, int value) {
		if (entry > 0)
			lcd.setOBP(entry - 1, value);
		else
			lcd.setBGP(0, value);
	}

	@Override
	public String getPaletteName(int entry) {
		return entry > 0 ? "OBP" + (entry - 1) : "BGP";
	}

	@Override
	public String[] getFlagNames() {
		return cpu.getFlagNames();
	}

	@Override
	public String[] getRegisterNames() {
		return cpu.getRegisterNames();
	}

	@Override
	public int indexOfPC() {
		return cpu.indexOfPC();
	}

	@Override
	public int getRegisterValue(int regIndex) {
		return cpu.getRegisterValue(regIndex);
	}

	@Override
	public int getVRAMaddress() {
		return -1;
	}

	@Override
	public boolean isAdditionalRegister(int regIndex) {
		return cpu.isAdditionalRegister(regIndex);
	}

	/**
	 * Flat debugger index: 0-11 PPU, 12-22 system variables, 23-45 sound registers, 46-48
	 * cartridge banks. E.g. 12 is IE and 46 is ROMB0; unnamed slots give "" and indexes past the
	 * end give null.
	 */
	@Override
	public String getAdditionalRegisterName(int regIndex) {
		if (regIndex < PPU_REGISTER_NAMES.length)
			return PPU_REGISTER_NAMES[regIndex] != null ? PPU_REGISTER_NAMES[regIndex] : "";
		else if (regIndex - PPU_REGISTER_NAMES.length < SYSTEM_VARIABLE_NAMES.length)
			return SYSTEM_VARIABLE_NAMES[regIndex - PPU_REGISTER_NAMES.length];
		else if (regIndex - PPU_REGISTER_NAMES.length - SYSTEM_VARIABLE_NAMES.length < APU_REGISTER_NAMES.length)
			return APU_REGISTER_NAMES[regIndex - PPU_REGISTER_NAMES.length - SYSTEM_VARIABLE_NAMES.length] != null ? APU_REGISTER_NAMES[regIndex - PPU_REGISTER_NAMES.length - SYSTEM_VARIABLE_NAMES.length] : "";
		else if (regIndex - PPU_REGISTER_NAMES.length - SYSTEM_VARIABLE_NAMES.length - APU_REGISTER_NAMES.length < ADDITIONAL_VARIABLE_NAMES.length)
			return ADDITIONAL_VARIABLE_NAMES[regIndex - PPU_REGISTER_NAMES.length - SYSTEM_VARIABLE_NAMES.length - APU_REGISTER_NAMES.length];
		return null;
	}

	/**
	 * Same index layout as the names; e.g. index 15 is system entry 3, read from memory[0x04]
	 * (DIV). Unnamed slots and out-of-range indexes give -1.
	 */
	@Override
	public int getAdditionalRegisterValue(int regIndex) {
		if (regIndex < PPU_REGISTER_NAMES.length)
			return PPU_REGISTER_NAMES[regIndex] != null ? memory[0x40 + regIndex] : -1;
		else if (regIndex - PPU_REGISTER_NAMES.length < SYSTEM_VARIABLE_NAMES.length) {
			regIndex -= PPU_REGISTER_NAMES.length;
			int[] regIndexes = { 0xff, 0x0f, 0x70, 0x04, 0x05, 0x06, 0x07, 0x00, 0x01, 0x02, 0x4f };
			return regIndex < regIndexes.length ? memory[regIndexes[regIndex]] : -1;
		} else if (regIndex - PPU_REGISTER_NAMES.length - SYSTEM_VARIABLE_NAMES.length < APU_REGISTER_NAMES.length)
			return APU_REGISTER_NAMES[regIndex - PPU_REGISTER_NAMES.length - SYSTEM_VARIABLE_NAMES.length] != null ? memory[0x10 + regIndex - PPU_REGISTER_NAMES.length - SYSTEM_VARIABLE_NAMES.length] : -1;
		else if (regIndex - PPU_REGISTER_NAMES.length - SYSTEM_VARIABLE_NAMES.length - APU_REGISTER_NAMES.length < ADDITIONAL_VARIABLE_NAMES.length)
			switch (regIndex - PPU_REGISTER_NAMES.length - SYSTEM_VARIABLE_NAMES.length - APU_REGISTER_NAMES.length) {
			case 0:
				return cartridge.getBank0();
			case 1:
				return cartridge.getBank1();
			case 2:
				return cartridge.getSRAMbank();
			}
		return -1;
	}

	/**
	 * Every named register is one byte; unnamed or unknown indexes give -1.
	 */
	@Override
	public int getAdditionalRegisterSize(int regIndex) {
		String name = getAdditionalRegisterName(regIndex);
		if (name == null || name.isEmpty())
			return -1;
		return 1;
	}

	@Override
	public boolean hasSRAM() {
		if (cartridge != null && cartridge.hasSRAM())
			return true;
		return false;
	}

	/**
	 * ROM addresses count only once the boot ROM is off, so source tracking ignores copies made by
	 * the boot ROM.
	 */
	@Override
	public boolean isROMaddress(int address) {
		if (isCartridgeEnabled() && address < 0x8000)
			return true;
		return false;
	}

	@Override
	public boolean isRAMaddress(int address) {
		if (isWRAMaddress(address) || isHRAMaddress(address))
			return true;
		return false;
	}

	public boolean isWRAMaddress(int address) {
		if (address >= 0xc000 && address < 0xfe00)
			return true;
		return false;
	}

	@Override
	public boolean isSRAMaddress(int address) {
		return cartridge.isSRAMaddress(address);
	}

	@Override
	public boolean isVRAMaddress(int address) {
		if (address >= 0x8000 && address < 0xa000)
			return true;
		return false;
	}

	public static boolean isOAMaddress(int address) {
		if (address >= 0xfe00 && address < 0xfea0)
			return true;
		return false;
	}

	public static boolean isHRAMaddress(int address) {
		if (address >= 0xff80 && address < 0xffff)
			return true;
		return false;
	}

	public static boolean isIOaddress(int address) {
		if (address == 0xffff || address >= 0xff00 && address < 0xff80)
			return true;
		return false;
	}

	/**
	 * Turns a CPU address into an offset inside its memory: HRAM & 0x7F, WRAM & 0x1FFF (0xE123 and
	 * 0xC123 both give 0x0123), VRAM by its length, OAM and I/O & 0xFF, and everything else
	 * through the cartridge.
	 */
	@Override
	public int mapAddress(int address) {
		if (isHRAMaddress(address))
			return address & 0x7f;
		else if (isWRAMaddress(address))
			return address & 0x1fff;
		else if (isVRAMaddress(address))
			return address & getVRAM().length - 1;
		else if (isOAMaddress(address) || isIOaddress(address))
			return address & 0xff;
		else
			return cartridge.mapAddress(address);
	}

	/**
	 * As mapAddress(int), but ROM and SRAM addresses are mapped for the given region.
	 */
	@Override
	public int mapAddress(int address, int region) {
		if (isHRAMaddress(address))
			return address & 0x7f;
		else if (isWRAMaddress(address))
			return address & 0x1fff;
		else if (isVRAMaddress(address))
			return address & getVRAM().length - 1;
		else if (isOAMaddress(address) || isIOaddress(address))
			return address & 0xff;
		else
			return cartridge.mapAddress(address, region);
	}

	protected void fireErrorOccurred(int type, int address) {
		for (SystemEventListener listener : systemEventListeners)
			listener.errorOccurred(type, address);
	}

	private void fireVRAMread(int address, int data) {
		for (SystemEventListener listener : systemEventListeners)
			listener.vramRead(address, data);
	}

	private void fireVRAMwrite(int address, int oldValue, int newValue) {
		for (SystemEventListener listener : systemEventListeners)
			listener.vramWrite(address, oldValue, newValue);
	}

	private void fireOamRead(int address, int data) {
		for (SystemEventListener listener : systemEventListeners)
			listener.memoryLocationRead("oam", address, data);
	}

	private void fireOamWrite(int address, int oldData, int newData) {
		for (SystemEventListener listener : systemEventListeners)
			listener.memoryLocationWrite("oam", address, oldData, newData);
	}

	private void fireHramRead(int address, int data) {
		for (SystemEventListener listener : systemEventListeners)
			listener.memoryLocationRead("hram", address, data);
	}

	private void fireHramWrite(int address, int oldData, int newData) {
		for (SystemEventListener listener : systemEventListeners)
			listener.memoryLocationWrite("hram", address, oldData, newData);
	}

	protected void firePalettesWrite(int entry, int oldValue, int newValue) {
		for (SystemEventListener listener : systemEventListeners)
			listener.memoryLocationWrite("palettes", entry, oldValue, newValue);
	}

	/**
	 * Duplicates are ignored; the array copy lets the fire methods run without touching the list.
	 */
	@Override
	public void addSystemEventListener(SystemEventListener listener) {
		if (!systemEventListenerList.contains(listener)) {
			systemEventListenerList.addFirst(listener);
			systemEventListeners = systemEventListenerList.toArray(new SystemEventListener[systemEventListenerList.size()]);
		}
	}

	@Override
	public void removeSystemEventListener(SystemEventListener listener) {
		if (systemEventListenerList.remove(listener))
			systemEventListeners = systemEventListenerList.toArray(new SystemEventListener[systemEventListenerList.size()]);
	}

	/**
	 * For region 1 the flat ROM address picks the bank and the PC becomes its 0x4000-based offset:
	 * 0x1C123 gives bank 7 and 0x4123. Otherwise register 7 gets the address as is.
	 */
	@Override
	public void setAddress(int address, int region) {
		if (region == 1) {
			cartridge.setBank1(address / 0x4000);
			setRegValue(7, 0x4000 | address & 0x3fff);
		} else
			setRegValue(7, address);
	}

	@Override
	public int getPrevPC() {
		return cpu.getPrevPC();
	}

	@Override
	public int getPC() {
		return cpu.getPC();
	}

	@Override
	public int getSP() {
		return cpu.getSP();
	}

	/**
	 * Searches up to 16 bytes of stack from SP, staying in SP's 8 KiB block, for a little-endian
	 * word below 0xC000. It accepts the first that follows an RST (opcode & 0xC7 == 0xC7, except
	 * 0xFF), or a CALL or conditional CALL three bytes back whose next byte is 0xC0-0xDF. The
	 * result is the mapped ROM address, or -1 if none matches.
	 */
	@Override
	public int getReturnAddress() {
		for (int i = getSP(); i + 1 < 0x10000 && (i & 0x1fff) >= (getSP() & 0x1fff) && i - getSP() < 16; i++) {
			int address = getByte(i + 1) << 8 | getByte(i);
			if (address >= 0xc000)
				continue;
			int mappedAddress = cartridge.mapAddress(address);
			if (mappedAddress >= 1 && mappedAddress < cartridge.getRom().length && (cartridge.readByte(address - 1, 0) & 0xc7) == 0xc7 && cartridge.readByte(address - 1, 0) != 0xff)
				return mappedAddress;
			else if (mappedAddress >= 3 && mappedAddress < cartridge.getRom().length && cartridge.readByte(address - 2, 0) >= 0xc0 && cartridge.readByte(address - 2, 0) < 0xe0 && (cartridge.readByte(address - 3, 0) == 0xcd || (cartridge.readByte(address - 3, 0) & 0xc7) == 0xc4))
				return mappedAddress;
		}
		return -1;
	}

	@Override
	public int getROMsize() {
		return cartridge.getRom().length;
	}

	/**
	 * Debugger peek at clock 0: no bus values, DMA catch-up, listener events or error reports.
	 * Negative SRAM results are masked to a byte (-1 gives 0xFF), and 0xFEA0-0xFEFF reads 0xFF.
	 */
	@Override
	public int getByte(int address) {
		switch (address >> 13) {
		case 0x00:
			if (bootROMenabled && (address < 0x100 || address >= 0x200 && address < bootROM.getRom().length))
				return bootROM.readByte(address, 0);
		case 0x01:
			return cartridge.readByte(address, 0);
		case 0x02:
		case 0x03:
			return cartridge.readByte(address, 0);
		case 0x04:
			return lcd.getVRAM()[address & 0x1fff];
		case 0x05:
			return cartridge.readByte(address, 0) & 0xff;
		case 0x06:
			return doReadWRAM(address);
		case 0x07:
			if (address < 0xfe00)
				return doReadWRAM(address);
			if (address < 0xfea0)
				return dmaCounter > 0 && timerDMA / 4 <= 160 || dmaStillRunning ? 0xff : lcd.getOAM()[address - 0xfe00];
		}
		if (address < 0xff00)
			return 0xff;
		return memory[address & 0xff];
	}

	/**
	 * Debugger poke. ROM-area writes still reach the cartridge's write handler, and register
	 * writes go straight into memory[] without writePort, so the LCD and sound controllers are not
	 * told.
	 */
	@Override
	public void setByte(int address, int data) {
		switch (address >> 13) {
		case 0x00:
		case 0x01:
		case 0x02:
		case 0x03:
			cartridge.processWrite(address, data, 0);
			break;
		case 0x04:
			lcd.processWrite(address, data, 0, false);
			break;
		case 0x05:
			cartridge.processWrite(address, data, 0);
			break;
		case 0x06:
			writeWRAM(address, data);
			break;
		case 0x07:
			if (address < 0xfe00) {
				writeWRAM(address, data);
				break;
			} else if (address < 0xfea0) {
				if (!dmaStillRunning && (dmaCounter <= 0 || timerDMA / 4 > 160))
					lcd.processWrite(address, data, 0, false);
				break;
			}
		default:
			memory[address & 0xff] = data;
		}
	}

	/**
	 * IE and IF names get a bit breakdown; other I/O registers use the tables. Region names are
	 * given only at 16-byte aligned addresses, and other addresses outside I/O give null.
	 */
	@Override
	public String getMemoryName(int address) {
		if (address == 0xffff)
			return SYSTEM_VARIABLE_NAMES[0] + interruptBitsToString(0);
		else if (address == 0xff30)
			return "Wave Pattern RAM";
		else if (address >= 0xff00 && address < 0xff80)
			switch (address) {
			case 0xff00:
				return SYSTEM_VARIABLE_NAMES[7];
			case 0xff01:
				return SYSTEM_VARIABLE_NAMES[8];
			case 0xff02:
				return SYSTEM_VARIABLE_NAMES[9];
			case 0xff04:
				return SYSTEM_VARIABLE_NAMES[3];
			case 0xff05:
				return SYSTEM_VARIABLE_NAMES[4];
			case 0xff06:
				return SYSTEM_VARIABLE_NAMES[5];
			case 0xff07:
				return SYSTEM_VARIABLE_NAMES[6];
			case 0xff0f:
				return SYSTEM_VARIABLE_NAMES[1] + interruptBitsToString(1);
			case 0xff4f:
				return SYSTEM_VARIABLE_NAMES[10];
			case 0xff70:
				return SYSTEM_VARIABLE_NAMES[2];
			default:
				if (address >= 0xff10 && address <= 0xff26)
					return APU_REGISTER_NAMES[address - 0xff10];
				else if (address >= 0xff40 && address <= 0xff4b)
					return PPU_REGISTER_NAMES[address - 0xff40] != null ? PPU_REGISTER_NAMES[address - 0xff40] + ppuBitsToString(address - 0xff40) : null;
			}

		if ((address & 0xf) == 0x0)
			switch (address >> 13) {
			case 0:
			case 1:
				return "ROM Slot 0";
			case 2:
			case 3:
				return "ROM Slot 1";
			case 4:
				return "VRAM";
			case 5:
				return "SRAM";
			case 6:
				return "WRAM";
			case 7:
				if (address < 0xfe00)
					return "WRAM";
				else if (address < 0xfea0)
					return "OAM";
			}
		else
			return null;

		if (address < 0xff00)
			return "Unusable";
		else if (address < 0xff80)
			return null;
		else
			return "HRAM";
	}

	/**
	 * LCDC (reg 0) lists bits 7-0 with their setting. STAT (reg 1) lists bits 6-1, showing bits
	 * 1-0 together as the mode; other registers give "".
	 */
	private String ppuBitsToString(int reg) {
		String[][] descriptions = new String[][] { { "BG/Window Display/Priority", "OBJ (Sprite) Display Enable", "OBJ (Sprite) Size", "BG Tile Map Display Select", "BG & Window Tile Data Select", "Window Display Enable", "Window Tile Map Display Select", "LCD Display Enable" },
				{ null, "Mode Flag", "Coincidence Flag", "Mode 0 H-Blank Interrupt", "Mode 1 V-Blank Interrupt", "Mode 2 OAM Interrupt", "LYC=LY Coincidence Interrupt" }, };
		String[][] data = new String[][] { { "Off", "On" }, { "Off", "On" }, { "8x8", "8x16" }, { "9800-9BFF", "9C00-9FFF" }, { "8800-97FF", "8000-8FFF" }, { "Off", "On" }, { "9800-9BFF", "9C00-9FFF" }, { "Off", "On" } };
				String[] modes = new String[] { "H-Blank", "V-Blank", "OAM", "Render" };
		if (reg >= descriptions.length)
			return "";
		StringBuilder sb = new StringBuilder();
		int min = reg == 0 ? 0 : 1;
		for (int i = descriptions[reg].length - 1; i >= min; i--) {
			int bit = getByte(0xff40 | reg) >> i & 0x01;
			sb.append('\n');
			if (reg == 1)
				if (i == 1)
					sb.append("1-0 ").append('(').append(getByte(0xff40 | reg) & 3).append(')').append(" - ");
				else
					sb.append(i).append("    ").append('(').append(bit).append(')').append(" - ");
			else
				sb.append(i).append(' ').append('(').append(bit).append(')').append(" - ");
			sb.append(descriptions[reg][i]);
			if (reg == 0)
				sb.append(" (" + data[i][bit] + ")");
			else if (i > 2)
				sb.append(" (").append(toEnabledString(bit != 0)).append(')');
			else if (i == 2)
				sb.append(" (").append(bit != 0 ? "LYC=LY" : "LYC<>LY").append(')');
			else {
				int mode = getByte(0xff40 | reg) & 3;
				sb.append(" (").append(modes[mode]).append(')');
			}
		}
		return sb.toString();
	}

	private static String toEnabledString(boolean enabled) {
		return enabled ? "Enabled" : "Disabled";
	}

	/**
	 * Lists the five interrupt bits of IE (reg 0) or IF (reg 1), marking set bits Enabled or
	 * Requested.
	 */
	private String interruptBitsToString(int reg) {
		String[] regValues = new String[] { "V-Blank Interrupt", "LCD STAT Interrupt", "Timer Interrupt", "Serial Interrupt", "Joypad Interrupt" }, enabled = new String[] { " (Enabled)", " (Requested)" };
		String interruptEnabled = enabled[reg];
		int address = reg == 0 ? 0xffff : 0xff0f;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < regValues.length; i++) {
			int bit = getByte(address) >> i & 0x01;
			sb.append('\n');
			sb.append(i).append(' ').append('(').append(bit).append(')').append(" - ");
			sb.append(regValues[i]);
			if (bit != 0)
				sb.append(interruptEnabled);
		}
		return sb.toString();
	}

	/**
	 * The offset is address masked by wram.length - 1, which assumes a power-of-two size. The copy
	 * stops at the end of WRAM: 0xC1F0 starts at 0x1F0 with 8 KiB.
	 */
	@Override
	public void setMemoryAt(int address, int[] data) {
		System.arraycopy(data, 0, wram, address & wram.length - 1, Math.min(wram.length - (address & wram.length - 1), data.length));
	}

	@Override
	public void setRegValue(int regIndex, int data) {
		cpu.setRegValue(regIndex, data);
	}

	/**
	 * The value is masked to a byte and stored directly, so LCD, sound and timer logic do not
	 * react. Cartridge slots go to the bank selectors.
	 */
	@Override
	public void setAdditionalRegValue(int regIndex, int data) {
		data &= 255;
		if (regIndex < PPU_REGISTER_NAMES.length) {
			if (PPU_REGISTER_NAMES[regIndex] != null)
				memory[0x40 + regIndex] = data;
		} else if (regIndex - PPU_REGISTER_NAMES.length < SYSTEM_VARIABLE_NAMES.length) {
			regIndex -= PPU_REGISTER_NAMES.length;
			int[] regIndexes = { 0xff, 0x0f, 0x70, 0x04, 0x05, 0x06, 0x07, 0x00, 0x01, 0x02, 0x4f };
			if (regIndex < regIndexes.length)
				memory[regIndexes[regIndex]] = data;
		} else if (regIndex - PPU_REGISTER_NAMES.length - SYSTEM_VARIABLE_NAMES.length < APU_REGISTER_NAMES.length) {
			if (APU_REGISTER_NAMES[regIndex - PPU_REGISTER_NAMES.length - SYSTEM_VARIABLE_NAMES.length] != null)
				memory[0x10 + regIndex - PPU_REGISTER_NAMES.length - SYSTEM_VARIABLE_NAMES.length] = data;
		} else if (regIndex - PPU_REGISTER_NAMES.length - SYSTEM_VARIABLE_NAMES.length - APU_REGISTER_NAMES.length < ADDITIONAL_VARIABLE_NAMES.length)
			switch (regIndex - PPU_REGISTER_NAMES.length - SYSTEM_VARIABLE_NAMES.length - APU_REGISTER_NAMES.length) {
			case 0:
				cartridge.setBank0(data);
				break;
			case 1:
				cartridge.setBank1(data);
				break;
			case 2:
				cartridge.setSRAMbank(data);
				break;
			}
	}

	/**
	 * Descriptions exist only for LCDC, STAT, IE and IF; all other registers give null.
	 */
	@Override
	public String getAdditionalRegisterDescription(int regIndex) {
		if (regIndex < PPU_REGISTER_NAMES.length) {
			if (PPU_REGISTER_NAMES[regIndex] != null && regIndex <= 1)
				return getMemoryName(0xff40 + regIndex);
		} else if (regIndex - PPU_REGISTER_NAMES.length < SYSTEM_VARIABLE_NAMES.length) {
			regIndex -= PPU_REGISTER_NAMES.length;
			int[] regIndexes = { 0xff, 0x0f, 0x70, 0x04, 0x05, 0x06, 0x07, 0x00, 0x01, 0x02, 0x4f };
			if (regIndex < regIndexes.length && regIndex <= 1)
				return getMemoryName(0xff00 | regIndexes[regIndex]);
		}
		return null;
	}

	@Override
	public boolean isFlagSet(int flagIndex) {
		return cpu.isFlagSet(flagIndex);
	}

	/**
	 * Flag i is bit 4+i of register 3 (F), so flag 3 is bit 7 (Z) and flag 0 is bit 4 (C).
	 */
	@Override
	public void setFlagSet(int flagIndex, boolean flag) {
		flagIndex += 4;
		int regF = cpu.getRegisterValue(3);
		int newF = regF;
		if (!flag)
			newF = regF & ~(1 << flagIndex);
		else
			newF = regF | 1 << flagIndex;
		setRegValue(3, newF);
	}

	@Override
	public int getNumberOfPorts() {
		return 128;
	}

	@Override
	public int getPortExtension() {
		return 0xff00;
	}

	@Override
	public int getRAMlength() {
		return wram.length;
	}

	/**
	 * A stack pointer in the 0xFF00 page means HRAM holds the stack, otherwise WRAM at 0xC000.
	 */
	@Override
	public int getStackStart() {
		return getSP() >= 0xff00 ? 0xff00 : 0xc000;
	}

	@Override
	public int getStackLength() {
		return getSP() >= 0xff00 ? 0x100 : 0x2000;
	}

	@Override
	public int getRAMvalue(int address) {
		return address >= 0xff00 ? memory[address & 0xff] : wram[address & 0x1fff];
	}

	@Override
	public int getBank0() {
		return 0;
	}

	@Override
	public int getBank1() {
		return cartridge.getBank1();
	}

	@Override
	public int getBank2() {
		return 0;
	}

	@Override
	public boolean isSRAMenabled() {
		return cartridge.isSRAMenabled();
	}

	@Override
	public int getSRAMbank() {
		return cartridge.getSRAMbank();
	}

	@Override
	public int getScanline() {
		return lcd.getRegLY();
	}

	@Override
	public boolean isHalted() {
		return cpu.isHalted();
	}

	@Override
	public boolean isVBlank() {
		return (lcd.getRegSTAT() & 3) == 1;
	}

	@Override
	public boolean isInterruptsEnabled() {
		return cpu.isInterruptsEnabled();
	}

	@Override
	public boolean isInterruptAddress(int address) {
		if (address == 0x40 || address == 0x48 || address == 0x50 || address == 0x58 || address == 0x60)
			return true;
		return false;
	}

	/**
	 * Conditions 0-3 are NZ, Z, NC and C, taken from F bits 7 and 4; any other value is false.
	 */
	@Override
	public boolean isConditionMet(int condition) {
		int regF = cpu.getRegisterValue(3);
		switch (condition) {
		case 0:
			if ((regF & 0x80) == 0)
				return true;
			return false;
		case 1:
			if ((regF & 0x80) != 0)
				return true;
			return false;
		case 2:
			if ((regF & 0x10) == 0)
				return true;
			return false;
		case 3:
			if ((regF & 0x10) != 0)
				return true;
			return false;
		}
		return false;
	}

	/**
	 * An unconditional JR, JP, RET or JP (HL) at PC never returns to the next instruction, so
	 * step-over is refused for them.
	 */
	@Override
	public boolean canStepOver() {
		int inst = getByte(getPC());
		if (inst != 0x18 && inst != 0xc3 && inst != 0xc9 && inst != 0xe9)
			return true;
		return false;
	}

	@Override
	public boolean isCartridgeEnabled() {
		return !bootROMenabled;
	}

	@Override
	public boolean isBiosEnabled() {
		return bootROMenabled;
	}

	@Override
	public RamRomMap getRamRomMap() {
		return ramRomMap;
	}

	@Override
	public int[] getErrorCodes() {
		return ERROR_CODES;
	}

	@Override
	public int getNumberOfAdditionalMemoryLocations() {
		return ADDITIONAL_MEMORY_LOCATION_NAMES.length;
	}

	@Override
	public String getAdditionalMemoryLocationName(int ind) {
		return ADDITIONAL_MEMORY_LOCATION_NAMES[ind];
	}

	/**
	 * Labels by 16 KiB quarter; e.g. 0x4123 with bank 7 gives "ROM07:4123".
	 */
	@Override
	public String cpuAddressToString(int address) {
		switch (address >> 14) {
		case 0:
			return String.format("ROM%02X:%04X", getBank0(), address);
		case 1:
			return String.format("ROM%02X:%04X", getBank1(), address);
		case 2:
			return address < 0xa000 ? String.format("VRAM:%04X", address) : String.format("SRAM%X:%04X", getSRAMbank(), address);
		case 3:
			if (address < 0xe000)
				return String.format(" WRAM:%04X", address);
			else if (address < 0xfe00)
				return String.format(" ECHO:%04X", address);
			else if (address < 0xfea0)
				return String.format("  OAM:%04X", address);
			else if (address < 0xff00)
				return String.format("  ---:%04X", address);
			else if (address < 0xff80)
				return String.format("  I/O:%04X", address);
			else if (address < 0xffff)
				return String.format(" HRAM:%04X", address);
			else
				return String.format("IE:%04X", address);
		default:
			return null;
		}
	}

	/**
	 * Flat ROM offset to bank:address, e.g. 0x1C123 gives "07:4123".
	 */
	@Override
	public String romAddressToString(int address) {
		if (address < 0x4000)
			return String.format("00:%04X", address);
		return String.format("%02X:%04X", address / 0x4000, 0x4000 | address & 0x3fff);
	}

	@Override
	public String ramAddressToString(int address) {
		return String.format("%04X", 0xc000 | address);
	}

	@Override
	public String vramAddressToString(int address) {
		return String.format("%04X", 0x8000 | address);
	}

	/**
	 * Single-bank SRAM shows a plain address; larger SRAM adds the 8 KiB bank, e.g. 0x2345 gives
	 * "1:A345".
	 */
	@Override
	public String sramAddressToString(int address) {
		if (getSRAM().length <= 0x2000)
			return String.format("%04X", 0xa000 | address);
		return String.format("%X:%04X", address / 0x2000, 0xa000 | address & 0x1fff);
	}

	@Override
	public String palAddressToString(int address) {
		return address == 0 ? "BGP" : "OBP" + (address - 1);
	}

	@Override
	public boolean isRamInitialized(int address) {
		return wramInitialized[address];
	}

	public boolean isHramInitialized(int address) {
		return hramInitialized[address];
	}

	@Override
	public boolean isVramInitialized(int address) {
		return true;
	}

	@Override
	public boolean isSramInitialized(int address) {
		return true;
	}

	/**
	 * Only HRAM and WRAM track initialisation; all other regions count as initialised.
	 */
	@Override
	public boolean isCpuMemoryInitialized(int address) {
		if (isHRAMaddress(address))
			return isHramInitialized(mapAddress(address));
		if (isWRAMaddress(address))
			return isRamInitialized(mapAddress(address));
		if (isVRAMaddress(address))
			return isVramInitialized(mapAddress(address));
		if (isSRAMaddress(address))
			return isSramInitialized(mapAddress(address));
		return true;
	}

	@Override
	public boolean isPaletteInitialized(int address) {
		return true;
	}

	/**
	 * null restores this machine as the CPU's memory map; a debugger passed here receives every
	 * CPU access instead.
	 */
	@Override
	public void setDebugger(DebuggableSystem debugger) {
		if (debugger == null)
			debugger = this;
		cpu.setMemoryMap(debugger);
	}

	private void firePortWritten(int port, int data, int clock) {
		for (OutputListener listener : portListeners)
			listener.outputAvailable(port, data, clock);
	}

	/**
	 * Bit 31 set in data tells listeners a read from a write on the same callback.
	 */
	private void firePortRead(int port, int data, int clock) {
		for (OutputListener listener : portListeners)
			listener.outputAvailable(port, data | 0x80000000, clock);
	}

	@Override
	public void addPortListener(OutputListener listener) {
		if (!portListenerList.contains(listener)) {
			portListenerList.addFirst(listener);
			portListeners = portListenerList.toArray(new OutputListener[portListenerList.size()]);
		}
	}

	@Override
	public void removePortListener(OutputListener listener) {
		if (portListenerList.remove(listener))
			portListeners = portListenerList.toArray(new OutputListener[portListenerList.size()]);
	}

	/**
	 * Registers the listener on both controllers so it receives LCD and sound events.
	 */
	public void addOutputListener(OutputListener listener) {
		lcd.addOutputListener(listener);
		sound.addOutputListener(listener);
	}

	public void removeOutputListener(OutputListener listener) {
		lcd.removeOutputListener(listener);
		sound.removeOutputListener(listener);
	}

	/**
	 * Component states are captured when getState is called. The returned view reads wram, memory
	 * and the divider, timer and serial fields live, so only clone() gives a fixed snapshot.
	 */
	@Override
	public State getState() {
		GBCartridge.State cartridge = this.cartridge != null ? this.cartridge.getState() : null;
		LR35902.State cpu = this.cpu.getLR35902State();
		GBLCDController.State lcd = this.lcd.getState();
		GBSoundController.State sound = this.sound.getState();
		return new State() {

			@Override
			public State clone() {
				return new StateClone(this);
			}

			@Override
			public int[] getWRam() {
				return wram;
			}

			@Override
			public int[] getHRam() {
				return memory;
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
				return prevSTATline;
			}

			@Override
			public boolean isBootROMenabled() {
				return bootROMenabled;
			}

			@Override
			public int getCounter() {
				return counter;
			}

			@Override
			public TIMAState getTimaState() {
				return timaState;
			}

			@Override
			public int getSerialCounter() {
				return serialCounter;
			}

			@Override
			public int getRegSVBK() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean isDoubleSpeed() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean isDmgMode() {
				throw new UnsupportedOperationException();
			}

		};
	}

	/**
	 * Ignores states of other systems. WRAM is copied up to the shorter length, and keepSRAM is
	 * passed to the cartridge. DMA progress, stop mode and serial flags are not part of State and
	 * keep their current values.
	 */
	@Override
	public void setState(EmulatableSystem.State state, boolean keepSRAM) {
		if (state instanceof State) {
			State gbState = (State) state;
			System.arraycopy(gbState.getWRam(), 0, wram, 0, Math.min(wram.length, gbState.getWRam().length));
			System.arraycopy(gbState.getHRam(), 0, memory, 0, memory.length);
			cartridge.setState(gbState.getCartridgeState(), keepSRAM);
			cpu.setLR35902State(gbState.getCPUstate());
			lcd.setState(gbState.getLCDstate());
			this.sound.setState(gbState.getSoundState());
			prevSTATline = gbState.isPrevSTATline();
			bootROMenabled = gbState.isBootROMenabled();
			counter = gbState.getCounter();
			timaState = gbState.getTimaState();
			serialCounter = gbState.getSerialCounter();
		}
	}
}
