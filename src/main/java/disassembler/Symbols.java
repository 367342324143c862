/*
 * Loads debugger symbol tables from several assembler and compiler output formats into one shared
 * shape, a util.map.Map from key to a list of Symbol, and answers lookups on that map. ROM
 * addresses below 0xC000 are mostly keyed in banked form (bank<<14)|(addr&0x3FFF), so bank 2
 * address 0x4123 keys to 0x8123, while RAM addresses at or above 0xC000 keep their raw value as
 * key. loadSymbols picks a loader from the file extension, and loadMapSymbols tries the .map
 * formats in turn until one yields symbols, recording in a static cache whether the RGBDS reader
 * was the one that succeeded. Entries with an empty label carry only a comment, and the find
 * methods keep these apart from labelled symbols.
 */
package disassembler;

import assembler.rgbds.RGBDSMapFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sdcc.CDBParser;
import sdcc.cdb.LinkerSymbolRecord;
import sdcc.cdb.Record;

public class Symbols {
	/**
	 * Per .map file, whether loadMapSymbols ended up using the RGBDS reader; isRGBDSMapSymbols
	 * reads it and fills it on a miss.
	 */
	private static final Map<File,Boolean> rgbdsMapFiles = new HashMap<>();

	/**
	 * Walks every RAM key from 0xC000 through 0xFFFF in order, so the result comes out sorted by
	 * address; only entries whose own address equals the key are kept.
	 */
	public static List<Symbol> getRAMsymbols(util.map.Map<List<Symbol>> symbols) {
		List<Symbol> ret = new ArrayList<>();
		for(int ramaddr = 0xC000; ramaddr < 0x10000; ++ramaddr) {
			List<Symbol> sym = symbols.get(ramaddr);
			if(sym != null) for(Symbol s : sym) {
				if(s.address == ramaddr)
					ret.add(s);
			}
		}
		return ret;
	}
	
	/**
	 * Expects addr in key form (banked for ROM) and returns the first labelled ROM entry there;
	 * comment-only entries are skipped, and null means nothing is stored at the key or nothing
	 * there has a label.
	 */
	public static Symbol findSymbol(int addr, util.map.Map<List<Symbol>> symbols) {
		List<Symbol> work = symbols.get(addr);
		if(work == null) return null;
		for(Symbol s : work) {
			if(s.address < 0xC000 && !s.getLabel().isEmpty())
				return s;
		}
		return null;
	}
	
	/**
	 * Sets one bit per key, in banked form, that holds at least one labelled ROM symbol; the break
	 * stops at the first match because one is enough.
	 */
	public static BitSet getRomSymbolKeys(util.map.Map<List<Symbol>> symbols) {
		BitSet b = new BitSet();
		for(util.map.Map.Entry<List<Symbol>> e : symbols.entrySet()) {
			for(Symbol s : e.getValue()) {
				if(s.address < 0xC000 && !s.getLabel().isEmpty()) {
					b.set(e.getKey());
					break;
				}
			}
		}
		return b;
	}
	
	/**
	 * Unlike the ROM variant, this sets the bit at the symbol's own address rather than at the
	 * key.
	 */
	public static BitSet getRamSymbolKeys(util.map.Map<List<Symbol>> symbols) {
		BitSet b = new BitSet();
		for(util.map.Map.Entry<List<Symbol>> e : symbols.entrySet()) {
			for(Symbol s : e.getValue()) {
				if(s.address >= 0xC000 && s.address < 0x10000) {
					b.set(s.address);
					break;
				}
			}
		}
		return b;
	}

	/**
	 * Collects the comments of unlabelled ROM entries at this key, in load order; an empty
	 * immutable list comes back when nothing is stored there.
	 */
	public static List<String> findComment(int addr, util.map.Map<List<Symbol>> symbols) {
		List<Symbol> work = symbols.get(addr);
		if(work == null)
			return Collections.emptyList();
		final List<String> ret = new ArrayList<String>();
		for(Symbol s : work) {
			if(s.address < 0xC000 && s.getLabel().isEmpty())
				ret.add(s.getComment());
		}
		return ret;
	}
	
	/**
	 * Returns every labelled ROM entry at the key rather than only the first, so several labels
	 * sharing one address all come back.
	 */
	public static List<Symbol> findSymbols(int addr, util.map.Map<List<Symbol>> symbols) {
		List<Symbol> work = symbols.get(addr);
		if(work == null)
			return Collections.emptyList();
		final List<Symbol> ret = new ArrayList<>();
		for(Symbol s : work) {
			if(s.address < 0xC000 && !s.getLabel().isEmpty())
				ret.add(s);
		}
		return ret;
	}
	
	/**
	 * Matches the exact address under its raw key, as RAM entries are stored; unlike the ROM
	 * lookups, this also returns unlabelled entries.
	 */
	public static Symbol findRAMSymbol(int addr, util.map.Map<List<Symbol>> symbols) {
		List<Symbol> work = symbols.get(addr);
		if(work == null) return null;
		for(Symbol s : work) {
			if(addr == s.address)
				return s;
		}
		return null;
	}
	
	/**
	 * RAM addresses (pc at or above 0xC000) look up the raw key and need an exact address match.
	 * ROM addresses build the banked key, e.g. pc 0x4123 in bank 2 gives 0x8123, and return the
	 * first labelled entry there.
	 */
	public static Symbol findSymbol(int pc, int bank, util.map.Map<List<Symbol>> symbols) {
		List<Symbol> work = symbols.get(pc >= 0xC000 ? pc : (bank<<14)|(pc&0x3FFF));
		if(work == null) return null;
		if(pc >= 0xC000) {
			for(Symbol s : work) {
				if(pc == s.address)
					return s;
			}
			return null;
		}
		for(Symbol s : work) {
			if(s.address < 0xC000 && !s.getLabel().isEmpty())
				return s;
		}
		return null;
	}

	/**
	 * One loaded entry: bank and address as the source file gave them, a label that is empty for
	 * comment-only entries, and a comment that may be null.
	 */
	public static class Symbol {
		private final int bank;
		private final int address;
		private final String label;
		private final String comment;
		
		Symbol(int bank, int address, String label, String comment) {
			this.bank = bank;
			this.address = address;
			this.label = label;
			this.comment = comment;
		}

		public int getBank() { return bank; }

		public int getAddress() { return address; }

		public String getLabel() { return label; }

		public String getComment() { return comment; }

		/**
		 * Bank 2, address 0x4123 and label main render as 0002:4123 main.
		 */
		public String toString() { return String.format("%04x", bank)+":"+Integer.toHexString(address) + " " + label; }
	}
	
	public static Map<String,List<Symbol>> getSymbolsByName(util.map.Map<List<Symbol>> symbols) {
		return getSymbolsByName(symbols, new HashMap<>());
	}
	
	/**
	 * Groups labelled symbols by label, appending to the given map, so a second call with another
	 * table merges into the same index. A label found in more than one bank gets several entries,
	 * and comment-only entries are left out.
	 */
	public static Map<String,List<Symbol>> getSymbolsByName(util.map.Map<List<Symbol>> symbols, Map<String,List<Symbol>> names) {
		for(List<Symbol> l : symbols.values()) {
			for(Symbol s : l) {
				if(s.getLabel().isEmpty()) continue;
				List<Symbol> work = names.get(s.getLabel());
				if(work == null) {
					work = new ArrayList<>();
					names.put(s.getLabel(), work);
				}
				work.add(s);
			}
		}
		return names;
	}

	/**
	 * The lower-cased extension picks the parser: .cdb, .map and .lst have their own, and anything
	 * else is read as a plain symbol file. A null or missing file yields an empty map rather than
	 * null.
	 */
	public static util.map.Map<List<Symbol>> loadSymbols(File f) {
		if(f != null && f.exists()) {
			if(f.getName().toLowerCase().endsWith(".cdb"))
				return loadCdbSymbols(f);
			else if(f.getName().toLowerCase().endsWith(".map"))
				return loadMapSymbols(f);
			else if(f.getName().toLowerCase().endsWith(".lst"))
				return loadLSTSymbols(f);
			else
				return loadSymSymbols(f);
		}
		return new util.map.HashMap<List<Symbol>>() ;
	}

	
	/**
	 * Reads one 'address label' or NoCashGB 'bank:address label' entry per line. If the first line
	 * looks like TNI-ASM 'name: equ value' output, the rest of the file goes to loadTniAsmSymbols
	 * instead.
	 */
	public static util.map.Map<List<Symbol>> loadSymSymbols(File f) {
		util.map.Map<List<Symbol>> ret = new util.map.HashMap<List<Symbol>>();
		try {
	        BufferedReader reader = new BufferedReader(new FileReader(f));
	        String ln = reader.readLine();
	        String nextLineComment = null;
	        // State 0 marks the first line; it turns to 1 once a line gets past the TNI-ASM check.
	        int state = 0;
	        while(ln != null) {
	        	try {
		        	if(state == 0 && ln.contains(": equ ")) {
		        		// Handle TNI-ASM output symfiles here
		        		loadTniAsmSymbols(ln, reader, ret);
		        		break;
		        	}
		        	state = 1;
		        	// A blank line drops any pending comment, so the comment does not attach to a
		        	// symbol after the gap.
		        	if(ln.trim().isEmpty())
		        		nextLineComment = null;
		        	// a comment belongs to the symbol on its own line or on a following line
		        	final int lcidx = ln.indexOf(';');
		        	if(lcidx >= 0) {
		        		// The kept comment includes its leading ';'. Comments starting '; no$gmb'
		        		// are discarded.
		        		nextLineComment = ln.substring(lcidx);
		        		ln = ln.substring(0, lcidx);
		        		if(nextLineComment.startsWith("; no$gmb"))
		        			nextLineComment = null;
		        	}
		        	ln = ln.trim();
		        	if(!ln.isEmpty() && ln.charAt(0) != '[') { // skip [section] headers
	                    int bnk = 0;
	                    int bs = ln.indexOf(':');
	                    if( bs >= 0) { // NoCashGB symbol file
	                    	// The bank prefix is hex: '02:4123 main' gives bank 2 and leaves '4123
	                    	// main'.
	                    	bnk = Integer.parseInt(ln.substring(0,bs),16);
	                    	ln = ln.substring(bs+1);
	                    }
	        			int sp = ln.indexOf(' ');
	        			// With no space, indexOf gives -1, and -1&0xFFFF is 65535, so min falls
	        			// back to the whole line and a lone address still parses.
	        			int end = Math.min(ln.length(), sp&0xFFFF);
	        			String addrStr = ln.substring(0,end);
	        			int addr = Integer.parseInt(addrStr, 16);
	        			String label = ln.substring(Math.min(ln.length(), addrStr.length()+1));
	        			// An address with neither label nor comment is ignored; with a comment it
	        			// becomes an unlabelled entry for findComment. These early exits read the
	        			// next line themselves, because continue skips the read at the bottom of
	        			// the loop.
	        			if(label.isEmpty() && lcidx < 0) {
	        				ln = reader.readLine();
	        				continue;
	        			}
	        			if(label.startsWith("_sizeof_")) {
	        				ln = reader.readLine();
	        				continue;
	        			}
	        			int key;
	        			// Only banked ROM addresses get the banked key, and bank 0 and RAM
	        			// addresses keep their raw value: 02:4123 keys to 0x8123, while 00:0150
	        			// keys to 0x0150.
	        			if(addr < 0xC000 && bnk != 0) {
	        				key = (bnk<<14)|(addr&0x3FFF);
	        			} else {
	        				key = addr;
	        			}
	        			List<Symbol> lst = ret.get(key);
	        			if(lst == null) {
	        				lst = new ArrayList<>();
							ret.put(key, lst);
	        			}
	        			lst.add(new Symbol(bnk, addr, label, nextLineComment));
	        			nextLineComment = null;
		        	}
	        	} catch(Exception e) {
	        		// A malformed line, such as a non-hex address, is reported and skipped, and
	        		// reading goes on with the next line.
	        		e.printStackTrace();
	        	}
	        	ln = reader.readLine();
	        }
	        reader.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Reads 'name: equ XXXXh' lines to end of file, taking the hex digits before the 'h'. No bank
	 * is known, so ROM values are cut to their offset within a 16K bank, e.g. 4123h keys to
	 * 0x0123, and that cut value is also stored as the address. A line lacking ': equ ' or 'h'
	 * throws out to the caller.
	 */
	private static util.map.Map<List<Symbol>> loadTniAsmSymbols(String ln, BufferedReader rdr, util.map.Map<List<Symbol>> ret) throws IOException {
		while(ln != null) {
			String sym = ln.substring(0, ln.indexOf(": equ "));
			String val = ln.substring(sym.length()+": equ ".length());
			// Parsed as long so that values too wide for int still parse; the cast keeps the low
			// 32 bits.
			long rawaddr = Long.parseLong(val.substring(0, val.indexOf('h')), 16);
			int addr = (int)rawaddr;
			int key = addr < 0xC000 ? (addr&0x3FFF) : addr;
			List<Symbol> lst = ret.get(key);
			if(lst == null) {
				lst = new ArrayList<>();
				ret.put(key, lst);
			}
			lst.add(new Symbol(0, key, sym, null));
			ln = rdr.readLine();
		}
		return ret;
	}

	private static final int LSTSTATE_PRESYMBOLS = 0;
	private static final int LSTSTATE_INSYMBOLS = 1;
	/**
	 * Starts a fresh map; the two-argument form adds to an existing one.
	 */
	public static util.map.Map<List<Symbol>> loadLSTSymbols(File f) {
		return loadLSTSymbols(f, new util.map.HashMap<List<Symbol>>());
	}
	
	/**
	 * Skips everything up to a line reading LABELS, then parses 'bank:address ... label' lines
	 * until a line starts with 'Output:'. The label is the last space-separated word. Lines with
	 * fewer than two words, or with no colon in the first word, are skipped.
	 */
	public static util.map.Map<List<Symbol>> loadLSTSymbols(File f, util.map.Map<List<Symbol>> ret) {
		try {
	        BufferedReader reader = new BufferedReader(new FileReader(f));
	        String ln = reader.readLine();
	        int state = LSTSTATE_PRESYMBOLS;
	        while(ln != null) {
	        	try {
	        		ln = ln.trim();
		        	if(state == LSTSTATE_PRESYMBOLS) {
		        		if("LABELS".equals(ln))
		        			state = LSTSTATE_INSYMBOLS;
		        	} else {
		        		if(ln.startsWith("Output:")) {
		        			break;
		        		}
		        		String[] split = ln.split(" ");
		        		int col = split[0].indexOf(':');
		        		if(split.length <= 1 || col < 0) {
		        			ln = reader.readLine();
		        			continue;
		        		}
		        		int bank = Integer.parseInt(split[0].substring(0, col), 16);
		        		// Both parts are hex, so '02:4123' gives bank 2 and key 0x8123.
		        		int addr = (int)Long.parseLong(split[0].substring(col+1), 16);
		        		String label = ln.substring(ln.lastIndexOf(' ')+1);
		        		int key;
		        		if(addr >= 0xC000) {
		        			key = addr;
		        		} else {
		        			key = (bank<<14)|(addr&0x3FFF);
		        		}
	        			List<Symbol> lst = ret.get(key);
	        			if(lst == null) {
	        				lst = new ArrayList<>();
							ret.put(key, lst);
	        			}
	        			lst.add(new Symbol(bank, addr, label, null));
		        	}
	        	} catch(Exception e) {
	        		e.printStackTrace();
	        	}
	        	ln = reader.readLine();
	        }
	        reader.close();
		} catch(FileNotFoundException e) {
			// Do not report as an error
		} catch(IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * True only for an existing .map file that loadMapSymbols parsed with the RGBDS reader. On a
	 * cache miss, the whole file is loaded once just to fill the cache.
	 */
	public static boolean isRGBDSMapSymbols(File f) {
		if(f != null && f.exists() && f.getName().toLowerCase().endsWith(".map")) {
			Boolean b = rgbdsMapFiles.get(f);
			if(b == null) {
				loadMapSymbols(f);
				b = rgbdsMapFiles.get(f);
			}
			if(b == null || b != true)
				return false;
			return true;
		}
		return false;
	}

	// .map files are used for multiple output formats
	public static util.map.Map<List<Symbol>> loadMapSymbols(File f) {
		// Stops at the first format that yields symbols: SDCC map with its .noi names, then a .cdb
		// file of the same base name, then RGBDS, then z88dk. Only an RGBDS result marks the file
		// as RGBDS, and the flag is stored even when every reader comes up empty.
		boolean hasrgbdsmap = false;
		util.map.Map<List<Symbol>> maps = loadSDCCMapSymbols(f);
		if(maps.isEmpty()) {
			// see if a CDB file exists
			String fname = f.getAbsolutePath();
			// The extension is swapped for .cdb, so game.map looks for game.cdb beside it.
			File cdb = new File(fname.substring(0, fname.lastIndexOf('.')) + ".cdb");
			if(cdb.exists()) {
				maps = loadCdbSymbols(cdb);
			}
			if(maps.isEmpty()) {
				maps = loadRgbdsMapSymbols(f);
				hasrgbdsmap = !maps.isEmpty();
			}
		}
		if(maps.isEmpty()) {
			maps = loadZ88dkMapSymbols(f);
		}
		rgbdsMapFiles.put(f, Boolean.valueOf(hasrgbdsmap));
		return maps;
	}

	/**
	 * Flattens banks, sections and symbols into the shared key form using each bank's number, e.g.
	 * offset 0x4123 in bank 2 keys to 0x8123. A read failure in parse is reported and leaves the
	 * map empty.
	 */
	public static util.map.Map<List<Symbol>> loadRgbdsMapSymbols(File f) {
		util.map.Map<List<Symbol>> ret = new util.map.HashMap<List<Symbol>>();
		try {
			for(RGBDSMapFile.Bank b : RGBDSMapFile.parse(f).getBanks()) {
				for(RGBDSMapFile.Section s : b.getSections()) {
					for(RGBDSMapFile.Symbol sym : s.getSymbols()) {
						int addr = sym.getOffset();
						int key;
						if(addr >= 0xC000) {
							key = addr;
						} else {
							key = (b.getBankNumber()<<14)|(addr&0x3FFF);
						}
	        			List<Symbol> lst = ret.get(key);
	        			if(lst == null) {
	        				lst = new ArrayList<>();
							ret.put(key, lst);
	        			}
	        			lst.add(new Symbol(b.getBankNumber(), addr, sym.getName(), null));
					}
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	// The MAP format produced by the SDCC compiler
	public static util.map.Map<List<Symbol>> loadSDCCMapSymbols(File f) {
		util.map.Map<List<Symbol>> ret = new util.map.HashMap<List<Symbol>>();
		try {
	        BufferedReader reader = new BufferedReader(new FileReader(f));
	        String ln = reader.readLine();
	        int state = 0;
	        int currentBank = 0;
	        int radix = 16;
	        while(ln != null) {
	        	try {
		        	if(ln.isEmpty()) {
		        		ln = reader.readLine();
		        		continue;
		        	}
		        	if(ln.charAt(0) == '_') {
		        		// parse mode
		        		if(ln.startsWith("_CODE")) {
		        			state = 1; // First 16K CODE memory
		        			currentBank = 0;
		        		} else if(ln.startsWith("_DATA") || ln.startsWith("_INITIALIZED")) {
		        			state = 2; // RAM memory
		        			currentBank = 0;
		        		} else {
		        			String[] ss = ln.split("\\s+");
		        			if(ss.length <= 1) {
		        				state = 1;
		        			} else {
		        				// The area start, read in the current radix, picks banking:
		        				// i/0x4000 == 2 covers 0x8000 to 0xBFFF.
		        				int i = Integer.parseInt(ss[1], radix);
		        				if((i/0x4000) == 2) { // Bankable if in 32k to 48k - bankable memory is what we're looking for
		        					state = 3; // Subsequent 16K CODE memory
		        					// Counting from 0, the first banked area becomes bank 2,
		        					// because a result of 1 is raised to 2; the next becomes 3.
		        					currentBank = ++currentBank;
		        					if(currentBank == 1) currentBank = 2; // The first bankable ROM bank will be 2
		        				} else {
		        					state = 1;
		        				}
		        			}
		        		}
		        	} else if(ln.startsWith("Octal  [")) {
        				radix = 8;
		        	} else if(ln.startsWith("Decimal  [")) {
        				radix = 10;
		        	} else if(ln.startsWith("Hexadecimal  [")) {
        				radix = 16;
		        	} else {
		        		// Before any area header, lines add nothing, and a line starting ROM0 ends
		        		// parsing with the map still empty, so loadMapSymbols can try other
		        		// readers.
		        		if(state > 0) {
		        			String[] ss = ln.trim().split("\\s+");
		        			if(ss.length > 1) {
		        				try {
		        					int addr = Integer.parseInt(ss[0], radix);
			        				if(state == 1) {
			        					// In a first-bank area, the bank comes from the address:
			        					// the bits above 16 from 0x10000 up, otherwise its 16K
			        					// page, e.g. 0x24123 is bank 2 and 0x4123 is bank 1.
			        					currentBank = (addr >= 0x10000) ? (addr>>16) : (addr/0x4000);
			        				}
		        					int key;
		        					if(state == 2) {
		        						key = addr;
		        					} else {
		        						key = (currentBank<<14)|(addr&0x3FFF);
			        				}
		        					List<Symbol> lst = ret.get(key);
				        			if(lst == null) {
				        				lst = new ArrayList<>();
										ret.put(key, lst);
				        			}
				        			String lbl = ss[1];
				        			// RAM labels lose one leading underscore, while code labels
				        			// keep theirs.
				        			if(state == 2 && lbl.length() > 0 && lbl.charAt(0) == '_')
				        				lbl = lbl.substring(1);
				        			// Only the low 16 bits are kept as the address, since the bank
				        			// is stored beside it.
				        			lst.add(new Symbol(currentBank, addr&0xFFFF, lbl, null));
		        				} catch(NumberFormatException e) {
		        					// pass
		        				}
		        			}
		        		} else if(ln.startsWith("ROM0")) {
		        			break;
		        		}
		        	}
	        	} catch(Exception e) {
	        		e.printStackTrace();
	        	}
	        	ln = reader.readLine();
	        }
	        reader.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
		if(!ret.isEmpty()) {
			// The .noi file has the same directory and base, with its last four characters
			// replaced, so game.map gives game.noi.
			File noi = new File(f.getParentFile(),f.getName().substring(0,f.getName().length()-4)+".noi");
			if(noi.exists()) {
				try {
					BufferedReader reader = new BufferedReader(new FileReader(noi));
					String ln = reader.readLine();
					while(ln != null) {
						try {
							// Only 'DEF label 0xADDR' lines count. If no symbol at that key
							// already has this exact label, each label there that is a strict
							// prefix of it is replaced by the longer name, e.g. _foo becomes
							// _foobar. Keys not already in the map are never added.
							if(ln.startsWith("DEF")) {
								String[] ss = ln.split(" ");
								if(ss.length == 3 && ss[2].startsWith("0x")) {
									String label = ss[1];
									int addr = Integer.parseInt(ss[2].substring(2), 16);
									int bank = (addr >= 0x10000) ? (addr>>16) : (addr/0x4000);
									List<Symbol> lst = ret.get(((addr&0xFFFF) >= 0xC000) ? (addr&0xFFFF) : ((bank<<14) | (addr&0x3FFF)));
									if(lst != null) {
										boolean found = false;
										for(Symbol s : lst) {
											if(label.equals(s.getLabel())) {
												found = true;
												break;
											}
										}
										if(!found) {
											for(int i = 0; i < lst.size(); ++i) {
												Symbol s = lst.get(i);
												if(label.length() > s.getLabel().length() && label.startsWith(s.getLabel())) {
													lst.set(i, new Symbol(s.getBank(), s.getAddress(), label, s.getComment()));
												}
											}
										}
									}
								}
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
						ln = reader.readLine();
					}
					reader.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	// The SDCC debug database format
	public static util.map.Map<List<Symbol>> loadCdbSymbols(File f) {
		util.map.Map<List<Symbol>> ret = new util.map.HashMap<List<Symbol>>();
		try {
			for(Record r : CDBParser.parse(f)) {
				if(!(r instanceof LinkerSymbolRecord)) continue;
				LinkerSymbolRecord lsr = (LinkerSymbolRecord)r;
				if(lsr.getScope().charAt(0) != 'G') continue; // G=global
				String name = "_" + lsr.getName();
				int addr = lsr.getAddress();
				int bank = (addr >= 0x10000) ? (addr>>16) : ((addr < 0xC000) ? (addr/0x4000) : 0);
				int key = (addr >= 0xC000 && bank == 0) ? addr : ((bank<<14)|(addr&0x3FFF));
	        	List<Symbol> lst = ret.get(key);
				if(lst == null) {
					lst = new ArrayList<>();
					ret.put(key, lst);
				}
				lst.add(new Symbol(bank, addr&0xFFFF, name, null));
			}
			return ret;
		} catch(IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * The third whitespace-separated word is taken as hex, written $4123 or 4123h. The banked key
	 * built from addr/0x4000 equals addr itself, e.g. 0x4123 gives bank 1 and key 0x4123. A line
	 * whose third word is not such a number throws and is reported and skipped, and a value that
	 * is negative after the int cast is skipped.
	 */
	public static util.map.Map<List<Symbol>> loadZ88dkMapSymbols(File f) {
		// hallmarks of Z88DK map files: the label name, a ':', and an address as the first tokens on a line
		final util.map.Map<List<Symbol>> ret = new util.map.HashMap<List<Symbol>>();
		BufferedReader reader;
		try {
			reader = new BufferedReader(new FileReader(f));
	        String ln = reader.readLine();
	        while(ln != null) {
	        	try {
					// parse one line
					String[] ss = ln.split("\\s+");
					if(ss.length >= 3) {
						int addr = (int)Long.parseLong(ss[2].charAt(0) == '$' ? ss[2].substring(1) : ss[2].substring(0,ss[2].length()-1), 16);
						if(addr < 0) {
							ln = reader.readLine();
							continue;
						}
						int bank = addr/0x4000;
						List<Symbol> lst = ret.get((bank<<14)|(addr&0x3FFF));
						if(lst == null) {
							lst = new ArrayList<>();
							ret.put((bank<<14)|(addr&0x3FFF), lst);
						}
						lst.add(new Symbol(bank, addr, ss[0], null));
					}
	        	} catch(Exception e) {
	        		e.printStackTrace();
	        	}
	        	ln = reader.readLine();
	        }
	        reader.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

}
