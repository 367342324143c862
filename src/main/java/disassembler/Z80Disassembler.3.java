package disassembler;
import assembler.Z80Instruction;
import assembler.Z80SourceLine;
import assembler.wladx.WLAParser;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import system.RamRomMap;

public class Z80Disassembler {

	private static final RamRomMap defaultRamRomMap;

	private static PrintStream ERROR_STREAM;

	protected static Z80Disassembler instance;

	private static BitSet labels;
	private static byte[] code;

	/**
	 * Returns the address for the next line; -1 means it is undetermined.
	 */
	private static int readLine(ParsingState state, Z80SourceLine line, int address, int undeterminedLines) {
		final var defaultRamRomMap = Z80Disassembler.defaultRamRomMap;
		final var lines = state.lines;
		final var symbols = state.symbols;
		final var sectionProvider = state.sectionProvider;
		final var romBankMap = state.romBankMap;
		final var labels = state.labels;
		final var mapped = state.mapped;
		final var memory = state.memory;
		final var parseResult = state.parseResult;
		final var parsedLines = parseResult.getLines();
		final var sdcc = state.sdcc;
		final char childLabelChar = parseResult.getDialect().getChildLabelChar();

		if (line.getSize() < 0) {
			lines.add(new SourceLine(line.toString()));
			return address;
		}

		final String origLine = line.toString();
		// A quote before the first ';' means that semicolon may be inside a string, so the comment
		// is taken to start at the first ';' after the last quote.
		int comment = origLine.indexOf('"') >= 0 & origLine.indexOf('"') < origLine.indexOf(';') ? origLine.indexOf(';', origLine.lastIndexOf('"') + 1)
				: origLine.indexOf(';');
		String remLine = (comment >= 0 ? origLine.substring(0, comment) : origLine).trim();

		if (remLine.isEmpty()) {
			lines.add(new SourceLine(origLine));
			return address;
		}

		// For .DSTRUCT only the instance name is kept, so it is handled as a label below.
		if (remLine.charAt(0) == '.' && remLine.length() > 1 && Character.toUpperCase(remLine.charAt(1)) == 'D')
			if (remLine.toUpperCase().startsWith(".DSTRUCT")) {
				remLine = remLine.split("\\s+")[1];
				state.withinDstruct = true;
			}

		// Directives skip label handling unless '.' is the child-label character.
		if (remLine.charAt(0) == '.' && remLine.charAt(0) != childLabelChar) {
			// do nothing
		} else {
			// A label recorded at this address is dropped unless the line just before was also a
			// label.
			if (hasLabel(address) && !state.prevWasLabel)
				removeLabel(address);
			final boolean isChild = remLine.charAt(0) == childLabelChar;
			if (isChild)
				remLine = state.resolveChildLabel(remLine);
			final boolean undetermined = address < 0;
			// Loops so several labels on one line are each consumed.
			search: for (;;) {
				int labelIdx = -1;
				String text = WLAParser.parseLabel(remLine).toString();
				if (remLine.length() > text.length() && remLine.charAt(text.length()) == ':')
					labelIdx = text.length();
				// A label is kept only if a colon follows an identifier character, or if it starts
				// with '+' or '-'.
				if (!(labelIdx > 0 && Character.isJavaIdentifierPart(remLine.charAt(labelIdx - 1))
						|| text.length() > 0 && "+-".indexOf(text.charAt(0)) >= 0))
					text = "";
				List<Symbols.Symbol> symbolList = null;
				// Without a colon-terminated label, a line without spaces is looked up whole as a
				// bare label name; sdcc names are cut to 32 characters.
				if (!text.isEmpty() || remLine.indexOf(' ') >= 0)
					symbolList = symbols.get(sdcc && text.length() > 32 ? text.substring(0, 32) : text);
				else
					symbolList = symbols.get(remLine);
				if (symbolList == null && text.isEmpty())
					break;
				if (!isChild)
					state.setPrevLabel(0 < text.length() ? text : remLine);
				else
					state.pushChildLabel(0 < text.length() ? text : remLine);
				if (symbolList != null && symbolList.size() > 1)
					state.lastAmbiguousLabel = 0 < text.length() ? text : remLine;
				else
					state.lastAmbiguousLabel = null;
				int addr;
				Symbols.Symbol selectedSymbol = symbolList != null && symbolList.size() == 1 ? symbolList.get(0) : null;
				state.addrBeforeChangeByLabel = -1;
				if (selectedSymbol != null) {
					// The symbol's address is used only with a bank map, and not for '_' labels in
					// a discarded section unless sdcc; the old address is kept for the check at
					// the first instruction.
					if (romBankMap != null && (sdcc || !state.sectionDiscarded || selectedSymbol.getLabel().charAt(0) != '_')) {
						state.addrBeforeChangeByLabel = address;
						address = romBankMap.resolveAddress(selectedSymbol.getBank(), selectedSymbol.getAddress());
						state.sectionDiscarded = false;
					}
					labels.clear();
					addr = Math.max(labelIdx, selectedSymbol.getLabel().length());
				} else
					addr = Math.max(labelIdx, text.length());
				if (address >= 0) {
					addLabel(address);
					labels.set(address);
					state.prevWasLabel = true;
				}
				// skip the colon and whitespace after the label
				while (addr < remLine.length() && ": \t".indexOf(remLine.charAt(addr)) >= 0)
					addr++;
				remLine = remLine.substring(addr);
				if (remLine.indexOf(':') > 0)
					text = remLine.substring(0, remLine.indexOf(':'));
				else
					break;
				// Ends when the text before the next colon does not end like a label.
				if (!(Character.isJavaIdentifierPart(text.charAt(text.length() - 1)) || "+-".indexOf(text.charAt(text.length() - 1)) >= 0))
					break search;
			}
			// A label fixed the address after undetermined lines, so those lines are placed
			// backwards from it while their bytes match and are unmapped. Example: label at 0x200
			// after lines of size 3 then 2 gives 0x1FB and 0x1FE. Stops at a section, org or bank
			// line or a placed line; indices in lines and parsedLines must correspond.
			if (!sdcc && !state.beginningOfSection && address >= 0 && !mapped.get(address) && undetermined) {
				int undeterminedAddress = address;
				for (int i = undeterminedLines - 1; i >= 0; i--) {
					Z80SourceLine rl = parsedLines.get(i);
					String _line = rl.toString().trim().toUpperCase();
					if (_line.startsWith(".SECTION") || _line.startsWith(".ORG") || _line.startsWith(".BANK") || _line.startsWith("SECTION"))
						break;
					if (rl.getSize() > 0) {
						undeterminedAddress -= rl.getSize();
						SourceLine l = lines.get(i);
						if (l.getAddress() >= 0 || undeterminedAddress < 0 || mapped.get(undeterminedAddress) || !rl.startsWith(memory, undeterminedAddress))
							break;
						lines.set(i, new SourceLine(undeterminedAddress, rl.getSize(), l.line, rl.getInstruction()));
						if (rl.getInstruction() != null) {
							forceSetInstruction(undeterminedAddress, rl.getInstruction(), memory, defaultRamRomMap);
						} else if (isCode(undeterminedAddress)) {
							forceSetData(undeterminedAddress, rl.getSize(), defaultRamRomMap);
						}
						mapped.set(undeterminedAddress, undeterminedAddress + rl.getSize());
					}
				}
			}
			if (remLine.isEmpty()) {
				lines.add(new SourceLine(origLine));
				return address;
			}
			// A line with bytes past the end of memory is reported and left unplaced.
			if (line.getSize() > 0 && address >= memory.length) {
				ERROR_STREAM.println("Mismatched line exceeded memory: " + origLine);
				lines.add(new SourceLine(origLine));
				return address;
			}
		}
		state.prevWasLabel = false;
		if (!state.sdccDataArea && line.getSize() > 0) {
			// The label moved the address back onto mapped bytes that match this line only at the
			// new address, so recent lines ending at or after it lose their placement.
			if (address >= 0 && state.addrBeforeChangeByLabel > address && mapped.get(address) && !line.startsWith(memory, state.addrBeforeChangeByLabel)
					&& line.startsWith(memory, address))
				for (int i = undeterminedLines - 1; i >= 0; i--) {
					SourceLine sl = lines.get(i);
					if (sl.getSize() > 0) {
						if (sl.getAddress() + sl.getSize() < address)
							break;
						lines.set(i, new SourceLine(sl.line));
						mapped.clear(sl.getAddress(), sl.getAddress() + sl.getSize());
					}
				}
			state.addrBeforeChangeByLabel = -1;
			// With several symbols of the last label's name, the address is taken only when
			// exactly one candidate's bytes match this instruction.
			if (address < 0
					&& state.lastAmbiguousLabel != null && line.getInstruction() != null && romBankMap != null) {
				String prevLabel = state.lastAmbiguousLabel;
				int newAddr = -1;
				int found = 0;
				for (Symbols.Symbol symbol : symbols.get(sdcc && prevLabel.length() > 32 ? prevLabel.substring(0, 32) : prevLabel)) {
					int tmp = romBankMap.resolveAddress(symbol.getBank(), symbol.getAddress());
					if (line.startsWith(memory, tmp)) {
						newAddr = tmp;
						found++;
					}
				}
				if (found == 1)
					address = newAddr;
				state.lastAmbiguousLabel = null;
			}
			state.beginningOfSection = false;
			if (address >= 0 && !mapped.get(address)) {
				Z80Instruction ins = getInstruction(address);
				if (line.getInstruction() != null) {
					if (ins == null) {
						forceSetInstruction(address, line.getInstruction(), memory, defaultRamRomMap);
						ins = getInstruction(address);
					}
					// Accepted when the opcodes are equal, or when the line's opcode is 0xC7 and
					// memory holds any RST (opcode & 0xFFC7 == 0xC7).
					if ((ins == null || ins.getOpCode() != line.getInstruction().getOpCode())
							&& (ins == null || (ins.getOpCode() & 0xFFC7) != 0xC7 || line.getInstruction().getOpCode() != 0xC7)) {
						// On LR35902 the source may use the absolute load (0xFA/0xEA) where memory
						// holds the 0xFF00-page form (0xF0/0xE0); memory's instruction is kept and
						// the address advances by its size.
						if (instance instanceof LR35902Disassembler && ins != null
								&& (line.getInstruction().getOpCode() == 0xFA && ins.getOpCode() == 0xF0
								|| line.getInstruction().getOpCode() == 0xEA && ins.getOpCode() == 0xE0)) {
							lines.add(new SourceLine(address, line.toString(), ins));
							mapped.set(address, address + ins.getSize());
							state.prevWasMismatched = false;
							return address + ins.getSize();
						} else if (instance instanceof LR35902Disassembler && ins != null && ins.getOpCode() == 0) {
							Z80Instruction tmp = getInstruction(address - 1);
							if (tmp != null && tmp.getOpCode() == 0)
								tmp = getInstruction(address - 2);
							if (tmp != null && (tmp.getOpCode() == 0x10 || tmp.getOpCode() == 0x76)) {
								int idx = lines.size() - 1;
								while (idx >= 0 && (lines.get(idx).getInstruction() == null
										|| lines.get(idx).getInstruction().getOpCode() == 0)
										)
									idx--;
								SourceLine sl = lines.get(idx);
								if (sl.getInstruction().getOpCode() == 0x10 || sl.getInstruction().getOpCode() == 0x76) {
									int sz = ins.getSize();
									lines.set(idx, new SourceLine(sl.getAddress(), sl.getSize() + sz, sl.toString(), sl.getInstruction()));
									for (int i = idx + 1; i < lines.size(); i++) {
										SourceLine sl2 = lines.get(i);
										if (sl2.getSize() > 0)
											lines.set(i, new SourceLine(sl2.getAddress() + sz, sl2.getSize(), sl2.toString(), sl2.getInstruction()));
									}
									mapped.set(address);
									state.prevWasMismatched = false;
									return readLine(state, line, address + sz, undeterminedLines);
								}
							}
						}
						ERROR_STREAM.println("Mismatched instruction at " + Integer.toHexString(address) + " in " + line + ": " + ins + " != " + line.getInstruction());
						// A second mismatch in a row makes the address undetermined (-1) instead
						// of guessing further.
						if (state.prevWasMismatched) {
							state.prevWasMismatched = false;
							lines.add(new SourceLine(line.toString()));
							return -1;
						}
						state.prevWasMismatched = true;
						lines.add(new SourceLine(line.toString()));
						// After a first mismatch the address still advances, by memory's
						// instruction size if there is one, else by the line's size.
						return address + (ins != null ? ins.getSize() : line.getSize());
					}
					lines.add(new SourceLine(address, line.toString(), ins));
				} else {
					forceSetData(address, line.getSize(), defaultRamRomMap);
					if (line.startsWith(memory, address)) {
						lines.add(new SourceLine(address, line.getSize(), line.toString()));
					} else {
						ERROR_STREAM.println("Mismatched byte at " + Integer.toHexString(address) + " in " + origLine + ": "
								+ (address < memory.length ? Integer.toHexString(memory[address]) : "EOF") + " != " + Integer.toHexString(line.getFirstByte()));
						if (state.prevWasMismatched) {
							state.prevWasMismatched = false;
							lines.add(new SourceLine(line.toString()));
							return -1;
						}
						// On LR35902 mismatches within 0x104..0x14F never count toward the
						// consecutive-mismatch limit.
						if (!(instance instanceof LR35902Disassembler) || address < 0x104 || address >= 0x150)
							state.prevWasMismatched = true;
						lines.add(new SourceLine(line.toString()));
						return address + line.getSize();
					}
				}
				mapped.set(address, address + line.getSize());
				state.prevWasMismatched = false;
				return address + line.getSize();
			}
		}
		// PUSHS saves the address and POPS restores it.
		if (Character.toUpperCase(remLine.charAt(0)) == 'P') {
			if ("POPS".equalsIgnoreCase(remLine))
				address = state.returnOrg;
			else if ("PUSHS".equalsIgnoreCase(remLine))
				state.returnOrg = address;
		}
		if (remLine.charAt(0) == '.' || Character.toUpperCase(remLine.charAt(0)) == 'S') {
			String text = remLine.toUpperCase();
			if (Character.toUpperCase(remLine.charAt(0)) == 'S') {
				if (text.startsWith("SECTION")) {
					address = -1;
					int rom0;
					if (sectionProvider != null && remLine.indexOf('"') + 1 > 0) {
						remLine = remLine.substring(remLine.indexOf('"') + 1);
						if (remLine.indexOf('"') >= 0)
							address = sectionProvider.getSectionAddress(remLine.substring(0, remLine.indexOf('"')));
					}
					if (address < 0 && (rom0 = text.indexOf("ROM0")) >= 0) {
						// Masking with Integer.MAX_VALUE turns a missing comma (-1) into
						// 0x7FFFFFFF, so an address in brackets still counts when no comma follows
						// ROM0.
						int idx = text.indexOf(',', rom0) & Integer.MAX_VALUE, bracket = text.indexOf('[', rom0);
						if (bracket >= 0 && bracket < idx) {
							String addrText = text.substring(bracket + 1, text.indexOf(']'));
							// '$' marks hex, so "$0150" gives 336.
							if (addrText.charAt(0) == '$')
								address = Integer.parseInt(addrText.substring(1), 16);
							else
								address = Integer.parseInt(addrText);
						}
					}
				}
			} else if (state.returnOrg >= 0 && text.startsWith(".ENDS")) {
				address = state.returnOrg;
				state.returnOrg = -1;
			} else if (text.startsWith(".SECTION")) {
				state.beginningOfSection = true;
				state.sectionDiscarded = true;
				if (text.contains("RETURNORG"))
					state.returnOrg = address;
				if (!text.contains("FORCE") && !text.contains("OVERWRITE"))
					address = -1;
			} else if (text.startsWith(".AREA")) {
				address = -1;
				state.sdccDataArea = text.contains("DATA");
			} else if (text.startsWith(".RAMSECTION")) {
				address = -1;
			} else if (text.startsWith(".STRUCT")) {
				address = -1;
			} else if (text.startsWith(".ENDR")) {
				return resolveUndeterminedRept(state, origLine, address);
			} else if (text.startsWith(".ENDST")) {
				state.withinDstruct = false;
			} else if (".ASCIITABLE".equals(text)) {
				address = -1;
			} else if (text.startsWith(".BANK")) {
				state.bank = line.getFirstByte();
			} else if (text.startsWith(".ORG")) {
				int tmp = line.getFirstByte();
				// Only origins below 0xC000 are honoured; a bank outside the map also yields -1.
				if (tmp >= 0 && tmp < 0xC000)
					try {
						address = romBankMap == null ? tmp : romBankMap.resolveAddress(state.bank, tmp);
					} catch (ArrayIndexOutOfBoundsException e) {
						address = -1;
					}
				else
					address = -1;
			}
		}
		lines.add(new SourceLine(origLine));
		return address;
	}

	/**
	 * Makes memory at address decode as an instruction: instructions starting up to 4 bytes before
	 * it or overlapping its bytes are undone first.
	 */
	private static void forceSetInstruction(final int address, Z80Instruction set, int[] memory,
			RamRomMap defaultRamRomMap) {
		Z80Instruction ins = getInstruction(address);
		if (ins != null) {
			return;
		}
		if (isCode(address)) {
			int ofs = 1;
			while (ofs <= 4) {
				ins = getInstruction(address - ofs);
				if (ins != null) {
					for (int i = 0; i < ins.getSize(); i++) {
						code[address - ofs + i] = 1;
					}
					undoCode(address - ofs, defaultRamRomMap);
					break;
				} else {
					ofs++;
				}
			}
		}
		for (int i = 0; i < set.getSize(); i++) {
			if (isCode(address + i)) {
				int ofs = 0;
				while (ofs < 4) {
					ins = getInstruction(address + i);
					if (ins != null) {
						break;
					} else {
						i--;
						ofs++;
					}
				}
				ins = getInstruction(address + i);
				for (int j = 0; j < ins.getSize(); j++)
					code[address + i + j] = 1;
				undoCode(address + i, defaultRamRomMap);
				i += ins.getSize() - 1;
			}
		}
		setCode(memory, defaultRamRomMap, address);
	}

	/**
	 * Undoes every instruction overlapping the size bytes from address, so the range can be
	 * treated as data.
	 */
	private static void forceSetData(int address, int size, RamRomMap defaultRamRomMap) {
		for (int i = 0; i < size; i++) {
			if (isCode(address + i)) {
				int ofs = 0;
				Z80Instruction ins;
				while (ofs < 4) {
					ins = getInstruction(address + i);
					if (ins != null) {
						break;
					} else {
						i--;
						ofs++;
					}
				}
				ins = getInstruction(address + i);
				for (int j = 0; j < ins.getSize(); j++)
					code[address + i + j] = 1;
				undoCode(address + i, defaultRamRomMap);
				i += ins.getSize() - 1;
			}
		}
	}

	/**
	 * Matches the body after the last .REPT/.REPEAT against memory repeatedly until an opcode
	 * differs; the matched lines replace the body at the .ENDR index, and both directive lines are
	 * commented out.
	 */
	private static int resolveUndeterminedRept(ParsingState state, String line, int address) {
		final var lines = state.lines;
		final var mapped = state.mapped;
		List<SourceLine> replaceWith = new ArrayList<>();
		int i = lines.size() - 1;
		for (; i > 0; i--) {
			String text = lines.get(i).toString().trim().toUpperCase();
			if (text.startsWith(".REPT") || text.startsWith(".REPEAT")) {
				break;
			}
		}
		i++;
		boolean done = false;
		while (!done) {
			int j = i;
			while (!done && j < lines.size()) {
				Z80Instruction ins1 = getInstruction(address);
				Z80Instruction ins2 = lines.get(j).getInstruction();
				if (ins1 != null && ins2 != null && ins1.getOpCode() == ins2.getOpCode()) {
					replaceWith.add(new SourceLine(address, lines.get(j).toString(), ins1));
					mapped.set(address, address + lines.get(j).getSize());
					address += lines.get(j).getSize();
				} else {
					done = true;
				}
				j++;
			}
		} // while
		lines.set(i - 1, new SourceLine(";" + lines.get(i - 1).toString()));
		if (!replaceWith.isEmpty()) {
			state.putUndeterminedRept(lines.size(), replaceWith);
		}
		lines.add(new SourceLine(";" + line));
		return address;
	}

}
