package variables;

/**
 * A named variable without children; subclasses give the value.
 */
public abstract class AbstractVariable implements Variable {
	private final String name;

	protected AbstractVariable(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Variable[] getVariables() {
		// Null, not an empty array, means no children; callers must check for it.
		return null;
	}
}
