package assembler;

import java.io.File;

/**
 * A line of assembler source with what is known of the bytes it stands for.
 */
public interface Z80SourceLine {
	/** @return the absolute address of the line, -1 if the source does not give it */
	int getAddress();

	/** @return the number of bytes the line emits: 0 for a text line, -1 for an inactive line */
	int getSize();

	/** @return the 0-based line number in the source file, -1 if none */
	int getLineNumber();

	/** @return the source file, null if none */
	File getFile();

	/** @return the assembled instruction, null for data and text lines */
	Z80Instruction getInstruction();

	/** @return a copy of the bytes the line emits (-1 = unknown), empty for text lines */
	int[] getBytes();

	/** @return the first byte of the prefix, not masked to 8 bits, -1 if unknown */
	int getFirstByte();

	/** @return the number of known bytes in the prefix */
	int getPrefixLength();

	/**
	 * @return whether each known byte of the prefix equals the memory at address on; false for
	 *         an address outside memory
	 */
	boolean startsWith(int[] memory, int address);

	/** @return whether the other line has the same byte prefix */
	boolean matchesPrefix(Z80SourceLine other);

	/** @return the source text of the line */
	@Override
	String toString();
}
