/*
 * Checks that this cartridge maps the OS image first and the game after a write to 0x0000, and
 * that in action mode holding Start maps the OS back at the next read of 0x38. The start field
 * drives the button provider handed to the constructor.
 */
package components.cartridge;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import components.input.AbstractButtonInputProvider;
import components.input.SMSButtons;

class GGXTerminatorTest {
	@TempDir
	Path dir;

	private boolean start;

	/** The OS runs first and hands over to the game; in Action mode Start brings it back at the next interrupt */
	@Test
	void osThenGameThenFreeze() throws Exception {
		Path os = dir.resolve("os.gg");
		Path game = dir.resolve("game.gg");
		byte[] osData = new byte[0x2000];
		// The two images differ at 0x38, so one read there shows which is mapped.
		osData[0x38] = (byte) 0xc9;
		Files.write(os, osData);
		byte[] gameData = new byte[0x8000];
		gameData[0x38] = (byte) 0xfb;
		Files.write(game, gameData);
		GGXTerminator xt = new GGXTerminator(os.toString(), game.toString(), null, new AbstractButtonInputProvider() {
			public boolean isButtonDown(int button) { return start && button == SMSButtons.START; }
			public int[] getButtonMap(int row) { return null; }
			public void setButtonMap(int[][] map) { }
			public void setRequireWindowFocus(boolean requireWindowFocus) { }
		});
		assertEquals(0xc9, xt.readByte(0x38, 0));
		xt.processWrite(0x0000, 0, 0);
		assertEquals(0xfb, xt.readByte(0x38, 0));

		start = true;
		// Outside action mode, Start leaves the game mapped.
		assertEquals(0xfb, xt.readByte(0x38, 0), "Normal mode");
		start = false;
		xt.readByte(0x38, 0);
		xt.setActionMode(true);
		start = true;
		assertEquals(0xc9, xt.readByte(0x38, 0), "Action mode");
		xt.processWrite(0x0000, 0, 0);
		// After control returns to the game, a Start still held does not freeze it again.
		assertEquals(0xfb, xt.readByte(0x38, 0), "Start still held");
	}
}
