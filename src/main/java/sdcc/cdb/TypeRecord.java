/*
 * Parses a struct record into its name and its members, each an offset paired with a symbol record
 * built from the member's text; SymbolRecord also uses the parenthesis matcher here to cut out a
 * type chain.
 */
package sdcc.cdb;

import java.util.ArrayList;
import java.util.List;

/**
 * A T: record: a struct and its members: F<file>$name[({offset}S:member)...].
 */
public class TypeRecord implements Record {
	private final String name;
	private final List<TypeMember> members = new ArrayList<>();

	/**
	 * @param text the record without its leading "T:"
	 */
	public TypeRecord(String text) {
		int bracket = text.indexOf('[');
		String head = text.substring(0, bracket);
		name = head.substring(head.indexOf('$') + 1);
		int pos = text.indexOf('(', bracket);
		while(pos >= 0) {
			int close = findClosingParenthesis(text, pos);
			String member = text.substring(pos + 1, close);
			int brace = member.indexOf('}');
			int offset = Integer.parseInt(member.substring(1, brace));
			// Member text has the form {offset}S:symbol, so brace + 3 skips the closing brace and
			// the "S:" and hands only the symbol text to SymbolRecord.
			members.add(new TypeMember(offset, new SymbolRecord(member.substring(brace + 3))));
			pos = text.indexOf('(', close);
		}
	}

	/**
	 * Counts nesting from the opening parenthesis: in a(b(c)), starting at index 1, it returns 6.
	 * Unbalanced text yields text.length(), so callers take the rest of the string.
	 */
	static int findClosingParenthesis(String text, int open) {
		int depth = 0;
		for(int i = open; i < text.length(); i++) {
			char c = text.charAt(i);
			if(c == '(') depth++;
			else if(c == ')' && --depth == 0) return i;
		}
		return text.length();
	}

	public String getName() {
		return name;
	}

	public List<TypeMember> getMembers() {
		return members;
	}

	public static class TypeMember {
		private final int offset;
		private final SymbolRecord record;

		public TypeMember(int offset, SymbolRecord record) {
			this.offset = offset;
			this.record = record;
		}

		public int getOffset() {
			return offset;
		}

		public SymbolRecord getRecord() {
			return record;
		}
	}
}
