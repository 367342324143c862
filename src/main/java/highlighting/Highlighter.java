package highlighting;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Colours one line of assembler source as HTML for a Swing label. The subclasses read the
 * keywords, comment and string delimiters, number forms and colours from an editor's
 * highlighter file.
 */
public abstract class Highlighter {

	/**
	 * The colour and font style of one kind of text. A null colour keeps the label's colour.
	 */
	protected static class Style {
		private final Color color;
		private final boolean bold, italic, underline;

		protected Style(Color color, boolean bold, boolean italic, boolean underline) {
			this.color = color;
			this.bold = bold;
			this.italic = italic;
			this.underline = underline;
		}

		private String open() {
			// The mask drops the alpha byte, and %06x keeps leading zeros, so 0x000080 gives
			// "#000080".
			String open = color != null ? String.format("<font color=\"#%06x\">", color.getRGB() & 0xFFFFFF) : "";
			return open + (bold ? "<b>" : "") + (italic ? "<i>" : "") + (underline ? "<u>" : "");
		}

		private String close() {
			// Closed in reverse order of open, so the tags nest properly.
			return (underline ? "</u>" : "") + (italic ? "</i>" : "") + (bold ? "</b>" : "") + (color != null ? "</font>" : "");
		}
	}

	/**
	 * Text from begin to end (or to the end of the line) drawn in one style, e.g. a string.
	 */
	protected static class Delimiter {
		private final String begin, end;
		private final Style style;

		protected Delimiter(String begin, String end, Style style) {
			this.begin = begin;
			this.end = end;
			this.style = style;
		}
	}

	protected boolean caseSensitive;
	/** Keywords, lower case unless caseSensitive, and their styles. */
	protected final Map<String, Style> keywords = new HashMap<String, Style>();
	protected final List<String> lineComments = new ArrayList<String>();
	protected final List<Delimiter> delimiters = new ArrayList<Delimiter>();
	protected Style commentStyle, numberStyle;
	protected Color currentLineBackground = new Color(0xE8E8FF), currentLineForeground = Color.BLACK;
	protected Color selectionBackground = new Color(0xC0C0C0), selectionForeground = Color.BLACK;

	protected abstract boolean isWordStart(char c);

	protected abstract boolean isWordPart(char c);

	protected abstract boolean isNumber(String word);

	/**
	 * Returns the line as HTML, starting with &lt;html&gt;. Spaces become &amp;nbsp;, a tab four
	 * of them, so that each character of the line (a tab as four) is one character or entity of
	 * the result. Tags already in the line are kept as they are.
	 */
	public String highlight(String line) {
		StringBuilder html = new StringBuilder("<html>");
		int i = 0;
		scan:
		while (i < line.length()) {
			// Existing tags are passed through before anything else, so their text is never
			// coloured or escaped.
			int tagEnd = tagEnd(line, i);
			if (tagEnd > i) {
				html.append(line, i, tagEnd);
				i = tagEnd;
				continue;
			}
			// Comments are checked before delimiters and words. A comment takes the rest of the
			// line.
			for (String comment : lineComments) {
				if (line.startsWith(comment, i)) {
					append(html, line.substring(i), commentStyle);
					break scan;
				}
			}
			for (Delimiter delimiter : delimiters) {
				if (line.startsWith(delimiter.begin, i)) {
					int end = line.indexOf(delimiter.end, i + delimiter.begin.length());
					// A delimiter that is never closed runs to the end of the line.
					end = end < 0 ? line.length() : end + delimiter.end.length();
					append(html, line.substring(i, end), delimiter.style);
					i = end;
					continue scan;
				}
			}
			if (isWordStart(line.charAt(i))) {
				int end = i + 1;
				while (end < line.length() && isWordPart(line.charAt(end))) {
					end++;
				}
				String word = line.substring(i, end);
				Style style = keywords.get(caseSensitive ? word : word.toLowerCase());
				// A keyword style wins over the number style.
				append(html, word, style == null && isNumber(word) ? numberStyle : style);
				i = end;
				continue;
			}
			// Any other char is copied alone, escaped by append.
			append(html, line.substring(i, i + 1), null);
			i++;
		}
		return html.append("</html>").toString();
	}

	/**
	 * Returns the end of the HTML tag starting at index i, or i if no tag starts there.
	 */
	private static int tagEnd(String line, int i) {
		int j = i + 1;
		// A tag is "<", an optional "/", then a letter, so "a < b" is not a tag.
		if (line.charAt(i) != '<') {
			return i;
		}
		if (j < line.length() && line.charAt(j) == '/') {
			j++;
		}
		if (j >= line.length() || !Character.isLetter(line.charAt(j))) {
			return i;
		}
		int end = line.indexOf('>', j);
		int next = line.indexOf('<', j);
		// A "<" before the next ">" means no tag. "<b>x" returns i + 3.
		return end < 0 || (next >= 0 && next < end) ? i : end + 1;
	}

	private static void append(StringBuilder html, String text, Style style) {
		if (style != null) {
			html.append(style.open());
		}
		for (int i = 0; i < text.length(); i++) {
			int tagEnd = tagEnd(text, i);
			if (tagEnd > i) {
				html.append(text, i, tagEnd);
				// The loop's i++ then lands exactly on tagEnd.
				i = tagEnd - 1;
				continue;
			}
			char c = text.charAt(i);
			switch (c) {
			case ' ':
				html.append("&nbsp;");
				break;
			case '\t':
				html.append("&nbsp;&nbsp;&nbsp;&nbsp;");
				break;
			case '<':
				html.append("&lt;");
				break;
			case '>':
				html.append("&gt;");
				break;
			case '&':
				html.append("&amp;");
				break;
			default:
				html.append(c);
			}
		}
		if (style != null) {
			html.append(style.close());
		}
	}

	public Color getCurrentLineBackground() {
		return currentLineBackground;
	}

	public Color getCurrentLineForeground() {
		return currentLineForeground;
	}

	public Color getSelectionBackground() {
		return selectionBackground;
	}

	public Color getSelectionForeground() {
		return selectionForeground;
	}
}
