/*
 * Exercises a Game Boy cartridge built from an int array or from a ROM file. It covers MBC1 and
 * MBC5 bank switching through writes to ROM addresses, enabling and banking external RAM,
 * persisting battery RAM and clock registers in a .sav file beside the ROM, and a ROM too short to
 * hold a header. makeRom stamps each 16 KB bank with its own number, so bankAt4000 can tell which
 * bank is mapped at 0x4000–0x7FFF.
 */
package components.cartridge;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GBCartridgeTest {

	/** A ROM of the given cartridge type and size whose every bank starts with its bank number */
	private static byte[] makeRom(int type, int banks, int ramSize) {
		// Bank n starts at n * 0x4000 and holds n little-endian in its first two bytes, so numbers
		// above 255 fit: bank 0x134 stores 0x34, 0x01.
		byte[] rom = new byte[banks * 0x4000];
		for (int bank = 0; bank < banks; bank++) {
			rom[bank * 0x4000] = (byte) bank;
			rom[bank * 0x4000 + 1] = (byte) (bank >> 8);
		}
		// Header bytes: 0x147 is the cartridge type and 0x149 the RAM size code.
		rom[0x147] = (byte) type;
		rom[0x149] = (byte) ramSize;
		return rom;
	}

	private static int[] toInts(byte[] bytes) {
		int[] ints = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			ints[i] = bytes[i] & 0xff;
		return ints;
	}

	private static int bankAt4000(GBCartridge cartridge) {
		// The second readByte argument is a cycle count and is 0 throughout.
		return cartridge.readByte(0x4000, 0) | cartridge.readByte(0x4001, 0) << 8;
	}

	@Test
	void mbc1SwitchesRomBanksWithBothRegistersAndModes() {
		GBCartridge cartridge = new GBCartridge(toInts(makeRom(0x01, 128, 0)));
		assertEquals(1, bankAt4000(cartridge));
		cartridge.processWrite(0x2000, 0x00, 0); // bank 0 selects bank 1
		assertEquals(1, bankAt4000(cartridge));
		cartridge.processWrite(0x2000, 0x05, 0);
		cartridge.processWrite(0x4000, 0x02, 0); // upper bits
		// The five low bits 0x05 combine with the upper bits 2 shifted left by 5: 0x40 | 0x05 =
		// 0x45.
		assertEquals(0x45, bankAt4000(cartridge));
		assertEquals(0x45 * 0x4000 + 0x123, cartridge.mapAddress(0x4123));
		assertEquals(0, cartridge.readByte(0x0000, 0));
		cartridge.processWrite(0x6000, 0x01, 0); // mode 1 maps the upper bits at 0x0000 too
		// In mode 1 the upper bits alone pick the bank at 0x0000: 2 << 5 = 0x40.
		assertEquals(0x40, cartridge.readByte(0x0000, 0));
		assertEquals(0x40, cartridge.getBank0());
		cartridge.processWrite(0x2000, 0x21, 0); // only 5 bits
		// 0x21 keeps only 0x01 in five bits, giving 0x40 | 0x01 = 0x41.
		assertEquals(0x41, bankAt4000(cartridge));
	}

	@Test
	void mbc5SwitchesNineBitRomBanksAndRamBanks() {
		GBCartridge cartridge = new GBCartridge(toInts(makeRom(0x1a, 512, 3)));
		cartridge.processWrite(0x2000, 0x00, 0); // bank 0 may be mapped at 0x4000
		assertEquals(0, bankAt4000(cartridge));
		cartridge.processWrite(0x2000, 0x34, 0);
		cartridge.processWrite(0x3000, 0x01, 0);
		// The low eight bits come from 0x2000 and the ninth from 0x3000: 0x100 | 0x34 = 0x134.
		assertEquals(0x134, bankAt4000(cartridge));
		assertEquals(0x134, cartridge.getBank1());

		assertTrue(cartridge.readByte(0xa000, 0) < 0, "disabled RAM does not answer");
		// 0x0a written below 0x2000 enables RAM; 0x4000 then selects the 8 KB RAM bank.
		cartridge.processWrite(0x0000, 0x0a, 0);
		cartridge.processWrite(0x4000, 0x02, 0);
		cartridge.processWrite(0xa010, 0x99, 0);
		cartridge.processWrite(0x4000, 0x03, 0);
		// Bank 3 has separate storage, so the byte written in bank 2 does not show.
		assertEquals(0x00, cartridge.readByte(0xa010, 0));
		cartridge.processWrite(0x4000, 0x02, 0);
		assertEquals(0x99, cartridge.readByte(0xa010, 0));
		// The RAM offset is bank 2 * 0x2000 + 0x10.
		assertEquals(2 * 0x2000 + 0x10, cartridge.mapAddress(0xa010));
	}

	@Test
	void batteryRamAndClockAreSavedToAndReadFromTheSavFile(@TempDir Path dir) throws IOException {
		File romFile = dir.resolve("game.gb").toFile();
		Files.write(romFile.toPath(), makeRom(0x10, 4, 2)); // MBC3 + clock + RAM + battery
		GBCartridge cartridge = new GBCartridge(romFile.getPath(), null);
		cartridge.processWrite(0x0000, 0x0a, 0);
		cartridge.processWrite(0xa123, 0x42, 0);
		cartridge.processWrite(0x4000, 0x0a, 0); // hours
		// With register 0x0a selected, 0xa000 reads and writes that clock register instead of RAM.
		cartridge.processWrite(0xa000, 5, 0);
		// The clock advances by emulated cycles; 61 seconds carries one into the minutes register
		// 0x09, which the reload checks.
		cartridge.update(4194304 * 61); // one minute and a second
		// eject writes game.sav next to the ROM, named after it without its extension.
		cartridge.eject();

		assertTrue(new File(dir.toFile(), "game.sav").exists());
		GBCartridge reloaded = new GBCartridge(romFile.getPath(), null);
		reloaded.processWrite(0x0000, 0x0a, 0);
		assertEquals(0x42, reloaded.readByte(0xa123, 0));
		reloaded.processWrite(0x6000, 0x00, 0); // latch the clock
		reloaded.processWrite(0x6000, 0x01, 0);
		reloaded.processWrite(0x4000, 0x09, 0);
		assertEquals(1, reloaded.readByte(0xa000, 0));
		reloaded.processWrite(0x4000, 0x0a, 0);
		assertEquals(5, reloaded.readByte(0xa000, 0));
		reloaded.eject();
	}

	@Test
	void shortRomsReadAsRomOnlyWithoutOverrunningTheArray() {
		// 0x100 entries stop short of the header at 0x147, so the type reads 0 and a read past the
		// array gives 0xff.
		GBCartridge bootROM = new GBCartridge(new int[0x100]);
		assertEquals(0, bootROM.getType());
		assertTrue(bootROM.isDMGSupported());
		assertFalse(bootROM.hasSRAM());
		assertEquals(0xff, bootROM.readByte(0x0200, 0));
	}
}
