/*
 * Extends the TMS9918A video model with register 0 control bits, 224- and 240-line screen heights,
 * name-table address masking and beam counters read through a port. Each timed call first runs
 * update with the pending cycles, takes the position in the line as 228 minus timer, and only then
 * adds the cycles to timer. Horizontal counter latches are stored as line-cycle positions and TH
 * low windows as cycle ranges, and renderLine clears both at every line.
 */
package components.video;

import java.util.BitSet;

/**
 * SMS VDP implementation.
 */

public class SMS2VDP extends TMS9918A {

	/**
	 * One bit per line cycle (0..227); a set bit marks a cycle at which the horizontal counter
	 * latches during the current line.
	 */
	private final BitSet updateHcounterCycle = new BitSet(228);

	/**
	 * TH0 reads low while the cycle is in [falling, rising); resetTHlines sets 228/0, an empty
	 * window, until setTH0cycles widens it.
	 */
	private int th0fallingCycle;
	private int th0risingCycle;

	private int th1fallingCycle;
	private int th1risingCycle;

	private int hCounter;

	public SMS2VDP(int vdpId, boolean PAL) {
		super(vdpId, new int[0x4000], new int[0x20], PAL);
	}

	public boolean isVertScrollInhibited() {
		return (regs[0] & 0x80) != 0;
	}
	public boolean isHorizScrollInhibited() {
		return (regs[0] & 0x40) != 0;
	}
	public boolean isLeftColumnBlank() {
		return (regs[0] & 0x20) != 0;
	}
	private int getHCounter() {
		return hCounter;
	}
	private int getVCounter(int tCycles) {
		update(tCycles);
		timer += tCycles;
		// Lines past the visible height plus bottom border plus 3 are pulled back by scanlines
		// minus 256, so the 8-bit counter jumps back; with 262 scanlines each such line reads 6
		// lower.
		int line = getLine() >= getScreenHeight() + getLinesBottomBorder() + 3 ? getLine() - (getScanlines() - 256) : getLine();
		return line & 0xFF;
	}
	public int readCounter(int port, int tCycles) {
		int result = 0xFF;
		switch (port & 1) {
		case 0:
			result = getVCounter(tCycles);
			break;
		case 1:
			update(tCycles);
			int cycle = 228 - timer;
			// Bits are visited in rising order and stop at the current cycle, so hCounter ends on
			// the latest latch already passed and later latches stay pending.
			for (int nextSetBit = updateHcounterCycle.nextSetBit(0); nextSetBit >= 0 && cycle >= nextSetBit; nextSetBit = updateHcounterCycle.nextSetBit(nextSetBit + 1)) {
				hCounter = calcHcounter(nextSetBit);
			}
			timer += tCycles;
			// Shifting drops the low bit, so the port returns the top 8 bits of the 9-bit counter.
			result = getHCounter() >> 1;
			break;
		};
		return result;
	}

	// converts a line cycle (0..227) to the 9-bit horizontal counter value
	private static final int calcHcounter(int cycle) {
		// Example: cycle 100 gives 100*342/228 - 23 = 127, cycle 0 gives -23 & 0x1FF = 489, and
		// cycle 220 gives 330 + 147 = 477.
		if (cycle  > 212) {
			return (147 + cycle * 342 / 228) & 0x1FF;
		} else {
			return (cycle * 342 / 228 - 23) & 0x1FF;
		}
	}

	public void updateHcounter(int tCycles) {
		update(tCycles);
		updateHcounterAt(228 - timer);
		timer += tCycles;
	}
	
	public boolean isTH0low(int tCycles) {
		update(tCycles);
		boolean result = 228 - timer >= th0fallingCycle && 228 - timer < th0risingCycle;
		timer += tCycles;
		return result;
	}
	
	public boolean isTH1low(int tCycles) {
		update(tCycles);
		boolean result = 228 - timer >= th1fallingCycle && 228 - timer < th1risingCycle;
		timer += tCycles;
		return result;
	}

	public void setTH0cycles(int fromPixel, int toPixel) {
		// Latches the counter at the start pixel; the window below is only widened, so calls in
		// one line merge into one span.
		updateHcounterAtX(fromPixel);
		int fromCycle = pixelToCycles(fromPixel);
		if (fromCycle < th0fallingCycle)
			th0fallingCycle = fromCycle;
		int toCycle = pixelToCycles(toPixel);
		if (toCycle > th0risingCycle)
			th0risingCycle = toCycle;
	}

	public void setTH1cycles(int fromPixel, int toPixel) {
		updateHcounterAtX(fromPixel);
		int fromCycle = pixelToCycles(fromPixel);
		if (fromCycle < th1fallingCycle)
			th1fallingCycle = fromCycle;
		int toCycle = pixelToCycles(toPixel);
		if (toCycle > th1risingCycle)
			th1risingCycle = toCycle;
	}

	private void updateHcounterAtX(int pixel) {
		updateHcounterAt(pixelToCycles(pixel));
	}

	private void updateHcounterAt(int cycle) {
		updateHcounterCycle.set(cycle);
	}

	private void resetTHlines() {
		th0fallingCycle = th1fallingCycle = 228;
		th0risingCycle = th1risingCycle = 0;
		if (!updateHcounterCycle.isEmpty()) {
			// length() - 1 is the highest set bit, so the line's last latch survives in hCounter
			// after the clear.
			hCounter = calcHcounter(updateHcounterCycle.length() - 1);
		}
		updateHcounterCycle.clear();
	}

	@Override
	protected void renderLine() {
		resetTHlines();
		super.renderLine();
	}
	
	@Override
	protected boolean isLineInterruptEnabled() {
		return (regs[0] & 0x10) != 0;
	}

	public boolean isSpriteShiftEnabled() {
		return (regs[0] & 0x08) != 0;
	}

	@Override
	public int getHorizontalScroll() {
		if (getLine() < 16 && isHorizScrollInhibited()) {
			return 0;
		}
		return super.getHorizontalScroll();
	}

	@Override
	public int getVerticalScroll() {
		return super.getVerticalScroll();
	}

	@Override
	public void setSpriteCollisionX(int x) {
		// With the left column blanked, collisions at x below 8 are dropped.
		if (x < 8 && (regs[0] & 0x20) != 0) {
			return;
		}
		super.setSpriteCollisionX(x);
	}

	public int getBackDropColor(int currentVisibleLine) {
		return super.getBackDropColor(currentVisibleLine, 0);
	}

	@Override
	public int getColorTableMask() {
		return 0x3FFF;
	}
	
	@Override
	public int getPatternGeneratorTableMask() {
		return 0x3FFF;
	}

	@Override
	public int getScreenHeight() {
		int mode = getModeBits();
		switch (mode) {
		case 11:
			return 224;
		case 14:
			return 240;
		default:
			return super.getScreenHeight();
		}
	}

	@Override
	public int getScreenMapBaseAddress(int x) {
		// Tall modes keep only bits 0x3000 of the base and force 0x700; other modes with mode bit
		// 8 keep only 0x3800.
		if (getScreenHeight() > 192) {
			// extended height modes
			return (super.getScreenMapBaseAddress(x) & 0x3000) | 0x700;
		} else if ((getModeBits() & 8) != 0) {
			return super.getScreenMapBaseAddress(x) & 0x3800;
		} else {
			return super.getScreenMapBaseAddress(x);
		}
	}

	@Override
	public void reset() {
		hCounter = 0;
		updateHcounterCycle.clear();
		super.reset();
	}
}
