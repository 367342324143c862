package system;

import static org.junit.jupiter.api.Assertions.*;

import components.cartridge.MSXCartridge;

import msx.MSXDisk;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import output.MSXDisplayWindow;
import output.MSXSoundOutput;
import platform.DebuggableSystemDecorator;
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
	@Test
	void aDiskSectorWrittenFromRAMunmapsTheRAMloadedFromIt() throws IOException {
		// BIOS: slot 3 (expanded) for pages 1-3, with the disk ROM in page 1 and RAM in pages 2-3;
		// sector 3 is read to 0xC000, then sector 3 is written from 0xD000
		byte[] bios = new byte[0x8000];
		put(bios, 0x0000, 0xc3, 0x00, 0x01); // JP 0x0100
		put(bios, 0x0024, 0xc9); // ENASLT: RET
		put(bios, 0x0100,
				0xf3, // DI
				0x3e, 0xfc, 0xd3, 0xa8, // LD A,0xFC / OUT (0xA8),A
				0x3e, 0xa4, 0x32, 0xff, 0xff, // LD A,0xA4 / LD (0xFFFF),A
				0x31, 0x00, 0xf0, // LD SP,0xF000
				0xaf, // XOR A
				0x06, 0x01, 0x0e, 0xf9, // LD B,1 / LD C,0xF9
				0x11, 0x03, 0x00, 0x21, 0x00, 0xc0, // LD DE,3 / LD HL,0xC000
				0xcd, 0x10, 0x40, // CALL PHYDIO
				0x18, 0xfe, // JR $ (0x011B)
				0x21, 0x00, 0xd0, 0x36, 0x77, // LD HL,0xD000 / LD (HL),0x77
				0xaf, 0x37, // XOR A / SCF
				0x06, 0x01, 0x0e, 0xf9, 0x11, 0x03, 0x00, // LD B,1 / LD C,0xF9 / LD DE,3
				0xcd, 0x10, 0x40, // CALL PHYDIO
				0x18, 0xfe); // JR $ (0x012E)
		File biosFile = dir.resolve("bios.rom").toFile();
		Files.write(biosFile.toPath(), bios);
		byte[] diskRom = new byte[0x4000];
		diskRom[0x2d] = (byte) 0xc9; // GETSLT: RET
		File diskRomFile = dir.resolve("disk.rom").toFile();
		Files.write(diskRomFile.toPath(), diskRom);
		byte[] image = new byte[737280];
		image[3 * 512] = 0x55;
		File imageFile = dir.resolve("disk.dsk").toFile();
		Files.write(imageFile.toPath(), image);

		DisplayWindow display = new DisplayWindow();
		Frame frame = new Frame();
		frame.add(display);
		frame.pack();
		MSX msx = new MSX(false, new MSXDisplayWindow(display), new MSXSoundOutput(44100, 100));
		msx.setBIOS(biosFile.getAbsolutePath());
		msx.setDiskROM(diskRomFile.getAbsolutePath());
		MSXDisk disk = new MSXDisk(imageFile.getAbsolutePath(), null);
		msx.insertCartridge(disk);
		msx.execute(20000);
		assertEquals(0x011b, msx.getPC());
		// RAM 0xC000 (segment 0) was loaded from the disk's byte 3 * 512
		assertEquals(0x55, msx.getRAM()[0]);
		assertEquals(3 * 512, msx.getRamRomMap().toRomAddress(0));

		msx.setRegValue(7, 0x011d);
		msx.execute(20000);
		assertEquals(0x012e, msx.getPC());
		assertEquals(0x77, disk.readFilesystem(3 * 512));
		assertEquals(Integer.MIN_VALUE, msx.getRamRomMap().toRomAddress(0));
		msx.ejectCartridge();
		frame.dispose();
	}
	@Test
	void theMSX2CPUreadsThroughTheAttachedDebugger() throws IOException {
		// a disk next to MSX2.rom and MSX2EXT.rom starts the MSX2, whose BIOS loops on JP Z / JP NZ
		byte[] bios = new byte[0x8000];
		put(bios, 0x0000, 0xca, 0x00, 0x00, 0xc2, 0x00, 0x00);
		Files.write(dir.resolve("MSX2.rom"), bios);
		Files.write(dir.resolve("MSX2EXT.rom"), new byte[0x4000]);
		File imageFile = dir.resolve("disk.dsk").toFile();
		Files.write(imageFile.toPath(), new byte[737280]);

		DisplayWindow display = new DisplayWindow();
		Frame frame = new Frame();
		frame.add(display);
		frame.pack();
		MSX msx = new MSX(false, new MSXDisplayWindow(display), new MSXSoundOutput(44100, 100));
		int[] reads = new int[1];
		msx.setDebugger(new DebuggableSystemDecorator(msx) {
			@Override
			public int readByte(int address, int access) {
				reads[0]++;
				return super.readByte(address, access);
			}
		});
		msx.insertCartridge(new MSXDisk(imageFile.getAbsolutePath(), null));
		msx.execute(1000);
		assertTrue(reads[0] > 0);
		assertTrue(msx.getPC() < 6);
		frame.dispose();
	}
}
