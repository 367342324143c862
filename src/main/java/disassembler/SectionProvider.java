/*
 * Lookup contract from ROM or RAM addresses to sections, and from section names back to addresses.
 */
package disassembler;

public interface SectionProvider {

	public Section getRomSection(int pc);

	public Section getRamSection(int pc);

	public int getSectionAddress(String name);

}
