package platform.debugger;

import expressions.ParseException;
import expressions.UnknownVariableException;

/**
 * Turns the address text of a breakpoint (a number or an expression over labels) into an address.
 */
interface ExpressionEvaluator {
	/**
	 * Throws, rather than returning a default, for unknown labels or malformed text.
	 */
	int evaluate(CharSequence s) throws UnknownVariableException, ParseException;
}
