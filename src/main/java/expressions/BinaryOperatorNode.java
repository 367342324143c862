package expressions;

/**
 * A binary operator applied to a left and a right operand.
 */
class BinaryOperatorNode extends ASTNode
{
	private final BinaryOperator operator;

	private final ASTNode[] children;

	/**
	 * Creates a new binary operator node.
	 * @param operator the operator's text.
	 * @param left the left operand.
	 * @param right the right operand.
	 * @throws IllegalArgumentException if the operator is unknown.
	 */
	BinaryOperatorNode(String operator, ASTNode left, ASTNode right)
	{
		this.operator = BinaryOperator.from(operator);
		// Index 0 is the left operand and index 1 the right; toString depends on this order.
		this.children = new ASTNode[] {left, right};
	}

	BinaryOperator getOperator()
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
		return operand(children[0]) + " " + operator + " " + operand(children[1]);
	}

	/**
	 * Binary operands are put in parentheses, so the text keeps the tree's
	 * grouping whatever the precedences.
	 */
	private static String operand(ASTNode node)
	{
		// Unary nodes put their own compound operand in parentheses, so only binary operands need
		// them here.
		if (node instanceof BinaryOperatorNode)
			return "(" + node + ")";
		return node.toString();
	}
}
