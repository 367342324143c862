package assembler.rgbds;

import assembler.AbstractZ80SourceLine;
import assembler.Z80Instruction;

import java.io.File;

/**
 * A line of RGBDS source. RGBDS sources give no addresses, so the address is always -1.
 */
public class RGBDSSourceLine extends AbstractZ80SourceLine {
	private RGBDSSourceLine(int size, int lineNumber, File file, CharSequence text, Z80Instruction instruction, int[] bytePrefix) {
		// Every constructor goes through here, so every RGBDS line has address -1.
		super(-1, size, lineNumber, file, text, instruction, bytePrefix);
	}

	/**
	 * A text line (comment, label, directive) that emits nothing.
	 */
	public RGBDSSourceLine(CharSequence text) {
		// No file and line number -1: the line cannot be traced back to a place in the source.
		this(0, -1, null, text, null, null);
	}

	/**
	 * A line of the given size with no known bytes; size -1 marks an inactive line.
	 */
	public RGBDSSourceLine(int size, int lineNumber, File file, CharSequence text) {
		this(size, lineNumber, file, text, null, null);
	}

	/**
	 * A line held for later (REPT/FOR body), emitting nothing yet.
	 */
	public RGBDSSourceLine(int lineNumber, File file, CharSequence text) {
		// Size 0, not -1: the line is active but emits nothing until its body is expanded.
		this(0, lineNumber, file, text, null, null);
	}

	/**
	 * An instruction line.
	 */
	public RGBDSSourceLine(int lineNumber, File file, CharSequence text, Z80Instruction instruction) {
		// Size and byte prefix both come from the instruction, so the two agree.
		this(instruction.getSize(), lineNumber, file, text, instruction, getBytePrefixForInstruction(instruction));
	}

	/**
	 * A data line of the given size whose first bytes are known (-1 = unknown).
	 */
	public RGBDSSourceLine(int size, int lineNumber, File file, CharSequence text, int[] bytePrefix) {
		this(size, lineNumber, file, text, null, bytePrefix);
	}

	/**
	 * @return this line repeated count times, as data
	 */
	public RGBDSSourceLine repeatLine(int count) {
		// The size is multiplied by count: a 2-byte line repeated 3 times is 6 bytes. The
		// instruction is dropped, so the result counts as data.
		return new RGBDSSourceLine(getSize() * count, getLineNumber(), getFile(), toString(), null, getRepeatedBytePrefix(count));
	}
}
