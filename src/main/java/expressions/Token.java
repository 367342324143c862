package expressions;

/**
 * 
 * Objects of this class represent a single token.
 */
public class Token {

	// list of token types:

	/** type number */
	static final int TYPE_NUMBER = 0;

	/** type operator */
	static final int TYPE_OPERATOR = 1;

	/** type identifier */
	static final int TYPE_IDENTIFIER = 2;

	/** type parenthesis */
	static final int TYPE_PARENTHESIS = 3;

	/**
	 * number of defined types. This should always be one more then the last
	 * defined type!
	 */
	private static final int NUM_TYPES = 4;

	/**
	 * One of the TYPE_ constants; the constructor rejects anything outside 0..NUM_TYPES-1.
	 */
	private final int type;

	/** the actual token string */
	private final String token;

	/**
	 * The value of the token. If the token represents a number, this value
	 * holds the actual number.
	 */
	private final long value;

	/**
	 * Constructor. Creates a new token and sets its type and the token string.
	 * 
	 * @param type
	 *            The type of the token.
	 * @param token
	 *            The token as string.
	 */
	Token(int type, String token) {
		if (type < 0 || type >= NUM_TYPES) {
			throw new IllegalArgumentException("Illegal type :" +
					Integer.toString(type));
			
		}
		if (token == null || token.isEmpty()) {
			throw new IllegalArgumentException("token must not be null or empty.");
		}
		this.type = type;
		this.token = token;
		// Only number tokens are parsed. All other types get Integer.MIN_VALUE, so getValue() is
		// only meaningful after isNumber().
		if (type == TYPE_NUMBER) {
			value = parseValue(token);
		} else {
			value = Integer.MIN_VALUE;
		}
	}

	/**
	 * Parses the given string as number value and returns it.
	 * 
	 * @param token
	 *            The token string to be parsed.
	 * @return The numerical value represented by the given token.
	 */
	private static long parseValue(String token) {
		// The leading character selects the base: '%' is binary, '$' or "0x"/"0X" is hex, and a
		// quote is a character literal. Anything else goes to Long.parseLong, which accepts a
		// leading sign.
		if ('%' == token.charAt(0)) {
			return parseBinaryNumber(token.substring(1));
		} else if ('$' == token.charAt(0)) {
			return Long.parseLong(token.substring(1), 16);
		} else if (token.startsWith("0x") || token.startsWith("0X")) {
			return Long.parseLong(token.substring(2), 16);
		} else if ('\'' == token.charAt(0)) {
			// An escaped literal such as '\n' yields 10. A plain literal such as 'a' yields 97.
			// The token needs at least two characters, or three after a backslash, or charAt
			// throws.
			if (token.charAt(1) == '\\') {
				switch (token.charAt(2)) {
				case '0':
					return 0;
				case 'n':
					return 10;
				case 'r':
					return 13;
				case 't':
					return 9;
				case '\\':
				case '\'':
				case '"':
					return token.charAt(2);
				default:
					throw new NumberFormatException(
							"Unknown escape character " + token);
				}
			}
			return token.charAt(1);

		}
		return Long.parseLong(token);
	}

	/**
	 * Underscores are digit separators and are ignored, so "1010_0001" gives 161. Any other
	 * non-binary character throws NumberFormatException. An empty string gives 0. Digits
	 * accumulate in a long.
	 */
	private static long parseBinaryNumber(String token) {
		long result = 0;
		for (int i = 0; i < token.length(); i++) {
			char ch = token.charAt(i);
			if (ch == '_') {
				continue;
			}
			int digit = Character.digit(ch, 2);
			if(digit < 0) {
				throw new NumberFormatException("For input string: \"" + token + "\"");
			} else {
				result = (result << 1) | digit;
			}
		}
		return result;
	}

	/**
	 * Checks if this token is a number. This function should be called before
	 * {@link #getValue()}, because {@link #getValue()} only returns the
	 * {@code long} value of the token but not the type.
	 * 
	 * @return Returns {@code true} if the type of this token is
	 *         {@code TYPE_NUMBER}.
	 */
	public boolean isNumber() {
		return type == TYPE_NUMBER;
	}

	/**
	 * Checks if this token is an operator. This function should be called
	 * before {@link #getToken()}, because {@link #getToken()} only returns the
	 * string of the token but not the type.
	 * 
	 * @return Returns {@code true} if the type of this token is
	 *         {@code TYPE_OPERATOR}.
	 */
	public boolean isOperator() {
		return type == TYPE_OPERATOR;
	}

	/**
	 * Checks if this token is an identifier. This function should be called
	 * before {@link #getToken()}, because {@link #getToken()} only returns the
	 * string of the token but not the type.
	 * 
	 * @return Returns {@code true} if the type of this token is
	 *         {@code TYPE_IDENTIFIER}.
	 */
	public boolean isIdentifier() {
		return type == TYPE_IDENTIFIER;
	}

	/**
	 * Checks if this token is an parenthesis. This function should be called
	 * before {@link #getToken()}, because {@link #getToken()} only returns the
	 * string of the token but not the type.
	 * 
	 * @return Returns {@code true} if the type of this token is
	 *         {@code TYPE_PARENTHESIS}.
	 */
	public boolean isParenthesis() {
		return type == TYPE_PARENTHESIS;
	}

	/**
	 * Returns the string representation of the given token.
	 * 
	 * @return The string representation of the token.
	 */
	public String getToken() {
		return token;
	}

	/**
	 * Returns the value of the given token if it is an number token. If the
	 * token is not a number, the return value is Integer.MIN_VALUE.
	 * 
	 * @return Value of the token if it is a number.
	 */
	public long getValue() {
		return value;
	}

	/**
	 * Returns the string representation of the given token.
	 * 
	 * @return The string representation of the token.
	 */
	@Override
	public String toString() {
		return token;
	}
	
	
	
}
