/*
 * Plays one Z80 program through two cartridges and expects the same results from both. The first
 * is an SMSCartridge; the second is a StdioSMSCartridge whose other end is a separate java process
 * running stubs/SMSCartridgeServer.java on the same ROM file. run() wires the cartridge into a
 * minimal Z80 memory map and reports four RAM bytes plus the address 0x8000 maps to. The test also
 * compares the ROM that the process reports.
 */
package platform;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import components.cartridge.SMSCartridge;
import components.cpu.MemoryMap;
import components.cpu.PortMap;
import components.cpu.Z80;

class StdioSMSCartridgeTest {
	@TempDir
	Path dir;

	/** Switches the banks of slots 2 and 1, writes and reads the cartridge RAM, keeping what it reads at 0xC000-0xC003 */
	private static final int[] PROGRAM = {
		0xf3, 0x31, 0xf0, 0xdf,
		0x3e, 0x03, 0x32, 0xff, 0xff, 0x3a, 0x00, 0x80, 0x32, 0x00, 0xc0,
		0x3e, 0x02, 0x32, 0xfe, 0xff, 0x3a, 0x00, 0x40, 0x32, 0x01, 0xc0,
		0x3e, 0x08, 0x32, 0xfc, 0xff, 0x3e, 0x5a, 0x32, 0x00, 0x80, 0x3a, 0x00, 0x80, 0x32, 0x02, 0xc0,
		0xaf, 0x32, 0xfc, 0xff, 0x3a, 0x00, 0x80, 0x32, 0x03, 0xc0,
		0x18, 0xfe,
	};

	private static int[] run(final SMSCartridge cartridge) {
		final int[] ram = new int[0x2000];
		cartridge.reset();
		Z80 z80 = new Z80(new MemoryMap() {
			@Override
			public int getMemoryLength() {
				return 0x10000;
			}

			@Override
			public int readByte(int address, int cycle) {
				// The 8 KB RAM array is mirrored over 0xC000-0xFFFF, so for example 0xFFFF &
				// 0x1fff lands on index 0x1FFF.
				return address < 0xc000 ? cartridge.readByte(address, cycle) : ram[address & 0x1fff];
			}

			@Override
			public void writeByte(int address, int value, int cycle) {
				// Writes at 0xFFF8 and above reach both the cartridge, as mapper writes, and RAM.
				if (address < 0xc000 || address >= 0xfff8) cartridge.processWrite(address, value, cycle);
				if (address >= 0xc000) ram[address & 0x1fff] = value;
			}
		}, new PortMap() {
			@Override
			public int readPort(int port, int cycle) {
				return 0xff;
			}

			@Override
			public void writePort(int port, int value, int cycle) {
			}
		});
		z80.reset();
		z80.execute(1000);
		return new int[] { ram[0], ram[1], ram[2], ram[3], cartridge.mapAddress(0x8000) };
	}

	/** The stubs/ cartridge server fed the same ROM plays it as SMSCartridge does */
	@Test
	void playsLikeSMSCartridge() throws Exception {
		byte[] data = new byte[0x10000];
		// Marks banks 1 to 3 with 0x11, 0x22 and 0x33 at their first byte, so a single read shows
		// which bank is mapped; bank 0 starts with the program instead.
		for (int bank = 1; bank < 4; bank++) data[bank * 0x4000] = (byte) (bank * 0x11);
		for (int i = 0; i < PROGRAM.length; i++) data[i] = (byte) PROGRAM[i];
		int[] rom = new int[data.length];
		for (int i = 0; i < data.length; i++) rom[i] = data[i] & 0xff;
		Path file = dir.resolve("game.sms");
		Files.write(file, data);

		int[] expected = run(new SMSCartridge(rom.clone()));
		// Traced: 3 written to 0xFFFF puts bank 3 at 0x8000, which reads 0x33. 2 written to 0xFFFE
		// puts bank 2 at 0x4000, which reads 0x22. 0x08 written to 0xFFFC turns on cartridge RAM,
		// so 0x5a is written and read back. 0 written to 0xFFFC shows bank 3 again (0x33), and
		// 0x8000 maps to 3 * 0x4000 = 0xC000.
		assertArrayEquals(new int[] { 0x33, 0x22, 0x5a, 0x33, 0xc000 }, expected);

		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				Paths.get("stubs", "SMSCartridgeServer.java").toAbsolutePath().toString(), file.toString()).start();
		StdioSMSCartridge cartridge = new StdioSMSCartridge(process);
		try {
			assertArrayEquals(expected, run(cartridge));
			assertArrayEquals(rom, cartridge.getRom());
		} finally {
			cartridge.shutdown();
		}
	}
}
