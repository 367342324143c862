package sstates;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import components.cartridge.SMSCartridge;
import components.input.ButtonInputProvider;
import components.input.SMSButtons;
import output.SMSDisplayWindow;
import output.SMSSoundOutput;
import platform.DisplayWindow;
import system.GameGear;
import system.MasterSystem;

/**
 * A hand-made ROM enables the battery RAM, then loops counting in RAM ($C000), battery RAM
 * ($8000), B and the VRAM address. A state written to a .S00 file and loaded after more frames
 * gives back registers, RAM and VRAM; the battery RAM is taken only when it is not kept.
 */
class MekaSaveStateTest {
	/**
	 * The $F2 of jr loop is -14, taking execution from $0017 back to the loop at $0009.
	 */
	private static final int[] CODE = {
		0xF3,             // di
		0x31, 0xF0, 0xDF, // ld sp,$DFF0
		0x3E, 0x08,       // ld a,$08
		0x32, 0xFC, 0xFF, // ld ($FFFC),a: battery RAM on
		0x21, 0x00, 0xC0, // loop: ld hl,$C000
		0x34,             // inc (hl)
		0x21, 0x00, 0x80, // ld hl,$8000
		0x34,             // inc (hl)
		0x04,             // inc b
		0x78,             // ld a,b
		0xD3, 0xBE,       // out ($BE),a
		0x18, 0xF2,       // jr loop
	};

	@TempDir
	File dir;
	private Frame frame;

	@AfterEach
	void closeFrame() {
		// frame stays null if a test never built a window.
		if (frame != null) frame.dispose();
	}

	private SMSDisplayWindow createWindow() {
		DisplayWindow display = new DisplayWindow();
		frame = new Frame();
		frame.add(display);
		frame.pack();
		return new SMSDisplayWindow(display, 0, true, false);
	}

	private static void run(MasterSystem system, int frames) {
		for (int i = 0; i < frames; i++) system.execute(system.getCyclesPerFrame());
	}

	private static int[] registers(MasterSystem system) {
		return IntStream.range(0, system.getRegisterNames().length).map(system::getRegisterValue).toArray();
	}

	private void saveChangeLoad(MasterSystem system) throws IOException {
		// The code sits at the start of a zero-filled 32 KB ROM.
		int[] rom = new int[0x8000];
		System.arraycopy(CODE, 0, rom, 0, CODE.length);
		system.insertCartridge(new SMSCartridge(rom));
		// Two frames run first, so the counters are past their reset values when saved.
		run(system, 2);
		File file = new File(dir, "game.S00");
		new MekaSaveState(system, 0x12345678).writeToFile(file);
		int[] registers = registers(system);
		// These are copies, so frames run after this cannot change the snapshot.
		int[] ram = system.getRAM().clone();
		int[] vram = system.getVRAM().clone();
		// This is read through the bus: $8000 shows battery RAM once the code has switched it on.
		int sram = system.getByte(0x8000);

		run(system, 1);
		int next = system.getRAM()[0];
		// This proves a frame changed RAM. Without it, equal RAM after loading would show nothing.
		assertNotEquals(ram[0], next);
		// true keeps the current battery RAM, so $8000 must still differ from the saved byte.
		system.setState(new MekaSaveState(file).getState(), true);
		assertArrayEquals(registers, registers(system));
		assertArrayEquals(ram, system.getRAM());
		assertArrayEquals(vram, system.getVRAM());
		assertNotEquals(sram, system.getByte(0x8000));

		// false also takes the battery RAM from the file.
		system.setState(new MekaSaveState(file).getState(), false);
		assertEquals(sram, system.getByte(0x8000));
		run(system, 1);
		assertEquals(next, system.getRAM()[0], "runs on from the loaded state as before");
	}

	@Test
	void masterSystemStateLoadsBack() throws IOException {
		MasterSystem system = new MasterSystem(false, createWindow(), new SMSSoundOutput(44100, 100, 1), 0, false, false);
		// The Master System gets its pad through setButtons. The Game Gear below is built without
		// one.
		system.setButtons(new SMSButtons(new Buttons()));
		saveChangeLoad(system);
	}

	@Test
	void gameGearStateLoadsBack() throws IOException {
		saveChangeLoad(new GameGear(createWindow(), new SMSSoundOutput(44100, 100, 1), 0x40, false));
	}

	private static class Buttons implements ButtonInputProvider {
		@Override public boolean isButtonDown(int button) { return false; }
		@Override public int[] getButtonMap(int row) { return new int[38]; }
		@Override public void setButtonMap(int[][] map) {}
		@Override public void setRequireWindowFocus(boolean requireWindowFocus) {}
		@Override public void addButtonListener(ButtonListener listener) {}
		@Override public void removeButtonListener(ButtonListener listener) {}
	}
}
