package components.video;

/**
 * Game Gear VDP: an SMS VDP with 32 CRAM entries of 12 bits (4 bits each of red, green and blue).
 * CRAM is written bytewise: a write to an even address is latched and the write to the odd address
 * stores both bytes. In SMS mode a CRAM write takes one SMS colour byte, stored as 12 bits. The
 * 160x144 window of the screen is cut out by the display.
 */
public class GGVDP extends SMS2VDP {
	/**
	 * In SMS mode each write sets a whole entry; otherwise an entry takes an even and an odd
	 * write.
	 */
	private boolean smsMode;
	/**
	 * Even-address byte held until the odd write completes the entry.
	 */
	private int cramLatch;

	public GGVDP() {
		super(SCANLINES_NTSC, false);
	}

	public void setSMSmode(boolean smsMode) {
		this.smsMode = smsMode;
	}

	public boolean isSMSmode() {
		return smsMode;
	}

	@Override
	protected void cramWrite(int address, int value) {
		int index;
		int color;
		if (smsMode) {
			// An SMS colour of 2 bits per component is stored with 4 bits per component.
			index = address & 0x1f;
			// The reported address is the entry's even byte.
			address = index << 1;
			// Each 2-bit component is scaled by 5 to 0, 5, 10 or 15: 0x3F gives 0xFFF and 0x01
			// gives 0x005.
			color = (value >> 4 & 3) * 5 << 8 | (value >> 2 & 3) * 5 << 4 | (value & 3) * 5;
		} else {
			// A write to an even address is latched, the write to the odd address stores both.
			index = (address >> 1) & 0x1f;
			color = (value & 0x0f) << 8 | cramLatch;
		}
		// CRAM_WRITE reports the byte written at its address 0-63.
		fireOutputAvailable(CRAM_WRITE, (value << 8) | (address & 0x3f));
		if (!smsMode && (address & 1) == 0) {
			cramLatch = value;
			return;
		}
		// Bit 5 flags a changed colour and bits 0-4 hold the index 0-31.
		int changed = cram[index] != color ? 0x20 : 0;
		cram[index] = color;
		fireOutputAvailable(CRAM_WRITTEN, changed | index);
	}

	@Override
	public int getColorRed(int index) {
		// Red is the low nibble and blue the top nibble of the 12 bits.
		return cram[index] & 0xf;
	}

	@Override
	public int getColorGreen(int index) {
		return (cram[index] >> 4) & 0xf;
	}

	@Override
	public int getColorBlue(int index) {
		return (cram[index] >> 8) & 0xf;
	}

	@Override
	public int getColorMaxIntensity() {
		return 15;
	}

	@Override
	public void reset() {
		// A half-written entry does not survive a reset.
		cramLatch = 0;
		super.reset();
	}

	@Override
	public State getState() {
		final State state = super.getState();
		return new State() {
			public State clone() {return new GGStateClone(this);}
			public int getTimer() {return state.getTimer();}
			public int getReg(int reg) {return state.getReg(reg);}
			public int[] getCram() {return state.getCram();}
			public int[] getVram() {return state.getVram();}
			public boolean isHiByteNext() {return state.isHiByteNext();}
			public int getLine() {return state.getLine();}
			public int getRegAddress() {return state.getRegAddress();}
			public int getRegStatus() {return state.getRegStatus();}
			public int getRegCode() {return state.getRegCode();}
			public int getBuffer() {return state.getBuffer();}
			public int getCounter() {return state.getCounter();}
			public boolean isLineInterruptPending() {return state.isLineInterruptPending();}
			// Read from the VDP when called, not saved; clone() copies it.
			public int getCramLatch() {return cramLatch;}
		};
	}

	@Override
	public void setState(State s) {
		super.setState(s);
		// Restores a pending even byte, so the next odd write completes it.
		cramLatch = s.getCramLatch();
	}

	private static class GGStateClone extends StateClone {
		private final int cramLatch;

		GGStateClone(State s) {
			super(s);
			cramLatch = s.getCramLatch();
		}

		@Override
		public State clone() {return new GGStateClone(this);}
		@Override
		public int getCramLatch() {return cramLatch;}
	}
}
