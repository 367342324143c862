package common;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * File chooser whose save dialog asks before an existing file is overwritten.
 */
public class FileChooser extends JFileChooser {

	public FileChooser(final File directory) {
		super(directory);
	}

	public FileChooser(final String directory) {
		super(directory);
	}

	@Override
	public void approveSelection() {
		final File file = getSelectedFile();
		if (getDialogType() == SAVE_DIALOG && file != null && file.exists()) {
			final int reply = JOptionPane.showConfirmDialog(this, file.getName() + " already exists.\nDo you want to replace it?", getDialogTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (reply != JOptionPane.YES_OPTION) {
				return;
			}
		}
		super.approveSelection();
	}

}
