/*
 * Builds a Highlighter from a Notepad++ user-defined language XML file by first collecting the
 * WordsStyle elements into a map by name, then giving those styles to keyword groups, comments,
 * numbers and delimiters as the Keywords lists are read. Delimiter parts are gathered by number
 * before any Delimiter is made, because opening and closing parts arrive as separate words. The
 * number prefixes, suffixes and extra characters kept on the instance are used afterwards by
 * isWordPart and isNumber while highlight scans a line.
 */
package highlighting;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Highlighter read from a Notepad++ user-defined language (.xml): the keyword lists, the line
 * comments, the number prefixes, extras and suffixes, the delimiters and their styles. Such a
 * file has no selection or current-line colours, Notepad++'s own are used.
 */
public class NotepadPlusPlusHighlighter extends Highlighter {

	private final List<String> numberPrefixes = new ArrayList<String>();
	private final List<String> numberSuffixes = new ArrayList<String>();
	private String numberExtras = "";

	public static NotepadPlusPlusHighlighter loadFromFile(File file) throws FileNotFoundException {
		Document document;
		// A missing file is passed on as declared; other read errors become unchecked, and parse
		// errors an IllegalArgumentException naming the file.
		try (InputStream in = new FileInputStream(file)) {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IllegalArgumentException(file + ": " + e.getMessage(), e);
		}
		NotepadPlusPlusHighlighter highlighter = new NotepadPlusPlusHighlighter();
		NodeList globals = document.getElementsByTagName("Global");
		// Without a Global element matching is case-insensitive; with one, only caseIgnored equal
		// to yes makes it so.
		highlighter.caseSensitive = globals.getLength() > 0 && !"yes".equals(((Element) globals.item(0)).getAttribute("caseIgnored"));

		Map<String, Style> styles = new HashMap<String, Style>();
		NodeList wordsStyles = document.getElementsByTagName("WordsStyle");
		for (int i = 0; i < wordsStyles.getLength(); i++) {
			Element style = (Element) wordsStyles.item(i);
			String fgColor = style.getAttribute("fgColor");
			// fontStyle is a bit set of 1 bold, 2 italic and 4 underline, so 5 means bold and
			// underlined.
			int fontStyle = style.getAttribute("fontStyle").isEmpty() ? 0 : Integer.parseInt(style.getAttribute("fontStyle"));
			// fgColor is read as RRGGBB hex; an empty one gives a null colour that keeps the
			// label's colour.
			Color color = fgColor.isEmpty() ? null : new Color(Integer.parseInt(fgColor, 16));
			styles.put(style.getAttribute("name"), new Style(color, (fontStyle & 1) != 0, (fontStyle & 2) != 0, (fontStyle & 4) != 0));
			// The DEFAULT colour becomes the text colour of the current and selected line, while
			// their backgrounds keep the base defaults.
			if ("DEFAULT".equals(style.getAttribute("name")) && color != null) {
				highlighter.currentLineForeground = color;
				highlighter.selectionForeground = color;
			}
		}
		// version 2 style names first, then those of version 1
		highlighter.commentStyle = styles.containsKey("LINE COMMENTS") ? styles.get("LINE COMMENTS") : styles.get("COMMENT LINE");
		highlighter.numberStyle = styles.containsKey("NUMBERS") ? styles.get("NUMBERS") : styles.get("NUMBER");

		// Room for parts 00 to 23, eight delimiters of three parts each; higher part numbers are
		// dropped.
		String[] delimiterParts = new String[24];
		NodeList keywordLists = document.getElementsByTagName("Keywords");
		for (int i = 0; i < keywordLists.getLength(); i++) {
			Element list = (Element) keywordLists.item(i);
			String name = list.getAttribute("name");
			// Empty text splits into a single empty word, which is skipped below.
			String[] words = list.getTextContent().trim().split("\\s+");
			for (String word : words) {
				if (word.isEmpty()) {
					continue;
				}
				// Each group takes the style with its digit, e.g. Words2 uses KEYWORDS2, else
				// KEYWORD2; if neither exists the style is null.
				if (name.matches("Keywords[1-8]|Words[1-4]")) {
					String number = name.replaceAll("\\D", "");
					Style style = styles.containsKey("KEYWORDS" + number) ? styles.get("KEYWORDS" + number) : styles.get("KEYWORD" + number);
					highlighter.keywords.put(highlighter.caseSensitive ? word : word.toLowerCase(), style);
				} else if (name.equals("Comments") && word.startsWith("00") && word.length() > 2) {
					// 00 opens a line comment, 01 to 04 continue or close it and open or close block comments
					highlighter.lineComments.add(word.substring(2));
				} else if (name.equals("Comment") && word.startsWith("0") && word.length() > 1) {
					// In a list named Comment, a word starting with 0 loses that digit and the
					// rest opens a line comment.
					highlighter.lineComments.add(word.substring(1));
				} else if (name.startsWith("Numbers, prefix")) {
					highlighter.numberPrefixes.add(word);
				} else if (name.startsWith("Numbers, suffix")) {
					highlighter.numberSuffixes.add(word);
				} else if (name.startsWith("Numbers, extras")) {
					highlighter.numberExtras += word;
				} else if (name.equals("Delimiters") && word.length() > 2 && word.substring(0, 2).matches("\\d\\d")) {
					// delimiter n: 3n opens, 3n+1 escapes, 3n+2 closes
					int part = Integer.parseInt(word.substring(0, 2));
					// For example 03[ and 05] make delimiter 1 open with [ and close with ].
					if (part < delimiterParts.length) {
						delimiterParts[part] = word.substring(2);
					}
				}
			}
		}
		for (int n = 0; n < 8; n++) {
			if (delimiterParts[3 * n] != null) {
				// Without a closing part the end is a newline, so in a line without one the
				// delimiter runs to the line's end.
				String end = delimiterParts[3 * n + 2] != null ? delimiterParts[3 * n + 2] : "\n";
				// The style name counts from one, so delimiter 0 uses DELIMITERS1; a missing style
				// draws the text unstyled.
				highlighter.delimiters.add(new Delimiter(delimiterParts[3 * n], end, styles.get("DELIMITERS" + (n + 1))));
			}
		}
		return highlighter;
	}

	@Override
	protected boolean isWordStart(char c) {
		// Any character that may continue a word may also start one, so forms like 0x1F or .loop
		// are scanned as whole words.
		return isWordPart(c);
	}

	@Override
	protected boolean isWordPart(char c) {
		if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '@' || c == '#') {
			return true;
		}
		for (String prefix : numberPrefixes) {
			// A character from any prefix, such as $ from a $ prefix, joins words so that $FF is
			// one word.
			if (prefix.indexOf(c) >= 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean isNumber(String word) {
		String number = caseSensitive ? word : word.toLowerCase();
		boolean prefixed = false;
		for (String prefix : numberPrefixes) {
			prefix = caseSensitive ? prefix : prefix.toLowerCase();
			// Only the first matching prefix is removed, and only if something remains: with
			// prefix 0x, 0x1f becomes 1f.
			if (number.length() > prefix.length() && number.startsWith(prefix)) {
				number = number.substring(prefix.length());
				prefixed = true;
				break;
			}
		}
		for (String suffix : numberSuffixes) {
			suffix = caseSensitive ? suffix : suffix.toLowerCase();
			// Likewise only the first matching suffix is removed: with suffix h, 0ffh becomes 0ff.
			if (number.length() > suffix.length() && number.endsWith(suffix)) {
				number = number.substring(0, number.length() - suffix.length());
				break;
			}
		}
		// Without a prefix the remainder must begin with a digit, so ffh fails while 0ffh passes;
		// each removal leaves at least one character, so charAt(0) exists.
		if (!prefixed && !Character.isDigit(number.charAt(0))) {
			return false;
		}
		String extras = caseSensitive ? numberExtras : numberExtras.toLowerCase();
		for (int i = 0; i < number.length(); i++) {
			// Every remaining character must be a digit or an extra: with extras abcdef, 1f passes
			// and 1g fails; case-insensitive matching lower-cases both sides first.
			if (!Character.isDigit(number.charAt(i)) && extras.indexOf(number.charAt(i)) < 0) {
				return false;
			}
		}
		return true;
	}
}
