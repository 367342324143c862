package assembler;

import assembler.parsers.ExpressionEvaluator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Assembles one statement for the Game Boy CPU (LR35902). ld ($FFxx),a stays the three-byte
 * form; ldh gives the short one.
 */
public class LR35902Assembler extends Z80Assembler {
	private static Map<String, List<Encoding>> lr35902Encodings;

	public LR35902Assembler(ExpressionEvaluator evaluator) {
		super(evaluator);
	}

	@Override
	protected Map<String, List<Encoding>> getEncodings() {
		// This class has its own lock and table, apart from Z80Assembler's, so the Game Boy table
		// is built once.
		synchronized(LR35902Assembler.class) {
			if(lr35902Encodings == null) {
				List<LR35902Instruction> samples = new ArrayList<LR35902Instruction>();
				for(int op = 0; op < 256; op++) {
					// Two zero bytes after the opcode give any operand something to read.
					samples.add(LR35902Instruction.parse(new int[] {op, 0, 0}, 0));
					samples.add(LR35902Instruction.parse(new int[] {0xCB, op}, 0));
				}
				lr35902Encodings = index(samples);
			}
			return lr35902Encodings;
		}
	}
}
