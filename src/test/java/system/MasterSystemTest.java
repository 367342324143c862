package system;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Frame;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import components.cartridge.SMSCartridge;
import components.input.ButtonInputProvider;
import components.input.SMSButtons;
import components.input.SMSJoypad;

import output.SMSDisplayWindow;
import output.SMSSoundOutput;

import platform.DisplayWindow;

/**
 * A hand-made ROM sets the VDP registers (mode 4, display on), writes two palette entries (0 blue,
 * 1 red), the first line of tile 0 (4 pixels of colour 1, then colour 0), ends the sprite list and
 * loops. Every tile of the screen is tile 0, so the first line of each row of tiles shows red then
 * blue, the other lines blue.
 */
class MasterSystemTest {
	/**
	 * getColorDirect gives 0xRRGGBB.
	 */
	private static final int BLUE = 0x0000ff, RED = 0xff0000;

	private Frame frame;

	@AfterEach
	void closeFrame() {
		if (frame != null) frame.dispose();
	}

	/**
	 * The palette length goes in B of an OTIR, so it must be 1-255 bytes.
	 */
	private static int[] makeRom(int[] palette) {
		int[] rom = new int[0x8000];
		int[] code = {
			0xF3,                   // di
			0x31, 0xF0, 0xDF,       // ld sp,$DFF0
			0x21, 0x40, 0x00,       // ld hl,registers
			0x01, 0xBF, 0x16,       // ld bc,$16BF
			0xED, 0xB3,             // otir
			0x21, 0x60, 0x00,       // ld hl,CRAM address 0
			0x01, 0xBF, 0x02,       // ld bc,$02BF
			0xED, 0xB3,             // otir
			0x21, 0x62, 0x00,       // ld hl,palette
			0x01, 0xBE, palette.length,
			0xED, 0xB3,             // otir
			0x21, 0x66, 0x00,       // ld hl,VRAM address 0
			0x01, 0xBF, 0x02,
			0xED, 0xB3,
			0x21, 0x68, 0x00,       // ld hl,pattern line
			0x01, 0xBE, 0x04,
			0xED, 0xB3,
			0x21, 0x6C, 0x00,       // ld hl,VRAM address $3F00
			0x01, 0xBF, 0x02,
			0xED, 0xB3,
			0x3E, 0xD0,             // ld a,$D0: end of the sprite list
			0xD3, 0xBE,             // out ($BE),a
			0x18, 0xFE,             // jr $
		};
		System.arraycopy(code, 0, rom, 0, code.length);
		// These are written as value, then 0x80 | register. R2 = 0xFF puts the name table at
		// 0x3800, where nothing is written, so its entries read as tile 0. R5 = 0xFF puts the
		// sprite table at 0x3F00.
		int[] registers = {0x04, 0x80, 0xC0, 0x81, 0xFF, 0x82, 0xFF, 0x83, 0xFF, 0x84, 0xFF, 0x85,
			0xFB, 0x86, 0x00, 0x87, 0x00, 0x88, 0x00, 0x89, 0xFF, 0x8A};
		System.arraycopy(registers, 0, rom, 0x40, registers.length);
		// Bits 6-7 = 11 of the second byte select a CRAM write at address 0.
		rom[0x60] = 0x00;
		rom[0x61] = 0xC0;
		System.arraycopy(palette, 0, rom, 0x62, palette.length);
		// 0x00,0x40 is a VRAM write at 0. 0xF0 is bitplane 0, giving 4 pixels of colour 1.
		// 0x00,0x7F is a VRAM write at 0x3F00, the sprite table, which gets 0xD0.
		System.arraycopy(new int[] {0x00, 0x40, 0xF0, 0x00, 0x00, 0x00, 0x00, 0x7F}, 0, rom, 0x66, 8);
		return rom;
	}

	private DisplayWindow createDisplay() {
		DisplayWindow display = new DisplayWindow();
		frame = new Frame();
		frame.add(display);
		frame.pack();
		return display;
	}

	/** Starts the ROM through the built-in BIOS, as the main window does by default. */
	private static void run(MasterSystem system, int[] rom) {
		system.setBIOS(system instanceof GameGear ? GameGear.createEmuliciousBIOS() : MasterSystem.createEmuliciousBIOS());
		system.setButtons(new SMSButtons(new Buttons()));
		system.insertCartridge(new SMSCartridge(rom));
		// Six frames give the BIOS time to start the cartridge and draw a whole frame.
		for (int frame = 0; frame < 6; frame++) system.execute(system.getCyclesPerFrame());
	}

	@Test
	void masterSystemDrawsTheTile() {
		DisplayWindow display = createDisplay();
		SMSDisplayWindow window = new SMSDisplayWindow(display, 0, true, false);
		MasterSystem system = new MasterSystem(false, window, new SMSSoundOutput(44100, 100, 1), 0, false, false);
		run(system, makeRom(new int[] {0x30, 0x03}));

		assertEquals(RED, display.getColorDirect(0, 0));
		// Row 8 is the first line of the second tile row, and x 3 is still in the first 4 pixels.
		assertEquals(RED, display.getColorDirect(3, 8));
		assertEquals(BLUE, display.getColorDirect(4, 0));
		assertEquals(BLUE, display.getColorDirect(0, 1));
		// 251 = 31 * 8 + 3 and 184 = 23 * 8, which is the first line of the last tile row.
		assertEquals(RED, display.getColorDirect(251, 184));
		assertEquals(BLUE, display.getColorDirect(255, 191));
	}

	@Test
	void joypadsAndResetButtonAreReadThroughTheControllerPorts() {
		DisplayWindow display = createDisplay();
		MasterSystem system = new MasterSystem(false, new SMSDisplayWindow(display, 0, true, false), new SMSSoundOutput(44100, 100, 1), 0, false, false);
		run(system, makeRom(new int[] {0x30, 0x03}));
		// port A: Up and Button 2; port B: Down and Button 1; Reset pressed
		system.setButtons(new SMSButtons(new Buttons(SMSButtons.RESET)));
		system.plugInInputDevice(0, new SMSJoypad(0, new Buttons(8, 13)));
		system.plugInInputDevice(1, new SMSJoypad(1, new Buttons(15, 18)));
		// 0xDC: port A in bits 0-5, port B Up/Down in bits 6-7
		assertEquals(0x5e, system.readPort(0xdc, 0));
		// 0xDD: port B Left, Right, Button 1, Button 2 in bits 0-3, Reset in bit 4, TH in bits 6-7
		assertEquals(0xeb, system.readPort(0xdd, 0));
	}

	@Test
	void gameGearDrawsTheTileWithItsTwelveBitPalette() {
		DisplayWindow display = createDisplay();
		SMSDisplayWindow window = new SMSDisplayWindow(display, 0, true, false);
		GameGear system = new GameGear(window, new SMSSoundOutput(44100, 100, 1), 0x40, false);
		// entry 0: blue $F00, entry 1: red $00F, low byte first
		run(system, makeRom(new int[] {0x00, 0x0F, 0x0F, 0x00}));

		// the Game Gear screen is the window at 48,24 of 160x144 pixels
		assertEquals(RED, display.getColorDirect(48, 24));
		assertEquals(BLUE, display.getColorDirect(52, 24));
		assertEquals(BLUE, display.getColorDirect(48, 25));
		// 200 - 48 = 19 * 8 and 160 - 24 = 17 * 8, which is a tile's top left pixel, so the pixel
		// is red.
		assertEquals(RED, display.getColorDirect(200, 160));
	}

	@Test
	void gameGearInSmsModeTakesSmsPaletteBytes() {
		DisplayWindow display = createDisplay();
		GameGear system = new GameGear(new SMSDisplayWindow(display, 0, true, false), new SMSSoundOutput(44100, 100, 1), 0x40, true);
		run(system, makeRom(new int[] {0x30, 0x03}));

		assertEquals(RED, display.getColorDirect(48, 24));
		assertEquals(BLUE, display.getColorDirect(52, 24));
		// the palette as the memory editor sees it: 2 bytes per entry
		assertEquals(0x0f, system.getPaletteByte(1));
		assertEquals(0x0f, system.getPaletteByte(2));
	}

	private static class Buttons implements ButtonInputProvider {
		private final List<Integer> down;

		Buttons(Integer... down) {
			this.down = Arrays.asList(down);
		}

		@Override public boolean isButtonDown(int button) { return down.contains(button); }
		/**
		 * A map of 38 zeros; the map is not used to read buttons here.
		 */
		@Override public int[] getButtonMap(int row) { return new int[38]; }
		@Override public void setButtonMap(int[][] map) {}
		@Override public void setRequireWindowFocus(boolean requireWindowFocus) {}
		@Override public void addButtonListener(ButtonListener listener) {}
		@Override public void removeButtonListener(ButtonListener listener) {}
	}
}
