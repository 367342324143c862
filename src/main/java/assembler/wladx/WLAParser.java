/*
 * Parses WLA-DX Z80 assembly text into a flat list of source lines, each carrying an encoded
 * instruction or a byte size with a short prefix of data bytes, and collects sections, structs, a
 * ROM bank map and any exceptions raised along the way. The public readLines overloads build one
 * ParsingState and pass it to a private reading loop that hands each text line to readLine.
 * readLine calls itself again for macro bodies and repeat blocks, and calls the reading loop again
 * for included files, so definitions, macros, open blocks and the running section size carry
 * across all of them. Within readLine, checks run in a fixed priority: block comments, assembly
 * switches, memory and ROM maps, macro recording, conditionals, sections and structs, repeat
 * buffering, definitions and labels, and finally data directives, macro calls and instructions.
 * ParseResult exposes the state's lists once reading ends.
 */
package assembler.wladx;

import assembler.AbstractZ80ParseResult;
import assembler.Macro;
import assembler.ROMBankMap;
import assembler.Section;
import assembler.Struct;
import assembler.Z80Assembler;
import assembler.Z80Instruction;
import assembler.Z80SourceLine;
import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.ParseException;
import assembler.parsers.UnknownIdentifierException;

import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.WlaSmsDialect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.string.StringUtilities;
import util.string.SubCharSequence;

/**
 * Parser for WLA-DX-dialect Z80 source code.
 */
public final class WLAParser {

    /**
     * Key under which a macro expansion stores its argument count; each .SHIFT in the body lowers
     * the value.
     */
    private static final SubCharSequence NARGS = SubCharSequence.from("NARGS");
    /**
     * When an operand starts with one of these characters, or the previous operand ends with one,
     * addOperandToList joins the two pieces. This is how "a + 1" becomes the single operand "a+1".
     */
    private static final String OPERATORS = "|&^<>+-!=#~*/";
    /**
     * Besides Java identifier characters, these characters stay inside an operand in splitOperands
     * and do not act as separators.
     */
    private static final String OPERATORS_AND_IDENTIFIER_SYMBOLS = "|&^<>+-!=#~*/:?%.@";
	
	/**
	 * Returned by evaluateExpression when the evaluator reports an unknown identifier. The data
	 * and include code test for it to mark bytes as unknown (-1) or to give up on a size.
	 */
	private static final int EVALUATION_FAILED = Integer.MIN_VALUE / 2;

    /**
     * Holds only static methods, so no instances are created.
     */
    private WLAParser() {
    }
	
    /**
     * Reads multiple Z80 source code lines from a file.
     * Supports preprocessor directives and WLA-DX-dialect syntax.
     *
     * @param file the file
     * @param assembler the assembler to use for instruction encoding
     * @return a new parse result instance
     * @throws IOException if the file cannot be read
     */
    public static ParseResult readLines(File file, Z80Assembler assembler, ExpressionEvaluator expressionEvaluator)
			throws IOException {
        // Reading from a file uses a byte prefix of 4. The state is new on each call, so
        // definitions and macros from an earlier parse are never visible.
        ParsingState state = new ParsingState(file, assembler, expressionEvaluator, 4);
        // Depth starts at 1, and the reading loop passes depth + 1 to readLine. Lines of the
        // top-level file therefore run at depth 2.
        return readLines(file, state, 1);
    }

    /**
     * Reads multiple Z80 source code lines from a string.
     * Supports preprocessor directives and WLA-DX-dialect syntax.
     *
     * @param source the source code lines as a combined string
     * @param assembler the assembler to use for instruction encoding
     * @return a new parse result instance 
     * @throws IOException if the source cannot be read
     */
    public static ParseResult readLines(String source, int maxBytePrefixLength, Z80Assembler assembler,
			ExpressionEvaluator evaluator) throws IOException {
        // No root file is given here, so .INCLUDE, .INCBIN and .INCDIR have no directory from
        // which to resolve relative paths.
        return readLines(new StringReader(source), null, maxBytePrefixLength, assembler, evaluator);
    }

    /**
     * Reads multiple Z80 source code lines from a reader.
     * Supports preprocessor directives and WLA-DX-dialect syntax.
     *
     * @param reader the reader
     * @param assembler the assembler to use for instruction encoding
     * @return a new parse result instance 
     * @throws IOException if the reader cannot be read
     */
    public static ParseResult readLines(Reader reader, File rootFile, int maxBytePrefixLength,
			Z80Assembler assembler, ExpressionEvaluator evaluator) throws IOException {
        // One state per call: every included file, macro expansion and repeat reached from this
        // reader writes into the same lists and maps.
        ParsingState state = new ParsingState(rootFile, assembler, evaluator, maxBytePrefixLength);
        return readLines(reader, rootFile, state, 1);
    }

    private static ParseResult readLines(File file, ParsingState state, int depth)
			throws IOException {
        // The stream is wrapped and closed by the reader loop once the file ends.
        return readLines(new FileInputStream(file), file, state, depth);
    }

    private static ParseResult readLines(InputStream inputStream, File rootFile, ParsingState state,
			int depth) throws IOException {
        // Decodes as UTF-8 regardless of the platform's default charset.
        return readLines(new InputStreamReader(inputStream, "UTF-8"), rootFile, state, depth);
    }

    private static ParseResult readLines(Reader reader, File rootFile, ParsingState state,
			int depth) throws IOException {
        // Buffer for a .REPT/.REPEAT body while it is open. Each file read gets its own buffer, so
        // a repeat block opened in one file is not closed by an .ENDR in another.
        final List<Z80SourceLine> repeatedLines = new ArrayList();
        // Wraps only when needed, so a BufferedReader passed in is used directly.
        final BufferedReader br = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
        String line;
        int i = 0;
        while ((line = br.readLine()) != null) {
            // Line indices count from 0 within each file. They are passed on so every recorded
            // line can report its position.
            readLine(state, i++, rootFile, line, repeatedLines, depth + 1);
        }
        // Closes the reader after the last line. The returned result wraps the shared state, so an
        // included file's result holds the same lists as the caller's.
        reader.close();
        return new ParseResult(state);
    }

    private static void readLine(ParsingState state, int lineIndex, File file, CharSequence line,
			List<Z80SourceLine> repeatedlines, int depth) throws IOException {
        // At the nesting limit the line is dropped without recording any source line. Each level
        // of include, repeat or macro expansion adds at least one to depth.
        if (depth >= 32) { // nesting limit for includes, macros and repetitions
            return;
        }
        final List<Z80SourceLine> lines = state.lines;
        final List<Section> sections = state.sections;
        final Map<SubCharSequence, Macro> macros = state.macros;
        final Map<SubCharSequence, Integer> macroCalls = state.macroCalls;
        final Map<SubCharSequence, CharSequence> definitions = state.definitions;
        // Read once at the top of the call. A BANKS line inside .ROMBANKMAP therefore sees the map
        // created by an earlier BANKSTOTAL line, which ran in its own call.
        ROMBankMap romBankMap = state.romBankMap;
        final Z80Assembler assembler = state.assembler;
        final ExpressionEvaluator evaluator = state.expressionEvaluator;
        // Every recorded WLASourceLine keeps this unchanged text, while the local variable line is
        // stripped and rewritten step by step.
        CharSequence originalLine = line;
        int pos;
        try {
            // strip comment spanning multiple lines
            final int blockCommentEnd = StringUtilities.indexOf(line, "*/");
            if (state.blockComment && blockCommentEnd >= 0) { // end of block comment
                line = StringUtilities.subSequence(line, blockCommentEnd + "*/".length());
                state.blockComment = false;
            }
            if (state.blockComment) { // line is contained within block comment
                // Lines that emit nothing pass -1 as the first constructor argument, where data
                // lines pass their byte size.
                lines.add(new WLASourceLine(-1, lineIndex, file, "; " + originalLine));
                return;
            }

            // strip comment
            pos = StringUtilities.indexOf(line, '"');
            // When a double quote appears before the first ';', the search for ';' restarts after
            // the last quote. Example: in `.db "a;b" ; note` the quote sits at index 4 and the
            // first ';' at index 6, so the search starts at index 9 and cuts at index 10, leaving
            // `.db "a;b"`.
            int pos1 = StringUtilities.indexOf(line, ';');
            int pos2 = pos >= 0 && pos <= pos1 ? StringUtilities.indexOf(line, ';', StringUtilities.lastIndexOf(line, '"') + 1) : StringUtilities.indexOf(line, ';');
            line = StringUtilities.trim(pos2 >= 0 ? StringUtilities.subSequence(line, 0, pos2) : line);
            if (StringUtilities.isEmpty(line)) { // empty line
                // While a repeat block is open, blank lines go into its buffer so they are
                // replayed with the body. They also count as body lines, so a one-instruction body
                // that contains a blank line does not take the single-line shortcut.
                if (!repeatedlines.isEmpty()) {
                    repeatedlines.add(new WLASourceLine(originalLine));
                } else {
                    lines.add(new WLASourceLine(originalLine));
                }
                return;
            }

            // strip comment spanning multiple lines starting in this line
            pos = StringUtilities.indexOf(line, '"');
            int pos3 = StringUtilities.indexOf(line, "/*");
            pos = StringUtilities.indexOf(line, "/*",
					pos >= 0 && pos < pos3
							? StringUtilities.lastIndexOf(line, '"') + 1
							: 0);
            // a block comment closed on this line keeps the text after it
            final int pos4 = pos >= 0 ? StringUtilities.indexOf(line, "*/", pos + 2) : -1;
            if (pos >= 0) { // start of block comment
                line = StringUtilities.trim(StringUtilities.concat(StringUtilities.subSequence(line, 0, pos),
                        pos4 >= 0 ? " " + StringUtilities.subSequence(line, pos4 + 2) : ""));
            }
            state.blockComment = pos >= 0 && pos4 < 0;
            if (StringUtilities.isEmpty(line)) {
                // A line that held only a comment is recorded as it stands, without the "; "
                // prefix used for lines inside a block comment.
                lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                return;
            }

            // replace the .WORD and .BYTE aliases
            final boolean dot = line.charAt(0) == '.';
            // Lines whose second character is 'D' (.DB, .DW, .DEFINE and so on) skip the alias
            // check altogether.
            if (dot && line.length() > 1 && Character.toUpperCase(line.charAt(1)) != 'D') {
                if (StringUtilities.startsWithIgnoreCase(line, ".WORD")) {
                    line = StringUtilities.concat(".dw", line.subSequence(".WORD".length(), line.length()));
                } else if (StringUtilities.startsWithIgnoreCase(line, ".BYTE")) {
                    line = StringUtilities.concat(".db", line.subSequence(".BYTE".length(), line.length()));
                }
            }
            // any directive other than the .D* data directives
            final boolean directive = dot && (line.length() <= 1 || Character.toUpperCase(line.charAt(1)) != 'D');

            // assembly enabling and disabling
            if (directive) {
                // .ENDASM is matched by prefix, .ASM only exactly. Both are checked before the
                // disabled test below, so the .ASM line itself gets through and assembly resumes.
                if (StringUtilities.startsWithIgnoreCase(line, ".ENDASM")) {
                    state.asmDisabled = true;
                } else if (StringUtilities.equalsIgnoreCase(line, ".ASM")) {
                    state.asmDisabled = false;
                }
            }
            if (state.asmDisabled) {
                lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                return;
            }
            // Every line from .MEMORYMAP up to and including .ENDME is recorded with no other
            // processing.
            if (state.memoryMapDefinition) {
                state.memoryMapDefinition = !StringUtilities.equalsIgnoreCase(line, ".ENDME");
                lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                return;
            }
            if (directive && StringUtilities.equalsIgnoreCase(line, ".MEMORYMAP")) {
                state.memoryMapDefinition = true;
                lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                return;
            }
            // Inside .ROMBANKMAP, defined names are replaced first, so BANKSTOTAL, BANKSIZE and
            // BANKS may use .DEFINE values.
            if (state.romBankMapDefinition) {
                line = inlineDefinitions(line, definitions);
                state.romBankMapDefinition = !StringUtilities.equalsIgnoreCase(line, ".ENDRO");
                // BANKSTOTAL and BANKSIZE are tested before BANKS because both start with "BANKS".
                if (StringUtilities.startsWithIgnoreCase(line, "BANKSTOTAL")) {
                    // Each BANKSTOTAL replaces the map in the state. The banks themselves are
                    // added by later BANKS lines.
                    state.romBankMap = new WLAROMBankMap(evaluateExpression(evaluator, StringUtilities.subSequence(line, "BANKSTOTAL".length())));
                } else if (StringUtilities.startsWithIgnoreCase(line, "BANKSIZE")) {
                    state.bankSize = evaluateExpression(evaluator, StringUtilities.subSequence(line, "BANKSIZE".length()));
                } else if (StringUtilities.startsWithIgnoreCase(line, "BANKS")) {
                    // Requires a BANKSTOTAL line earlier in the same block to have set the map.
                    final WLAROMBankMap map = (WLAROMBankMap) romBankMap;
                    int n = evaluateExpression(evaluator, StringUtilities.subSequence(line, "BANKS".length()));
                    // Adds n banks, each of the last BANKSIZE. Example: BANKSIZE $4000 followed by
                    // BANKS 2 adds two banks of 16384 bytes.
                    while (n > 0) {
                        map.addBank(state.bankSize);
                        n--;
                    }
                }
                lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                return;
            }
            if (directive) { // other WLA-DX-dialect directives

                // ROM bank configuration
                if (StringUtilities.equalsIgnoreCase(line, ".ROMBANKMAP")) {
                    state.romBankMapDefinition = true;
                    lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                    return;
                } else if (StringUtilities.startsWithIgnoreCase(line, ".ROMBANKSIZE")) {
                    // The size only affects a later .ROMBANKS, because banks take the size current
                    // at that moment.
                    state.bankSize = evaluateExpression(evaluator, inlineDefinitions(StringUtilities.subSequence(line, ".ROMBANKSIZE".length()), definitions));
                    lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                    return;
                } else if (StringUtilities.startsWithIgnoreCase(line, ".ROMBANKS")) {
                    // Builds a fresh map in one step. Example: .ROMBANKSIZE $4000 then .ROMBANKS 8
                    // gives 8 banks of $4000 bytes. An unknown identifier makes numBanks negative,
                    // so no banks are added.
                    final int numBanks = evaluateExpression(evaluator, inlineDefinitions(StringUtilities.subSequence(line, ".ROMBANKS".length()), definitions));
                    WLAROMBankMap map = new WLAROMBankMap(numBanks);
                    for (int i = 0; i < numBanks; i++) {
                        map.addBank(state.bankSize);
                    }
                    state.romBankMap = map;
                    lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                    return;
                } // macro definitions (highest priority; disable everything else)
                else if (StringUtilities.equalsIgnoreCase(line, ".ENDM")) {
                    // A macro is stored under its name only at .ENDM, so it can be called only
                    // after its definition closes. This branch needs a .MACRO to be open.
                    macros.put(SubCharSequence.from(state.currentMacro.getName()), state.currentMacro);
                    state.currentMacro = null;
                    lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                    return;
                } else if (StringUtilities.startsWithIgnoreCase(line, ".MACRO")) {
                    // Example: for ".MACRO foo ARGS a, b", "ARGS" sits at index 11, so the name is
                    // the text from index 6 to 11 and the parameters start at 11 + 5 = 16, giving
                    // "a, b". Without ARGS, index & Integer.MAX_VALUE turns -1 into a huge number,
                    // so Math.min takes the rest of the line as the name.
                    final int index = StringUtilities.indexOfIgnoreCase(line, "ARGS");
                    final CharSequence name = StringUtilities.subSequence(line, ".MACRO".length(), Math.min(index & Integer.MAX_VALUE, line.length()));
                    final CharSequence args = index >= 0 ? StringUtilities.subSequence(line, index + " ARGS".length()) : "";
                    state.currentMacro = new Macro(name, splitOperands(args));
                    lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                    return;
                } else if (StringUtilities.equalsIgnoreCase(line, ".SHIFT")) {
                    // Only sets a flag. The line then runs on, and the macro expansion loop shifts
                    // the arguments once this line's readLine call returns.
                    state.macroShiftArgs = true;
                }
            }
            // While a macro is being recorded, each body line is recorded and stored raw, with no
            // other processing. Arguments are substituted only when the macro is called.
            if (state.currentMacro != null) {
                WLASourceLine sourceLine = new WLASourceLine(-1, lineIndex, file, originalLine);
                lines.add(sourceLine);
                state.currentMacro.addLine(sourceLine);
                return;
            }

            // conditional compilation (higher priority than other preprocessing directives)
            if (directive) {
                if (StringUtilities.equalsIgnoreCase(line, ".ENDIF")) {
                    // nestedIfs counts the .IF lines opened while skipping. The .ENDIF of such an
                    // inner block lowers that count instead of ending the skip.
                    if (state.nestedIfs != 0) {
                        if (state.nestedIfs-- == 0) {
                            state.skipToNextIfPart = false;
                        }
                    } else {
                        state.skipToNextIfPart = false;
                    }
                    lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                    return;
                } else if (StringUtilities.equalsIgnoreCase(line, ".ELSE")) {
                    // .ELSE flips the outer branch only when it does not belong to a skipped inner
                    // block.
                    if (state.nestedIfs == 0) {
                        state.skipToNextIfPart = !state.skipToNextIfPart;
                    }
                    lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                    return;
                } else if (StringUtilities.startsWithIgnoreCase(line, ".IF")) {
                    // Inside a skipped branch, an inner .IF is only counted, not evaluated.
                    if (state.skipToNextIfPart) {
                        state.nestedIfs++;
                    } else {
                        // .IFDEF and .IFNDEF are tested on the raw line, before defined names are
                        // replaced, so the name is looked up as written.
                        if (StringUtilities.startsWithIgnoreCase(line, ".IFDEF") || StringUtilities.startsWithIgnoreCase(line, ".IFNDEF")) {
                            final CharSequence[] ops = splitOperands(line);
                            if (ops.length >= 2) {
                                // Example: .IFDEF X with X defined gives true ^ true = false, so
                                // the branch is kept. .IFNDEF X with X defined gives true ^ false
                                // = true, so it is skipped.
                                state.skipToNextIfPart = definitions.containsKey(SubCharSequence.from(ops[1])) ^ StringUtilities.startsWithIgnoreCase(line, ".IFDEF");
                            }
                            lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                            return;
                        }
                        line = inlineDefinitions(line, definitions);
                        final CharSequence[] ops = splitOperands(line);
                        final boolean condition;
                        if (StringUtilities.equalsIgnoreCase(ops[0], ".IF")) {
                            // An unknown identifier yields the negative sentinel, which is not
                            // zero, so .IF on an unknown name keeps the branch.
                            condition = evaluateExpression(evaluator, ops[1]) != 0;
                        } else if (StringUtilities.equalsIgnoreCase(ops[0], ".IFGR")) {
                            condition = evaluateExpression(evaluator, ops[1]) > evaluateExpression(evaluator, ops[2]);
                        } else if (StringUtilities.equalsIgnoreCase(ops[0], ".IFEQ")) {
                            condition = evaluateExpression(evaluator, ops[1]) == evaluateExpression(evaluator, ops[2]);
                        } else if (StringUtilities.equalsIgnoreCase(ops[0], ".IFLEEQ")) {
                            condition = evaluateExpression(evaluator, ops[1]) <= evaluateExpression(evaluator, ops[2]);
                        } else if (StringUtilities.equalsIgnoreCase(ops[0], ".IFGREQ")) {
                            condition = evaluateExpression(evaluator, ops[1]) >= evaluateExpression(evaluator, ops[2]);
                        } else {
                            // Handled by the outer RuntimeException catch, which records the
                            // exception and then the raw line.
                            throw new IllegalArgumentException("Unknown IF directive " + ops[0] + " in " + originalLine);
                        }
                        state.skipToNextIfPart = !condition;
                    }
                    lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                    return;
                }
            }
            // Lines in a false branch are recorded and have no other effect.
            if (state.skipToNextIfPart) {
                lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                return;
            }

            // other directives
            if (state.asciiTableDefinition) {
                if (StringUtilities.equalsIgnoreCase(line, ".ENDA")) {
                    state.asciiTableDefinition = false;
                }
                lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                return;
            }
            if (directive) {
                // .ENDS closes the open .SECTION. When none is open, it ends a .RAMSECTION
                // instead.
                if (StringUtilities.equalsIgnoreCase(line, ".ENDS")) {
                    if (state.currentSection != null) {
                        CharSequence name;
                        final Section section = state.currentSection;
                        name = section.getName();
                        state.currentSection = null;
                        // A name ending in "_" plus a number gives a minimum size. Example:
                        // section "Data_256" holding 100 bytes gives size max(100, 256) = 256 and
                        // s2 = 156, so the .ENDS line is recorded as 156 bytes of padding.
                        final int p = StringUtilities.lastIndexOf(name, '_'); // try to read a size suffix
                        if (p >= 0 && p + 1 < name.length()) {
                            final char c = name.charAt(p + 1);
                            if (c >= '1' && c <= '9') {
                                try {
                                    final int size = Math.max(state.sectionSize, Integer.parseInt(name.toString().substring(p + 1)));
                                    final int s2 = size - state.sectionSize;
                                    // When the code already fills the suffix size, s2 is at most 0
                                    // and the section is recorded with its measured size below.
                                    if (s2 > 0) {
                                        sections.add(new Section(name, section.getMode(), size, section.getOrg(), section.getBank(),
                                						section.getBegin(), lines.size()));
                                        lines.add(new WLASourceLine(s2, lineIndex, file, originalLine));
                                        return;
                                    }
                                } catch (NumberFormatException e) {
                                }
                            }
                        }
                        // The section's end index is taken before the .ENDS line itself is added.
                        sections.add(new Section(name, section.getMode(), state.sectionSize, section.getOrg(), section.getBank(), section.getBegin(), lines.size()));
                        lines.add(new WLASourceLine(originalLine));
                        return;
                    } else {
                        state.ramSectionDefinition = false;
                    }
                } 
				if (StringUtilities.equalsIgnoreCase(line, ".ENDST")) {
                    if (state.structName != null) {
                        // The struct is built from the fields collected since .STRUCT. Clearing
                        // the name ends field collection for the lines that follow.
                        state.structs.add(new Struct(state.structName.toString(), state.structFields.toArray(new Struct.Field[state.structFields.size()])));
                        state.structName = null;
                        state.structFields.clear();
                        state.structFields = null;
                    }
                } 
				if (StringUtilities.startsWithIgnoreCase(line, ".STRUCT")) {
                    final CharSequence[] ops = splitOperands(line);
                    // A .STRUCT with no name is not opened and falls through to the checks below.
                    if (ops.length >= 2) {
                        state.structName = ops[1];
                        state.structFields = new ArrayList();
                        lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                        return;
                    }
                } 
				if (StringUtilities.startsWithIgnoreCase(line, ".RAMSECTION")) {
                    // Lines of a RAM section are recorded without sizes until .ENDS.
                    state.ramSectionDefinition = true;
                    lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                    return;
                } 
				if (StringUtilities.startsWithIgnoreCase(line, ".SECTION")) {
                    final CharSequence[] ops = splitOperands(line);
                    // A quoted name loses its quotes. The first later operand that matches a
                    // Section.Mode constant after upper-casing sets the mode, and FREE is used
                    // when none does.
                    final CharSequence name = ops[1].charAt(0) == '"' ? ops[1].subSequence(1, ops[1].length() - 1) : ops[1];
                    Section.Mode mode = null;
                    for (int i = 2; i < ops.length; i++) {
                        try {
                            mode = Section.Mode.valueOf(ops[i].toString().toUpperCase());
                            break;
                        } catch (IllegalArgumentException e) {
                        }
                    }
                    if (mode == null) {
                        mode = Section.Mode.FREE;
                    }
					// section size is unknown at this point, so simply write 0.
					// the sized section is added at .ENDS.
                    state.currentSection = new Section(name, mode, 0, state.org, state.bank, lines.size(), lines.size());
                    // sectionSize is reset here. Instructions, data and .INCBIN lines add to it
                    // until .ENDS reads it.
                    state.sectionSize = 0;
                    lines.add(new WLASourceLine(originalLine));
                    return;
                }
            }
            if (state.ramSectionDefinition) {
                lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                return;
            }
            // Each struct member line "name TYPE [count]" adds a field. Example: "hp DB" gives 1
            // byte, "pos DW" 2, "buf DSB 8" 8, "list DSW 3" 6, and INSTANCEOF 0.
            if (state.structName != null) {
                final CharSequence[] ops = splitOperands(line);
                if (ops.length >= 2 && !StringUtilities.isEmpty(ops[1]) && ops[1].charAt(0) != '.') {
                    final int n;
                    if (StringUtilities.equalsIgnoreCase(ops[1], "DB")) {
                        n = 1;
                    } else if (StringUtilities.equalsIgnoreCase(ops[1], "DW")) {
                        n = 2;
                    } else if (ops.length < 3) {
                        // Unknown types and counted types without a count throw
                        // NumberFormatException. The outer RuntimeException catch records it, then
                        // the raw line.
                        throw new NumberFormatException(line.toString());
                    } else if (StringUtilities.equalsIgnoreCase(ops[1], "DSB") || StringUtilities.equalsIgnoreCase(ops[1], "DS")) {
                        n = evaluateExpression(evaluator, ops[2]);
                    } else if (StringUtilities.equalsIgnoreCase(ops[1], "DSW")) {
                        n = 2 * evaluateExpression(evaluator, ops[2]);
                    } else if (StringUtilities.equalsIgnoreCase(ops[1], "INSTANCEOF")) {
                        n = 0;
                    } else {
                        throw new NumberFormatException(line.toString());
                    }
                    state.structFields.add(new Struct.Field(ops[0].toString(), n));
                }
                lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                return;
            }
            // While a repeat block is open, each line is buffered until the .ENDR that matches the
            // first buffered line.
            if (!repeatedlines.isEmpty()) {
                if (directive && StringUtilities.equalsIgnoreCase(line, ".ENDR")) { // end of loop?
                    // The first buffered entry is the opening .REPT, hence the start at -1.
                    // Example: with buffer [.REPT, .REPT, body, .ENDR], the outer .ENDR gives -1 +
                    // 1 + 1 - 1 = 0 and ends the loop. After only the inner .ENDR the result is 1,
                    // so that .ENDR is buffered instead.
                    int ignore = -1;
                    for (Z80SourceLine l : repeatedlines) {
                        final CharSequence l2 = StringUtilities.trim(l.toString());
                        if (!StringUtilities.isEmpty(l2) && l2.charAt(0) == '.') {
                            if (StringUtilities.equalsIgnoreCase(l2, ".ENDR")) {
                                ignore--;
                            } else if (StringUtilities.startsWithIgnoreCase(l2, ".REP")) {
                                ignore++;
                            }
                        }
                    }
                    if (ignore <= 0) { // end loop
                        final int count;
                        final String start = repeatedlines.remove(0).toString();
                        // Only the text from the first dot on is split, so a label before .REPT is
                        // dropped. Example: ".REPT 4 INDEX i" gives count 4 and index name "i".
                        CharSequence[] ops = splitOperands(StringUtilities.subSequence(start, StringUtilities.indexOf(start, '.')));
                        count = evaluateExpression(evaluator, ops[1]);
                        final CharSequence indexName;
                        if (ops.length >= 4 && StringUtilities.equalsIgnoreCase(ops[2], "INDEX")) {
                            indexName = ops[3];
                        } else {
                            indexName = null;
                        }
                        // A negative count, including the unknown-identifier sentinel, records the
                        // opening line as it is. Otherwise "; " turns it into a comment.
                        if (count < 0) {
                            lines.add(new WLASourceLine(start));
                        } else {
                            lines.add(new WLASourceLine("; " + start));
                        }
                        final List<Z80SourceLine> sublines = new ArrayList();
                        // Shortcut for a body of exactly one buffered line: it is parsed once, and
                        // for more than 1000 repetitions the resulting line is repeated instead of
                        // parsed again.
                        if (repeatedlines.size() == 1) {
                            final Z80SourceLine l = repeatedlines.remove(0);
                            if (count != 0) {
                                readLine(state, l.getLineNumber(), l.getFile(), l.toString(), sublines, depth + 1);
                            }
                            // Relies on the body line having added exactly one line after the
                            // commented opening line.
                            final WLASourceLine last = (WLASourceLine) lines.get(lines.size() - 1);
                            if (count > 1000) {
                                // Example: .REPT 2000 / nop / .ENDR keeps one nop line repeated
                                // 2000 times. The first parse added 1 byte, and 1 × 1999 more is
                                // added here.
                                lines.set(lines.size() - 2, new WLASourceLine(start));
                                lines.set(lines.size() - 1, last.repeatLine(count));
                                state.sectionSize += last.getSize() * (count - 1);
                                lines.add(new WLASourceLine(originalLine));
                                return;
                            } else {
                                // The first pass already ran above, so the count starts at 1.
                                for (int i = 1; i < count; i++) {
                                    readLine(state, l.getLineNumber(), l.getFile(), l.toString(), sublines, depth + 1);
                                }
                            }
                            if (count < 0) {
                                lines.add(new WLASourceLine(originalLine));
                            } else {
                                lines.add(new WLASourceLine("; " + originalLine));
                            }
                        } else {
                            // General case: each pass sets the INDEX name to 0 through count-1 in
                            // the shared definitions, then parses every body line again. The last
                            // value stays defined after the loop.
                            for (int i = 0; i < count; i++) {
                                if (indexName != null) {
									addDefinition(indexName, Integer.toString(i), definitions);	
                                } 
                                for (Z80SourceLine l2 : repeatedlines) {
                                    // sublines is a fresh buffer, so a nested .REPT inside the
                                    // body collects its own lines there.
                                    readLine(state, l2.getLineNumber(), l2.getFile(), l2.toString(), sublines, depth + 1);
                                }
                            }
                            // Emptying the buffer closes the repeat, and following lines are
                            // processed normally again.
                            repeatedlines.clear();
                            lines.add(new WLASourceLine("; " + originalLine));
                        }
                        return;
                    }
                }
                // Buffered with its index and file, so replayed lines keep their own position.
                repeatedlines.add(new WLASourceLine(lineIndex, file, originalLine));
                return;
            }

            if (dot) {
                // definition
                if ((line.length() > 4 && Character.toUpperCase(line.charAt(2)) == 'E' && Character.toUpperCase(line.charAt(3)) == 'F') // e.g. .DEFINE
                        || (directive && (StringUtilities.startsWithIgnoreCase(line, ".EQU")
                                || StringUtilities.startsWithIgnoreCase(line, ".REDEF")
                        )) // .EQU, .REDEF
                ) {
                    parseDefinition(line, definitions, evaluator);
                    lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                    return;
                }

                // bank and origin (WLA-DX-dialect)
                if (directive) {
                    // Defined names are replaced before evaluation. Example: ".BANK 2 SLOT 1" sets
                    // bank 2. An unknown value stores -1. The value is attached to the line, and
                    // later .SECTION lines capture the current bank and origin.
                    if (StringUtilities.startsWithIgnoreCase(line, ".BANK") || StringUtilities.startsWithIgnoreCase(line, ".ORG")) {
                        final CharSequence[] ops = splitOperands(inlineDefinitions(line, definitions));
                        int pragma = -1;
                        if (StringUtilities.startsWithIgnoreCase(line, ".BANK")) {
                            try {
                                state.bank = evaluator.evaluate(ops[1]);
                            } catch (UnknownIdentifierException e) {
                                state.bank = -1;
                            }
                            pragma = state.bank;
                        } else if (StringUtilities.startsWithIgnoreCase(line, ".ORG")) {
                            try {
                                state.org = evaluator.evaluate(ops[1]);
                            } catch (UnknownIdentifierException e) {
                                state.org = -1;
                            }
                            pragma = state.org;
                        }
                        lines.add(new WLASourceLine(originalLine, new int[]{pragma}));
                        return;
                    } else if (StringUtilities.startsWithIgnoreCase(line, ".ENUM")) { // enumerations
                        // Opens an enumeration whose counter starts at the given address. Example:
                        // ".ENUM $C000" sets 49152.
                        state.enumCounter = evaluateExpression(evaluator, splitOperands(inlineDefinitions(line, definitions))[1]);
                        lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                        return;
                    } else if (StringUtilities.equalsIgnoreCase(line, ".ENDE")) {
                        // -1 means no enumeration is open. The label stripping below runs only in
                        // that case.
                        state.enumCounter = -1;
                        lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                        return;
                    }
                }
            } else if (state.enumCounter < 0) {
                // strip any labels
                while (true) {
                    final CharSequence label = parseLabel(line);
                    // labelEnd is set when a colon follows the label directly or when the line
                    // ends with a colon. Otherwise it is -1, so "ld a,1" has no label.
                    final int labelEnd = line.length() > label.length() && (line.charAt(label.length()) == ':' || line.charAt(line.length() - 1) == ':') ? label.length() : -1;
                    // Without a colon only runs of '+' or '-' count. Example: "+ nop" strips "+"
                    // and leaves "nop".
                    final CharSequence label2 = labelEnd > 0 && Character.isJavaIdentifierPart(line.charAt(labelEnd - 1)) || label.length() > 0 && "+-".indexOf(label.charAt(0)) >= 0 ? label : "";
                    // A colon-free line that is exactly a macro name is kept as a macro call
                    // rather than stripped.
                    if (label2.length() == 0 || (labelEnd < 0 && macros.containsKey(SubCharSequence.from(line)))) {
                        break;
                    }
                    int k = Math.max(labelEnd, label2.length());
                    while (k < line.length() && ": \t".indexOf(line.charAt(k)) >= 0) {
                        k++;
                    }
                    line = StringUtilities.subSequence(line, k);
                    // Another colon after an identifier character or after '+'/'-' means a further
                    // label, so the loop runs again.
                    if (StringUtilities.indexOf(line, ':') >= 0
                            && (Character.isJavaIdentifierPart(line.charAt(StringUtilities.indexOf(line, ':') - 1))
                            || "+-".indexOf(line.charAt(StringUtilities.indexOf(line, ':') - 1)) >= 0)) {
                        continue;
                    }
                    if (StringUtilities.isEmpty(line)) {
                        // A line holding only labels is recorded as plain text with no size.
                        lines.add(new WLASourceLine(originalLine));
                        return;
                    }
                    break;
                }
            }

            // exclude directives not processed here
            if (line.charAt(0) == '.') {
                // Directives of one or two characters, such as ".d", are recorded as written.
                if (line.length() <= 2) {
                    lines.add(new WLASourceLine(originalLine));
                    return;
                }
                final char c = Character.toUpperCase(line.charAt(1));
                // Every directive other than .D* and .A* goes here, except that .ASCIITABLE is
                // also handled here.
                if (c != 'D' && (c != 'A' || StringUtilities.startsWithIgnoreCase(line, ".ASCIITABLE"))) {
                    if (StringUtilities.startsWithIgnoreCase(line, ".REP")
                            && (StringUtilities.startsWithIgnoreCase(line, ".REPT")
                            || StringUtilities.startsWithIgnoreCase(line, ".REPEAT"))) { // start of loop
                        // Opens a repeat buffer. Definitions are replaced at this point, so a
                        // count given by a .DEFINE is resolved now.
                        repeatedlines.add(new WLASourceLine(inlineDefinitions(originalLine, definitions)));
                        return;
                    }
                    if (StringUtilities.startsWithIgnoreCase(line, ".INC")) {
                        // The .INC prefix covers .INCLUDE, .INCBIN and .INCDIR.
                        parseIncludeDirective(line, lineIndex, file, originalLine, state, evaluator, depth);
                        return;
                    }
                    if (StringUtilities.startsWithIgnoreCase(line, ".ASCIITABLE")) {
                        state.asciiTableDefinition = true;
                    }
                    lines.add(new WLASourceLine(originalLine));
                    return;
                } else {
                    // .A* directives other than .ASC (such as .ASM) are recorded as written.
                    if (c == 'A' && !StringUtilities.startsWithIgnoreCase(line, ".ASC")) {
                        lines.add(new WLASourceLine(originalLine));
                        return;
                    }
                    final char c2 = Character.toUpperCase(line.charAt(2));
                    // Only .DB, .DW and .DS* style names continue to the data handling.
                    if (c2 != 'B' && c2 != 'W' && c2 != 'S') {
                        lines.add(new WLASourceLine(originalLine));
                        return;
                    }
                }
            }

            // inline defined values
            line = inlineDefinitions(line, definitions);
            // Inside .ENUM, each line "name TYPE [count]" defines name as the current counter and
            // then advances it. Example: after ".ENUM $C000", "hp DB" sets hp=49152 and the
            // counter becomes 49153, then "buf DSB 4" sets buf=49153 and the counter becomes
            // 49157.
            if (state.enumCounter >= 0) {
                try {
                    CharSequence[] ops = splitOperands(line);
                    if (ops.length >= 2) {
                        addDefinition(ops[0], Integer.toString(state.enumCounter), definitions);
                        // A missing type, or a type starting with '.', defines the name without
                        // advancing the counter.
                        if (StringUtilities.isEmpty(ops[1]) || ops[1].charAt(0) == '.') {
                            // do nothing
                        } else if (StringUtilities.equalsIgnoreCase(ops[1], "DB")) {
                            state.enumCounter += 1;
                        } else if (StringUtilities.equalsIgnoreCase(ops[1], "DW")) {
                            state.enumCounter += 2;
                        } else if (ops.length < 3) {
                            throw new NumberFormatException(line.toString());
                        } else if (StringUtilities.equalsIgnoreCase(ops[1], "DSB") || StringUtilities.equalsIgnoreCase(ops[1], "DS")) {
                            state.enumCounter += evaluateExpression(evaluator, ops[2]);
                        } else if (StringUtilities.equalsIgnoreCase(ops[1], "DSW")) {
                            state.enumCounter += 2 * evaluateExpression(evaluator, ops[2]);
                        } else if (StringUtilities.equalsIgnoreCase(ops[1], "INSTANCEOF")) {
                            // size not counted
                        } else {
                            throw new NumberFormatException(line.toString());
                        }
                    }
                    lines.add(new WLASourceLine(-1, lineIndex, file, originalLine));
                    return;
                } catch (NumberFormatException e) {
                    // treat as non-enum-enclosed data declaration
                    e.printStackTrace();
                    // On an unknown type, the enumeration closes and the line goes on to the data
                    // and instruction handling below.
                    state.enumCounter = -1;
                }
            }

            // data directive
            if (line.charAt(0) == '.') {
                // Data directives go here only once definitions have been replaced.
                parseDataDirective(line, lineIndex, file, originalLine, state);
                return;
            }

            // macro
            final int spacePos = StringUtilities.indexOf(line, ' ');
            // The macro name is the text before the first space. The mask turns a missing space
            // (-1) into the whole line.
            Macro macro = macros.get(SubCharSequence.from(line, 0, Math.min(spacePos & Integer.MAX_VALUE, line.length())));
            if (macro != null) {
                // Counts calls per macro: the first call gets 0, the next 1 and so on. The body
                // reads the value through \@.
                Integer mc = macroCalls.get(SubCharSequence.from(macro.getName()));
                if (mc == null) {
                    mc = 0;
                } else {
                    mc++;
                }
                macroCalls.put(SubCharSequence.from(macro.getName()), mc);
                // Looks for a leading "label:" in the raw line. pos stops at the first whitespace
                // or ':' and is set to -1 unless it stopped on a colon. Example: "start: mymac 1"
                // gives pos 5.
                for (pos = 0; pos < originalLine.length() && originalLine.charAt(pos) > ' ' && originalLine.charAt(pos) != ':'; pos++) {
                }
                if (pos >= originalLine.length() || originalLine.charAt(pos) != ':') {
                    pos = -1;
                }
                CharSequence indent = StringUtilities.subSequence(originalLine, pos + 1, originalLine.length());
                int indentLength = 0;
                while (indentLength < indent.length() && indent.charAt(indentLength) <= ' ') {
                    indentLength++;
                }
                // Pads the prefix to the call's own indent plus the label width. Example:
                // "start:\tmymac" gives pos 5 and indentLength 1, so the prefix is a tab followed
                // by six spaces, which lines up the expanded lines under the call.
                StringBuilder indentA = new StringBuilder(StringUtilities.subSequence(indent, 0, indentLength));
				while (indentA.length() < indentLength + pos + 1) {
                    indentA.append(' ');
                }
                String prefix = indentA.toString();
                // The call line becomes a comment: any label and its colon, then ';', then the
                // call text without its first indent character.
                lines.add(new WLASourceLine(StringUtilities.concat(pos >= 0 ? StringUtilities.concat(StringUtilities.subSequence(originalLine, 0, pos + 1), ";") : ";",
                        indentLength > 0 ? StringUtilities.subSequence(indent, 1) : indent)));

                final Map<SubCharSequence, CharSequence> macroDefinitions = new HashMap();
                // Arguments come from the text after the name. Each one that evaluates is stored
                // as a decimal string, and any other is kept as written, under \1, \2 and so on.
                final CharSequence[] argValues = splitOperands(StringUtilities.subSequence(line, Math.min(spacePos & Integer.MAX_VALUE, line.length())));
                for (int j = 0; j < argValues.length; j++) {
                    try {
                        argValues[j] = SubCharSequence.from(Integer.toString(evaluator.evaluate(argValues[j])));
                    } catch (RuntimeException | UnknownIdentifierException e) {
                    }
                    macroDefinitions.put(SubCharSequence.from("\\" + (j + 1)), argValues[j]);
                }
                macroDefinitions.put(SubCharSequence.from("\\@"), Integer.toString(mc));
				CharSequence[] params = macro.getParams();
                // Parameters named with ARGS are bound by position. Parameters beyond the supplied
                // arguments are left undefined.
                for (int j = 0; j < params.length && j < argValues.length; j++) {
					addDefinition(params[j], argValues[j], macroDefinitions);
                }
				macroDefinitions.put(NARGS, Integer.toString(argValues.length));

                // Cleared before the body so a .SHIFT from an earlier expansion cannot shift this
                // one.
                state.macroShiftArgs = false;
                int argsShifted = 0;
                for (Z80SourceLine l : macro.getLines()) {
                    // Each body line has its arguments replaced, gets the prefix and is parsed
                    // again. The caller's repeat buffer is passed on, so a .REPT inside a macro
                    // body collects its lines there.
                    readLine(state, l.getLineNumber(), l.getFile(), StringUtilities.concat(prefix, 
							inlineDefinitions(l.toString(), macroDefinitions)), repeatedlines, depth + 1);
                    // Example: arguments (a, b, c) shifted once give \1=b and \2=c, remove \3 and
                    // set NARGS to 2. Parameters named with ARGS keep their values.
                    if (state.macroShiftArgs && argsShifted < argValues.length) {
                        for (int k = 0; k < argValues.length - argsShifted - 1; k++) { // shift all arguments left by one
                            macroDefinitions.put(SubCharSequence.from("\\" + (k + 1)), argValues[k + argsShifted + 1]);
                        }
                        macroDefinitions.remove(SubCharSequence.from("\\" + (argValues.length - argsShifted))); // remove top
                        argsShifted++;
                        macroDefinitions.put(NARGS, Integer.toString(argValues.length - argsShifted));
                    }
                    state.macroShiftArgs = false;
                }
                // Marks the end of the expansion with a comment line, using the prefix minus its
                // first character.
                lines.add(new WLASourceLine(";" + (!StringUtilities.isEmpty(prefix) ? prefix.substring(1) : prefix) + "END OF " + macro.getName()));
                return;
            }

            // instruction
            try {
                // Only a successful assembly adds the instruction's size to the running section
                // size.
                final Z80Instruction instruction = assembler.assemble(line.toString());
                lines.add(new WLASourceLine(lineIndex, file, originalLine, instruction));
                state.sectionSize += instruction.getSize();
                return;
            } catch (ParseException e) {
                // retry without the first token
                try {
                    final CharSequence[] arguments = splitOperands(line);
                    if (arguments.length > 1) {
                        // Drops as many leading characters as the first operand has, then trims,
                        // so a leading word the assembler rejects is skipped once.
                        line = StringUtilities.trim(StringUtilities.subSequence(line, arguments[0].length()));
                        final Z80Instruction instruction = assembler.assemble(line.toString());
                        lines.add(new WLASourceLine(lineIndex, file, originalLine, instruction));
                        state.sectionSize += instruction.getSize();
                        return;
                    }
                } catch (ParseException e2) {
                    // If the remaining text is a directive, it is handled as an include or as
                    // data, and the first error is not recorded.
                    if (!StringUtilities.isEmpty(line) && line.charAt(0) == '.') {
                        if (StringUtilities.startsWithIgnoreCase(line, ".INC")) {
                            parseIncludeDirective(line, lineIndex, file, originalLine, state, evaluator, depth);
                            return;
                        }
                        parseDataDirective(line, lineIndex, file, originalLine, state);
                        return;
                    }
                } catch (Exception e2) {
                }
                // The first ParseException is recorded. This also happens when the line has a
                // single operand or when the retry failed with another exception.
                state.addException(e);
            } catch (Exception e) {
                state.addException(e);
            }
        } catch (RuntimeException e) {
            state.addException(e);
        }
        // Every path that did not return, including those that recorded an exception, records the
        // raw line here.
        lines.add(new WLASourceLine(originalLine));

    }

    /**
     * Reads the label of a Z80 source code line if any.
     *
     * @param str the string containing the label
     * @return the label, or an empty character sequence if no label was found
     */
    public static CharSequence parseLabel(CharSequence str) {
        // Skips leading whitespace and control characters. The label is a run of '+', a run of
        // '-', or an identifier that may also contain '.' and '@'. Example: "  @loop.1: nop" gives
        // "@loop.1", and "1abc" gives an empty result.
        final int len = str.length();
        int startIndex, endIndex;
        for (startIndex = 0; startIndex < len && str.charAt(startIndex) <= ' '; startIndex++);
        endIndex = startIndex;
        if (endIndex < len) {
            final char start = str.charAt(endIndex++);
            if (start == '+') {
                while (endIndex < len && str.charAt(endIndex) == '+') {
                    endIndex++;
                }
            } else if (start == '-') {
                while (endIndex < len && str.charAt(endIndex) == '-') {
                    endIndex++;
                }
            } else if (isLabelStart(start)) {
                while (endIndex < len && isLabelPart(str.charAt(endIndex))) {
                    endIndex++;
                }
            } else {
                // Steps back so that a character which cannot start a label is not consumed.
                endIndex--;
            }
        }
        if (endIndex <= startIndex) {
            return "";
        } else {
            return SubCharSequence.from(str, startIndex, endIndex);
        }
    }

    private static boolean isLabelStart(char c) {
        return Character.isJavaIdentifierStart(c) || c == '@';
    }

    private static boolean isLabelPart(char c) {
        return Character.isJavaIdentifierPart(c) || c == '.' || c == '@';
    }

    /**
     * Splits a line into operands, so that "ld a, (ix+2)" gives "ld", "a" and "(ix+2)". Quoted
     * characters and strings become whole operands, a bracketed group stays together with any
     * identifier just before it, and ',' and whitespace separate operands without appearing in any
     * of them.
     */
    private static CharSequence[] splitOperands(CharSequence str) {
        final List<CharSequence> operands = new ArrayList();
        int subStringBeginIndex = 0;
        boolean afterOperator = false;
        int i = 0;
        while (i < str.length()) {
            final char c = str.charAt(i);
            if (c == ';') { // end of line
                addOperandToList(str, subStringBeginIndex, i, afterOperator, operands);
                i = str.length();
                subStringBeginIndex = i;
            } else if (c == '\'') { // char constant
                addOperandToList(str, subStringBeginIndex, i, afterOperator, operands);
                int begin = i++;
                if (i < str.length() && str.charAt(i) == '\\') { // escaping
                    i++;
                }
                i++;
                if (i < str.length() && str.charAt(i) == '\'') { // closing quotation mark present
                    addOperandToList(str, begin, i + 1, false, operands);
                }
                subStringBeginIndex = i + 1;
                afterOperator = false;
            } else if (c == '"' && (i <= 0 || str.charAt(i - 1) != '\\')) { // string constant
                addOperandToList(str, subStringBeginIndex, i, afterOperator, operands);
                final int begin = i++;
                while (i < str.length() && (str.charAt(i) != '"' || str.charAt(i - 1) == '\\')) {
                    i++;
                }
				if (i >= str.length()) {
					throw new IllegalArgumentException("Missing closing quotation mark in " + str);
				}
                addOperandToList(str, begin, i + 1, false, operands);
                subStringBeginIndex = i + 1;
            } else if (c == '(') { // separate brackets
                // A '(' right after an identifier character stays part of the current operand, as
                // in a function call. Nested brackets are counted, and quoted text inside them is
                // skipped.
                if (i < 1 || !Character.isJavaIdentifierPart(str.charAt(i - 1))) {
                    addOperandToList(str, subStringBeginIndex, i, afterOperator, operands);
                    subStringBeginIndex = i;
                }
                int n = 0;
                while (i < str.length()) {
                    final char c2 = str.charAt(i);
                    if (c2 == '"') { // string constant
                        i++;
                        while (i < str.length() && (str.charAt(i) != '"' || str.charAt(i - 1) == '\\')) {
                            i++;
                        }
                    } else if (c2 == '(') {
                        n++;
                    } else if (c2 == ')') {
                        n--;
                        if (n == 0) {
                            break;
                        }
                    }
                    i++;
                }
                afterOperator = false;
                addOperandToList(str, subStringBeginIndex, Math.min(str.length(), i + 1), afterOperator, operands);
                subStringBeginIndex = i + 1;
            } else if ((!Character.isJavaIdentifierPart(c) && OPERATORS_AND_IDENTIFIER_SYMBOLS.indexOf(c) < 0) || (c == '$' && subStringBeginIndex != i)) {
                if (addOperandToList(str, subStringBeginIndex, i, afterOperator, operands)) {
                    afterOperator = false;
                }
                // Only visible characters update the flag, so a comma followed by spaces still
                // separates. The operand after a dotted directive is also never joined to it.
                // Example: ".db 1, -2" gives ".db", "1" and "-2".
                if (c > ' ') {
                    afterOperator = c == ',';
                }
                if (str.charAt(subStringBeginIndex) == '.') { // operand starting with a dot
                    afterOperator = true;
                }
                subStringBeginIndex = c == '$' ? i : i + 1;
            }
            i++;
        }
        addOperandToList(str, subStringBeginIndex, str.length(), afterOperator, operands); // add last part (if string does not end with an operator)
        // return as new array
        return operands.toArray(new CharSequence[operands.size()]);
    }

    // auxiliary method only used by splitOperands
    private static boolean addOperandToList(CharSequence str, int beginIndex, int endIndex, boolean afterOperator,
			List<CharSequence> list) {
        // Returns whether anything was added. Empty ranges between adjacent separators are
        // ignored.
        if (endIndex > beginIndex) {
            final CharSequence subStr = StringUtilities.subSequence(str, beginIndex, endIndex);
            final CharSequence prevOp = list.isEmpty() ? null : list.get(list.size() - 1);
			// append the current operand as a separate operand or part of a multi-character
			// operand to the last operand according to the separation rules entailed by the
			// language
            if (list.isEmpty()
					|| afterOperator
					|| (OPERATORS.indexOf(str.charAt(beginIndex)) < 0
							&& (prevOp == null
									|| OPERATORS.indexOf(prevOp.charAt(prevOp.length() - 1)) < 0))
			) {
                // Example: for "a + 1" the pieces are "a", "+" and "1". "+" starts with an
                // operator and joins "a" to give "a+", then "1" joins because "a+" ends with one,
                // giving "a+1".
                list.add(subStr);
            } else { // append operator
                final int lastIndex = list.size() - 1;
                list.set(lastIndex, StringUtilities.concat(list.get(lastIndex), subStr));
            }
            return true;
        }
        return false;
    }

	private static void addDefinition(CharSequence name, CharSequence value,
			Map<SubCharSequence, CharSequence> map) {
		// A later definition of the same name replaces the earlier one.
		map.put(SubCharSequence.from(name), value);
	}
	
    /**
     * Replaces each token that splitTokens finds and that is a key in defs, in one pass. The
     * offset d follows the length changes. Example: with SIZE→"16", "ld a,SIZE+1" becomes "ld
     * a,16+1" and d becomes -2. Replaced text is not scanned again.
     */
    private static CharSequence inlineDefinitions(CharSequence line, Map<SubCharSequence, CharSequence> defs) {
		if (defs.isEmpty()) {
			return line;
		}
        final List<SubCharSequence> names = splitTokens(line);
        int d = 0;
        for (SubCharSequence name : names) {
            CharSequence def = defs.get(name);
			// prevent potential misinterpretation as numeric constant prefix
			if (def != null && line.charAt(0) == '.' && Character.isDigit(def.charAt(0))) {
				// Example: ".db SIZE" with SIZE→"16" becomes ".db (16)".
				def = StringUtilities.concat(StringUtilities.concat("(",def),")");
			}
            if (def != null) {
                line = StringUtilities.concat(
						StringUtilities.concat(line.subSequence(0, d + name.getBeginIndex()), def),
						line.subSequence(d + name.getEndIndex(), line.length()));
                d += def.length() - (name.getEndIndex() - name.getBeginIndex());
            }
        }
        return line;
    }

    // splits a line into identifier tokens and macro argument references
    private static List<SubCharSequence> splitTokens(CharSequence line) {
        final List<SubCharSequence> list = new ArrayList();
        
        int pos = 0;
		int i = 0;
		while (i < line.length()) {
			final char c = line.charAt(i);
			if (c == ';') { // end of line
				if (i > pos && line.charAt(pos) != '$') {
					list.add(SubCharSequence.from(line, pos, i));
				}
				i = line.length();
				pos = i;
			} else if (c == '"') {
				i++;
				while (i < line.length() && (line.charAt(i) != '"' || line.charAt(i - 1) == '\\')) {
					i++;
				}
				pos = i + 1;
			} else if (c == '\\') { // macro argument references and counter
				if (i > pos && line.charAt(pos) != '$') {
					list.add(SubCharSequence.from(line, pos, i));
				}
				final int begin = i++;
				// "\@" is a two-character token, and "\12" takes every following digit. A lone
				// backslash yields no token.
				if (line.charAt(i) == '@') {
					i++;
				} else {
					while (i < line.length() && Character.isDigit(line.charAt(i))) {
						i++;
					}
				}
				if (i > begin + 1 && line.charAt(begin) != '$') {
					list.add(SubCharSequence.from(line, begin, i));
				}
				pos = i + 1;
			} else if ((i == pos ? !Character.isLetter(c) : !Character.isLetterOrDigit(c)) && c != '?' && c != '.' && c != '_' && c != '$') {
				if (i > pos && line.charAt(pos) != '$') {
					list.add(SubCharSequence.from(line, pos, i));
				}
				pos = i + 1;
			}
			i++;
		}
		if (line.length() > pos && line.charAt(pos) != '$') {
			list.add(SubCharSequence.from(line, pos, line.length()));
		}
		
        return list;
    }

    private static void parseDefinition(CharSequence line, Map<SubCharSequence, CharSequence> defs, ExpressionEvaluator evaluator) {
        final CharSequence[] arguments = splitOperands(line);
        // ".DEFINE name expr" stores the evaluated number as text. Unknown identifiers store "-1",
        // and a value that is no number, such as a string, is stored as written.
        if (arguments.length >= 3) {
            // The name must start with a Java identifier character. Otherwise a message goes to
            // standard error and nothing is stored.
            if (StringUtilities.isEmpty(arguments[1]) || !Character.isJavaIdentifierStart(arguments[1].charAt(0))) {
                System.err.println("A definition must be a valid identifier: " + arguments[1]);
            } else {
                // Only the value has definitions replaced, so the name is stored as written even
                // if it is already defined.
                arguments[2] = inlineDefinitions(arguments[2], defs);
                try {
                    final int value = evaluator.evaluate(arguments[2]);
					addDefinition(arguments[1], Integer.toString(value), defs);
                } catch (RuntimeException e) {
					addDefinition(arguments[1], arguments[2], defs);
                } catch (UnknownIdentifierException e) {
					addDefinition(arguments[1], "-1", defs);
                }
            }
        } else if (arguments.length >= 2) {
            if (StringUtilities.isEmpty(arguments[1]) || !Character.isJavaIdentifierStart(arguments[1].charAt(0))) {
                System.err.println("A definition must be a valid identifier: " + arguments[1]);
            } else {
				// ".DEFINE FLAG" stores an empty value, which is enough for .IFDEF FLAG to find
				// it.
				addDefinition(arguments[1], "", defs);
            }
        }
    }

    // includes assembly files, binary files or directories
    private static void parseIncludeDirective(CharSequence line, int lineIndex, File file, CharSequence originalLine,
			ParsingState state, ExpressionEvaluator evaluator, int depth) {
        // Handles .INCLUDE (parse another source file into the same state), .INCBIN (size and byte
        // prefix of a binary file) and .INCDIR (set the search directory).
        final List<Z80SourceLine> lines = state.lines;
        final CharSequence[] arguments = splitOperands(line);
        if (StringUtilities.startsWithIgnoreCase(arguments[0], ".INCLUDE")) {
            if (arguments.length > 1) {
                final String fileName = (arguments[1].charAt(0) == '"' ? 
						arguments[1].subSequence(1, arguments[1].length() - 1) : arguments[1]).toString();
                final File inputFile = getFile(fileName, state);
                try {
                    // Comment markers bracket the included lines. The file shares the state, so
                    // its definitions, macros and sections remain after it ends.
                    lines.add(new WLASourceLine(";* " + originalLine));
                    readLines(inputFile, state, depth + 1);
                    lines.add(new WLASourceLine(";* END OF " + originalLine));
                } catch (IOException e) {
                    // A read failure is noted on the end marker line only. No exception is added
                    // to the state.
                    lines.add(new WLASourceLine(";* END OF " + originalLine + ": Failed to read include file: " + e.getMessage()));
                }
            }
        } else if (StringUtilities.startsWithIgnoreCase(arguments[0], ".INCBIN")) {
            if (arguments.length > 1) {
                int skip = 0;
                int read = -1;
                // Options are read as keyword and value pairs from the third operand on. Example:
                // SKIP 2 READ 10 on a 100-byte file gives length 10, and without READ the length
                // is 98.
                for (int i = 2; i + 1 < arguments.length; i++) {
                    if (StringUtilities.equalsIgnoreCase(arguments[i], "READ")) {
						read = evaluateExpression(evaluator, arguments[i + 1]);
                    } else if (StringUtilities.equalsIgnoreCase(arguments[i], "SKIP")) {
                        skip = evaluateExpression(evaluator, arguments[i + 1]);
                    }
                }
                final String fileName = (arguments[1].charAt(0) == '"' ? 
						arguments[1].subSequence(1, arguments[1].length() - 1) : arguments[1]).toString();                
				final File inputFile = getFile(fileName, state);
				// A missing file matters only without READ, because READ alone fixes the length.
				if (read < 0 && !inputFile.exists()) {
					lines.add(new WLASourceLine(originalLine + " ; File does not exist: "
							+ inputFile.getAbsolutePath()));
					return;
				}
				final int length = read >= 0 ? read : (int) inputFile.length() - skip;
                // A negative length or skip, or a READ that could not be evaluated, leaves the
                // size unknown and records the line with a note.
                if (length < 0 || skip < 0 || read == EVALUATION_FAILED) {
                    lines.add(new WLASourceLine(originalLine + " ; Failed to determine size"));
                    return;
                } else {
                    try {
                        FileInputStream inputStream = new FileInputStream(inputFile);
                        inputStream.skip(skip);
                        // only a prefix of the binary data is kept
                        final int[] bytes = new int[Math.min(33,length)];
                        final byte[] bbuf = new byte[bytes.length];
                        // Uses a single read call into a buffer of at most 33 bytes. Entries it
                        // does not fill stay 0.
                        inputStream.read(bbuf);
                        for (int i = 0; i < bytes.length; i++) {
                            bytes[i] = bbuf[i] & 0xff;
                        }
                        lines.add(new WLASourceLine(length, lineIndex, file, originalLine, bytes));
                        inputStream.close();
                    } catch (IOException e) {
                        lines.add(new WLASourceLine(length, lineIndex, file, originalLine));
                    }
                    // The section grows by the full length, whether or not the bytes could be
                    // read.
                    state.sectionSize += length;
                    return;
                }
            }
        } else if (StringUtilities.startsWithIgnoreCase(arguments[0], ".INCDIR")) {
            // Later includes look in this directory, taken relative to the root file's parent.
            state.incDir = (arguments[1].charAt(0) == '"' ? 
					arguments[1].subSequence(1, arguments[1].length() - 1) : arguments[1]).toString();
            lines.add(new WLASourceLine(originalLine));
        }
    }

    /**
     * Tries the .INCDIR directory under the root file's parent first, then the parent itself.
     * Example: root "src/main.asm", .INCDIR "inc" and "gfx.bin" give "src/inc/gfx.bin" if it
     * exists, otherwise "src/gfx.bin", which is returned even if missing.
     */
    private static File getFile(String fileName, ParsingState state) {
        final File rootFile = state.rootFile;
        final File incDirFile = state.incDir.isEmpty() ? null : new File(rootFile.getParentFile(), state.incDir);
        File file = null;
        if (incDirFile != null && (file = new File(incDirFile, fileName)).exists()) {
            return file;
        }
        file = new File(rootFile.getParentFile(), fileName);
        return file;
    }

    /**
     * Records a data line with its byte size and a prefix of known bytes for .DB, .DW, .DS*, the
     * RND, SIN and COS variants, and .ASC. Bytes that cannot be worked out are stored as -1. The
     * size is added to the section size.
     */
    private static void parseDataDirective(CharSequence line, int lineIndex, File file, CharSequence originalLine,
			ParsingState state) {
        final ExpressionEvaluator evaluator = state.expressionEvaluator;
        final List<Z80SourceLine> lines = state.lines;
        final int maxBytePrefixLength = state.maxBytePrefixLength;
        final CharSequence[] arguments = splitOperands(line);
        if (arguments[0].length() > 2 && Character.toUpperCase(arguments[0].charAt(1)) == 'D') {
            final char c = Character.toUpperCase(arguments[0].charAt(2));
            // Element size: W gives 2, B gives 1, S gives 2 for .DSW and 1 otherwise, and anything
            // else 0.
            int size = c == 'W' ? 2 : (c == 'B' ? 1 : (c == 'S' ? (arguments[0].length() > 3 && Character.toUpperCase(arguments[0].charAt(3)) == 'W' ? 2 : 1) : 0));
            int length = 0;
            int[] bytes = null;
            // .DS* takes a count and an optional fill value. Example: ".DSW 2 $1234" gives a
            // prefix of 0x34, 0x12 and a size of 4, and ".DSB 5 0" gives four zero bytes and a
            // size of 5.
            if (c == 'S') {
                length = evaluateExpression(evaluator, arguments[1]);
                if (arguments.length > 2) {
                    int b = evaluateExpression(evaluator, arguments[2]);
                    if (b != EVALUATION_FAILED) {
                        bytes = new int[Math.min(maxBytePrefixLength, length)];
                        for (int i = 0; i < bytes.length; i++) {
							// bytes are added in little endian order
                            bytes[i] = (b >> 8 * (i & size - 1)) & 0xff;
                        }
                    }
                }
            } else if (arguments[0].length() <= 3) {
                for (int i = 1; i < arguments.length; i++) {
                    if (arguments[i].charAt(0) == '"') {
                        // Each quoted string adds its characters minus the two quotes and the
                        // backslash of each escape.
                        length += arguments[i].length() - StringUtilities.countEscapedChars(arguments[i]) - 2;
                    } else {
                        length++;
                    }
                }
                // The prefix is capped at maxBytePrefixLength bytes. The full size is computed
                // separately below.
                bytes = new int[Math.min(maxBytePrefixLength, (length) * size)];
                int b = 0;
                int i = 0;
                while (i < bytes.length) {
                    try {
                        // b / size picks the operand. Example: ".dw $1234, 5" fills 0x34, 0x12,
                        // 0x05, 0x00, because each operand covers two bytes.
                        final CharSequence str = arguments[1 + b / size];
                        if (str.charAt(0) == '"') {
                            for (int j = 1; j < str.length() - 1 && i < bytes.length; j++) {
                                if (str.charAt(j) == '\\') {
                                    j++;
                                    switch (str.charAt(j)) {
                                        case '"':
                                        case '\'':
                                        case '\\':
                                            bytes[i++] = str.charAt(j);
                                            break;
                                        case '0':
                                            bytes[i++] = 0;
                                            break;
                                        case 'n':
                                            bytes[i++] = '\n';
                                            break;
                                        case 'r':
                                            bytes[i++] = '\r';
                                            break;
                                        case 't':
                                            bytes[i++] = '\t';
                                            break;
                                        default: // unknown escapes produce no byte
                                            break;
                                    }
                                } else {
                                    // Characters above 255 cannot be stored in a byte and are
                                    // marked -1.
                                    bytes[i++] = (str.charAt(j) < 256 ? str.charAt(j) : -1);
                                }
                            }
                            // Cancels the i++ below so i stays on the next free slot. b still
                            // advances by one per string operand, so for .db b keeps counting
                            // operands.
                            i--;
                        } else {
							// bytes are added in little endian order
                            final int a = evaluateExpression(evaluator, str);
                            bytes[i] = a != EVALUATION_FAILED ? 0xff & (a >> 8 * (b & size - 1)) : -1;
                        }
                    } catch (RuntimeException e) {
                        // Any runtime failure, such as running past the last operand, marks the
                        // byte as unknown.
                        bytes[i] = -1;
                    }
                    i++;
                    b++;
                }
            } else if (StringUtilities.startsWithIgnoreCase(arguments[0], "RND", 3)) {
                // Random tables take their count from the first operand, and sine and cosine
                // tables from the second.
                length = evaluateExpression(evaluator, arguments[1]);
            } else if (StringUtilities.startsWithIgnoreCase(arguments[0], "SIN", 3)
					|| StringUtilities.startsWithIgnoreCase(arguments[0], "COS", 3)) {
                length = evaluateExpression(evaluator, arguments[2]);
            }
            // Total bytes are the count times the element size. A negative count, including the
            // unknown-identifier sentinel, gives 0, and the line is then recorded without size or
            // bytes.
            size = length < 0 ? 0 : length * size;
            if (size > 0) {
                lines.add(new WLASourceLine(size, lineIndex, file, originalLine, bytes));
            } else {
                lines.add(new WLASourceLine(originalLine));
            }
            state.sectionSize += size;
        } else if (StringUtilities.startsWithIgnoreCase(arguments[0], ".ASC")) {
            // .ASC counts the characters of its quoted operand minus the quotes and escape
            // backslashes. Example: .ASC "HI" gives 2.
            final int l = arguments[1].length() - StringUtilities.countEscapedChars(arguments[1]) - 2;
            lines.add(new WLASourceLine(l, lineIndex, file, originalLine, null));
            state.sectionSize += l;
        } else {
            lines.add(new WLASourceLine(originalLine));
        }
    }

    /**
     * Only unknown identifiers become the sentinel. Any other runtime exception from the evaluator
     * reaches readLine's handlers.
     */
    private static int evaluateExpression(ExpressionEvaluator evaluator, CharSequence expression) {
        try {
            return evaluator.evaluate(expression);
        } catch (UnknownIdentifierException e) {
            return EVALUATION_FAILED;
        }
    }

    /**
     * Read-only view over the lists and the ROM bank map gathered in a ParsingState. The fields
     * hold the same objects as the state.
     */
    public static class ParseResult extends AbstractZ80ParseResult {

        private final List<Z80SourceLine> lines;
        private final List<Section> sections;
        private final List<Struct> structs;
        private final List<Exception> exceptions;
        private final ROMBankMap romBankMap;

        public ParseResult(ParsingState state) {
            this.lines = state.lines;
            this.sections = state.sections;
            this.structs = state.structs;
            this.exceptions = state.exceptions;
            this.romBankMap = state.romBankMap;
        }

		/**
		 * Returns a list of source lines included in this result.
		 */
		@Override
		public List<Z80SourceLine> getLines() {
			return lines;
		}		

        /**
         * Returns a list of sections declared in this result.
         */
        @Override
        public List<Section> getSections() {
            return sections;
        }

        /**
         * Returns a list of structures declared in this result.
         */
        public List<Struct> getStructs() {
            return structs;
        }

        /**
         * Returns a list of exceptions encountered while parsing.
         */
        @Override
        public List<Exception> getExceptions() {
            return exceptions;
        }

        /**
         * Returns the configuration of the ROM banks used.
         *
         * @return a ROM bank map, or null if not applicable
         */
        @Override
        public ROMBankMap getROMBankMap() {
            return romBankMap;
        }

		@Override
		public AssemblerDialect getDialect() {
			// The result always reports the WLA-DX SMS dialect.
			return WlaSmsDialect.getInstance();
		}
    }

    /**
     * Mutable state shared by every nested readLine call of one parse: open blocks and their
     * flags, definitions and macros, the current section and its running size, and the output
     * lists.
     */
    private static class ParsingState {

        private Macro currentMacro;
        /**
         * -1 means no .ENUM is open. Otherwise it holds the address for the next enum member.
         */
        private int enumCounter = -1;
        private boolean asmDisabled;
        private boolean blockComment;
        private boolean skipToNextIfPart;
        private boolean romBankMapDefinition;
        private boolean memoryMapDefinition;
        private boolean ramSectionDefinition;
        private boolean asciiTableDefinition;
        private boolean macroShiftArgs;
        private CharSequence structName;
        private List<Struct.Field> structFields;
        private ROMBankMap romBankMap;
        private Section currentSection;
        /**
         * Bytes emitted since the last .SECTION. .ENDS compares it with any size suffix in the
         * section name.
         */
        private int sectionSize;
        private int org;
        private int bank;
        private int bankSize;
        /**
         * Number of .IF lines opened inside a branch that is being skipped.
         */
        private int nestedIfs;
        /**
         * An empty string means no .INCDIR has been set.
         */
        private String incDir = "";
        private final List<Z80SourceLine> lines = new ArrayList();
        private final List<Section> sections = new ArrayList();
        private final List<Struct> structs = new ArrayList();
        private final List<Exception> exceptions = new ArrayList();
        private final File rootFile;
        private final int maxBytePrefixLength;
        private final Map<SubCharSequence, CharSequence> definitions = new HashMap();
        private final Map<SubCharSequence, Macro> macros = new HashMap();
        private final Map<SubCharSequence, Integer> macroCalls = new HashMap();
        private final Z80Assembler assembler;
        private final ExpressionEvaluator expressionEvaluator;

        public ParsingState(File rootFile, Z80Assembler assembler, ExpressionEvaluator expressionEvaluator, int maxBytePrefixLength) {
            this.rootFile = rootFile;
            this.assembler = assembler;
            this.expressionEvaluator = expressionEvaluator;
            this.maxBytePrefixLength = maxBytePrefixLength;
        }

        /**
         * Recorded exceptions do not stop parsing. The line that caused one is still recorded as
         * raw text.
         */
        public void addException(Exception e) {
            exceptions.add(e);
        }
    }
}
