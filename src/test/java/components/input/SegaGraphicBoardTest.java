/*
 * Drives the graphic board's pins directly and reads its data port. With TH high the port reads
 * 0x70, and with TH low each change of TR moves to the next nibble, which shows in the low four
 * bits.
 */
package components.input;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SegaGraphicBoardTest {
	/** TH high selects the first nibble, each TR change with TH low the next one */
	@Test
	void nibbleHandshake() {
		PointerInputProvider pen = new PointerInputProvider() {
			public int getX() { return 0x9c; }
			public int getY() { return 0x5a; }
			public boolean isOnScreen() { return true; }
			public void frameFinished() { }
		};
		SegaGraphicBoard board = new SegaGraphicBoard(1, MDJoypad6Test.pressed(16), pen);
		board.setPins(true, true, 0);
		assertEquals(0x70, board.readData(0));
		board.setPins(true, false, 0);
		assertEquals(0x70, board.readData(0));
		int[] nibbles = { 0xb, 0xd, 0x9, 0xc, 0x5, 0xa };
		for (int i = 0; i < nibbles.length; i++) {
			// The first argument is TR and alternates false, true, false and so on. Nibbles 3 to 6
			// are the pen's x 0x9c and y 0x5a, high nibble first.
			board.setPins((i & 1) != 0, false, 0);
			assertEquals(0x70 | nibbles[i], board.readData(0), "nibble " + (i + 1));
		}
		board.setPins(true, true, 0);
		assertEquals(0x70, board.readData(0));
	}
}
