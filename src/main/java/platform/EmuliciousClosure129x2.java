/*
 * Clears the "MSXBIOS" property when triggered, returning the MSX BIOS choice to its unset state
 * like the other firmware menus.
 */
package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EmuliciousClosure129x2 implements ActionListener {

	EmuliciousClosure129x2(MsxBiosMenuListener outer) {
		this.outer = outer;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		Emulicious.properties.remove("MSXBIOS");
	}

	final MsxBiosMenuListener outer;

}
