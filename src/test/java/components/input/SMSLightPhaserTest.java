package components.input;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import components.cartridge.SMSCartridge;

import output.SMSDisplayWindow;
import output.SMSSoundOutput;

import platform.DisplayWindow;

import system.MasterSystem;

class SMSLightPhaserTest {
	private Frame frame;

	@AfterEach
	void closeFrame() {
		if (frame != null) frame.dispose();
	}

	/**
	 * A hand-made ROM turns the screen white, waits until port A's TH (port 0xDD bit 6) reads low
	 * and keeps the H counter it then reads from port 0x7F at 0xC000. The phaser aimed at x = 100
	 * sees the beam from pixel 121 of the line on (x + 24 less the crosshair's radius of 3), where
	 * the 9-bit counter is 131, read through the port as 65.
	 */
	@Test
	void hitLatchesHCounter() {
		// A 32 KB image, with code from 0 and the OTIR table at $40.
		int[] rom = new int[0x8000];
		int[] code = {
			0xF3,                   // di
			0x21, 0x40, 0x00,       // ld hl,registers
			0x01, 0xBF, 0x08,       // ld bc,$08BF
			0xED, 0xB3,             // otir: mode 4, display on, CRAM address 0
			0x3E, 0x3F,             // ld a,$3F
			0xD3, 0xBE,             // out ($BE),a: colour 0 white
			0xDB, 0xDD,             // loop: in a,($DD)
			0xCB, 0x77,             // bit 6,a
			0x20, 0xFA,             // jr nz,loop
			0xDB, 0x7F,             // in a,($7F)
			0x32, 0x00, 0xC0,       // ld ($C000),a
			0x18, 0xFE,             // jr $
		};
		System.arraycopy(code, 0, rom, 0, code.length);
		// Eight bytes, since ld bc puts 8 in B for the OTIR and port $BF in C.
		System.arraycopy(new int[] {0x04, 0x80, 0xC0, 0x81, 0x00, 0x87, 0x00, 0xC0}, 0, rom, 0x40, 8);

		DisplayWindow display = new DisplayWindow();
		frame = new Frame();
		frame.add(display);
		frame.pack();
		MasterSystem system = new MasterSystem(false, new SMSDisplayWindow(display, 0, true, false), new SMSSoundOutput(44100, 100, 1), 0, false, false);
		// No button is pressed.
		system.setButtons(new SMSButtons(MDJoypad6Test.pressed()));
		system.insertCartridge(new SMSCartridge(rom));
		system.plugInInputDevice(0, new SMSLightPhaser(0, MDJoypad6Test.pressed(), new PointerInputProvider() {
			public int getX() { return 100; }
			public int getY() { return 96; }
			public boolean isOnScreen() { return true; }
			public void frameFinished() { }
		}));
		// The loop variable hides the field frame, which still holds the window to dispose. Three
		// frames give the ROM time to set up the screen before the beam passes the phaser's line.
		for (int frame = 0; frame < 3; frame++) system.execute(system.getCyclesPerFrame());

		assertEquals(65, system.readByte(0xc000, 0));
	}
}
