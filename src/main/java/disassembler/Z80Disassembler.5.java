package disassembler;

import assembler.HexStrings;
import assembler.Z80Instruction;

import components.cartridge.Cartridge;

import disassembler.dialects.AssemblerDialect;
import java.util.BitSet;
import java.util.List;

import msx.MSXDisk;

import system.RamRomMap;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

public class Z80Disassembler {
	private static String FORMAT_CODE_LABEL;
	private static String FORMAT_DATA_LABEL;
	protected static String FORMAT_RAM_LABEL;
	private static String FORMAT_SRAM_LABEL;

	private static boolean USE_ANONYMOUS_LABELS;

	private static boolean USE_UPPERCASE_MNEMONICS;

	private static final State DUMMY_STATE;

	protected static Z80Disassembler instance;

	private static HashMap<IntHashSet> seen, ramSeen, sramSeen;

	private static HashIntMap tableEntrySeen;

	private static int[] slots;
	private static HashIntMap sramCode;

	protected static boolean msx_2;
	private static Cartridge dummyCartridge;

	protected static AssemblerDialect dialect;

	protected static String getDataBlockLine(int[] bytes, RamRomMap map, int startAddress, int endAddress, int blockSize, State state, Map<List<Symbols.Symbol>> symbolMap) {
		// endAddress is exclusive and must not exceed the array length.
		if (endAddress > bytes.length)
			throw new ArrayIndexOutOfBoundsException();

		if (endAddress - startAddress < blockSize)
			throw new IllegalArgumentException("Cannot add a data blockline for an empty datablock.");

		if (state == null) {
			// This mutates the shared DUMMY_STATE, so its SRAM settings are overwritten on each
			// call without a state.
			state = DUMMY_STATE;

			state.setSRAMenabled(isSRAMenabled(startAddress));
			state.setSRAMbank(getSRAMbank(startAddress));
		}

		String dataPrefix = dialect.getDataPrefix(blockSize);
		StringBuilder line = new StringBuilder(dataPrefix.length() + ((endAddress - startAddress) * (blockSize * HexStrings.PREFIXED_HEX_STRINGS[bytes[startAddress]].length())));

		boolean comma = dialect.requiresDataCommas();

		line.append(dataPrefix);
		if (blockSize == 2) {
			Value value;
			int address;
			boolean resolved;

			// Only whole words are emitted. With start 0, end 5 and blockSize 2, words at 0 and 2
			// are written and byte 4 is skipped.
			for (int i = startAddress; i + (blockSize - 1) < endAddress; i += blockSize) {
				// The word is little-endian: bytes 0x34, 0x12 give 0x1234.
				address = bytes[i] | (bytes[i + 1] << 8);

				// Non-ROM addresses need no bank, so they count as resolved with Value.ZERO.
				if (!instance.isROMaddress(address, state)) {
					value = Value.ZERO;

					resolved = true;
				} else {
					// The page selects the bank: 0x8000 and up use bank2, 0x4000 and up bank1, and
					// the rest bank0. msx_2 resolves pages 1 and 2 but never page 0.
					if (address >= 0x8000) {
						value = state.getBank2();

						resolved = msx_2 || value.getMin() < slots.length && slots[value.getMin()] == 2;
					} else if (address >= 0x4000) {
						value = state.getBank1();

						resolved = msx_2 || value.getMin() < slots.length && slots[value.getMin()] == 1;
					} else {
						value = state.getBank0();

						resolved = value.getMin() < slots.length && slots[value.getMin()] == 0;
					}
				}

				if (i != startAddress && comma)
					line.append(',');

				// Address 0 and values from non-unique sources always stay plain hex.
				if (resolved && address > 0 && (value.getSource() == null || value.getSource().isUnique())) {
					Symbols.Symbol symbol = Symbols.findSymbol(address, value.getMin(), symbolMap);

					// Lookup order is symbol, then data, code, RAM and SRAM label, with hex as the
					// fallback.
					if (symbol != null)
						line.append(" ").append(symbol.getLabel());
					else if (instance.isROMaddress(address, state) && isDataSeen(address, map, state, i))
						line.append(String.format(new StringBuilder(" ").append(FORMAT_DATA_LABEL).toString(), RESOLVE_ADDRESS(address, map, state)));
					else if (instance.isROMaddress(address, state) && isSeen(address, map, state, i))
						line.append(String.format(new StringBuilder(" ").append(FORMAT_CODE_LABEL).toString(), RESOLVE_ADDRESS(address, map, state)));
					else if (instance.isRAMaddress(address) && isRAMseen(address, i))
						line.append(String.format(new StringBuilder(" ").append(FORMAT_RAM_LABEL).toString(), address));
					else if (instance.isSRAMaddress(address, state) && isSRAMseen(address, state, i))
						line.append(String.format(new StringBuilder(" ").append(FORMAT_SRAM_LABEL).toString(), instance.mapSRAMaddress(address, state)));
					else
						line.append(HexStrings.PREFIXED_HEX_STRINGS[address >> 8]).append(HexStrings.HEX_STRINGS[address & 0xFF]);
				}
				else
					line.append(HexStrings.PREFIXED_HEX_STRINGS[address >> 8]).append(HexStrings.HEX_STRINGS[address & 0xFF]);
			}
		} else if (comma) {
			// With commas, the first byte is written alone so that no leading comma appears.
			line.append(HexStrings.PREFIXED_HEX_STRINGS[bytes[startAddress]]);
			for (int i = startAddress + 1; i < endAddress; i++)
				line.append(',').append(HexStrings.PREFIXED_HEX_STRINGS[bytes[i]]);
		} else {
			for (int i = startAddress; i < endAddress; i++)
				line.append(HexStrings.PREFIXED_HEX_STRINGS[bytes[i]]);
		}

		return line.toString();
	}

	private static void updateLabel(int address, RamRomMap map, Map<List<Symbols.Symbol>> symbolMap, BitSet ignoreByte, BitSet ignoreVector, BitSet noSymbol, Map<String> intedeps, List<SourceLine> sourceListing, int index) {
		String line = sourceListing.get(index).toString();
		String label = getLabel(address, symbolMap) + ":";

		// Nothing is done if the line already holds this label, so repeated calls are cheap.
		if (line.equals(label))
			return;

		sourceListing.set(index, new SourceLine(label));

		String comment;
		int targetAddress, sourceAddress;
		IntHashSet symbolList = seen.get(address);

		if (symbolList != null) {
			// For each referring address, walk the listing from the label line to the line holding
			// that address and re-render it. Negative addresses are not matched while walking
			// back.
			for (int i : symbolList.keys()) {
				targetAddress = index;
				sourceAddress = sourceListing.get(targetAddress).getAddress();

				if (i < address) {
					while (sourceAddress < 0 || sourceAddress > i) {
						targetAddress--;
						sourceAddress = sourceListing.get(targetAddress).getAddress();
					}
				} else if (i > address) {
					while (sourceAddress < i) {
						targetAddress++;
						sourceAddress = sourceListing.get(targetAddress).getAddress();
					}
				}

				if (sourceAddress == i) {
					Z80Instruction instruction = sourceListing.get(targetAddress).getInstruction();

					comment = null;

					for (String line2 : Symbols.findComment(address, symbolMap)) {
						// Comment lines whose second character is ';' become the inline comment,
						// and the last one wins. Others are appended to the listing.
						if (line2.length() <= 1)
							sourceListing.add(SourceLine.EMPTY_LINE);
						else if (line2.charAt(1) != ';')
							sourceListing.add(new SourceLine(line2));
						else
							comment = line2.substring(1);
					}

					sourceListing.set(targetAddress, new SourceLine(sourceAddress, "\t" + injectSymbols(sourceAddress, instruction, comment, map, symbolMap, ignoreByte, ignoreVector, noSymbol, intedeps), instruction));
				}
			}
		}
	}

	private static String getAnonymousLabel(int address, Map<List<Symbols.Symbol>> symbolMap) {
		return getAnonymousLabel(-1, address, symbolMap, new HashMap<String>());
	}

	private static String getAnonymousLabel(int orig, int target, Map<List<Symbols.Symbol>> symbolMap, HashMap<String> resolved) {
		String label = resolved.get(target);

		// An empty string cached in resolved records that the target has no anonymous label.
		if (label != null)
			return label.isEmpty() ? null : label;

		if (!hasLabel(target) || seen.get(target) == null || tableEntrySeen.containsKey(target) || Symbols.findSymbol(target, symbolMap) != null)
			return null;

		IntHashSet keys = seen.get(target);
		int closest = keys.keys()[0], previous;

		if (orig < 0)
			orig = closest;

		for (int i : keys.keys()) {
			// The XOR is true when referrers lie on both sides of the target. Such a target gets
			// no anonymous label.
			if ((i > target) ^ (closest > target))
				return null;

			// Despite its name, closest ends up holding the referrer farthest from the target.
			if (Math.abs(i - target) > Math.abs(closest - target))
				closest = i;
		}

		if (orig >= target && target == closest)
			return "-";

		// Only targets whose farthest referrer is within 64 bytes get "+" or "-" labels. Each
		// anonymous label in between adds one more sign.
		if (Math.abs(target - closest) < 64) {
			if (closest < target && orig < target) {
				label = "+";
				for (int i = closest + 1; i < target; i++) {
					previous = closest;

					String anonymousLabel = getAnonymousLabel(previous, i, symbolMap, resolved);
					if (anonymousLabel != null && anonymousLabel.length() >= label.length())
						label = new StringBuilder(String.valueOf('+')).append(anonymousLabel).toString();

					// Labels longer than 32 characters are dropped. The empty string is cached, so
					// the caller gets null.
					if (label.length() > 32) {
						label = "";
						break;
					}
				}

				resolved.put(target, label);
				return label;
			}

			if (closest > target && orig >= target) {
				label = "-";
				for (int i = closest; i > target; i--) {
					previous = closest;

					String anonymousLabel = getAnonymousLabel(previous, i, symbolMap, resolved);
					if (anonymousLabel != null && anonymousLabel.length() >= label.length())
						label = new StringBuilder(String.valueOf('-')).append(anonymousLabel).toString();

					if (label.length() > 32) {
						label = "";
						break;
					}
				}

				resolved.put(target, label);
				return label;
			}
		}

		resolved.put(target, "");
		return null;
	}

	private static String getLabel(int address, Map<List<Symbols.Symbol>> symbolMap) {
		return getLabel(address, -1, symbolMap);
	}

	private static String getLabel(int referer, int target, Map<List<Symbols.Symbol>> symbolMap) {
		String label;
		Symbols.Symbol symbol;

		if (target < 0)
			symbol = Symbols.findSymbol(referer, symbolMap);
		else
			symbol = Symbols.findSymbol(referer, target, symbolMap);

		if (symbol != null)
			return symbol.getLabel();

		// A symbol takes priority. Anonymous labels apply only to seen, non-table targets, and
		// FORMAT_CODE_LABEL is the fallback.
		if (USE_ANONYMOUS_LABELS && seen.containsKey(referer) && !tableEntrySeen.containsKey(referer)) {
			label = getAnonymousLabel(referer, symbolMap);

			if (label != null)
				return label;
			else
				return String.format(FORMAT_CODE_LABEL, referer);
		}

		return String.format(FORMAT_CODE_LABEL, referer);
	}

	private static String injectSymbols(int address, Z80Instruction instruction, String comment, RamRomMap map, Map<List<Symbols.Symbol>> symbolMap, BitSet ignoreByte, BitSet ignoreVector, BitSet noSymbol, Map<String> intedeps) {
		String line = instruction.toString();

		if (USE_UPPERCASE_MNEMONICS) 
			line = line.toUpperCase();

		if (dialect.requiresSquareBrackets())
			line = line.replace('(', '[').replace(')', ']');

		if (comment != null)
			line = new StringBuilder(String.valueOf(line)).append(" ").append(comment).toString();

		if (instruction.hasArg()) {
			int arg = instruction.getArg();
			int target;

			// Masking with 0xFFC7 leaves zero only for opcodes of the form 00xxx000, the Z80 DJNZ
			// and JR group. Their target is relative to the next instruction: a 2-byte JR at
			// 0x4000 with arg -2 targets 0x4000.
			if ((instruction.getOpCode() & 0xFFC7) == 0 /* relative jump */) {
				if (hasLabel(address + instruction.getSize() + arg)) {
					target = address + instruction.getSize() + arg;

					line = replace(line, Integer.toString(arg), getLabel(target, symbolMap));
				}
			} else if (arg < 0)
				return line;
			else if (instruction.isBranch())
				line = injectBranchSymbol(address, line, arg, map, symbolMap);
			else if (instruction.getArgSize() == 2)
				line = injectWordSymbol(address, line, arg, map, symbolMap, ignoreByte, ignoreVector, noSymbol, intedeps);
			else
				line = instance.injectByteSymbol(address, instruction, line, arg, map, symbolMap, intedeps);
		}
		else if ((instruction.getOpCode() & 0xFFC7) ==  0xC7 && hasLabel(instruction.getOpCode() - 0xC7)) {
			Symbols.Symbol symbol = Symbols.findSymbol((instruction.getOpCode() - 0xC7) & 0xFF, 0, symbolMap);

			if (symbol != null)
				line = new StringBuilder(String.valueOf(line)).append("\t; ").append(symbol.getLabel()).toString();
			else {
				if ((instruction.getOpCode() == 0xC7 /* RST 00H */ && !instance.allowRST0H()) || (instruction.getOpCode() == 0xFF /* RST 38H */ && !instance.allowRST38H()))
					line = new StringBuilder(String.valueOf(line)).append("\t; Possibly invalid").toString();
				else
					line = new StringBuilder(String.valueOf(line)).append("\t; ").append(String.format(FORMAT_CODE_LABEL, instruction.getOpCode() - 0xC7)).toString();
			}
		}

		return line;
	}

	private static String injectBranchSymbol(int address, String line, int arg, RamRomMap map, Map<List<Symbols.Symbol>> symbolMap) {
		String label;
		int target = arg;

		// ROM targets are mapped through dummyCartridge using the banks in effect at the
		// instruction's address.
		if (instance.isROMaddress(target, isSRAMenabled(address))) {
			dummyCartridge.setBank0(getBank0(address).getMin());
			dummyCartridge.setBank1(getBank1(address).getMin());
			dummyCartridge.setBank2(getBank2(address).getMin());

			target = dummyCartridge.mapAddress(target);

			if (hasLabel(target))
				line = replace(line, new StringBuilder(String.valueOf(HexStrings.PREFIXED_HEX_STRINGS[arg >> 8].substring(1))).append(HexStrings.HEX_STRINGS[arg & 0xFF]).toString(), getLabel(target, symbolMap));
			else
				line = new StringBuilder(String.valueOf(line)).append("\t; Possibly invalid").toString();
		} else if (instance.isRAMaddress(target)) {
			Symbols.Symbol symbol = Symbols.findRAMSymbol(target, symbolMap);

			if (symbol != null)
				label = symbol.getLabel();
			else
				label = String.format(FORMAT_RAM_LABEL, target);

			target = instance.mapRAMaddress(target);

			if (ramSeen.containsKey(target))
				line = replace(line, new StringBuilder(String.valueOf(HexStrings.PREFIXED_HEX_STRINGS[arg >> 8].substring(1))).append(HexStrings.HEX_STRINGS[arg & 0xFF]).toString(), label);

			// Integer.MIN_VALUE means the RAM address has no ROM source. The line is then marked
			// possibly invalid.
			target = map.toRomAddress(target);

			if (target != Integer.MIN_VALUE) {
				if (hasLabel(target)) {
					if (msx_2)
						line = replace(line, new StringBuilder(String.valueOf(HexStrings.PREFIXED_HEX_STRINGS[arg >> 8].substring(1))).append(HexStrings.HEX_STRINGS[arg & 0xFF]).toString(), getLabel(target, symbolMap));
					else
						line = replace(line, new StringBuilder(String.valueOf(HexStrings.PREFIXED_HEX_STRINGS[arg >> 8].substring(1))).append(HexStrings.HEX_STRINGS[arg & 0xFF]).toString(), label) + new StringBuilder("\t; Code is loaded from ").append(getLabel(target, symbolMap)).toString();
				} else if (symbol != null && msx_2 && dummyCartridge instanceof MSXDisk)
					line = replace(line, new StringBuilder(String.valueOf(HexStrings.PREFIXED_HEX_STRINGS[arg >> 8].substring(1))).append(HexStrings.HEX_STRINGS[arg & 0xFF]).toString(), label);
				else
					line = replace(line, new StringBuilder(String.valueOf(HexStrings.PREFIXED_HEX_STRINGS[arg >> 8].substring(1))).append(HexStrings.HEX_STRINGS[arg & 0xFF]).toString(), label) + new StringBuilder("\t; Possibly invalid").toString();
			}
			else
				line = new StringBuilder(String.valueOf(line)).append("\t; Possibly invalid").toString();
		} else if (instance.isSRAMaddress(target, isSRAMenabled(address))) {
			// SRAM addresses are mapped with the SRAM bank active at the instruction.
			target = instance.mapSRAMaddress(target, getSRAMbank(address).getMin());

			label = String.format(FORMAT_SRAM_LABEL, target);

			if (sramSeen.containsKey(target))
				line = replace(line, new StringBuilder(String.valueOf(HexStrings.PREFIXED_HEX_STRINGS[arg >> 8].substring(1))).append(HexStrings.HEX_STRINGS[arg & 0xFF]).toString(), label);

			target = sramCode.get(target);

			// A missing entry in sramCode is taken as Integer.MIN_VALUE, meaning no known code
			// source.
			if (target != Integer.MIN_VALUE) {
				if (hasLabel(target))
					line = new StringBuilder(String.valueOf(line)).append("\t; Code is loaded from ").append(getLabel(target, symbolMap)).toString();
				else
					line = new StringBuilder(String.valueOf(line)).append("\t; Possibly invalid").toString();
			} else
				line = new StringBuilder(String.valueOf(line)).append("\t; Possibly invalid").toString();
		}

		return line;
	}
}
