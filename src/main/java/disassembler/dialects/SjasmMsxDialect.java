/*
 * Produces sjasm-syntax source text for the disassembler: a page-layout header, a `code page` line
 * per bank, data directives, byte-selection operators, and the RAM/SRAM `map` blocks and port
 * `equ` blocks that precede the disassembly. The write methods append their block after the
 * current last line. The update methods first locate and remove the block written earlier, then
 * insert a fresh one at the same index; they write nothing when no earlier block or insertion
 * point is found. Map blocks are built from RAM write usage and RAM symbols in 0xC000–0xFFFF plus
 * SRAM read usage, and port blocks from port usage and user-given port names.
 */
package disassembler.dialects;

import static disassembler.Z80Disassembler.SourceLine.EMPTY_LINE;

import assembler.HexStrings;

import disassembler.Section;
import disassembler.SectionProvider;
import disassembler.Symbols;
import disassembler.Symbols.Symbol;
import disassembler.Z80Disassembler;
import disassembler.Z80Disassembler.SourceLine;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

/**
 * Holds no state besides the shared instance; subclasses can change the SRAM bank count, bank size
 * and start address through the three protected hooks.
 */
public class SjasmMsxDialect implements AssemblerDialect {
	 
	
	//for singleton pattern
	private static AssemblerDialect instance = null;
	
	/**
	 * Protected, so only subclasses and classes in this package can create instances directly; all
	 * other callers go through getInstance.
	 */
	protected SjasmMsxDialect() {
		
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static AssemblerDialect getInstance() {
		if(instance == null) {
			instance = new SjasmMsxDialect();
		}
		return instance;	
	}
	
	@Override
	public void writeHeader(List<SourceLine> sourceLines, int[] romData, boolean resolveDispk) {
		writePageLayout(sourceLines, romData, resolveDispk);
	}

	@Override
	public void writeRAMdefinitions(List<SourceLine> sourceLines,
			Map<List<Symbol>> ramSymbols,
			SectionProvider sectionProvider, HashMap<IntHashSet> ramWriteUsage,
			HashMap<IntHashSet> ramReadUsage,
			HashIntMap ramSizes, HashIntMap sramSizes, String ramLabelFormat, String sramLabelFormat) {
		// Passes the current list size as the insertion index, so the map blocks land after the
		// last existing line.
		writeMapSections(sourceLines, ramSymbols, ramWriteUsage, ramReadUsage, ramSizes, sramSizes, ramLabelFormat, sramLabelFormat);
		
	}
	
	@Override
	public void updateRAMdefinitions(List<SourceLine> sourceLines,
			Map<List<Symbol>> ramSymbols,
			SectionProvider sectionProvider, HashMap<IntHashSet> ramWriteUsage,
			HashMap<IntHashSet> ramReadUsage,
			HashIntMap ramSizes, HashIntMap sramSizes, String ramLabelFormat, String sramLabelFormat) {
		// Removes the map blocks written earlier and writes new ones in their place; if no map
		// line is found, nothing is written.
		rewriteMapSections(sourceLines, ramSymbols, ramWriteUsage, ramReadUsage, ramSizes, sramSizes, ramLabelFormat, sramLabelFormat);
	}

	@Override
	public void writePortDefinitions(List<SourceLine> sourceLines,
			Map<String> userInputsPortNames,
			HashMap<IntHashSet> portReadAndOrWriteUsage,
			String portLabelFormat) {
		writePortEqus(sourceLines, userInputsPortNames, portReadAndOrWriteUsage, portLabelFormat);
		
	}
	
	@Override
	public void updatePortDefinitions(List<SourceLine> sourceLines,
			Map<String> userInputsPortNames,
			HashMap<IntHashSet> portReadAndOrWriteUsage,
			String portLabelFormat) {
		rewritePortEqus(sourceLines, userInputsPortNames, portReadAndOrWriteUsage, portLabelFormat);
		
	}
	
	@Override
	public void writeStartOfBank(List<SourceLine> sourceLines, int bank, int address) {
		// Reads the last line, so the list must already hold at least one line. The check is by
		// identity, so only the shared EMPTY_LINE object counts as blank, and the check keeps two
		// blanks from appearing in a row.
		if(sourceLines.get(sourceLines.size()-1) != EMPTY_LINE) {
			sourceLines.add(EMPTY_LINE);
		}
		sourceLines.add(new SourceLine("\tcode page "+bank));
		sourceLines.add(EMPTY_LINE);
	}
	
	@Override
	public void writeSection(List<SourceLine> sourceLines, Section section) {
		//writes nothing
	}

	@Override
	public char getChildLabelChar() {
		//sjasm has no "child labels"
		return (char)0;
	}

	@Override
	public String getDataPrefix(int numBytes) {
		// Sizes above 4 give a space reservation, exactly 2 gives a word, and every other size
		// (including 1, 3 and 4) gives bytes; for example, 4 returns "\tdb".
		if(numBytes>4) {
			return "\tds";
		}
		if(numBytes==2) {
			return "\tdw";
		} else {
			return "\tdb";
		}
	}

	@Override
	public String getHighByte(String label) {
		return "high "+label;
	}

	@Override
	public String getLowByte(String label) {
		return "low "+label;
	}

	@Override
	public boolean requiresDataCommas() {
		return true;
	}

	@Override
	public boolean requiresSquareBrackets() {
		return false;
	}

	@Override
	public boolean supportsAnonymousLabels() {
		return false;
	}

	@Override
	public String getIncBinLine(String filename) {
		// A null filename still yields an incbin line, with "..." in place of the name.
		return filename!=null?"\tincbin \""+filename+"\"": "\tincbin ...";
	}
	
	
	
	
	/** Writes page specifiers to source lines */
	protected void writePageLayout(List<SourceLine> sourceLines, final int[] romData, boolean multiplePages) {
		
		sourceLines.add(new SourceLine("; You might need to adjust this page layout to reassemble the disassembly to an equal ROM"));
		sourceLines.add(new SourceLine("\tdefpage 0, 0x4000, 0x4000"));
		// (length-1)/16384+1 is the number of 16 KB pages and the trailing -1 turns it into the
		// last page index. A 32768-entry ROM gives 32767/16384=1, +1=2 pages, -1=1, so "defpage
		// 1..1" is written; a 16384-entry ROM gives 0, so only page 0 is defined.
		if((romData.length-1)/16384+1-1>=1) {
			sourceLines.add(new SourceLine("\tdefpage 1.."+((romData.length-1)/16384+1-1)));
		}
	}
	
	//called by writeRAMdefinitions(..)
	private void writeMapSections(List<SourceLine> sourceLines, final Map<List<Symbol>> ramSymbols,
			HashMap<IntHashSet> ramWriteUsage, HashMap<IntHashSet> ramReadUsage,
			HashIntMap ramSizes,HashIntMap sramSizes, String ramFormat, String sramFormat) {
		writeMapSections(sourceLines, sourceLines.size(), ramSymbols, ramWriteUsage, ramReadUsage,
				ramSizes, sramSizes, ramFormat, sramFormat);
	}
	
	private void writeMapSections(List<SourceLine> sourceLines, int startSourceLineIndex, final Map<List<Symbol>> ramSymbols,
			HashMap<IntHashSet> ramWriteUsage, HashMap<IntHashSet> ramReadUsage,
			HashIntMap ramSizes,HashIntMap sramSizes, String ramFormat, String sramFormat) {
		// A negative index means removeMapSections found no earlier map block to replace.
		if(startSourceLineIndex<0) {
			return;
		}
		// The write-usage keys drive the RAM scan, and the read-usage keys drive only the SRAM
		// scan below.
		final BitSet ramWriteKeys = ramWriteUsage.keyBitSet();
		final BitSet ramReadKeys = ramReadUsage.keyBitSet();
		BitSet ramSymbolKeys = Symbols.getRamSymbolKeys(ramSymbols);
		List<SourceLine> mapSections = new ArrayList<SourceLine>(2*(ramWriteUsage.size()+ramReadUsage.size()));
		boolean startNewMapSection = true;
		// Each emitted label covers its address and advances ramAddress past its size, so every
		// address gets at most one label.
		for(int ramAddress = 0xC000; ramAddress<0x10000;++ramAddress) {
			Symbol ramSymbol = ramSymbolKeys.get(ramAddress)?Symbols.findRAMSymbol(ramAddress, ramSymbols):null;
			//if the address is not used and has no RAM-Symbol
			if(!ramWriteKeys.get(ramAddress)&&ramSymbol==null) {
				//next possible address where next map section might be,
				//masking turns "no next bit" (-1) into Integer.MAX_VALUE
				startNewMapSection = true;
				// When no later bit is set in either set, both terms become Integer.MAX_VALUE; the
				// decrement and the loop increment then push ramAddress past 0xFFFF and the loop
				// ends.
				ramAddress = Math.min(ramWriteKeys.nextSetBit(ramAddress) & 0x7fffffff,ramSymbolKeys.nextSetBit(ramAddress) & 0x7fffffff);				
				--ramAddress; //for "++ramAddress"
				continue;
			}
			//Set size of section
			String sizeString;
			if(startNewMapSection) {
				mapSections.add(EMPTY_LINE);
				mapSections.add(new SourceLine("\tmap 0x"+Integer.toHexString(ramAddress)));
				startNewMapSection = false;
			}
			// The size is the distance to the next written or labelled address, capped by the
			// recorded size, or forced to 1 when no size is recorded. Example: with entries at
			// 0xC000 and 0xC004 and a recorded size of 2, the label gets "#0x2"; 0xC002 then
			// counts as unused, so a new "map 0xc004" block starts.
			int size = Math.min(ramWriteKeys.nextSetBit(ramAddress+1) & 0x7fffffff, ramSymbolKeys.nextSetBit(ramAddress+1) & 0x7fffffff)-ramAddress;
			if(size>1) {
				int oldSize = ramSizes.get(ramAddress);
				size = oldSize!=Integer.MIN_VALUE?Math.min(size, oldSize):1;				
			}
			sizeString = ": #0x"+Integer.toHexString(size);
			
			//write the label
			if(ramSymbol != null) {
				mapSections.add(new SourceLine(ramSymbol.getLabel()+sizeString+(ramSymbol.getComment()!=null?"\t"+ramSymbol.getComment():"")));
			}  else {
				mapSections.add(new SourceLine(String.format(ramFormat, ramAddress)+sizeString));
			}
			// Minus one because the for-loop adds the final step.
			ramAddress+=size-1;
		}
		//SRAM map sections, one pass per bank
		int sramSize = getSRAMsize();
		// Using size-1 as a mask only keeps the offset in range when the SRAM size is a power of
		// two.
		int sramMask = sramSize-1;
		for(int bank = 0; bank < getNumSRAMbanks(); ++bank) {
			startNewMapSection = true;
			for(int offset = 0; offset < sramSize; ++offset) {
				// `&` binds tighter than `|`, so this reads as bank*sramSize | (offset &
				// sramMask). The map line prints getSRAMstart()+offset, while the label is
				// formatted from this bank-based address.
				int sramAddress = bank*sramSize | offset & sramMask;
				if(ramReadKeys.get(sramAddress)) {
					//Set size of section
					String sizeString;
					if(startNewMapSection) {
						mapSections.add(EMPTY_LINE);
						mapSections.add(new SourceLine("\tmap 0x"+Integer.toHexString(getSRAMstart()+offset)));
						startNewMapSection = false;
					}
					int currentSize = (ramReadKeys.nextSetBit(sramAddress+1) & 0x7fffffff)-sramAddress;
					if(currentSize>1) {
						int oldSize = sramSizes.get(sramAddress);
						currentSize = oldSize!=Integer.MIN_VALUE?Math.min(currentSize, oldSize):1;
					}
					sizeString = ": #0x"+Integer.toHexString(currentSize);
					//write the label
					mapSections.add(new SourceLine(String.format(sramFormat, sramAddress)+sizeString));
					offset+=currentSize-1;
				} else {
					//gap, continue at the next used SRAM address
					startNewMapSection = true;
					// Jumps to the next used SRAM address as an offset in this bank. If that
					// address lies in a later bank, or no bit is set at all, the offset reaches or
					// passes sramSize and this bank's loop ends.
					offset = (ramReadKeys.nextSetBit(sramAddress) & 0x7fffffff)-bank*sramSize-1;
				}
			}
		}
		mapSections.add(EMPTY_LINE);
		// One closing blank line separates the whole map block from what follows.
		sourceLines.addAll(startSourceLineIndex, mapSections);   		
	}
	
	/**
	 * Hooks for subclasses with a different SRAM layout; the bank loop calls getNumSRAMbanks on
	 * every pass.
	 */
	protected int getNumSRAMbanks() {
		return 1;
	}	
	protected int getSRAMsize() {
		return 0x4000;
	}
	protected int getSRAMstart() {
		return 0x8000;
	}
	
	//called by rewriteMapSections(..)
	private static int removeMapSections(List<SourceLine> sourceLines) {
		// Searches only the leading lines whose address is negative, starting from where the
		// disassembly begins, for the first map line. It returns the removal start index for
		// reinsertion, or -1 when no map line is found.
		int index = Z80Disassembler.findBeginningOfDisassembly(sourceLines);
		for( ; index < sourceLines.size() && sourceLines.get(index).getAddress() < 0; ++index) {
			// writeMapSections writes "\tmap 0x..." after the blank line that starts each map
			if (isMapLine(sourceLines.get(index))) {
				// Includes the blank line that writeMapSections puts before each map, so
				// reinsertion does not leave an extra blank.
				int startIndex = sourceLines.get(index-1) == EMPTY_LINE ? index-1 : index;
				//skip the labels of this map and of every map that follows after a blank line
				while(index < sourceLines.size() && sourceLines.get(index) != EMPTY_LINE) {
					++index;
					// A blank line followed by another map line belongs to the same block, so the
					// walk continues. It stops at the first blank line not followed by a map line,
					// and that blank line is cleared too.
					if(index+1 < sourceLines.size() && sourceLines.get(index) == EMPTY_LINE && isMapLine(sourceLines.get(index+1))) {
						++index;
					}
				}
				//clear RAM-labels, including "map" and the closing blank line
				sourceLines.subList(startIndex, Math.min(index+1, sourceLines.size())).clear();
				return startIndex;
			}
		}
		return -1;
	}

	private static boolean isMapLine(SourceLine line) {
		// Trimming lets the tab-prefixed "\tmap 0x..." lines match.
		return line.toString().trim().startsWith("map ");
	}

	private void rewriteMapSections(List<SourceLine> sourceLines,
			Map<List<Symbol>> ramSymbols,
			HashMap<IntHashSet> ramWriteUsage,
			HashMap<IntHashSet> ramReadUsage,
			HashIntMap ramSizes,
			HashIntMap sramSizes,
			String ramFormat, String sramFormat) {
		// A -1 start index makes writeMapSections return without writing anything.
		int startIndex = removeMapSections(sourceLines);
		writeMapSections(sourceLines, startIndex, ramSymbols, ramWriteUsage, ramReadUsage,
				ramSizes, sramSizes, ramFormat, sramFormat);
	}
	

    
    
    
    //called by writePortDefinitions(..)
	private static void writePortEqus(List<SourceLine> sourceLines, Map<String> userInputsPortNames,
			HashMap<IntHashSet> portReadAndOrWriteUsage,
			String portFormat) {
		// Appends the port block after the current last line.
		writePortEqus(sourceLines, sourceLines.size(), userInputsPortNames, portReadAndOrWriteUsage, portFormat);
	}

	private static void writePortEqus(List<SourceLine> sourceLines, int startIndex, Map<String> userInputsPortNames,
			HashMap<IntHashSet> portReadAndOrWriteUsage,String portFormat) {
		//write EQUs for Ports
   	 	if(startIndex<0) {
   			// A negative index means removePortEqus found neither an earlier block nor an
   			// insertion point.
   			return;
   		}
   	 	List<SourceLine> portEQUs = new ArrayList<SourceLine>(portReadAndOrWriteUsage.size()+4);
		// A TreeSet gives the equ lines in ascending port order.
		TreeSet<Integer> usedPorts = new TreeSet<Integer>();
		IntHashSet justReadPorts = new IntHashSet(); 
		IntHashSet justWritePorts = new IntHashSet(); 
		//portReadAndOrWriteUsage maps port numbers to the addresses accessing them
		//examine all read and used ports
        for(Map.Entry<IntHashSet> e:portReadAndOrWriteUsage.entrySet()) {
            final int keyPort = e.getKey();
        	usedPorts.add(keyPort);
        	boolean read = false;
        	boolean write = false;
        	//if read and write port have different names, check how the port is accessed
        	if(!Objects.equals(userInputsPortNames.get(keyPort), userInputsPortNames.get(-keyPort))) {    		
        		for (int keyAddress : e.getValue().keys()) {
					// The loop stops once both kinds of access are seen, since more addresses
					// cannot change the result.
					if(Z80Disassembler.isPortRead(keyPort, keyAddress)){
        				//IN-port, remember this for later
        				read = true;
        			} else {
        				//can only be an OUT-port
            			write = true;        				        				
        			}
        			//stop if we know enough at this point
        			if(read && write) {
        				break;
        			}
        			
        			
        		}
        	} else {
        		//same name for reading and writing, treat as OUT-port
        		write = true;
        	}
        	if(write) {
        		justWritePorts.add(keyPort);
        	}
        	if(read) {
        		justReadPorts.add(keyPort);
        	}
        }
        // When no port is used, portEQUs stays empty and the insertion below adds nothing.
        if (!usedPorts.isEmpty()) {
        	portEQUs.add(new SourceLine("; Ports"));
        	EQUS:
        	for (int p : usedPorts) {
        		// Lists each port that is written or never classified as read, so a port with
        		// distinct names but no recorded accesses still appears here under its write-side
        		// name.
        		if(justWritePorts.contains(p)||!justReadPorts.contains(p)) {
        			String actualPortName = userInputsPortNames.get(p);
        			if(actualPortName!=null) {
        				portEQUs.add(new SourceLine(actualPortName+" equ "+HexStrings.PREFIXED_HEX_STRINGS[p]));
        				continue EQUS;
        			} else {
        				if(justWritePorts.contains(p)) {
        					portEQUs.add(new SourceLine(String.format(portFormat, p)+" equ "+HexStrings.PREFIXED_HEX_STRINGS[p]));
        					continue EQUS;
        				} else {
        					portEQUs.add(new SourceLine(String.format(portFormat, p)+" equ "+HexStrings.PREFIXED_HEX_STRINGS[p]));
        					continue EQUS;
        				}
        			}            			
        		} 
        	}
        	// A port both read and written appears in both sections, here under its read-side name
        	// from the negated key.
        	if(!justReadPorts.isEmpty()) {
       			portEQUs.add(EMPTY_LINE);
       			portEQUs.add(new SourceLine("; Input Ports"));
        		EQUS2:
	        		for (int p : usedPorts) {
	        			if(justReadPorts.contains(p)) {
	        				String actualPortName = userInputsPortNames.get(-p);
	        				if(actualPortName!=null) {
	        					portEQUs.add(new SourceLine(actualPortName+" equ "+HexStrings.PREFIXED_HEX_STRINGS[p]));
	        					continue EQUS2;
	        				} else {
	        					if(justWritePorts.contains(p)) {
		        					portEQUs.add(new SourceLine(String.format(portFormat, p)+" equ "+HexStrings.PREFIXED_HEX_STRINGS[p]));
		        					continue EQUS2;
	        					} else {
		        					portEQUs.add(new SourceLine(String.format(portFormat, p)+" equ "+HexStrings.PREFIXED_HEX_STRINGS[p]));
		        					continue EQUS2;
	        					}
	        				}        				        				
	        			}
	        		}
	        	}
        	
        	// Closing blank line that removePortEqus expects after the last equ line.
        	portEQUs.add(EMPTY_LINE);
        }
		//copy port EQUs to the start index
		sourceLines.addAll(startIndex, portEQUs);   		
	}
	
	//called by rewritePortEqus(..), removes the port EQUs
	private static int removePortEqus(List<SourceLine> sourceLines) {
		// Returns the index where the removed block began. If no "; Ports" line appears before the
		// first line with an address, it returns the index just after the blank line preceding
		// that line. It returns -1 if the list ends first.
		int index = Z80Disassembler.findBeginningOfDisassembly(sourceLines);
		for(; index <sourceLines.size(); ++index) {
			SourceLine portEQUs = sourceLines.get(index);
			if ("; Ports".equals(portEQUs.toString())) {
				int startIndex =  index;
				//go down until end of "input ports"
				SourceLine endSourceLine = sourceLines.get(++index);
				while(endSourceLine.toString().contains(" equ ")) {
					endSourceLine = sourceLines.get(++index);
				}
				// The blank line after the first section is followed either by "; Input Ports" or
				// by other content.
				if("; Input Ports".equals(sourceLines.get(index+1).toString())) {
					//skip empty line and "; Input Ports"
					++index;
					++index;
					endSourceLine = sourceLines.get(index);
					
					while(endSourceLine.toString().contains(" equ ")) {
						//break when index runs out of bounds
						endSourceLine = sourceLines.get(++index);
					}
					
				}
				//skip empty line
				sourceLines.subList(startIndex, ++index).clear();
				return startIndex;	                
            } else if(portEQUs.getAddress() >= 0) {
            	//we are already at the disassembly, so search back for the preceding empty line
            	while(index>0&&portEQUs != EMPTY_LINE) {            		
            		// Walks back to the blank line preceding the first addressed line, so a new
            		// port block goes before that disassembly block.
            		--index;
            		portEQUs = sourceLines.get(index);
            	}           
            	//return the next line at index position
            	return ++index;
            }
		}
		return -1;
		
	}
	
	//called by updatePortDefinitions(..)
	private static void rewritePortEqus(List<SourceLine> sourceLines, Map<String> userInputsPortNames,
			HashMap<IntHashSet> portReadAndOrWriteUsage, String portFormat) {
		// Reuses the removed block's position, or the insertion point found before the
		// disassembly.
		int startIndex = removePortEqus(sourceLines);
		writePortEqus(sourceLines, startIndex, userInputsPortNames, portReadAndOrWriteUsage, portFormat);

	}

		@Override
		public String toString() {
			// Display name of this dialect.
			return "Sjasm";
		}
}
