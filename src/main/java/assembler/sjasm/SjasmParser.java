package assembler.sjasm;

import assembler.AbstractZ80ParseResult;
import assembler.Z80Assembler;
import assembler.Z80Instruction;
import assembler.Z80SourceLine;
import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.ParseException;
import assembler.parsers.UnknownIdentifierException;

import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.SjasmMsxDialect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import util.string.StringUtilities;

/**
 * Parses generated listing files with Sjasm specific syntax to extract the assembled instructions. The source lines
 * are accompanied by a listing of the assembled machine code bytes as hex digits, as well as the memory addresses.
 * Each line begins with the line number, include nesting depth, memory page and address.
 */
public final class SjasmParser
{
	/** Default maximum number of known data bytes recorded per line. */
	private static final int DEFAULT_MAX_DATA_BYTES = 4;

	/** Operators that join adjacent pieces into a single operand. */
	private static final String OPERATORS = "|&^<>+-!=#~*/";
	/**
	 * Operator set extended with characters that may appear inside identifiers, labels or local
	 * names; these never split a piece by themselves.
	 */
	private static final String OPERATORS_AND_IDENTIFIER_SYMBOLS = "|&^<>+-!=#~*/:?%.@";

	/** Common value signaling a failed expression evaluation. */
	private static final int EVALUATION_FAILED = Integer.MIN_VALUE >> 1;


	/**
	 * Only static entry points are offered, so no instance is ever needed.
	 */
	private SjasmParser()
	{
		// do not call
	}

	/**
	 * Parses the given Sjasm listing file to return a list of source line information in it.
	 * @param file the listing file to parse
	 * @param assembler  an assembler instance to use for parsing instructions
	 * @param expressionEvaluator  an expression evaluator to resolve the operands of directives in the listing file
	 * @throws IOException if an I/O problem occurs
	 */
	public static ParseResult readLines(File file, Z80Assembler assembler, ExpressionEvaluator expressionEvaluator)
		throws IOException
	{
		// The listing file itself also anchors relative include paths, through its parent folder.
		return readLines(file, new ParsingState(file, assembler, expressionEvaluator, DEFAULT_MAX_DATA_BYTES));
	}

	/**
	 * Parses the given Sjasm listing text to return a list of source line information in it.
	 * @param text listing file content to parse
	 * @param maxDataBytes maximum number of known data bytes to record per line
	 * @param assembler instance used to parse assembly instructions included in the listing
	 * @param expressionEvaluator used for evaluating the operands of directives
	 * @throws IOException if an I/O problem occurs
	 */
	public static ParseResult readLines(String text, int maxDataBytes, Z80Assembler assembler,
		ExpressionEvaluator expressionEvaluator)
		throws IOException
	{
		// Without a file, include and root file paths resolve against the current working
		// directory.
		return readLines(new StringReader(text), null, maxDataBytes, assembler, expressionEvaluator);
	}

	/**
	 * Parses the given Sjasm listing content and returns a list of source line information in it.
	 * @param text content of a listing text file to parse
	 * @param file (optional) file matching listing text to resolve relative paths
	 * @param maxDataBytes maximum number of known data bytes to record per line
	 * @param assembler used to parse assembly instructions
	 * @param expressionEvaluator used for evaluating the operands of directives
	 * @throws IOException if the text cannot be read from the provided sources
	 */
	public static ParseResult readLines(Reader text, File file, int maxDataBytes, Z80Assembler assembler,
		ExpressionEvaluator expressionEvaluator)
		throws IOException
	{
		return readLines(text, new ParsingState(file, assembler, expressionEvaluator, maxDataBytes));
	}

	private static ParseResult readLines(File file, ParsingState state)
	throws IOException
	{
		return readLines(new FileInputStream(file), state);
	}

	private static ParseResult readLines(InputStream stream, ParsingState state)
	throws IOException
	{
		return readLines(new InputStreamReader(stream), state);
	}

	/**
	 * Lines are read one by one and the reader is closed only after a successful pass; an
	 * exception while reading leaves the source open.
	 */
	private static ParseResult readLines(Reader source, ParsingState state)
	throws IOException
	{
		BufferedReader reader = (source instanceof BufferedReader) ? (BufferedReader) source :
			new BufferedReader(source);

		for (String line = reader.readLine(); line != null; line = reader.readLine())
			readLine(state, line, 0);

		source.close();

		return new ParseResult(state);
	}

	/**
	 * Reads the given line of text and saves any detected assembler instruction into the lines of the given state.
	 * @param line text source line from an assembled file
	 * @param repeatIndex tells whether the associated source is a generated line in the output of a repeat instruction
	 * and if so, which repetition it was; set this to zero (0) for regular lines
	 */
	private static void readLine(ParsingState state, CharSequence line, int repeatIndex)
	{
		List<Z80SourceLine> lines = state.lines;
		SjasmPageMap pageMap = state.pageMap;
		Z80Assembler assembler = state.assembler;
		ExpressionEvaluator expressionEvaluator = state.expressionEvaluator;

		try
		{
			//parse line
			if (line.length() < 40 || line.charAt(13) != ':' || line.charAt(39) > ' ')
			{
				//line is not a listed source line; the first single word line names the root file
				if (state.rootFile == null && line.length() > 0 && StringUtilities.indexOf(line, ' ') < 0)
					state.setRootFile(line);

				return;
			}

			//proceed: parse page, address, and instruction, data or comment
			int pageHexData = (parseHexDigit(line.charAt(11)) << 4) | parseHexDigit(line.charAt(12));
			// Columns 14 to 17 hold the four hex digits of the 16-bit address, e.g. "4010" gives
			// 0x4010; page columns 11 and 12 give one byte, e.g. "03" gives 3.
			int currentRamAddress = (parseHexDigit(line.charAt(14)) << 12) | (parseHexDigit(line.charAt(15)) << 8) | (parseHexDigit(line.charAt(16)) << 4) | parseHexDigit(line.charAt(17));

			//lines marked with '~' or '<' are kept as comments
			if (StringUtilities.indexOf("~<", line.charAt(38)) >= 0)
			{
				lines.add(new SjasmSourceLine(StringUtilities.concat("; ", StringUtilities.subSequence(line, 40))));
				return;
			}

			//line represents an instruction
			CharSequence lineNumberChars = StringUtilities.trim(line.subSequence(0, 8));
			// Listing line numbers are 1-based, so "  12" becomes 11; a blank number field gives
			// -1.
			int lineNumber = (lineNumberChars.length() > 0) ? Integer.parseInt(lineNumberChars.toString()) - 1 : -1; //make it 0-based

			// Must run before any include on this line is pushed, so the line itself is credited
			// to the file that contains it.
			File sourceFile = state.setIncludeDepth(parseIncludeDepth(line));

			//special case: incbin
			if (line.charAt(20) == '(' && line.charAt(25) == ')' && StringUtilities.indexOf(line, "incbin") >= 0)
			{
				//read amount of bytes that were included from the external file
				int byteCount = (parseHexDigit(line.charAt(21)) << 12) | (parseHexDigit(line.charAt(22)) << 8) | (parseHexDigit(line.charAt(23)) << 4) | parseHexDigit(line.charAt(24));
				// Only the byte count is known for binary includes, so no byte prefix is recorded.
				lines.add(new SjasmSourceLine(pageMap.resolveAddress(pageHexData, currentRamAddress), byteCount, lineNumber, sourceFile, StringUtilities.subSequence(line, 40), null));
				return;
			}

			//generate multiple lines if a repeat instruction was used
			if (repeatIndex <= 0 && line.length() > 40 && line.charAt(40) == '[')
			{
				// The repeat header is kept as a comment, then the same line is parsed once per
				// repetition with a 1-based index.
				lines.add(new SjasmSourceLine(StringUtilities.concat("; ", StringUtilities.subSequence(line, 40))));

				//repeat it as many times as indicated
				int totalRepeatCount = parseRepeat(line);
				for (int i = totalRepeatCount; i > 0; i--)
					readLine(state, line, totalRepeatCount - i + 1);

				return;
			}

			//get listed machine code bytes; not for repeated lines
			int[] bytePrefix = (repeatIndex <= 0) ? parseBytePrefix(line) : null;

			//skip the leading columns, or the repeat marker for repeated lines
			line = StringUtilities.subSequence(line, (repeatIndex > 0) ? (StringUtilities.indexOf(line, ']') + 1) : 40);

			//cut off any comment, looking for it after the last quotation mark if needed
			CharSequence seq = line;
			// The mask turns a missing quote (-1) into a huge positive value, so a semicolon is
			// only searched past the last quote when a quote comes before it; e.g. db "a;b" ; c
			// skips the semicolon inside the string.
			int commentIndex = ((StringUtilities.indexOf(seq, '"') & Integer.MAX_VALUE) < StringUtilities.indexOf(seq, ';')) ? StringUtilities.indexOf(seq, ';', StringUtilities.lastIndexOf(seq, '"') + 1): StringUtilities.indexOf(seq, ';');
			CharSequence seqBytes = StringUtilities.trim((commentIndex >= 0) ? StringUtilities.subSequence(seq, 0, commentIndex) : seq);

			if (StringUtilities.isEmpty(seqBytes)) //line is a comment or it has no instruction
			{
				lines.add(new SjasmSourceLine(line)); //keep it as a comment
				return;
			}

			//check for directives that affect the following lines
			if (bytePrefix == null || bytePrefix.length == 0)
			{
				// Page and include directives only matter on lines that emitted no bytes.
				if (StringUtilities.startsWith(seqBytes, "defpage"))
				{
					//parse the parameters
					CharSequence[] pageSettings = splitOperands(StringUtilities.subSequence(seqBytes, "defpage".length()));
					try
					{
						int pageSid = (pageSettings.length > 1) ? expressionEvaluator.evaluate(pageSettings[1]) : -1;
						int pageOffset = (pageSettings.length > 2) ? expressionEvaluator.evaluate(pageSettings[2]) : -1;
						// The first operand may be a range "a..b"; a single page id leaves both
						// bounds at -1 and adds one page.
						int commaIndex = StringUtilities.indexOf(pageSettings[0], "..");
						int firstPageId = (commaIndex >= 0) ? expressionEvaluator.evaluate(StringUtilities.subSequence(pageSettings[0], 0, commaIndex)) : -1;
						int lastPageId = (commaIndex >= 0) ? expressionEvaluator.evaluate(StringUtilities.subSequence(pageSettings[0], commaIndex + "..".length())) : -1;

						if (lastPageId > firstPageId)
							pageMap.addPages(lastPageId - firstPageId + 1, pageSid, pageOffset);
						else
							pageMap.addPage(pageSid, pageOffset);
					}
					catch (UnknownIdentifierException ex)
					{
						//log error
						ex.printStackTrace();
					}
					// Kept even when an operand could not be evaluated, so the text is never lost.
					lines.add(new SjasmSourceLine(line)); //save this as preserved comment
					return;
				}

				//track the included file for the following lines
				if (StringUtilities.indexOf(seqBytes, "include") >= 0)
				{
					CharSequence[] params = splitOperands(StringUtilities.subSequence(seqBytes, "include".length()));
					if (params.length > 0)
						state.pushInclude(params[0].subSequence(1, params[0].length() - 1)); //trim parameter of quotation marks
				}
			}

			// Same masking trick: a colon before any quote marks a label, which is cut off, while
			// a colon inside quoted text is kept.
			if ((StringUtilities.indexOf(seqBytes, '"') & Integer.MAX_VALUE) > StringUtilities.indexOf(seqBytes, ':')) //skip label before an unquoted colon
				seqBytes = StringUtilities.trim(StringUtilities.subSequence(seqBytes, StringUtilities.indexOf(seqBytes, ':') + 1));

			//parse data directive
			if (StringUtilities.startsWith(seqBytes, "db") || StringUtilities.startsWith(seqBytes, "dw") || StringUtilities.startsWith(seqBytes, "ds") || StringUtilities.startsWith(seqBytes, ".asc"))
			{
				parseDataDirective(seqBytes, lineNumber, sourceFile, line, pageMap.resolveAddress(pageHexData, currentRamAddress), state);
				return;
			}

			//parse any instruction and add it to the list
			try
			{
				Z80Instruction instruction = assembler.assemble(seqBytes.toString());
				// Repeated lines all list the first address, so repetition n is shifted by (n - 1)
				// instruction sizes; e.g. a 3-byte instruction at 0x8000 in repetition 3 lands at
				// 0x8006.
				lines.add(new SjasmSourceLine(pageMap.resolveAddress(pageHexData, currentRamAddress) + Math.max(0, repeatIndex - 1) * instruction.getSize(), lineNumber, sourceFile, line, instruction, bytePrefix));
				return;
			}
			catch (ParseException ex)
			{
				// Unknown syntax with listed bytes still yields a data line, so the address range
				// stays covered.
				if (bytePrefix != null && bytePrefix.length > 0)
					lines.add(new SjasmSourceLine(pageMap.resolveAddress(pageHexData, currentRamAddress), bytePrefix.length, lineNumber, sourceFile, line, bytePrefix));
				else
					lines.add(new SjasmSourceLine(line)); //save this as preserved comment
				return;
			}
		}
		catch (Exception ex)
		{
			//unexpected error while parsing line
			ex.printStackTrace();
			// Any failure keeps the line as a comment and parsing continues with the next line.
			lines.add(new SjasmSourceLine(line)); //save this as preserved comment, as it won't be parsed at any time
		}
	}

	/** @return value of the given hex digit (e.g. 0 to 15 for [0-9A-F]) */
	private static int parseHexDigit(char digit)
	{
		if (digit >= 'A' && digit <= 'F')
			return digit - 'A' + 10;
		// Only digits and upper case A to F are expected; other characters yield values outside 0
		// to 15.
		return digit - '0';
	}

	/**
	 * Returns the repetition count written between brackets in the given line.
	 */
	private static int parseRepeat(CharSequence line)
	{
		//find start of collection
		int right = StringUtilities.indexOf(line, '[');
		// Digits are read as decimal; e.g. "[12]" gives 12. A missing closing bracket runs past
		// the end of the line.
		int collectedNum = 0;

		//collect digits till the closing bracket
		while (line.charAt(++right) != ']')
			collectedNum = (collectedNum * 10) + (line.charAt(right) - '0');

		//returned the collected number of repetitions
		return collectedNum;
	}

	/** Parses the hexadecimal byte data from the leading section of the given line. */
	private static int[] parseBytePrefix(CharSequence line)
	{
		//find edge of hex data
		int right = 20;
		// Hex bytes sit every 3 columns from column 20, each two digits and a space; the scan
		// stops at the first column that does not start with a hex digit.
		for (char c; (c = line.charAt(right)) >= '0' && c <= '9' || (c >= 'A' && c <= 'F'); right += 3);

		//retrieve the data, walking back from the edge
		int[] prefixBytes = new int[(right - 20) / 3];
		// Fills the array from the last byte back to the first; e.g. with two bytes the edge is
		// 26, and bytes are read at 23 and 20.
		for (; right > 20; prefixBytes[(right - 20) / 3] = (parseHexDigit(line.charAt(right)) << 4) | parseHexDigit(line.charAt(right + 1)))
			right -= 3;

		//return collected data
		return prefixBytes;
	}

	/** Returns the include nesting depth from the encoded line from listing file. */
	private static int parseIncludeDepth(CharSequence line)
	{
		// Column 9 encodes the deeper levels 3 to 5 and takes precedence; column 8 encodes levels
		// 1 and 2.
		switch (line.charAt(9))
		{
			case '.': return 3;
			case ':': return 4;
			case '>': return 5;
			default:
				switch (line.charAt(8))
				{
					case '.': return 1;
					case ':': return 2;
					default: return 0; //not in an include
				}
		}
	}

	/**
	 * Returns an array of assembly operands retrieved from the given string, handling quoted (escaped) text and
	 * parenthesis.
	 * @param line string to break into components
	 */
	private static CharSequence[] splitOperands(CharSequence line)
	{
		List<CharSequence> operands = new ArrayList<>();

		int chIndexLeft = 0; //start of the current piece
		// Set after a comma or a dotted directive, so the next piece is never merged into the
		// previous operand.
		boolean commentOrExpectingAnotherOperand = false; //forces the next piece to start a new operand

		//collect any instruction or data directive operators and parameters, deliminated by space, quotation or comma
		for (int index = 0; index < line.length(); index++)
		{
			//check if the operand ended
			char c;
			if ((c = line.charAt(index)) == ';') //comment
			{
				//retrieve alphanumeric text and stop any further search
				addOperandToList(line, chIndexLeft, index, commentOrExpectingAnotherOperand, operands);
				chIndexLeft = index = line.length();
			}
			else if (c == '\'') //skip literal
			{
				addOperandToList(line, chIndexLeft, index, commentOrExpectingAnotherOperand, operands);

				int chIndexRight = index++; //opening literal mark

				// A character literal is taken only in the exact form 'x'; otherwise the literal
				// is dropped and scanning resumes after it.
				if (++index < line.length() && line.charAt(index) == '\'')
					operands.add(StringUtilities.subSequence(line, chIndexRight, index + 1)); //require closing literal to register as an operand

				chIndexLeft = index + 1; //proceed with whatever follows
				commentOrExpectingAnotherOperand = false;
			}
			else if (c == '"' && (index <= 0 || line.charAt(index - 1) != '\\')) //quotation
			{
				addOperandToList(line, chIndexLeft, index, commentOrExpectingAnotherOperand, operands);

				//skip escaped text
				int chIndexRight = index++;
				while (index < line.length() && (line.charAt(index) != '"' || line.charAt(index - 1) == '\\'))
					index++;

				if (index >= line.length())
					throw new IllegalArgumentException("Missing closing quotation mark in " + line);

				operands.add(StringUtilities.subSequence(line, chIndexRight, index + 1));
				chIndexLeft = index + 1; //proceed with whatever follows
			}
			else if (c == '(') //expression between parenthesis
			{
				addOperandToList(line, chIndexLeft, index, commentOrExpectingAnotherOperand, operands);

				int chIndexRight = index;
				int pCount = 0;
				// Nested parentheses are counted, and quoted text inside is skipped, so ")" inside
				// a string does not close the expression.
				while (index < line.length())
				{
					char p = line.charAt(index);

					if (p == '"') //skip over any quoted text
					{
						index++;
						while (index < line.length() && (line.charAt(index) != '"' || line.charAt(index - 1) == '\\'))
							index++;
					}
					else if (p == '(')
						pCount++;
					else if (p == ')' && --pCount == 0)
						break;

					index++;
				}

				commentOrExpectingAnotherOperand = false;

				//add final block
				addOperandToList(line, chIndexRight, Math.min(line.length(), index + 1), commentOrExpectingAnotherOperand, operands);
				chIndexLeft = index + 1;
			}
			else if (!Character.isJavaIdentifierPart(c) && OPERATORS_AND_IDENTIFIER_SYMBOLS.indexOf(c) < 0 || c == '$' && chIndexLeft != index)
			{
				//try to split piece
				if (addOperandToList(line, chIndexLeft, index, commentOrExpectingAnotherOperand, operands))
					commentOrExpectingAnotherOperand = false; //something found at least

				//set comma as the delimiter
				if (c > ' ')
					commentOrExpectingAnotherOperand = (c == ',');
				// A piece starting with a dot is a directive, so its operands are always kept
				// separate.
				if (line.charAt(chIndexLeft) == '.') //directive defined
					commentOrExpectingAnotherOperand = true;

				//handle the $ operator as a separate operand
				chIndexLeft = (c == '$') ? index : (index + 1);
			}
		}

		//recover final operand, if any
		addOperandToList(line, chIndexLeft, line.length(), commentOrExpectingAnotherOperand, operands);

		return operands.toArray(new CharSequence[operands.size()]);
	}

	private static boolean addOperandToList(CharSequence line, int left, int right, boolean forceNew, List<CharSequence> operands)
	{
		if (right > left) //found operand candidate?
		{
			//collect string
			CharSequence operand = StringUtilities.subSequence(line, left, right);

			//pieces joined by an operator are merged into the previous operand, unless a new operand is forced
			CharSequence previousOperand = operands.isEmpty() ? null : operands.get(operands.size() - 1);
			// A piece is merged into the last operand when it starts with an operator or the last
			// operand ends with one; e.g. "a" then "+1" becomes "a+1".
			if (operands.isEmpty() || forceNew || (OPERATORS.indexOf(line.charAt(left)) < 0 && (previousOperand == null || OPERATORS.indexOf(previousOperand.charAt(previousOperand.length() - 1)) < 0)))
			{
				//register single operand
				operands.add(operand);
			}
			else
			{
				//union split operand
				operands.set(operands.size() - 1, StringUtilities.concat(operands.get(operands.size() - 1), operand));
			}

			return true;
		}

		return false;
	}

	private static void parseDataDirective(CharSequence directive, int lineNumber, File sourceFile, CharSequence line, int addressEncoded, ParsingState state)
	{
		ExpressionEvaluator expressionEvaluator = state.expressionEvaluator;
		List<Z80SourceLine> lines = state.lines;
		int MAX_PREFIX_SIZE = state.maxPrefixLength;

		//get chunks of code
		CharSequence[] operands = splitOperands(directive);

		//get data item size
		if (operands[0].length() > 1 && Character.toUpperCase(operands[0].charAt(0)) == 'D')
		{
			char charCode = Character.toUpperCase(operands[0].charAt(1));
			// Item size is 2 for dw and dsw-style names, 1 for db and ds, and 0 for any other D
			// directive, which makes its size 0.
			int addressSize = (charCode == 'W') ? 2 : (charCode == 'B') ? 1 : (charCode == 'S') ? ((operands[0].length() > 3 && Character.toUpperCase(operands[0].charAt(2)) == 'W') ? 2 : 1) : 0;
			int byteCount = 0;
			int[] bytePrefix = null; //to be recovered if known

			if (charCode == 'S')
			{
				// A failed evaluation gives a negative count, which later yields size 0.
				byteCount = evaluateExpression(expressionEvaluator, operands[1]);
				if (operands.length > 2)
				{
					//get the fill value of the reserved space
					int fixBytes = evaluateExpression(expressionEvaluator, operands[2]);
					if (fixBytes != EVALUATION_FAILED)
					{
						//copy the prefix bytes of the filled data
						bytePrefix = new int[Math.min(MAX_PREFIX_SIZE, byteCount)];
						for (int index = 0; index < bytePrefix.length; index++)
							bytePrefix[index] = (fixBytes >> (8 * (index & (addressSize - 1)))) & 255;
					}
				}
			}
			else if (operands[0].length() <= 3)
			{
				//count the data items, with quoted text counting its characters
				for (int operandIndex = 1; operandIndex < operands.length; operandIndex++)
				{
					// A quoted operand adds one byte per unescaped character; the two quotation
					// marks are not counted.
					if (operands[operandIndex].charAt(0) == '"')
						byteCount += operands[operandIndex].length() - StringUtilities.countEscapedChars(operands[operandIndex]) - 2; //remove bounding quotation marks
					else
						byteCount++;
				}

				//process data items till capacity is reached
				bytePrefix = new int[Math.min(MAX_PREFIX_SIZE, byteCount * addressSize)];
				for (int elementIndex = 0, parsedIndex = 0; parsedIndex < bytePrefix.length; parsedIndex++, elementIndex++)
				{
					try
					{
						// With word items, two byte slots map to each operand, so the operand
						// index is the slot divided by the item size.
						CharSequence element = operands[1 + elementIndex / addressSize];

						if (element.charAt(0) == '"')
						{
							//spread elements from quoted text
							for (int charIndex = 1; charIndex < element.length() - 1 && parsedIndex < bytePrefix.length; charIndex++)
							{
								if (element.charAt(charIndex) == '\\')
								{
									charIndex++;
									switch (element.charAt(charIndex))
									{
										case '"':
										case '\'':
										case '\\': bytePrefix[parsedIndex++] = element.charAt(charIndex); break;
										case '0': bytePrefix[parsedIndex++] = 0; break;
										case 'n': bytePrefix[parsedIndex++] = '\n'; break;
										case 'r': bytePrefix[parsedIndex++] = '\r'; break;
										case 't': bytePrefix[parsedIndex++] = '\t'; break;
										default: break;
									}
								}
								else
									bytePrefix[parsedIndex++] = (element.charAt(charIndex) < 256) ? element.charAt(charIndex) : -1;
							}
							// Undoes the last increment so the outer loop step lands on the next
							// free slot; elementIndex still moves by only one.
							parsedIndex--;
						}
						else
						{
							int fixBytes = evaluateExpression(expressionEvaluator, element);
							// Picks the low then high byte of a word, and marks an unknown value
							// as -1.
							bytePrefix[parsedIndex] = (fixBytes != EVALUATION_FAILED) ? (fixBytes >> (8 * (elementIndex & (addressSize - 1)))) & 255 : -1; //-1 for unknown data
						}
					}
					catch (RuntimeException ex)
					{
						bytePrefix[parsedIndex] = -1; //unknown data
					}
				}
			}
			else if (StringUtilities.startsWithIgnoreCase(operands[0], "RND", 3))
				byteCount = evaluateExpression(expressionEvaluator, operands[1]);
			else if (StringUtilities.startsWithIgnoreCase(operands[0], "SIN", 3) || StringUtilities.startsWithIgnoreCase(operands[0], "COS", 3))
				byteCount = evaluateExpression(expressionEvaluator, operands[2]);

			//prepare return info
			int size = (byteCount < 0) ? 0 : (byteCount * addressSize);

			//register data
			if (size > 0)
				lines.add(new SjasmSourceLine(addressEncoded, size, lineNumber, sourceFile, line, bytePrefix));
			else
				lines.add(new SjasmSourceLine(line));
		}
		else if (StringUtilities.startsWithIgnoreCase(operands[0], ".ASC"))
		{
			// Assumes the second operand is a quoted string and counts its unescaped characters.
			int byteCount = operands[1].length() - StringUtilities.countEscapedChars(operands[1]) - 2; //remove bounding quotation marks
			lines.add(new SjasmSourceLine(addressEncoded, byteCount, lineNumber, sourceFile, line, null));
		}
		else
		{
			lines.add(new SjasmSourceLine(line)); //preserve line as an unprocessable comment
		}
	}

	/** Evaluates the given code, or returns EVALUATION_FAILED when there are unknown symbols in the expression. */
	private static int evaluateExpression(ExpressionEvaluator evaluator, CharSequence expression)
	{
		try
		{
			//parse the value as a number
			return evaluator.evaluate(expression);
		}
		catch (UnknownIdentifierException ex)
		{
			//ignore missing variables
		}

		// Integer.MIN_VALUE shifted right once, a large negative value unlikely to be a real
		// result.
		return EVALUATION_FAILED;
	}


	/**
	 * Container to store results generated when a Sjasm listing file is read with a parser.
	 */
	public static class ParseResult extends AbstractZ80ParseResult
	{
		/** Source lines read from the listing. */
		private final List<Z80SourceLine> lines;
		/** Memory page indexing retrieved from the code generated. */
		private final SjasmPageMap pageMap;


		public ParseResult(ParsingState sourceState)
		{
			// Shares the state's list and page map directly rather than copying them.
			this.lines = sourceState.lines;
			this.pageMap = sourceState.pageMap;
		}


		@Override
		public List<Z80SourceLine> getLines() {
			return lines;
		}

		/** @return memory page map built from the DEFPAGE directives */
		public SjasmPageMap getPageMap() {
			return pageMap;
		}

		@Override
		public AssemblerDialect getDialect() {
			// Listings parsed here always use the Sjasm MSX dialect.
			return SjasmMsxDialect.getInstance();
		}
	}

	/**
	 * Intermediate state while parsing a listing.
	 */
	private static class ParsingState
	{
		//parsing context
		private SjasmPageMap pageMap = new SjasmPageMap();
		private final List<Z80SourceLine> lines = new ArrayList<>();
		//settings
		private final File parentFile;


		private final int maxPrefixLength;
		private final Deque<File> includeStack = new ArrayDeque<>();
		private final Z80Assembler assembler;
		private final ExpressionEvaluator expressionEvaluator;

		//result
		private File rootFile;


		public ParsingState(File rootFile, Z80Assembler assembler, ExpressionEvaluator expressionEvaluator, int maxDataLength)
		{
			//context and settings
			this.parentFile = (rootFile != null) ? rootFile.getParentFile() : null;
			this.assembler = assembler;
			this.expressionEvaluator = expressionEvaluator;
			this.maxPrefixLength = maxDataLength;
		}


		/**
		 * Drops included files nested deeper than the given depth.
		 * @return the included file at the given nesting depth, or the root file when not in an include
		 */
		public File setIncludeDepth(int depth)
		{
			// Deeper entries are dropped when the listing returns to a shallower include level.
			while (includeStack.size() > depth)
				includeStack.pop();

			return (includeStack.isEmpty()) ? rootFile : includeStack.peek();
		}

		/**
		 * Pushes an included file, relative to the folder of the listing, onto the inclusion stack.
		 */
		public void pushInclude(CharSequence filePath)
		{
			// Paths resolve against the listing's folder, not the including file's folder.
			includeStack.push(new File(parentFile, filePath.toString()));
		}

		/** Saves the filename that was first detected as the root of the current listing. */
		public void setRootFile(CharSequence filePath)
		{
			// Set once at most, since only the first single-word line without a root file calls
			// this.
			this.rootFile = new File(parentFile, filePath.toString());
		}
	}
}
