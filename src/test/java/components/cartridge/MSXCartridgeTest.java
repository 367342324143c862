/*
 * Tests the MSX cartridge's mappers. Each test builds a ROM whose 8 KB banks start with their own
 * bank number and whose code writes to chosen mapper registers, and expects the mapper type to
 * follow from which registers are written. Bank switching is checked by writing a bank number and
 * reading the first byte of a region. The tests also cover saving and restoring state, the Konami
 * SCC sound chip, and plain ROMs placed by their header.
 */
package components.cartridge;

import static org.junit.jupiter.api.Assertions.*;

import components.sound.SCC;

import org.junit.jupiter.api.Test;

class MSXCartridgeTest {

	/** A ROM of 8 KB banks that each start with their bank number, with an "AB" header and LD (nnnn),A to each register */
	private static int[] makeRom(int banks, int... registers) {
		// For example, 16 banks make a 128 KB ROM.
		int[] rom = new int[banks * 0x2000];
		for (int bank = 0; bank < banks; bank++)
			rom[bank * 0x2000] = bank;
		// The header overwrites bank 0's marker, so bank 0 reads as 'A' rather than 0.
		rom[0] = 'A';
		rom[1] = 'B';
		// The little-endian init address 0x4010 points at the register writes placed from offset
		// 0x10.
		rom[2] = 0x10;
		rom[3] = 0x40;
		int i = 0x10;
		for (int register : registers) {
			// 0x32 is the Z80 opcode for LD (nn),A, followed by the address low byte, then high
			// byte.
			rom[i++] = 0x32;
			rom[i++] = register & 0xff;
			rom[i++] = register >> 8;
		}
		return rom;
	}

	@Test
	void ascii8SwitchesEachEightKilobyteRegion() {
		MSXCartridge cartridge = new MSXCartridge(makeRom(16, 0x6000, 0x6800, 0x7000, 0x7800));
		cartridge.writeByte(0x6800, 5, 0);
		cartridge.writeByte(0x7000, 9, 0);
		assertEquals(5, cartridge.readByte(0x6000, 0));
		assertEquals(9, cartridge.readByte(0x8000, 0));
		// 0x6123 lies in the region switched to bank 5, so it maps to 5*0x2000+0x123 = 0xA123.
		assertEquals(5 * 0x2000 + 0x123, cartridge.mapAddress(0x6123));
		assertEquals(4, cartridge.getBank2());
		// the state restores the banks
		MSXCartridge.State state = cartridge.getState().clone();
		cartridge.reset();
		assertEquals('A', cartridge.readByte(0x8000, 0));
		// Restoring the cloned state brings bank 9 back at 0x8000 after reset.
		cartridge.setState(state, true);
		assertEquals(9, cartridge.readByte(0x8000, 0));
	}

	@Test
	void writesToSixAndSevenThousandOnlyMeanAscii16() {
		MSXCartridge cartridge = new MSXCartridge(makeRom(16, 0x6000, 0x7000));
		cartridge.writeByte(0x7000, 3, 0);
		// Writing 3 selects 16 KB bank 3, which is 8 KB banks 6 and 7 at 0x8000 and 0xa000.
		assertEquals(6, cartridge.readByte(0x8000, 0));
		assertEquals(7, cartridge.readByte(0xa000, 0));
		assertEquals(3, cartridge.getBank2());
	}

	@Test
	void konamiSCCswitchesBanksAndMapsTheSoundChip() {
		MSXCartridge cartridge = new MSXCartridge(makeRom(16, 0x5000, 0x7000, 0x9000, 0xb000));
		SCC scc = new SCC(3579545, 60);
		cartridge.setSCC(scc);
		cartridge.writeByte(0xb000, 7, 0);
		assertEquals(7, cartridge.readByte(0xa000, 0));
		assertTrue(cartridge.isROMaddress(0x9800));
		// Writing 0x3f to the 0x9000 register maps the sound chip at 0x9800, where writes then
		// read back.
		cartridge.writeByte(0x9000, 0x3f, 0);
		cartridge.writeByte(0x9800, 0x12, 0);
		assertEquals(0x12, cartridge.readByte(0x9800, 0));
		// a negative waveform sample reads back as an unsigned byte
		cartridge.writeByte(0x9801, 0x80, 0);
		assertEquals(0x80, cartridge.readByte(0x9801, 0));
		// channel 3 plays at the volume its register holds
		for(int i = 0; i < 32; i++)
			cartridge.writeByte(0x9860 + i, 16, 0);
		// In the SCC layout, 0x988d is channel 3's volume and bit 3 of the 0x988f enable mask
		// turns that channel on; its waveform is the 32 bytes from 0x9860. Sample 16 at volume 8
		// gives 128.
		cartridge.writeByte(0x988d, 8, 0);
		cartridge.writeByte(0x988f, 8, 0);
		scc.advanceChannels(100);
		assertEquals(16 * 8, scc.getAmplitude(3));
		// With the chip mapped, 0x9800 is no longer ROM, and the 0x3f written earlier selects bank
		// 15 of this 16-bank ROM.
		assertFalse(cartridge.isROMaddress(0x9800));
		// the bank register still selects the ROM below the sound chip
		assertEquals(15, cartridge.readByte(0x8000, 0));
	}

	@Test
	void plainRomsArePlacedByTheirHeader() {
		int[] basic = new int[0x4000];
		basic[0] = 'A';
		basic[1] = 'B';
		// The BASIC text address in the header is 0x8010, so the ROM is placed at page 2, from
		// 0x8000.
		basic[8] = 0x10;
		basic[9] = 0x80;
		MSXCartridge cartridge = new MSXCartridge(basic);
		assertEquals(2, cartridge.getFirstPage());
		assertEquals('A', cartridge.readByte(0x8000, 0));
		assertFalse(cartridge.isROMaddress(0x4000));
		assertEquals(0x8010, cartridge.getTextAddress());

		// A 48 KB ROM with its header at offset 0x4000 is placed from page 0.
		int[] pages012 = new int[0xc000];
		pages012[0x4000] = 'A';
		pages012[0x4001] = 'B';
		cartridge = new MSXCartridge(pages012);
		assertEquals(0x4000, cartridge.getHeaderAddress());
		assertEquals(0, cartridge.getFirstPage());
		assertEquals("AB", cartridge.getID());
		assertEquals('A', cartridge.readByte(0x4000, 0));
		// writes do not switch banks
		cartridge.writeByte(0x6000, 1, 0);
		assertEquals('A', cartridge.readByte(0x4000, 0));
	}
}
