package variables;

import java.util.Map;

/**
 * Variables held in groups; the iteration order of the map gives the order of the scopes.
 */
public abstract class AbstractVariables implements Variables {
	private final String[] scopes;
	private final Variable[][] variables;

	protected AbstractVariables(Map<String, Variable[]> groups) {
		// keySet and values of one unchanged map iterate alike, so scopes[i] names variables[i].
		scopes = groups.keySet().toArray(new String[groups.size()]);
		variables = groups.values().toArray(new Variable[groups.size()][]);
	}

	@Override
	public String[] getScopes() {
		// A copy, so callers cannot rename scopes.
		return scopes.clone();
	}

	@Override
	public Variable[] getVariables(int scopeIndex) {
		return variables[scopeIndex];
	}

	protected static String toEnabledString(boolean enabled) {
		return enabled ? "Enabled" : "Disabled";
	}
}
