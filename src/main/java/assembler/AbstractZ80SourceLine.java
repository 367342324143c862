package assembler;

import java.io.File;
import java.util.Arrays;

/**
 * The state and byte matching that the source lines of all parsers share.
 */
public abstract class AbstractZ80SourceLine implements Z80SourceLine {
	private final int address;
	private final int size;
	private final int lineNumber;
	private final File file;
	private final CharSequence source;
	private final Z80Instruction instruction;
	private final int[] bytePrefix;

	/**
	 * @param size the number of bytes emitted, 0 for text and -1 for inactive lines
	 * @param bytePrefix the known leading bytes (-1 = unknown), null if none
	 */
	protected AbstractZ80SourceLine(int address, int size, int lineNumber, File file, CharSequence source, Z80Instruction instruction, int[] bytePrefix) {
		this.address = address;
		this.size = size;
		this.lineNumber = lineNumber;
		this.file = file;
		this.source = source;
		this.instruction = instruction;
		// An empty array stands for a missing prefix, so no method needs a null check. startsWith
		// then matches any address inside memory.
		this.bytePrefix = bytePrefix == null ? new int[0] : bytePrefix;
	}

	/**
	 * @return the bytes of the instruction, with the displacement of a relative jump unknown (-1):
	 *         the assembler keeps the target there, not the displacement
	 */
	protected static int[] getBytePrefixForInstruction(Z80Instruction instruction) {
		// getBytes returns a copy, so the -1 never reaches the instruction itself.
		int[] bytes = instruction.getBytes();
		if(instruction.isRelative())
			bytes[bytes.length - 1] = -1;
		return bytes;
	}

	/**
	 * @return the prefix of the line repeated count times when it covers the whole line, up to the
	 *         longer of the prefix and the 4 bytes the parsers keep by default
	 */
	protected int[] getRepeatedBytePrefix(int count) {
		// Only a prefix exactly as long as a line that emits bytes can repeat. Anything else is
		// returned unchanged.
		if(bytePrefix.length != size || size <= 0 || count <= 1)
			return bytePrefix;
		// E.g. size 2, prefix {0x3E, 0x00}, count 10 gives min(20, 4) = 4 bytes: 3E 00 3E 00. The
		// long product cannot overflow.
		int[] repeated = new int[(int)Math.min((long)size * count, Math.max(bytePrefix.length, 4))];
		for(int i = 0; i < repeated.length; i++)
			repeated[i] = bytePrefix[i % size];
		return repeated;
	}

	@Override
	public int getAddress() {
		return address;
	}

	@Override
	public int getSize() {
		return size;
	}

	@Override
	public int getLineNumber() {
		return lineNumber;
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public Z80Instruction getInstruction() {
		return instruction;
	}

	@Override
	public int[] getBytes() {
		if(size <= 0)
			return new int[0];
		// listed bytes (sjasm) know what the assembler may not: operands with labels
		if(instruction != null && bytePrefix.length < size)
			return instruction.getBytes();
		return Arrays.copyOf(bytePrefix, Math.min(bytePrefix.length, size));
	}

	@Override
	public int getFirstByte() {
		return bytePrefix.length > 0 ? bytePrefix[0] : -1;
	}

	@Override
	public int getPrefixLength() {
		int known = 0;
		// Unknown bytes (-1) do not count, so {0x21, -1, -1} gives 1.
		for(int b : bytePrefix)
			if(b >= 0)
				known++;
		return known;
	}

	@Override
	public boolean startsWith(int[] memory, int address) {
		if(address < 0 || address >= memory.length)
			return false;
		for(int i = 0; i < bytePrefix.length; i++) {
			// Unknown bytes match anything. A known byte past the end of memory is a mismatch.
			if(bytePrefix[i] >= 0 && (address + i >= memory.length || memory[address + i] != bytePrefix[i]))
				return false;
		}
		return true;
	}

	@Override
	public boolean matchesPrefix(Z80SourceLine other) {
		return other instanceof AbstractZ80SourceLine && Arrays.equals(bytePrefix, ((AbstractZ80SourceLine)other).bytePrefix);
	}

	@Override
	public String toString() {
		return source.toString();
	}
}
