package variables;

/**
 * The system variables the debugger shows, in named groups (scopes).
 */
public interface Variables {
	public String[] getScopes();

	/**
	 * scopeIndex is an index into the array getScopes returns.
	 */
	public Variable[] getVariables(int scopeIndex);
}
