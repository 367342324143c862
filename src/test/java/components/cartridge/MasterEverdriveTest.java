/*
 * Checks that the OS image is mapped first, that writing 1 to 0x0001 lays out a listing at 0x8800
 * of the opened game followed by recent games of the same system, plus a font from 0x8000, and
 * that writing an index to 0x0000 starts that listed game. reset maps the OS again.
 */
package components.cartridge;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import common.RecentFilesList;

class MasterEverdriveTest {
	@TempDir
	Path dir;

	/** The OS lists the opened game and the recent games of its system on the card and starts the one it picks */
	@Test
	void osStartsGameFromCard() throws Exception {
		Path os = dir.resolve("os.sms");
		Files.write(os, new byte[] { 0x01 });
		Path opened = dir.resolve("a.sms");
		Files.write(opened, new byte[] { 0x0a });
		Path other = dir.resolve("b.sms");
		Files.write(other, new byte[] { 0x0b });
		Path gg = dir.resolve("c.gg");
		Files.write(gg, new byte[] { 0x0c });
		// A null callback: the list serves only as a source of file names.
		RecentFilesList recent = new RecentFilesList("Recent", 10, null);
		recent.add(other.toFile());
		recent.add(gg.toFile());
		recent.add(opened.toFile());

		MasterEverdrive everdrive = new MasterEverdrive(os.toString(), null, opened.toString(), recent, null, false);
		assertEquals(0x01, everdrive.readByte(0, 0));
		everdrive.processWrite(0x0001, 1, 0);
		assertEquals('a', everdrive.readByte(0x8800, 0));
		// Entries are 0x20 bytes apart; the opened game a.sms comes first, then b.sms.
		assertEquals('b', everdrive.readByte(0x8820, 0));
		// A zero ends the listing after two entries; c.gg is left out as a different system.
		assertEquals(0, everdrive.readByte(0x8840, 0));
		// Eight bytes per character, so this reads row 3 of the glyph for 'A'.
		assertNotEquals(0, everdrive.readByte(0x8000 + 'A' * 8 + 3, 0), "font drawn from the system font");

		everdrive.processWrite(0x0000, 1, 0);
		// Index 1 starts b.sms and the listing area then reads 0xff.
		assertEquals(0x0b, everdrive.readByte(0, 0));
		assertEquals(0xff, everdrive.readByte(0x8800, 0));
		everdrive.reset();
		assertEquals(0x01, everdrive.readByte(0, 0));
		everdrive.processWrite(0x0000, 0, 0);
		assertEquals(0x0a, everdrive.readByte(0, 0));
	}
}
