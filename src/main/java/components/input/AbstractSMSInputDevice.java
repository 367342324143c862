package components.input;

/**
 * Base of the controller port devices. It keeps the level of the TH pin and calls
 * handleRisingEdgeTH when it goes from low to high.
 */
public abstract class AbstractSMSInputDevice implements SMSInputDevice {
	/**
	 * Starts high, so TH only counts as rising after it has been driven low at least once.
	 */
	private boolean th = true;

	protected AbstractSMSInputDevice() {
	}

	@Override
	public void setPins(boolean tr, boolean th, int cycle) {
		boolean risingEdge = !this.th && th;
		this.th = th;
		if (risingEdge) {
			handleRisingEdgeTH(cycle);
		}
	}

	protected void handleRisingEdgeTH(int cycle) {
	}

	@Override
	public void frameFinished() {
	}

	@Override
	public void update(int cycles) {
	}
}
