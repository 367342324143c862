package platform.debugger;

import assembler.Z80Instruction;
import common.HistoryBox;
import common.Properties;
import disassembler.Z80Disassembler;
import expressions.ParseException;
import expressions.UnknownVariableException;
import expressions.VariableProvider;
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;
import platform.Emulicious;

/**
 * Emulator debugger
 * 
 */
public class Debugger extends JDialog implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener {

	private SystemDebugger systemDebugger;
	
	// the source lines currently shown in the disassembler table
	private List<Z80Disassembler.SourceLine> lines = DISASSEMBLING;
	
	private final Properties properties;
	
	static Debugger debugger;
	
	/**
	 * Table model that displays the disassembled code
	 */
	class DisassemblerTableModel extends DefaultTableModel {
		
		@Override
		public int getColumnCount() {
			
			return 2;
		}
		
		@Override
		public int getRowCount() {
			return lines.size();
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Rows outside the list return EMPTY_LINE, so a request for a row past the end of
			// lines gets a blank cell instead of an exception.
			if( rowIndex < 0 || rowIndex >= lines.size() )
				return Z80Disassembler.SourceLine.EMPTY_LINE;
			
			final Z80Disassembler.SourceLine line = lines.get(rowIndex);
			
			if( line == null )
				return Z80Disassembler.SourceLine.EMPTY_LINE;
			
			// A line is shown in only one column; the other column gets EMPTY_LINE. Disassembled
			// lines, and comments that lead to code, go in column 1. Everything else goes in
			// column 0.
			if( columnIndex != getLineColumn(line, rowIndex) )
				return Z80Disassembler.SourceLine.EMPTY_LINE;
			
			return line;
		}
		
		@Override
		public String getColumnName(int columnIndex) {
			
			return " ";
		}
		
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {

			return false;
		}
		
		private int getLineColumn(final Z80Disassembler.SourceLine line, final int rowIndex) {
			
			if( line.getAddress() >= 0 ) // this is a disassembler line, which belongs to the code column
				return 1;
			
			if( isCodeComment(rowIndex) )
				return 1;
			
			return 0;
		}
		
		/**
		 * This looks ahead past null lines and comment lines. The comment belongs to code only if
		 * the first other line has an address. A plain line or the end of the list gives false.
		 * Each skipped line adds one recursion level.
		 */
		private boolean isCodeComment(final int rowIndex) {

			if( rowIndex >= lines.size() )
				return false;
			
			final Z80Disassembler.SourceLine line = lines.get(rowIndex);
			
			if( line == null || isCommentLine(line) )
				return isCodeComment(rowIndex + 1);
			
			if( line.getAddress() >= 0 )
				return true;
			
			return false;
		}
		
		/**
		 * A comment line is one whose first character above a space is ';'. An empty or all-blank
		 * line is not a comment.
		 */
		private boolean isCommentLine(final Z80Disassembler.SourceLine line) {
			
			if( line == null )
				return false;
			
			final String s = line.toString();
			
			for( int i = 0; i < s.length(); i++ ) {
				final char c = s.charAt(i);
				
				if( c == ';' )
					return true;
				
				if( c > ' ' )
					return false;
			}
			
			return false;
		}
	}

	final class Expression {
	
		private final SystemDebugger systemDebugger;
		private final CharSequence expressionString;
		private final expressions.Expression expression;
		
		public Expression(final SystemDebugger systemDebugger, final CharSequence expression) throws ParseException {
			
			this.systemDebugger = systemDebugger;
			this.expressionString = expression;
			this.expression = new expressions.Expression(expression, SystemDebugger.getTokenizer());
		}
		
		public Expression(final SystemDebugger systemDebugger, final CharSequence expressionString, final expressions.Expression expression) {
			
			this.systemDebugger = systemDebugger;
			this.expressionString = expressionString;
			this.expression = expression;
		}
				
		/**
		 * Wraps the expression as memory read
		 * 
		 * @return the new expression
		 */
		public Expression wrapInRead() {
			
			// The text gets the "@(...)" form so it stays in step with the wrapped read
			// expression.
			return new Expression(systemDebugger, "@(" + expressionString + ")", expression.wrapInRead());
		}
		
		/**
		 * Returns the variable names in the expression
		 * 
		 * @return the set of variable names
		 */
		public Set<String> getVariableNames() throws UnknownVariableException {

			final Set<String> result = expression.getVariableNames();
			
			getVariableValues(result);
			
			return result;
		}
		
		/**
		 * Returns all locations read by the expression
		 * 
		 * @param variables variables the provider for variable values
		 * @return the set of all locations read by the expression
		 * @throws UnknownVariableException if a requested variable does not exist
		 */
		public Set<Expression> getReadLocations(final VariableProvider variables) throws UnknownVariableException {
			
			return wrap(expression.getReadLocations(variables));
		}
		
		/**
		 * Calculates the result of the expression
		 * 
		 * @param variables the provider for variable values
		 * @return the calculated value
		 * @throws UnknownVariableException if a requested variable does not exist
		 */
		public int getValue(final VariableProvider variables) throws UnknownVariableException {
			
			return expression.getValue(variables, systemDebugger.getFunctions());
		}
		
		/**
		 * Calculates the result of the expression and returns its truth value
		 * 
		 * @param variables the provider for variable values
		 * @return the truth value
		 * @throws UnknownVariableException if a requested variable does not exist
		 */
		public boolean isTrue(final VariableProvider variables) throws UnknownVariableException {
			
			return expression.isTrue(variables, systemDebugger.getFunctions());
		}
		
		public String getValueString(final VariableProvider variables) {
			
			return expression.getValueString(variables, systemDebugger.getFunctions());
		}
		
		/**
		 * Checks if the expression is constant (i.e., contains only constants and operators)
		 * 
		 * @param variables the provider for variable values
		 * @return {@code true} if the expression is constant; {@code false} otherwise
		 */
		public boolean isConstant(final VariableProvider variables) throws UnknownVariableException {
			
			return expression.isConstant(variables, systemDebugger.getFunctions());
		}
		
		/**
		 * Optimizes the expression (e.g., by replacing constant operations with their results)
		 * 
		 * @param variables variables the provider for variable values
		 * @return the optimized expression
		 * @throws UnknownVariableException if a requested variable does not exist
		 */
		public Expression optimize(final VariableProvider variables) throws UnknownVariableException {
			
			return new Expression(systemDebugger, expressionString, expression.optimize(variables, systemDebugger.getFunctions()));
		}
		
		/**
		 * Returns all locations read by the expression
		 * 
		 * @return the set of all locations read by the expression
		 * @throws UnknownVariableException if a requested variable does not exist
		 */
		public Set<Expression> getReadLocations() throws UnknownVariableException {
			
			return getReadLocations(systemDebugger.getVariables());
		}
		
		/**
		 * Calculates the result of the expression
		 * 
		 * @return the calculated value
		 * @throws UnknownVariableException if a requested variable does not exist
		 */
		public int getValue() throws UnknownVariableException {
			
			return getValue(systemDebugger.getVariables());
		}
		
		/**
		 * Calculates the result of the expression and returns its truth value
		 * 
		 * @return the truth value
		 * @throws UnknownVariableException if a requested variable does not exist
		 */
		public boolean isTrue() throws UnknownVariableException {
			
			return isTrue(systemDebugger.getVariables());
		}
		
		public String getValueString() {
			
			return getValueString(systemDebugger.getVariables());
		}
		
		/**
		 * Checks if the expression is constant (i.e., contains only constants and operators)
		 * 
		 * @return {@code true} if the expression is constant; {@code false} otherwise
		 */
		public boolean isConstant() throws UnknownVariableException {
			
			return isConstant(systemDebugger.getVariables());
		}
		
		/**
		 * Optimizes the expression (e.g., by replacing constant operations with their results)
		 * 
		 * @return the optimized expression
		 * @throws UnknownVariableException if a requested variable does not exist
		 */
		public Expression optimize() throws UnknownVariableException {
			
			return optimize(systemDebugger.getVariables());
		}
		
		private Set<Expression> wrap(final Set<expressions.Expression> expressions) {
			
			// Copied to a local so the anonymous set and iterator refer to this instance's
			// debugger.
			final SystemDebugger systemDebugger = this.systemDebugger;
			
			// This is a read-only view over the underlying set: remove is unsupported and size
			// comes from the wrapped set. Each call to next() creates a new Expression wrapper.
			return new AbstractSet<Expression>() {
				
				@Override
				public Iterator<Expression> iterator() {
					
					final Iterator<expressions.Expression> iterator = expressions.iterator();
					
					return new Iterator<Expression>() {
						
						@Override
						public boolean hasNext() {
							return iterator.hasNext();
						}
						
						@Override
						public Expression next() {

							final expressions.Expression next = iterator.next();
							
							return new Expression(systemDebugger, next.toString(), next);
						}
						
						@Override
						public void remove() {

							throw new UnsupportedOperationException();
						}
					};
				}
				
				@Override
				public int size() {

					return expressions.size();
				}
			};
		}
		
		@Override
		public String toString() {

			return expressionString.toString();
		}
	}
	
	static class FindDialog extends JDialog {
		
		private final HistoryBox find = new HistoryBox("DebuggerFind", 16);

		private final JCheckBox checkBoxCS = new JCheckBox("Case sensitive");
		private final JCheckBox checkBoxWrapSearch = new JCheckBox("Wrap search");
		private final JCheckBox checkBoxWholeWord = new JCheckBox("Whole word");
		private final JCheckBox checkBoxSearchWhileTyping = new JCheckBox("Search while typing");
		private final JCheckBox checkBoxRegularExpression = new JCheckBox("Regular expression");
		
		private FindDialog() {
			// The owner is the static debugger, so it must be assigned before the first open().
			// The dialog is not modal, so the debugger stays usable while it is open.
			super(debugger, "Find", false);

			final HistoryBox find = this.find;
			final JCheckBox checkBoxCS = this.checkBoxCS;
			final JCheckBox checkBoxWrapSearch = this.checkBoxWrapSearch;
			final JCheckBox checkBoxWholeWord = this.checkBoxWholeWord;
			final JCheckBox checkBoxSearchWhileTyping = this.checkBoxSearchWhileTyping;
			final JCheckBox checkBoxRegularExpression = this.checkBoxRegularExpression;
			
			final JPanel maim = new JPanel(new GridLayout(1, 2));
			
			maim.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			maim.add(new JLabel("Find:"));
			maim.add(find);
			
			add(maim, BorderLayout.NORTH);
			
			final JPanel options = new JPanel(new GridLayout(3, 2));

			options.setBorder(BorderFactory.createTitledBorder("Options"));
			options.add(checkBoxCS);
			options.add(checkBoxWrapSearch);
			options.add(checkBoxWholeWord);
			options.add(checkBoxSearchWhileTyping);
			options.add(checkBoxRegularExpression);
			options.add(checkBoxRegularExpression);
			
			add(options, BorderLayout.CENTER);
			
			final JPanel buttons = new JPanel(new GridLayout(2, 2));
			buttons.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			
			final JLabel status = new JLabel();
			final JButton findPrevious = new JButton("Find Previous");

			findPrevious.setAction(new AbstractAction(findPrevious.getText()) {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					final SystemDebugger systemDebugger = debugger.systemDebugger;
					final int startDisassembling = debugger.systemDebugger.findLine(debugger.systemDebugger.getPC() + 2);
					boolean startFound;
					
					// While the system is running, the start line is never treated as found.
					if( debugger.systemDebugger.isActive() )
						startFound = false;
					else
						startFound = systemDebugger.getPC() == debugger.systemDebugger.getAddress(startDisassembling);

					try {
						find.addCurrent();
						find.saveHistory(Emulicious.getProperties());
						
						final boolean wrapSearch = checkBoxWrapSearch.isSelected();
						final SystemDebugger.Search search = systemDebugger.search(find.getText(), checkBoxCS.isSelected(), checkBoxWholeWord.isSelected(), checkBoxRegularExpression.isSelected());
						boolean wrapped = false;
	
						final int searchEnd = debugger.systemDebugger.findLine(debugger.systemDebugger.getPC() + 2); 
						if( !startFound ) {
							if( systemDebugger.getPC() == debugger.systemDebugger.getAddress(searchEnd) )
								wrapped = true;
						}
						
						// The search starts at the current PC. If nothing is found and wrapping is
						// on, it is retried once from -1. Without wrapping the status reads
						// "Finished".
						if( !systemDebugger.searchPrevious(search, SystemDebugger.getFullAddress(systemDebugger.getPC())) ) {
							if( !wrapSearch ) {
								status.setText("Finished");
								return;
							}
							wrapped = true;
							
							if( !systemDebugger.searchPrevious(search, -1) ) {
								status.setText("Not found");
								return;
							}
						}
						
						if( wrapped )
							status.setText("Wrapped");
						else
							status.setText("");
					} catch(final Exception ex) {
						status.setText("Finished");
					}
					
				}
			});
			
			final JButton findNext = new JButton("Find Next");
			
			findNext.setAction(new AbstractAction(findNext.getText()) {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					final SystemDebugger systemDebugger = debugger.systemDebugger;
					final int startDisassembling = debugger.systemDebugger.findLine(debugger.systemDebugger.getPC() + 2);
					boolean startFound;
					
					if( debugger.systemDebugger.isActive() )
						startFound = false;
					else
						startFound = systemDebugger.getPC() == debugger.systemDebugger.getAddress(startDisassembling);

					try {
						find.addCurrent();
						find.saveHistory(Emulicious.getProperties());
						
						final boolean wrapSearch = checkBoxWrapSearch.isSelected();
						final SystemDebugger.Search search = systemDebugger.search(find.getText(), checkBoxCS.isSelected(), checkBoxWholeWord.isSelected(), checkBoxRegularExpression.isSelected());
						boolean wrapped = false;
	
						final int searchEnd = debugger.systemDebugger.findLine(debugger.systemDebugger.getPC() + 2); 
						if( !startFound ) {
							if( systemDebugger.getPC() == debugger.systemDebugger.getAddress(searchEnd) )
								wrapped = true;
						}
						
						if( !systemDebugger.searchNext(search, SystemDebugger.getFullAddress(systemDebugger.getPC())) ) {
							if( !wrapSearch ) {
								status.setText("Finished");
								return;
							}
							wrapped = true;
							
							if( !systemDebugger.searchNext(search, -1) ) {
								status.setText("Not found");
								return;
							}
						}
						
						if( wrapped )
							status.setText("Wrapped");
						else
							status.setText("");
					} catch(final Exception ex) {
						status.setText("Finished");
					}
					
				}
			});
			
			final JButton close = new JButton(new AbstractAction("Close") {

				@Override
				public void actionPerformed(ActionEvent e) {
					
					setVisible(false);
				}
			});
			
			// Escape runs the same action as the Close button.
			getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
			getRootPane().getActionMap().put("Close", close.getAction());
			// Hiding instead of disposing keeps the single instance for reuse by open().
			setDefaultCloseOperation(HIDE_ON_CLOSE);
			
			buttons.add(findPrevious);
			buttons.add(findNext);
			buttons.add(status);
			buttons.add(close);
			
			add(buttons, BorderLayout.SOUTH);
			
			setLocationRelativeTo(debugger);
			pack();
			
			// Enter runs Find Next.
			getRootPane().setDefaultButton(findNext);
			
			loadState(Emulicious.getProperties());
			
			((JTextComponent)find.getEditor().getEditorComponent()).getDocument().addDocumentListener(new DocumentListener() {
				
				// Insertions and removals are routed to changedUpdate, so any edit triggers
				// search-while-typing. This always searches forward, and it adds to the history
				// and saves it on every edit.
				@Override
				public void removeUpdate(DocumentEvent e) {
					changedUpdate(e);
				}
				
				@Override
				public void insertUpdate(DocumentEvent e) {
					changedUpdate(e);
				}
				
				@Override
				public void changedUpdate(DocumentEvent e) {
					if( checkBoxSearchWhileTyping.isSelected() ) {
						final SystemDebugger systemDebugger = debugger.systemDebugger;
						final int startDisassembling = debugger.systemDebugger.findLine(debugger.systemDebugger.getPC() + 2);
						boolean startFound;
						
						if( debugger.systemDebugger.isActive() )
							startFound = false;
						else
							startFound = systemDebugger.getPC() == debugger.systemDebugger.getAddress(startDisassembling);

						try {
							find.addCurrent();
							find.saveHistory(Emulicious.getProperties());
							
							final boolean wrapSearch = checkBoxWrapSearch.isSelected();
							final SystemDebugger.Search search = systemDebugger.search(find.getText(), checkBoxCS.isSelected(), checkBoxWholeWord.isSelected(), checkBoxRegularExpression.isSelected());
							boolean wrapped = false;
		
							final int searchEnd = debugger.systemDebugger.findLine(debugger.systemDebugger.getPC() + 2); 
							if( !startFound ) {
								if( systemDebugger.getPC() == debugger.systemDebugger.getAddress(searchEnd) )
									wrapped = true;
							}
							
							if( !systemDebugger.searchNext(search, SystemDebugger.getFullAddress(systemDebugger.getPC())) ) {
								if( !wrapSearch ) {
									status.setText("Finished");
									return;
								}
								wrapped = true;
								
								if( !systemDebugger.searchNext(search, -1) ) {
									status.setText("Not found");
									return;
								}
							}
							
							if( wrapped )
								status.setText("Wrapped");
							else
								status.setText("");
						} catch(final Exception ex) {
							status.setText("Finished");
						}
						
					}
				}
			});
		}
		
		/**
		 * Loads the dialog configuration
		 * 
		 * @param properties the property collection from which the configuration should be loaded
		 */
		public void loadState(final Properties properties) {
			
			find.loadHistory(Emulicious.getProperties());
			// A missing property parses as false, so every option starts unchecked until it has
			// been saved.
			checkBoxCS.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerFindCaseSensitive")));
			checkBoxWrapSearch.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerFindWrapSearch")));
			checkBoxWholeWord.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerFindWholeWord")));
			checkBoxSearchWhileTyping.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerFindSearchWhileTyping")));
			checkBoxRegularExpression.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerFindRegularExpression")));
		}
		
		/**
		 * Saves the dialog configuration to the given properties collection
		 * 
		 * @param properties the property collection to which the configuration should be saved
		 */
		public void saveState(final Properties properties) {
			
			find.saveHistory(properties);
			properties.setProperty("DebuggerFindCaseSensitive", Boolean.toString(checkBoxCS.isSelected()));
			properties.setProperty("DebuggerFindWrapSearch", Boolean.toString(checkBoxWrapSearch.isSelected()));
			properties.setProperty("DebuggerFindWholeWord", Boolean.toString(checkBoxWholeWord.isSelected()));
			properties.setProperty("DebuggerFindSearchWhileTyping", Boolean.toString(checkBoxSearchWhileTyping.isSelected()));
			properties.setProperty("DebuggerFindRegularExpression", Boolean.toString(checkBoxRegularExpression.isSelected()));
		}
		
		/**
		 * Opens the dialog
		 */
		public static void open() {
			
			// Only one find dialog is ever created. Later calls just focus the text field and show
			// it again.
			if( findDialog == null )
				findDialog = new FindDialog();

			findDialog.find.requestFocus();
			findDialog.setVisible(true);
		}
	}
	
	private static FindDialog findDialog;

	/**
	 * Table model that displays CPU registers
	 */
	class RegisterTableModel extends DefaultTableModel {

		private final int numberOfRegularRegisters;
		private final int[] registerIndices;
		
		public RegisterTableModel() {

			// Every register that is not additional counts as regular, wherever it appears in the
			// name list.
			int count = 0;
			
			// obtain the number of regular registers
			for( int i = 0; i < systemDebugger.getRegisterNames().length; i++ ) {
				
				if( systemDebugger.isAdditionalRegister(i) )
					continue;
				
				count++;
			}
			
			this.numberOfRegularRegisters = count;
			this.registerIndices = new int[numberOfRegularRegisters * 2];

			updateRegisterIndices();
		}
		
		@Override
		public int getColumnCount() {

			return 4;
		}
		
		@Override
		public int getRowCount() {

			return numberOfRegularRegisters;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			
			return true;
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			final int index = getRegisterIndex(rowIndex, columnIndex);
			
			switch( columnIndex ) {
			default:
				// Indices at or above numberOfRegularRegisters refer to additional registers,
				// counted from zero after the regular ones.
				if( index < numberOfRegularRegisters )
					return systemDebugger.getRegisterNames()[index];
				
				return systemDebugger.getAdditionalRegisterName(index - numberOfRegularRegisters);
				
			case 1:
			case 3:
				if( index < numberOfRegularRegisters )
					return getHexStringWord(systemDebugger.getRegisterValue(index) & 65535);
				
				final int regularIndex = index - numberOfRegularRegisters;
				final int size = systemDebugger.getAdditionalRegisterSize(regularIndex);
				
				if( size == 2 )
					return getHexStringWord(systemDebugger.getAdditionalRegisterValue(regularIndex) & 65535);
				
				if( size == 1 )
					return getHexStringByte(systemDebugger.getAdditionalRegisterValue(regularIndex) & 255);
				
				// Size 0 returns the raw value unformatted. Any other size not handled here shows
				// as null.
				if( size == 0 )
					return systemDebugger.getAdditionalRegisterValue(regularIndex);
				
				return null;
			}
		}
		
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			final int index = getRegisterIndex(rowIndex, columnIndex);
			
			switch( columnIndex ) {
			case 0:
			case 2:
				final int regIdx = indexOfRegister(aValue.toString());
				
				if( regIdx >= 0 ) {
					// Choosing a register name swaps slots. The slot that held the chosen register
					// receives this slot's old register, so each register is shown at most once.
					// The layout is then stored and read back from the property.
					final int idx = (columnIndex / 2) * getRowCount() + rowIndex;
					
					for( int i = 0; i < registerIndices.length; i++ )
						if( registerIndices[i] == regIdx ) {
							registerIndices[i] = registerIndices[idx];
							
							break;
						}
					
					registerIndices[idx] = regIdx;
					
					updateRegistersProperty();
					updateRegisterIndices();
				}
				break;
				
			case 1:
			case 3:
				// Values are typed as hex. Input that is not hex makes Integer.parseInt throw
				// NumberFormatException, and no register is changed.
				if( index < numberOfRegularRegisters )
					systemDebugger.setRegValue(index, Integer.parseInt(aValue.toString(), 16));
				else
					systemDebugger.setAdditionalRegValue(index - numberOfRegularRegisters, Integer.parseInt(aValue.toString(), 16));
				break;
			}
		}
		
		public int getRegisterIndex(int rowIndex, int columnIndex) {

			// registerIndices has two halves. Columns 0-1 read the first half and columns 2-3 read
			// the second. For example, with 10 rows, row 3 in column 2 or 3 uses slot 13.
			return registerIndices[(columnIndex / 2) * getRowCount() + rowIndex];
		}
		
		public int getNumberOfRegularRegisters() {

			return numberOfRegularRegisters;
		}
		
		private void updateRegistersProperty() {
			final StringBuilder str = new StringBuilder();
			
			for( int i = 0; i < registerIndices.length; i++ ) {
				if( i != 0 )
					str.append(',');
				
				// The names are written in slot order: first the whole left name column, then the
				// right one. This is the same order updateRegisterIndices reads them back.
				str.append(getValueAt(i % getRowCount(), (i / getRowCount()) * 2));
			}

			properties.setProperty(Emulicious.getRegistersProperty(), str.toString());
		}
		
		private int indexOfRegister(final String registerName) {

			for( int i = 0; i < systemDebugger.getRegisterNames().length; i++ ) {
				
				if( systemDebugger.isAdditionalRegister(i) )
					continue;
				
				if( systemDebugger.getRegisterNames()[i].equals(registerName) )
					return i;
			}
			
			// Additional registers are found by probing names until getAdditionalRegisterName
			// returns null. Their index is offset by numberOfRegularRegisters, matching
			// getValueAt. -1 means the name is unknown.
			int i = 0;
			String name = systemDebugger.getAdditionalRegisterName(i);
			
			while( name != null ) {
				if( name.equals(registerName) )
					return i + numberOfRegularRegisters;
				
				name = systemDebugger.getAdditionalRegisterName(++i);
			}
			
			return -1;
		}
		
		/**
		 * Updates the register layout according to the registers property 
		 */
		private void updateRegisterIndices() {
			final String value = properties.getProperty(Emulicious.getRegistersProperty());
			
			if( value != null ) {
				final String[] registerNames = value.split(",");
				final int[] originalIndices = new int[registerNames.length];

				for( int i = 0; i < originalIndices.length; i++ ) {
					originalIndices[i] = indexOfRegister(registerNames[i]);
					
					// A stored name that no longer matches any register falls back to the slot's
					// own position.
					if( originalIndices[i] < 0 )
						originalIndices[i] = i;
				}
				
				for( int i = 0; i < registerIndices.length; i++ )
					registerIndices[i] = originalIndices[i];
			} else
				for( int i = 0; i < registerIndices.length; i++ )
					registerIndices[i] = i;

			// make sure that the table layout is actually updated
			fireTableDataChanged();
		}
	}
	
	/**
	 * Descriptor for a stack frame
	 */
	interface StackFrame {
		/**
		 * Returns the name of the stack frame
		 * 
		 * @return the name
		 */
		String getName();
		
		/**
		 * Returns the startig address of the stack frame
		 * 
		 * @return the starting address
		 */
		int getBegin();

		/**
		 * Returns the end address of the stack frame
		 * 
		 * @return the end address
		 */
		int getEnd();
		
		/**
		 * Returns the first address
		 * 
		 * @return the first address
		 */
		int getAddress();
		
		/**
		 * Returns the number of addresses
		 * 
		 * @return the number of addresses
		 */
		int size();
		
		/**
		 * Returns the address of a specific entry
		 * 
		 * @param index the index of the entry for which the address should be returned
		 * @return the address
		 */
		int getAddress(int index);
		
		/**
		 * Returns a specific entry in the stack frame
		 * 
		 * @param address the address
		 * @return the value
		 */
		int getValue(int address);
		
		/**
		 * Returns the source address that caused the entry at the given address
		 * 
		 * @param address the address of the entry
		 * @return the source address
		 */
		int getSource(int address);
		
		/**
		 * Returns the source file of the stack frame
		 * 
		 * @return the source file
		 */
		File getFile();
		
		/**
		 * Returns the line number for the location pointed to by the program counter
		 * 
		 * @return the line number
		 */
		int getLineNumber();
	}
	
	/**
	 * List model that displays items on the stack
	 */
	class StackListModel extends DefaultListModel<Object> {
		
		private final String[] REGISTER_STRINGS;
		private final util.map.HashMap<String> ADDRESS_STRINGS = new util.map.HashMap<>();
		private final util.map.HashMap<String> ADDRESS_VALUE_STRINGS = new util.map.HashMap<>();
		
		StackListModel() {

			final String[] names = systemDebugger.getRegisterNames();
			int count = 0;
			
			// This stops at the first additional register, so only the leading run of regular
			// registers gets a label string. The register-index arithmetic in getElementAt assumes
			// the regular registers come first.
			for( int i = 0; i < names.length; i++ ) {
				
				if( systemDebugger.isAdditionalRegister(i) )
					break;
				
				count++;
			}

			this.REGISTER_STRINGS = new String[count];
			
			for( int i = 0; i < REGISTER_STRINGS.length; i++ )
				REGISTER_STRINGS[i] = "  (" + names[i] + ")";
		}

		final private String getAddressString(final int address) {
			
			// Formatted strings are cached per address, so repainting the list does not rebuild
			// them every time.
			String s = ADDRESS_STRINGS.get(address);
			
			if( s == null ) {
				s = getHexStringWord(address) + ": ";
				
				ADDRESS_STRINGS.put(address, (String)s);
			}

			return s;
		}
	
		final private String getAddressValueString(final int address, final int value) {
			// The cache key packs the address into the high 16 bits and the value into the low 16.
			// A value wider than 16 bits would collide with a different address.
			final int addressValue = (address << 16) | value;
			String s = ADDRESS_VALUE_STRINGS.get(addressValue);
			
			if( s == null ) {
				s = getAddressString(address) + getHexStringWord(value);
				
				ADDRESS_VALUE_STRINGS.put(addressValue, (String)s);
			}

			return s;
		}
	
		@Override
		public int getSize() {

			return (systemDebugger.getStackLength() + 1) / 2;
		}
		
		@Override
		public Object getElementAt(int index) {

			// Entries are shown in reverse, so index 0 reads the word at the highest offset in the
			// stack area. With getSize() 4, index 0 reads offset 6 and index 3 reads offset 0. An
			// odd SP adds 1, so the 2-byte entries stay aligned to SP.
			final int indexOnStack = systemDebugger.getStackStart() + (getSize() - index - 1) * 2 + (systemDebugger.getSP() & 1);
			// Stack words are little-endian: the byte at indexOnStack is the low byte and the byte
			// above it is the high byte.
			final int value = (systemDebugger.getByte(indexOnStack + 1) << 8) | systemDebugger.getByte(indexOnStack);
			// The address shown for an entry keeps the bits of SP-1 above the stack length and
			// takes the lower bits from indexOnStack. The mask only works if getStackLength() is a
			// power of two. For example, SP 0xDFF0 and length 0x100 give 0xDF00 | (indexOnStack &
			// 0xFF). Masking SP-1 with 65535 makes SP 0 wrap to 0xFFFF.
			final int spAddress = (((systemDebugger.getSP() - 1) & 65535) & ~(systemDebugger.getStackLength() - 1)) | (indexOnStack & (systemDebugger.getStackLength() - 1));
			final int registerSource = systemDebugger.getStackSource(indexOnStack);
			
			if( registerSource >= 0 ) { // map stack element to register
				// Starting one past the last valid index marks the source register as unknown. It
				// stays that way unless an instruction below recognises it.
				int registerIndex = REGISTER_STRINGS.length;
				final Z80Instruction instruction = getInstruction(registerSource);

				// Masking with 0xCF keeps every bit except the register-pair field (bits 4-5). So
				// C5, D5, E5 and F5 all match, and the field gives pair index 0 to 3. Those
				// indices must match the order of getRegisterNames().
				if( instruction != null && (instruction.getOpCode() & 0xCF) == 0xC5 ) { // PUSH
					// The prefix arithmetic maps 0xDD to (6 & 5) = 4 and 0xFD to (7 & 5) = 5.
					// Without a prefix it gives 2, the plain HL slot. Indices 4 and 5 must be the
					// register-name indices of the index registers.
					final int defaultOffset = instruction.getPrefix() != 0 ? ((instruction.getPrefix() >> 5) & 5) : 2;

					registerIndex = (instruction.getOpCode() >> 4) & 3;
					
					// with an index prefix, PUSH HL pushes IX or IY instead
					if( registerIndex == 2 )
						registerIndex = defaultOffset;
				} else if( instruction != null && instruction.getOpCode() == 0xE3 ) {
					registerIndex = 2;
					
					if( instruction.getPrefix() > 0 )
						registerIndex = (instruction.getPrefix() >> 5) & 5;
				} else if( instruction != null && instruction.isCall() ) {
					// PC gets pushed by a CALL statement
					registerIndex = systemDebugger.indexOfPC();
				}
				
				final String label = getStackLabel(indexOnStack);
				
				if( label != null ) {
					// A labelled entry whose register could not be determined is shown as PC, so
					// the REGISTER_STRINGS lookup never goes out of range.
					if( registerIndex >= REGISTER_STRINGS.length )
						registerIndex = systemDebugger.indexOfPC();
					
					return label + ": " + getAddressValueString(spAddress, value) + REGISTER_STRINGS[registerIndex];
				}
				
				// An entry with a source instruction that matches none of the cases is shown with
				// "(??)" instead of a register name.
				if( registerIndex >= REGISTER_STRINGS.length )
					return getAddressValueString(spAddress, value) + "  (??)";
				
				return getAddressValueString(spAddress, value) + REGISTER_STRINGS[registerIndex];
			}
			
			return getAddressValueString(spAddress, value);
		}
	}
}
