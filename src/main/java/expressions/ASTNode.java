package expressions;

/**
 * A node in the abstract syntax tree of an expression.
 */
abstract class ASTNode
{
	/**
	 * Returns the child nodes of this node. The array is the node's own, so
	 * setting an element replaces that child.
	 * @return the child nodes.
	 */
	abstract ASTNode[] getChildren();

	/**
	 * Returns the text of the expression this node represents, in a form the
	 * parser reads back to the same tree.
	 */
	@Override
	public abstract String toString();
}
