/*
 * Recreates breakpoints from a saved attribute map. An address label that cannot be evaluated
 * yields an InvalidBreakpoint that keeps the other attributes, and recreate returns it unchanged
 * until an evaluator can resolve the label. A watchpoint entry yields a Watchpoint carrying its
 * end and its read/write flags.
 */
package platform.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import expressions.UnknownVariableException;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class BreakpointTest {

	private static HashMap<String, String> attributes(String type, String address) {
		HashMap<String, String> attributes = new HashMap<>();
		attributes.put("type", type);
		attributes.put("address", address);
		attributes.put("end", address);
		attributes.put("enabled", "false");
		attributes.put("suspend", "true");
		attributes.put("read", "false");
		attributes.put("write", "true");
		attributes.put("condition", "a==1");
		attributes.put("message", "hit");
		return attributes;
	}

	@Test
	void savedBreakpointOnAnUnknownLabelIsKeptUntilTheLabelResolves() {
		ExpressionEvaluator noLabels = s -> {
			throw new UnknownVariableException(s.toString());
		};
		// Resolves only main, to 0x150; anything else is parsed as hex, so C000 gives 0xC000.
		ExpressionEvaluator labels = s -> "main".contentEquals(s) ? 0x150 : Integer.parseInt(s.toString(), 16);

		Breakpoint invalid = Breakpoint.create(attributes("instruction", "main"), noLabels);
		assertInstanceOf(InvalidBreakpoint.class, invalid);
		assertFalse(invalid.isEnabled());
		assertEquals("a==1", invalid.getCondition());
		// With the label still unknown, recreate hands back the very same instance.
		assertSame(invalid, ((InvalidBreakpoint) invalid).recreate(noLabels));

		Breakpoint breakpoint = ((InvalidBreakpoint) invalid).recreate(labels);
		// Exact class check: the recreated entry is a plain Breakpoint, not a subclass.
		assertEquals(Breakpoint.class, breakpoint.getClass());
		assertEquals(0x150, breakpoint.getAddress());
		assertEquals("hit", breakpoint.getMessage());

		Breakpoint watchpoint = Breakpoint.create(attributes("watchpoint", "C000"), labels);
		assertInstanceOf(Watchpoint.class, watchpoint);
		assertEquals(0xC000, watchpoint.getEnd());
		assertFalse(((Watchpoint) watchpoint).isRead());
		assertTrue(((Watchpoint) watchpoint).isWrite());
	}
}
