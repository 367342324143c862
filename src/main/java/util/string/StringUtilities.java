/*
 * Gives String-like searching, trimming and case-insensitive comparison on any CharSequence;
 * substrings come back as SubCharSequence views, while concat builds a new String. Every substring
 * search goes through regionMatches, which returns false instead of throwing when the region lies
 * outside s; negative start indexes are clamped to zero.
 */
package util.string;

/**
 * String operations on any CharSequence, without copying where possible.
 */
public final class StringUtilities {
	private StringUtilities() {
	}
	
	public static CharSequence concat(CharSequence a, CharSequence b) {
		// Copies both inputs, so the result is not a view of either.
		return new StringBuilder(a.length() + b.length()).append(a).append(b).toString();
	}
	
	public static CharSequence subSequence(CharSequence s, int begin) {
		return SubCharSequence.from(s, begin, s.length());
	}
	
	public static CharSequence subSequence(CharSequence s, int begin, int end) {
		return SubCharSequence.from(s, begin, end);
	}
	
	/**
	 * Removes the characters up to ' ' from both ends, as String.trim does.
	 */
	public static CharSequence trim(CharSequence s) {
		// For "  ab\n" begin stops at 2 and end at 4, giving "ab"; an all-blank input leaves begin
		// == end and yields an empty view.
		int begin = 0;
		int end = s.length();
		while(begin < end && s.charAt(begin) <= ' ') begin++;
		while(end > begin && s.charAt(end - 1) <= ' ') end--;
		return SubCharSequence.from(s, begin, end);
	}
	
	public static boolean isEmpty(CharSequence s) {
		// null counts as empty.
		return s == null || s.length() == 0;
	}
	
	private static boolean equalIgnoreCase(char c1, char c2) {
		if(c1 == c2) return true;
		char u1 = Character.toUpperCase(c1);
		char u2 = Character.toUpperCase(c2);
		// Characters whose upper-case forms differ may still share a lower-case form, so both
		// forms are compared.
		return u1 == u2 || Character.toLowerCase(u1) == Character.toLowerCase(u2);
	}
	
	private static boolean regionMatches(CharSequence s, int offset, CharSequence other, boolean ignoreCase) {
		int length = other.length();
		// Also rejects an other longer than the rest of s; an empty other matches at any offset up
		// to s.length().
		if(offset < 0 || offset > s.length() - length) return false;
		for(int i = 0; i < length; i++) {
			char c1 = s.charAt(offset + i);
			char c2 = other.charAt(i);
			if(c1 != c2 && !(ignoreCase && equalIgnoreCase(c1, c2))) return false;
		}
		return true;
	}
	
	public static boolean equalsIgnoreCase(CharSequence a, CharSequence b) {
		if(a == null || b == null) return a == b;
		return a.length() == b.length() && regionMatches(a, 0, b, true);
	}
	
	public static boolean startsWith(CharSequence s, CharSequence prefix) {
		return regionMatches(s, 0, prefix, false);
	}
	
	public static boolean startsWithIgnoreCase(CharSequence s, CharSequence prefix) {
		return regionMatches(s, 0, prefix, true);
	}
	
	/**
	 * Tells whether prefix stands in s at offset.
	 */
	public static boolean startsWithIgnoreCase(CharSequence s, CharSequence prefix, int offset) {
		return regionMatches(s, offset, prefix, true);
	}
	
	public static int indexOf(CharSequence s, char c) {
		return indexOf(s, c, 0);
	}
	
	public static int indexOf(CharSequence s, char c, int from) {
		for(int i = Math.max(from, 0); i < s.length(); i++)
			if(s.charAt(i) == c) return i;
		return -1;
	}
	
	public static int indexOf(CharSequence s, CharSequence sub) {
		return indexOf(s, sub, 0);
	}
	
	public static int indexOf(CharSequence s, CharSequence sub, int from) {
		return indexOf(s, sub, from, false);
	}
	
	public static int indexOfIgnoreCase(CharSequence s, CharSequence sub) {
		return indexOf(s, sub, 0, true);
	}
	
	public static int indexOfIgnoreCase(CharSequence s, CharSequence sub, int from) {
		return indexOf(s, sub, from, true);
	}
	
	private static int indexOf(CharSequence s, CharSequence sub, int from, boolean ignoreCase) {
		// The bound s.length() - sub.length() keeps regionMatches inside s; an empty sub matches
		// at max(from, 0) when that index is within s.
		for(int i = Math.max(from, 0); i <= s.length() - sub.length(); i++)
			if(regionMatches(s, i, sub, ignoreCase)) return i;
		return -1;
	}
	
	public static int lastIndexOf(CharSequence s, char c) {
		for(int i = s.length() - 1; i >= 0; i--)
			if(s.charAt(i) == c) return i;
		return -1;
	}
	
	/**
	 * Returns the index of the last match of sub that starts at or before from, or -1.
	 */
	public static int lastIndexOf(CharSequence s, CharSequence sub, int from) {
		return lastIndexOf(s, sub, from, false);
	}
	
	public static int lastIndexOfIgnoreCase(CharSequence s, CharSequence sub) {
		return lastIndexOf(s, sub, s.length(), true);
	}
	
	public static int lastIndexOfIgnoreCase(CharSequence s, CharSequence sub, int from) {
		return lastIndexOf(s, sub, from, true);
	}
	
	private static int lastIndexOf(CharSequence s, CharSequence sub, int from, boolean ignoreCase) {
		// A from past the last possible start is clamped to it, which lets lastIndexOfIgnoreCase
		// pass s.length(); a negative from finds nothing.
		for(int i = Math.min(from, s.length() - sub.length()); i >= 0; i--)
			if(regionMatches(s, i, sub, ignoreCase)) return i;
		return -1;
	}
	
	public static boolean containsIgnoreCase(CharSequence s, CharSequence sub) {
		return indexOf(s, sub, 0, true) >= 0;
	}
	
	/**
	 * Returns the number of non-overlapping occurrences of sub in s.
	 */
	public static int count(CharSequence s, CharSequence sub) {
		int count = 0;
		// An empty sub would match at the same index forever, since i + 0 never advances.
		if(sub.length() == 0) return count;
		// Restarting after the whole match keeps the count non-overlapping: "aaaa" with "aa"
		// matches at 0 and 2, giving 2.
		for(int i = indexOf(s, sub, 0); i >= 0; i = indexOf(s, sub, i + sub.length()))
			count++;
		return count;
	}
	
	/**
	 * Returns the number of backslash escape sequences in s.
	 */
	public static int countEscapedChars(CharSequence s) {
		return countEscapedChars(s, 0, s.length());
	}
	
	/**
	 * Returns the number of backslash escape sequences that start in s from from up to to.
	 */
	public static int countEscapedChars(CharSequence s, int from, int to) {
		int count = 0;
		// to is clamped to the length and from to zero, so out-of-range bounds only narrow the
		// scan.
		to = Math.min(to, s.length());
		for(int i = Math.max(from, 0); i < to; i++) {
			if(s.charAt(i) == '\\') {
				count++;
				// Skips the escaped character, so an escaped backslash counts once: backslash,
				// backslash, n gives 1. A backslash at to - 1 still counts.
				i++;
			}
		}
		return count;
	}
}
