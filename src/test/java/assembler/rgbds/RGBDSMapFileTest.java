/*
 * Writes a small RGBDS map file and checks that parsing splits it into banks, sections and symbols
 * in file order, reading hex values written in either case.
 */
package assembler.rgbds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RGBDSMapFileTest {
	@Test
	void readsBanksSectionsSymbolsAndSlack(@TempDir Path dir) throws IOException {
		File map = dir.resolve("game.map").toFile();
		Files.writeString(map.toPath(), String.join("\n",
				"ROM0 bank #0:",
				"  SECTION: $0000-$0007 ($0008 bytes) [\"RST_00\"]",
				"           $0000 = Reset",
				"  SECTION: $0150-$01ff ($00b0 bytes) [\"Main Code\"]",
				"           $0150 = Main",
				"           $0163 = Main.loop",
				"    SLACK: $3e48 bytes",
				"",
				"ROMX bank #2:",
				"  SECTION: $4000-$40ff ($0100 bytes) [\"Tiles\"]",
				"    SLACK: $3f00 bytes",
				"",
				"WRAM0 bank #0:",
				"  SECTION: $c000-$c001 ($0002 bytes) [\"Variables\"]",
				"           $c000 = wCounter",
				"    SLACK: $0ffe bytes",
				""));
		List<RGBDSMapFile.Bank> banks = RGBDSMapFile.parse(map).getBanks();
		assertEquals(3, banks.size());
		RGBDSMapFile.Bank rom0 = banks.get(0);
		assertEquals("ROM0", rom0.getType());
		// The SLACK line gives the bank's free space as a hex count.
		assertEquals(0x3E48, rom0.getSlack());
		RGBDSMapFile.Section main = rom0.getSections().get(1);
		// The name is taken without its quotes; the org and size come from the start address and
		// the byte count in parentheses.
		assertEquals("Main Code", main.getName());
		assertEquals(0x150, main.getOrg());
		assertEquals(0xB0, main.getSize());
		assertEquals("Main.loop", main.getSymbols().get(1).getName());
		// The symbol offset is the absolute address 0x163, not its distance from the section's
		// org.
		assertEquals(0x163, main.getSymbols().get(1).getOffset());
		RGBDSMapFile.Bank romx = banks.get(1);
		assertEquals(2, romx.getBankNumber());
		assertEquals("Tiles", romx.getSections().get(0).getName());
		// A section without symbol lines gets an empty list.
		assertEquals(0, romx.getSections().get(0).getSymbols().size());
		assertEquals("wCounter", banks.get(2).getSections().get(0).getSymbols().get(0).getName());
	}
}
