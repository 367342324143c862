package system;

import static org.junit.jupiter.api.Assertions.*;

import components.cartridge.MSXCartridge;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import output.MSXDisplayWindow;
import output.MSXSoundOutput;
import platform.DisplayWindow;

class MSXTest {

	@TempDir
	Path dir;

	private static void put(byte[] memory, int address, int... bytes) {
		for (int i = 0; i < bytes.length; i++)
			memory[address + i] = (byte) bytes[i];
	}

	@Test
	void biosStartsARomCartridgeThatWritesToVRAM() throws IOException {
		// BIOS: select slot 1 for pages 1-2 and slot 3 (RAM) for page 3, set SP and jump to the init address of the header
		byte[] bios = new byte[0x8000];
		put(bios, 0x0000,
				0xf3, // DI
				0x3e, 0xd4, // LD A,0xD4
				0xd3, 0xa8, // OUT (0xA8),A
				0x31, 0x00, 0xf0, // LD SP,0xF000
				0x2a, 0x02, 0x40, // LD HL,(0x4002)
				0xe9); // JP (HL)
		File biosFile = dir.resolve("bios.rom").toFile();
		Files.write(biosFile.toPath(), bios);

		// cartridge: VRAM address 0x0123 for writing, then 0x5A and 0xA5
		int[] rom = new int[0x4000];
		rom[0] = 'A';
		rom[1] = 'B';
		rom[2] = 0x10;
		rom[3] = 0x40;
		int[] code = {
				0x00, // NOP
				0x3e, 0x23, 0xd3, 0x99, // LD A,0x23 / OUT (0x99),A
				0x3e, 0x41, 0xd3, 0x99, // LD A,0x41 / OUT (0x99),A
				0x3e, 0x5a, 0xd3, 0x98, // LD A,0x5A / OUT (0x98),A
				0x3e, 0xa5, 0xd3, 0x98, // LD A,0xA5 / OUT (0x98),A
				0x18, 0xfe }; // JR $
		System.arraycopy(code, 0, rom, 0x10, code.length);

		// the display draws into a buffer strategy, which needs the canvas in a (not shown) frame
		DisplayWindow display = new DisplayWindow();
		Frame frame = new Frame();
		frame.add(display);
		frame.pack();
		MSX msx = new MSX(false, new MSXDisplayWindow(display), new MSXSoundOutput(44100, 100));
		msx.setBIOS(biosFile.getAbsolutePath());
		msx.insertCartridge(new MSXCartridge(rom));
		msx.execute(10000);

		assertEquals(0x5a, msx.getVRAM()[0x123]);
		assertEquals(0xa5, msx.getVRAM()[0x124]);
		assertTrue(msx.isCartridgeEnabled());
		assertEquals(0x4000 + 0x10 + code.length - 2, msx.getPC());
		frame.dispose();
	}
}
