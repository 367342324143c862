/*
 * Checks SubCharSequence views, which compare and hash by content, and the StringUtilities search
 * and escape helpers used on source lines.
 */
package util.string;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StringUtilitiesTest {
	@Test
	void subCharSequenceComparesContent() {
		String line = "  ld a,COUNT+1";
		// Indices count from the start of the view: in "ld a,COUNT+1" the name spans 5 to 10.
		SubCharSequence operand = SubCharSequence.from(line.subSequence(2, line.length()), 5, 10);
		assertEquals("COUNT", operand.toString());
		assertEquals(5, operand.getBeginIndex());
		assertEquals(10, operand.getEndIndex());
		Map<SubCharSequence, CharSequence> definitions = new HashMap<>();
		definitions.put(SubCharSequence.from("COUNT"), "3");
		// Equal content and String's hash let the view find a key built from a String.
		assertEquals("3", definitions.get(operand));
		assertEquals("COUNT".hashCode(), operand.hashCode());
		assertEquals("OU", operand.subSequence(1, 3).toString());
		assertEquals(SubCharSequence.from("x", 1, 1), SubCharSequence.from("", 0, 0));
	}
	
	@Test
	void parserOverloads() {
		CharSequence line = new StringBuilder("\tdb \"a;b\" ; comment");
		assertEquals("db \"a;b\" ; comment", StringUtilities.trim(line).toString());
		// The last quote is at 8, so the search from 9 skips the ';' inside the string and finds
		// the comment at 10.
		assertEquals(10, StringUtilities.indexOf(line, ';', StringUtilities.lastIndexOf(line, '"') + 1));
		assertEquals(6, StringUtilities.indexOf(line, ';'));
		assertEquals(1, StringUtilities.indexOf("~<", '<'));
		assertTrue(StringUtilities.startsWithIgnoreCase("x = strlen(\"ab\")", "STRLEN", 4));
		assertFalse(StringUtilities.startsWithIgnoreCase(".DB", "DBRND"));
		assertTrue(StringUtilities.equalsIgnoreCase("Ld", SubCharSequence.from("xlDx", 1, 3)));
		String macro = "STRSUB(x) STRLEN(y)";
		assertEquals(10, StringUtilities.lastIndexOfIgnoreCase(macro, "str"));
		// Searching back from 9 skips STRLEN at 10 and finds STRSUB at 0.
		assertEquals(0, StringUtilities.lastIndexOfIgnoreCase(macro, "str", 9));
		assertEquals(2, StringUtilities.lastIndexOf("abab", "ab", 3));
		assertEquals(-1, StringUtilities.indexOfIgnoreCase("ram", "ROM"));
		// The six characters hold one escape, so the quoted text decodes to 6 - 1 - 2 = 3
		// characters.
		assertEquals(3, "\"a\\nb\"".length() - StringUtilities.countEscapedChars("\"a\\nb\"") - 2);
		// The range 1 to 4 covers only the escaped backslash, not the later \n.
		assertEquals(1, StringUtilities.countEscapedChars("\"a\\\\b\\n\"", 1, 4));
		assertEquals(2, StringUtilities.count("\"a\\\"b\\\"\"", "\\\""));
		assertEquals("ab", StringUtilities.concat(StringUtilities.subSequence("xa", 1), "b").toString());
	}
}
