package assembler.rgbds;

import assembler.AbstractZ80ParseResult;
import assembler.Macro;
import assembler.ROMBankMap;
import assembler.Section;
import assembler.Z80Assembler;
import assembler.Z80Instruction;
import assembler.Z80SourceLine;
import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.ParseException;
import assembler.parsers.UnknownIdentifierException;

import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.RgbdsDialect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.string.StringUtilities;
import util.string.SubCharSequence;

/**
 * This is the source file parser for the assembling RGBDS dialect.
 */
public final class RGBDSParser {

	/**
	 * Create _NARG for macros.
	 */
	private static final SubCharSequence NARGS = SubCharSequence.from("_NARG");
	
	/**
	 * Operators that, at the start of a token or the end of the previous one, glue adjacent tokens
	 * into a single operand in addOperandToList.
	 */
	private static final String OPERATORS = "|&^<>+-!=#%~*/";
	/**
	 * Characters that continue an operand token in splitOperands instead of ending it; '%' appears
	 * twice, which has no effect on indexOf.
	 */
	private static final String OPERATORS_AND_IDENTIFIER_SYMBOLS = "|&^<>+-!=#%~*/[]:?%.@";
	
	/**
	 * Return value for {@link #evaluateExpression(ExpressionEvaluator, CharSequence)} if evaluation failed.
	 */
	private static final int EVALUATION_FAILED = 0xC0000000;
	
	/**
	 * Hidden constructor.
	 */
	private RGBDSParser() {}
	
	/**
	 * Reads the given file, removes all comments, labels and adds all Z80-commands to the
	 * <b>assembler</b>.
	 * 
	 * @param file the file containing the Z80-commands using RGBDS generic and Gameboy specific syntax
	 * @param assembler the assembler used to assemble the Z80 code
	 * @param expressionEvaluator the expression evaluator used to calculate values of named constants
	 * @return {@code ParseResult} object
	 * @throws IOException if opening or reading from the file fails
	 */
	public static ParseResult readLines(File file, Z80Assembler assembler,
			ExpressionEvaluator expressionEvaluator) throws IOException {
		// A File-based call makes that file the root file, so after reading it the project
		// directory scan and completion below run; depth starts at 1. A bare file name has no
		// parent folder; its absolute form has one.
		if (file.getParentFile() == null)
			file = file.getAbsoluteFile();
		return readLines(file, new ParsingState(file, assembler,
				expressionEvaluator, 4), 1);
	}
	
	/**
	 * Reads the given {@code String} <b>text</b>, removes all comments, labels and adds
	 * all Z80-commands to the <b>assembler</b>.
	 * 
	 * @param text the string containing code using RGBDS generic and Gameboy specific syntax
	 * @param maxBytePrefixLength the maximum number of bytes of DB/DW/DS-statements output
	 *                            in the similar sequence that no bytes are omitted
	 * @param assembler the {@code Z80Assembler} used to assemble the Z80 code
	 * @param expressionEvaluator the expression evaluator used to calculate values of named constants
	 * @return {@code ParseResult} object
	 * @throws IOException if opening or reading from the file fails
	 */
	public static ParseResult readLines(String text, int maxBytePrefixLength, Z80Assembler assembler,
			ExpressionEvaluator expressionEvaluator) throws IOException {
		// A null file means no root file, so no sibling files are scanned; the last open section
		// is closed here with ParsingState.complete().
		ParsingState ps = new ParsingState(null, assembler, expressionEvaluator, maxBytePrefixLength);
		ParseResult result = readLines(new StringReader(text), null, ps, 1);
		ps.complete();
		return result;
	}
	
	/**
	 * Reads the given {@code Reader} <b>reader</b>, removes all comments, labels and adds
	 * all Z80-commands to the <b>assembler</b>.
	 * 
	 * @param reader the {@code Reader} from which the code is read, the {@code Reader} will be closed
	 * @param file the file that is parsed
	 * @param maxBytePrefixLength the maximum number of bytes of DB/DW/DS-statements output
	 *                            in the similar sequence that no bytes are omitted
	 * @param assembler the {@link Z80Assembler} used to assemble the {@code Z80} code
	 * @param expressionEvaluator the expression evaluator used to calculate values of named constants
	 * @return {@link ParseResult} object
	 * @throws IOException if reading from {@code file} fails
	 */
	public static ParseResult readLines(Reader reader, File file, int maxBytePrefixLength,
			Z80Assembler assembler, ExpressionEvaluator expressionEvaluator) throws IOException {
		return readLines(reader, file, new ParsingState(file, assembler,
				expressionEvaluator, maxBytePrefixLength), 1);
	}

	/**
	 * Reads the given {@code File} and passes all lines to the
	 * {@link #readLine(ParsingState, int, File, CharSequence, List, int)} method. The file has its
	 * parsed status set to {@code true} in the parsing state <b>ps</b>.
	 * 
	 * @param file the {@code File} to parse
	 * @param ps the state to store in
	 * @param depth the depth of inlined {@code INCLUDE}-directives, this will stop inlining source code
	 *              files if it is too high
	 * @return {@link ParseResult} object
	 * @throws IOException if reading from {@code file} fails
	 */
	private static ParseResult readLines(File file, ParsingState ps, int depth) throws IOException {
		// The stream is closed by the Reader overload once all lines have been read; an exception
		// thrown while reading leaves it open.
		return readLines(new FileInputStream(file), file, ps, depth);
	}
	
	/**
	 * Reads the given {@code InputStream}, decodes it with {@code UTF-8} and passes all lines to the
	 * {@link #readLine(ParsingState, int, File, CharSequence, List, int)} method. It exists only to
	 * simplify conversion from {@code InputStream} to {@code Reader}.
	 * 
	 * @param inputStream the {@code InputStream} to parse
	 * @param file the file that corresponds to {@code inputStream}
	 * @param ps the state to store in
	 * @param depth the depth of inlined {@code INCLUDE}-directives, this will stop inlining source code
	 *              files if it is too high
	 * @return {@link ParseResult} object
	 * @throws IOException if reading from {@code file} fails
	 */
	private static ParseResult readLines(InputStream inputStream, File file, ParsingState ps, int depth)
			throws IOException {
		// The decoding is fixed to UTF-8, regardless of the platform default charset.
		return readLines(new InputStreamReader(inputStream, "UTF-8"), file, ps, depth);
	}
	
	/**
	 * Reads the given {@code Reader} and passes all lines to the
	 * {@link #readLine(ParsingState, int, File, CharSequence, List, int)} method. If {@code file} is
	 * the root file, further source files of the project are read and the parsing is completed.
	 * 
	 * @param inputStreamReader the {@code Reader} to parse, it will be closed
	 * @param file the file that corresponds to {@code inputStreamReader}
	 * @param ps the state to store in
	 * @param depth the depth of inlined {@code INCLUDE}-directives, this will stop inlining source code
	 *              files if it is too high
	 * @return {@link ParseResult} object
	 */
	private static ParseResult readLines(Reader inputStreamReader, File file, ParsingState ps, int depth)
			throws IOException {
		// This list is only used as the empty repeat buffer for top-level lines; parsed output
		// goes to ps.lines, which all nested reads share.
		List<Z80SourceLine> lines = new ArrayList<>();
		BufferedReader br = inputStreamReader instanceof BufferedReader ? (BufferedReader) inputStreamReader
				: new BufferedReader(inputStreamReader);
		int lineNumber = 0;
		for (String input = br.readLine(); input != null; input = br.readLine()) {
			// Line numbers are zero-based, and every top-level line is read one level deeper than
			// the file itself.
			readLine(ps, lineNumber++, file, input, lines, depth + 1);
		}
		inputStreamReader.close();
		// The file is marked as parsed only after all its lines are read, so a file that includes
		// itself is cut off by the depth limit in readLine and not by this set.
		ps.addParsedFile(file);
		// Compared by reference, so only the exact File object passed to the public entry point
		// triggers the project scan and completion.
		if (file != null && file == ps.rootFile) {
			File parentFile = file.getParentFile();
			String parentName = parentFile.getName();
			// Sibling files are pulled in when the root file lives in a src-like folder, or when
			// the grandparent has a .vscode folder without an extensions subfolder.
			if ((new File(parentFile.getParentFile(), ".vscode").isDirectory()
					&& !new File(new File(parentFile.getParentFile(), ".vscode"), "extensions").isDirectory())
					|| "src".equalsIgnoreCase(parentName) || "srcs".equalsIgnoreCase(parentName)
					|| "source".equalsIgnoreCase(parentName)
					|| "code".equalsIgnoreCase(parentName)) {
				String name = file.getName();
				int dotIndex = name.lastIndexOf('.');
				if (dotIndex >= 0) {
					// The scan starts one level above the source folder and falls back to the
					// folder itself at the filesystem root; the extension includes the dot, e.g.
					// ".asm".
					readFilesWithExtension(parentFile.getParentFile() != null
							? parentFile.getParentFile() : parentFile,
							name.substring(dotIndex), ps);
				}
			}
			// home.asm next to the root file is read last, unless the scan above or an INCLUDE has
			// already read it.
			File homeFile = new File(parentFile, "home.asm");
			if (homeFile.exists() && !ps.isParsed(homeFile)) {
				readLines(homeFile, ps, 1);
			}
			// Must stay after every extra file has been read, because it closes the section left
			// open by the last file.
			ps.complete();
		}
		return new ParseResult(ps);
	}

	/**
	 * Reads files with {@code extension} from the file or folder with the name {@code file}
	 * and its subfolders.
	 * 
	 * @param file the file or folder to read
	 * @param extension the file extension that needs to be read
	 * @param ps the state to store in
	 */
	private static void readFilesWithExtension(final File file, final String extension, ParsingState ps)
			throws IOException {
		if (file.isDirectory()) {
			// listFiles returns null for an unreadable directory, which would throw a
			// NullPointerException here; subdirectories always pass the filter so the scan
			// recurses.
			for (File f : file.listFiles(new FileFilter() {
				@Override public boolean accept(File pathname) {
					return pathname.isDirectory() || pathname.getName().endsWith(extension);
				}
			})) {
				readFilesWithExtension(f, extension, ps);
			}
		} else if (!ps.isParsed(file)) {
			// The isParsed check stops a file that was already included or scanned from being read
			// twice, which would duplicate its lines and definitions.
			readLines(file, ps, 1);
		}
	}
	
	/**
	 * Removes comments and adds the content of {@code line} to {@code lines}.
	 * 
	 * @param ps the ParsingState containing parsing entities
	 * @param lineNumber the numeber of the line
	 * @param file the file containing the line
	 * @param line the current line
	 * @param repeatBuffer the buffered lines used by the {@code REPT} and {@code FOR} directive, which
	 *                     have not been encountered yet in the REPT-ENDR-block
	 * @param depth the depth of {@code readLine} calls, this will stop {@code INCLUDE} statements from
	 *              recursively including and executing the same file
	 */
	private static void readLine(ParsingState ps, int lineNumber, File file, CharSequence line,
			List<Z80SourceLine> repeatBuffer, int depth) throws IOException {
		// This caps nesting of INCLUDE, macro expansion and REPT/FOR bodies at 32 levels; any
		// deeper line is dropped without output or error.
		if (depth >= 32) return;
		List<Z80SourceLine> lines = ps.lines;
		List<Section> sections = ps.sections;
		Deque<Section> sectionStack = ps.sectionStack;
		Map<SubCharSequence, Macro> macros = ps.macros;
		Map<SubCharSequence, Integer> macroCalls = ps.macroCalls;
		Map<SubCharSequence, CharSequence> definitions = ps.definitions;
		Map<SubCharSequence, CharSequence> equs = ps.equs;
		Z80Assembler assembler = ps.assembler;
		ExpressionEvaluator expressionEvaluator = ps.expressionEvaluator;
		CharSequence lineWithoutComments = line;
		try {
			int endIndex = StringUtilities.indexOf(lineWithoutComments, "*/");
			if (ps.blockComment && endIndex >= 0) {
				lineWithoutComments = StringUtilities.subSequence(lineWithoutComments, endIndex + "*/".length());
				ps.blockComment = false;
			}
			if (ps.blockComment) {
				// Lines inside a block comment are emitted as comment lines, with size -1, so they
				// produce no code.
				lines.add(new RGBDSSourceLine(-1, lineNumber, file, "; " + line));
				return;
			}
			// Interpret ';' in string, if found string
			int index = (StringUtilities.indexOf(lineWithoutComments, '"')
					& Integer.MAX_VALUE) < StringUtilities.indexOf(lineWithoutComments, ';')
							? StringUtilities.indexOf(lineWithoutComments, ';',
									StringUtilities.lastIndexOf(lineWithoutComments, '"') + 1)
							: StringUtilities.indexOf(lineWithoutComments, ';');
			lineWithoutComments = StringUtilities.trim(
					index >= 0 ? StringUtilities.subSequence(lineWithoutComments, 0, index)
							: lineWithoutComments);
			// A blank line inside a REPT/FOR body is buffered so that it repeats with the body;
			// otherwise it is emitted as is.
			if (StringUtilities.isEmpty(lineWithoutComments)) {
				if (!repeatBuffer.isEmpty()) {
					repeatBuffer.add(new RGBDSSourceLine(line));
				} else {
					lines.add(new RGBDSSourceLine(line));
				}
				return;
			}
			index = StringUtilities.indexOf(lineWithoutComments, "/*");
			// a block comment closed on this line keeps the text after it
			endIndex = index >= 0 ? StringUtilities.indexOf(lineWithoutComments, "*/", index + 2) : -1;
			if (index >= 0) {
				lineWithoutComments = StringUtilities.trim(StringUtilities.concat(
						StringUtilities.subSequence(lineWithoutComments, 0, index),
						endIndex >= 0 ? " " + StringUtilities.subSequence(lineWithoutComments, endIndex + 2) : ""));
			}
			ps.blockComment = index >= 0 && endIndex < 0;
			if (StringUtilities.isEmpty(lineWithoutComments)) {
				lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
				return;
			}
			// MACRO and ENDM are only recognised outside skipped IF branches, so a macro defined
			// in a false branch is never registered.
			if (!ps.skipToNextIfPart) {
				if (StringUtilities.equalsIgnoreCase(lineWithoutComments, "ENDM")) {
					if (ps.currentMacro != null) {
						// The macro is registered under its name only at ENDM; a second definition
						// with the same name replaces the first.
						macros.put(SubCharSequence.from(ps.currentMacro.getName()), ps.currentMacro);
					} else {
						System.err.println("ENDM encountered before encountering a MACRO head");
					}
					ps.currentMacro = null;
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				} else if (StringUtilities.startsWithIgnoreCase(lineWithoutComments, "MACRO")) {
					int startIndex = "MACRO".length();
					for (; startIndex < lineWithoutComments.length()
							&& lineWithoutComments.charAt(startIndex) <= ' '; startIndex++);
					int endOfMacroName = startIndex;
					for (; endOfMacroName < lineWithoutComments.length()
							&& lineWithoutComments.charAt(endOfMacroName) > ' '; endOfMacroName++);
					CharSequence macroName = StringUtilities.subSequence(lineWithoutComments,
							startIndex, endOfMacroName);
					// The form is "MACRO name"; the form "name: MACRO" is handled in the label
					// loop further down.
					ps.currentMacro = new Macro(macroName, new CharSequence[0]);
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				}
			}
			// While a macro is being defined, its body lines are recorded for later expansion and
			// emitted with size -1, so the definition itself assembles nothing.
			if (ps.currentMacro != null) {
				RGBDSSourceLine newLine = new RGBDSSourceLine(-1, lineNumber, file, line);
				lines.add(newLine);
				ps.currentMacro.addLine(newLine);
				return;
			}
			// A non-empty repeat buffer means a REPT/FOR header has been seen; every line until
			// the matching ENDR is collected and not assembled.
			if (!ps.skipToNextIfPart && !repeatBuffer.isEmpty()) {
				if (StringUtilities.equalsIgnoreCase(lineWithoutComments, "ENDR")) {
					// Starting at -1 for this ENDR, every nested REPT/FOR in the buffer adds one
					// and every nested ENDR takes one away; only a balance of zero or less means
					// this ENDR closes the outer block, e.g. REPT, REPT, ENDR leaves 0.
					int repetitionBalance = -1;
					for (Z80SourceLine l : repeatBuffer) {
						CharSequence trim = StringUtilities.trim(l.toString());
						if (!StringUtilities.isEmpty(trim)) {
							if (StringUtilities.equalsIgnoreCase(trim, "ENDR")) {
								repetitionBalance--;
							} else if (StringUtilities.startsWithIgnoreCase(trim, "REPT")
									|| StringUtilities.startsWithIgnoreCase(trim, "FOR")) {
								repetitionBalance++;
							}
						}
					}
					if (repetitionBalance <= 0) {
						String repeatLine = repeatBuffer.remove(0).toString();
						CharSequence[] repeatParts = splitOperands(repeatLine);
						// The count is the last operand of the header, e.g. 3 in "REPT 3" or in
						// "FOR i, 3".
						int numRepetitions = evaluateExpression(expressionEvaluator,
								repeatParts[repeatParts.length - 1]);
						// An unknown count gives EVALUATION_FAILED, which is negative, so the
						// header is emitted uncommented and the body is not expanded.
						if (numRepetitions < 0)
							lines.add(new RGBDSSourceLine(repeatLine));
						else
							lines.add(new RGBDSSourceLine("; " + repeatLine));
						List<Z80SourceLine> newLines = new ArrayList<>();
						// A REPT body of exactly one line is expanded once for its own output, so
						// that the emitted line can be reused for the fast path below.
						if (repeatBuffer.size() == 1 && !StringUtilities.equalsIgnoreCase(repeatParts[0], "FOR")) {
							Z80SourceLine repeatingLine = repeatBuffer.remove(0);
							if (numRepetitions > 0) {
								readLine(ps, repeatingLine.getLineNumber(), repeatingLine.getFile(),
										repeatingLine.toString(), newLines, depth + 1);
							}
							RGBDSSourceLine addedLine = ((RGBDSSourceLine) lines.get(lines.size() - 1));
							// For more than 1000 repetitions the single emitted line is not parsed
							// again: it is replaced by a line repeated numRepetitions times, and
							// the section size grows by the remaining count times its size.
							if (numRepetitions > 1000) {
								lines.set(lines.size() - 2, new RGBDSSourceLine(repeatLine));
								lines.set(lines.size() - 1, addedLine.repeatLine(numRepetitions));
								ps.sectionSize += addedLine.getSize() * (numRepetitions - 1);
								lines.add(new RGBDSSourceLine(line));
								return;
							}
							// The body is read again count-1 times here, because it has already
							// been read once above.
							for (int k = 1; k < numRepetitions; k++) {
								readLine(ps, repeatingLine.getLineNumber(), repeatingLine.getFile(),
										repeatingLine.toString(), newLines, depth + 1);
							}
							if (numRepetitions < 0) {
								lines.add(new RGBDSSourceLine(line));
							} else {
								lines.add(new RGBDSSourceLine("; " + line));
							}
							return;
						}
						// For "FOR name, n" the iterator name is the second operand; for REPT it
						// is null.
						CharSequence iteratorName = StringUtilities.equalsIgnoreCase(repeatParts[0], "FOR")
								? repeatParts[1] : null;
						// Each pass sets the iterator to the pass index, 0 to n-1, and replaces \@
						// with that index before the body line is parsed again.
						for (int k = 0; k < numRepetitions; k++) {
							if (iteratorName != null) {
								addDefinition(iteratorName, Integer.toString(k), definitions);
							}
							for (Z80SourceLine l : repeatBuffer) {
								readLine(ps, l.getLineNumber(), l.getFile(), l.toString()
										.replace("\\@", Integer.toString(k)), newLines, depth + 1);
							}
						}
						// The iterator is removed after the loop, so it is not visible after ENDR.
						// With REPT, the key is null and nothing is removed.
						definitions.remove(iteratorName);
						repeatBuffer.clear();
						lines.add(new RGBDSSourceLine("; " + line));
						return;
					}
				}
				// Lines are buffered with their own line number and file, so that expanded lines
				// point back to their source.
				repeatBuffer.add(new RGBDSSourceLine(lineNumber, file, line));
				return;
			}
			// IFs opened inside a skipped branch only count up nestedIfs, so an ENDC with a
			// non-zero count just counts down. The inner check compares the value before the
			// decrement, which is never 0 here.
			if (StringUtilities.equalsIgnoreCase(lineWithoutComments, "ENDC")) {
				if (ps.nestedIfs != 0) {
					if (ps.nestedIfs-- == 0) {
						ps.skipToNextIfPart = false;
					}
				} else {
					ps.skipToNextIfPart = false;
				}
				lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
				return;
			}
			// ELSE only flips the skip state at the outermost skipped level; an ELSE inside a
			// nested skipped IF is ignored.
			if (StringUtilities.equalsIgnoreCase(lineWithoutComments, "ELSE")) {
				if (ps.nestedIfs == 0) {
					ps.skipToNextIfPart = !ps.skipToNextIfPart;
				}
				lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
				return;
			}
			// An "IF" must be followed by whitespace, so words such as IFDEF or a label that
			// starts with "IF" do not match.
			if (lineWithoutComments.length() > 2 && StringUtilities.startsWithIgnoreCase(lineWithoutComments,
					"IF") && lineWithoutComments.charAt(2) <= ' ') {
				if (ps.skipToNextIfPart) {
					ps.nestedIfs++;
				} else {
					int startIndex = 2;
					for (; startIndex < lineWithoutComments.length()
							&& lineWithoutComments.charAt(startIndex) <= ' '; startIndex++);
					CharSequence ifCondition = lineWithoutComments.subSequence(startIndex,
							lineWithoutComments.length());
					CharSequence[] ifParts = splitOperands(ifCondition);
					// In "IF DEF(x)" and "IF !DEF(x)", the branch is skipped when the name's
					// presence matches the '!' (XOR), e.g. DEF(x) with x defined does not skip.
					// Only definitions are checked, not macros or labels.
					if (StringUtilities.startsWithIgnoreCase(ifParts[0], "DEF")
							|| StringUtilities.startsWithIgnoreCase(ifParts[0], "!DEF")) {
						int startOfCondition = StringUtilities.indexOf(ifParts[0], '(') + 1;
						if (startOfCondition > 0) {
							ps.skipToNextIfPart = definitions.containsKey(SubCharSequence.from(
									ifParts[0].subSequence(startOfCondition, ifParts[0].length() - 1)))
									^ ifCondition.charAt(0) != '!';
						}
						lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
						return;
					}
					// Other conditions first get their definitions and STR/LOW/HIGH calls inlined,
					// so that the evaluator sees plain numbers.
					ifCondition = inlineDefinitions(ifCondition, definitions, definitions);
					ifCondition = inlineFunctionCalls(ifCondition, expressionEvaluator);
					ifParts = splitOperands(ifCondition);
					// ISCONST is true only when its argument, after inlining, parses as a decimal
					// Java int; hex or symbolic constants count as not constant.
					if (StringUtilities.startsWithIgnoreCase(ifParts[0], "ISCONST")) {
						int startOfCondition = StringUtilities.indexOf(ifParts[0], '(') + 1;
						if (startOfCondition >= 0) {
							int endOfCondition = StringUtilities.indexOf(ifParts[0], ')', startOfCondition);
							if (endOfCondition >= 0) {
								CharSequence arg = StringUtilities.trim(
										ifCondition.subSequence(startOfCondition, endOfCondition));
								try {
									Integer.parseInt(arg.toString());
									ps.skipToNextIfPart = false;
								} catch (NumberFormatException e) {
									ps.skipToNextIfPart = true;
								}
								lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
								return;
							}
						}
					}
					// A condition that cannot be evaluated gives EVALUATION_FAILED, which is
					// non-zero, so its branch is taken.
					ps.skipToNextIfPart = !(evaluateExpression(expressionEvaluator, ifParts[0]) != 0);
				}
				lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
				return;
			} else if (ps.skipToNextIfPart) {
				lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
				return;
			}
			// POPS records the current section with its size so far, then restores the pushed one;
			// on an empty stack ArrayDeque.pop throws NoSuchElementException, which is recorded as
			// a parse exception.
			if (StringUtilities.equalsIgnoreCase(lineWithoutComments, "POPS")) {
				if (ps.currentSection != null) {
					Section currentSection = ps.currentSection;
					CharSequence sectionName = currentSection.getName();
					sections.add(new Section(sectionName, currentSection.getMode(), ps.sectionSize,
							currentSection.getOrg(), currentSection.getBank(),
							currentSection.getBegin(), lines.size()));
				}
				ps.currentSection = sectionStack.pop();
				ps.sectionSize = ps.sectionSizeStack.pop();
				lines.add(new RGBDSSourceLine(line));
				return;
			} else if (StringUtilities.equalsIgnoreCase(lineWithoutComments, "PUSHS")) {
				// After PUSHS there is no current section until a SECTION directive; sectionSize
				// is saved with it and restored by POPS.
				sectionStack.push(ps.currentSection);
				ps.sectionSizeStack.push(ps.sectionSize);
				ps.currentSection = null;
				lines.add(new RGBDSSourceLine(line));
				return;
			}
			// The open section is closed at lines.size(), so it ends just before the SECTION line.
			if (StringUtilities.startsWithIgnoreCase(lineWithoutComments, "SECTION")) {
				ps.ramSectionDefinition = false;
				if (ps.currentSection != null) {
					Section currentSection = ps.currentSection;
					CharSequence sectionName = currentSection.getName();
					ps.currentSection = null;
					sections.add(new Section(sectionName, currentSection.getMode(), ps.sectionSize,
							currentSection.getOrg(), currentSection.getBank(),
							currentSection.getBegin(), lines.size()));
				}
				CharSequence[] sectionDirectivies = splitOperands(lineWithoutComments);
				if (sectionDirectivies.length > 2) {
					// The third operand is the memory type; anything that does not start with ROM
					// (WRAM0, HRAM, ...) is treated as a RAM section, whose labels are parsed as
					// definitions and not assembled.
					if (!StringUtilities.startsWithIgnoreCase(sectionDirectivies[2], "ROM")) {
						ps.ramSectionDefinition = true;
						lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
						return;
					} else {
						// Quotes are removed from the section name by dropping its first and last
						// character.
						CharSequence sectionName = sectionDirectivies[1].charAt(0) == '"'
								? sectionDirectivies[1].subSequence(1, sectionDirectivies[1].length() - 1)
								: sectionDirectivies[1];
						int sectionAddress = -1;
						// A fourth operand that is not a BANK or ALIGN keyword is taken as an
						// address in the form TYPE[addr]; the part between '[' and the last
						// character is evaluated.
						if (sectionDirectivies.length > 3
								&& !StringUtilities.startsWithIgnoreCase(sectionDirectivies[3], "BANK")
								&& !StringUtilities.startsWithIgnoreCase(sectionDirectivies[3], "ALIGN")) {
							try {
								sectionAddress = evaluateExpression(expressionEvaluator,
										sectionDirectivies[3].subSequence(
												StringUtilities.indexOf(sectionDirectivies[3], '[') + 1,
												sectionDirectivies[3].length() - 1));
							} catch (Exception e) {
								// Nothing.
							}
						}
						int sectionBank = 0;
						Section.Mode sectionMode = null;
						for (int k = 3; k < sectionDirectivies.length; k++) {
							if (StringUtilities.equalsIgnoreCase(sectionDirectivies[k], "BANK")
									&& k + 1 < sectionDirectivies.length) {
								try {
									sectionBank = evaluateExpression(expressionEvaluator, sectionDirectivies[k + 1]);
									sectionMode = Section.Mode.FREE;
								} catch (Exception e) {
									// Nothing.
								}
							} else if (StringUtilities.startsWithIgnoreCase(sectionDirectivies[k], "BANK[")) {
								try {
									sectionBank = evaluateExpression(expressionEvaluator,
											sectionDirectivies[k].subSequence("BANK[".length(),
													sectionDirectivies[k].length() - 1));
									sectionMode = Section.Mode.FREE;
								} catch (Exception e) {
									// Nothing.
								}
							}
						}
						// A fixed address sets SUPERFREE even when a BANK was also given, and a
						// section without either is SUPERFREE too; only BANK alone gives FREE.
						if (sectionAddress >= 0) {
							sectionMode = Section.Mode.SUPERFREE;
						} else {
							sectionAddress = 0;
						}
						if (sectionMode == null) {
							sectionMode = Section.Mode.SUPERFREE;
						}
						ps.currentSection = new Section(sectionName, sectionMode, 0, sectionAddress, sectionBank,
								lines.size(), lines.size());
						ps.sectionSize = 0;
					}
				}
				lines.add(new RGBDSSourceLine(line));
				return;
			} else if (StringUtilities.startsWithIgnoreCase(lineWithoutComments, "DEF")
					|| StringUtilities.startsWithIgnoreCase(lineWithoutComments, "REDEF")) {
				// This catches labels such as "DEFAULT:" as well; only an exact DEF/REDEF first
				// operand is handled as a definition, and everything else falls through to the
				// later checks.
				CharSequence[] definitionParts = splitOperands(lineWithoutComments);
				if (StringUtilities.equalsIgnoreCase(definitionParts[0], "DEF")
						|| StringUtilities.equalsIgnoreCase(definitionParts[0], "REDEF")) {
					parseDefinition(Arrays.copyOfRange(definitionParts, 1, definitionParts.length), definitions,
							equs, expressionEvaluator);
					lines.add(new RGBDSSourceLine(line));
					return;
				}
			} else if (StringUtilities.startsWithIgnoreCase(lineWithoutComments, "PURGE")) {
				CharSequence[] purgeParts = splitOperands(lineWithoutComments);
				for (int k = 1; k < purgeParts.length; k++) {
					// The map keys are SubCharSequence; removal depends on how SubCharSequence
					// compares with the operand's own type.
					definitions.remove(purgeParts[k]);
					equs.remove(purgeParts[k]);
				}
				lines.add(new RGBDSSourceLine(line));
				return;
			} else if (StringUtilities.startsWithIgnoreCase(lineWithoutComments, "CHARMAP")) {
				lines.add(new RGBDSSourceLine(line));
				return;
			}
			CharSequence label;
			do {
				// The loop strips one or more labels in front of the statement, e.g. "a: b: ld a,
				// b"; a label at column 0 needs no colon.
				label = parseLabel(lineWithoutComments, line.charAt(0) > ' ');
				int labelLength = label.length();
				for (; labelLength < lineWithoutComments.length()
						&& lineWithoutComments.charAt(labelLength) <= ' '; labelLength++);
				// Unless the statement starts with '.', a label counts only when a ':' follows it,
				// so "ld a, b" at column 0 is not taken as a label.
				if (lineWithoutComments.charAt(0) != '.' && (labelLength == lineWithoutComments.length()
						|| lineWithoutComments.charAt(labelLength) != ':')) {
					labelLength = -1;
				}
				label = labelLength >= 0 ? label : "";
				// Stops when there is no label or the whole rest is a macro name, so that a bare
				// macro call at column 0 is not eaten as a label.
				if (labelLength < 0 && (label.length() == 0
						|| macros.containsKey(SubCharSequence.from(lineWithoutComments)))) {
					break;
				}
				int labelEnd = label.length();
				for (; labelEnd < lineWithoutComments.length()
						&& ": \t".indexOf(lineWithoutComments.charAt(labelEnd)) >= 0; labelEnd++);
				lineWithoutComments = StringUtilities.subSequence(lineWithoutComments, labelEnd);
				// "name: MACRO" starts a macro definition named after the label.
				if (StringUtilities.equalsIgnoreCase(lineWithoutComments, "MACRO")) {
					ps.currentMacro = new Macro(label, new CharSequence[0]);
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				}
			} while (StringUtilities.indexOf(lineWithoutComments, ':') >= 0 && Character.isJavaIdentifierPart(
					lineWithoutComments.charAt(StringUtilities.indexOf(lineWithoutComments, ':') - 1)));
			if (lineWithoutComments.length() <= 1) {
				lines.add(new RGBDSSourceLine(line));
				return;
			}
			// Because && binds more tightly than ||, REPT matches on its prefix alone, while FOR
			// must be followed by whitespace at index 3 and more than four characters.
			if (StringUtilities.startsWithIgnoreCase(lineWithoutComments, "REPT")
					|| StringUtilities.startsWithIgnoreCase(lineWithoutComments, "FOR")
					&& lineWithoutComments.length() > 4 && lineWithoutComments.charAt(3) <= ' ') {
				// The header is stored with definitions and functions already inlined, so the
				// count is evaluated from its values at the time of the header.
				repeatBuffer.add(new RGBDSSourceLine(inlineFunctionCalls(
						inlineDefinitions(line, definitions, equs), expressionEvaluator)));
				return;
			}
			if (parseIncludeDirective(lineWithoutComments, lineNumber, file, line,
					ps, expressionEvaluator, depth)) return;
			int macroNameIndex = 0;
			for (; macroNameIndex < lineWithoutComments.length()
					&& (Character.isJavaIdentifierPart(lineWithoutComments.charAt(macroNameIndex))
					|| lineWithoutComments.charAt(macroNameIndex) == '#'); macroNameIndex++);
			// A macro name can contain '#'; the name must be the whole first identifier and must
			// match the stored key exactly, including case.
			Macro macro = macros.get(SubCharSequence.from(lineWithoutComments, 0, macroNameIndex));
			if (macro != null) {
				Integer macroCallCount = macroCalls.get(SubCharSequence.from(macro.getName()));
				// The first call of a macro gets index 0, the next 1, and so on; \@ expands to
				// this index so that local labels stay unique per expansion.
				Integer macroCallIndex = macroCallCount == null ? 0 : macroCallCount + 1;
				macroCalls.put(SubCharSequence.from(macro.getName()), macroCallIndex);
				int startOfMacroName = 0;
				// Finds a leading "label:" on the raw line; startOfMacroName is -1 when there is
				// none, so that +1 below starts at 0.
				for (; startOfMacroName < line.length() && line.charAt(startOfMacroName) > ' '
						&& line.charAt(startOfMacroName) != ':'; startOfMacroName++);
				startOfMacroName = startOfMacroName < line.length() && line.charAt(startOfMacroName)
						== ':' ? startOfMacroName : -1;
				CharSequence whitespaceInMacroArguments = StringUtilities.subSequence(line,
						startOfMacroName + 1, line.length());
				int whitespaceInMacroArgumentsIndex = 0;
				for (; whitespaceInMacroArgumentsIndex < whitespaceInMacroArguments.length()
						&& whitespaceInMacroArguments.charAt(whitespaceInMacroArgumentsIndex)
						<= ' '; whitespaceInMacroArgumentsIndex++) {
					// Nothing.
				}
				StringBuilder macroPrefixBuilder = new StringBuilder(StringUtilities.subSequence(
						whitespaceInMacroArguments, 0, whitespaceInMacroArgumentsIndex));
				// The prefix is padded so that the expanded body lines are indented like the call,
				// taking any label in front into account.
				while (macroPrefixBuilder.length() < whitespaceInMacroArgumentsIndex + startOfMacroName + 1) {
					macroPrefixBuilder.append(' ');
				}
				String macroPrefix = macroPrefixBuilder.toString();
				// The call line itself is emitted commented out, keeping any leading label text
				// before the ';'.
				lines.add(new RGBDSSourceLine(StringUtilities.concat(
						(startOfMacroName >= 0 ? StringUtilities.concat(
								StringUtilities.subSequence(line, 0, startOfMacroName + 1), ";") :
							";"), whitespaceInMacroArgumentsIndex > 0 ? StringUtilities.subSequence(
								whitespaceInMacroArguments, 1) : whitespaceInMacroArguments)));
				Map<SubCharSequence, CharSequence> macroArgumentDefinitions = new HashMap<>();
				CharSequence[] macroNameParts = splitOperands(
						StringUtilities.subSequence(lineWithoutComments, macroNameIndex));
				for (int k = 0; k < macroNameParts.length; k++) {
					// Arguments become \1, \2, ... in order, and _NARG is their count; an argument
					// past _NARG stays unreplaced in the body.
					macroArgumentDefinitions.put(SubCharSequence.from("\\" + (k + 1)), macroNameParts[k]);
				}
				macroArgumentDefinitions.put(SubCharSequence.from("\\@"), Integer.toString(macroCallIndex));
				macroArgumentDefinitions.put(NARGS, Integer.toString(macroNameParts.length));
				// Body lines are passed in with the caller's repeat buffer, so a macro called
				// inside a REPT body is collected with it.
				for (Z80SourceLine l : macro.getLines()) {
					readLine(ps, l.getLineNumber(), l.getFile(),
							StringUtilities.concat(macroPrefix, inlineDefinitions(l.toString(),
									macroArgumentDefinitions, macroArgumentDefinitions)),
							repeatBuffer, depth + 1);
				}
				// The closing marker drops one character of the prefix to make room for ';', which
				// keeps the columns lined up.
				lines.add(new RGBDSSourceLine(";" + (!StringUtilities.isEmpty(macroPrefix)
						? macroPrefix.substring(1) : macroPrefix) + "END OF " + macro.getName()));
				return;
			} else if (ps.ramSectionDefinition) {
				if (!parseDefinitions(ps, lineNumber, file,
						line, lineWithoutComments, depth)) {
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
				}
				return;
			}
			// ASSERT, FAIL and WARN are kept as text only; they are never evaluated and add no
			// size.
			if (StringUtilities.startsWithIgnoreCase(lineWithoutComments, "ASSERT")
					|| StringUtilities.startsWithIgnoreCase(lineWithoutComments, "FAIL")
					|| StringUtilities.startsWithIgnoreCase(lineWithoutComments, "WARN")) {
				lines.add(new RGBDSSourceLine(line));
				return;
			}
			// Definitions are inlined only at this point, after the macro lookup, so a definition
			// cannot rename a macro call.
			lineWithoutComments = inlineDefinitions(lineWithoutComments, definitions, equs);
			lineWithoutComments = inlineFunctionCalls(lineWithoutComments, expressionEvaluator);
			if (StringUtilities.startsWithIgnoreCase(lineWithoutComments, "RS")) {
				if (StringUtilities.equalsIgnoreCase(lineWithoutComments, "RSRESET")) {
					// RSRESET sets the _RS counter back to 0 for later RB/RW/RL definitions.
					addDefinition("_RS", "0", definitions);
					lines.add(new RGBDSSourceLine(line));
					return;
				} else if (StringUtilities.startsWithIgnoreCase(lineWithoutComments, "RSSET")) {
					CharSequence[] sequenceParts = splitOperands(lineWithoutComments);
					if (sequenceParts.length == 2) {
						// RSSET keeps its operand as text; RB/RW/RL later parse it with
						// Integer.parseInt, so a value that is not decimal makes them fail
						// quietly.
						addDefinition("_RS", sequenceParts[1], definitions);
						lines.add(new RGBDSSourceLine(line));
						return;
					}
				}
			}
			if (parseDataDirective(lineWithoutComments, lineNumber, file, line, ps)) return;
			// A substring test, so names that contain "SET" or "EQU" also reach parseDefinitions,
			// which returns false when the line is not a definition.
			if ((StringUtilities.indexOf(lineWithoutComments, "EQU") >= 0
					|| StringUtilities.indexOf(lineWithoutComments, "SET") >= 0
					|| StringUtilities.indexOf(lineWithoutComments, '=') >= 0) && parseDefinitions(ps, lineNumber,
					file, line, lineWithoutComments, depth)) return;
			try {
				// "0+" is put before a '(' that follows a space or comma, so that e.g. "ld
				// a,(1+2)*3" is read as an expression. A parenthesised operand on its own, such as
				// (hl), also gets the prefix.
				Z80Instruction asm = assembler.assemble(lineWithoutComments.toString().replaceAll("([ ,])\\(", "$10+\\("));
				lines.add(new RGBDSSourceLine(lineNumber, file, line, asm));
				ps.sectionSize += asm.getSize();
				return;
			} catch (ParseException e) {
				// A line the assembler rejects can be a "label instruction" without a colon or a
				// definition; the exception is recorded only when that fails too.
				if (parseDefinitions(ps, lineNumber, file, line, lineWithoutComments, depth)) return;
				ps.addException(e);
			} catch (Exception t) {
				ps.addException(t);
			}
		} catch (RuntimeException re) {
			ps.addException(re);
		}
		// Every failure path ends here, so each input line still produces exactly one output line
		// at its level.
		lines.add(new RGBDSSourceLine(line));
	}
	
	/**
	 * Returns true when the line has been fully handled (a definition or an instruction after a
	 * leading label) and a line has been emitted. False means nothing was emitted.
	 */
	private static boolean parseDefinitions(ParsingState ps, int lineNumber, File file,
			CharSequence line, CharSequence lineWithoutComments, int depth) {
		List<Z80SourceLine> lines = ps.lines;
		Map<SubCharSequence, CharSequence> definitions = ps.definitions;
		Map<SubCharSequence, CharSequence> equs = ps.equs;
		Z80Assembler assembler = ps.assembler;
		ExpressionEvaluator expressionEvaluator = ps.expressionEvaluator;
		try {
			CharSequence[] lineParts = splitOperands(lineWithoutComments);
			// A single operand such as "x=5" is split around the first '=' into name, "=", value.
			if (lineParts.length == 1) {
				int k = StringUtilities.indexOf(lineParts[0], '=');
				if (k > 0) {
					CharSequence parts = lineParts[0];
					lineParts = new CharSequence[3];
					lineParts[0] = parts.subSequence(0, k);
					lineParts[1] = parts.subSequence(k, k + 1);
					lineParts[2] = parts.subSequence(k + 1, parts.length());
					parseDefinition(lineParts, definitions, equs, expressionEvaluator);
					lines.add(new RGBDSSourceLine(line));
					return true;
				}
			}
			if (lineParts.length >= 3 && (StringUtilities.equalsIgnoreCase(lineParts[1], "SET")
					|| StringUtilities.equalsIgnoreCase(lineParts[1], "EQU")
					|| StringUtilities.equalsIgnoreCase(lineParts[1], "EQUS")
					|| StringUtilities.equalsIgnoreCase(lineParts[1], "RB")
					|| StringUtilities.equalsIgnoreCase(lineParts[1], "RW")
					|| StringUtilities.equalsIgnoreCase(lineParts[1], "RL"))) {
				parseDefinition(lineParts, definitions, equs, expressionEvaluator);
				lines.add(new RGBDSSourceLine(line));
				return true;
			} else if (lineParts.length > 1) {
				lineWithoutComments = StringUtilities.trim(
						StringUtilities.subSequence(lineWithoutComments, lineParts[0].length()));
				Z80Instruction asm = assembler.assemble(
						lineWithoutComments.toString().replace("(", "0+("));
				lines.add(new RGBDSSourceLine(lineNumber, file, line, asm));
				ps.sectionSize += asm.getSize();
				return true;
			}
		} catch (ParseException e) {
			// Look for DB, DW, DS, INCBIN or INCLUDE at start.
			if (parseIncludeDirective(lineWithoutComments, lineNumber, file,
					line, ps, expressionEvaluator, depth)) return true;
			if (parseDataDirective(lineWithoutComments, lineNumber, file, line, ps)) return true;
		} catch (Exception t) {
			// Nothing to worry about.
		}
		return false;
	}
	
	/**
	 * Returns an empty sequence when there is no label, or when a name not at column 0 is neither
	 * local ('.') nor followed directly by ':' and does not reach the end of the line.
	 */
	public static CharSequence parseLabel(CharSequence lineWithoutComments, boolean atColumnZero) {
		int labelIndex = 0;
		int lineLength = lineWithoutComments.length();
		// We consider the labelStart if a label is defined at 0, or after a white-space.
		for (; labelIndex < lineLength && lineWithoutComments.charAt(labelIndex) <= ' '; labelIndex++);
		int labelStartIndex = labelIndex;
		if (labelIndex < lineLength && isLabelStart(lineWithoutComments.charAt(labelIndex++))) {
			// Cylcle through the name after a label was found.
			for (; labelIndex < lineLength && isLabelPart(lineWithoutComments.charAt(labelIndex)); labelIndex++);
		} else {
			// Undoes the increment made in the failed test, so labelIndex equals labelStartIndex
			// and the check below returns "".
			labelIndex--;
		}
		if (labelIndex <= labelStartIndex) {
			return "";
		}
		if (!atColumnZero && lineWithoutComments.charAt(labelStartIndex) != '.'
				&& labelIndex < lineWithoutComments.length() && lineWithoutComments.charAt(labelIndex) != ':') {
			return "";
		}
		// Return the label as a view on lineWithoutComments.
		return SubCharSequence.from(lineWithoutComments, labelStartIndex, labelIndex);
	}
	
	private static boolean isLabelStart(char c) {
		if (!Character.isJavaIdentifierStart(c) && c != '.') return false;
		return true;
	}
	
	private static boolean isLabelPart(char c) {
		if (!Character.isJavaIdentifierPart(c) && c != '#' && c != '@') return false;
		return true;
	}
	
	private static CharSequence[] splitOperands(CharSequence s) {
		List<CharSequence> operands = new ArrayList<>();
		int previousOperandEndIndex = 0;
		// Assume last chracter to be a comma such that "DB 0," represents a 0 and an empty string.
		boolean afterComma = false;
		for (int k = 0; k < s.length(); k++) {
			if (s.charAt(k) == ';') {
				addOperandToList(s, previousOperandEndIndex, k, afterComma, operands);
				// A ';' ends the scan; the rest of the text is dropped.
				previousOperandEndIndex = k = s.length();
			} else if (s.charAt(k) == '\'') {
				addOperandToList(s, previousOperandEndIndex, k, afterComma, operands);
				// A character literal takes 3 characters, or 4 with a backslash escape, e.g. 'a'
				// or '\n'; when the closing quote is missing, nothing is added and the characters
				// are skipped.
				int startIndex = k++;
				if (k < s.length() && s.charAt(k) == '\\') {
					k++;
				}
				k++;
				if (k < s.length() && s.charAt(k) == '\'') {
					addOperandToList(s, startIndex, k + 1, false, operands);
				}
				previousOperandEndIndex = k + 1;
				afterComma = false;
			} else if (s.charAt(k) == '"' && (k <= 0 || s.charAt(k - 1) != '\\')) {
				addOperandToList(s, previousOperandEndIndex, k, afterComma, operands);
				int startIndex = k++;
				for (; k < s.length() && (s.charAt(k) != '"' || s.charAt(k - 1) == '\\'); k++);
				if (k >= s.length()) {
					// An unterminated string throws IllegalArgumentException, which the callers
					// record as a parse exception.
					throw new IllegalArgumentException("Missing closing quotation mark in " + s);
				}
				addOperandToList(s, startIndex, k + 1, false, operands);
				previousOperandEndIndex = k + 1;
			} else if (s.charAt(k) == '(') {
				// A '(' right after an identifier is a function call and stays joined to its name,
				// e.g. HIGH(x); otherwise the parenthesis starts a new operand.
				if (k < 1 || !Character.isJavaIdentifierPart(s.charAt(k - 1))) {
					addOperandToList(s, previousOperandEndIndex, k, afterComma, operands);
					previousOperandEndIndex = k;
				}
				int parenthesesDepth = 0;
				// The group ends at the matching ')'; strings inside it are skipped whole so that
				// their parentheses do not count. Without a closing ')' it runs to the end of the
				// text.
				for (; k < s.length() && (s.charAt(k) != ')' || --parenthesesDepth > 0); k++) {
					if (s.charAt(k) == '"') {
						k++;
						while (k < s.length() && (s.charAt(k) != '"' || s.charAt(k - 1) == '\\')) {
							k++;
						}
					} else if (s.charAt(k) == '(') {
						parenthesesDepth++;
					}
				}
				afterComma = false;
				addOperandToList(s, previousOperandEndIndex, Math.min(s.length(), k + 1), afterComma, operands);
				previousOperandEndIndex = k + 1;
			} else if ((Character.isJavaIdentifierPart(s.charAt(k)) || OPERATORS_AND_IDENTIFIER_SYMBOLS.indexOf(
					s.charAt(k)) >= 0) && (s.charAt(k) != '$' || previousOperandEndIndex == k)) {
				// Consider $2901 as a whole, forbid $ in the middle of a ID (hence use else if instead of else).
			} else {
				if (addOperandToList(s, previousOperandEndIndex, k, afterComma, operands)) {
					// Only iterate if something was added.
					afterComma = false;
				}
				if (s.charAt(k) > ' ') {
					afterComma = s.charAt(k) == ',';
				}
				// A split at '$' keeps the '$' as the start of the next token.
				previousOperandEndIndex = s.charAt(k) == '$' ? k : k + 1;
			}
		}
		addOperandToList(s, previousOperandEndIndex, s.length(), afterComma, operands);
		return operands.toArray(new CharSequence[operands.size()]);
	}

	private static boolean addOperandToList(CharSequence s, int a, int b,
			boolean afterComma, List<CharSequence> operands) {
		if (b > a) {
			CharSequence currentOperand = StringUtilities.subSequence(s, a, b);
			CharSequence previousOperand = operands.isEmpty() ? null :
				operands.get(operands.size() - 1);
			// Add all operand tokens together into single argument if they
			// are not separated by commas.
			if (operands.isEmpty() || afterComma ||
					OPERATORS.indexOf(s.charAt(a)) < 0 && (previousOperand == null ||
					OPERATORS.indexOf(previousOperand.charAt(
					previousOperand.length() - 1)) < 0) ||
					(currentOperand.length() > 1 && currentOperand.charAt(0) == '%')) {
				operands.add(currentOperand);
			} else {
				// Join operands if they are immediately after one another.
				if (previousOperand != null && previousOperand.charAt(
						previousOperand.length() - 1) == '%') {
					operands.set(operands.size() - 1,
							StringUtilities.concat(operands.get(operands.size() - 1),
									StringUtilities.concat(" ", currentOperand)));
				} else {
					operands.set(operands.size() - 1, StringUtilities.concat(
							operands.get(operands.size() - 1), currentOperand));
				}
			}
			return true;
		}
		return false;
	}
	
	private static void addDefinition(CharSequence defName, CharSequence defValue,
			Map<SubCharSequence, CharSequence> definitions) {
		definitions.put(SubCharSequence.from(defName), defValue);
	}
	
	/**
	 * Returns a version of {@code line} where all tokens that have a definition are replaced
	 * by their defined value.
	 * 
	 * @param line the line to be parsed for tokens
	 * @param firstDefinitions the map from identifiers to values used for all tokens after the first
	 *                         one, nothing is replaced if it is empty
	 * @param definitions the map from identifiers to values used for the first token
	 * @return a version of {@code line} where all defined tokens are replaced
	 */
	private static CharSequence inlineDefinitions(CharSequence line,
			Map<SubCharSequence, CharSequence> firstDefinitions,
			Map<SubCharSequence, CharSequence> definitions) {
		// When firstDefinitions is empty nothing is replaced, even if definitions holds entries.
		if (!firstDefinitions.isEmpty()) {
			// Offset of the token indices caused by earlier replacements.
			int shiftSofar = 0;
			List<SubCharSequence> tokens = splitTokens(line);
			for (SubCharSequence token : tokens) {
				if (!StringUtilities.isEmpty(token)) {
					CharSequence definition = null;
					// "{name}" and "{x:name}" are replaced by the raw definition; the format
					// letter is read but does not change the output.
					if (token.charAt(0) == '{') {
						if (token.length() > 2 && token.charAt(2) == ':') {
							definition = definitions.get(token.subSequence(3, token.length() - 1));
							if (definition != null) {
								switch (token.charAt(1)) {
								case 'h':
								case 'H':
									// Hex notation.
									break;
								case 'i':
								case 'I':
									break;
								case 'd':
								case 'D':
									// Decimal notation.
									break;
								case 'o':
								case 'O':
									// Octal notation.
									break;
								case 'b':
								case 'B':
									// Binary notation.
									break;
								}
							}
						} else {
							definition = definitions.get(token.subSequence(1, token.length() - 1));
						}
					} else if (token.charAt(0) == '"') {
						definition = "'" + token.subSequence(1, token.length() - 1) + "'";
					} else {
						definition = definitions.get(token);
					}
					if (definition != null) {
						CharSequence lineBefore = line.subSequence(0, shiftSofar + token.getBeginIndex());
						CharSequence lineAfter = line.subSequence(shiftSofar + token.getEndIndex(), line.length());
						line = StringUtilities.concat(StringUtilities.concat(lineBefore, definition), lineAfter);
						shiftSofar += definition.length() - (token.getEndIndex() - token.getBeginIndex());
					}
				}
				// Only the first token is looked up in definitions; from the second token on,
				// firstDefinitions is used.
				definitions = firstDefinitions;
			}
			return line;
		}
		return line;
	}
	
	/**
	 * Resolve STR-function calls with constant strings in the generic arguments and replaces the last
	 * occurrence of LOW() and HIGH() with a constant value applied.
	 * 
	 * @param line the line in which the function calls should be resolved
	 * @param expressionEvaluator the expression evaluator used to calculate values of named constants
	 * @return the given line with all STR-function calls with constant strings in the arguments resolved
	 */
	private static CharSequence inlineFunctionCalls(CharSequence line, ExpressionEvaluator expressionEvaluator) {
		// Scans from the back so that nested calls are resolved innermost first; after a
		// replacement the scan restarts at the end of the new line.
		for (int strIndex = StringUtilities.lastIndexOfIgnoreCase(line, "STR"); strIndex >= 0;
				strIndex = StringUtilities.lastIndexOfIgnoreCase(line, "STR", strIndex - 1)) {
			int openParenthesesIndex = StringUtilities.indexOf(line, '(', strIndex);
			if (openParenthesesIndex >= 0) {
				int closeParenthesesIndex = indexOfClosingParenthesis(line, openParenthesesIndex);
				// A missing ')' makes the index -1 and subSequence throw; this ends up in
				// readLine's RuntimeException handler.
				CharSequence[] args = splitOperands(line.subSequence(openParenthesesIndex + 1, closeParenthesesIndex));
				if (args.length <= 0) {
					break;
				}
				CharSequence before = line.subSequence(0, strIndex);
				CharSequence after = line.subSequence(closeParenthesesIndex + 1, line.length());
				CharSequence inline = null;
				if (StringUtilities.startsWithIgnoreCase(line, "STRLEN", strIndex)) {
					// The length counts escapes once and ignores the two quotes, e.g. "a\nb" gives
					// 3.
					inline = Integer.toString(args[0].length() - StringUtilities.countEscapedChars(args[0]) - 2);
				} else if (StringUtilities.startsWithIgnoreCase(line, "STRCAT", strIndex)) {
					inline = StringUtilities.concat(args[0].subSequence(1, args[0].length() - 1),
							args[1].subSequence(1, args[1].length() - 1));
				} else if (StringUtilities.startsWithIgnoreCase(line, "STRCMP", strIndex)) {
					// STRCMP compares the raw operands, quotes included, and inlines Java's
					// compareTo result, which can be any sign and size and not just -1, 0 or 1.
					inline = Integer.toString(args[0].toString().compareTo(args[1].toString()));
				} else if (StringUtilities.startsWithIgnoreCase(line, "STRIN", strIndex)) {
					inline = Integer.toString(StringUtilities.indexOf(
							args[0].subSequence(1, args[0].length() - 1),
							args[1].subSequence(1, args[1].length() - 1)) + 1);
				} else if (StringUtilities.startsWithIgnoreCase(line, "STRSUB", strIndex)) {
					// The start is 1-based, so position 1 points just after the opening quote. A
					// result of length 1 gets single quotes so that it reads as a character
					// literal.
					int from = Math.max(1, evaluateExpression(expressionEvaluator, args[1]));
					int length = evaluateExpression(expressionEvaluator, args[2]);
					String quoteChar = length == 1 ? "'" : "\"";
					inline = StringUtilities.concat(quoteChar, args[0].subSequence(
							from, from + length + StringUtilities.countEscapedChars(
							args[0], from, from + length)));
					inline = StringUtilities.concat(inline, quoteChar);
				} else if (StringUtilities.startsWithIgnoreCase(line, "STRUPR", strIndex)) {
					inline = args[0].toString().toUpperCase();
				} else if (StringUtilities.startsWithIgnoreCase(line, "STRLWR", strIndex)) {
					inline = args[0].toString().toLowerCase();
				} else {
					break;
				}
				if (inline != null) {
					line = StringUtilities.concat(StringUtilities.concat(before, inline), after);
					strIndex = line.length();
				}
			}
		}
		// Only the last LOW(...) and the last HIGH(...) are resolved, and the method returns after
		// the first replacement. A register pair gives its low half, e.g. LOW(BC) gives C.
		int lowIndex = StringUtilities.lastIndexOfIgnoreCase(line, "LOW");
		if (lowIndex >= 0) {
			int openParenthesesIndex = StringUtilities.indexOf(line, '(', lowIndex);
			if (openParenthesesIndex >= 0) {
				int closeParenthesesIndex = indexOfClosingParenthesis(line, openParenthesesIndex);
				CharSequence[] args = splitOperands(line.subSequence(openParenthesesIndex + 1, closeParenthesesIndex));
				if (args.length == 1) {
					CharSequence before = line.subSequence(0, lowIndex);
					CharSequence after = line.subSequence(closeParenthesesIndex + 1, line.length());
					if (args[0].length() == 2 && (StringUtilities.equalsIgnoreCase(args[0], "BC")
							|| StringUtilities.equalsIgnoreCase(args[0], "DE")
							|| StringUtilities.equalsIgnoreCase(args[0], "HL"))) {
						return StringUtilities.concat(StringUtilities.concat(before, args[0].subSequence(1, 2)), after);
					}
					int value = evaluateExpression(expressionEvaluator, args[0]);
					if (value != EVALUATION_FAILED) {
						return StringUtilities.concat(StringUtilities.concat(before, Integer.toString(
								value & 0xFF)), after);
					}
				}
			}
		}
		int highIndex = StringUtilities.lastIndexOfIgnoreCase(line, "HIGH");
		if (highIndex >= 0) {
			int openParenthesesIndex = StringUtilities.indexOf(line, '(', highIndex);
			if (openParenthesesIndex >= 0) {
				int closeParenthesesIndex = indexOfClosingParenthesis(line, openParenthesesIndex);
				CharSequence[] args = splitOperands(line.subSequence(openParenthesesIndex + 1, closeParenthesesIndex));
				if (args.length == 1) {
					CharSequence before = line.subSequence(0, highIndex);
					CharSequence after = line.subSequence(closeParenthesesIndex + 1, line.length());
					if (args[0].length() == 2 && (StringUtilities.equalsIgnoreCase(args[0], "BC")
							|| StringUtilities.equalsIgnoreCase(args[0], "DE")
							|| StringUtilities.equalsIgnoreCase(args[0], "HL"))) {
						// HIGH of a register pair gives its first letter, e.g. HIGH(DE) gives D.
						// For a number it gives bits 8 to 15, e.g. HIGH($1234) gives $12.
						return StringUtilities.concat(StringUtilities.concat(before, args[0].subSequence(0, 1)), after);
					}
					int value = evaluateExpression(expressionEvaluator, args[0]);
					if (value != EVALUATION_FAILED) {
						return StringUtilities.concat(StringUtilities.concat(before, Integer.toString(
								(value >> 8) & 0xFF)), after);
					}
				}
			}
		}
		return line;
	}
	
	/**
	 * Returns the index of the ')' that closes the '(' at openIndex, or -1 when the parentheses
	 * are not balanced.
	 */
	private static int indexOfClosingParenthesis(CharSequence s, int openIndex) {
		int level = 0;
		for (int k = openIndex; k < s.length(); k++) {
			char c = s.charAt(k);
			if (c == '(') {
				level++;
			} else if (c == ')') {
				if (--level <= 0) {
					return k;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Splits a line into the parts inlineDefinitions can replace: identifiers, macro arguments \n
	 * and \@, {symbols}, and short string literals. Tokens starting with '$' are skipped so that
	 * hex numbers are never looked up.
	 */
	private static List<SubCharSequence> splitTokens(CharSequence line) {
		List<SubCharSequence> tokens = new ArrayList<>();
		int previousOperandEndIndex = 0;
		for (int k = 0; k < line.length(); k++) {
			char c = line.charAt(k);
			if (c == ';') {
				if (k > previousOperandEndIndex && line.charAt(previousOperandEndIndex) != '$') {
					tokens.add(SubCharSequence.from(line, previousOperandEndIndex, k));
				}
				previousOperandEndIndex = k = line.length();
			} else if (c == '"') {
				k++;
				int strIndex = k;
				while (k < line.length() && (line.charAt(k) != '"' || line.charAt(k - 1) == '\\')) {
					k++;
				}
				// A one-character string, or an escape other than a digit argument, is kept whole
				// as a character token. Longer strings only give up their inner {..} and
				// \arguments for replacement.
				if (k - strIndex == 1 || k - strIndex == 2 && line.charAt(strIndex) == '\\'
						&& !Character.isDigit(line.charAt(strIndex + 1))) {
					// Escaped characters need to be included.
					tokens.add(SubCharSequence.from(line, strIndex - 1, k + 1));
				} else {
					for (SubCharSequence token : splitTokens(line.subSequence(strIndex, k))) {
						if (!StringUtilities.isEmpty(token)) {
							if (token.charAt(0) == '{' || token.charAt(0) == '\\') {
								tokens.add(SubCharSequence.from(line, strIndex + token.getBeginIndex(),
										strIndex + token.getEndIndex()));
							}
						}
					}
				}
				previousOperandEndIndex = k + 1;
			} else if (c == '\\') {
				if (k > previousOperandEndIndex && line.charAt(previousOperandEndIndex) != '$') {
					tokens.add(SubCharSequence.from(line, previousOperandEndIndex, k));
				}
				int beginIndex = k++;
				if (k < line.length() && line.charAt(k) == '@') {
					k++;
				} else {
					while (k < line.length() && Character.isDigit(line.charAt(k))) {
						k++;
					}
				}
				if (k > beginIndex + 1 && line.charAt(beginIndex) != '$') {
					tokens.add(SubCharSequence.from(line, beginIndex, k));
				}
				previousOperandEndIndex = k + 1;
			} else if (c == '{') {
				if (k > previousOperandEndIndex) {
					tokens.add(SubCharSequence.from(line, previousOperandEndIndex, k));
				}
				int beginIndex = k++;
				// Runs until just after the first '}'; an unterminated '{' takes the rest of the
				// line.
				while (k < line.length() && line.charAt(k - 1) != '}') {
					k++;
				}
				if (k > beginIndex) {
					tokens.add(SubCharSequence.from(line, beginIndex, k));
				}
				previousOperandEndIndex = k + 1;
			} else if ((k == previousOperandEndIndex ? Character.isLetter(c) : Character.isLetterOrDigit(c))
					|| c == '?' || c == '.' || c == '_' || c == '$') {
				// Identifier characters continue the current token.
			} else {
				if (k > previousOperandEndIndex && line.charAt(previousOperandEndIndex) != '$') {
					tokens.add(SubCharSequence.from(line, previousOperandEndIndex, k));
				}
				previousOperandEndIndex = k + 1;
			}
		}
		if (line.length() > previousOperandEndIndex && line.charAt(previousOperandEndIndex) != '$') {
			tokens.add(SubCharSequence.from(line, previousOperandEndIndex, line.length()));
		}
		return tokens;
	}
	
	/**
	 * Defines a new text replacement.
	 * 
	 * @param lineParts the definition line, which is split into arguments, where the first argument is the
	 *                  identifier, the second argument is the operator (e.g. {@code EQU}, {@code =} or
	 *                  {@code RB}) and the third argument is the expression
	 * @param definitions the map from identifiers to values
	 * @param equs the map from identifiers to string values defined with {@code EQUS}
	 * @param expressionEvaluator the expression evaluator used to calculate values of named constants
	 */
	private static void parseDefinition(CharSequence[] lineParts,
			Map<SubCharSequence, CharSequence> definitions, Map<SubCharSequence, CharSequence> equs,
			ExpressionEvaluator expressionEvaluator) {
		// Definitions with fewer than three parts are ignored without a message.
		if (lineParts.length >= 3) {
			if (!StringUtilities.isEmpty(lineParts[0]) && Character.isJavaIdentifierStart(lineParts[0].charAt(0))) {
				// References in the value are resolved once, when the definition is made, so a
				// later redefinition does not change it.
				lineParts[2] = inlineDefinitions(lineParts[2], definitions, definitions);
				if (StringUtilities.equalsIgnoreCase(lineParts[1], "EQUS")) {
					CharSequence value = lineParts[2].length() > 0 && lineParts[2].charAt(0) == '"' ?
							lineParts[2].subSequence(1, lineParts[2].length() - 1) : lineParts[2];
					addDefinition(lineParts[0], value, definitions);
					// EQUS values go into both maps, because PURGE and inlining with the equs map
					// need them there.
					addDefinition(lineParts[0], value, equs);
				} else if (lineParts[1].length() == 2 && Character.toUpperCase(lineParts[1].charAt(0))
						== 'R' && (Character.toUpperCase(lineParts[1].charAt(1))
						== 'B' || Character.toUpperCase(lineParts[1].charAt(1)) == 'W'
						|| Character.toUpperCase(lineParts[1].charAt(1)) == 'L')) {
					char c = Character.toUpperCase(lineParts[1].charAt(1));
					try {
						// RB, RW and RL reserve 1, 2 or 4 bytes per unit: the name gets the
						// current _RS value, and _RS moves on by amount times step, e.g. _RS=4
						// with "x RW 3" gives x=4 and _RS=10.
						int step = c == 'L' ? 4 : (c == 'W' ? 2 : 1);
						int amount = expressionEvaluator.evaluate(lineParts[2]);
						SubCharSequence rsIdentifier = SubCharSequence.from("_RS");
						CharSequence rsValue = definitions.get(rsIdentifier);
						addDefinition(lineParts[0], rsValue, definitions);
						addDefinition(rsIdentifier, Integer.toString(Integer.parseInt(rsValue.toString()) + amount * step),
								definitions);
					} catch (RuntimeException re) {
						// Ignore invalid expressions.
					} catch (UnknownIdentifierException uie) {
						// Keep the unevaluated expression.
						addDefinition(lineParts[0], lineParts[2], definitions);
					}
				} else {
					try {
						int value = expressionEvaluator.evaluate(lineParts[2]);
						addDefinition(lineParts[0], Integer.toString(value), definitions);
					} catch (RuntimeException re) {
						// Ignore invalid expressions.
					} catch (UnknownIdentifierException uie) {
						// Lazy-evaluate expressions.
						addDefinition(lineParts[0], lineParts[2], definitions);
					}
				}
			} else {
				System.err.println("A definition must be a valid identifier: " + lineParts[0]);
			}
		}
	}

	/**
	 * Handles INCLUDE and INCBIN; returns true when the line was one of them, even when the
	 * operand is missing.
	 */
	private static boolean parseIncludeDirective(CharSequence lineWithoutComments, int lineNumber,
			File file, CharSequence line, ParsingState ps, ExpressionEvaluator expressionEvaluator, int depth) {
		List<Z80SourceLine> lines = ps.lines;
		// Cater for include directives.
		CharSequence[] fileListDirectivies = splitOperands(lineWithoutComments);
		if (fileListDirectivies.length > 0) {
			if (StringUtilities.startsWithIgnoreCase(fileListDirectivies[0], "INCLUDE")) {
				if (fileListDirectivies.length > 1) {
					CharSequence subfile = fileListDirectivies[1].charAt(0) == '"' ?
							fileListDirectivies[1].subSequence(1, fileListDirectivies[1].length() - 1) :
							fileListDirectivies[1];
					File to = getFile(subfile.toString(), file, ps);
					try {
						lines.add(new RGBDSSourceLine(";* " + line));
						// The included file is read into the same state, between marker comment
						// lines; depth goes up by one so that recursive includes stop at the
						// limit.
						readLines(to, ps, depth + 1);
						lines.add(new RGBDSSourceLine(";* END OF " + line));
					} catch (IOException e) {
						lines.add(new RGBDSSourceLine(";* END OF " + line + ": Failed to read include file: " +
								e.getMessage()));
					}
				}
				return true;
			}
			if (StringUtilities.startsWithIgnoreCase(fileListDirectivies[0], "INCBIN")) {
				if (fileListDirectivies.length > 1) {
					int startIndex = 0;
					int length = -1;
					if (fileListDirectivies.length >= 3) {
						startIndex = evaluateExpression(expressionEvaluator, fileListDirectivies[2]);
						if (fileListDirectivies.length >= 4) {
							length = evaluateExpression(expressionEvaluator, fileListDirectivies[3]);
						}
					}
					CharSequence subfile = fileListDirectivies[1].charAt(0) == '"' ?
							fileListDirectivies[1].subSequence(1, fileListDirectivies[1].length() - 1) :
							fileListDirectivies[1];
					File to = getFile(subfile.toString(), file, ps);
					// A file that does not exist is only reported when no explicit length was
					// given; with a length its size is still counted.
					if (length < 0 && !to.exists()) {
						lines.add(new RGBDSSourceLine(line + " ; File does not exist: " + to.getAbsolutePath()));
						return true;
					}
					int numBytes = length >= 0 ? length : (int) to.length() - startIndex;
					if (numBytes < 0 || startIndex < 0 ||
							length == EVALUATION_FAILED) {
						lines.add(new RGBDSSourceLine(line + " ; Failed to determine size"));
						return true;
					}
					try {
						FileInputStream fis = new FileInputStream(to);
						fis.skip(startIndex);
						// At most 33 bytes are read for the preview; the full byte count is still
						// added to the section size.
						int[] optionalCode = new int[Math.min(33, numBytes)];
						byte[] optionalCodeInBytes = new byte[optionalCode.length];
						fis.read(optionalCodeInBytes);
						for (int k = 0; k < optionalCode.length; k++) {
							optionalCode[k] = optionalCodeInBytes[k] & 0xFF;
						}
						lines.add(new RGBDSSourceLine(numBytes, lineNumber, file, line, optionalCode));
						fis.close();
					} catch (IOException ioe) {
						lines.add(new RGBDSSourceLine(numBytes, lineNumber, file, line));
					}
					ps.sectionSize += numBytes;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks for the file next to the including file, then in the include folders found so far,
	 * then in every parent of the root file and its include subfolder. Any hit there is remembered
	 * as an include folder. When nothing is found, it falls back to a path next to the root file.
	 */
	private static File getFile(String subfile, File file, ParsingState ps) {
		File to = new File(file.getParentFile(), subfile);
		if (to.exists()) return to;
		File dir = ps.findFile(subfile);
		if (dir != null) return dir;
		File rootFile = ps.rootFile;
		File parent = rootFile.getParentFile();
		while (parent != null) {
			to = new File(parent, subfile);
			if (to.exists()) {
				ps.addIncDir(parent);
				return to;
			}
			File includeFolder = new File(parent, "include");
			if (includeFolder.exists()) {
				to = new File(includeFolder, subfile);
				if (to.exists()) {
					ps.addIncDir(parent);
					return to;
				}
			}
			parent = parent.getParentFile();
		}
		return new File(rootFile.getParentFile(), subfile);
	}
	
	private static boolean parseDataDirective(CharSequence lineWithoutComments, int lineNumber, File file,
			CharSequence line, ParsingState ps) {
		if (lineWithoutComments.length() > 2
				&& Character.toUpperCase(lineWithoutComments.charAt(0)) == 'D') {
			ExpressionEvaluator expressionEvaluator = ps.expressionEvaluator;
			List<Z80SourceLine> lines = ps.lines;
			int maxBytePrefixLength = ps.maxBytePrefixLength;
			char c = Character.toUpperCase(lineWithoutComments.charAt(1));
			// Only DB, DW and DS are data directives; the third character is not checked, so e.g.
			// "DBX" also passes, and DL gives 0 and is rejected.
			int bytesPerUnit = c == 'W' ? 2 : (c == 'B' || c == 'S' ? 1: 0);
			if (bytesPerUnit <= 0) {
				return false;
			}
			// Data directive confirmed.
			CharSequence[] constants = splitOperands(
					lineWithoutComments.subSequence(3, lineWithoutComments.length()));
			int numberOfUnits = 0;
			int[] optionalCode = null;
			if (c != 'S') {
				for (int k = 0; k < constants.length; k++) {
					// __ISO_8601_ strings are counted as 20 bytes.
					if (StringUtilities.startsWithIgnoreCase(constants[k], "__ISO_8601_")) {
						// Assume 20 characters for the ISO 8601 date-time string.
						numberOfUnits += 20;
					} else if (constants[k].charAt(0) == '"') {
						// A string counts one unit per character, minus escapes and quotes; any
						// other operand is one unit.
						numberOfUnits += constants[k].length() - StringUtilities.countEscapedChars(constants[k]) - 2;
					} else {
						numberOfUnits++;
					}
				}
				// Only the first maxBytePrefixLength bytes are worked out as a preview; the rest
				// are only counted.
				optionalCode = new int[Math.min(maxBytePrefixLength, numberOfUnits * bytesPerUnit)];
				for (int k = 0, unitIndex = 0; k < optionalCode.length; unitIndex++) {
					try {
						// With DW, two preview bytes come from each constant: the low byte at an
						// even unit index, the high byte at an odd one.
						CharSequence constant = constants[unitIndex / bytesPerUnit];
						if (constant.charAt(0) == '"') {
							for (int l = 1; l < constant.length() - 1 && k < optionalCode.length; l++) {
								if (constant.charAt(l) == '\\') {
									l++;
									switch (constant.charAt(l)) {
									case 'n':
										optionalCode[k++] = '\n';
										break;
									case 't':
										optionalCode[k++] = '\t';
										break;
									case 'r':
										optionalCode[k++] = '\r';
										break;
									case '0':
										optionalCode[k++] = '\0';
										break;
									case '"':
									case '\'':
									case '\\':
										optionalCode[k++] = constant.charAt(l);
										break;
									}
								} else {
									// String characters are previewed as -1 (unknown), apart from
									// the known escapes.
									optionalCode[k++] = -1;
								}
							}
							// Undoes the k++ below, because the string loop has already moved k
							// past its last byte.
							k--;
						} else {
							int value = evaluateExpression(expressionEvaluator, constant);
							optionalCode[k] = value == EVALUATION_FAILED ? -1 : (value >> (8 *
									(unitIndex & (bytesPerUnit - 1)))) & 0xFF;
						}
					} catch (RuntimeException re) {
						optionalCode[k] = -1;
					}
					k++;
				}
			} else {
				// DS takes the count first; with one extra value it repeats that value, and with
				// several values it repeats them as a pattern.
				numberOfUnits = evaluateExpression(expressionEvaluator, constants[0]);
				if (constants.length == 2) {
					// Count * value.
					int value = evaluateExpression(expressionEvaluator, constants[1]);
					if (value != EVALUATION_FAILED) {
						optionalCode = new int[Math.min(maxBytePrefixLength, numberOfUnits)];
						for (int k = 0; k < optionalCode.length; k++) {
							optionalCode[k] = (value >> (8 * (k & (bytesPerUnit - 1)))) & 0xFF;
						}
					}
				} else if (constants.length > 2) {
					// Count * byte value.
					int[] pattern = new int[constants.length - 1];
					for (int k = 0; k < pattern.length; k++) {
						pattern[k] = evaluateExpression(expressionEvaluator, constants[1 + k]);
					}
					int index = 0;
					// The pattern preview stops at 4 bytes, at the total size, or at the first
					// value that cannot be evaluated.
					while (index < 4 && index < (pattern.length * numberOfUnits) && pattern[
							index % pattern.length] != EVALUATION_FAILED) {
						index++;
					}
					if (index > 0) {
						optionalCode = new int[index];
						for (int k = 0; k < optionalCode.length; k++) {
							optionalCode[k] = pattern[k % pattern.length];
						}
					}
				}
			}
			// A negative count, including EVALUATION_FAILED, counts as zero bytes and emits a
			// plain line.
			int numBytes = numberOfUnits < 0 ? 0 : numberOfUnits * bytesPerUnit;
			if (numBytes > 0) {
				lines.add(new RGBDSSourceLine(numBytes, lineNumber, file, line, optionalCode));
			} else {
				lines.add(new RGBDSSourceLine(line));
			}
			ps.sectionSize += numBytes;
			return true;
		}
		return false;
	}
	
	/**
	 * Only unknown identifiers are turned into EVALUATION_FAILED; other evaluator exceptions reach
	 * the caller.
	 */
	private static int evaluateExpression(ExpressionEvaluator expressionEvaluator, CharSequence expression) {
		try {
			return expressionEvaluator.evaluate(expression);
		} catch (UnknownIdentifierException e) {
			return EVALUATION_FAILED;
		}
	}
	
	public static class ParseResult extends AbstractZ80ParseResult {

		private final List<Z80SourceLine> lines;
		private final List<Section> sections;
		private final List<Exception> exceptions;
		private final ROMBankMap romBankMap;
		
		/**
		 * Shares the state's lists rather than copying them; the ROM bank map is fixed at 512
		 * banks.
		 */
		public ParseResult(ParsingState ps) {
			lines = ps.lines;
			sections = ps.sections;
			exceptions = ps.exceptions;
			romBankMap = new RGBDSROMBankMap(512);
		}
		
		@Override
		public List<Z80SourceLine> getLines() {
			return lines;
		}
		
		@Override
		public List<Section> getSections() {
			return sections;
		}
		
		@Override
		public List<Exception> getExceptions() {
			return exceptions;
		}
		
		@Override
		public ROMBankMap getROMBankMap() {
			return romBankMap;
		}
		
		@Override
		public AssemblerDialect getDialect() {
			return RgbdsDialect.getInstance();
		}
		
	}
	
	/**
	 * State for use during parsing.
	 * 
	 * @see RGBDSParser#readLines(Reader, File, int, Z80Assembler, ExpressionEvaluator)
	 */
	private static class ParsingState {
		
		/* The basic parsing state. */
		private final List<Z80SourceLine> lines;
		private final List<Section> sections;
		private final List<Exception> exceptions;
		private final Deque<Section> sectionStack;
		private final Deque<Integer> sectionSizeStack;

		/* Dynamic state variables. */
		private Macro currentMacro;
		private boolean blockComment;
		private boolean skipToNextIfPart;
		private boolean ramSectionDefinition;
		private Section currentSection;
		private int sectionSize;
		private int nestedIfs;
		
		/* Final entities and fields. */
		private final File rootFile;
		private final int maxBytePrefixLength;
		private final Map<SubCharSequence, CharSequence> definitions;
		private final Map<SubCharSequence, CharSequence> equs;
		private final Map<SubCharSequence, Macro> macros;
		private final Map<SubCharSequence, Integer> macroCalls;
		private final Set<File> parsedFiles;
		private final List<File> incDirs;
		private final Z80Assembler assembler;
		private final ExpressionEvaluator expressionEvaluator;
		
		public ParsingState(File parsedFile, Z80Assembler assembler, ExpressionEvaluator expressionEvaluator,
				int maxBytePrefixLength) {
			lines = new ArrayList<>();
			sections = new ArrayList<>();
			exceptions = new ArrayList<>();
			sectionStack = new ArrayDeque<>();
			sectionSizeStack = new ArrayDeque<>();
			rootFile = parsedFile;
			this.assembler = assembler;
			this.expressionEvaluator = expressionEvaluator;
			this.maxBytePrefixLength = maxBytePrefixLength;
			definitions = new HashMap<>();
			equs = new HashMap<>();
			macros = new HashMap<>();
			macroCalls = new HashMap<>();
			parsedFiles = new HashSet<>();
			incDirs = new ArrayList<>();
			// _RS starts at 0, so that RB/RW/RL work before any RSRESET.
			definitions.put(SubCharSequence.from("_RS"), "0");
		}
		
		public void addIncDir(File dir) {
			incDirs.add(dir);
		}
		
		/**
		 * Finds the given {@code filename} in any of the include directories registered so far.
		 * 
		 * @param filename the name the file to find
		 * @return the {@link java.io.File} object pointing to the file if it exists, {@code null} otherwise
		 */
		public File findFile(String filename) {
			for (File d : incDirs) {
				File f = new File(d, filename);
				if (f.exists()) return f;
			}
			return null;
		}
		
		public void addException(Exception e) {
			exceptions.add(e);
		}
		
		public void addParsedFile(File file) {
			parsedFiles.add(file);
		}
		
		public boolean isParsed(File file) {
			return parsedFiles.contains(file);
		}
		
		/**
		 * Completes the reading by closing the current section after all the files
		 * (in particular home.asm) have been read.
		 */
		public void complete() {
			if (currentSection != null) {
				Section currentSection = this.currentSection;
				CharSequence sectionName = currentSection.getName();
				this.currentSection = null;
				ramSectionDefinition = false;
				sections.add(new Section(sectionName, currentSection.getMode(), sectionSize,
						currentSection.getOrg(), currentSection.getBank(),
						currentSection.getBegin(), lines.size()));
			}
		}
		
	}
	
}
