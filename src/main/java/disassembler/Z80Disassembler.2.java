package disassembler;
import assembler.LR35902Assembler;
import assembler.ROMBankMap;
import assembler.SourceMap;
import assembler.Z80Assembler;
import assembler.Z80Instruction;
import assembler.Z80ParseResult;
import assembler.Z80SourceLine;
import assembler.gb.GBParserMultiplexer;
import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.ParseException;
import assembler.sjasm.SjasmParser;
import assembler.wladx.WLAParser;

import components.cartridge.Cartridge;

import filesystem.FAT;
import filesystem.MemoryFAT;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import msx.MSXDisk;

import platform.Emulicious;

import sdcc.CDBParser;
import sdcc.cdb.FunctionRecord;
import sdcc.cdb.LinkerSymbolRecord;
import sdcc.cdb.Record;

import system.RamRomMap;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.IntMap;
import util.map.Map;
import util.set.IntHashSet;

public class Z80Disassembler {
	private static final RamRomMap defaultRamRomMap;
	private static PrintStream ERROR_STREAM;
	protected static Z80Disassembler instance;
	private static HashMap<IntHashSet> path;
	protected static boolean msx_2;
	private static Cartridge dummyCartridge;
	private static SourceMap sourceMap;
	
	/**
	 * Maps ROM addresses to C files and line numbers, with each address holding at most one file
	 * and one line.
	 */
	static final class DisassemblerCSourceMap implements CSourceMap {
		private final Map<File> fileMap = new HashMap<>();
		private final IntMap lineMap = new HashIntMap();
		
		@Override
		public int getLineNumberROM(int address) {
			return lineMap.get(address);
		}
		
		@Override
		public File getFileROM(int address) {
			return fileMap.get(address);
		}
		
		@Override
		public int getAddressROM(File file, int lineNumber) {
			Iterator iterator = fileMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				// Files are compared by name only. If several addresses match, the one returned
				// depends on the map's iteration order, and -1 means no match.
				if (lineMap.get(entry.getKey()) == lineNumber
				        && file.getName().equals(((File) entry.getValue()).getName())) {
					return entry.getKey();
				}
			}
			return -1;
		}
		
		public void addMapping(int address, File file, int lineNumber) {
			fileMap.put(address, file);
			lineMap.put(address, lineNumber);
		}
	}
	
	/**
	 * Collects the paths between "Files Linked" and "Libraries Linked", each taken up to its first
	 * space. An entry without '[' is joined with the next line. A line that throws is reported and
	 * skipped, and an IOException returns what was gathered so far.
	 */
	private static List<File> loadSDCCMapLinkedFiles(File file) {
		List<File> list = new ArrayList<>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			boolean inLinkedFiles = false;
			String previous = "";
			boolean continued = false;
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				try {
					if (continued) {
						line = previous + line;
					}
					if (!line.isEmpty()) {
						if (inLinkedFiles) {
							if (line.startsWith("Libraries Linked")) {
								reader.close();
								return list;
							}
							// an entry without '[' continues on the next line
							continued = line.indexOf('[') < 0;
							int end = line.indexOf(' ');
							if (end >= 0) {
								list.add(new File(line.substring(0, end)));
							}
						} else if (line.startsWith("Files Linked")) {
							inLinkedFiles = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				previous = line;
			}
			reader.close();
			return list;
		} catch (IOException e) {
			e.printStackTrace();
			return list;
		}
	}
	
	public static SourceMap getSourceMap() {
		return sourceMap;
	}
	
	public static boolean loadCDBfileIfAvailable(File file, int[] memory) {
		// Once a CDB source map is set, it is not loaded again.
		if (sourceMap instanceof CDBSourceMap) {
			return false;
		}
		String name = file.getName();
		File cdbFile = new File(file.getParentFile(), name.substring(0, name.lastIndexOf('.')) + ".cdb");
		// The CDB is looked for next to the file, then in a "build" subfolder, then next to the
		// ROM file.
		if (!cdbFile.exists()) {
			cdbFile = new File(new File(cdbFile.getParentFile(), "build"), cdbFile.getName());
		}
		if (!cdbFile.exists()) {
			cdbFile = new File(Emulicious.getROMfile().getParentFile(), Emulicious.getROMfile().getName()
			        .substring(0, Emulicious.getROMfile().getName().lastIndexOf('.')) + ".cdb");
		}
		if (!cdbFile.exists()) {
			return false;
		}
		try {
			List<Record> records = CDBParser.parse(cdbFile);
			Set<String> functionNames = new HashSet<>();
			sourceMap = new CDBSourceMap(cdbFile.getParentFile(), records);
			boolean codeAdded = false;
			for (Record record : records) {
				if (record instanceof FunctionRecord) {
					functionNames.add(((FunctionRecord) record).getName());
				}
				if (record instanceof LinkerSymbolRecord) {
					LinkerSymbolRecord symbolRecord = (LinkerSymbolRecord) record;
					// A linker symbol marks code only if its FunctionRecord appeared earlier in
					// the records, because names are collected during the same pass.
					if (functionNames.contains(symbolRecord.getName())) {
						int address = mapCDBAddress(symbolRecord.getAddress());
						// codeAdded is true only when a function start was not already code.
						if (!isCode(address)) {
							setCode(memory, defaultRamRomMap, address);
							addLabel(address);
							codeAdded = true;
						}
					}
				}
			}
			instance.analyzeTables(memory, defaultRamRomMap);
			return codeAdded;
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	// banked addresses below 0xC000 carry the bank in the upper 16 bits
	private static int mapCDBAddress(int address) {
		// For example, 0x28123 gives 2 * 0x4000 + 0x0123 = 0x8123, and 0x34567 gives 0xC567. Low
		// halves of 0xC000 or above are returned unchanged.
		return (address & 0xffff) < 49152 ? address / 65536 * 16384 + (address & 0x3fff) : address;
	}
	
	private static SourceMap createCSourceMap(File directory, List<SourceLine> list) {
		DisassemblerCSourceMap map = new DisassemblerCSourceMap();
		String pendingFile = null;
		int pendingLine = -1;
		boolean found = false;
		for (SourceLine line : list) {
			if (line.getAddress() >= 0) {
				if (pendingFile != null) {
					// A comment like "; main.c:42:" maps the next line that has an address to line
					// 41, because stored line numbers start at 0.
					map.addMapping(line.getAddress(), new File(pendingFile), pendingLine - 1);
					pendingFile = null;
					pendingLine = -1;
				}
				continue;
			}
			String text = line.toString();
			int index = text.indexOf(".c:");
			if (index >= 0) {
				// walk back to the start of the file name
				int start = index;
				// The file name ends at whitespace or ';' while walking back.
				while (start > 0 && text.charAt(start - 1) > ' ' && text.charAt(start - 1) != ';') {
					start--;
				}
				File sourceFile = new File(directory, text.substring(start, index + 2));
				if (sourceFile.exists()) {
					found = true;
					String rest = text.substring(index + ".c:".length());
					pendingLine = Integer.parseInt(rest.substring(0, rest.indexOf(':')));
					pendingFile = sourceFile.getPath();
				}
			}
		}
		// Only files that exist count. Null keeps the caller without a C source map.
		return found ? map : null;
	}
	
	public static List<SourceLine> readLines(File file, int[] memory, java.util.Map<String, List<Symbols.Symbol>> symbolsByName,
	        Map<List<Symbols.Symbol>> symbols, SectionProvider sectionProvider, ExpressionEvaluator evaluator) throws IOException {
		List<SourceLine> list = new ArrayList<>();
		if (file.getName().toLowerCase().endsWith(".lst")) {
			Z80Assembler assembler = new Z80Assembler(evaluator) {
				final Pattern pattern = Pattern.compile("\"([^\"])\"");
				
				@Override
				public Z80Instruction assemble(String s) throws ParseException {
					// A one-character string such as "A" becomes 'A', and a quoted apostrophe
					// becomes $27. "low " and "high " become the < and > operators.
					return super.assemble(pattern.matcher(s).replaceAll("'$1'").replace("'''", "$27")
					        .replace("low ", "<").replace("high ", ">"));
				}
			};
			symbols.clear();
			Symbols.loadLSTSymbols(file, symbols);
			symbolsByName.clear();
			Symbols.getSymbolsByName(symbols, symbolsByName);
			SjasmParser.ParseResult result = SjasmParser.readLines(file, assembler, evaluator);
			for (Exception e : result.getExceptions()) {
				e.printStackTrace(ERROR_STREAM);
			}
			readSjasmLines(list, memory, new BitSet(), result, symbolsByName, symbols);
			DisassemblerSourceMap disassemblerSourceMap = new DisassemblerSourceMap(memory.length);
			List<? extends Z80SourceLine> lines = result.getLines();
			// Parsed lines and output lines are paired by index, up to the shorter list.
			int min = Math.min(list.size(), lines.size());
			for (int i = 0; i < min; i++) {
				disassemblerSourceMap.addMapping(lines.get(i), list.get(i));
			}
			sourceMap = disassemblerSourceMap;
		} else if (file.getName().toLowerCase().endsWith(".map")) {
			Pattern dollarLabelPattern = Pattern.compile("(\\d+)\\$");
			Pattern decimalNumberPattern = Pattern.compile("#(\\d+)");
			Z80Assembler assembler = instance instanceof LR35902Disassembler ? new LR35902Assembler(evaluator) {
				final Pattern ldHLpattern = Pattern.compile("ldhl\\s+sp,\\s*(.*)|lda\\s+HL,\\s*(\\d+)\\(SP\\)");
				
				@Override
				public Z80Instruction assemble(String s) throws ParseException {
					// "#0x" becomes "$" before the decimal pattern runs, so hex immediates are not
					// read as decimal. "ldhl sp,n" and "lda HL,n(SP)" become "ld hl, sp+n", and a
					// local label "12$" becomes "_12".
					return super.assemble(decimalNumberPattern.matcher(dollarLabelPattern.matcher(ldHLpattern.matcher(s.replace("#0x",
					        "$")).replaceAll("ld hl, sp+$1$2")).replaceAll("_$1")).replaceAll("$1"));
				}
			} : new Z80Assembler(evaluator) {
				final Pattern ixIYpattern = Pattern.compile("(-?\\d+) \\((ix|iy)\\)");
				
				@Override
				public Z80Instruction assemble(String s) throws ParseException {
					// An index operand like "-4 (ix)" is rewritten to "(ix+-4)".
					return super.assemble(dollarLabelPattern.matcher(ixIYpattern.matcher(s.replace("#0x", "$"))
					        .replaceAll("\\($2+$1\\)")).replaceAll("_$1"));
				}
			};
			for (File linkedFile : loadSDCCMapLinkedFiles(file)) {
				String linkedPath = linkedFile.getPath();
				int extensionIndex = linkedPath.lastIndexOf('.');
				if (extensionIndex >= 0) {
					String asmName = linkedPath.substring(0, extensionIndex) + ".asm";
					File asmFile = new File(file.getParentFile(), asmName);
					// The .asm file is looked for next to the map file, then in its parent, then
					// in the grandparent.
					if (!asmFile.exists() && file.getParentFile() != null) {
						asmFile = new File(file.getParentFile().getParentFile(), asmName);
					}
					if (!asmFile.exists() && file.getParentFile() != null && file.getParentFile().getParentFile() != null) {
						asmFile = new File(file.getParentFile().getParentFile().getParentFile(), asmName);
					}
					if (asmFile.exists()) {
						WLAParser.ParseResult result = WLAParser.readLines(asmFile, assembler, evaluator);
						for (Exception e : result.getExceptions()) {
							e.printStackTrace(ERROR_STREAM);
						}
						readLines(-1, new ParsingState(list, memory, symbolsByName, sectionProvider, result, true));
					}
				}
			}
			if (sourceMap == null) {
				sourceMap = createCSourceMap(file.getParentFile(), list);
			}
		} else {
			Z80Assembler assembler = instance instanceof LR35902Disassembler ? new LR35902Assembler(evaluator) {
				@Override
				public Z80Instruction assemble(String s) throws ParseException {
					return super.assemble(s.replace('[', '(').replace(']', ')'));
				}
			} : new Z80Assembler(evaluator) {
				@Override
				public Z80Instruction assemble(String s) throws ParseException {
					return super.assemble(s.replace('[', '(').replace(']', ')').replace("$-", "-"));
				}
			};
			Z80ParseResult result = instance instanceof LR35902Disassembler
			        ? GBParserMultiplexer.readLines(file, assembler, evaluator)
			        : WLAParser.readLines(file, assembler, evaluator);
			for (Exception e : result.getExceptions()) {
				e.printStackTrace(ERROR_STREAM);
			}
			ParsingState state = new ParsingState(list, memory, symbolsByName, sectionProvider, result, false);
			readLines(-1, state);
			// Failing to place free sections is ignored, and the source map is still built.
			try {
				state.mapFreeSections();
				state.mapSuperFreeSections();
			} catch (IllegalStateException e) {
			}
			sourceMap = state.createSourceMap();
			state.resolveUndeterminedRepts();
			adjustSymbols(symbols, result.getROMBankMap());
		}
		instance.analyzeTables(memory, defaultRamRomMap);
		return list;
	}
	
	private static void adjustSymbols(Map<List<Symbols.Symbol>> symbols, ROMBankMap romBankMap) {
		if (romBankMap == null) {
			return;
		}
		for (int address : symbols.keySet()) {
			List<Symbols.Symbol> list = symbols.get(address);
			Symbols.Symbol symbol = list.get(0);
			// Only addresses below 0xC000 are banked and resolved. An unknown bank throws and
			// leaves the symbol where it is.
			if (symbol.getAddress() < 49152) {
				try {
					int resolvedAddress = romBankMap.resolveAddress(symbol.getBank(), symbol.getAddress());
					if (resolvedAddress != address) {
						symbols.remove(address);
						symbols.put(resolvedAddress, list);
					}
				} catch (ArrayIndexOutOfBoundsException e) {
				}
			}
		}
	}
	
	private static void adjustMsxDiskSymbol(String label, RamRomMap romMap, Map<List<Symbols.Symbol>> symbols,
	        java.util.Map<String, List<Symbols.Symbol>> symbolsByName) {
		if (romMap == null) {
			return;
		}
		try {
			List<Symbols.Symbol> list = symbolsByName.get(label);
			if (list != null) {
				Symbols.Symbol symbol = list.get(0);
				int romAddress = romMap.toRomAddress(instance.mapRAMaddress(symbol.getAddress()));
				if (romAddress != Integer.MIN_VALUE && romAddress != symbol.getAddress()) {
					Symbols.Symbol adjusted = new Symbols.Symbol(-1, romAddress, symbol.getLabel(),
					        symbol.getComment());
					// The adjusted symbol gets bank -1 and replaces the old one in both the
					// by-name list and the by-address list.
					list.set(0, adjusted);
					// The address key uses the same bank folding as the CDB mapping: bank 3 with
					// 0x4567 gives 0xC000 | 0x0567 = 0xC567.
					List<Symbols.Symbol> symbolsAtAddress = symbols.get(symbol.getAddress() >= 49152 ? symbol.getAddress()
					        : symbol.getBank() * 16384 | symbol.getAddress() & 0x3fff);
					symbolsAtAddress.set(symbolsAtAddress.indexOf(symbol), adjusted);
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
	}
	
	private static void readSjasmLines(List<SourceLine> list, int[] memory, BitSet mapped, SjasmParser.ParseResult result,
	        java.util.Map<String, List<Symbols.Symbol>> symbolsByName, Map<List<Symbols.Symbol>> symbols) {
		RamRomMap romMap = null;
		String pendingLabel = null;
		// This is a one-element array so the anonymous RamRomMap below can see later updates to
		// the offset; a captured local must be effectively final.
		int[] pointerOffset = new int[1];
		BitSet labelAddresses = new BitSet();
		boolean orgSeen = false;
		int nextAddress = 256;
		List<? extends Z80SourceLine> lines = result.getLines();
		for (int index = 0; index < lines.size(); index++) {
			Z80SourceLine line = lines.get(index);
			if (line.getSize() >= 0) {
				String text = line.toString();
				// strip leading labels, remembering the last one
				do {
					// A missing quote makes indexOf return -1, which the mask turns into
					// Integer.MAX_VALUE, so a colon counts as a label end only when it comes
					// before the first quote or there is no quote.
					int colon = (text.indexOf('"') & 0x7fffffff) > text.indexOf(':') ? text.indexOf(':') : -1;
					String label = colon > 0 && Character.isJavaIdentifierPart(text.charAt(colon - 1)) ? text.substring(0, colon) : "";
					if (label.isEmpty()) {
						break;
					}
					int pos = Math.max(colon, label.length());
					pendingLabel = label;
					while (pos < text.length() && ": \t".indexOf(text.charAt(pos)) >= 0) {
						pos++;
					}
					text = text.substring(pos);
				} while (text.indexOf(':') > 0 && Character.isJavaIdentifierPart(text.charAt(text.indexOf(':') - 1)));
				if (text.trim().toLowerCase().startsWith("org")) {
					orgSeen = true;
				}
				if (line.getSize() > 0) {
					int address = line.getAddress();
					if (msx_2 && dummyCartridge instanceof MSXDisk) {
						if (romMap == null) {
							FAT fat = new MemoryFAT(12, memory);
							try {
								for (filesystem.File diskFile : fat.listFiles()) {
									// A disk file is chosen only when the bytes of this line match
									// at file offset 0 and the next line's bytes match right after
									// them.
									if (diskFile.getSize() > 0 && line.startsWith(memory, diskFile.mapAddress(0))
									        && lines.get(index + 1).startsWith(memory, diskFile.mapAddress(line.getSize()))) {
										romMap = new RamRomMap() {
											@Override
											public int toRomAddress(int ramAddress) {
												// RAM addresses below 0x4000 and from 0xC000 to
												// 0xC0FF have no file position and map to
												// Integer.MIN_VALUE.
												if (ramAddress >= 16384 && (ramAddress < 49152 || ramAddress >= 49408)) {
													try {
														// The file offset is pointerOffset plus the mapped
														// RAM address minus 256, the same value nextAddress
														// starts from.
														return diskFile.mapAddress(pointerOffset[0]
														        + Z80Disassembler.instance.mapRAMaddress(ramAddress) - 256);
													} catch (IOException e) {
														e.printStackTrace();
														return Integer.MIN_VALUE;
													}
												}
												return Integer.MIN_VALUE;
											}
											
											@Override
											public int toRamAddress(int romAddress) {
												throw new UnsupportedOperationException();
											}
										};
										break;
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// If no disk file matches, all output is replaced by one message line and
						// parsing stops.
						if (romMap == null) {
							list.clear();
							list.add(new SourceLine("; Failed to locate corresponding file in dsk image."));
							return;
						}
						if (orgSeen) {
							// After an org, the offset changes by the gap between where the
							// previous line ended and the new origin, so the new origin continues
							// the file where the previous block stopped.
							pointerOffset[0] += nextAddress - line.getAddress();
							orgSeen = false;
						}
						if (pendingLabel != null) {
							adjustMsxDiskSymbol(pendingLabel, romMap, symbols, symbolsByName);
						}
						address = romMap.toRomAddress(instance.mapRAMaddress(line.getAddress()));
					} else {
						romMap = defaultRamRomMap;
					}
					// The mapped set lets the first source line that places bytes at an address
					// keep them; later lines over those bytes are kept as plain text.
					if (address >= 0 && !mapped.get(address)) {
						nextAddress = line.getAddress() + line.getSize();
						if (pendingLabel != null) {
							addLabel(address);
							labelAddresses.set(address);
						} else {
							removeLabel(address);
						}
						pendingLabel = null;
						Z80Instruction instruction = getInstruction(address);
						Z80Instruction parsedInstruction = line.getInstruction();
						if (parsedInstruction != null) {
							if (instruction == null) {
								forceSetInstruction(address, parsedInstruction, memory, romMap);
								instruction = getInstruction(address);
							}
							if (instruction == null || !line.startsWith(memory, address)) {
								ERROR_STREAM.println("Mismatched instruction at " + Integer.toHexString(address) + " in "
								        + line + ": " + instruction + " != " + parsedInstruction);
								list.add(new SourceLine(line.toString()));
								continue;
							}
							list.add(new SourceLine(address, line.toString(), instruction));
						} else {
							forceSetData(address, line.getSize(), romMap);
							if (!line.startsWith(memory, address)) {
								ERROR_STREAM.println("Mismatched byte at " + Integer.toHexString(address) + " in " + line
								        + ": " + (address < memory.length ? Integer.toHexString(memory[address]) : "EOF")
								        + " != " + Integer.toHexString(line.getFirstByte()));
								list.add(new SourceLine(line.toString()));
								continue;
							}
							list.add(new SourceLine(address, line.getSize(), line.toString()));
						}
						mapped.set(address, address + line.getSize());
						continue;
					}
				}
				list.add(new SourceLine(line.toString()));
			} else {
				list.add(new SourceLine(line.toString()));
			}
		}
		// Labels collected while placing lines are applied again once all lines are placed.
		for (int labelAddress = labelAddresses.nextSetBit(0); labelAddress >= 0; labelAddress = labelAddresses.nextSetBit(labelAddress + 1)) {
			addLabel(labelAddress);
		}
		pointerOffset[0] = 0;
	}
	
	private static void readLines(int address, ParsingState state) {
		List<? extends Z80SourceLine> lines = state.parseResult.getLines();
		int size = lines.size();
		for (int index = 0; index < size; index++) {
			address = readLine(state, lines.get(index), address, index);
			// The parse result must not grow while it is read. Outside SDCC, each parsed line must
			// add exactly one output line. SDCC skips that check because several .asm files append
			// to the same list.
			if (lines.size() != size || !state.sdcc && index + 1 != state.lines.size()) {
				throw new ConcurrentModificationException();
			}
		}
		for (int labelAddress = state.labels.nextSetBit(0); labelAddress >= 0; labelAddress = state.labels.nextSetBit(labelAddress
		        + 1)) {
			addLabel(labelAddress);
		}
	}
}
