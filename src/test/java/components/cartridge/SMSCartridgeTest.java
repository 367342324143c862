/*
 * Tests a Master System cartridge. Which mapper a ROM uses is detected from its first mapping
 * write. The tests cover bank switching per mapper, battery RAM banked into 0x8000–0xBFFF and
 * saved to a .sav file on eject, and saving and restoring bank state with or without that RAM.
 * makeRom fills every byte with its 16 KB bank number, so one read shows the bank mapped at an
 * address.
 */
package components.cartridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SMSCartridgeTest {
	/** A ROM of the given number of 16 KB banks whose every byte holds its bank number. */
	private static int[] makeRom(int banks) {
		int[] rom = new int[banks * 0x4000];
		// i >> 14 divides by 0x4000, the bank size.
		for (int i = 0; i < rom.length; i++) rom[i] = i >> 14;
		return rom;
	}

	@Test
	void segaMapperSwitchesBanksAndKeepsTheFirstKilobyte() {
		SMSCartridge cartridge = new SMSCartridge(makeRom(8));
		assertEquals(SMSCartridge.MAPPER_UNKNOWN, cartridge.getMapper());
		// Before any mapper write the layout is linear, so slot 2 holds bank 2.
		assertEquals(2, cartridge.readByte(0x8000, 0));

		// 0xfffd, 0xfffe and 0xffff select the banks for 0x0000, 0x4000 and 0x8000.
		cartridge.processWrite(0xfffd, 5, 0);
		cartridge.processWrite(0xfffe, 6, 0);
		cartridge.processWrite(0xffff, 11, 0);
		assertEquals(SMSCartridge.MAPPER_SEGA, cartridge.getMapper());
		// The first 1 KB stays on bank 0 whatever slot 0 selects.
		assertEquals(0, cartridge.readByte(0x03ff, 0));
		assertEquals(5, cartridge.readByte(0x0400, 0));
		assertEquals(6, cartridge.readByte(0x7fff, 0));
		// bank numbers wrap at the ROM size: 11 of 8 banks is bank 3
		assertEquals(3, cartridge.readByte(0x8000, 0));
		// 0x9234 is 0x1234 into slot 2, which holds bank 3.
		assertEquals(3 * 0x4000 + 0x1234, cartridge.mapAddress(0x9234));
		// writes to ROM do not change it
		cartridge.processWrite(0x8000, 0x55, 0);
		assertEquals(3, cartridge.readByte(0x8000, 0));

		cartridge.reset();
		// reset keeps the detected mapper but restores the initial banks.
		assertEquals(SMSCartridge.MAPPER_SEGA, cartridge.getMapper());
		assertEquals(2, cartridge.readByte(0x8000, 0));
	}

	@Test
	void codemastersKoreanAndDbMappersAreDetectedFromTheirWrites() {
		SMSCartridge codemasters = new SMSCartridge(makeRom(8));
		// A first write to 0x8000 picks the Codemasters mapper, whose register there selects the
		// bank for 0x8000–0xBFFF; its slot 0 has no fixed first kilobyte.
		codemasters.processWrite(0x8000, 7, 0);
		assertEquals(SMSCartridge.MAPPER_CODEMASTERS, codemasters.getMapper());
		assertEquals(7, codemasters.readByte(0xa000, 0));
		codemasters.processWrite(0x0000, 4, 0);
		assertEquals(4, codemasters.readByte(0x0000, 0));

		SMSCartridge korean = new SMSCartridge(makeRom(8));
		// A first write to 0xa000 picks the Korean mapper; only slot 2 changes.
		korean.processWrite(0xa000, 6, 0);
		assertEquals(SMSCartridge.MAPPER_KOREAN, korean.getMapper());
		assertEquals(6, korean.readByte(0x8000, 0));
		assertEquals(1, korean.readByte(0x4000, 0));

		// 8 KB banks: 0x0002 selects the bank at 0x4000; the rest stays where it was
		SMSCartridge db = new SMSCartridge(makeRom(8));
		db.processWrite(0x0002, 9, 0);
		assertEquals(SMSCartridge.MAPPER_DB, db.getMapper());
		// 8 KB bank 9 is the second half of 16 KB bank 4 (9 >> 1).
		assertEquals(4, db.readByte(0x4000, 0));
		assertEquals(1, db.readByte(0x6000, 0));
		assertEquals(2, db.readByte(0xa000, 0));
	}

	@Test
	void batteryRamIsSavedToAndReadFromTheSavFile(@TempDir Path dir) throws IOException {
		File romFile = dir.resolve("game.sms").toFile();
		byte[] bytes = new byte[0x8000];
		bytes[0x7ff0] = 'T';
		Files.write(romFile.toPath(), bytes);

		SMSCartridge cartridge = new SMSCartridge(romFile.getPath(), null);
		// No .sav exists yet, so no SRAM is reported.
		assertFalse(cartridge.hasSRAM());
		// RAM bank 1 mapped at 0x8000
		cartridge.processWrite(0xfffc, 0x0c, 0);
		// 0x08 enables RAM and 0x04 picks bank 1, so 0x0c maps RAM bank 1.
		assertTrue(cartridge.isSRAMaddress(0x8000));
		cartridge.processWrite(0x8000, 0x12, 0);
		cartridge.processWrite(0xbfff, 0x34, 0);
		assertEquals(0x12, cartridge.readByte(0x8000, 0));
		cartridge.eject();

		File sav = dir.resolve("game.sav").toFile();
		assertTrue(sav.exists());
		byte[] saved = Files.readAllBytes(sav.toPath());
		// Bank 1 is the second 16 KB of the file: 0x8000 lands at 0x4000 and 0xbfff at 0x7fff.
		assertEquals(0x12, saved[0x4000]);
		assertEquals(0x34, saved[0x7fff]);

		SMSCartridge reloaded = new SMSCartridge(romFile.getPath(), null);
		// The .sav written on eject makes the reloaded cartridge report SRAM.
		assertTrue(reloaded.hasSRAM());
		reloaded.processWrite(0xfffc, 0x0c, 0);
		assertEquals(0x12, reloaded.readByte(0x8000, 0));
		assertEquals(0x34, reloaded.readByte(0xbfff, 0));
		// RAM disabled: ROM again
		reloaded.processWrite(0xfffc, 0, 0);
		assertEquals(0, reloaded.readByte(0x8000, 0));
	}

	@Test
	void stateRestoresBanksAndOptionallyTheBatteryRam() {
		SMSCartridge cartridge = new SMSCartridge(makeRom(8));
		cartridge.processWrite(0xfffc, 0x08, 0);
		cartridge.processWrite(0x8000, 0x77, 0);
		cartridge.processWrite(0xfffe, 5, 0);
		// The clone keeps slot 1 at bank 5 and RAM byte 0x77 through the writes below.
		SMSCartridge.State saved = cartridge.getState().clone();

		cartridge.processWrite(0xfffe, 1, 0);
		cartridge.processWrite(0xfffc, 0x08, 0);
		cartridge.processWrite(0x8000, 0x11, 0);

		// With true the banks come back but RAM keeps 0x11; with false RAM is restored to 0x77 as
		// well.
		cartridge.setState(saved, true);
		assertEquals(5, cartridge.readByte(0x4000, 0));
		assertEquals(0x11, cartridge.readByte(0x8000, 0));
		cartridge.setState(saved, false);
		assertEquals(0x77, cartridge.readByte(0x8000, 0));
		// Slots 0 to 2 hold banks 0, 5 and 2.
		assertArrayEquals(new int[] {0, 5, 2, 0}, cartridge.getState().getBanks());
	}
}
