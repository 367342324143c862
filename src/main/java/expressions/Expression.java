package expressions;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

/**
 * Represents an abstract syntax tree of an expression.
 */
public class Expression
{
	/**
	 * Represents an operator token that is used in unary position.
	 */
	private static class UnaryOperatorToken extends Token
	{
		/**
		 * Creates a new unary operator token.
		 * @param token the operator token.
		 */
		public UnaryOperatorToken(Token token)
		{
			// The token is re-created with the same text, and the subclass itself marks it as
			// unary. createNode and getPrecedence check for this type before looking at the text.
			super(1, token.getToken());
		}
	}

	/**
	 * The value of the false keyword.
	 */
	private final static int FALSE = 0;

	/**
	 * The value of the true keyword.
	 */
	private final static int TRUE = -1;

	/**
	 * The root node in the abstract syntax tree.
	 */
	private final ASTNode root;

	/**
	 * Creates a new expression with the given input and the given tokenizer. The
	 * parser expects not mismatched parenthesis and no illegal tokens (according
	 * to the given tokenizer) in the input.
	 * @param input the expression string. Must not be null or empty.
	 * @param tokenizer the tokenizer to use for the lexical analysis. Must not
	 * be null.
	 * @throws IllegalArgumentException if the input is either null or empty or
	 * the tokenizer is null.
	 * @throws ParseException if the expression could not be parsed.
	 */
	public Expression(CharSequence input, Tokenizer tokenizer) throws ParseException
	{
		if (input == null || input.length() == 0)
			throw new IllegalArgumentException(
					"expression must not be null or empty");
		if (tokenizer == null)
			throw new IllegalArgumentException("tokenizer must not be null");
		try
		{
			this.root = parse(tokenizer.tokenize(input));
		}
		catch (ParseException e)
		{
			// The tokenizer's or parser's failure is rethrown together with the full input text
			// for context.
			throw new ParseException(e, input);
		}
		// A null root means parsing produced no tree or more than one tree. For example, "1 2"
		// leaves two operands with no operator.
		if (this.root == null)
			throw new ParseException("Syntax error in expression " + input);
	}

	/**
	 * Creates a new expression with the given root node.
	 * @param root the root node of the new expression. 
	 */
	protected Expression(ASTNode root)
	{
		this.root = root;
	}

	/**
	 * Wraps the expression in a read-expression.
	 * @return the new expression. 
	 */
	public Expression wrapInRead()
	{
		// The whole existing tree becomes the single operand of a unary "@" node, as if "@(" and
		// ")" surrounded the input.
		return new Expression(new UnaryOperatorNode("@", this.root));
	}

	/**
	 * Generates an abstract syntax tree from the given token array.
	 * @param tokens the tokens of the expression.
	 * @return the root node of the abstract syntax tree.
	 * @throws ParseException if the token array contains invalid tokens or
	 * has no legal order.
	 */
	private static ASTNode parse(Token[] tokens) throws ParseException
	{
		// Records for each opening parenthesis whether it starts a call
		Stack<Boolean> call = new Stack<Boolean>();
		// The operator stack for the shunting-yard algorithm
		Stack<Token> operator = new Stack<Token>();
		// The tree construction stack for the output of the shunting-yard
		// algorithm
		Stack<ASTNode> tree = new Stack<ASTNode>();
		// When expecting an operand (start of expression, after an operator or
		// after an opening parenthesis) a token that can be both a unary and a
		// binary operator is treated as unary operator.
		boolean expectingOperand = true;
		// When a parenthesis is opened, it is only handled as opening parenthesis
		// if the preceding token is not an identifier, else it is a function call.
		Token lastToken = null;
		Token currentToken;
		for (Token token : tokens)
		{
			currentToken = token;
			// A token that may be unary is reinterpreted only while an operand is expected. For
			// example, "-" at the start or after "(" or "*" becomes a UnaryOperatorToken. "@" and
			// "!" are never wrapped, because they cannot be binary, and createNode still builds
			// unary nodes for them.
			if (expectingOperand && isUnaryOperator(currentToken))
			{
				if (isBinaryOperator(currentToken))
					currentToken = new UnaryOperatorToken(currentToken);
			}
			if (currentToken.isNumber() || currentToken.isIdentifier())
			{
				tree.push(createNode(currentToken, tree));
				expectingOperand = false;
			}
			else if (currentToken.isOperator())
			{
				if (!(currentToken instanceof UnaryOperatorToken) &&
						!(expectingOperand && isUnaryOperator(currentToken)))
				{
					// This is the shunting-yard pop rule for binary operators. For
					// left-associative operators, pop operators of equal or higher precedence; for
					// the right-associative "@@", pop only strictly higher ones. Unary tokens in
					// operand position skip this loop and are pushed directly, so chained prefixes
					// such as "- - 1" stack up and are applied innermost first.
					while (!operator.isEmpty() && operator.peek().isOperator() &&
							((isLeftAssociative(currentToken) && getPrecedence(currentToken) <=
							getPrecedence(operator.peek())) ||
							(isRightAssociative(currentToken) &&
							getPrecedence(currentToken) <
							getPrecedence(operator.peek()))))
					{
						tree.push(createNode(operator.pop(), tree));
					}
				}
				operator.push(currentToken);
				expectingOperand = true;
			}
			else if (isOpeningParenthesis(currentToken))
			{
				// A parenthesis starts a call only when the token just before it was an identifier
				// and that identifier is still a Leaf on top of the tree stack. The leaf is then
				// replaced by a CallNode whose children are set when the matching ")" arrives.
				if (lastToken != null && lastToken.isIdentifier() && !tree.isEmpty() &&
						tree.peek() instanceof Leaf)
				{
					tree.push(new CallNode((ASTNode)tree.pop()));
					call.push(true);
				}
				else
					call.push(false);
				operator.push(currentToken);
				expectingOperand = true;
			}
			else if (isClosingParenthesis(currentToken))
			{
				while (!operator.isEmpty() &&
						!isOpeningParenthesis(operator.peek()))
					tree.push(createNode(operator.pop(), tree));
				// Running out of operators before finding "(" means there are more closing
				// parentheses than opening ones.
				if (operator.isEmpty())
					throw new ParseException("Mismatched parenthesis encountered.");
				operator.pop();
				// Every "(" pushes exactly one entry onto call, so this pop always pairs with the
				// parenthesis popped just above.
				if (call.pop())
				{
					Deque<ASTNode> children = new ArrayDeque<ASTNode>();
					// Everything above the open CallNode on the tree stack is an argument. Popping
					// returns the arguments last-first, and pushing each one onto the front of the
					// deque restores source order.
					while (!isOpenCall(tree))
						children.push(tree.pop());
					((CallNode)tree.peek()).setChildren(children);
				}
				expectingOperand = false;
			}
			lastToken = currentToken;
		}
		// Operators left over after the last token are reduced here. A parenthesis still on the
		// stack means a "(" was never closed.
		while (!operator.isEmpty())
		{
			if (isParenthesis(operator.peek()))
				throw new ParseException("Mismatched parenthesis encountered.");
			if (operator.peek().isOperator())
				tree.push(createNode(operator.pop(), tree));
		}
		if (tree.isEmpty())
			return null;
		ASTNode root = tree.pop();
		// More than one remaining subtree means operands were not joined by operators, and the
		// constructor reports this as a syntax error.
		if (!tree.isEmpty())
			return null;
		return root;
	}

	/**
	 * Returns the variable names used in this expression.
	 * @return a set containing all variables used in this expression.
	 */
	public Set<String> getVariableNames()
	{
		Set<String> variables = new HashSet<String>();
		collectVariableNames(this.root, variables);
		return variables;
	}

	/**
	 * Collects all variable names of the variables used in the expression
	 * that is represented by the given node starting from the root and adds
	 * it to the given set.
	 * @param node the node of the abstract syntax tree to retrieve the 
	 * variables from.
	 * @param variables the set to add the variable names to.
	 */
	private static void collectVariableNames(ASTNode node,
			Set<String> variables)
	{
		if (node == null)
			throw new IllegalArgumentException("node must not be null.");
		// Operators and calls contribute only through their children, and call names are not
		// collected as variables.
		if (!(node instanceof Leaf))
		{
			for (ASTNode child : node.getChildren())
				collectVariableNames(child, variables);
			return;
		}
		Token token = ((Leaf)node).getToken();
		if (token.isNumber())
			return;
		// The keywords true and false are leaves but not variables, so they are left out of the
		// set.
		if ("true".equals(token.getToken()) || "false".equals(token.getToken()))
			return;
		variables.add(token.getToken());
	}

	/**
	 * Returns the read-locations used in the expression with the given values.
	 * @param variableProvider the variable provider to retrieve the variable
	 * values from.
	 * @return a set containing all the read-locations used in this expression
	 * where each read-location is represented as an expression.
	 * @throws UnknownVariableException if the variable provider cannot provide
	 * the contents of a variable. 
	 */
	public Set<Expression> getReadLocations(VariableProvider variableProvider)
			throws UnknownVariableException
	{
		Set<Expression> locations = new HashSet<Expression>();
		collectReadLocations(this.root, variableProvider, locations);
		return locations;
	}

	/**
	 * Collects all read locations of the read-locations used in the expression
	 * that is represented by the given node and adds it to the given set.
	 * @param node the node of the abstract syntax tree to retrieve the
	 * read-locations from.
	 * @param variableProvider the variable provider to retrieve the variable
	 * values from.
	 * @param locations the set to add the read-locations to. 
	 * @throws UnknownVariableException if the variable provider cannot provide
	 * the contents of a variable. 
	 */
	private static void collectReadLocations(ASTNode node,
			VariableProvider variableProvider, Set<Expression> locations)
			throws UnknownVariableException
	{
		if (node == null)
			throw new IllegalArgumentException("node must not be null.");

		if (node instanceof Leaf)
			return;
		else if (node instanceof UnaryOperatorNode)
		{
			// The read's address subexpression is recorded as its own expression. Recursion still
			// continues into it, so nested reads such as @(@x) contribute both addresses.
			if (((UnaryOperatorNode)node).getOperator() == UnaryOperator.READ_BYTE)
				locations.add(new Expression(node.getChildren()[0]));
			for (ASTNode child : node.getChildren())
				collectReadLocations(child, variableProvider, locations);
		}
		else
		{
			for (ASTNode child : node.getChildren())
				collectReadLocations(child, variableProvider, locations);
		}
	}

	/**
	 * Returns a formatted textual representation of the result of evaluating
	 * this expression. If the result is a boolean then <code>true</code> or
	 * <code>false</code> will be returned, else a hexadecimal number will be
	 * returned. 
	 * @param variableProvider the variable provider to retrieve the variable
	 * values from.
	 * @param functionProvider the function provider to provide the result of
	 * runtime functions.
	 * @return the result of the expression.
	 */
	public String getValueString(VariableProvider variableProvider,
			FunctionProvider functionProvider)
	{
		try
		{
			int value = getValue(variableProvider, functionProvider);
			// Only the root node decides the format. For example, (a<b)+0 prints in hex even
			// though its value is -1 or 0.
			if (!isBoolean(functionProvider))
				return String.format("$%X", value);
			// Any nonzero value prints as "true", not only -1.
			return value == FALSE ? "false" : "true";
		}
		catch (Exception e)
		{
			// Evaluation failures, including unknown variables and division by zero, are returned
			// as the message text instead of being thrown.
			return e.getMessage();
		}
	}

	/**
	 * Calculates the value of this expression based on the given variable
	 * provider. Throws an exception if an unknown variable is used. The result
	 * is truncated to an int. Use <code>isBoolean</code> to check if
	 * the result is boolean (to check which of TRUE or FALSE has been returned).
	 * @param variableProvider the variable provider to retrieve the variable
	 * values from.
	 * @param functionProvider the function provider to provide the result of
	 * runtime functions.
	 * @return the result of the expression, truncated to an int.
	 * @throws UnknownVariableException if the variable provider cannot provide
	 * the contents of a variable. 
	 */
	public int getValue(VariableProvider variableProvider,
			FunctionProvider functionProvider) throws UnknownVariableException
	{
		// The evaluation runs in long, and only the final value is truncated. For example,
		// 0x100000001 becomes 1.
		return (int)getValue(this.root, variableProvider, functionProvider);
	}

	/**
	 * Checks is this expression is true or false.
	 * @param variableProvider the variable provider.
	 * @param functionProvider the function provider.
	 * @return <code>true</code> if the expression is true, else
	 * <code>false</code>.
	 * @throws UnknownVariableException if the variable provider cannot provide
	 * the contents of a variable. 
	 */
	public boolean isTrue(VariableProvider variableProvider,
			FunctionProvider functionProvider) throws UnknownVariableException
	{
		if (getValue(variableProvider, functionProvider) != 0)
			return true;
		return false;
	}

	/**
	 * Calculates the value of the expression that is represented by the given
	 * node based on the given variable provider. Throws an exception if an
	 * unknown variable is used.
	 * @param node the node of the abstract syntax tree to get the value for.
	 * @param variableProvider the variable provider to retrieve the variable
	 * values from.
	 * @param functionProvider the function provider to provide the result of
	 * runtime functions.
	 * @return the value of the expression that is represented by the given
	 * node.
	 * @throws UnknownVariableException if the variable provider cannot provide
	 * the contents of a variable. 
	 */
	private static long getValue(ASTNode node, VariableProvider variableProvider,
			FunctionProvider functionProvider) throws UnknownVariableException
	{
		if (node == null)
			throw new IllegalArgumentException("node must not be null.");

		if (node instanceof Leaf)
			return evaluate((Leaf)node, variableProvider);
		else if (node instanceof BinaryOperatorNode)
			return evaluate((BinaryOperatorNode)node, variableProvider,
					functionProvider);
		else if (node instanceof UnaryOperatorNode)
			return evaluate((UnaryOperatorNode)node, variableProvider,
					functionProvider);
		else if (node instanceof CallNode)
			return evaluate((CallNode)node, variableProvider,
					functionProvider);
		else
			throw new IllegalArgumentException("Unknown node type");
	}

	/**
	 * Evaluates the given leaf node based on the given variable provider.
	 * Throws an exception if an unknown variable is used. 
	 * @param node the node to evaluate.
	 * @param variableProvider the variable provider to retrieve the variable
	 * values from.
	 * @return the value of the given leaf node.
	 * @throws UnknownVariableException if the variable provider cannot provide
	 * the contents of a variable. 
	 */
	private static long evaluate(Leaf node, VariableProvider variableProvider)
			throws UnknownVariableException
	{
		Token token = node.getToken();
		if (token.isNumber())
			return token.getValue();
		if ("true".equals(token.getToken()))
			return TRUE;
		if ("false".equals(token.getToken()))
			return FALSE;
		return variableProvider.getValue(token.getToken());
	}

	/**
	 * Evaluates the given binary operator node based on the given variable
	 * and function provider. Throws an exception if an unknown variable is used. 
	 * @param node the node to evaluate.
	 * @param variableProvider the variable provider to retrieve the variable
	 * values from.
	 * @return the value of the given binary operator node.
	 * @throws UnknownVariableException if the variable provider cannot provide
	 * the contents of a variable. 
	 */
	private static long evaluate(BinaryOperatorNode node,
			VariableProvider variableProvider, FunctionProvider functionProvider)
			throws UnknownVariableException
	{
		Stack<ASTNode> delay = new Stack<ASTNode>();
		// Iterative post-order traversal of the binary operator nodes: a
		// binary node first descends into its left child, then into its right
		// child, and finally pops both operand values from the value stack and
		// pushes its result. Other nodes are evaluated directly.
		//
		//     +
		//    / \
		//   1   *
		//      / \
		//     3   5
		Stack<Long> value = new Stack<Long>();
		ASTNode last = null;
		delay.push(node);
		while (!delay.isEmpty())
		{
			ASTNode current = delay.peek();
			if (!(current instanceof BinaryOperatorNode))
			{
				value.push(getValue(current, variableProvider, functionProvider));
				last = current;
				delay.pop();
				continue;
			}
			BinaryOperator operator = ((BinaryOperatorNode)current).getOperator();
			if (operator == BinaryOperator.READ_LOCATION)
			{
				// READ_LOCATION does not descend into its children as operands. The left child's
				// text is passed as a name, and only the right child is evaluated and truncated to
				// int.
				value.push((long)variableProvider.readLocation(
						current.getChildren()[0].toString(),
						(int)getValue(current.getChildren()[1],
						variableProvider, functionProvider)));
				last = current;
				delay.pop();
				continue;
			}
			// The flag last is null exactly when the node on top has just been pushed, so its left
			// child is descended into first. When the left child finishes, last equals that child
			// and the right child is pushed. In any other state, both operand values are already
			// on the value stack.
			if (last == null && current instanceof BinaryOperatorNode)
				delay.push(current.getChildren()[0]);
			else if (current instanceof BinaryOperatorNode &&
					last == current.getChildren()[0])
			{
				delay.push(current.getChildren()[1]);
				last = null;
			}
			else
			{
				// The right operand was pushed last, so it is popped first. op1 is therefore the
				// right-hand value and op2 the left-hand value. For example, 7 - 2 gives op2 = 7
				// and op1 = 2.
				long op1 = value.pop();
				long op2 = value.pop();
				long result;
				switch (operator)
				{
				case LOGICAL_AND:
					// Both operands have already been fully evaluated, so the logical operators do
					// not short-circuit side effects. Any nonzero value counts as true. The result
					// is TRUE (-1) or FALSE (0).
					result = (op2 != 0) && (op1 != 0) ? TRUE : FALSE;
					break;
				case LOGICAL_OR:
					result = (op2 != 0) || (op1 != 0) ? TRUE : FALSE;
					break;
				case MULTIPLICATION:
					result = op2 * op1;
					break;
				case DIVISION:
					// A zero right operand raises ArithmeticException. The result follows Java's
					// truncating long division, for example -7 / 2 = -3.
					result = op2 / op1;
					break;
				case MODULUS1:
				case MODULUS2:
					result = op2 % op1;
					break;
				case ADDITION:
					result = op2 + op1;
					break;
				case SUBTRACTION:
					result = op2 - op1;
					break;
				case SHIFT_LEFT:
					// The shift count is cast to int, and Java uses only its low 6 bits for a long
					// shift. For example, a count of 65 shifts by 1.
					result = op2 << (int)op1;
					break;
				case SHIFT_RIGHT:
					result = op2 >> (int)op1;
					break;
				case LESS_THAN:
					result = op2 < op1 ? TRUE : FALSE;
					break;
				case GREATER_THAN:
					result = op2 > op1 ? TRUE : FALSE;
					break;
				case LESS_OR_EQUAL:
					result = op2 <= op1 ? TRUE : FALSE;
					break;
				case GREATER_OR_EQUAL:
					result = op2 >= op1 ? TRUE : FALSE;
					break;
				case EQUALS1:
				case EQUALS2:
					result = op2 == op1 ? TRUE : FALSE;
					break;
				case NOT_EQUALS:
					result = op2 != op1 ? TRUE : FALSE;
					break;
				case BINARY_AND:
					result = op2 & op1;
					break;
				case BINARY_XOR1:
				case BINARY_XOR2:
					result = op2 ^ op1;
					break;
				case BINARY_OR:
					result = op2 | op1;
					break;
				case MAP_BANK:
					// The right operand is passed first and the left operand second.
					result = variableProvider.mapBank((int)op1, (int)op2);
					break;
				default:
					throw new IllegalArgumentException(
							"Unknown operator: " + operator);
				}
				value.push(result);
				last = current;
				delay.pop();
			}
		}
		return value.pop();
	}

	/**
	 * Evaluates the given unary operator node based on the given variable
	 * and function provider. Throws an exception if an unknown variable is used. 
	 * @param node the node to evaluate.
	 * @param variableProvider the variable provider to retrieve the variable
	 * values from.
	 * @return the value of the given unary operator node.
	 * @throws UnknownVariableException if the variable provider cannot provide
	 * the contents of a variable. 
	 */
	private static long evaluate(UnaryOperatorNode node,
			VariableProvider variableProvider, FunctionProvider functionProvider)
			throws UnknownVariableException
	{
		UnaryOperator operator = node.getOperator();
		switch (operator)
		{
		case NUMBER_PREFIX:
		case PLUS:
			return getValue(node.getChildren()[0], variableProvider, functionProvider);
		case MINUS:
			return -getValue(node.getChildren()[0], variableProvider, functionProvider);
		case NOT:
			// NOT normalises its result to TRUE or FALSE instead of flipping bits. For example, !5
			// is 0 and !0 is -1.
			return getValue(node.getChildren()[0], variableProvider, functionProvider) == 0 ? TRUE : FALSE;
		case READ_BYTE:
			return variableProvider.readValue((int)getValue(node.getChildren()[0], variableProvider, functionProvider));
		case COMPLEMENT:
			return ~getValue(node.getChildren()[0], variableProvider, functionProvider);
		case LOW_BYTE:
			// This keeps the low 8 bits, for example 0x1234 gives 0x34.
			return getValue(node.getChildren()[0], variableProvider, functionProvider) & 0xff;
		case HIGH_BYTE:
			// This keeps bits 8 to 15, for example 0x1234 gives 0x12. The shift is arithmetic, so
			// a negative value still yields a masked byte.
			return (getValue(node.getChildren()[0], variableProvider, functionProvider) >> 8) & 0xff;
		default:
			throw new IllegalArgumentException("Unknown operator: " + operator);
		}
	}

	/**
	 * Evaluates the given call node based on the given variable and function
	 * provider. Throws an exception if an unknown variable is used. 
	 * @param node the node to evaluate.
	 * @param variableProvider the variable provider to retrieve the variable
	 * values from.
	 * @return the value of the given call node.
	 * @throws UnknownVariableException if the variable provider cannot provide
	 * the contents of a variable. 
	 */
	private static long evaluate(CallNode node,
			VariableProvider variableProvider, FunctionProvider functionProvider)
			throws UnknownVariableException
	{
		ASTNode[] args = node.getChildren();
		// Each argument is truncated to int before the call, exactly as getValue does for the top
		// level.
		int[] values = new int[args.length];
		for (int i = 0; i < values.length; i++)
			values[i] = (int)getValue(args[i], variableProvider, functionProvider);
		return functionProvider.call(node.getName(), values);
	}

	/**
	 * Checks if the result of this expression is boolean. This returns true if
	 * the result is either TRUE or FALSE as boolean value.
	 * @param functionProvider the function provider to use for calls.
	 * @return <code>true</code> if this node represents a boolean value,
	 * else <code>false</code>.
	 */
	private boolean isBoolean(FunctionProvider functionProvider)
	{
		if (root instanceof Leaf)
		{
			Token token = ((Leaf)root).getToken();
			if ("true".equals(token.getToken()) ||
					"false".equals(token.getToken()))
				return true;
			return false;
		}
		else if (root instanceof BinaryOperatorNode)
			return ((BinaryOperatorNode)root).getOperator().isBoolean();
		else if (root instanceof UnaryOperatorNode)
			return ((UnaryOperatorNode)root).getOperator() == UnaryOperator.NOT;
		else if (root instanceof CallNode)
			return functionProvider.isBoolean(((CallNode)root).getName());
		else
			throw new IllegalArgumentException("Unknown node type");
	}

	/**
	 * Checks if this expression results to a constant. This returns false if
	 * a variable is detected that has not been declared final / const or when
	 * reading a location that is not const.
	 * @param variableProvider the variable provider to retrieve the variable
	 * constants from.
	 * @return <code>true</code> if this expression results in a constant,
	 * <code>false</code> if there is a variable detected that has not been
	 * declared const.
	 * @throws UnknownVariableException if the variable provider cannot detect
	 * if a variable is declared to be a constant or not. 
	 */
	public boolean isConstant(VariableProvider variableProvider,
			FunctionProvider functionProvider)
			throws UnknownVariableException
	{
		return isConstant(this.root, variableProvider, functionProvider);
	}

	/**
	 * Checks if the given node in this expression results to a constant.
	 * This returns false if a variable is detected that has not been declared
	 * final / const or when reading a location that is not const.
	 * @param node the node of the abstract syntax tree to check against.
	 * @param variableProvider the variable provider to retrieve the variable
	 * constants from.
	 * @return <code>true</code> if this expression results in a constant,
	 * <code>false</code> if there is a variable detected that has not been
	 * declared const.
	 * @throws UnknownVariableException if the variable provider cannot detect
	 * if a variable is declared to be a constant or not. 
	 */
	private static boolean isConstant(ASTNode node,
			VariableProvider variableProvider,
			FunctionProvider functionProvider)
			throws UnknownVariableException
	{
		if (node == null)
			throw new IllegalArgumentException("node must not be null.");

		if (node instanceof Leaf)
		{
			Token token = ((Leaf)node).getToken();
			if (token.isNumber() || "true".equals(token.getToken()) ||
					"false".equals(token.getToken()))
				return true;
			return variableProvider.isConstant(token.getToken());
		}
		else if (node instanceof BinaryOperatorNode)
		{
			BinaryOperator operator =
				((BinaryOperatorNode)node).getOperator();
			if (operator != BinaryOperator.READ_LOCATION)
			{
				// The result is constant if a constant left operand alone
				// determines it, otherwise the right operand must be constant too.
				if (!isConstant(node.getChildren()[0], variableProvider, functionProvider))
					return false;
				if (operator == BinaryOperator.LOGICAL_OR)
				{
					if (getValue(node.getChildren()[0], variableProvider,	functionProvider) != 0)
						return true;
				}
				else if ((operator == BinaryOperator.SHIFT_LEFT ||
						operator == BinaryOperator.SHIFT_RIGHT ||
						"*/#%&".indexOf(operator.toString().charAt(0)) >= 0) &&
						(getValue(node.getChildren()[0], variableProvider,
						functionProvider) == 0))
					return true;
				return isConstant(node.getChildren()[1], variableProvider, functionProvider);
			}
			// READ_LOCATION never counts as constant, whatever its operands are.
			return false;
		}
		else if (node instanceof UnaryOperatorNode)
		{
			UnaryOperatorNode unaryOperatorNode = (UnaryOperatorNode)node;
			if (!isConstant(unaryOperatorNode.getChildren()[0], variableProvider, functionProvider))
				return false;
			// The address is evaluated only after its subtree has proven constant. A read is
			// constant only if the provider reports that address as a constant read.
			if (unaryOperatorNode.getOperator() == UnaryOperator.READ_BYTE &&
					!variableProvider.isConstantRead((int)getValue(
					unaryOperatorNode.getChildren()[0], variableProvider, functionProvider)))
				return false;
			return true;
		}
		else if (node instanceof CallNode)
		{
			for (ASTNode child : node.getChildren())
				if (!isConstant(child, variableProvider, functionProvider))
					return false;
			return functionProvider.isConstant(((CallNode)node).getName());
		}
		else
			throw new IllegalArgumentException("Unknown node type");
	}

	/**
	 * Tries to optimize the expression by replacing constant parts of the
	 * expression with their evaluated values.
	 * @param variableProvider the variable provider to retrieve the variable
	 * constants from.
	 * @return an expression that has the constant parts evaluated.
	 * @throws UnknownVariableException if the variable provider cannot provide
	 * any value for a variable. 
	 */
	public Expression optimize(VariableProvider variableProvider,
			FunctionProvider functionProvider)
			throws UnknownVariableException
	{
		return new Expression(optimize(this.root, variableProvider,
				functionProvider));
	}

	/**
	 * Optimizes the given node of the expression by replacing constant parts
	 * of the expression with their evaluated values.
	 * @param node the node of the abstract syntax tree to check against.
	 * @param variableProvider the variable provider to retrieve the variable
	 * values from.
	 * @return the optimized node.
	 * @throws UnknownVariableException if the variable provider cannot provide
	 * any value for a variable. 
	 */
	private static ASTNode optimize(ASTNode node,
			VariableProvider variableProvider, FunctionProvider functionProvider)
			throws UnknownVariableException
	{
		if (node == null)
			throw new IllegalArgumentException("node must not be null.");

		// A constant subtree, booleans included, collapses into a single leaf holding the decimal
		// text of its long value. For example, (2+3)*4 becomes the leaf "20", and a folded true
		// becomes "-1".
		if (isConstant(node, variableProvider, functionProvider))
			return new Leaf(new Token(
					0, Long.toString(
					getValue(node, variableProvider, functionProvider))));
		if (node instanceof Leaf)
			return node;
		else if (node instanceof BinaryOperatorNode)
		{
			// Non-constant nodes keep their shape, and only their children are replaced by
			// optimized versions.
			node.getChildren()[0] = optimize(node.getChildren()[0],
					variableProvider, functionProvider);
			node.getChildren()[1] = optimize(node.getChildren()[1],
					variableProvider, functionProvider);
		}
		else if (node instanceof UnaryOperatorNode)
			node.getChildren()[0] = optimize(node.getChildren()[0],
					variableProvider, functionProvider);
		else if (node instanceof CallNode)
			for (int i = 0; i < node.getChildren().length; i++)
				node.getChildren()[i] = optimize(node.getChildren()[i],
						variableProvider, functionProvider);
		else
			throw new IllegalArgumentException("Unknown node type");
		return node;
	}

	/**
	 * Checks if the given token is an opening parenthesis.
	 * @param token the token to check.
	 * @return <code>true</code> if the given token is an opening parenthesis,
	 * <code>false</code> otherwise.
	 */
	private static boolean isOpeningParenthesis(Token token)
	{
		return "(".equals(token.getToken());
	}

	/**
	 * Checks if the given token is an closing parenthesis.
	 * @param token the token to check.
	 * @return <code>true</code> if the given token is an closing parenthesis,
	 * <code>false</code> otherwise.
	 */
	private static boolean isClosingParenthesis(Token token)
	{
		return ")".equals(token.getToken());
	}

	/**
	 * Checks if the top of the stack represents an open call.
	 * @param tree the stack of abstract syntax trees.
	 * @return <code>true</code> if the top of the stack represents an open
	 * call, <code>false</code> otherwise.
	 */
	private static boolean isOpenCall(Stack<ASTNode> tree)
	{
		// A CallNode whose children are still null marks a call whose ")" has not been seen yet.
		// Once setChildren runs, it counts as an ordinary finished node.
		if (tree.isEmpty() || !(tree.peek() instanceof CallNode) ||
				((CallNode)tree.peek()).getChildren() != null)
			return false;
		return true;
	}

	/**
	 * Checks if the given token is either an opening or a closing
	 * parenthesis.
	 * @param token the token to check.
	 * @return <code>true</code> if the given token is either an opening or a
	 * closing parenthesis, <code>false</code> otherwise.
	 */
	private static boolean isParenthesis(Token token)
	{
		return isOpeningParenthesis(token) || isClosingParenthesis(token); 
	}

	/**
	 * Checks if the given token is a left associative.
	 * @param token the token to check.
	 * @return <code>true</code> if the given token is a left associative,
	 * <code>false</code> otherwise.
	 */
	private static boolean isLeftAssociative(Token token)
	{
		// "@@" is the only right-associative operator, so a @@ b @@ c groups as a @@ (b @@ c).
		return !"@@".equals(token.getToken());
	}

	/**
	 * Checks if the given token is a right associative.
	 * @param token the token to check.
	 * @return <code>true</code> if the given token is a right associative,
	 * <code>false</code> otherwise.
	 */
	private static boolean isRightAssociative(Token token)
	{
		return !isLeftAssociative(token);
	}

	/**
	 * Creates a new abstract tree node for the given token. Operands of
	 * operators are pulled from the stack.
	 * @param token the token to create the representing node for.
	 * @param stack the stack containing the already created child nodes.
	 * @return the new abstract tree node representing the given token.
	 * @throws ParseException if not enough child nodes are on the stack to
	 * create the operator node.
	 */
	private static ASTNode createNode(Token token, Stack<ASTNode> stack)
			throws ParseException
	{
		if (token.isNumber() || token.isIdentifier())
			return new Leaf(token);
		// Wrapped unary tokens must be checked before isBinaryOperator, because their text, such
		// as "-", would otherwise make a binary node.
		if (token instanceof UnaryOperatorToken)
		{
			try
			{
				return new UnaryOperatorNode(token.getToken(), stack.pop());
			}
			catch (EmptyStackException e)
			{
				throw new ParseException("The " + token +
						" operator needs 1 operand.");
			}
		}
		if (isBinaryOperator(token))
		{
			try
			{
				// The right operand is on top of the stack, so it is popped before the left one.
				ASTNode right = stack.pop(), left = stack.pop();
				return new BinaryOperatorNode(token.getToken(), left, right);
			}
			catch (EmptyStackException e)
			{
				throw new ParseException("The " + token +
						" operator needs 2 operands.");
			}
		}
		if (isUnaryOperator(token))
		{
			try
			{
				return new UnaryOperatorNode(token.getToken(), stack.pop());
			}
			catch (EmptyStackException e)
			{
				throw new ParseException("The " + token +
						" operator needs 1 operand.");
			}
		}
		// Parentheses and other non-operator tokens cannot become nodes.
		throw new ParseException("Illegal token encountered: " + token);
	}

	/**
	 * Checks if the given token can be used as a binary operator, i.e. it is
	 * not one of the operators that are unary only.
	 * @param token the token to check.
	 * @return <code>true</code> if the given token can be a binary operator,
	 * <code>false</code> otherwise.
	 */
	private static boolean isBinaryOperator(Token token)
	{
		// This is a substring test against one string, not a test for single characters. "@" and
		// "!" are the only tokens treated as unary-only. Every other operator, including "#", "+",
		// "-", "~", "<" and ">", may also be binary.
		if (!"#+-~<>".contains(token.getToken()) && isUnaryOperator(token))
			return false;
		return true;
	}

	/**
	 * Checks if the given token can be used as a unary operator.
	 * @param token the token to check.
	 * @return <code>true</code> if the given token can be a unary operator,
	 * <code>false</code> otherwise.
	 */
	private static boolean isUnaryOperator(Token token)
	{
		// The test is also a substring test, so any token that occurs inside "@!#+-~<>" counts as
		// a possible unary operator. That includes the two-character token "<>", not only the
		// single characters.
		return "@!#+-~<>".contains(token.getToken());
	}

	/**
	 * Returns the precedence of the given operator token.
	 * @param token the token to check.
	 * @return a number representing the precedence of the operator. Higher
	 * numbers mean higher precedence.
	 * @throws IllegalArgumentException if the given operator is illegal.
	 */
	private static int getPrecedence(Token token)
	{
		// Wrapped unary tokens always bind tightest, whatever their text. The order of the checks
		// matters: "<<" and ">>" are not substrings of "<>", so they reach their own check below,
		// while "<", ">" and "<>" land at precedence 4.
		if (token instanceof UnaryOperatorToken || "@!".contains(token.getToken()))
			return 13;
		if ("::".equals(token.getToken()))
			return 12;
		if ("*/#%".contains(token.getToken()))
			return 11;
		if ("+-".contains(token.getToken()))
			return 10;
		if ("<<".equals(token.getToken()) || ">>".equals(token.getToken()))
			return 9;
		if ("&".equals(token.getToken()))
			return 8;
		if ("^".equals(token.getToken()) || "~".equals(token.getToken()))
			return 7;
		if ("|".equals(token.getToken()))
			return 6;
		if ("@@".equals(token.getToken()))
			return 5;
		if ("<>".contains(token.getToken()) || "<=".equals(token.getToken()) ||
				">=".equals(token.getToken()))
			return 4;
		if ("=".equals(token.getToken()) || "==".equals(token.getToken()) ||
				"!=".equals(token.getToken()))
			return 3;
		if ("&&".equals(token.getToken()))
			return 2;
		if ("||".equals(token.getToken()))
			return 1;
		throw new IllegalArgumentException("Unknown operator: " + token);
	}

	@Override
	public String toString()
	{
		return this.root.toString();
	}
}
