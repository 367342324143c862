/*
 * Provides the debugger's non-modal Find dialog, which searches the system debugger's listing for
 * text typed into a history box. Find Previous, Find Next and, when enabled, each edit of the
 * search text run the same routine. That routine records the text in the history, builds a search
 * from the text and the option boxes, and searches from the current PC's full address, retrying
 * once from -1 on failure if wrapping is on. The outcome is shown in a status label as empty,
 * Wrapped, Not found or Finished. One dialog instance is created lazily by open and is hidden
 * rather than disposed on close, and option states are restored from and saved to the application
 * properties under DebuggerFind keys.
 */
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
	
	/**
	 * Dialog owned by the debugger window; it keeps no search position of its own and takes the
	 * starting point from the system debugger's PC on every search.
	 */
	static class FindDialog extends JDialog {
		
		/**
		 * Editable history box for the search term; its editor document drives search while
		 * typing.
		 */
		private final HistoryBox find = new HistoryBox("DebuggerFind", 16);

		private final JCheckBox checkBoxCS = new JCheckBox("Case sensitive");
		private final JCheckBox checkBoxWrapSearch = new JCheckBox("Wrap search");
		private final JCheckBox checkBoxWholeWord = new JCheckBox("Whole word");
		private final JCheckBox checkBoxSearchWhileTyping = new JCheckBox("Search while typing");
		private final JCheckBox checkBoxRegularExpression = new JCheckBox("Regular expression");
		
		/**
		 * Lays out the label and search box in the north, the option boxes in the center, and the
		 * buttons and status label in the south.
		 */
		private FindDialog() {
			super(debugger, "Find", false);

			// Final local copies captured by the anonymous action and listener classes below.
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

			// Backward search; its body matches Find Next except that it calls searchPrevious.
			findPrevious.setAction(new AbstractAction(findPrevious.getText()) {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					final SystemDebugger systemDebugger = debugger.systemDebugger;
					final int startDisassembling = debugger.systemDebugger.findLine(debugger.systemDebugger.getPC() + 2);
					boolean startFound;
					
					// While the debugger is active startFound is false; otherwise it is true when
					// the PC equals the address of the line looked up from PC + 2.
					if( debugger.systemDebugger.isActive() )
						startFound = false;
					else
						startFound = systemDebugger.getPC() == debugger.systemDebugger.getAddress(startDisassembling);

					try {
						// Each search adds the current text to the history and saves the history
						// to the properties before the search itself runs.
						find.addCurrent();
						find.saveHistory(Emulicious.getProperties());
						
						final boolean wrapSearch = checkBoxWrapSearch.isSelected();
						final SystemDebugger.Search search = systemDebugger.search(find.getText(), checkBoxCS.isSelected(), checkBoxWholeWord.isSelected(), checkBoxRegularExpression.isSelected());
						boolean wrapped = false;
	
						final int searchEnd = debugger.systemDebugger.findLine(debugger.systemDebugger.getPC() + 2); 
						// The wrapped flag can be preset only when startFound is false, and then
						// only if the PC equals the address of the line looked up for PC + 2.
						if( !startFound ) {
							if( systemDebugger.getPC() == debugger.systemDebugger.getAddress(searchEnd) )
								wrapped = true;
						}
						
						// The first attempt starts at the PC's full address; a false result with
						// wrapping off ends with Finished, and with wrapping on leads to one retry
						// from -1.
						if( !systemDebugger.searchPrevious(search, SystemDebugger.getFullAddress(systemDebugger.getPC())) ) {
							if( !wrapSearch ) {
								status.setText("Finished");
								return;
							}
							wrapped = true;
							
							// If the retry from -1 also fails the status reads Not found.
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
						// Any exception from building the search, saving the history or searching
						// is shown as Finished instead of leaving the event handler.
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
						
						// Same steps as Find Previous, but moving forward with searchNext.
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
			
			// Binds Escape anywhere inside the dialog to the Close action through the root pane's
			// input and action maps.
			getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
			getRootPane().getActionMap().put("Close", close.getAction());
			// Closing only hides the dialog, so open can show the same instance again with its
			// text and options intact.
			setDefaultCloseOperation(HIDE_ON_CLOSE);
			
			buttons.add(findPrevious);
			buttons.add(findNext);
			buttons.add(status);
			buttons.add(close);
			
			add(buttons, BorderLayout.SOUTH);
			
			setLocationRelativeTo(debugger);
			pack();
			
			// Enter inside the dialog triggers Find Next.
			getRootPane().setDefaultButton(findNext);
			
			// Option states and history are restored before the document listener below is
			// attached, so any text change made while loading cannot start a search.
			loadState(Emulicious.getProperties());
			
			((JTextComponent)find.getEditor().getEditorComponent()).getDocument().addDocumentListener(new DocumentListener() {
				
				// Insertions and removals both forward to changedUpdate, so every edit of the
				// search text is handled the same way.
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
					// Search while typing always searches forward, and each keystroke also adds
					// the partial text to the history and saves it.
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
			// Boolean.parseBoolean yields false for a missing key, so an option that was never
			// saved starts unchecked.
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
			// Values are written as true or false strings, the form that loadState parses back.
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
			
			// The single instance lives in the static findDialog field and is created on first
			// use; focus is requested for the search box before the dialog is shown.
			if( findDialog == null )
				findDialog = new FindDialog();

			findDialog.find.requestFocus();
			findDialog.setVisible(true);
		}
	}
}
