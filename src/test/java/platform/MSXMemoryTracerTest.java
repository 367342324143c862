package platform;

import static org.junit.jupiter.api.Assertions.*;

import components.cartridge.MSXCartridge;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import output.MSXDisplayWindow;
import output.MSXSoundOutput;
import system.MSX;

/**
 * Tools > Memory Tracer on an MSX whose cartridge sets the VDP's tables, sends four ROM bytes to the
 * pattern table in VRAM and copies a ROM byte to RAM through A.
 */
class MSXMemoryTracerTest {
	@TempDir
	Path dir;

	private Frame frame;

	@AfterEach
	void disable() {
		// The tracer state is static, so it is switched off for later tests.
		MemoryTracer.setEnabled(false);
		frame.dispose();
	}

	@Test
	void tracerTypesTheROMbytesSentToVRAMandTracesTheirSources() throws IOException {
		// BIOS: slot 1 for pages 1-2, slot 3 (RAM) for page 3, then the cartridge's init address
		byte[] bios = new byte[0x8000];
		int[] boot = { 0xf3, 0x3e, 0xd4, 0xd3, 0xa8, 0x31, 0x00, 0xf0, 0x2a, 0x02, 0x40, 0xe9 };
		for (int i = 0; i < boot.length; i++)
			bios[i] = (byte) boot[i];
		File biosFile = dir.resolve("bios.rom").toFile();
		Files.write(biosFile.toPath(), bios);

		int[] rom = new int[0x4000];
		// The "AB" header, then the init address $4010, low byte first.
		rom[0] = 'A';
		rom[1] = 'B';
		rom[2] = 0x10;
		rom[3] = 0x40;
		// Each VDP register write sends the value, then $80 plus the register number, to port $99.
		int[] code = {
			0x00,                   // nop
			0x3e, 0x06, 0xd3, 0x99, // ld a,$06 / out ($99),a
			0x3e, 0x82, 0xd3, 0x99, // ld a,$82 / out ($99),a  name table at $1800
			0x3e, 0x36, 0xd3, 0x99, // ld a,$36 / out ($99),a
			0x3e, 0x85, 0xd3, 0x99, // ld a,$85 / out ($99),a  sprite attributes at $1B00
			0x3e, 0x07, 0xd3, 0x99, // ld a,$07 / out ($99),a
			0x3e, 0x86, 0xd3, 0x99, // ld a,$86 / out ($99),a  sprite patterns at $3800
			0x21, 0x40, 0x40,       // ld hl,VRAM address $0000
			0x01, 0x99, 0x02,       // ld bc,$0299
			0xed, 0xb3,             // otir
			0x21, 0x42, 0x40,       // ld hl,tile bytes
			0x01, 0x98, 0x04,       // ld bc,$0498
			0xed, 0xb3,             // otir
			0x3a, 0x50, 0x40,       // ld a,($4050)
			0x32, 0x00, 0xc0,       // ld ($C000),a
			0x18, 0xfe,             // jr $
		};
		System.arraycopy(code, 0, rom, 0x10, code.length);
		// The first otir sends $00 and $40 to port $99, setting up a write to VRAM $0000. The
		// second sends $11-$44 from $4042 to port $98.
		System.arraycopy(new int[] {0x00, 0x40, 0x11, 0x22, 0x33, 0x44}, 0, rom, 0x40, 6);
		// Loaded into A and stored at $C000.
		rom[0x50] = 0x99;

		frame = new Frame();
		DisplayWindow display = new DisplayWindow();
		frame.add(display);
		frame.pack();
		MSX system = new MSX(false, new MSXDisplayWindow(display), new MSXSoundOutput(44100, 100));
		system.setBIOS(biosFile.getAbsolutePath());
		MSXCartridge cartridge = new MSXCartridge(rom);
		system.insertCartridge(cartridge);
		Emulicious.system = system;
		MemoryTracer.create(system, cartridge);
		MemoryTracer.setEnabled(true);
		// One frame is enough to reach jr $.
		Emulicious.system.execute(system.getCyclesPerFrame());

		// The first tile byte landed at VRAM $0000.
		assertEquals(0x11, system.getVRAM()[0]);
		for (int offset = 0x42; offset < 0x46; offset++) assertTrue(MemoryTracer.isTileData(offset));
		assertFalse(MemoryTracer.isTileData(0x46));
		// the write to VDP register 2 is traced to the control byte that the instruction at $4015 loaded
		long vdpSource = MSXMemoryTracer.getVDPsource(2);
		assertTrue(MemoryTracer.isRomSource(vdpSource));
		// $16 is the immediate $82 of the ld a at offset $15; addresses are ROM offsets from
		// $4000.
		assertEquals(0x16, MemoryTracer.getSourceAddress(vdpSource));
		// RAM $C000 (segment 0) holds the byte that the instruction at $4039 loaded from ROM $4050
		long source = MemoryTracer.getRAMsource(0);
		assertTrue(MemoryTracer.isRomInstruction(source));
		// ld a,($4050) is at offset $39, after 41 bytes of code starting at $10.
		assertEquals(0x39, MemoryTracer.getInstructionAddress(source));
		assertEquals(0x50, MemoryTracer.getSourceAddress(source));
	}
}
