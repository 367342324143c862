/*
 * Parses JSON text into JSONObject and JSONArray by recursive descent over a hand-written
 * tokenizer. Stream holds the text and a read position. peekToken classifies the token at that
 * position, fetchToken moves past it, and nextToken also skips whitespace. The public entry points
 * check for the opening brace or bracket, then pass the same Stream to the package-private
 * methods. Those methods recurse through parseValue for nested values, each leaving the position
 * just after its closing token or at the end of the text.
 */
package json;

import util.string.SubCharSequence;

public class JSONParser {

	public static JSONObject parse(CharSequence text) {
		Stream reader = new Stream(text);

		if (reader.nextToken().getTerminal() != Terminal.OPENING_BRACES) {
			return null;
		}

		return parse(reader);
	}

	/**
	 * Reads pairs until a closing brace or the end of the text. A comma is required before each
	 * pair after the first, so a trailing comma fails at the key check.
	 */
	static JSONObject parse(Stream reader) {
		JSONObject result = new JSONObject();

		boolean appendedPair = false;
		Token kvPair = reader.nextToken();
		while (!kvPair.isEOF() && kvPair.getTerminal() != Terminal.CLOSING_BRACES) {
			if (appendedPair) {
				if (kvPair.getTerminal() != Terminal.COMMA) {
					throw new IllegalArgumentException("Comma expected, " + kvPair + " encountered");
				}

				kvPair = reader.nextToken();
			}

			CharSequence key;
			if (kvPair.getTerminal() == Terminal.STRING_LITERAL) {
				// Quoted keys lose their quotes but are not unescaped, unlike string values; bare
				// identifiers are accepted as keys, numbers are not.
				key = kvPair.getText().subSequence(1, kvPair.getText().length() - 1);
			} else if (kvPair.getTerminal() == Terminal.IDENTIFIER) {
				key = kvPair.getText();
			} else {
				throw new IllegalArgumentException("key expected, " + kvPair + " encountered");
			}

			Token separator = reader.nextToken();
			if (separator.getTerminal() != Terminal.KEY_VALUE_SEPARATOR) {
				throw new IllegalArgumentException(
						"Key value separator expected, " + separator + " encountered");
			}

			Token valueToken = reader.nextToken();

			// Each value is stored as text: strings as they are, and nested objects and arrays
			// through their toString, which the JSONObject getters parse again.
			result.put(key.toString(), parseValue(valueToken, reader).toString());

			appendedPair = true;
			kvPair = reader.nextToken();
		}

		return result;
	}

	public static JSONArray parseArray(CharSequence text) {
		Stream reader = new Stream(text);

		if (reader.nextToken().getTerminal() != Terminal.OPENING_BRACKET) {
			return null;
		}

		return parseArray(reader);
	}

	/**
	 * Uses the same loop as parse(Stream) but without keys, and values keep their parsed types, so
	 * nested objects and arrays stay objects rather than text.
	 */
	static JSONArray parseArray(Stream reader) {
		JSONArray result = new JSONArray();

		boolean appendedValue = false;
		Token value = reader.nextToken();
		while (!value.isEOF() && value.getTerminal() != Terminal.CLOSING_BRACKET) {
			if (appendedValue) {
				if (value.getTerminal() != Terminal.COMMA) {
					throw new IllegalArgumentException("Comma expected, " + value + " encountered");
				}

				value = reader.nextToken();
			}

			result.add(parseValue(value, reader));

			appendedValue = true;
			value = reader.nextToken();
		}

		return result;
	}

	/**
	 * Works from the first token of the value, which the caller has already read; for braces and
	 * brackets that opening token is consumed, so the nested parse starts at the first member.
	 */
	static Object parseValue(Token value, Stream reader) {
		switch (value.getTerminal()) {
		case OPENING_BRACES:
			return parse(reader);

		case KEY_VALUE_SEPARATOR:
			return parse(reader);

		case OPENING_BRACKET:
			return parseArray(reader);
		case IDENTIFIER:
		case NUMBER_LITERAL: {
			return value.getText();
		}
		case STRING_LITERAL: {
			// remove quotation marks, then unescape
			CharSequence text = value.getText();
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i < text.length() - 1; i++) {
				char c = text.charAt(i);
				if (c == '\\') {
					c = text.charAt(++i);
					if (c == 't') {
						c = '\t';
					} else if (c == 'n') {
						c = '\n';
					} else if (c == 'r') {
						c = '\r';
					} else if (c == 'b') {
						c = '\b';
					} else if (c == 'f') {
						c = '\f';
					} else if (c == 'u') {
						c = (char) Integer.parseInt(text.subSequence(i + 1, i + 5).toString(), 16);
						i += 4;
					}
				}
				sb.append(c);
			}
			return sb.toString();
		}
		default:
			throw new IllegalArgumentException("Value expected, " + value + " encountered");
		}
	}

	static class Stream {
		private final CharSequence text;
		private int pos;

		Stream(CharSequence text) {
			if (text == null) {
				throw new IllegalArgumentException("text must not be null");
			}

			this.text = text;
		}

		boolean isEOF() {
			return !(pos < text.length());
		}

		/**
		 * Returns the token that starts at pos without moving pos. At the end of the text it
		 * returns an EOF token with empty text, so fetchToken advances by zero.
		 */
		Token peekToken() {
			if (isEOF()) {
				return new Token(Terminal.EOF, SubCharSequence.from(text, pos, pos));
			}

			int i = pos;
			char tokenIdentifier = text.charAt(i++);

			Terminal tokenTerminal = null;

			switch (tokenIdentifier) {
			case '{':
				tokenTerminal = Terminal.OPENING_BRACES;
				break;
			case '}':
				tokenTerminal = Terminal.CLOSING_BRACES;
				break;
			case '[':
				tokenTerminal = Terminal.OPENING_BRACKET;
				break;
			case ']':
				tokenTerminal = Terminal.CLOSING_BRACKET;
				break;
			case ',':
				tokenTerminal = Terminal.COMMA;
				break;
			case ':':
				tokenTerminal = Terminal.KEY_VALUE_SEPARATOR;
				break;
			case '"':
				tokenTerminal = Terminal.STRING_LITERAL;

				while (i < text.length() && text.charAt(i) != '"') {
					// go to the first non-escaped closing quotation mark (end of string literal),
					// stepping over each escape as a whole
					if (text.charAt(i) == '\\') {
						i++;
					}
					i++;
				}

				if (i < text.length()) {
					// move beyond the closing '"'
					i++;
				} else {
					throw new IllegalArgumentException(
							"Missing closing quotation mark for string literal starting from column " + pos);
				}
				break;
			default:
				// Digit runs with an optional leading '-', as JSONObject writes negative numbers.
				if (Character.isDigit(tokenIdentifier) || tokenIdentifier == '-') {
					tokenTerminal = Terminal.NUMBER_LITERAL;

					// Only digits follow the first character, so decimals and exponents are not
					// read as part of the number.
					while (i < text.length() && Character.isDigit(text.charAt(i))) {
						i++;
					}

				} else if (tokenIdentifier <= ' ') {
					// Every character up to and including space counts as whitespace, control
					// characters among them.
					tokenTerminal = Terminal.WHITESPACE;

					while (i < text.length() && text.charAt(i) <= ' ') {
						i++;
					}

				} else if (Character.isJavaIdentifierPart(tokenIdentifier)) {
					// Covers true, false and null as well as unquoted keys; digits may follow the
					// first character, as in abc1.
					tokenTerminal = Terminal.IDENTIFIER;

					while (i < text.length() && Character.isJavaIdentifierPart(text.charAt(i))) {
						i++;
					}
				} else {
					throw new IllegalArgumentException(
							"Unexpected character encountered '" + tokenIdentifier + "'");
				}
			}

			return new Token(tokenTerminal, SubCharSequence.from(text, pos, i));
		}

		Token fetchToken() {
			Token result = peekToken();

			// Advancing by the length of the token text works because each token's text spans
			// exactly the characters it covers.
			pos += result.getText().length();

			return result;
		}

		Token nextToken() {
			Token token = fetchToken();
			while (token.getTerminal() == Terminal.WHITESPACE) {
				token = fetchToken();
			}

			return token;
		}
	}

	enum Terminal {
		NUMBER_LITERAL,
		STRING_LITERAL,
		KEY_VALUE_SEPARATOR,
		IDENTIFIER,
		OPENING_BRACES,
		CLOSING_BRACES,
		OPENING_BRACKET,
		CLOSING_BRACKET,
		COMMA,
		WHITESPACE,
		EOF;
	}

	/**
	 * Pairs a terminal with the slice of source text it covers; toString gives forms such as
	 * COMMA(,) for error messages.
	 */
	static class Token {
		private final Terminal terminal;
		private final CharSequence text;

		public Token(Terminal terminal, CharSequence text) {
			this.terminal = terminal;
			this.text = text;
		}

		public Terminal getTerminal() {
			return terminal;
		}

		public CharSequence getText() {
			return text;
		}

		public boolean isEOF() {
			return terminal == Terminal.EOF;
		}

		@Override
		public String toString() {
			return terminal + "(" + text + ")";
		}
	}
}
