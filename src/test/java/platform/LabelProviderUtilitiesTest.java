/*
 * Checks label listing and lookup against a fixed provider that mixes named and anonymous labels.
 */
package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The label lists that Go To completes from and looks up (memory editor and debugger).
 */
class LabelProviderUtilitiesTest {
	/**
	 * Labels exist at addresses 1 to 4 only; every other address has none.
	 */
	private static final LabelProvider LABELS = new LabelProvider() {
		@Override
		public boolean hasLabel(int address) {
			return getLabels(address) != null;
		}

		@Override
		public List<String> getLabels(int address) {
			switch (address) {
			case 1: return Arrays.asList("-", "Main\nthe entry point");
			case 2: return Arrays.asList("++", ":+", "@@");
			case 3: return Arrays.asList("", "Loop");
			case 4: return Arrays.asList("Main");
			default: return null;
			}
		}
	};

	@Test
	void goToOffersOnlyNamedLabelsByTheirFirstLine() {
		// The anonymous names and the empty one are dropped, the text after a newline is cut off,
		// and the second Main at address 4 is kept.
		assertEquals(Arrays.asList("Main", "Loop", "Main"), LabelProviderUtilities.getAllLabels(LABELS, 5, AnonymousLabelRejector.getInstance()));
	}

	@Test
	void aLabelGoesToTheLowestAddressCarryingIt() {
		// Main sits at addresses 1 and 4, so 1 is expected.
		assertEquals(1, LabelProviderUtilities.getLabelAddress(LABELS, 5, "Main"));
		assertEquals(3, LabelProviderUtilities.getLabelAddress(LABELS, 5, "Loop"));
		assertEquals(-1, LabelProviderUtilities.getLabelAddress(LABELS, 5, "Missing"));
	}
}
