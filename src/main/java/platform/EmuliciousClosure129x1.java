/*
 * Opens the MSX BIOS file chooser over the main Emulicious window when its item fires, keeping the
 * MsxBiosMenuListener given at construction.
 */
package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EmuliciousClosure129x1 implements ActionListener {

	EmuliciousClosure129x1(MsxBiosMenuListener outer) {
		this.outer = outer;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		Emulicious.showMSXBIOSfileChooser(Emulicious.window);
	}

	final MsxBiosMenuListener outer;

}
