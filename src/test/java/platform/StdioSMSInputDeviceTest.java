package platform;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StdioSMSInputDeviceTest {
	@TempDir
	Path dir;

	/** The process behind port 1 gets TR as bit 1 and TH as bit 0 with the cycle, and answers reads in hex. */
	@Test
	void talksToProcess() throws Exception {
		Path log = dir.resolve("log.txt");
		Process process = new ProcessBuilder("sh", "-c",
				"read a; echo \"$a\" > '" + log + "'; printf K; read b; echo \"$b\" >> '" + log + "'; printf 5e").start();
		try {
			StdioSMSInputDevice device = new StdioSMSInputDevice(1, process);
			// The cycles of later calls are added to this base: 0x12345 + 2 = 0x12347 and 0x12345
			// + 3 = 0x12348.
			device.update(0x12345);
			device.setPins(true, false, 2);
			assertEquals(0x5E, device.readData(3));
			List<String> lines = Files.readAllLines(log);
			// TR set and TH clear give 2; the cycle is written as 8 hex digits.
			assertEquals(List.of("w1200012347", "r100012348"), lines);
		} finally {
			process.destroy();
		}
	}
}
