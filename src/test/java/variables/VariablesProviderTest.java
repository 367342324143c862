package variables;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;

import org.junit.jupiter.api.Test;

import components.cartridge.GBCartridge;
import components.input.ButtonInputProvider;
import network.Network;
import output.GBDisplayWindow;
import output.GBSoundOutput;
import platform.DisplayWindow;
import system.GameBoy;

/**
 * The debugger's system variables of a running Game Boy show the registers its ROM set, each under
 * its own name.
 */
class VariablesProviderTest {

	@Test
	void gameBoyVariablesReadTheRegistersTheirNamesGive() {
		int[] rom = new int[0x8000];
		// LDH writes $FF00 + n, so $FF writes IE at $FFFF.
		int[] program = {
				0x3E, 0x12, 0xE0, 0x43, // LD A,$12; LDH ($43),A  SCX
				0x3E, 0x34, 0xE0, 0x42, // LD A,$34; LDH ($42),A  SCY
				0x3E, 0x56, 0xE0, 0x4B, // LD A,$56; LDH ($4B),A  WX
				0x3E, 0x78, 0xE0, 0x06, // LD A,$78; LDH ($06),A  TMA
				0x3E, 0x01, 0xE0, 0xFF, // LD A,$01; LDH ($FF),A  IE
				0x3E, 0x95, 0xE0, 0x40, // LD A,$95; LDH ($40),A  LCDC
				0x18, 0xFE }; // JR -2
		// $0100 is the entry point; $0150 is past the header.
		rom[0x100] = 0xC3; // JP $0150
		rom[0x101] = 0x50;
		rom[0x102] = 0x01;
		System.arraycopy(program, 0, rom, 0x150, program.length);
		Frame frame = new Frame();
		DisplayWindow display = new DisplayWindow();
		frame.add(display);
		frame.pack();
		GameBoy gameBoy = new GameBoy(new GBDisplayWindow(display), new ButtonInputProvider() {
			public boolean isButtonDown(int button) { return false; }
			public int[] getButtonMap(int row) { return null; }
			public void setButtonMap(int[][] map) {}
			public void setRequireWindowFocus(boolean requireWindowFocus) {}
			public void addButtonListener(ButtonListener listener) {}
			public void removeButtonListener(ButtonListener listener) {}
		}, new GBSoundOutput(44100, 100), new Network());
		gameBoy.insertCartridge(new GBCartridge(rom));
		// The variables are taken before execute yet show the values set later, so they are read
		// when asked for.
		Variables variables = VariablesProvider.getVariables(gameBoy);
		// One frame is far more than the 26 bytes of program need.
		gameBoy.execute(gameBoy.getCyclesPerFrame());
		frame.dispose();

		assertArrayEquals(new String[] { "PPU", "APU", "Game Boy" }, variables.getScopes());
		Variable[] ppu = variables.getVariables(0);
		assertEquals("SCY  ($FF42)=$34", ppu[2].getName() + "=" + ppu[2].getValue());
		assertEquals("SCX  ($FF43)=$12", ppu[3].getName() + "=" + ppu[3].getValue());
		assertEquals("WX   ($FF4B)=$56", ppu[10].getName() + "=" + ppu[10].getValue());
		assertEquals("LCDC ($FF40)=$95", ppu[0].getName() + "=" + ppu[0].getValue());
		// LCDC's bits from bit 7 down: bit 2 is the sprite size
		assertEquals("Bit 2 - OBJ (Sprite) Size=1 (8x16)", ppu[0].getVariables()[5].getName() + "=" + ppu[0].getVariables()[5].getValue());
		Variable[] system = variables.getVariables(2);
		assertEquals("TMA  ($FF06)=$78", system[5].getName() + "=" + system[5].getValue());
		assertEquals("1 (Enabled)", system[0].getVariables()[0].getValue());
	}
}
