package assembler.parsers;

/**
 * Evaluates an expression of the assembler dialect to its value.
 */
public interface ExpressionEvaluator {
	/**
	 * Throws UnknownIdentifierException rather than giving a value when an identifier is not
	 * known.
	 */
	int evaluate(CharSequence expression) throws UnknownIdentifierException;
}
