package components.input;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AbstractSMSInputDeviceTest {
	/** Only a low to high change of TH reports its cycle (the Master System latches the H counter on it). */
	@Test
	void risingEdgeOfTH() {
		final List<Integer> edges = new ArrayList<>();
		AbstractSMSInputDevice device = new AbstractSMSInputDevice() {
			@Override
			public int readData(int cycle) {
				return 0x7F;
			}

			@Override
			protected void handleRisingEdgeTH(int cycle) {
				edges.add(cycle);
			}
		};
		// The second argument is TH; the first call, setting it high, and the high-to-high call at
		// cycle 5 report nothing.
		device.setPins(false, true, 1);
		device.setPins(true, false, 2);
		device.setPins(false, false, 3);
		device.setPins(false, true, 4);
		device.setPins(true, true, 5);
		assertEquals(List.of(4), edges);
	}
}
