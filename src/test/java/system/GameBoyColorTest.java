package system;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import components.cartridge.GBCartridge;
import components.input.ButtonInputProvider;
import network.Network;
import output.GBDisplayWindow;
import output.GBSoundOutput;
import platform.DisplayWindow;

/**
 * Hand-made Game Boy Color cartridges, each started by the built-in boot ROM.
 */
class GameBoyColorTest {
	private static final ButtonInputProvider NO_BUTTONS = new ButtonInputProvider() {
		public boolean isButtonDown(int button) { return false; }
		public int[] getButtonMap(int row) { return null; }
		public void setButtonMap(int[][] map) {}
		public void setRequireWindowFocus(boolean requireWindowFocus) {}
		public void addButtonListener(ButtonListener listener) {}
		public void removeButtonListener(ButtonListener listener) {}
	};

	private Frame frame;
	private DisplayWindow display;

	@AfterEach
	void disposeFrame() {
		frame.dispose();
	}

	/** A Game Boy Color with the built-in boot ROM, running a ROM whose header byte 0x143 is cgbFlag */
	private GameBoyColor start(int cgbFlag, int... program) {
		display = new DisplayWindow();
		frame = new Frame();
		frame.add(display);
		frame.pack();
		GameBoyColor gbc = new GameBoyColor(new GBDisplayWindow(display), NO_BUTTONS, new GBSoundOutput(44100, 100), new Network());
		gbc.setBootROM(GameBoyColor.createEmuliciousBootROM());
		int[] rom = new int[0x8000];
		// rom[0x100] stays 0, a NOP before this jump.
		rom[0x101] = 0xC3; // JP $0150
		rom[0x102] = 0x50;
		rom[0x103] = 0x01;
		rom[0x143] = cgbFlag;
		System.arraycopy(program, 0, rom, 0x150, program.length);
		for (int i = 0; i < 0x20; i++)
			rom[0x200 + i] = 0xA0 + i;
		gbc.insertCartridge(new GBCartridge(rom));
		// Five frames are enough for the boot ROM to hand over, which the next line checks.
		for (int i = 0; i < 5; i++)
			gbc.execute(gbc.getCyclesPerFrame());
		assertFalse(gbc.isBiosEnabled());
		return gbc;
	}

	private int pixel(int x, int y) {
		// The mask drops the top byte, so only RGB is compared.
		return display.getColorDirect(x, y) & 0xFFFFFF;
	}

	@Test
	void tileInVRAMbank1IsDrawnInCGBpaletteColours() {
		// Colours are 15-bit, low byte first, with red in the low 5 bits: $001F is red and $7C00
		// is blue. Attribute bit 3 ($08) takes the tile from VRAM bank 1.
		start(0x80,
				0xAF, 0xE0, 0x40, // XOR A; LDH ($40),A  LCD off
				0x3E, 0x80, 0xE0, 0x68, // BCPS: palette 0, auto-increment
				0x3E, 0x1F, 0xE0, 0x69, 0xAF, 0xE0, 0x69, // colour 0 = $001F red
				0xE0, 0x69, 0xE0, 0x69, 0xE0, 0x69, 0xE0, 0x69, // colours 1, 2 = 0
				0xE0, 0x69, 0x3E, 0x7C, 0xE0, 0x69, // colour 3 = $7C00 blue
				0x3E, 0x01, 0xE0, 0x4F, // VBK = 1
				0x21, 0x10, 0x80, 0x06, 0x10, 0x3E, 0xFF, // LD HL,$8010; LD B,16; LD A,$FF
				0x22, 0x05, 0x20, 0xFC, // tile 1 of bank 1 in colour 3
				0x3E, 0x08, 0xEA, 0x00, 0x98, // attributes of (0,0): tile from bank 1
				0xAF, 0xE0, 0x4F, // VBK = 0
				0x3E, 0x01, 0xEA, 0x00, 0x98, // map entry (0,0) = tile 1
				0x3E, 0x91, 0xE0, 0x40, // LCD on
				0x18, 0xFE);
		assertEquals(DisplayWindow.toPlatformColor(0, 0, 255), pixel(0, 0));
		assertEquals(DisplayWindow.toPlatformColor(0, 0, 255), pixel(7, 7));
		// tile 1 of bank 0 and tile 0 are blank: colour 0
		assertEquals(DisplayWindow.toPlatformColor(255, 0, 0), pixel(8, 0));
		assertEquals(DisplayWindow.toPlatformColor(255, 0, 0), pixel(0, 8));
	}

	@Test
	void gameBoyCartridgeRunsInDMGmodeWithGreyPalettes() {
		GameBoyColor gbc = start(0x00,
				0x3E, 0x91, 0xE0, 0x40, // LCD on, BGP $FC from reset: colour 0 is white
				0x18, 0xFE);
		// Header byte $00 runs the cartridge in DMG mode.
		assertTrue(gbc.getState().isDmgMode());
		assertEquals(DisplayWindow.toPlatformColor(255, 255, 255), pixel(0, 0));
		// VBK cannot leave bank 0 in DMG mode
		gbc.writeByte(0xFF4F, 1, 0);
		// In DMG mode bit 0 of VBK stays 0, and the other bits read as 1.
		assertEquals(0xFE, gbc.getByte(0xFF4F));
	}

	@Test
	void generalPurposeDMAcopiesFromTheSelectedWorkRAMbank() {
		// HDMA5 $01 asks for (1 + 1) * 16 = 32 bytes. Bit 7 clear means general purpose.
		GameBoyColor gbc = start(0x80,
				0x3E, 0x02, 0xE0, 0x70, // SVBK = 2
				0x21, 0x00, 0xD0, 0x06, 0x20, // LD HL,$D000; LD B,32
				0x7D, 0x22, 0x05, 0x20, 0xFB, // loop: LD A,L; LD (HL+),A; DEC B; JR NZ,loop
				0x3E, 0x01, 0xE0, 0x70, // SVBK = 1
				0x3E, 0xEE, 0xEA, 0x00, 0xD0, // $D000 of bank 1 = $EE
				0x3E, 0x02, 0xE0, 0x70, // SVBK = 2
				0x3E, 0xD0, 0xE0, 0x51, 0xAF, 0xE0, 0x52, // source $D000
				0x3E, 0x81, 0xE0, 0x53, 0xAF, 0xE0, 0x54, // destination $8100 (bit 7 ignored)
				0x3E, 0x01, 0xE0, 0x55, // general purpose DMA of 2 blocks
				0xF0, 0x55, 0xE0, 0x80, // HDMA5 to $FF80
				0x18, 0xFE);
		int[] vram = gbc.getVRAM();
		for (int i = 0; i < 0x20; i++)
			assertEquals(i, vram[0x100 + i]);
		assertEquals(0, vram[0x120]);
		// HDMA5 reads $FF once the transfer is done.
		assertEquals(0xFF, gbc.getByte(0xFF80));
		// getRAM lays the banks out 0x1000 apart: $D000 of bank 1 is at 0x1000 and of bank 2 at
		// 0x2000. The $EE in bank 1 tells the source banks apart.
		assertEquals(0xEE, gbc.getRAM()[0x1000]);
		assertEquals(0x00, gbc.getRAM()[0x2000]);
	}

	@Test
	void hBlankDMAcopiesABlockPerHBlank() {
		// HDMA5 $81 sets bit 7, which means one 16-byte block per H-Blank, here 2 blocks.
		GameBoyColor gbc = start(0x80,
				0x21, 0x00, 0xC0, 0x06, 0x20, // LD HL,$C000; LD B,32
				0x7D, 0x22, 0x05, 0x20, 0xFB, // loop: LD A,L; LD (HL+),A; DEC B; JR NZ,loop
				0x3E, 0xC0, 0xE0, 0x51, 0xAF, 0xE0, 0x52, // source $C000
				0x3E, 0x01, 0xE0, 0x53, 0xAF, 0xE0, 0x54, // destination $8100
				0x3E, 0x81, 0xE0, 0x55, // H-Blank DMA of 2 blocks
				0xF0, 0x55, 0xE0, 0x80, // HDMA5 to $FF80
				0x18, 0xFE);
		// still running right after the start, done after the next lines
		assertEquals(0, gbc.getByte(0xFF80) & 0x80);
		assertEquals(0xFF, gbc.getByte(0xFF55));
		for (int i = 0; i < 0x20; i++)
			assertEquals(i, gbc.getVRAM()[0x100 + i]);
	}

	@Test
	void stateKeepsTheWorkRAMbankAndThePalettes() {
		GameBoyColor gbc = start(0x80,
				0x3E, 0x02, 0xE0, 0x70, // SVBK = 2
				0x3E, 0x5A, 0xEA, 0x00, 0xD0, // $D000 of bank 2 = $5A
				0x18, 0xFE);
		EmulatableSystem.State saved = gbc.getState().clone();
		// Selecting bank 1 makes $D000 show other RAM. The state must bring bank 2 back.
		gbc.writeByte(0xFF70, 1, 0);
		// The program never wrote this palette byte, and the state holds 0 for it.
		gbc.setPaletteByte(64 + 9, 0x12);
		assertNotEquals(0x5A, gbc.getByte(0xD000));
		gbc.setState(saved, true);
		assertEquals(0x5A, gbc.getByte(0xD000));
		assertEquals(0x00, gbc.getPaletteByte(64 + 9));
	}

	@Test
	void stopWithKey1PreparedSwitchesToDoubleSpeed() {
		GameBoyColor gbc = start(0x80,
				0x3E, 0x01, 0xE0, 0x4D, // KEY1: prepare the speed switch
				0x10, 0x00, // STOP
				0xF0, 0x4D, 0xE0, 0x80, // KEY1 to $FF80
				0x18, 0xFE);
		// KEY1 reads $FE: bit 7 set for double speed, and the prepare bit 0 cleared by the switch.
		assertEquals(0xFE, gbc.getByte(0xFF80));
		assertTrue(gbc.getState().isDoubleSpeed());
		// A frame's cycles double from 69904.
		assertEquals(2 * 69904, gbc.getCyclesPerFrame());
		// the LCD keeps its pace: 20 lines' worth of CPU cycles take it 10 lines on
		int ly = gbc.getScanline();
		gbc.execute(456 * 20);
		// A line takes 456 cycles at normal speed, so 20 * 456 double-speed cycles move 10 lines.
		// Adding 154 and taking % 154 wraps past the frame's last line, and the delta of 1 allows
		// one line of slack.
		assertEquals(10, (gbc.getScanline() - ly + 154) % 154, 1);
	}
}
