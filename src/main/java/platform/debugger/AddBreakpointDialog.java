/*
 * Builds a modal dialog that collects a breakpoint location, read and write flags, an address
 * range, a condition and a message. When OK is pressed, these go as raw text to
 * Debugger.addWatchpoint. Parsing and validation are left to the debugger: any exception it throws
 * is shown in an error box and the dialog stays open for correction, while success closes it. The
 * dialog is modal and shown at the end of the constructor, so the constructor returns only after
 * the dialog is disposed.
 */
package platform.debugger;

import common.ComponentWrapper;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import platform.Emulicious;

public class AddBreakpointDialog extends JDialog {
	public AddBreakpointDialog(JDialog parent, final Debugger debugger) {
		super(parent, Emulicious.TITLE + " - Add Breakpoint", true);
		setIconImages(parent.getIconImages());
		
		@SuppressWarnings("serial")
		JPanel main = new JPanel(new BorderLayout());
		main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(main, "Center");
		
		@SuppressWarnings("serial")
		JPanel labels = new JPanel(new GridLayout(7, 1));
		main.add(labels, "West");
		labels.add(new JLabel("Location:"));
		labels.add(new JLabel("Break on:"));
		labels.add(new JLabel("Address:"));
		labels.add(new JLabel("Condition:"));
		labels.add(new JLabel());
		labels.add(new JLabel("Message:"));
		labels.add(new JLabel());
		
		@SuppressWarnings("serial")
		JPanel all = new JPanel(new BorderLayout());
		all.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		main.add(all, "Center");
		
		@SuppressWarnings("serial")
		JPanel fields = new JPanel(new GridLayout(3, 1));
		all.add(fields, "Center");
		
		final JComboBox location = new JComboBox(debugger.getBreakpointLocationNames());
		fields.add(ComponentWrapper.wrapComponent(location));
		
		@SuppressWarnings("serial")
		JPanel where = new JPanel();
		fields.add(where);
		final JCheckBox readCheck = new JCheckBox("Read", true);
		where.add(readCheck);
		final JCheckBox writeCheck = new JCheckBox("Write", true);
		where.add(writeCheck);
		
		@SuppressWarnings("serial")
		JPanel range = new JPanel();
		fields.add(range);
		range.add(new JLabel("From:"));
		// The start address defaults to "0" and the end is left empty; both strings reach the
		// debugger unchanged.
		JTextField addressField = new JTextField("0", 10);
		range.add(addressField);
		range.add(new JLabel("To:"));
		JTextField endField = new JTextField(10);
		range.add(endField);
		
		@SuppressWarnings("serial")
		JPanel condMsg = new JPanel(new BorderLayout());
		all.add(condMsg, "South");
		JTextArea conditionField = new JTextArea(3, 20);
		condMsg.add(new JScrollPane(conditionField), "Center");
		JTextArea messageField = new JTextArea(3, 20);
		condMsg.add(new JScrollPane(messageField), "South");
		
		@SuppressWarnings("serial")
		JPanel buttons = new JPanel();
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// The location is passed as the combo box index rather than its text, so it
					// relies on the order returned by getBreakpointLocationNames.
					debugger.addWatchpoint(location.getSelectedIndex(), addressField.getText(), endField.getText(), conditionField.getText(), messageField.getText(), readCheck.isSelected(), writeCheck.isSelected());
					AddBreakpointDialog.this.dispose();
				} catch(Exception ex) {
					JOptionPane.showMessageDialog(AddBreakpointDialog.this, "Failed to add breakpoint:\n" + ex.getMessage(), "Failed to add breakpoint", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		// Pressing Enter anywhere in the dialog triggers OK.
		getRootPane().setDefaultButton(okButton);
		buttons.add(okButton);
		Action cancelAction;
		buttons.add(new JButton(cancelAction = new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				AddBreakpointDialog.this.dispose();
			}
		}));
		// Escape runs the same Cancel action as the button whenever any component inside the
		// dialog has focus.
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
		getRootPane().getActionMap().put("Cancel", cancelAction);
		add(buttons, "South");
		
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// pack runs before positioning so that centring on the parent uses the final size.
		pack();
		setLocationRelativeTo(parent);
		// Because the dialog is modal, this call blocks until it is disposed.
		setVisible(true);
	}
}
