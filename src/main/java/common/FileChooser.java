package common;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * File chooser of the program's dialogs.
 */
public class FileChooser extends JFileChooser {

	/**
	 * A null directory opens the chooser in the user's default directory.
	 */
	public FileChooser(final File directory) {
		super(directory);
	}

	public FileChooser(final String directory) {
		super(directory);
	}

}
