package system;

import static org.junit.jupiter.api.Assertions.*;

import components.cartridge.MSXCartridge;
import components.video.V9938;

import msx.MSXDisk;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import output.MSXDisplayWindow;
import output.MSXSoundOutput;
import platform.DebuggableSystemDecorator;
import platform.DisplayWindow;

class MSXTest {

	@TempDir
	Path dir;

	/**
	 * JUnit makes a new instance for each test, so each test gets its own frame, and dispose()
	 * closes it afterwards.
	 */
	private final Frame frame = new Frame();

	@AfterEach
	void dispose() {
		frame.dispose();
	}

	/** An MSX whose display canvas sits in a (not shown) frame, so its buffer strategy can be made */
	private MSX createMSX() {
		DisplayWindow display = new DisplayWindow();
		frame.add(display);
		frame.pack();
		// Call this once per test, because each call adds another canvas to the same frame.
		return new MSX(false, new MSXDisplayWindow(display), new MSXSoundOutput(44100, 100));
	}

	private File write(String name, byte[] bytes) throws IOException {
		File file = dir.resolve(name).toFile();
		Files.write(file.toPath(), bytes);
		return file;
	}

	private static void put(byte[] memory, int address, int... bytes) {
		for (int i = 0; i < bytes.length; i++)
			memory[address + i] = (byte) bytes[i];
	}

	/**
	 * An MSX started from a disk image, with a BIOS that selects slot 3 (expanded) for pages 1-3,
	 * the disk ROM in page 1 and RAM in pages 2-3, sets SP and runs the program at 0x0110.
	 * ENASLT and the disk ROM's GETSLT just return.
	 */
	private MSX startDiskMSX(File image, int... program) throws IOException {
		byte[] bios = new byte[0x8000];
		put(bios, 0x0000, 0xc3, 0x00, 0x01); // JP 0x0100
		put(bios, 0x0024, 0xc9); // ENASLT: RET
		// 0xFC puts page 0 in slot 0 and pages 1-3 in slot 3. 0xA4 (10 10 01 00) picks subslot 1
		// for page 1 and subslot 2 for pages 2-3. The JR sits at 0x010D; its offset 1 skips byte
		// 0x010F.
		put(bios, 0x0100,
				0xf3, // DI
				0x3e, 0xfc, 0xd3, 0xa8, // LD A,0xFC / OUT (0xA8),A
				0x3e, 0xa4, 0x32, 0xff, 0xff, // LD A,0xA4 / LD (0xFFFF),A
				0x31, 0x00, 0xf0, // LD SP,0xF000
				0x18, 0x01); // JR 0x0110
		put(bios, 0x0110, program);
		byte[] diskRom = new byte[0x4000];
		diskRom[0x2d] = (byte) 0xc9; // GETSLT: RET
		MSX msx = createMSX();
		msx.setBIOS(write("bios.rom", bios).getAbsolutePath());
		msx.setDiskROM(write("disk.rom", diskRom).getAbsolutePath());
		msx.insertCartridge(new MSXDisk(image.getAbsolutePath(), null));
		return msx;
	}

	/** LD A,drive / SCF to write, OR A to read / LD B,1 / LD C,0xF9 / LD DE,sector / LD HL,address / CALL PHYDIO */
	private static int[] phydio(int drive, boolean write, int sector, int address) {
		// The sector and address go in low byte first, so both must be below 0x10000. 0xF9 is the
		// 720 KB media byte. 0x4010 is PHYDIO in the disk ROM.
		return new int[] { 0x3e, drive, write ? 0x37 : 0xb7, 0x06, 0x01, 0x0e, 0xf9, 0x11, sector & 0xff, sector >> 8,
				0x21, address & 0xff, address >> 8, 0xcd, 0x10, 0x40 };
	}

	private static int[] concat(int[]... parts) {
		int length = 0;
		for (int[] part : parts)
			length += part.length;
		int[] all = new int[length];
		length = 0;
		for (int[] part : parts) {
			System.arraycopy(part, 0, all, length, part.length);
			length += part.length;
		}
		return all;
	}

	/**
	 * The jump lands on itself, so the PC stays on the loop's address, which the tests check.
	 */
	private static final int[] LOOP = { 0x18, 0xfe }; // JR $

	@Test
	void biosStartsARomCartridgeThatWritesToVRAM() throws IOException {
		// BIOS: select slot 1 for pages 1-2 and slot 3 (RAM) for page 3, set SP and jump to the init address of the header
		byte[] bios = new byte[0x8000];
		// 0xD4 (11 01 01 00) puts page 0 in slot 0, pages 1-2 in slot 1 and page 3 in slot 3.
		put(bios, 0x0000,
				0xf3, // DI
				0x3e, 0xd4, // LD A,0xD4
				0xd3, 0xa8, // OUT (0xA8),A
				0x31, 0x00, 0xf0, // LD SP,0xF000
				0x2a, 0x02, 0x40, // LD HL,(0x4002)
				0xe9); // JP (HL)

		// cartridge: VRAM address 0x0123 for writing, then 0x5A and 0xA5
		int[] rom = new int[0x4000];
		// "AB" marks the header; bytes 2-3 hold the init address 0x4010, low byte first.
		rom[0] = 'A';
		rom[1] = 'B';
		rom[2] = 0x10;
		rom[3] = 0x40;
		// The second address byte 0x41 has bit 6 set for writing, and its low 6 bits give address
		// 0x0123. Each data write then moves on one byte, to 0x0124.
		int[] code = {
				0x00, // NOP
				0x3e, 0x23, 0xd3, 0x99, // LD A,0x23 / OUT (0x99),A
				0x3e, 0x41, 0xd3, 0x99, // LD A,0x41 / OUT (0x99),A
				0x3e, 0x5a, 0xd3, 0x98, // LD A,0x5A / OUT (0x98),A
				0x3e, 0xa5, 0xd3, 0x98, // LD A,0xA5 / OUT (0x98),A
				0x18, 0xfe }; // JR $
		System.arraycopy(code, 0, rom, 0x10, code.length);

		MSX msx = createMSX();
		msx.setBIOS(write("bios.rom", bios).getAbsolutePath());
		msx.insertCartridge(new MSXCartridge(rom));
		msx.execute(10000);

		assertEquals(0x5a, msx.getVRAM()[0x123]);
		assertEquals(0xa5, msx.getVRAM()[0x124]);
		assertTrue(msx.isCartridgeEnabled());
		// This is the address of the JR $ at the end of the code.
		assertEquals(0x4000 + 0x10 + code.length - 2, msx.getPC());
	}

	@Test
	void paletteWritesMoveOnToTheNextEntryAfterEachPair() {
		V9938 vdp = new V9938(false);
		// R#16 = 0, then two colours to port 2, each as a red/blue byte and a green byte
		vdp.processInput(1, 0, 0);
		vdp.processInput(1, 0x80 | 16, 0);
		for (int value : new int[] { 0x70, 0x01, 0x07, 0x02 })
			vdp.processInput(2, value, 0);
		assertEquals(0x0170, vdp.getCRAM()[0]);
		assertEquals(0x0207, vdp.getCRAM()[1]);
	}

	@Test
	void aFolderMountedAsDiskBreadsBack() throws IOException {
		Path folder = Files.createDirectory(dir.resolve("B"));
		Files.write(folder.resolve("HELLO.TXT"), "Hello, MSX!".getBytes("US-ASCII"));
		// the root directory (sector 7) of drive B to 0xC000, the first data sector (14) to 0xC200
		MSX msx = startDiskMSX(write("a.dsk", new byte[737280]), concat(phydio(1, false, 7, 0xc000), phydio(1, false, 14, 0xc200), LOOP));
		// The folder is mounted before execute, so the first read already sees it.
		msx.insertDisk(1, folder.toString());
		msx.execute(20000);

		// 0xC000 is RAM segment 0
		assertEquals("HELLO   TXT", new String(msx.getRAM(), 0, 11));
		// Byte 26 holds the low byte of the start cluster; 2 is the first data cluster.
		assertEquals(2, msx.getRAM()[26]);
		assertEquals("Hello, MSX!", new String(msx.getRAM(), 0x200, 11));
		msx.ejectCartridge();
	}

	@Test
	void aDiskSectorWrittenFromRAMunmapsTheRAMloadedFromIt() throws IOException {
		// sector 3 is read to 0xC000, then written from 0xD000
		byte[] image = new byte[737280];
		image[3 * 512] = 0x55;
		int[] read = concat(phydio(0, false, 3, 0xc000), LOOP);
		MSX msx = startDiskMSX(write("disk.dsk", image), concat(read,
				new int[] { 0x21, 0x00, 0xd0, 0x36, 0x77 }, // LD HL,0xD000 / LD (HL),0x77
				phydio(0, true, 3, 0xd000), LOOP));
		msx.execute(20000);
		// The first execute stops on the first LOOP.
		assertEquals(0x0110 + read.length - 2, msx.getPC());
		// RAM 0xC000 (segment 0) was loaded from the disk's byte 3 * 512
		assertEquals(0x55, msx.getRAM()[0]);
		// RAM offset 0 maps back to disk byte 1536.
		assertEquals(3 * 512, msx.getRamRomMap().toRomAddress(0));

		// This moves on to the instruction after the first JR $.
		msx.setRegValue(7, 0x0110 + read.length);
		msx.execute(20000);
		assertEquals(0x77, msx.getByte(0xd000));
		// MIN_VALUE means the RAM byte no longer maps to a disk byte.
		assertEquals(Integer.MIN_VALUE, msx.getRamRomMap().toRomAddress(0));
		msx.ejectCartridge();
	}

	@Test
	void theMSX2CPUreadsThroughTheAttachedDebuggerAndTakesTimeInATightLoop() throws IOException {
		// a disk next to MSX2.rom and MSX2EXT.rom starts the MSX2, whose BIOS is JR $
		byte[] bios = new byte[0x8000];
		put(bios, 0x0000, LOOP);
		write("MSX2.rom", bios);
		write("MSX2EXT.rom", new byte[0x4000]);
		File image = write("disk.dsk", new byte[737280]);

		// No setBIOS here: the MSX2 ROMs are found by their names next to the disk image.
		MSX msx = createMSX();
		int[] reads = new int[1];
		msx.setDebugger(new DebuggableSystemDecorator(msx) {
			@Override
			public int readByte(int address, int access) {
				reads[0]++;
				return super.readByte(address, access);
			}
		});
		msx.insertCartridge(new MSXDisk(image.getAbsolutePath(), null));
		// each JR $ takes 13 cycles (12 and the M1 wait state); execute returns the overshoot
		int overshoot = -assertTimeoutPreemptively(Duration.ofSeconds(10), () -> msx.execute(1000));
		assertTrue(overshoot >= 0 && overshoot < 13);
		assertEquals(0, (1000 + overshoot) % 13);
		assertTrue(reads[0] > 0);
		assertEquals(0, msx.getPC());
	}
}
