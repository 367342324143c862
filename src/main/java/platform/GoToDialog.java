/*
 * Shows a modal "Go To" prompt with an auto-complete box and returns what the user typed. `open`
 * builds the dialog, focuses the box and blocks in `setVisible` until the dialog is disposed. It
 * then reads `result`, which only the OK action sets. The document listener keeps OK enabled only
 * for input that looks like a target. Enter and Escape are routed to the same OK and Cancel
 * actions as the buttons.
 */
package platform;

import common.AutoCompleteBox;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class GoToDialog extends JDialog{
    private final AutoCompleteBox<String> goTo;
    /**
     * Stays null on Cancel, Escape or window close, so `open` returns null in those cases.
     */
    private String result;
    
    private GoToDialog(JDialog parent, String label, Collection<String> initialValues, DocumentListener dl) {
        super(parent, "Go To", true);
        goTo = new AutoCompleteBox<>(initialValues);
        JPanel centeredGoTo = new JPanel();
        centeredGoTo.add(new JLabel(label)); 
        add(centeredGoTo, BorderLayout.NORTH);
        JPanel goToPanel = new JPanel();
        goToPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        goToPanel.add(new JLabel("Go To:"));
        goToPanel.add(goTo);
        add(goToPanel, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JButton ok = new JButton(new AbstractAction("OK") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                result = goTo.getText();
                dispose();
            }
        });
        JButton cancel = new JButton(new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                dispose();
            }
        });
        goTo.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent de) {
                updateOKbutton();
            }
            @Override
            public void insertUpdate(DocumentEvent de) {
                updateOKbutton();
            }
            @Override
            public void changedUpdate(DocumentEvent de) {
                updateOKbutton();
            }
            
            // Re-checked on every edit: OK is enabled first and disabled only when no list item is
            // selected, the text has no ':' and it is not a hex int.
            private void updateOKbutton() {
                ok.setEnabled(true);
                if(goTo.getSelectedItem() == null && goTo.getText().indexOf(':') < 0) {
                    try {
                        // For example "1A2F" keeps OK on, while "xyz", empty text or "FFFFFFFF"
                        // (beyond int range) throws and turns it off.
                        Integer.parseInt(goTo.getText(), 16); //check if a hex number is entered
                    }catch(NumberFormatException exc) {
                        ok.setEnabled(false);
                    }
                }
            }
        });
        // The caller's optional listener is added through the box itself, in addition to the
        // internal validity check above.
        if(dl != null) {
            goTo.addDocumentListener(dl);
        }
        // Enter in the editor fires the OK action only while OK is enabled, so invalid text never
        // closes the dialog with a result.
        goTo.getEditor().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if(ok.isEnabled())
                    ok.getAction().actionPerformed(ae);
            }
        });
        // Escape is bound both on the editor while it has focus and on the root pane for any other
        // focused child, and both run the Cancel action.
        JTextComponent goToText = ((JTextComponent)goTo.getEditor().getEditorComponent());
        goToText.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
        goToText.getActionMap().put("Cancel", cancel.getAction());
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
        getRootPane().getActionMap().put("Cancel", cancel.getAction());
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        buttonPanel.add(ok);
        buttonPanel.add(cancel);
        add(buttonPanel, BorderLayout.SOUTH);
        setLocationRelativeTo(parent);
        pack();
        getRootPane().setDefaultButton(ok);
    }
    
    public static String open(JDialog parent, String label, Collection<String> initialValues, DocumentListener dl) {
        GoToDialog g = new GoToDialog(parent, label, initialValues, dl);
        // Focus is requested before `setVisible` because that call does not return until the modal
        // dialog is closed.
        g.goTo.requestFocus();
        g.setVisible(true);
        return g.result;
    }
}
