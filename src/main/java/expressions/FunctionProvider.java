package expressions;

/**
 * Provides the functions an expression may call, such as name(arg1 arg2).
 */
public interface FunctionProvider
{
	/**
	 * Calls the function with the given name.
	 * @param name the function's name.
	 * @param args the values of the arguments.
	 * @return the result of the call.
	 */
	int call(String name, int[] args);

	/**
	 * @return <code>true</code> if the function returns the same result for
	 * the same arguments, so a call with constant arguments may be replaced by
	 * its result.
	 */
	boolean isConstant(String name);

	/**
	 * @return <code>true</code> if the function's result is a truth value.
	 */
	boolean isBoolean(String name);
}
