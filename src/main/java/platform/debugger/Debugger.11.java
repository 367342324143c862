package platform.debugger;
import assembler.parsers.UnknownIdentifierException;
import common.Properties;
import disassembler.SectionProvider;
import disassembler.Symbols;
import disassembler.Z80Disassembler;
import expressions.ParseException;
import expressions.UnknownVariableException;
import expressions.VariableProvider;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JDialog;
import platform.Emulicious;
import system.RamRomMap;

public class Debugger extends JDialog implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener {

    private SystemDebugger systemDebugger;
    private int[] memory;

    private Map<String, List<Symbols.Symbol>> symbols = new HashMap<>();
    private SectionProvider sectionProvider;
    private util.map.Map<String> portNames;
    private File sourceFile;
    private final Properties properties;

    private assembler.parsers.ExpressionEvaluator createExpressionEvaluator() {
        return new assembler.parsers.ExpressionEvaluator() {
            @Override
            public int evaluate(CharSequence expression) throws UnknownIdentifierException {
                try {
                    // The expression is evaluated with no variables. Identifiers it cannot resolve
                    // become UnknownIdentifierException, so the caller can treat them as
                    // unresolved symbols instead of hard failures.
                    return new expressions.Expression(expression, SystemDebugger.getTokenizer()).getValue(VariableProvider.NO_VARIABLES, systemDebugger.getFunctions());
                } catch (UnknownVariableException e) {
                    throw new UnknownIdentifierException(e.getMessage());
                } catch (ParseException e) {
                    int length = expression.length();
                    // An empty expression cannot match any of the fallbacks below, and the checks
                    // below read charAt(0), so the parse error is rethrown unchecked.
                    if (length == 0) {
                        throw new RuntimeException(e);
                    }
                    char first = expression.charAt(0);
                    if (first == '.') {
                        // Local label
                        throw new UnknownIdentifierException(e.getMessage());
                    }
                    if (first == '#') {
                        // Expressions starting with # evaluate to 0
                        return 0;
                    }

                    char last = expression.charAt(length - 1);
                    if ((first == '-' || first == '+') && last == first) {
                        // Anonymous label
                        throw new UnknownIdentifierException(e.getMessage());
                    }

                    char lastLower = Character.toLowerCase(last);
                    // Hex numbers use a trailing h, for example "1Fh" gives 31. If the digits do
                    // not parse, the checks continue below.
                    if (lastLower == 'h') {
                        // Hex
                        try {
                            return Integer.parseInt(expression.subSequence(0, expression.length() - 1).toString(), 16);
                        } catch (NumberFormatException ex) {
                        }
                    }
                    // Binary numbers use a trailing b, for example "101b" gives 5. Something like
                    // "2b" fails here and is then treated as a local label reference by the next
                    // check.
                    if (lastLower == 'b') {
                        // Binary
                        try {
                            return Integer.parseInt(expression.subSequence(0, expression.length() - 1).toString(), 2);
                        } catch (NumberFormatException ex) {
                        }
                    }
                    if (lastLower == 'f' || lastLower == 'b') {
                        // Local label that might not exist yet
                        throw new UnknownIdentifierException(e.getMessage());
                    }

                    // The checks below read the second character, so single-character expressions
                    // that got this far are rethrown.
                    if (length < 2) {
                        throw new RuntimeException(e);
                    }
                    char second = expression.charAt(1);

                    if (first == ':' && (second == '+' || second == '-')) {
                        // Anonymous label
                        throw new UnknownIdentifierException(e.getMessage());
                    }
                    if (first == '@' && second == '@') {
                        // Anonymous label
                        throw new UnknownIdentifierException(e.getMessage());
                    }

                    if (second == '.') {
                        // Local label
                        return 0;
                    }
                    // This compares quoted strings with ==. The operands are compared as written,
                    // including quotes and spaces. Equal gives -1 (all bits set) and unequal gives
                    // 0.
                    if (first == '"' && last == '"') {
                        String[] ops = expression.toString().split("==");
                        if (ops.length == 2) {
                            return ops[0].equals(ops[1]) ? -1 : 0;
                        }
                    }
                    throw new RuntimeException(e);
                }
            }
        };
    }

    void readAssemblyLines(File file) throws IOException {
        if (file == null || !file.exists()) {
            return;
        }
        // The source file is remembered only when it exists.
        this.sourceFile = file;
        List<Z80Disassembler.SourceLine> lines = Z80Disassembler.readLines(file, memory, symbols, getLoadedSymbols(), sectionProvider, createExpressionEvaluator());
        // Each bit is a memory address covered by a line read from the source file. Lines with a
        // negative address occupy no memory.
        BitSet parsedMap = new BitSet();
        for (Z80Disassembler.SourceLine line : lines) {
            if (line.getAddress() >= 0) {
                // The end index is exclusive. For example, address 0x100 with size 3 marks 0x100,
                // 0x101 and 0x102.
                parsedMap.set(line.getAddress(), line.getAddress() + line.getSize());
            }
        }

        RamRomMap ramRomMap = systemDebugger.getRamRomMap();
        List<Z80Disassembler.SourceLine> generated = Z80Disassembler.generateLines(memory, ramRomMap, getLoadedSymbols(), portNames, sectionProvider, properties.getInt("MaxDataBlockSize"),
                Emulicious.getProperties().getInt("DisassemblerDsbBlockSize"), Boolean.parseBoolean(properties.getProperty("DisassemblerCreateLinkFile")),
                properties.getProperty("DisassemblerFormatCodeLabel"), properties.getProperty("DisassemblerFormatDataLabel"), properties.getProperty("DisassemblerFormatRAMlabel"), properties.getProperty("DisassemblerFormatSRAMlabel"), properties.getProperty("DisassemblerFormatPortLabel"),
                Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseAnonymousLabels")), Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseUpperCaseMnemonics"))
        );

        boolean addSeparator = true;
        for (int generatedLineIndex = 0; generatedLineIndex < generated.size(); generatedLineIndex++) {
            Z80Disassembler.SourceLine line = generated.get(generatedLineIndex);
            // A generated line is used only if its start byte, or any of its bytes, is not covered
            // by the source.
            if (line.getAddress() >= 0 && (!parsedMap.get(line.getAddress()) || parsedMap.get(line.getAddress(), line.getAddress() + line.getSize()).cardinality() < line.getSize())) {
                // If none of its bytes are covered, the whole generated line is inserted.
                // Otherwise only the uncovered gaps are written as data lines.
                if (parsedMap.get(line.getAddress(), line.getAddress() + line.getSize()).cardinality() == 0) {
                    // Add generated line missing in the source file
                    Deque<Z80Disassembler.SourceLine> comments = new ArrayDeque<>();
                    // This walks back over the address-less lines (comments, blank lines) just
                    // before this line. It stops at the previous addressed line, or after
                    // including a blank line.
                    for (int i = generatedLineIndex - 1; i >= 0 ; i--) {
                        Z80Disassembler.SourceLine comment = generated.get(i);
                        if (comment.getAddress() >= 0) {
                            break;
                        }
                        comments.addFirst(comment);
                        if (comment.toString().isEmpty()) {
                            // Empty lines and comment sections
                            break;
                        }
                    }

                    // The separator is added only once, before the first generated line appended
                    // after the source lines.
                    if (addSeparator) {
                        // Add empty line to differentiate sources
                        lines.add(Z80Disassembler.SourceLine.EMPTY_LINE);
                        // The first generated line is added unless it is already the first
                        // collected comment, which would duplicate it.
                        if (comments.peek() != generated.get(0)) {
                            // Add the first generated line
                            lines.add(generated.get(0));
                        }
                        addSeparator = false;
                    }
                    lines.addAll(comments);
                    lines.add(line);
                } else {
                    int end = line.getAddress() + line.getSize();
                    for (int address = line.getAddress(); address < end; address++) {
                        if (!parsedMap.get(address)) {
                            int startUnparsed = address;
                            // For example, with line bytes 0x200 to 0x203 and 0x201 to 0x202
                            // unparsed, this writes a block from 0x201 to 0x203 (exclusive).
                            while (address < end && parsedMap.get(address) == false) {
                                address++;
                            }
                            Z80Disassembler.writeSubDataBlockLine(lines, memory, ramRomMap, startUnparsed, address, getLoadedSymbols());
                            // This undoes the extra step so that the for loop's increment lands on
                            // the first covered byte after the gap.
                            address--;
                        }
                    }
                }
            }
        }
        updateRows(lines);
        updateOutline(false);
        repaint();
    }

    private int address = -2, selectedWordStart = -1, selectedWordEnd = -1;
    private volatile boolean updatingDisassembly;
    private static boolean forceLoadSources = false;

    private void updateDisassemblyLines() {
        // The view position and selection are captured before the rows are replaced, and restored
        // at the end.
        int visibleAddress = getVisibleAddress();
        int selectedAddress = getSelectedAddress();
        updatingDisassembly = true;
        List<Z80Disassembler.SourceLine> lines = Z80Disassembler.generateLines(memory, systemDebugger.getRamRomMap(), getLoadedSymbols(), portNames, sectionProvider, properties.getInt("MaxDataBlockSize"),
                Emulicious.getProperties().getInt("DisassemblerDsbBlockSize"), Boolean.parseBoolean(properties.getProperty("DisassemblerCreateLinkFile")),
                properties.getProperty("DisassemblerFormatCodeLabel"), properties.getProperty("DisassemblerFormatDataLabel"), properties.getProperty("DisassemblerFormatRAMlabel"), properties.getProperty("DisassemblerFormatSRAMlabel"), properties.getProperty("DisassemblerFormatPortLabel"),
                Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseAnonymousLabels")), Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseUpperCaseMnemonics"))
        );

        // When a CDB file is loaded, the lines are generated again so the result reflects what was
        // loaded.
        if (Z80Disassembler.loadCDBfileIfAvailable(findSourceFile(), memory)) {
            lines = Z80Disassembler.generateLines(memory, systemDebugger.getRamRomMap(), getLoadedSymbols(), portNames, sectionProvider, properties.getInt("MaxDataBlockSize"),
                    Emulicious.getProperties().getInt("DisassemblerDsbBlockSize"), Boolean.parseBoolean(properties.getProperty("DisassemblerCreateLinkFile")),
                    properties.getProperty("DisassemblerFormatCodeLabel"), properties.getProperty("DisassemblerFormatDataLabel"), properties.getProperty("DisassemblerFormatRAMlabel"), properties.getProperty("DisassemblerFormatSRAMlabel"), properties.getProperty("DisassemblerFormatPortLabel"),
                    Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseAnonymousLabels")), Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseUpperCaseMnemonics"))
            );
        }

        updateRows(lines);

        // The row contents changed, so a word selection from the old rows no longer applies.
        selectedWordStart = -1;
        selectedWordEnd = -1;

        if (forceLoadSources || Boolean.parseBoolean(properties.getProperty("LoadSourcesAutomatically"))) {
            try {
                // If reading the source fails, the generated lines already set by updateRows stay
                // in place. IOException is ignored silently, and other exceptions are only
                // printed.
                readAssemblyLines(findSourceFile());
            } catch (IOException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        updatingDisassembly = false;

        updateOutline(true);

        setSelectedAddress(selectedAddress, false, false);
        scrollToVisible(visibleAddress);

        repaint();
    }
}
