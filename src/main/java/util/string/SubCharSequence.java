/*
 * Holds the underlying text with an absolute offset into it, plus the begin and end it was asked
 * for. A view of a view points straight at the first text, so nesting adds no layers, and every
 * character read goes through text.charAt(offset + index).
 */
package util.string;

/**
 * A view of a range of another CharSequence, without copying. The begin and end indexes are relative
 * to the sequence it was made from. Two SubCharSequences are equal when their contents are; the hash
 * code is that of the equal String.
 */
public final class SubCharSequence implements CharSequence {
	private final CharSequence text;
	/**
	 * from("hello world", 6, 11) gives offset 6; its subSequence(1, 3) gives offset 7, begin 1,
	 * end 3, reading "or".
	 */
	private final int offset;
	private final int begin;
	private final int end;
	/**
	 * Zero means not yet computed; a content hash that is itself zero is recomputed on each call.
	 */
	private int hash;
	
	private SubCharSequence(CharSequence text, int offset, int begin, int end) {
		this.text = text;
		this.offset = offset;
		this.begin = begin;
		this.end = end;
	}
	
	public static SubCharSequence from(CharSequence s) {
		return from(s, 0, s.length());
	}
	
	public static SubCharSequence from(CharSequence s, int begin, int end) {
		// Bounds are checked against the length of s, so for a view they are relative to that
		// view.
		if(begin < 0 || end > s.length() || begin > end)
			throw new IndexOutOfBoundsException("begin " + begin + ", end " + end + ", length " + s.length());
		if(s instanceof SubCharSequence) {
			SubCharSequence sub = (SubCharSequence)s;
			return new SubCharSequence(sub.text, sub.offset + begin, begin, end);
		}
		return new SubCharSequence(s, begin, begin, end);
	}
	
	public int getBeginIndex() {
		return begin;
	}
	
	public int getEndIndex() {
		return end;
	}
	
	@Override
	public int length() {
		return end - begin;
	}
	
	@Override
	public char charAt(int index) {
		if(index < 0 || index >= end - begin) throw new IndexOutOfBoundsException(index);
		return text.charAt(offset + index);
	}
	
	@Override
	public SubCharSequence subSequence(int start, int end) {
		return from(this, start, end);
	}
	
	@Override
	public String toString() {
		return text.subSequence(offset, offset + end - begin).toString();
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == this) return true;
		// Only another SubCharSequence can be equal, so a String with the same characters is not.
		if(!(o instanceof SubCharSequence)) return false;
		SubCharSequence other = (SubCharSequence)o;
		int length = length();
		if(other.length() != length) return false;
		for(int i = 0; i < length; i++)
			if(text.charAt(offset + i) != other.text.charAt(other.offset + i)) return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		int h = hash;
		if(h == 0) {
			int length = length();
			for(int i = 0; i < length; i++)
				h = 31 * h + text.charAt(offset + i);
			hash = h;
		}
		return h;
	}
}
