package highlighting;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The highlighter files shipped in Highlighters/, loaded the way Debugger.updateHighlighter picks
 * the class by the extension, colour a disassembly line with an annotation the debugger appended.
 */
class HighlighterTest {

	@ParameterizedTest
	@ValueSource(strings = {"WLA DX Z80 Assembler.chl", "GBz80.xml", "WLA Z80 Notepad++ UDL.xml"})
	void coloursKeywordNumberAndCommentAndKeepsTags(String name) throws Exception {
		File file = new File("Highlighters", name);
		// The extension picks the loader: .chl files are ConTEXT, the others Notepad++ XML.
		Highlighter highlighter = name.endsWith(".chl") ? ConTEXTHighlighter.loadFromFile(file) : NotepadPlusPlusHighlighter.loadFromFile(file);

		// The tab becomes four &nbsp;; the font tag from the debugger stays markup, while the
		// literal "&" and "<" get escaped.
		String html = highlighter.highlight("\tLD a, $1F\t; <font color=\"red\">hit</font> & <2");

		assertEquals("<html>&nbsp;&nbsp;&nbsp;&nbsp;<font color=\"#0000ff\"><b>LD</b></font>&nbsp;<font color=\"#800080\">a</font>,&nbsp;<font color=\"#ff0000\">$1F</font>"
				+ "&nbsp;&nbsp;&nbsp;&nbsp;<font color=\"#008000\"><i>;&nbsp;<font color=\"red\">hit</font>&nbsp;&amp;&nbsp;&lt;2</i></font></html>", html);
	}
}
