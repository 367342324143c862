/*
 * Checked exception whose message names the variable that could not be resolved.
 */
package expressions;

public class UnknownVariableException extends Exception {

	public UnknownVariableException(String variableName) {
		super("Unknown variable encountered: " + variableName);
	}

}
