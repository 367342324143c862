/*
 * Checks that Expression, split by the debugger's tokenizer, evaluates arithmetic, bitwise,
 * memory-read and function terms against two fixed stub providers. It also checks that results are
 * formatted as $-prefixed hex or as true, and that ConcatenatedExpression fills in each braced
 * part of a message. Both providers hold no state and are shared by every test.
 */
package expressions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ExpressionTest {

	// The debugger's tokenizer (SystemDebugger)
	private static final Tokenizer TOKENIZER = new Tokenizer("(?:\\$|0x|0X)\\p{XDigit}+|\\d+|%[01][0_1]*|'(?:\\\\.|[^'])'",
			"<=|>=|==|!=|<<|>>|&&|\\|\\||@@|::|[+\\-*/#%=<>&\\|\\^~!@]",
			"(?:\\p{Alpha}|_|\\.|\\?|:)(?:\\w|\\.|\\?|@\\w)*", "[\\(\\)]");

	private static final Map<String, Integer> VARIABLES = Map.of("a", 10, "hl", 0xC000);

	private static final VariableProvider VARIABLE_PROVIDER = new VariableProvider() {
		@Override
		public int getValue(String name) throws UnknownVariableException {
			Integer value = VARIABLES.get(name);
			if (value == null) {
				throw new UnknownVariableException(name);
			}
			return value;
		}

		@Override
		public int readValue(int address) {
			// Java's & binds before ^, so this is (address & 0xFF) ^ 0x5A; for hl = $C000 the read
			// gives $00 ^ $5A = $5A, which the @hl assertions expect.
			return address & 0xFF ^ 0x5A;
		}

		@Override
		public int readLocation(String name, int location) {
			return 0;
		}

		@Override
		public int mapBank(int address, int buffer) {
			return 0;
		}

		@Override
		public boolean isConstant(String name) throws UnknownVariableException {
			// Calling getValue first makes an unknown name throw here as well; returning false
			// marks no variable as constant, so optimize leaves a in the message below.
			getValue(name);
			return false;
		}

		@Override
		public boolean isConstantRead(int location) {
			return false;
		}
	};

	private static final FunctionProvider FUNCTIONS = new FunctionProvider() {
		@Override
		public int call(String name, int[] args) {
			// Any name other than max doubles its first argument, so twice(6) is 12.
			return "max".equals(name) ? Math.max(args[0], args[1]) : args[0] * 2;
		}

		@Override
		public boolean isConstant(String name) {
			return true;
		}

		@Override
		public boolean isBoolean(String name) {
			return false;
		}
	};

	private static int eval(String text) throws Exception {
		return new Expression(text, TOKENIZER).getValue(VARIABLE_PROVIDER, FUNCTIONS);
	}

	@Test
	void evaluatesOperatorsVariablesAndFunctions() throws Exception {
		assertEquals(7, eval("1+2*3"));
		assertEquals(9, eval("(1+2)*3"));
		assertEquals(7, eval("a-2-1"));
		assertEquals(-6, eval("-a+4"));
		// 10<<2 is $28 and $10+%1 is $11, so both + and << bind before |.
		assertEquals(0x28 | 0x11, eval("a<<2|$10+%1"));
		// 80 is 10<<3, so 2+1 is added before the shift.
		assertEquals(80, eval("a<<2+1"));
		assertEquals(0xC0, eval(">hl"));
		assertEquals(0x5A, eval("@hl"));
		assertEquals(-0x5A, eval("-@hl"));
		assertEquals(6, eval("1+4~3"));
		// Bit 31 alone shifted right by 31 gives 1 rather than -1, so the shift does not extend
		// the sign.
		assertEquals(1, eval("%10000000000000000000000000000000>>31"));
		// A space separates the arguments: max(10, 12) + 1 is 13.
		assertEquals(13, eval("max(a twice(6))+1"));
		assertEquals("true", new Expression("a>5 && !0", TOKENIZER).getValueString(VARIABLE_PROVIDER, FUNCTIONS));
		assertEquals("$14", new Expression("a*2", TOKENIZER).getValueString(VARIABLE_PROVIDER, FUNCTIONS));

		Expression unknown = new Expression("a+b", TOKENIZER);
		assertThrows(UnknownVariableException.class, () -> unknown.getValue(VARIABLE_PROVIDER, FUNCTIONS));
		// getValueString does not throw on the unknown b; its text names it instead.
		assertTrue(unknown.getValueString(VARIABLE_PROVIDER, FUNCTIONS).contains("b"));
		assertThrows(ParseException.class, () -> new Expression("(1+2", TOKENIZER));
	}

	@Test
	void concatenatedExpressionFormatsEachPart() throws Exception {
		Expression message = new ConcatenatedExpression("A={a} twice={twice(a)} {a>5}", TOKENIZER)
				.optimize(VARIABLE_PROVIDER, FUNCTIONS);
		assertEquals("A=$A twice=$14 true", message.getValueString(VARIABLE_PROVIDER, FUNCTIONS));
		assertEquals(Set.of("a"), message.getVariableNames());
		// Without braces the whole text is one expression, and 10+5 prints as $F.
		assertEquals("$F", new ConcatenatedExpression("a+5", TOKENIZER).getValueString(VARIABLE_PROVIDER, FUNCTIONS));
	}
}
