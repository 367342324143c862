package assembler.wladx;

import assembler.AbstractZ80SourceLine;
import assembler.Z80Instruction;

import java.io.File;

/**
 * A line of WLA-DX source. WLA-DX sources give no addresses, so the address is always -1.
 */
public class WLASourceLine extends AbstractZ80SourceLine {
	private WLASourceLine(int size, int lineNumber, File file, CharSequence text, Z80Instruction instruction, int[] bytePrefix) {
		// Every constructor goes through here, so every WLA-DX line has address -1.
		super(-1, size, lineNumber, file, text, instruction, bytePrefix);
	}

	/**
	 * A text line (comment, label, directive) that emits nothing.
	 */
	public WLASourceLine(CharSequence text) {
		// No file and line number -1: the line cannot be traced back to a place in the source.
		this(0, -1, null, text, null, null);
	}

	/**
	 * A text line that carries the value of a .BANK or .ORG directive (-1 = unknown) as its
	 * first byte.
	 */
	public WLASourceLine(CharSequence text, int[] pragmaBytes) {
		// Size 0: the directive's value rides in the byte prefix, but no byte is emitted. As
		// getFirstByte does not mask, a value above 0xFF such as 0x150 stays whole.
		this(0, -1, null, text, null, pragmaBytes);
	}

	/**
	 * A line of the given size with no known bytes; size -1 marks an inactive line.
	 */
	public WLASourceLine(int size, int lineNumber, File file, CharSequence text) {
		this(size, lineNumber, file, text, null, null);
	}

	/**
	 * A line held for later (REPT/FOR body), emitting nothing yet.
	 */
	public WLASourceLine(int lineNumber, File file, CharSequence text) {
		// Size 0, not -1: the line is active but emits nothing until its body is expanded.
		this(0, lineNumber, file, text, null, null);
	}

	/**
	 * An instruction line.
	 */
	public WLASourceLine(int lineNumber, File file, CharSequence text, Z80Instruction instruction) {
		// Size and byte prefix both come from the instruction, so the two agree.
		this(instruction.getSize(), lineNumber, file, text, instruction, getBytePrefixForInstruction(instruction));
	}

	/**
	 * A data line of the given size whose first bytes are known (-1 = unknown).
	 */
	public WLASourceLine(int size, int lineNumber, File file, CharSequence text, int[] bytePrefix) {
		this(size, lineNumber, file, text, null, bytePrefix);
	}

	/**
	 * @return this line repeated count times, as data
	 */
	public WLASourceLine repeatLine(int count) {
		// The size is multiplied by count: a 2-byte line repeated 3 times is 6 bytes. The
		// instruction is dropped, so the result counts as data.
		return new WLASourceLine(getSize() * count, getLineNumber(), getFile(), toString(), null, getRepeatedBytePrefix(count));
	}
}
