/*
 * Lets the user choose which file extensions are associated with the program, using
 * WindowsUtilities to read the current associations and to write the result. The constructor takes
 * each extension from element 0 of its association array, reads the existing associations for all
 * of them, and shows one checkbox per extension. Index i of associations, extensions and
 * checkBoxes always refers to the same entry. OK passes the checked entries and the unchecked
 * extensions' old values to updateFileTypeAssociations and then closes the dialog, while Cancel
 * only closes it.
 */
package platform;

import common.WindowsUtilities;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class FileTypeAssociationsSetupDialog extends JDialog {

  private final JCheckBox[] checkBoxes;

  /**
   * Throws IOException if reading the current associations fails, before any window is shown.
   */
  public FileTypeAssociationsSetupDialog(JFrame frame, List<String[]> associations, String associationPrefix) throws IOException {
    // The dialog is non-modal, so setVisible at the end returns at once and the constructor
    // finishes while the dialog stays open.
    super(frame, "Set Up Filetype Associations", false);
    this.setIconImages(frame.getIconImages());
    final String[] extensions = new String[associations.size()];

    for (int i = 0; i < extensions.length; ++i) {
      extensions[i] = associations.get(i)[0];
    }

    this.checkBoxes = new JCheckBox[extensions.length];
    Map fileTypeAssociations = WindowsUtilities.getFileTypeAssociations(Arrays.asList(extensions));
    // One row per extension, in a single column.
    JPanel checkBoxPanel = new JPanel(new GridLayout(extensions.length, 1));
    this.add(checkBoxPanel, "Center");
    Border padding = BorderFactory.createEmptyBorder(10, 120, 10, 120);
    checkBoxPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Associate " + Emulicious.TITLE + " with the following filetypes:"), padding));

    for (int i = 0; i < extensions.length; ++i) {
      String currentAssociation = (String)fileTypeAssociations.get(extensions[i]);
      // checked if the extension is already associated with this program
      boolean associated = currentAssociation != null && currentAssociation.startsWith(associationPrefix);
      JCheckBox checkBox = new JCheckBox(extensions[i], associated);
      this.checkBoxes[i] = checkBox;
      checkBoxPanel.add(checkBox);
    }

    JPanel buttonPanel = new JPanel();
    this.add(buttonPanel, "South");
    JButton okButton = new JButton("OK");
    buttonPanel.add(okButton);
    okButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        ArrayList selected = new ArrayList();
        HashMap unselected = new HashMap();

        for (int i = 0; i < FileTypeAssociationsSetupDialog.this.checkBoxes.length; ++i) {
          if (FileTypeAssociationsSetupDialog.this.checkBoxes[i].isSelected()) {
            // The whole association array is passed on, not only the extension.
            selected.add((String[]) associations.get(i));
          } else {
            String existing = (String)fileTypeAssociations.get(extensions[i]);
            // Unchecked extensions with no current association are left out, so only those that
            // had a value are reported, each paired with that value.
            if (existing != null) {
              unselected.put(extensions[i], existing);
            }
          }
        }

        try {
          WindowsUtilities.updateFileTypeAssociations(selected, unselected);
        } catch (IOException e) {
          // A write failure is only printed, and the dialog still closes.
          e.printStackTrace();
        }

        FileTypeAssociationsSetupDialog.this.dispose();
      }
    });
    JButton cancelButton = new JButton("Cancel");
    buttonPanel.add(cancelButton);
    cancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        FileTypeAssociationsSetupDialog.this.dispose();
      }
    });
    this.setResizable(false);
    this.pack();
    this.setLocationRelativeTo(frame);
    this.setVisible(true);
  }
}
