/*
 * Builds a modal dialog for viewing and editing the disassembler settings that the Emulicious
 * class stores as string properties. The constructor reads each property into a widget, lays the
 * rows out, wires OK, Cancel and Escape, and then shows the dialog. Because the dialog is modal,
 * the constructor returns only after the dialog has been disposed. OK validates the two block
 * sizes and writes every property back before setting the result. Cancel, Escape and the window
 * close button dispose the dialog without saving, so callers should check getResult after
 * construction.
 */
package platform.debugger;

import common.ComponentWrapper;

import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.WlaGbDialect;
import disassembler.dialects.WlaSmsDialect;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import platform.Emulicious;

class DisassemblerSettingsDialog extends JDialog {

  /**
   * Stays false unless the OK handler finishes every write. Closing the dialog any other way
   * leaves it false.
   */
  private boolean result;

  public DisassemblerSettingsDialog(JDialog parent) {

    super(parent, Emulicious.TITLE + " - Disassembler Settings", true);
    setIconImages(parent.getIconImages());

    JPanel dialectSelection = new JPanel(new BorderLayout());
    dialectSelection.add(new JLabel("Assembler Dialect:"), BorderLayout.NORTH);
    // The combo box index is passed straight to saveAssemblerDialectSelection on OK, so its order
    // must match the list that Emulicious returns.
    final JComboBox dialect = new JComboBox(Emulicious.getAssemblerDialects());
    dialect.setSelectedIndex(Emulicious.indexOfSelectedAssemblerDialect());
    dialectSelection.add(dialect, BorderLayout.CENTER);

    add(ComponentWrapper.wrapComponent(dialectSelection), BorderLayout.NORTH);

    AssemblerDialect selectedDialect = Emulicious.getSelectedAssemblerDialect();
    // Uses exact class equality, so a subclass of either WLA DX dialect does not count. The test
    // uses the dialect saved when the dialog opens, so choosing another entry in the combo box
    // does not add or remove the WLA DX rows.
    boolean wlaDX = selectedDialect.getClass().equals(WlaSmsDialect.class) || selectedDialect.getClass().equals(WlaGbDialect.class);

    // The row count must match the panels added below: nine rows always, plus the link file and
    // anonymous label rows for WLA DX, giving eleven.
    JPanel options = new JPanel(new GridLayout(wlaDX ? 11 : 9, 1));
    options.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    JPanel fileSplitSize = new JPanel();
    options.add(fileSplitSize);
    String maxDataBlockSize = Emulicious.getProperties().getProperty("MaxDataBlockSize");
    final JTextField textFieldDataBlockMaxSize = new JTextField(maxDataBlockSize, 6);
    // The property must hold an integer. Integer.MAX_VALUE means the feature is off, so that value
    // leaves the box unchecked and any smaller value checks it.
    final JCheckBox checkBoxCreateBinaries = new JCheckBox("", (Integer.parseInt(maxDataBlockSize) < Integer.MAX_VALUE));
    // Toggling the box discards whatever was typed. Turning it off clears the field, and turning
    // it on restores the default of 1024.
    checkBoxCreateBinaries.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        textFieldDataBlockMaxSize.setEnabled(checkBoxCreateBinaries.isSelected());
        if (!textFieldDataBlockMaxSize.isEnabled()) {
          textFieldDataBlockMaxSize.setText("");
        } else {
          textFieldDataBlockMaxSize.setText("1024");
        }
      }
    });
    // Syncs the field with the initial checkbox state. When the box is unchecked, the field would
    // otherwise show the MAX_VALUE sentinel, so it is blanked.
    textFieldDataBlockMaxSize.setEnabled(checkBoxCreateBinaries.isSelected());
    if (!textFieldDataBlockMaxSize.isEnabled()) {
      textFieldDataBlockMaxSize.setText("");
    }
    fileSplitSize.add(checkBoxCreateBinaries);
    fileSplitSize.add(new JLabel("Create binaries for datablocks larger than: "));
    fileSplitSize.add(textFieldDataBlockMaxSize);

    // Created and saved even when the row is hidden. For a non-WLA dialect its state stays as
    // loaded, so OK writes the stored value back. A missing property parses as false and is then
    // saved as "false".
    final JCheckBox checkBoxCreateLinkFile = new JCheckBox("Create WLA DX Linkfile", Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerCreateLinkFile")));
    if (wlaDX) {
      options.add(checkBoxCreateLinkFile);
    }

    final JCheckBox checkBoxUseAnonymousLabels = new JCheckBox("Use Anonymous Labels", Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseAnonymousLabels")));
    if (wlaDX) {
      options.add(checkBoxUseAnonymousLabels);
    }

    final JCheckBox checkBoxUseUpperCaseMnemonics = new JCheckBox("Use upper case mnemonics", Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseUpperCaseMnemonics")));
    options.add(checkBoxUseUpperCaseMnemonics);

    final JCheckBox checkBoxAllowCallsToUnknownRAM = new JCheckBox("Allow calls to unknown RAM", Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerAllowCallsToUnknownRAM")));
    options.add(checkBoxAllowCallsToUnknownRAM);

    JPanel fileSplitSize2 = new JPanel();
    options.add(fileSplitSize2);
    String dsbBlockSize = Emulicious.getProperties().getProperty("DisassemblerDsbBlockSize");
    final JTextField textFieldDsbBlockMaxSize = new JTextField(dsbBlockSize, 3);
    // Works the same way as the data block size row. Integer.MAX_VALUE means grouping is off, and
    // the default when the box is re-enabled is 8.
    final JCheckBox checkBoxGroupBlocksWithSameValue = new JCheckBox("", (Integer.parseInt(dsbBlockSize) < Integer.MAX_VALUE));
    checkBoxGroupBlocksWithSameValue.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        textFieldDsbBlockMaxSize.setEnabled(checkBoxGroupBlocksWithSameValue.isSelected());
        if (!textFieldDsbBlockMaxSize.isEnabled()) {
          textFieldDsbBlockMaxSize.setText("");
        } else {
          textFieldDsbBlockMaxSize.setText("8");
        }
      }
    });
    textFieldDsbBlockMaxSize.setEnabled(checkBoxGroupBlocksWithSameValue.isSelected());
    if (!textFieldDsbBlockMaxSize.isEnabled()) {
      textFieldDsbBlockMaxSize.setText("");
    }
    fileSplitSize2.add(checkBoxGroupBlocksWithSameValue);
    fileSplitSize2.add(new JLabel("Group datablocks with same value larger than: "));
    fileSplitSize2.add(textFieldDsbBlockMaxSize);

    JPanel formatCodeLabel = new JPanel();
    options.add(formatCodeLabel);
    // The format strings are shown and saved exactly as typed, with no validation in this dialog.
    String codeLabelFormat = Emulicious.getProperties().getProperty("DisassemblerFormatCodeLabel");
    final JTextField textFieldFormatCodeLabel = new JTextField(codeLabelFormat, 10);
    formatCodeLabel.add(new JLabel("Code Label Format: "));
    formatCodeLabel.add(textFieldFormatCodeLabel);

    JPanel formatDataLabel = new JPanel();
    options.add(formatDataLabel);
    String dataLabelFormat = Emulicious.getProperties().getProperty("DisassemblerFormatDataLabel");
    final JTextField textFieldFormatDataLabel = new JTextField(dataLabelFormat, 10);
    formatDataLabel.add(new JLabel("Data Label Format: "));
    formatDataLabel.add(textFieldFormatDataLabel);

    JPanel formatRAMlabel = new JPanel();
    options.add(formatRAMlabel);
    String ramLabelFormat = Emulicious.getProperties().getProperty("DisassemblerFormatRAMlabel");
    final JTextField textFieldFormatRAMlabel = new JTextField(ramLabelFormat, 10);
    formatRAMlabel.add(new JLabel("RAM Label Format: "));
    formatRAMlabel.add(textFieldFormatRAMlabel);

    JPanel formatSRAMlabel = new JPanel();
    options.add(formatSRAMlabel);
    String sramLabelFormat = Emulicious.getProperties().getProperty("DisassemblerFormatSRAMlabel");
    final JTextField textFieldFormatSRAMlabel = new JTextField(sramLabelFormat, 10);
    formatSRAMlabel.add(new JLabel("SRAM Label Format: "));
    formatSRAMlabel.add(textFieldFormatSRAMlabel);

    JPanel formatPortLabel = new JPanel();
    options.add(formatPortLabel);
    String portLabelFormat = Emulicious.getProperties().getProperty("DisassemblerFormatPortLabel");
    final JTextField textFieldFormatPortLabel = new JTextField(portLabelFormat, 10);
    formatPortLabel.add(new JLabel("Port Label Format: "));
    formatPortLabel.add(textFieldFormatPortLabel);

    add(options, BorderLayout.CENTER);

    JPanel buttons = new JPanel();
    JButton bOK = new JButton("OK");
    bOK.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        try {
          // An unchecked box stores the MAX_VALUE sentinel. A checked box requires a non-negative
          // integer. Empty text, non-numeric text and values above 2147483647 make parseInt throw,
          // while negative values are rejected by the explicit throw. Entering exactly 2147483647
          // is accepted and stored, and the box then opens unchecked the next time.
          if (!checkBoxCreateBinaries.isSelected()) {
            Emulicious.getProperties().setProperty("MaxDataBlockSize", "" + Integer.MAX_VALUE);
          } else {
            if (Integer.parseInt(textFieldDataBlockMaxSize.getText()) < 0) {
              throw new NumberFormatException();
            }
            Emulicious.getProperties().setProperty("MaxDataBlockSize", "" + Integer.parseInt(textFieldDataBlockMaxSize.getText()));
          }

          // Validation and writes are interleaved. If this field fails, the data block size has
          // already been stored, but the dialog stays open and the result stays false.
          if (!checkBoxGroupBlocksWithSameValue.isSelected()) {
            Emulicious.getProperties().setProperty("DisassemblerDsbBlockSize", "" + Integer.MAX_VALUE);
          } else {
            if (Integer.parseInt(textFieldDsbBlockMaxSize.getText()) < 0) {
              throw new NumberFormatException();
            }
            Emulicious.getProperties().setProperty("DisassemblerDsbBlockSize", "" + Integer.parseInt(textFieldDsbBlockMaxSize.getText()));
          }

          Emulicious.getProperties().setProperty("DisassemblerFormatCodeLabel", textFieldFormatCodeLabel.getText());
          Emulicious.getProperties().setProperty("DisassemblerFormatDataLabel", textFieldFormatDataLabel.getText());
          Emulicious.getProperties().setProperty("DisassemblerFormatRAMlabel", textFieldFormatRAMlabel.getText());
          Emulicious.getProperties().setProperty("DisassemblerFormatSRAMlabel", textFieldFormatSRAMlabel.getText());
          Emulicious.getProperties().setProperty("DisassemblerFormatPortLabel", textFieldFormatPortLabel.getText());

          Emulicious.getProperties().setProperty("DisassemblerCreateLinkFile", "" + checkBoxCreateLinkFile.isSelected());
          Emulicious.getProperties().setProperty("DisassemblerUseAnonymousLabels", "" + checkBoxUseAnonymousLabels.isSelected());
          Emulicious.getProperties().setProperty("DisassemblerUseUpperCaseMnemonics", "" + checkBoxUseUpperCaseMnemonics.isSelected());
          Emulicious.getProperties().setProperty("DisassemblerAllowCallsToUnknownRAM", "" + checkBoxAllowCallsToUnknownRAM.isSelected());

          // Saved through Emulicious rather than as a property here, using the combo box index.
          Emulicious.saveAssemblerDialectSelection(dialect.getSelectedIndex());

          // Set only after every write has succeeded, just before the dialog closes and the
          // blocked constructor returns.
          result = true;
          DisassemblerSettingsDialog.this.dispose();
        } catch (NumberFormatException nfe) {
          JOptionPane.showMessageDialog(DisassemblerSettingsDialog.this, "Input size of datablocks is invalid. Please enter a non-negative integer number smaller than " + Integer.MAX_VALUE + " .", "Invalid input", JOptionPane.ERROR_MESSAGE);
        }

      }
    });
    // Makes Enter trigger OK from anywhere in the dialog.
    getRootPane().setDefaultButton(bOK);
    buttons.add(bOK);

    // Built from an AbstractAction so that the same action object can be bound to the Escape key
    // below.
    JButton bCancel = new JButton(new AbstractAction("Cancel") {
      public void actionPerformed(ActionEvent ae) {
        DisassemblerSettingsDialog.this.dispose();
      }
    });
    buttons.add(bCancel);

    // This input map applies whenever focus is inside the dialog, so Escape cancels from any
    // field.
    InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
    getRootPane().getActionMap().put("Cancel", bCancel.getAction());

    add(buttons, BorderLayout.SOUTH);

    // Closing the window disposes the dialog without touching the result, which behaves like
    // Cancel.
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    pack();
    setLocationRelativeTo(parent);
    // For this modal dialog, setVisible(true) blocks until dispose is called, so all user
    // interaction happens inside the constructor.
    setVisible(true);
  }

  public boolean getResult() {
    return result;
  }
}
