/*
 * Indexes the sections of a parsed RGBDS map file three ways: ROM sections by banked address
 * (bank<<14)|(org&0x3FFF), WRAM and HRAM sections by raw origin, and every section by name. The
 * type used to sort them is the type of the bank the section sits in, so sections of any other
 * type can be found only by name.
 */
package disassembler;

import assembler.rgbds.RGBDSMapFile;

import util.map.HashMap;
import util.map.Map;

public class RGBDSSectionProvider implements SectionProvider {
	private final Map<RGBDSSection> romSections = new HashMap<>();
	private final Map<RGBDSSection> ramSections = new HashMap<>();
	private final java.util.Map<String, RGBDSSection> sections = new java.util.HashMap<>();
	
	public RGBDSSectionProvider(RGBDSMapFile f) {
		for(RGBDSMapFile.Bank b : f.getBanks()) {
			for(RGBDSMapFile.Section s : b.getSections()) {
				RGBDSSection sec = new RGBDSSection(s,b);
				if(sec.type.startsWith("ROM")) {
					// Bank 2 with origin 0x4100 keys to 0x8100, so getRomSection expects pc in
					// this banked form, not a raw CPU address.
					romSections.put((b.getBankNumber()<<14)|(s.getOrg()&0x3FFF), sec);
				} else if(sec.type.startsWith("WRAM") || "HRAM".equals(sec.type)) {
					ramSections.put(s.getOrg(), sec);
				}
				// A later section with the same name replaces the earlier one.
				sections.put(s.getName(), sec);
			}
		}
	}
	
	@Override
	public Section getRomSection(int pc) {
		return romSections.get(pc);
	}

	@Override
	public Section getRamSection(int pc) {
		return ramSections.get(pc);
	}
	
	class RGBDSSection implements Section {
		private final String name;
		private final int org;
		private final int bank;
		private final String type;
		
		public RGBDSSection(String name, int org, int bank, String type) {
			this.name = name;
			this.org = org;
			this.bank = bank;
			this.type = type;
		}
		
		public RGBDSSection(RGBDSMapFile.Section s, RGBDSMapFile.Bank b) {
			this(s.getName(), s.getOrg(), b.getBankNumber(), b.getType());
		}
		
		@Override
		public String toString() {
			// Bank 0 sections print only their type; others add origin and bank in hex, e.g.
			// type[$4100], BANK[$2].
			return new StringBuilder("SECTION \"").append(name).append("\", ")
					.append(bank == 0 ? type : (type+"[$"+Integer.toHexString(org)+"], BANK[$"+Integer.toHexString(bank)+"]"))
					.toString();
		}
	}

	@Override
	public int getSectionAddress(String name) {
		RGBDSSection sec = sections.get(name);
		// Gives the banked form used for ROM keys, even for RAM sections, or -1 for an unknown
		// name.
		return sec != null ? ((sec.bank<<14)|(sec.org&0x3FFF)) : -1;
	}
}
