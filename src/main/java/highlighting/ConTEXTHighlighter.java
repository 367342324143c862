/*
 * Parses a ConTEXT highlighter file into the base Highlighter's keyword, comment, string and
 * colour settings, and supplies word and number rules from the file's character lists.
 * loadFromFile first gathers every key into a map under its lower-cased name, then reads the
 * settings out of that map. The character-list fields it fills are consulted later by isWordStart,
 * isWordPart and isNumber while highlight scans a line.
 */
package highlighting;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Highlighter read from a ConTEXT editor highlighter file (.chl): "Key: value" lines, "//"
 * comment lines, keyword lists that go on over the following lines. Colours are Delphi colour
 * names (clNavy) or $00BBGGRR, followed by the background and the font style letters B, I, U.
 */
public class ConTEXTHighlighter extends Highlighter {

	/**
	 * Group 1 is the key and group 2 is everything after the colon; a line counts as a key only if
	 * the colon directly follows letters and digits from the line's start.
	 */
	private static final Pattern KEY = Pattern.compile("([A-Za-z0-9]+):(.*)");
	/**
	 * Keys are lower case so that colour names match in any case.
	 */
	private static final Map<String, Color> COLORS = new HashMap<String, Color>();

	static {
		String[] names = {"clBlack", "clMaroon", "clGreen", "clOlive", "clNavy", "clPurple", "clTeal", "clGray", "clSilver", "clRed", "clLime", "clYellow", "clBlue", "clFuchsia", "clAqua", "clWhite",
				"clWindow", "clWindowText", "clHighlight", "clHighlightText", "clBtnFace", "clGrayText"};
		// These values are plain RRGGBB, unlike the $00BBGGRR form that color parses.
		int[] rgb = {0x000000, 0x800000, 0x008000, 0x808000, 0x000080, 0x800080, 0x008080, 0x808080, 0xC0C0C0, 0xFF0000, 0x00FF00, 0xFFFF00, 0x0000FF, 0xFF00FF, 0x00FFFF, 0xFFFFFF,
				0xFFFFFF, 0x000000, 0x000080, 0xFFFFFF, 0xC0C0C0, 0x808080};
		for (int i = 0; i < names.length; i++) {
			COLORS.put(names[i].toLowerCase(), new Color(rgb[i]));
		}
	}

	/**
	 * Defaults kept when the file gives no character lists.
	 */
	private String identifierBegChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_.";
	private String identifierChars = identifierBegChars + "0123456789";
	private String numConstBegChars = "0123456789";
	private String numConstChars = "0123456789";

	public static ConTEXTHighlighter loadFromFile(File file) throws FileNotFoundException {
		ConTEXTHighlighter highlighter = new ConTEXTHighlighter();
		Map<String, String> values = new HashMap<String, String>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1))) {
			String key = null;
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.trim().startsWith("//")) {
					continue;
				}
				Matcher matcher = KEY.matcher(line);
				if (matcher.matches()) {
					// A repeated key replaces the earlier value, and later lines that are not keys
					// are appended to it only while the current key is a keyword list.
					key = matcher.group(1).toLowerCase();
					values.put(key, matcher.group(2).trim());
				} else if (key != null && key.startsWith("keywords")) {
					// keyword lists go on over the following lines
					values.put(key, values.get(key) + " " + line.trim());
				}
			}
		} catch (FileNotFoundException e) {
			// A missing file is passed on as declared; any other read error becomes unchecked.
			throw e;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// A missing key or any value other than exactly 1 leaves matching case-insensitive.
		highlighter.caseSensitive = "1".equals(values.get("casesensitive"));
		if (values.get("linecomment") != null && !values.get("linecomment").isEmpty()) {
			highlighter.lineComments.add(values.get("linecomment"));
		}
		// An absent or empty list keeps the default shown above.
		highlighter.identifierBegChars = chars(values.get("identifierbegchars"), highlighter.identifierBegChars);
		highlighter.identifierChars = chars(values.get("identifierchars"), highlighter.identifierChars);
		highlighter.numConstBegChars = chars(values.get("numconstbegchars"), highlighter.numConstBegChars);
		highlighter.numConstChars = chars(values.get("numconstchars"), highlighter.numConstChars);
		String stringBeg = values.get("stringbegchar");
		if (stringBeg != null && !stringBeg.isEmpty()) {
			String stringEnd = values.get("stringendchar");
			// A missing or empty end character makes the string close with the character that
			// opened it, e.g. a double quote at both ends.
			highlighter.delimiters.add(new Delimiter(stringBeg, stringEnd == null || stringEnd.isEmpty() ? stringBeg : stringEnd, style(values.get("stringcol"))));
		}
		highlighter.commentStyle = style(values.get("commentcol"));
		highlighter.numberStyle = style(values.get("numbercol"));
		// Up to five keyword groups; a group without a colour key maps its words to null, which
		// highlight treats like an unknown word.
		for (int i = 1; i <= 5; i++) {
			Style style = style(values.get("keyword" + i + "col"));
			String words = values.get("keywords" + i);
			if (words != null) {
				for (String word : words.trim().split("\\s+")) {
					if (!word.isEmpty()) {
						// Keys are lower-cased unless matching is case-sensitive, as the lookup in
						// highlight expects.
						highlighter.keywords.put(highlighter.caseSensitive ? word : word.toLowerCase(), style);
					}
				}
			}
		}
		String[] selection = colorFields(values.get("selectioncol"));
		// Only the first two fields, foreground then background, are used; with fewer than two the
		// defaults stay, and an unknown name keeps the current colour through color's fallback.
		if (selection.length >= 2) {
			highlighter.selectionForeground = color(selection[0], highlighter.selectionForeground);
			highlighter.selectionBackground = color(selection[1], highlighter.selectionBackground);
		}
		String[] currentLine = colorFields(values.get("currentlinecol"));
		if (currentLine.length >= 2) {
			highlighter.currentLineForeground = color(currentLine[0], highlighter.currentLineForeground);
			highlighter.currentLineBackground = color(currentLine[1], highlighter.currentLineBackground);
		}
		return highlighter;
	}

	/**
	 * Expands a character list such as "a..z A..Z _ 0..9".
	 */
	private static String chars(String list, String otherwise) {
		if (list == null || list.isEmpty()) {
			return otherwise;
		}
		StringBuilder chars = new StringBuilder();
		for (String part : list.split("\\s+")) {
			// A four-character part with .. in its middle is a range, so a..e adds abcde; any
			// other part, a single character included, is added as written.
			if (part.length() == 4 && part.startsWith("..", 1)) {
				for (char c = part.charAt(0); c <= part.charAt(3); c++) {
					chars.append(c);
				}
			} else {
				chars.append(part);
			}
		}
		return chars.toString();
	}

	private static String[] colorFields(String value) {
		// An empty array for a missing value lets callers simply test the length.
		return value == null || value.isEmpty() ? new String[0] : value.split("\\s+");
	}

	private static Style style(String value) {
		String[] fields = colorFields(value);
		if (fields.length == 0) {
			return null;
		}
		// The third field holds the style letters, found anywhere and in any case: bu gives bold
		// and underline.
		String fontStyle = fields.length > 2 ? fields[2].toUpperCase() : "";
		// Only the foreground is used, with a null fallback so that an unknown colour name keeps
		// the label's colour; the background field is ignored here.
		return new Style(color(fields[0], null), fontStyle.contains("B"), fontStyle.contains("I"), fontStyle.contains("U"));
	}

	private static Color color(String name, Color otherwise) {
		if (name.startsWith("$")) {
			// Parsed as a long so that a value with its top bit set fits before the cast; the low
			// byte is red: $00FF8000 gives red 0x00, green 0x80, blue 0xFF.
			int bgr = (int) Long.parseLong(name.substring(1), 16);
			return new Color(bgr & 0xFF, (bgr >> 8) & 0xFF, (bgr >> 16) & 0xFF);
		}
		Color color = COLORS.get(name.toLowerCase());
		return color != null ? color : otherwise;
	}

	@Override
	protected boolean isWordStart(char c) {
		// Digits start words too, so a number is scanned as one word before isNumber checks it.
		return identifierBegChars.indexOf(c) >= 0 || numConstBegChars.indexOf(c) >= 0;
	}

	@Override
	protected boolean isWordPart(char c) {
		return identifierChars.indexOf(c) >= 0 || numConstChars.indexOf(c) >= 0;
	}

	@Override
	protected boolean isNumber(String word) {
		// highlight calls this only on words of at least one character, so charAt(0) exists.
		if (numConstBegChars.indexOf(word.charAt(0)) < 0) {
			return false;
		}
		for (int i = 1; i < word.length(); i++) {
			if (numConstChars.indexOf(word.charAt(i)) < 0) {
				return false;
			}
		}
		return true;
	}
}
