package expressions;

/**
 * A unary operator applied to one operand.
 */
class UnaryOperatorNode extends ASTNode
{
	private final UnaryOperator operator;

	private final ASTNode[] children;

	/**
	 * Creates a new unary operator node.
	 * @param operator the operator's text.
	 * @param child the operand.
	 * @throws IllegalArgumentException if the operator is unknown.
	 */
	UnaryOperatorNode(String operator, ASTNode child)
	{
		this.operator = UnaryOperator.from(operator);
		this.children = new ASTNode[] {child};
	}

	UnaryOperator getOperator()
	{
		return operator;
	}

	@Override
	ASTNode[] getChildren()
	{
		return children;
	}

	@Override
	public String toString()
	{
		// A leaf or a call follows the operator directly, as in "-x" or "-f(a)". Any other operand
		// is put in parentheses, as in "-(a + b)" or "-(-x)".
		if (children[0] instanceof Leaf || children[0] instanceof CallNode)
			return operator + children[0].toString();
		return operator + "(" + children[0] + ")";
	}
}
