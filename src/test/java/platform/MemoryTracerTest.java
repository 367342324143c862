package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import components.cartridge.GBCartridge;
import components.cartridge.SMSCartridge;
import components.input.ButtonInputProvider;
import components.input.SMSButtons;
import network.Network;
import output.GBDisplayWindow;
import output.GBSoundOutput;
import output.SMSDisplayWindow;
import output.SMSSoundOutput;
import system.GameBoy;
import system.MasterSystem;

/**
 * Tools > Memory Tracer on a Master System whose program sends four ROM bytes to VRAM $0000, copies
 * a ROM byte to RAM through A and sends the two ROM bytes after the four to VRAM $3800, and on a Game
 * Boy that writes RAM, HRAM and a palette.
 */
class MemoryTracerTest {
	@TempDir
	File dir;

	private Frame frame;

	/**
	 * The tracer is static, so it is switched off after each test.
	 */
	@AfterEach
	void disable() {
		MemoryTracer.setEnabled(false);
		frame.dispose();
	}

	@Test
	void tracerTypesTheROMbytesSentToVRAMandTracesARAMwrite() throws IOException {
		int[] rom = new int[0x8000];
		int[] code = {
			0xF3,                   // di
			0x31, 0xF0, 0xDF,       // ld sp,$DFF0
			0x21, 0x40, 0x00,       // ld hl,VRAM address $0000
			0x01, 0xBF, 0x02,       // ld bc,$02BF
			0xED, 0xB3,             // otir
			0x21, 0x44, 0x00,       // ld hl,tile bytes
			0x01, 0xBE, 0x04,       // ld bc,$04BE
			0xED, 0xB3,             // otir
			0x3A, 0x50, 0x00,       // ld a,($0050)
			0x32, 0x00, 0xC0,       // ld ($C000),a
			0x21, 0x4C, 0x00,       // ld hl,VRAM address $3800
			0x01, 0xBF, 0x02,       // ld bc,$02BF
			0xED, 0xB3,             // otir
			0x21, 0x48, 0x00,       // ld hl,tilemap bytes right after the tile bytes
			0x01, 0xBE, 0x02,       // ld bc,$02BE
			0xED, 0xB3,             // otir
			0x18, 0xFE,             // jr $
		};
		System.arraycopy(code, 0, rom, 0, code.length);
		// $40 holds the VRAM address $0000, $44-$47 the tile bytes, $48-$49 the tilemap bytes and
		// $4C the VRAM address $3800.
		System.arraycopy(new int[] {0x00, 0x40, 0, 0, 0x11, 0x22, 0x33, 0x44, 0x01, 0x02, 0, 0, 0x00, 0x78}, 0, rom, 0x40, 14);
		rom[0x50] = 0x99;

		frame = new Frame();
		SMSCartridge cartridge = new SMSCartridge(rom);
		MasterSystem system = createMasterSystem(frame, cartridge);
		Emulicious.system = system;
		MemoryTracer.create(system, cartridge);
		MemoryTracer.setEnabled(true);
		// Two frames run the straight-line code through to the final jr $.
		for (int i = 0; i < 2; i++) Emulicious.system.execute(system.getCyclesPerFrame());

		assertEquals(0x99, system.getRAM()[0]);
		for (int offset = 0x44; offset < 0x48; offset++) assertTrue(MemoryTracer.isTileData(offset));
		// $48 follows the tile bytes but is sent after the $3800 address, so it is tilemap data.
		assertFalse(MemoryTracer.isTileData(0x48));
		// RAM $C000 holds the byte that the instruction at $0014 loaded from ROM $0050
		long source = MemoryTracer.getRAMsource(0);
		assertTrue(MemoryTracer.isRomInstruction(source));
		assertEquals(0x14, MemoryTracer.getInstructionAddress(source));
		assertTrue(MemoryTracer.isRomSource(source));
		assertEquals(0x50, MemoryTracer.getSourceAddress(source));
		// Save ROM Map As...: the tile bytes and the tilemap bytes after them, with the OTIRs that sent them
		File map = new File(dir, "rom.map");
		MemoryTracer.printROMMap(map);
		// $12 and $28 are the OTIRs after the $0000 and $3800 addresses; ld a,($0050) sits at $14
		// between them.
		assertEquals(Arrays.asList("Tile Data: $44 - $47 by $12", "Tilemap Data: $48 - $49 by $28"), Files.readAllLines(map.toPath()));
	}

	/** A Game Boy program that stores a byte to $C000 and another to HRAM $FF80 */
	@Test
	void anHRAMwriteLeavesTheSourceOfRAMalone() {
		// Each store loads its own value, so a source of $0155 at RAM index 0 would show that the
		// HRAM store touched it.
		GameBoy system = runTracedGameBoy(gameBoyROM(
			0x3E, 0x5A,             // $0150: ld a,$5A
			0xEA, 0x00, 0xC0,       // ld ($C000),a
			0x3E, 0x33,             // $0155: ld a,$33
			0xE0, 0x80,             // ldh ($FF80),a
			0x18, 0xFE              // jr $
		));

		assertEquals(0x33, system.getByte(0xff80));
		// RAM $C000 keeps the byte that the instruction at $0150 loaded
		assertEquals(0x150, MemoryTracer.getInstructionAddress(MemoryTracer.getRAMsource(0)));
	}

	/** A Game Boy program that stores a ROM byte to BGP with ld (nn),a */
	@Test
	void aPaletteWriteThroughAnAbsoluteAddressTypesTheROMbyte() {
		int[] rom = gameBoyROM(
			0xFA, 0x60, 0x01,       // $0150: ld a,($0160)
			0xEA, 0x47, 0xFF,       // ld ($FF47),a
			0x18, 0xFE              // jr $
		);
		// Past the code's end at $0158, so it is read only as data.
		rom[0x160] = 0xE4;
		runTracedGameBoy(rom);

		// The ROM byte the value came from is marked as palette data.
		assertTrue(MemoryTracer.isPaletteData(0x160));
	}

	/** A 32 KB Game Boy ROM that runs the given code at $0150 */
	private static int[] gameBoyROM(int... code) {
		int[] rom = new int[0x8000];
		// $0100 is the entry point: nop, then jp $0150.
		System.arraycopy(new int[] {0x00, 0xC3, 0x50, 0x01}, 0, rom, 0x100, 4); // nop / jp $0150
		System.arraycopy(code, 0, rom, 0x150, code.length);
		return rom;
	}

	/** A Game Boy showing in the frame, with no buttons pressed, that runs the ROM for two frames with the tracer on */
	private GameBoy runTracedGameBoy(int[] rom) {
		frame = new Frame();
		DisplayWindow display = new DisplayWindow();
		frame.add(display);
		frame.pack();
		GBCartridge cartridge = new GBCartridge(rom);
		GameBoy system = new GameBoy(new GBDisplayWindow(display), NO_BUTTONS, new GBSoundOutput(44100, 100), new Network());
		system.insertCartridge(cartridge);
		Emulicious.system = system;
		MemoryTracer.create(system, cartridge);
		MemoryTracer.setEnabled(true);
		for (int i = 0; i < 2; i++) Emulicious.system.execute(system.getCyclesPerFrame());
		return system;
	}

	/**
	 * Reports no button down; maps, setters and listeners are ignored.
	 */
	private static final ButtonInputProvider NO_BUTTONS = new ButtonInputProvider() {
		@Override public boolean isButtonDown(int button) { return false; }
		@Override public int[] getButtonMap(int row) { return new int[38]; }
		@Override public void setButtonMap(int[][] map) {}
		@Override public void setRequireWindowFocus(boolean requireWindowFocus) {}
		@Override public void addButtonListener(ButtonListener listener) {}
		@Override public void removeButtonListener(ButtonListener listener) {}
	};

	/**
	 * A Master System as the main window creates it, showing in the frame, with no buttons pressed
	 */
	static MasterSystem createMasterSystem(Frame frame, SMSCartridge cartridge) {
		// Uses a default sound output; the other form lets SoundViewerTest pass in the output it
		// watches.
		return createMasterSystem(frame, cartridge, new SMSSoundOutput(44100, 100, 1));
	}

	/**
	 * Also used by MemoryEditorTest and SoundViewerTest.
	 */
	static MasterSystem createMasterSystem(Frame frame, SMSCartridge cartridge, SMSSoundOutput sound) {
		DisplayWindow display = new DisplayWindow();
		frame.add(display);
		frame.pack();
		MasterSystem system = new MasterSystem(false, new SMSDisplayWindow(display, 0, true, false), sound, 0, false, false);
		system.setButtons(new SMSButtons(NO_BUTTONS));
		system.insertCartridge(cartridge);
		return system;
	}
}
