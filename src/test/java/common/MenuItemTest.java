/*
 * Checks that giving a MenuItem an action keeps the mnemonic from its constructor and the
 * accelerator set before.
 */
package common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

class MenuItemTest {

	@Test
	void keepsLowerCaseMnemonicAndAcceleratorWhenAnActionIsSet() {
		final MenuItem item = new MenuItem("Reset", 114);
		final KeyStroke accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
		item.setAccelerator(accelerator);
		// In Swing, setAction configures button properties from the action; the asserts below
		// require the mnemonic and accelerator to stay in place.
		item.setAction(new AbstractAction(item.getText()) {
			@Override
			public void actionPerformed(final ActionEvent event) {
			}
		});
		assertEquals(KeyEvent.VK_R, item.getMnemonic());
		assertEquals(accelerator, item.getAccelerator());
		assertEquals("Reset", item.getText());
	}

}
