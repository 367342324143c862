package jinput;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start of the program without a gamepad: JInput's Linux library is unpacked, and where it
 * cannot be loaded (no device, or an arm64 machine, for which JInput ships none) there are no
 * controllers and the program runs on.
 */
class JInputHandlerTest {

	@Test
	@EnabledOnOs(OS.LINUX)
	void unpacksTheLinuxLibraryAndFindsNoGamepad(@TempDir File dir) throws Exception {
		JInputHandler.extractJInputLibraries(dir);
		// Only the 64-bit Linux library is unpacked.
		assertArrayEquals(new String[] {"libjinput-linux64.so"}, dir.list());
		// JInput looks for its native library under this property, so it must name the unpack
		// directory.
		assertEquals(dir.getAbsolutePath(), System.getProperty("net.java.games.input.librarypath"));

		// Without a controller, polling and input queries answer false rather than throwing.
		assertEquals(0, JInputHandler.getControllerNames().length);
		assertFalse(JInputHandler.poll(0));
		assertFalse(JInputHandler.isInputActive(0, 0));
	}
}
