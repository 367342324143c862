package expressions;

/**
 * A number or an identifier in the abstract syntax tree.
 */
class Leaf extends ASTNode
{
	/**
	 * Shared by all leaves; since it has no elements, nothing can be changed through getChildren.
	 */
	private static final ASTNode[] NO_CHILDREN = new ASTNode[0];

	private final Token token;

	/**
	 * Creates a new leaf for the given number or identifier token.
	 * @param token the token.
	 */
	Leaf(Token token)
	{
		this.token = token;
	}

	Token getToken()
	{
		return token;
	}

	@Override
	ASTNode[] getChildren()
	{
		return NO_CHILDREN;
	}

	@Override
	public String toString()
	{
		return token.getToken();
	}
}
