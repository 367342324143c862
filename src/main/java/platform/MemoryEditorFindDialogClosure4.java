package platform;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Close: hides the find dialog, which is kept for the next Find.
 */
@SuppressWarnings("serial")
class MemoryEditorFindDialogClosure4 extends AbstractAction {
	private final MemoryEditor.FindDialog dialog;

	MemoryEditorFindDialogClosure4(MemoryEditor.FindDialog dialog, String name) {
		super(name);
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Hidden rather than disposed, so the options and text remain for the next opening.
		dialog.setVisible(false);
	}
}
