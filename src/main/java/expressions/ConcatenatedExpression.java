package expressions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A text that mixes literal text with expressions, as used for breakpoint
 * messages and the tracer's additional expression. Each expression is written
 * in braces, as in <code>HL={HL} (HL)={@HL}</code>. A text without braces is a
 * single expression.
 */
public class ConcatenatedExpression extends Expression
{
	/**
	 * The parts in order: a String is literal text, an Expression is
	 * evaluated.
	 */
	private final List<Object> parts;

	/**
	 * Creates a new concatenated expression from the given text.
	 * @param text the text.
	 * @param tokenizer the tokenizer for the expressions in the text.
	 * @throws ParseException if a brace is not matched or an expression
	 * cannot be parsed.
	 */
	public ConcatenatedExpression(CharSequence text, Tokenizer tokenizer) throws ParseException
	{
		// The base node stays null: the methods overridden here work on parts instead.
		super((ASTNode)null);
		this.parts = new ArrayList<Object>();
		String s = text.toString();
		// With no braces the whole text is one expression. A blank text gives no parts, so it
		// evaluates and prints as "".
		if (s.indexOf('{') < 0 && s.indexOf('}') < 0)
		{
			if (!s.trim().isEmpty())
				parts.add(new Expression(s, tokenizer));
			return;
		}
		int off = 0;
		// Each pass takes the literal text before the next '{' and then one braced expression. For
		// example, "HL={HL}" gives "HL=" and then HL.
		while (off < s.length())
		{
			int open = s.indexOf('{', off);
			int close = s.indexOf('}', off);
			if (open < 0)
			{
				// A '}' with no '{' after it has no match.
				if (close >= 0)
					throw new ParseException("Mismatched brace encountered in \"" + s + "\" at column " + close);
				parts.add(s.substring(off));
				break;
			}
			// This covers a '}' before the next '{', and a '{' that is never closed (close is -1),
			// for which the column of the '{' is reported.
			if (close < open)
				throw new ParseException("Mismatched brace encountered in \"" + s + "\" at column " + (close < 0 ? open : close));
			if (open > off)
				parts.add(s.substring(off, open));
			String expression = s.substring(open + 1, close);
			// "{ }" is an error rather than empty text.
			if (expression.trim().isEmpty())
				throw new ParseException("Empty expression in \"" + s + "\" at column " + open);
			parts.add(new Expression(expression, tokenizer));
			off = close + 1;
		}
	}

	/**
	 * Takes the list as given; only optimize builds one.
	 */
	private ConcatenatedExpression(List<Object> parts)
	{
		super((ASTNode)null);
		this.parts = parts;
	}

	@Override
	public String getValueString(VariableProvider variableProvider,
			FunctionProvider functionProvider)
	{
		StringBuilder sb = new StringBuilder();
		for (Object part : parts)
		{
			if (part instanceof Expression)
				sb.append(((Expression)part).getValueString(variableProvider, functionProvider));
			else
				sb.append(part);
		}
		return sb.toString();
	}

	@Override
	public Set<String> getVariableNames()
	{
		Set<String> variables = new HashSet<String>();
		for (Object part : parts)
			if (part instanceof Expression)
				variables.addAll(((Expression)part).getVariableNames());
		return variables;
	}

	@Override
	public Set<Expression> getReadLocations(VariableProvider variableProvider)
			throws UnknownVariableException
	{
		Set<Expression> locations = new HashSet<Expression>();
		for (Object part : parts)
			if (part instanceof Expression)
				locations.addAll(((Expression)part).getReadLocations(variableProvider));
		return locations;
	}

	@Override
	public boolean isConstant(VariableProvider variableProvider,
			FunctionProvider functionProvider)
			throws UnknownVariableException
	{
		// Literal text is constant, so an expression with no expression parts is constant.
		for (Object part : parts)
			if (part instanceof Expression && !((Expression)part).isConstant(variableProvider, functionProvider))
				return false;
		return true;
	}

	@Override
	public Expression optimize(VariableProvider variableProvider,
			FunctionProvider functionProvider)
			throws UnknownVariableException
	{
		List<Object> optimized = new ArrayList<Object>(parts.size());
		for (Object part : parts)
		{
			if (part instanceof Expression)
				optimized.add(((Expression)part).optimize(variableProvider, functionProvider));
			else
				optimized.add(part);
		}
		// Literal parts are carried over unchanged and this instance is left as it was.
		return new ConcatenatedExpression(optimized);
	}

	@Override
	public String toString()
	{
		// A lone expression is printed without braces, and the constructor reads that text back as
		// the same single expression.
		if (parts.size() == 1 && parts.get(0) instanceof Expression)
			return parts.get(0).toString();
		StringBuilder sb = new StringBuilder();
		for (Object part : parts)
		{
			if (part instanceof Expression)
				sb.append('{').append(part).append('}');
			else
				sb.append(part);
		}
		return sb.toString();
	}
}
