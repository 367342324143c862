package components.input;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import components.video.SMS2VDP;

class SMSLightPhaserTest {
	/**
	 * The display window reports the beam passing the aimed spot (pixels 100-120 of the line): the
	 * port 0 phaser pulls TH low inside that window, and the H counter read after it holds the
	 * value latched where the window starts.
	 */
	@Test
	void hitLatchesHCounter() {
		PointerInputProvider pointer = new PointerInputProvider() {
			public int getX() { return 100; }
			public int getY() { return 0; }
			public boolean isOnScreen() { return true; }
			public void frameFinished() { }
		};
		SMS2VDP vdp = new SMS2VDP(262, false);
		vdp.update(228);
		SMSLightPhaser phaser = new SMSLightPhaser(0, MDJoypad6Test.pressed(12), pointer);
		SMSLightPhaser other = new SMSLightPhaser(1, MDJoypad6Test.pressed(), pointer);
		phaser.setVDP(vdp);
		other.setVDP(vdp);

		vdp.setTH0cycles(100, 120);
		assertEquals(0x6f, phaser.readData(50));
		assertEquals(0, vdp.readCounter(1, 50));
		assertEquals(0x2f, phaser.readData(95));
		assertEquals(0x7f, other.readData(95));
		// cycle 89 (pixel 100) is H counter 110, read through the port as its upper 8 bits
		assertEquals(110 >> 1, vdp.readCounter(1, 100));
	}
}
