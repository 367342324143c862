package expressions;

import java.util.Deque;

/**
 * A call of a function that a FunctionProvider provides. Its arguments are
 * set once the closing parenthesis has been parsed; until then the call is
 * open and has no children.
 */
class CallNode extends ASTNode
{
	private final String name;

	private ASTNode[] children;

	/**
	 * Creates a new call node.
	 * @param nameLeaf the leaf holding the function's name.
	 */
	CallNode(ASTNode nameLeaf)
	{
		// The name node must be a Leaf; any other node throws ClassCastException.
		this.name = ((Leaf)nameLeaf).getToken().getToken();
	}

	/**
	 * Sets the arguments of the call, in order.
	 * @param children the arguments.
	 */
	void setChildren(Deque<ASTNode> children)
	{
		// Arguments keep the deque's order from head to tail. An empty deque gives an empty array,
		// which marks a closed call with no arguments rather than an open one.
		this.children = children.toArray(new ASTNode[children.size()]);
	}

	String getName()
	{
		return name;
	}

	/**
	 * @return the arguments, or <code>null</code> while the call is open.
	 */
	@Override
	ASTNode[] getChildren()
	{
		return children;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(name).append('(');
		// An open call, whose children are null, prints as "name()".
		for (int i = 0; children != null && i < children.length; i++)
		{
			if (i > 0)
				sb.append(' ');
			// Arguments are separated only by spaces, so a binary argument is put in parentheses,
			// as in "f((a + b) c)".
			if (children[i] instanceof BinaryOperatorNode)
				sb.append('(').append(children[i]).append(')');
			else
				sb.append(children[i]);
		}
		return sb.append(')').toString();
	}
}
