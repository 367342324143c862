package variables;

/**
 * A named entry that exposes its value as text and its child entries.
 */
public interface Variable {
    public String getName();

    public String getValue();

    public Variable[] getVariables();
}
