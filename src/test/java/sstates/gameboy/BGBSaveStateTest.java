/*
 * Checks that a Game Boy or Game Boy Color running a small MBC1 program can write a state through
 * BGBSaveState and load it back, and that a hand-built BESS file loads as well. Each test first
 * calls createGameBoy, which sets the shared frame and gameBoy fields that run, registers,
 * palettes and closeFrame then use. The round trip snapshots registers, memory and palettes right
 * after writing, runs on, disturbs the palettes, then loads the file twice: once with setState's
 * second argument true, where battery RAM keeps its newer value, and once with false, where it
 * comes back too.
 */
package sstates.gameboy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import components.cartridge.GBCartridge;
import components.input.ButtonInputProvider;
import network.Network;
import output.GBDisplayWindow;
import output.GBSoundOutput;
import platform.DisplayWindow;
import system.GameBoy;
import system.GameBoyColor;

/**
 * A hand-made MBC1 ROM with battery RAM loops counting in WRAM ($C000), battery RAM ($A000), HRAM
 * ($FF80) and B.
 */
class BGBSaveStateTest {
	private static final int[] PROGRAM = {
		0x3E, 0x0A, 0xEA, 0x00, 0x00, // LD A,$0A; LD ($0000),A  battery RAM on
		0x21, 0x00, 0xC0, 0x34,       // loop: LD HL,$C000; INC (HL)
		0x21, 0x00, 0xA0, 0x34,       // LD HL,$A000; INC (HL)
		0xF0, 0x80, 0x3C, 0xE0, 0x80, // LDH A,($80); INC A; LDH ($80),A
		0x04, 0x18, 0xF0,             // INC B; JR loop
	};

	@TempDir
	File dir;
	private Frame frame;
	private GameBoy gameBoy;

	/**
	 * Puts the display in a packed frame so the screen has a displayable component, and builds a
	 * 64 KB cartridge whose header jumps to $0150, where PROGRAM is copied.
	 */
	private void createGameBoy(boolean color) {
		DisplayWindow display = new DisplayWindow();
		frame = new Frame();
		frame.add(display);
		frame.pack();
		GBDisplayWindow window = new GBDisplayWindow(display);
		gameBoy = color ? new GameBoyColor(window, new NoButtons(), new GBSoundOutput(44100, 100), new Network())
				: new GameBoy(window, new NoButtons(), new GBSoundOutput(44100, 100), new Network());
		int[] rom = new int[0x10000];
		rom[0x100] = 0xC3; // JP $0150
		rom[0x101] = 0x50;
		rom[0x102] = 0x01;
		rom[0x143] = 0x80; // for the Game Boy Color as well
		rom[0x147] = 0x03; // MBC1+RAM+BATTERY
		rom[0x148] = 0x01; // 64 KB
		rom[0x149] = 0x02; // 8 KB
		// ROM offset $C000 divided by the 16 KB bank size gives 3, so this byte appears at $4000
		// only once bank 3 is selected.
		rom[0xc000] = 0x77; // bank 3
		System.arraycopy(PROGRAM, 0, rom, 0x150, PROGRAM.length);
		gameBoy.insertCartridge(new GBCartridge(rom));
	}

	@AfterEach
	void closeFrame() {
		frame.dispose();
	}

	private void run(int frames) {
		// Each pass runs one frame's worth of cycles.
		for (int i = 0; i < frames; i++) gameBoy.execute(gameBoy.getCyclesPerFrame());
	}

	private int[] registers() {
		// Reads every register index the machine names, so the comparison covers all of them.
		return IntStream.range(0, gameBoy.getRegisterNames().length).map(gameBoy::getRegisterValue).toArray();
	}

	private int[] palettes() {
		return IntStream.range(0, gameBoy.getNumberOfPaletteBytes()).map(gameBoy::getPaletteByte).toArray();
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void writtenStateLoadsBack(boolean color) throws IOException {
		createGameBoy(color);
		run(2);
		File file = new File(dir, "game.sn0");
		new BGBSaveState(gameBoy, new File(dir, "game.gb"), new byte[16]).writeToFile(file);
		int[] registers = registers();
		int[] wram = gameBoy.getRAM().clone();
		int[] vram = gameBoy.getVRAM().clone();
		int[] palettes = palettes();
		int hram = gameBoy.getByte(0xff80);
		int sram = gameBoy.getSRAM()[0];

		run(1);
		// Inverting each byte always changes an 8-bit value, so equal palettes after the load show
		// that they were restored rather than left alone.
		for (int i = 0; i < palettes.length; i++) gameBoy.setPaletteByte(i, ~palettes[i] & 0xff);
		int next = gameBoy.getRAM()[0];
		// Makes sure the extra frame moved the $C000 counter, so matching RAM after the load
		// proves a restore.
		assertNotEquals(wram[0], next);
		gameBoy.setState(GBSaveState.from(file, new File(dir, "game.gb")).getState(), true);
		assertArrayEquals(registers, registers());
		assertArrayEquals(wram, gameBoy.getRAM());
		assertArrayEquals(vram, gameBoy.getVRAM());
		assertArrayEquals(palettes, palettes());
		assertEquals(hram, gameBoy.getByte(0xff80));
		// With true, battery RAM keeps the value from the later frame.
		assertNotEquals(sram, gameBoy.getSRAM()[0]);

		gameBoy.setState(GBSaveState.from(file, new File(dir, "game.gb")).getState(), false);
		assertEquals(sram, gameBoy.getSRAM()[0]);
		run(1);
		// The counter reaching the same value as before shows that execution resumes from the
		// loaded state.
		assertEquals(next, gameBoy.getRAM()[0], "runs on from the loaded state as before");
	}

	@Test
	void bessFileIsRead() throws IOException {
		createGameBoy(false);
		// WRAM at 0, HRAM at 0x2000, the blocks from 0x2080
		int wramOffset = 0, hramOffset = 0x2000, core = 0x2080;
		// A 0xD0-byte core block; the offsets below are where this test places the version, model,
		// PC, AF, BC and the WRAM and HRAM sizes and file offsets.
		ByteBuffer block = ByteBuffer.allocate(0xd0).order(ByteOrder.LITTLE_ENDIAN);
		block.putShort(0, (short) 1).putShort(2, (short) 1).put(4, (byte) 'G').put(5, (byte) 'D');
		block.putShort(0x08, (short) 0x0159).putShort(0x0a, (short) 0x12b0).putShort(0x0c, (short) 0x3400);
		block.putInt(0x98, 0x2000).putInt(0x9c, wramOffset).putInt(0xb8, 0x7f).putInt(0xbc, hramOffset);
		byte[] data = new byte[0x2080];
		data[0] = 0x55;
		data[0x2000] = 0x66;
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(data, 0, data.length);
		file.write(bytes("CORE", 0xd0), 0, 8);
		file.write(block.array(), 0, 0xd0);
		file.write(bytes("MBC ", 3), 0, 8);
		// MBC block of one write: little-endian address $2000 and value 3, which selects ROM bank
		// 3, checked below at $4000.
		file.write(new byte[] { 0x00, 0x20, 0x03 }, 0, 3);
		file.write(bytes("END ", 0), 0, 8);
		// Footer read from the end of the file: the offset of the first block ($2080), then the
		// BESS tag.
		file.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(core).put("BESS".getBytes()).array(), 0, 8);
		File bess = new File(dir, "game.bess");
		Files.write(bess.toPath(), file.toByteArray());

		gameBoy.setState(GBSaveState.from(bess, new File(dir, "game.gb")).getState(), true);
		assertEquals(0x159, gameBoy.getRegisterValue(gameBoy.indexOfPC()));
		assertEquals(0x3400, gameBoy.getRegisterValue(0));
		assertEquals(0x12b0, gameBoy.getRegisterValue(3), "AF with Z, H and C set");
		assertEquals(0x55, gameBoy.getRAM()[0]);
		assertEquals(0x66, gameBoy.getByte(0xff80));
		assertEquals(0x77, gameBoy.getByte(0x4000), "ROM bank 3 through the MBC block");
	}

	/**
	 * An 8-byte block header: the four-character id, then the length as a little-endian int.
	 */
	private static byte[] bytes(String id, int length) {
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(id.getBytes()).putInt(length).array();
	}

	/**
	 * Reports no button as down and keeps no map or listeners.
	 */
	private static class NoButtons implements ButtonInputProvider {
		@Override public boolean isButtonDown(int button) { return false; }
		@Override public int[] getButtonMap(int row) { return null; }
		@Override public void setButtonMap(int[][] map) {}
		@Override public void setRequireWindowFocus(boolean requireWindowFocus) {}
		@Override public void addButtonListener(ButtonListener listener) {}
		@Override public void removeButtonListener(ButtonListener listener) {}
	}
}
