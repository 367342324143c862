package expressions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tokenizer class. It splits a string into tokens.
 */
public class Tokenizer {

	/* matching patterns */
	private final Pattern numberPattern;
	private final Pattern operatorPattern;
	private final Pattern variablePattern;
	private final Pattern parenthesisPattern;

	/**
	 * Constructor for the tokenizer. It expects strings defining the pattern
	 * which identifies numbers, operators, identifiers and parenthesis. The
	 * order in which the regular expressions are given defines precedences if a
	 * string could be matched by more than one pattern. In such a case the
	 * pattern which is defined first matches.
	 * 
	 * @param numberRegex
	 *            Regular expression describing numbers
	 * @param operatorRegex
	 *            Regular expression describing operators
	 * @param variableRegex
	 *            Regular expression describing variables
	 * @param parenthesisRegex
	 *            Regular expression describing parenthesis
	 */
	public Tokenizer(String numberRegex, String operatorRegex,
			String variableRegex, String parenthesisRegex) {
		// Each regex is wrapped in "^(?:...)" so the anchor covers every alternative. With the
		// matcher's default anchoring bounds, ^ matches at the region start, so a token must begin
		// exactly at off.
		numberPattern = Pattern.compile("^(?:" + numberRegex + ")");
		operatorPattern = Pattern.compile("^(?:" + operatorRegex + ")");
		variablePattern = Pattern.compile("^(?:" + variableRegex + ")");
		parenthesisPattern = Pattern.compile("^(?:" + parenthesisRegex + ")");
	}

	/**
	 * This function splits a string into an array of tokens using the patterns
	 * defined with the constructor.
	 * 
	 * @param expr
	 *            The string which is to be split into tokens.
	 * @return An array of the tokens in the string.
	 * @throws ParseException
	 *             Throws an exception if unexpected characters occur within the
	 *             string.
	 */
	public Token[] tokenize(CharSequence expr) throws ParseException {
		// Any character up to and including ' ' counts as whitespace, including control
		// characters.
		int off = 0, end = expr.length();

		// skip white spaces which occur before the first token
		while (off < end && expr.charAt(off) <= ' ') {
			off++;
		}

		// empty list of tokens
		List<Token> foundTokens = new ArrayList<Token>();
		
		while (off < end) {
			Matcher matcher;

			// try to match a number
			if ((matcher = numberPattern.matcher(expr)).region(off, end).find()) {
				foundTokens.add(new Token(Token.TYPE_NUMBER, matcher.group()));
			}
			// try to match an operator
			else if ((matcher = operatorPattern.matcher(expr)).region(off, end)
					.find()) {
				foundTokens.add(new Token(Token.TYPE_OPERATOR, matcher.group()));
			}
			// try to match a variable
			else if ((matcher = variablePattern.matcher(expr)).region(off, end)
					.find()) {
				foundTokens
						.add(new Token(Token.TYPE_IDENTIFIER, matcher.group()));
			}
			// try to match a parenthesis
			else if ((matcher = parenthesisPattern.matcher(expr))
					.region(off, end).find()) {
				foundTokens.add(new Token(Token.TYPE_PARENTHESIS, matcher
						.group()));
			}
			// no matching expression found --> exception
			else {
				// Reached only when no pattern matches at off. The column is the zero-based offset
				// into expr.
				throw new ParseException(
						"Unexpected character encountered in expression \""
								+ expr + "\" at column " + off + ": " + expr.charAt(off));
			}
			
			// skip white spaces after the last token
			off = matcher.end();
			while (off < end && expr.charAt(off) <= ' ') {
				off++;
			}
		}
		return foundTokens.toArray(new Token[foundTokens.size()]);
	}
}
