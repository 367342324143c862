package assembler;

import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.ParseException;
import assembler.parsers.UnknownIdentifierException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Assembles one Z80 statement (mnemonic and operands) into an instruction. Operand expressions go
 * through the expression evaluator; an unknown identifier still gives the instruction, with its
 * bytes -1.
 */
public class Z80Assembler {
	/** Operands that are register, condition or fixed memory names rather than expressions. */
	private static final List<String> NAMES = Arrays.asList("a", "b", "c", "d", "e", "h", "l", "f", "i", "r",
			"af", "bc", "de", "hl", "sp", "ix", "iy", "ixh", "ixl", "iyh", "iyl", "af'",
			"(bc)", "(de)", "(hl)", "(sp)", "(c)", "(ix)", "(iy)", "(hl+)", "(hl-)",
			"nz", "z", "nc", "po", "pe", "p", "m");
	/**
	 * Mnemonics that are retried with or without the implicit a operand when the written form
	 * finds no encoding.
	 */
	private static final List<String> ALU = Arrays.asList("add", "adc", "sub", "sbc", "and", "xor", "or", "cp");

	private static Map<String, List<Encoding>> z80Encodings;

	private final ExpressionEvaluator evaluator;

	/** An instruction of the CPU as the sample of its encoding, with its constant operands. */
	static class Encoding {
		final Z80Instruction sample;
		final String[] operands;
		final int[] constants;

		Encoding(Z80Instruction sample, String[] operands, int[] constants) {
			this.sample = sample;
			this.operands = operands;
			this.constants = constants;
		}
	}

	public Z80Assembler(ExpressionEvaluator evaluator) {
		this.evaluator = evaluator;
	}

	/**
	 * @return the encodings of the CPU's instructions by key (mnemonic and operand shapes)
	 */
	protected Map<String, List<Encoding>> getEncodings() {
		synchronized(Z80Assembler.class) {
			if(z80Encodings == null) {
				List<Z80Instruction> samples = new ArrayList<Z80Instruction>();
				for(int op = 0; op < 256; op++) {
					samples.add(Z80Instruction.parse(new int[] {op, 0, 0}, 0));
					samples.add(Z80Instruction.parse(new int[] {0xCB, op}, 0));
					samples.add(Z80Instruction.parse(new int[] {0xED, op, 0, 0}, 0));
				}
				for(int prefix : new int[] {0xDD, 0xFD}) {
					for(int op = 0; op < 256; op++) {
						// DD CB is left to the loop below, which puts the displacement before the
						// opcode.
						if(op != 0xCB)
							samples.add(Z80Instruction.parse(new int[] {prefix, op, 0, 0}, 0));
					}
					// z = 6 first in each row of eight, so the documented (ix+d) forms are found
					// before their undocumented copies.
					for(int i = 0; i < 256; i++)
						samples.add(Z80Instruction.parse(new int[] {prefix, 0xCB, 0, i ^ 6}, 0));
				}
				z80Encodings = index(samples);
			}
			return z80Encodings;
		}
	}

	/**
	 * Indexes the valid samples by key; the first of several for one key is preferred.
	 */
	protected static Map<String, List<Encoding>> index(List<? extends Z80Instruction> samples) {
		Map<String, List<Encoding>> encodings = new HashMap<String, List<Encoding>>();
		for(Z80Instruction sample : samples) {
			if(!sample.isValid())
				continue;
			String template = sample.template;
			int space = template.indexOf(' ');
			String mnemonic = space < 0 ? template : template.substring(0, space);
			String[] operands = space < 0 ? new String[0] : template.substring(space + 1).split(",");
			String[] keys = new String[operands.length];
			int[] constants = new int[operands.length];
			for(int i = 0; i < operands.length; i++) {
				String operand = operands[i];
				constants[i] = Integer.MIN_VALUE;
				// Bare numbers in a template are constant operands, such as bit numbers, im modes
				// and rst vectors like $38. They all share the key #, and matches() tells them
				// apart by value.
				if(operand.matches("[0-9]+")) {
					constants[i] = Integer.parseInt(operand);
					keys[i] = "#";
				} else if(operand.startsWith("$")) {
					constants[i] = Integer.parseInt(operand.substring(1), 16);
					keys[i] = "#";
				} else {
					// E.g. (ixD) gives (ix+#), spS gives sp+# and (W) gives (#). Lower-case names
					// stay as they are.
					keys[i] = operand.replace("D", "+#").replace("S", "+#").replaceAll("[NWE]", "#");
				}
			}
			Encoding encoding = new Encoding(sample, operands, constants);
			String key = key(mnemonic, keys);
			// Several samples may share a key and are kept in sample order, so neg is first ED 44
			// and then its copies.
			add(encodings, key, encoding);
			// jp hl and jp (hl) are both accepted
			if(key.equals("jp (hl)"))
				add(encodings, "jp hl", encoding);
			else if(key.equals("jp hl"))
				add(encodings, "jp (hl)", encoding);
		}
		return encodings;
	}

	private static void add(Map<String, List<Encoding>> encodings, String key, Encoding encoding) {
		List<Encoding> list = encodings.get(key);
		if(list == null)
			encodings.put(key, list = new ArrayList<Encoding>());
		list.add(encoding);
	}

	private static String key(String mnemonic, String[] operands) {
		return operands.length == 0 ? mnemonic : mnemonic + " " + String.join(",", operands);
	}

	/**
	 * Assembles one statement: a mnemonic with its operands, optionally after a label with a colon
	 * and before a comment.
	 *
	 * @throws ParseException for anything that is not an instruction, e.g. a directive
	 */
	public Z80Instruction assemble(String source) throws ParseException {
		// Cuts the comment at the first ; outside quotes, so ld a,';' keeps its operand.
		String statement = source.substring(0, indexOutsideQuotes(source, ';', 0)).trim();
		// A leading label with one or two colons is dropped. Without a colon, the first word is
		// the mnemonic.
		statement = statement.replaceFirst("^[A-Za-z_.@][\\w.@]*::?", "").trim();
		if(statement.isEmpty())
			throw new ParseException("No instruction: " + source);
		int space = statement.indexOf(' ');
		int tab = statement.indexOf('\t');
		if(space < 0 || tab >= 0 && tab < space)
			space = tab;
		String mnemonic = (space < 0 ? statement : statement.substring(0, space)).toLowerCase();
		List<String> operands = new ArrayList<String>();
		if(space >= 0) {
			String rest = statement.substring(space + 1);
			// start may equal the length, so a trailing comma gives a last empty operand: "a,"
			// gives a and an empty string.
			for(int start = 0, end; start <= rest.length(); start = end + 1) {
				end = indexOutsideQuotes(rest, ',', start);
				operands.add(rest.substring(start, end).trim());
			}
		}
		// ldi/ldd a,(hl) and (hl),a are ld with (hl+)/(hl-); ldh (c) is ld (c).
		if((mnemonic.equals("ldi") || mnemonic.equals("ldd") || mnemonic.equals("ldh")) && operands.size() == 2) {
			for(int i = 0; i < 2; i++) {
				String operand = operands.get(i).replaceAll("\\s", "").toLowerCase();
				// E.g. ldi a,(hl) becomes ld a,(hl+) and ldh ($ff00+c),a becomes ld (c),a. ldh
				// with (N) stays ldh.
				if(mnemonic.equals("ldh") ? operand.equals("(c)") || operand.equals("($ff00+c)") : operand.equals("(hl)")) {
					operands.set(i, mnemonic.equals("ldh") ? "(c)" : mnemonic.equals("ldi") ? "(hl+)" : "(hl-)");
					mnemonic = "ld";
				}
			}
		}
		Z80Instruction instruction = assemble(mnemonic, operands);
		// add a,b and add b, sub b and sub a,b, etc.
		if(instruction == null && ALU.contains(mnemonic)) {
			// sub a,b is retried as sub b, and add b as add a,b.
			if(operands.size() == 2 && operands.get(0).trim().equalsIgnoreCase("a"))
				instruction = assemble(mnemonic, operands.subList(1, 2));
			else if(operands.size() == 1)
				instruction = assemble(mnemonic, Arrays.asList("a", operands.get(0)));
		}
		if(instruction == null)
			throw new ParseException("Unknown instruction: " + source.trim());
		return instruction;
	}

	private Z80Instruction assemble(String mnemonic, List<String> operands) {
		// Each operand can have up to two shapes, e.g. (ix) is jp (ix) or (ix+0).
		List<String[][]> shapes = new ArrayList<String[][]>();
		int combinations = 1;
		for(String operand : operands) {
			String[][] shape = shapes(operand);
			shapes.add(shape);
			combinations *= shape.length;
		}
		Map<String, List<Encoding>> encodings = getEncodings();
		for(int c = 0; c < combinations; c++) {
			String[] keys = new String[operands.size()];
			String[] expressions = new String[operands.size()];
			// c is read digit by digit in mixed radix, one digit per operand, so each combination
			// of shapes is tried once, first shapes first.
			for(int i = 0, k = c; i < keys.length; i++) {
				String[][] shape = shapes.get(i);
				keys[i] = shape[k % shape.length][0];
				expressions[i] = shape[k % shape.length][1];
				k /= shape.length;
			}
			List<Encoding> list = encodings.get(key(mnemonic, keys));
			if(list == null)
				continue;
			for(Encoding encoding : list) {
				if(matches(encoding, expressions))
					return encode(encoding, expressions);
			}
		}
		return null;
	}

	/**
	 * @return the shapes of an operand as {key, expression}: a name stands for itself, (ix+e) is
	 *         (ix+#), sp+e is sp+#, (e) is (#) and any other e is #
	 */
	private static String[][] shapes(String operand) {
		// The name drops blanks and case only for comparison. The expressions keep the written
		// text.
		String name = operand.replaceAll("\\s", "").toLowerCase();
		if(name.equals("(hli)") || name.equals("(hld)"))
			name = name.equals("(hli)") ? "(hl+)" : "(hl-)";
		else if(name.equals("($ff00+c)"))
			name = "(c)";
		if(NAMES.contains(name)) {
			if(name.equals("(ix)") || name.equals("(iy)"))
				return new String[][] {{name, null}, {name.substring(0, 3) + "+#)", "0"}};
			return new String[][] {{name, null}};
		}
		boolean enclosed = isEnclosed(operand);
		String inner = enclosed ? operand.substring(operand.indexOf('(') + 1, operand.lastIndexOf(')')).trim() : null;
		if(enclosed && (name.startsWith("(ix+") || name.startsWith("(ix-") || name.startsWith("(iy+") || name.startsWith("(iy-")))
			return new String[][] {{name.substring(0, 3) + "+#)", unsigned(inner.substring(2))}};
		if(name.startsWith("sp+") || name.startsWith("sp-"))
			return new String[][] {{"sp+#", unsigned(operand.trim().substring(2))}};
		if(enclosed)
			return new String[][] {{"(#)", inner}};
		return new String[][] {{"#", operand}};
	}

	/** Drops the '+' before a displacement: "+5" gives "5", "+-4" gives "-4". */
	private static String unsigned(String displacement) {
		displacement = displacement.trim();
		return displacement.startsWith("+") ? displacement.substring(1).trim() : displacement;
	}

	/** @return whether the operand is one expression in parentheses, e.g. (1+2) but not (1)+(2) */
	private static boolean isEnclosed(String operand) {
		String s = operand.trim();
		if(!s.startsWith("(") || !s.endsWith(")"))
			return false;
		int depth = 0;
		// Depth returns to 0 before the last character when the outer parentheses close early, as
		// in (1)+(2).
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(c == '(')
				depth++;
			else if(c == ')' && --depth == 0 && i < s.length() - 1)
				return false;
		}
		return true;
	}

	/**
	 * @return whether the constant operands (bit numbers, im modes, rst vectors) have the values
	 *         of the encoding; an unknown value matches the first encoding
	 */
	private boolean matches(Encoding encoding, String[] expressions) {
		for(int i = 0; i < expressions.length; i++) {
			if(encoding.constants[i] == Integer.MIN_VALUE)
				continue;
			try {
				if(evaluator.evaluate(expressions[i]) != encoding.constants[i])
					return false;
			} catch(UnknownIdentifierException e) {
				// A constant that cannot be evaluated yet accepts the encoding that is tried
				// first.
				return true;
			}
		}
		return true;
	}

	private Z80Instruction encode(Encoding encoding, String[] expressions) {
		Z80Instruction sample = encoding.sample;
		int[] bytes = sample.getBytes();
		String template = sample.template;
		int operandBytes = 0;
		// W counts two bytes and N, E, S and D one each, so ld (ixD),N gives 2.
		for(int i = 0; i < template.length(); i++)
			operandBytes += template.charAt(i) == 'W' ? 2 : "NESD".indexOf(template.charAt(i)) >= 0 ? 1 : 0;
		boolean indexedCB = sample.getPrefix() != 0 && sample.getOpCode() >= 0x100;
		// DD CB d op has the displacement at index 2, before the opcode. Otherwise the operands
		// fill the tail, e.g. ld bc,W starts at 1.
		int pos = indexedCB ? 2 : bytes.length - operandBytes;
		int displacement = 0;
		int arg = 0;
		for(int i = 0; i < expressions.length; i++) {
			String operand = encoding.operands[i];
			// Template names are lower case, so upper-case letters in an operand are placeholders.
			char placeholder = operand.replaceAll("[^NWESD]", "").isEmpty() ? 0 : operand.replaceAll("[^NWESD]", "").charAt(0);
			if(placeholder == 0)
				continue;
			int value;
			boolean known = true;
			try {
				value = evaluator.evaluate(expressions[i]);
			} catch(UnknownIdentifierException e) {
				value = -1;
				known = false;
			}
			// Unknown values leave -1 bytes. Words go low byte first, so 0x1234 is stored as 34
			// 12.
			bytes[pos++] = known ? value & 0xFF : -1;
			if(placeholder == 'W')
				bytes[pos++] = known ? (value >> 8) & 0xFF : -1;
			switch(placeholder) {
			case 'D':
				// The displacement is signed, so 200 gives -56. An unknown value gives 0.
				displacement = known ? (byte)value : 0;
				break;
			case 'N':
				arg = known ? value & 0xFF : -1;
				break;
			case 'W':
				arg = known ? value & 0xFFFF : -1;
				break;
			case 'S':
				arg = known ? (byte)value : -1;
				break;
			default:
				// relative jumps keep the value as given: the assembler does not know the address
				arg = value;
			}
		}
		// Goes through the sample, so a Game Boy sample gives an LR35902Instruction.
		return sample.assembled(bytes, displacement, arg);
	}

	/**
	 * @return the index of c in s from start on, outside of quoted text, or s.length()
	 */
	private static int indexOutsideQuotes(String s, char c, int start) {
		char quote = 0;
		for(int i = start; i < s.length(); i++) {
			char ch = s.charAt(i);
			if(quote != 0) {
				if(ch == quote)
					quote = 0;
			} else if(ch == c) {
				return i;
			} else if((ch == '\'' || ch == '"') && (i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1)))) {
				// the quote of af' follows a letter and opens no text
				quote = ch;
			}
		}
		return s.length();
	}
}
