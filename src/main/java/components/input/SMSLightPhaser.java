package components.input;

import components.video.SMS2VDP;

/**
 * The Light Phaser. Its trigger is Button 1 of its port (slot 12 for port 0, 18 for port 1) and
 * pulls TL low. Its sensor pulls TH low while the beam passes the spot it points at: the display
 * window tells the VDP in which cycles of a line that is (SMS2VDP.setTH0cycles/setTH1cycles, which
 * also latch the H counter) and the phaser asks the VDP when it is read.
 */
public class SMSLightPhaser extends AbstractSMSInputDevice {
	private final int port;
	private final ButtonInputProvider buttonInputProvider;
	private final PointerInputProvider pointerInputProvider;
	private SMS2VDP vdp;

	public SMSLightPhaser(final int port, final ButtonInputProvider buttonInputProvider, final PointerInputProvider pointerInputProvider) {
		// Masked to 0 or 1. The trigger slot and the choice of VDP pin below rely on this.
		this.port = port & 1;
		this.buttonInputProvider = buttonInputProvider;
		this.pointerInputProvider = pointerInputProvider;
	}

	public PointerInputProvider getPointerInputProvider() {
		return pointerInputProvider;
	}

	public void setVDP(final SMS2VDP vdp) {
		this.vdp = vdp;
	}

	@Override
	public int readData(final int cycle) {
		int value = 0x7f;
		// Button 1's slot: 12 for port 0, 18 for port 1.
		if (buttonInputProvider.isButtonDown(12 + port * 6)) value &= ~0x10;
		// Without a VDP, TH always reads high, as if the beam never reaches the sensor.
		if (vdp != null && (port == 0 ? vdp.isTH0low(cycle) : vdp.isTH1low(cycle))) value &= ~0x40;
		return value;
	}
}
