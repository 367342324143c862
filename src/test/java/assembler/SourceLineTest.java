package assembler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import assembler.mastersystem.DefaultROMBankMap;
import assembler.rgbds.RGBDSSourceLine;
import assembler.wladx.WLAROMBankMap;
import assembler.wladx.WLASourceLine;

import org.junit.jupiter.api.Test;

/**
 * The rules by which the disassembler matches parsed source lines against memory and places
 * them in the ROM.
 */
class SourceLineTest {
	@Test
	void matchesMemoryWithUnknownBytesAsWildcards() {
		int[] memory = {0x3E, 0x05, 0x18, 0xFC, 0x05, 0x00};
		// jr to a label: the assembler keeps the target, so the displacement byte is unknown
		Z80SourceLine jr = new RGBDSSourceLine(3, null, "\tjr loop", Z80Instruction.parse(new int[] {0x18, 0x10}, 0));
		// jr fits at offset 2 ($18, then any byte) but not at 0, where $3E stands.
		assertTrue(jr.startsWith(memory, 2));
		assertFalse(jr.startsWith(memory, 0));
		assertEquals(1, jr.getPrefixLength());
		Z80SourceLine data = new RGBDSSourceLine(3, 4, null, "\tdb 5, x, $FC", new int[] {0x05, -1, 0xFC});
		// At offset 1 memory reads 05 18 FC; the -1 matches the $18.
		assertTrue(data.startsWith(memory, 1));
		assertEquals(2, data.getPrefixLength());
		// past either end of memory nothing matches, and nothing throws
		assertFalse(data.startsWith(memory, 4));
		assertFalse(data.startsWith(memory, -1));
		assertFalse(new RGBDSSourceLine("label:").startsWith(memory, 6));
		// Lines of other dialects match when bytes and wildcards agree; the text does not count.
		assertTrue(data.matchesPrefix(new WLASourceLine(3, 9, null, ".db 5, y, $FC", new int[] {0x05, -1, 0xFC})));
		assertFalse(data.matchesPrefix(jr));
		// a repeated line is data of the whole size, its bytes repeated
		Z80SourceLine repeated = new RGBDSSourceLine(3, null, "\tnop", Z80Instruction.parse(new int[] {0}, 0)).repeatLine(2000);
		assertEquals(2000, repeated.getSize());
		assertEquals(null, repeated.getInstruction());
		// The one-byte nop repeats, so any run of zeros matches and a 1 does not.
		assertTrue(repeated.startsWith(new int[] {0, 0, 0, 0}, 0));
		assertFalse(repeated.startsWith(new int[] {0, 0, 1, 0}, 0));
	}

	@Test
	void writesNothingForTextAndInactiveLines() {
		// .ORG $8000 keeps its value, unmasked, in the first byte but writes no byte
		Z80SourceLine org = new WLASourceLine(".ORG $8000", new int[] {0x8000});
		assertEquals(0x8000, org.getFirstByte());
		assertArrayEquals(new int[0], org.getBytes());
		Z80SourceLine inactive = new WLASourceLine(-1, 4, null, ".DEFINE X 1");
		assertEquals(-1, inactive.getSize());
		assertArrayEquals(new int[0], inactive.getBytes());
		Z80SourceLine ld = new WLASourceLine(5, null, "\tld a,5", Z80Instruction.parse(new int[] {0x3E, 0x05}, 0));
		// getBytes returns a copy: changing it leaves the line as it was.
		int[] bytes = ld.getBytes();
		bytes[1] = 0x10;
		assertArrayEquals(new int[] {0x3E, 0x05}, ld.getBytes());
	}

	@Test
	void resolvesBankAddresses() {
		WLAROMBankMap wla = new WLAROMBankMap(3);
		wla.addBank(0x8000);
		wla.addBank(0x4000);
		assertEquals(2, wla.getNumberOfROMBanks());
		assertEquals(0x8000, wla.getBankAddress(1));
		// an offset into the bank and a CPU address in its window land on the same byte
		assertEquals(0x8123, wla.resolveAddress(1, 0x0123));
		assertEquals(0x8123, wla.resolveAddress(1, 0x4123));
		// callers catch exactly ArrayIndexOutOfBoundsException for a bank the map lacks
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> wla.resolveAddress(2, 0));
		DefaultROMBankMap sms = new DefaultROMBankMap(4);
		// Bank 3 starts at 3 * $4000 = $C000; $8010 within the window is offset $10.
		assertEquals(0xC010, sms.resolveAddress(3, 0x8010));
		// Four banks are numbered 0 to 3.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> sms.resolveAddress(4, 0));
	}
}
