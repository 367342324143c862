package testing;

/**
 * Evaluates the assertions of a test case against the state of the emulation.
 */
public interface AssertionChecker {
	public boolean checkAssertion(String expression) throws Exception;
}
