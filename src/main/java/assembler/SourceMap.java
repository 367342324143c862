package assembler;

import java.io.File;

/**
 * Maps ROM addresses to source lines and back for source-level debugging.
 */
public interface SourceMap {
	/** @return the 0-based line number of the source at the ROM address, or -1 if none */
	int getLineNumberROM(int address);

	/** @return the source file of the ROM address, or null if it is not mapped */
	File getFileROM(int address);

	/** @return the ROM address of the given source line, or -1 if none */
	int getAddressROM(File file, int lineNumber);
}
