/*
 * Provides a modal editor in which the user types assembly that is assembled and written into
 * memory at a fixed start address. The current disassembler dialect picks both the source parser
 * and the CPU variant. Expressions are evaluated through the debugger against debug symbols, port
 * names, labels found in the typed code and debugger labels. OK runs two passes: the first records
 * the address of each label line, and the second assembles with those addresses. If there are no
 * errors, it writes each line's bytes, re-assembling relative jumps so their displacement is
 * measured from the following instruction.
 */
package platform.debugger;

import assembler.LR35902Assembler;
import assembler.Z80Assembler;
import assembler.Z80Instruction;
import assembler.Z80ParseResult;
import assembler.Z80SourceLine;
import assembler.parsers.UnknownIdentifierException;
import assembler.rgbds.RGBDSParser;
import assembler.wladx.WLAParser;

import disassembler.Symbols;
import disassembler.Z80Disassembler;
import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.RgbdsDialect;
import disassembler.dialects.WlaGbDialect;

import expressions.ParseException;
import expressions.UnknownVariableException;
import expressions.VariableProvider;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import platform.Emulicious;

public class AssemblerWindow extends JDialog {
	private static final int MAX_BYTE_PREFIX = 16;
	private AssemblerWindow(final Debugger debugger, char key, final int address, final Map<String, List<Symbols.Symbol>> symbols, final Map<String, Integer> portAddresses) {
		super(debugger, Emulicious.TITLE + " - Assembler", true);
		setIconImages(debugger.getIconImages());
		
		JLabel info = new JLabel("<html>This assembler currently is a prototype and will be improved in the future.<br>Please report any issues you might enocunter.</html>");
		info.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		add(info, "North");
		
		@SuppressWarnings("serial")
		final JTextPane code = new JTextPane();
		// Placeholder tabs and blank lines give pack a reasonable preferred size; the text is
		// replaced by the typed key after packing.
		code.setText("\t\t\t\t\t\n\n\n\n\n\n\n\n\n\n");
		add(new JScrollPane(code), "Center");
		
		@SuppressWarnings("serial")
		JPanel bottom = new JPanel();
		final JButton ok;
		ok = new JButton("OK");
		final Map<String, Integer> parsedLabels = new HashMap<String, Integer>();
		final VariableProvider variables = new VariableProvider() {
			@Override
			public int readValue(int address) {
				throw new UnsupportedOperationException("Cannot read variables");
			}
			
			@Override
			public int readLocation(String name, int offset) throws UnknownVariableException {
				throw new UnsupportedOperationException("Cannot read locations");
			}
			
			// Combines a bank number with the address's offset inside a 16 KiB bank, e.g. bank 2
			// and 0x4123 give 0x8000 | 0x0123 = 0x8123.
			@Override
			public int mapBank(int address, int bank) {
				return (bank * 0x4000) | (address & 0x3FFF);
			}
			
			@Override
			public boolean isConstant(String symbol) throws UnknownVariableException {
				if(!symbol.isEmpty() && symbol.charAt(0) == ':')
					symbol = symbol.substring(1);
				// A name counts as constant only if it is a debug symbol or a port name; any other
				// name is reported as unknown instead of returning false.
				if(symbols.containsKey(symbol) || portAddresses.containsKey(symbol))
					return true;
				throw new UnknownVariableException(symbol);
			}
			
			@Override
			public boolean isConstantRead(int address) {
				return true;
			}
			
			@Override
			public int getValue(String symbol) throws UnknownVariableException {
				// A leading ':' asks for the bank instead of the address
				boolean bank = !symbol.isEmpty() && symbol.charAt(0) == ':';
				if(bank)
					symbol = symbol.substring(1);
				// Lookup order is debug symbols (first entry only), then port addresses, then
				// labels from the typed code, then debugger labels; the first match wins.
				List<Symbols.Symbol> symbolList = symbols.get(symbol);
				if(symbolList == null) {
					Integer portAddress = portAddresses.get(symbol);
					if(portAddress != null)
						return portAddress;
					Integer parsedLabel = parsedLabels.get(symbol);
					if(parsedLabel != null) {
						// Addresses at or above 0x4000 are folded into the 0x4000-0x7FFF window,
						// e.g. 0x8123 becomes 0x4123.
						if(parsedLabel >= 0x4000)
							return 0x4000 | (parsedLabel & 0x3FFF);
						return parsedLabel;
					}
					int labelAddress = debugger.getLabelAddress(symbol);
					if(labelAddress >= 0) {
						// The bank is the 16 KiB block number, e.g. 0x8123 / 0x4000 = 2.
						if(bank)
							return labelAddress / 0x4000;
						if(labelAddress >= 0x4000)
							return 0x4000 | (labelAddress & 0x3FFF);
						return labelAddress;
					}
					throw new UnknownVariableException(symbol);
				}
				Symbols.Symbol s = symbolList.get(0);
				if(bank)
					return s.getBank();
				
				return s.getAddress();
			}
		};
		// One-shot offset: when set, the next evaluated expression has it subtracted and it is
		// reset to the MIN_VALUE sentinel, so only that one evaluation is affected.
		final int[] valueOffset = {Integer.MIN_VALUE};
		// Single-element arrays let the anonymous classes below change these values between
		// passes.
		final boolean[] allowUnknownIdentifiers = {true};
		final assembler.parsers.ExpressionEvaluator exprEval = new assembler.parsers.ExpressionEvaluator() {
			@Override
			public int evaluate(CharSequence expression) throws UnknownIdentifierException {
				try {
					int value = debugger.parseExpression(expression.toString()).getValue(variables);
					if(valueOffset[0] != Integer.MIN_VALUE) {
						value -= valueOffset[0];
						valueOffset[0] = Integer.MIN_VALUE;
					}
					return value;
				} catch(UnknownVariableException ex) {
					// During the label pass, unknown names raise UnknownIdentifierException; in
					// the final pass they become a RuntimeException.
					if(allowUnknownIdentifiers[0])
						throw new UnknownIdentifierException(ex.getMessage());
					throw new RuntimeException(ex);
				} catch(ParseException ex) {
					throw new RuntimeException(ex);
				}
			}
		};
		final AssemblerDialect dialect = Z80Disassembler.getDialect();
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					Z80Assembler assembler;
					// RGBDS and WLA-GB dialects use the LR35902 assembler. Both variants accept
					// square brackets by turning them into parentheses, and the Z80 variant also
					// rewrites "$-" to "-".
					assembler = dialect instanceof RgbdsDialect || dialect instanceof WlaGbDialect ? new LR35902Assembler(exprEval) {
						@Override
						public Z80Instruction assemble(String src) throws assembler.parsers.ParseException {
							return super.assemble(src.replace('[', '(').replace(']', ')'));
						}
					} : new Z80Assembler(exprEval) {
						@Override
						public Z80Instruction assemble(String src) throws assembler.parsers.ParseException {
							return super.assemble(src.replace('[', '(').replace(']', ')').replace("$-", "-"));
						}
					};
					// First pass collects label addresses, second pass assembles with them
					allowUnknownIdentifiers[0] = true;
					// Both passes parse the same editor text with the same assembler and
					// evaluator; only the unknown-identifier flag differs.
					Z80ParseResult result = dialect instanceof RgbdsDialect ? RGBDSParser.readLines(code.getText(), MAX_BYTE_PREFIX, assembler, exprEval) : WLAParser.readLines(code.getText(), MAX_BYTE_PREFIX, assembler, exprEval);
					// Lines with a size advance the address. Lines without one are checked for a
					// label, which gets the address of the next emitted byte.
					int lineAddress = address;
					for(Z80SourceLine line : result.getLines()) {
						if(line.getSize() > 0) {
							lineAddress += line.getSize();
							continue;
						}
						CharSequence label = dialect instanceof RgbdsDialect ? RGBDSParser.parseLabel(line.toString(), true) : WLAParser.parseLabel(line.toString());
						if(label != null && label.length() > 0) {
							parsedLabels.put(label.toString(), lineAddress);
						}
					}
					allowUnknownIdentifiers[0] = false;
					result = dialect instanceof RgbdsDialect ? RGBDSParser.readLines(code.getText(), MAX_BYTE_PREFIX, assembler, exprEval) : WLAParser.readLines(code.getText(), MAX_BYTE_PREFIX, assembler, exprEval);
					// Any error aborts before memory is touched and lists every message; the
					// window stays open.
					if(!result.getExceptions().isEmpty()) {
						StringBuilder msg = new StringBuilder();
						msg.append("Assembling failed because of the following Errors:");
						for(Exception ex : result.getExceptions())
							msg.append('\n').append(ex.getMessage());
						JOptionPane.showMessageDialog(AssemblerWindow.this, msg.toString(), "Assembling failed", JOptionPane.ERROR_MESSAGE);
						return;
					}
					lineAddress = address;
					for(Z80SourceLine line : result.getLines()) {
						if(line.getInstruction() != null && line.getInstruction().isRelative()) {
							try {
								// The displacement is relative to the address after the
								// instruction. For example, a 2-byte jump at 0xC000 targeting
								// 0xC010 gets 0xC010 - 0xC002 = 0x0E. The result is masked to one
								// byte, so -4 becomes 0xFC.
								valueOffset[0] = lineAddress + line.getSize();
								int[] asm = line.getBytes();
								asm[1] = assembler.assemble(line.toString()).getArg() & 0xFF;
								debugger.setMemoryBytes(lineAddress, asm);
							} catch(assembler.parsers.ParseException ex) {
								ex.printStackTrace();
							}
							// Cleared even after a failed reassembly so that later expressions are
							// not shifted.
							valueOffset[0] = Integer.MIN_VALUE;
						} else {
							debugger.setMemoryBytes(lineAddress, line.getBytes());
						}
						// Inactive lines have size -1 and emit nothing.
						if(line.getSize() > 0)
							lineAddress += line.getSize();
					}
				} catch(IOException ex) {
					ex.printStackTrace();
				}
				// Reached after a successful write or an IOException, but not after assembly
				// errors, which return early.
				AssemblerWindow.this.dispose();
			}
		});
		final JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AssemblerWindow.this.dispose();
			}
		});
		code.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// The menu shortcut key (Ctrl or Cmd) plus Enter assembles; plain Enter still
				// inserts a newline in the editor.
				if(e.getKeyCode() == KeyEvent.VK_ENTER && (e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0)
					ok.doClick();
				if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
					cancel.doClick();
			}
		});
		bottom.add(ok);
		bottom.add(cancel);
		add(bottom, "South");
		
		setLocationRelativeTo(debugger);
		pack();
		// Seeds the editor with the key that opened the window, so typing continues where it
		// began.
		code.setText(Character.toString(key));
		setVisible(true);
	}
	
	public static void open(Debugger debugger, char key, int address, Map<String, List<Symbols.Symbol>> symbols, Map<String, Integer> portAddresses) {
		// Only identifier characters open the window; any other key is ignored here.
		if(!Character.isJavaIdentifierPart(key))
			return;
		new AssemblerWindow(debugger, key, address, symbols, portAddresses);
	}
}
