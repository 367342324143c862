package disassembler;
import assembler.LR35902Instruction;
import assembler.ROMBankMap;
import assembler.SourceMap;
import assembler.Z80Instruction;
import assembler.Z80ParseResult;
import assembler.Z80SourceLine;
import assembler.mastersystem.DefaultROMBankMap;
import assembler.wladx.WLAParser;

import disassembler.dialects.AssemblerDialect;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import system.RamRomMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

/**
 * The nested classes read the static instance, dialect, ramSeen and portSeen, so these must be set
 * before they are used.
 */
public class Z80Disassembler {
    private static final RamRomMap defaultRamRomMap;
    protected static Z80Disassembler instance;
    private static HashMap<IntHashSet> ramSeen;
    private static HashMap<IntHashSet> portSeen;
    protected static AssemblerDialect dialect;

    static final class MemoryJump {
        /** Source address for memory jump */
        private final int source;
        /** Destination address for memory jump */
        private final int address;
        /** {@code State} just before memory jump happens */
        private final State state;

        public MemoryJump(int source, int address, State state) {
            this.source = source;
            this.address = address;
            // The target must be a ROM address under the given state.
            if (!instance.isROMaddress(address, state))
                throw new IllegalArgumentException("A memory jump must jump to ROM.");
            // When the state's bank for the target slot has a minimum of 0 but the bank at the
            // source does not, the source's bank is used. A copy is made so the caller's State
            // stays unchanged.
            if (address >= 0x8000) {
                if (state.getBank2().getMin() == 0 && getBank2(source).getMin() != 0) {
                    state = new State(state);
                    state.setBank2(getBank2(source));
                }
            } else if (address >= 0x4000) {
                if (state.getBank1().getMin() == 0 && getBank1(source).getMin() != 0) {
                    state = new State(state);
                    state.setBank1(getBank1(source));
                }
            }
            // Stored unmodifiable, so later changes through the getter cannot alter it.
            this.state = unmodifiableState(state);
        }

        /**
         * @return the source
         */
        public int getSource() {
            return source;
        }

        /**
         * @return the address
         */
        public int getAddress() {
            return address;
        }

        /**
         * @return the {@code State} just before the memory jump happens
         */
        public State getState() {
            return state;
        }

        @Override
        public String toString() {
            // Both values are shown in hex without a prefix, for example "1a3 4000".
            return (Integer.toHexString(source)) + " " + Integer.toHexString(address);
        }
    }
    private static class ParsingState {
        private final LinkedList<String> childLabelStack = new LinkedList<>();
        private final Z80ParseResult parseResult;
        private final ROMBankMap romBankMap;
        private final List<SourceLine> lines;
        private final List<assembler.Section> sections;
        private final Map<List<assembler.Section>> sectionsByBank;
        /**
         * Keys are line indices in descending order, so resolveUndeterminedRepts inserts at the
         * highest index first and earlier insertions never shift the indices of later ones. With
         * keys 10 and 5, inserting at 10 first leaves index 5 valid.
         */
        private final java.util.Map<Integer, List<SourceLine>> undeterminedRepts = new TreeMap<>(Collections.reverseOrder());
        private final int[] memory;
        private final java.util.Map<String, List<Symbols.Symbol>> symbols;
        private final SectionProvider sectionProvider;
        private final BitSet mapped = new BitSet();
        private final BitSet labels = new BitSet();
        private final boolean sdcc;
        private int bank;
        private int returnOrg;
        private String lastAmbiguousLabel;
        private boolean beginningOfSection;
        private boolean sectionDiscarded;
        private boolean prevWasMismatched;
        private boolean prevWasLabel;
        private int addrBeforeChangeByLabel;
        private boolean withinDstruct;
        private boolean sdccDataArea;
        private String prevLabel;

        public ParsingState(List<SourceLine> lines, int[] memory, java.util.Map<String, List<Symbols.Symbol>> symbols,
                SectionProvider sectionProvider, Z80ParseResult parseResult, boolean sdcc) {
            this.lines = lines;
            this.memory = memory;
            this.symbols = symbols;
            this.sectionProvider = sectionProvider;
            this.sdcc = sdcc;
            this.parseResult = parseResult;
            ROMBankMap romBankMap = parseResult.getROMBankMap();
            // Without a bank map, SDCC output gets a default map with one bank per 0x4000 bytes,
            // so 0x20000 bytes give 8 banks.
            this.romBankMap = sdcc && romBankMap == null
                    ? new DefaultROMBankMap(memory.length / 0x4000)
                    : romBankMap;
            sections = parseResult.getSections();
            sectionsByBank = groupSectionsByBank(sections);
        }

        /**
         * FORCE and OVERWRITE sections are left out. Superfree sections go under key -1 whatever
         * their bank.
         */
        private static Map<List<assembler.Section>> groupSectionsByBank(List<assembler.Section> sections) {
            Map<List<assembler.Section>> sectionsByBank = new HashMap<>();
            List<assembler.Section> sbList;
            for (assembler.Section section : sections) {
                if (section.getMode() == assembler.Section.Mode.FORCE
                        || section.getMode() == assembler.Section.Mode.OVERWRITE) {
                    continue;
                }
                int bank = section.getMode() == assembler.Section.Mode.SUPERFREE ? -1 : section.getBank();
                sbList = sectionsByBank.get(bank);
                if (sbList == null) {
                    sbList = new ArrayList<>();
                    sectionsByBank.put(bank, sbList);
                }
                sbList.add(section);
            }
            return sectionsByBank;
        }

        /**
         * prevLabel must not be empty. Labels beginning with + or - and labels inside a dstruct
         * leave the parent label unchanged. A new parent label clears the child stack.
         */
        public void setPrevLabel(String prevLabel) {
            if (!withinDstruct) {
                char first = prevLabel.charAt(0);
                if ("+-".indexOf(first) < 0) {
                    this.prevLabel = prevLabel;
                    childLabelStack.clear();
                }
            }
        }

        /**
         * The number of leading child label characters is the depth. The stack is popped until its
         * size is below that depth, and the name is joined to the top entry, or to prevLabel when
         * the stack is empty. For example, a depth-1 child "x" under prevLabel "main" with an
         * empty stack becomes "main", the char, then "x". The result is not pushed here.
         */
        public String resolveChildLabel(String childLabel) {
            final char childLabelChar = dialect.getChildLabelChar();
            String labelWithoutChildLabelChars = childLabel;
            while (!labelWithoutChildLabelChars.isEmpty() && labelWithoutChildLabelChars.charAt(0) == childLabelChar) {
                labelWithoutChildLabelChars = labelWithoutChildLabelChars.substring(1);
            }
            int cdepth = childLabel.length() - labelWithoutChildLabelChars.length();
            while (!childLabelStack.isEmpty() && cdepth <= childLabelStack.size()) {
                childLabelStack.pop();
            }
            if (childLabelStack.isEmpty()) {
                return prevLabel + childLabelChar + labelWithoutChildLabelChars;
            }
            return childLabelStack.peek() + childLabelChar + labelWithoutChildLabelChars;
        }

        public void pushChildLabel(String label) {
            if (!withinDstruct)
                childLabelStack.push(label);
        }

        /**
         * Lines are paired by index, up to the shorter of the two lists.
         */
        public SourceMap createSourceMap() {
            DisassemblerSourceMap map = new DisassemblerSourceMap(memory.length);
            List<SourceLine> disassemblerLines = this.lines;
            List<Z80SourceLine> parsedLines = parseResult.getLines();
            int min = Math.min(disassemblerLines.size(), parsedLines.size());
            for (int i = 0; i < min; i++) {
                SourceLine disLine = disassemblerLines.get(i);
                Z80SourceLine psrLine = parsedLines.get(i);
                map.addMapping(psrLine, disLine);
            }
            return map;
        }

        /**
         * Maps the free (not superfree) sections without a fixed address onto
         * unmapped memory of their bank where their instructions match.
         */
        public void mapFreeSections() {
            mapFreeSections(false);
        }

        /**
         * Maps the superfree sections onto unmapped memory of any ROM bank where
         * their instructions match.
         */
        public void mapSuperFreeSections() {
            mapFreeSections(true);
        }

        private void mapFreeSections(boolean mapSuperFreeSections) {
            if (romBankMap == null) {
                return;
            }
            RamRomMap ramRomMap = defaultRamRomMap;

            // Largest sections first
            Set<assembler.Section> sortedSections = new TreeSet<assembler.Section>(new Comparator<assembler.Section>() {

                @Override
                public int compare(assembler.Section o1, assembler.Section o2) {
                    return o2.getSize() - o1.getSize();
                }
            });
            for (assembler.Section section : sections) {
                if (section.getMode() == assembler.Section.Mode.FORCE
                        || section.getMode() == assembler.Section.Mode.OVERWRITE) {
                    continue;
                }
                // Keeps only superfree sections when mapping superfree ones, and only the other
                // sections otherwise.
                if (mapSuperFreeSections ^ section.getMode() == assembler.Section.Mode.SUPERFREE) {
                    continue;
                }
                sortedSections.add(section);
            }

            List<Z80SourceLine> parsedLines = parseResult.getLines();
            // Parsed lines and disassembly lines are matched by index, and section begin and end
            // are indices into both lists, so the lists must be the same length.
            if (lines.size() != parsedLines.size()) {
                throw new IllegalStateException(
                        "Cannot map free sections because the number of parsed lines does not match the number of disassembly lines.");

            }

            sectioni: for (assembler.Section section : sortedSections) {

                int ii = section.getBegin();
                int ies = section.getEnd();

                // Whether a label was seen since the last line with a size
                boolean prevHasLabel = false;

                // Skip lines with no size
                while (ii < ies && parsedLines.get(ii).getSize() <= 0) {
                    if (hasLabel(ii)) {
                        prevHasLabel = true;
                    }
                    ++ii;
                }
                // A line address of 0 or more means the line is already mapped.
                if (ii >= ies || lines.get(ii).getAddress() >= 0) {
                    // No line with a size in this section or it is already mapped
                    continue;
                }

                int findSection = findSection(section);
                // Skipped when no match is found or when any byte in the adjusted range is already
                // mapped.
                if (findSection < 0 || mapped.get(findSection)
                        || mapped.get(findSection,
                                findSection + adjustRGBDSsectionSize(section)).cardinality() != 0) {
                    continue;
                }

                int i = findSection;
                while (ii < ies) {
                    Z80SourceLine pl = parsedLines.get(ii);
                    if (pl.getSize() <= 0) {
                        if (hasLabel(ii)) {
                            prevHasLabel = true;
                        }
                        ++ii;
                        continue;
                    }
                    // A label on the sizeless lines before this one is placed at this line's
                    // address.
                    if (prevHasLabel) {
                        addLabel(i);
                        prevHasLabel = false;
                    }
                    SourceLine line = lines.get(ii);
                    int firstByte = pl.getFirstByte();
                    // A mismatch is a known first byte that differs from memory or lies past its
                    // end, or a line that is already mapped.
                    if (firstByte >= 0 && (i >= memory.length || memory[i] != firstByte)
                            || line.getAddress() >= 0) {
                        if (i < memory.length && instance instanceof LR35902Disassembler) {
                            // The source has LD A,(nn) or LD (nn),A while memory holds LDH. The
                            // line takes the instruction decoded from memory, and i advances by
                            // that shorter size.
                            if (firstByte == 0xfa && memory[i] == 0xf0
                                    || firstByte == 0xea && memory[i] == 0xe0) {
                                // LD A,(nn) / LD (nn),A in the source, LDH in memory
                                if (!isCode(i)) {
                                    setCode(memory, ramRomMap, i);
                                }
                                Z80Instruction inst = getInstruction(i);
                                this.lines.set(ii, new SourceLine(i, line.line, inst));
                                mapped.set(i, i + inst.getSize());
                                i += inst.getSize();
                                ++ii;
                                continue;
                            }
                            // A zero byte one or two bytes after STOP (0x10) or HALT (0x76) is
                            // counted as padding.
                            if (memory[i] == 0) {
                                int prevAddr = i - 1;
                                if (prevAddr >= 0 && memory[i - 1] == 0) {
                                    --prevAddr;
                                }
                                if (memory[prevAddr] == 0x10 || memory[prevAddr] == 0x76) {
                                    // Padding byte after STOP or HALT: add it to the
                                    // previous line with an instruction
                                    int prevLine;
                                    // Finds the nearest earlier line with an instruction whose
                                    // opcode is nonzero. That line's size grows by one, while i
                                    // advances and ii stays put.
                                    for (prevLine = ii - 1; prevLine >= 0
                                            && (lines.get(prevLine).getInstruction() == null
                                                    || lines.get(prevLine).getInstruction().getOpCode() == 0); prevLine--) {
                                    }
                                    SourceLine prev = lines.get(prevLine);
                                    lines.set(prevLine, new SourceLine(prev.getAddress(),
                                            prev.getSize() + 1,
                                            prev.toString(), prev.getInstruction()));
                                    ++i;
                                    continue;
                                }
                            }
                        }
                        // Mismatch: undo the mapping of this section
                        while (--ii >= section.getBegin()) {
                            line = lines.get(ii);
                            if (line.getSize() <= 0) {
                                continue;
                            }
                            mapped.clear(line.getAddress(), line.getAddress() + line.getSize());
                            lines.set(ii, new SourceLine(parsedLines.get(ii).toString()));
                        }
                        continue sectioni;
                    }
                    this.lines.set(ii, new SourceLine(i,
                            pl.getSize(), line.line, pl.getInstruction()));
                    mapped.set(i, i + pl.getSize());
                    i += pl.getSize();
                    ++ii;
                }
            }
        }
        /**
         * @param index Index of the line to check
         * @return true if the line has a label
         */
        private boolean hasLabel(int index) {
            // True for a label directly followed by a colon whose last character is an identifier
            // character, or for a label beginning with + or -.
            String line = lines.get(index).toString();
            CharSequence label = WLAParser.parseLabel(line);
            int colon = line.length() > label.length() && line.charAt(label.length()) == ':'
                    ? label.length() : -1;
            if (colon > 0 && Character.isJavaIdentifierPart(line.charAt(colon - 1))) {
                return true;
            }
            if (label.length() > 0) {
                char first = label.charAt(0);
                if ("+-".indexOf(first) >= 0) {
                    return true;
                }
            }
            return false;
        }
        /**
         * @param section
         *            to search for
         * @return -1 if not found, otherwise the offset in memory at which the
         *         section was found
         *
         */
        public int findSection(assembler.Section section) {
            if (romBankMap == null)
                return -1;
            int bankUnadjustedSize = section.getSize();
            int sectionSize = adjustRGBDSsectionSize(section);
            if (section.getMode() != assembler.Section.Mode.SUPERFREE) {
                int sectionPrefixLength = getLengthOfCommonPrefix(section);
                // Address of the best match so far
                int candidateBegin = -1;
                // Sections of 10 or more lines need a match of at least 3
                int minimalMatchLength = section.getEnd() - section.getBegin() < 10 ?
                        sectionPrefixLength : Math.max(3, sectionPrefixLength);

                // Find the first line with a known first byte; prefixAddressDiff is
                // the size of the lines before it
                int prefixAddressDiff;
                int sectionLineIndex = 0;
                Z80SourceLine pl = null;
                int sectionLineIndex0 = indexOfLineWithSize(section);
                // This steps over sized lines whose first byte is unknown (below 0) and adds their
                // sizes to prefixAddressDiff. Lines of sizes 2 and 3 before the first known byte
                // give a diff of 5, so memory is compared from candidateStart + 5.
                for (prefixAddressDiff = 0, sectionLineIndex = sectionLineIndex0;
                        sectionLineIndex >= 0 &&
                        (pl == null || pl.getFirstByte() < 0);
                        prefixAddressDiff += pl == null ? 0 : pl.getSize(),
                        pl = (Z80SourceLine) parseResult.getLines().get(sectionLineIndex),
                        sectionLineIndex = indexOfLineWithSize(section, sectionLineIndex + 1));

                if (pl == null || pl.getFirstByte() < 0) {
                    // Something is wrong with the section given to us
                    return -1;
                }

                int bankBegin = romBankMap.getBankAddress(section.getBank());
                int bankEnd = bankBegin + romBankMap.getBankSize(section.getBank());
                int candidateStart = bankBegin;
                int candidateSize = 0;

                for (int nextUnmapped = mapped.nextClearBit(bankBegin);
                        nextUnmapped + bankUnadjustedSize <= bankEnd
                                && nextUnmapped < memory.length;
                        nextUnmapped = mapped.nextClearBit(nextUnmapped + 1)) {
                    // Free bytes left after moving on from the previous candidate
                    candidateSize -= nextUnmapped - candidateStart;
                    candidateStart = nextUnmapped;
                    if (candidateSize <= 0) {
                        // The mask applies to the difference, since & binds looser than -. When no
                        // mapped byte follows, nextSetBit gives -1, and the mask turns the
                        // negative run length into a large positive one, so the free run counts as
                        // reaching the end. For example, a start of 0x100 gives -0x101 &
                        // 0x7fffffff = 0x7ffffeff.
                        candidateSize = mapped.nextSetBit(candidateStart) - candidateStart & 0x7fffffff;
                    }
                    if (candidateSize < sectionSize) {
                        // Free block too small; skip it
                        nextUnmapped += candidateSize - 1;
                        continue;
                    }
                    if (! pl.startsWith(memory,
                            candidateStart + prefixAddressDiff)) {
                        // initial bytes don't match section prefix; goto next candidate
                        continue;
                    }
                    int matchLength = getLengthOfMatch(section, candidateStart, minimalMatchLength);

                    // Compare with the previous best match until one of them is longer
                    int matchAddr = candidateStart;
                    int otherAddr = candidateBegin;
                    int tmp;
                    // A candidate counts only if it beats minimalMatchLength. The previous best is
                    // then measured again against the raised limit, and the two swap roles until
                    // one fails to exceed the other. With no previous best, otherAddr is -1,
                    // getLengthOfMatch returns 0 and the new candidate wins.
                    while (matchLength > minimalMatchLength) {
                        minimalMatchLength = matchLength;
                        matchLength = getLengthOfMatch(section, otherAddr, minimalMatchLength);
                        if (minimalMatchLength >= matchLength) {
                            candidateBegin = matchAddr;
                        } else {
                            tmp = matchAddr;
                            matchAddr = otherAddr;
                            otherAddr = tmp;
                        }
                    }
                }

                return candidateBegin;
            }
            else {
                int numberOfROMBanks = romBankMap.getNumberOfROMBanks();

                // Find the first line with a known first byte; prefixAddressDiff is
                // the size of the lines before it
                int prefixAddressDiff;
                int sectionLineIndex = 0;
                Z80SourceLine pl = null;
                int sectionLineIndex0 = indexOfLineWithSize(section);
                for (prefixAddressDiff = 0, sectionLineIndex = sectionLineIndex0;
                        sectionLineIndex >= 0
                        && (pl == null || pl.getFirstByte() < 0);
                        prefixAddressDiff += pl == null ? 0 : pl.getSize(),
                        pl = (Z80SourceLine) parseResult.getLines().get(sectionLineIndex),
                        sectionLineIndex = indexOfLineWithSize(section, sectionLineIndex + 1))
                    ;

                if (pl == null || pl.getFirstByte() < 0) {
                    // Something is wrong with the section given to us
                    return -1;
                }

                int matchAddr = -1;
                int bestMatchLength = -1;
                for (int k = 0; k < numberOfROMBanks; k++) {

                    int sectionPrefixLength = getLengthOfCommonPrefix(section, k);
                    int bankBegin = romBankMap.getBankAddress(k);
                    int bankEnd = bankBegin + romBankMap.getBankSize(k);

                    // Sections of 10 or more lines need a match of at least 3
                    int minimalMatchLength = Math.max(bestMatchLength,
                            section.getEnd() - section.getBegin() < 10 ? sectionPrefixLength
                                    : Math.max(3, sectionPrefixLength));

                    int candidateStart = bankBegin;
                    int candidateSize = 0;
                    for (int nextUnmapped = mapped.nextClearBit(bankBegin);
                            nextUnmapped + bankUnadjustedSize <= bankEnd
                                    && nextUnmapped < memory.length;
                            nextUnmapped = mapped.nextClearBit(nextUnmapped + 1)) {
                        // Free bytes left after moving on from the previous candidate
                        candidateSize -= nextUnmapped - candidateStart;
                        candidateStart = nextUnmapped;
                        if (candidateSize <= 0) {
                            candidateSize = mapped.nextSetBit(candidateStart) - candidateStart & 0x7fffffff;
                        }
                        if (candidateSize < sectionSize) {
                            // Free block too small; skip it
                            nextUnmapped += candidateSize - 1;
                            continue;
                        }
                        if (! pl.startsWith(memory, candidateStart + prefixAddressDiff)) {
                            // initial bytes don't match section prefix; goto next candidate
                            continue;
                        }

                        int matchLength = getLengthOfMatch(section, candidateStart, minimalMatchLength);

                        // Compare with the previous best match until one of them is longer
                        int newAddr = candidateStart;
                        int otherAddr = matchAddr;
                        int tmp;
                        while (matchLength > bestMatchLength) {
                            bestMatchLength = matchLength;
                            minimalMatchLength = bestMatchLength;
                            matchLength = getLengthOfMatch(section, otherAddr, bestMatchLength);
                            if (bestMatchLength >= matchLength) {
                                matchAddr = newAddr;
                            } else {
                                tmp = newAddr;
                                newAddr = otherAddr;
                                otherAddr = tmp;
                            }
                        }
                    }
                }
                return matchAddr;
            }
        }
        /**
         * Helper for {@code findSection()}
         * @param section
         * @param startMatchAddr
         * @param bestMatchLength
         * @return the prefix length of the section's lines that match memory from
         *         {@code startMatchAddr}
         */
        private int getLengthOfMatch(assembler.Section section, int startMatchAddr, int bestMatchLength) {
            // A negative address (no candidate yet) matches nothing.
            if (startMatchAddr < 0)
                return 0;
            int matchLength = 0;
            int sectionLineIndex = -1;
            // Stops once matchLength exceeds bestMatchLength, so the result is at most the limit
            // plus one line's prefix length. It also stops at the first line that does not match
            // memory.
            while (matchLength <= bestMatchLength && startMatchAddr < memory.length) {
                sectionLineIndex = indexOfLineWithSize(section, sectionLineIndex + 1);
                Z80SourceLine nextLine = sectionLineIndex >= 0
                        ? (Z80SourceLine) parseResult.getLines().get(sectionLineIndex) : null;
                if (nextLine == null || !nextLine.startsWith(memory, startMatchAddr)) {
                    break;
                }
                if (nextLine.getInstruction() != null) {
                    Z80Instruction inst = instance.getInstruction(memory, startMatchAddr);
                    // An instruction size that differs from the source ends the match, except for
                    // the LDH case, where memory advances by the shorter size.
                    if (inst != null && inst.getSize() != nextLine.getSize()) {
                        // LDH in memory where the source has LD A,(nn) / LD (nn),A
                        if (inst instanceof LR35902Instruction && (
                                inst.getOpCode() == 0xf0
                                        && nextLine.getInstruction().getOpCode() == 0xfa
                                || inst.getOpCode() == 0xe0
                                        && nextLine.getInstruction().getOpCode() == 0xea)) {
                            matchLength += nextLine.getPrefixLength();
                            startMatchAddr += inst.getSize();
                            continue;
                        }
                        return matchLength;
                    }
                }
                matchLength += nextLine.getPrefixLength();
                startMatchAddr += nextLine.getSize();
            }
            return matchLength;
        }

        /**
         * Helper for {@code findSection()}
         * @return index of the first line of the section with a size, or -1
         */
        private int indexOfLineWithSize(assembler.Section section) {
            return indexOfLineWithSize(section, 0);
        }
        /**
         * aHint lets callers continue after a given line. The result is always within [begin, end)
         * of the section.
         */
        private int indexOfLineWithSize(assembler.Section section, int aHint) {
            List<Z80SourceLine> sectionLines = parseResult.getLines();
            for (int i = Math.max(section.getBegin(), aHint); i < section.getEnd(); i++) {
                if (sectionLines.get(i).getSize() > 0) {
                    return i;
                }
            }
            return -1;
        }
        /**
         * @param section
         * @return the number of lines with a size at the beginning of a section
         *         that also begin another section of its bank or a superfree section
         */
        private int getLengthOfCommonPrefix(assembler.Section section){
            return getLengthOfCommonPrefix(section,
                    section.getBank());
        }
        /**
         * @param section
         * @param bank
         * @return the number of lines with a size at the beginning of a section
         *         that also begin another section of the given bank or a superfree
         *         section
         */
        private int getLengthOfCommonPrefix(assembler.Section section, int bank) {
            // Superfree sections are grouped under key -1, so they take part in the prefix check
            // of every bank.
            return Math.max(getLengthOfCommonPrefix(section, sectionsByBank.get(-1)),
                getLengthOfCommonPrefix(section, sectionsByBank.get(bank)));
        }
        /**
         * Counts the leading sized lines this section shares with each other section, skipping
         * itself, and returns the longest such run. A null list gives 0.
         */
        private int getLengthOfCommonPrefix(assembler.Section section, List<assembler.Section> others) {
            if (others == null)
                return 0;

            List<Z80SourceLine> lines = parseResult.getLines();
            int prefixLength = 0,
                bestPrefixLength = 0,
                i1 = indexOfLineWithSize(section);
            if (i1 >= 0) {
                for (assembler.Section other : others) {
                    if (other == section)
                        continue;

                    prefixLength = 0;
                    int i2 = indexOfLineWithSize(other);
                    for (int i = i1; i >= 0 && i2 >= 0;
                            i = indexOfLineWithSize(section,i+1),
                            i2 = indexOfLineWithSize(other,i2+1)
                            ) {
                        if (! lines.get(i).matchesPrefix(lines.get(i2))) {
                            break;
                        }
                        ++prefixLength;
                    }
                    if (prefixLength > bestPrefixLength) {
                        bestPrefixLength = prefixLength;
                    }
                }
            }

            return bestPrefixLength;
        }
        private int adjustRGBDSsectionSize(assembler.Section section) {
            int secsz = section.getSize();
            if(! (instance instanceof LR35902Disassembler)) {
                return secsz;
            }
            List<Z80SourceLine> sectionLines = parseResult.getLines();
            for(int i = section.getBegin(); i < section.getEnd(); i++) {
                Z80Instruction instruction = sectionLines.get(i).getInstruction();
                // LD (nn),A (0xea) and LD A,(nn) (0xfa) count one byte less
                if (instruction != null && (instruction.getOpCode() & 0xef) == 0xea) {
                    --secsz;
                }
            }
            // A negative result falls back to the declared size and prints a message.
            if (secsz < 0) {
                System.err.println("Reduced size of section " + section.getName()+ " from "
                        + section.getSize() + " to " + secsz);
                secsz = section.getSize();
            }
            return secsz;
        }
        public void putUndeterminedRept(int ptr, List<SourceLine> lines) {
            // The key is a line index, and a second list for the same index replaces the first.
            undeterminedRepts.put(ptr, lines);
        }

        public void resolveUndeterminedRepts() {
            for (java.util.Map.Entry<Integer, List<SourceLine>> entry : undeterminedRepts
                    .entrySet()) {
                lines.addAll(entry.getKey(), entry.getValue());
            }
        }
    }


    public static class PortReference extends Reference {
        private final boolean includeInput;
        private final boolean includeOutput;

        PortReference(int address, boolean includeInput, boolean includeOutput) {
            super(address);
            this.includeInput = includeInput;
            this.includeOutput = includeOutput;
        }

        /*
         * (non-Javadoc)
         *
         * @see disassembler.Z80Disassembler.Reference#getLabelAddress()
         */
        @Override
        public int getLabelAddress() {
            // -1 means the reference has no label address.
            return -1;
        }

        /*
         * (non-Javadoc)
         *
         * @see disassembler.Z80Disassembler.Reference#getChildren()
         */
        @Override
        public Collection<Reference> getChildren() {
            TreeSet<Reference> children = new TreeSet<>();
            IntHashSet referencedFrom = portSeen.get(address);
            if (referencedFrom != null) {
                for (int p : referencedFrom.keys()) {
                    // Only sites that are code count. With both flags set every site is kept, with
                    // only input only reads, and with only output only non-reads; with neither,
                    // none.
                    if (isCode(p)
                            && (includeInput && includeOutput
                                    || includeInput && isPortRead(address, p)
                                    || includeOutput && !isPortRead(address, p))) {
                        children.add(new Reference(p));
                    }
                }
            }
            return Collections.unmodifiableSet(children);
        }
    }
    static final class RamCodeWrite {
        /** Address written to */
        private final int address;

        private final int romAddress;
        private final int fromAddress;
        /** {@code State} of the write */
        private final State state;

        public RamCodeWrite(int address, int romAddress, int fromAddress, State state) {
            this.address = address;
            this.romAddress = romAddress;
            this.fromAddress = fromAddress;
            // Stored unmodifiable, as for MemoryJump.
            this.state = unmodifiableState(state);
        }

        /**
         * @return the address written to
         */
        public int getAddress() {
            return address;
        }


        public int getRomAddress() {
            return romAddress;
        }

        public int getFromAddress() {
            return fromAddress;
        }

        /**
         * @return the {@code State} of the write
         */
        public State getState() {
            return state;
        }

    }

    public static class RamReference extends Reference {
        RamReference(int addr) {
            super(addr);
        }

        /*
         * (non-Javadoc)
         *
         * @see disassembler.Z80Disassembler.Reference#getLabelAddress()
         */
        @Override
        public int getLabelAddress() {
            return -1;
        }

        /*
         * (non-Javadoc)
         *
         * @see disassembler.Z80Disassembler.Reference#getChildren()
         */
        @Override
        public Collection<Reference> getChildren() {
            TreeSet<Reference> children = new TreeSet<>();
            // Every recorded site is returned, whether code or not.
            IntHashSet referencedFrom = ramSeen.get(address);
            if (referencedFrom != null) {
                for (int p : referencedFrom.keys()) {
                    children.add(new Reference(p));
                }
            }
            return Collections.unmodifiableSet(children);
        }
    }

}
