/*
 * Tracks keyboard state from Swing key events and serves it in two ways. keys holds every pressed
 * code, with some punctuation remapped by its character and CTRL with ALT folded into ALT_GRAPH,
 * and it answers isKeyDown. keysWithoutModifiers holds keys pressed without CTRL, META or ALT and
 * drives the per-player button mapping. Events reach one shared listener from key listeners on the
 * source and its ancestors and from a global KeyEventDispatcher.
 */
package platform;

import components.input.AbstractButtonInputProvider;
import components.input.KeyInputProvider;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.BitSet;

public class KeyboardInput extends AbstractButtonInputProvider implements KeyInputProvider {
	/**
	 * Held together with a key at or above VK_0, these keep that key from acting as a button, so a
	 * shortcut such as Ctrl+S presses no mapped button.
	 */
	private static final int MODIFIERS = InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK |
                                         InputEvent.ALT_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK;
	
	private final BitSet keysWithoutModifiers = new BitSet();
	private final BitSet keys = new BitSet();
	/**
	 * Every key code used by any player's map; a press of one of them fires fireButtonPressed.
	 */
	private final BitSet mappedButtons = new BitSet();
	/**
	 * Button index to key code, for two players with up to 38 buttons each; a negative code means
	 * unbound.
	 */
	private final int[][] buttonMap = new int[2][38];
	
	private boolean requireWindowFocus;

	public KeyboardInput(Component source) {
		final KeyAdapter listener = new KeyAdapter() {
			private boolean wasShiftDown;
			private boolean wasAltGraphDown;
			private int keyCodeReplaced = -1;
			private int keyCodeReplacement = -1;
			// The same event can come both through the dispatcher and through a component
			// listener; this identity check drops the second delivery.
			private KeyEvent lastPressed;
			
			@Override
			public void keyPressed(KeyEvent e) {
				if (e == lastPressed) {
					return;
				}
				lastPressed = e;
				int keyCode = e.getKeyCode();
				
				// Treat CTRL and ALT held together as ALT-GR:
				if (keyCode == KeyEvent.VK_CONTROL && (keys.get(KeyEvent.VK_ALT) || keys.get(KeyEvent.VK_ALT_GRAPH)) ||
					keyCode == KeyEvent.VK_ALT     && (keys.get(KeyEvent.VK_CONTROL) || keys.get(KeyEvent.VK_ALT_GRAPH))) {
					keys.clear(KeyEvent.VK_CONTROL);
					keys.clear(KeyEvent.VK_ALT);
					keys.set(KeyEvent.VK_ALT_GRAPH);
				} else if (replaceKey(e, ':', KeyEvent.VK_SEMICOLON, true) ||
						   replaceKey(e, '>', KeyEvent.VK_GREATER, true) ||
						   replaceKey(e, ';', KeyEvent.VK_SEMICOLON, false) ||
						   replaceKey(e, '\\', KeyEvent.VK_BACK_SLASH, false) ||
						   replaceKey(e, '#', KeyEvent.VK_3, true) ||
						   replaceKey(e, '\'', KeyEvent.VK_QUOTE, false) ||
						   replaceKey(e, '`', KeyEvent.VK_BACK_QUOTE, false) ||
						   replaceKey(e, '"', KeyEvent.VK_QUOTE, true) ||
						   replaceKey(e, '@', KeyEvent.VK_2, true)) {
					// the replacement key has already been set
				} else {
					keys.set(keyCode);
				}
				
				// Modifier keys themselves have codes below VK_0, so they always register; other
				// keys pressed with a modifier are only recorded in keys.
				if (keyCode >= KeyEvent.VK_0 && ((e.getModifiersEx() & MODIFIERS) != 0)) {
					return;
				}
				
				keysWithoutModifiers.set(keyCode);
				
				if (mappedButtons.get(keyCode)) {
					fireButtonPressed();
				}
			}
			
			@Override
			public void keyReleased(KeyEvent e) {
				int keyCode = e.getKeyCode();
				
				keysWithoutModifiers.clear(keyCode);
				keys.clear(keyCode);
				
				// Releasing CTRL or ALT ends an ALT_GRAPH chord. Releasing any modifier also drops
				// an active replacement and restores the saved SHIFT and ALT_GRAPH state, except
				// for the one being released.
				if (keyCode == KeyEvent.VK_CONTROL || keyCode == KeyEvent.VK_ALT || keyCode == KeyEvent.VK_SHIFT) {
					if (keyCode == KeyEvent.VK_CONTROL || keyCode == KeyEvent.VK_ALT) {
						keys.clear(KeyEvent.VK_ALT_GRAPH);
					}
					if (keyCodeReplaced >= 0) {
						keys.clear(keyCodeReplacement);
						if (keyCode != KeyEvent.VK_SHIFT) {
							keys.set(KeyEvent.VK_SHIFT, wasShiftDown);
						}
						if (keyCode != KeyEvent.VK_CONTROL && keyCode != KeyEvent.VK_ALT) {
							keys.set(KeyEvent.VK_ALT_GRAPH, wasAltGraphDown);
						}
						keyCodeReplaced = -1;
					}
				}
				
				// Releasing the key that produced the replacement restores the state saved before
				// it.
				if (keyCode == keyCodeReplaced) {
					keys.clear(keyCodeReplacement);
					keys.set(KeyEvent.VK_SHIFT, wasShiftDown);
					keys.set(KeyEvent.VK_ALT_GRAPH, wasAltGraphDown);
					keyCodeReplaced = -1;
				}
			}
			
			// The SHIFT and ALT_GRAPH state is saved only when no replacement is active, so
			// repeated replacements restore the state from before the first one.
			private boolean replaceKey(KeyEvent e, char key, int replacement, boolean isShiftDown) {
				if (e.getKeyChar() == key) {
					keys.set(replacement);
					if (keyCodeReplaced < 0) {
						wasShiftDown = keys.get(KeyEvent.VK_SHIFT);
						wasAltGraphDown = keys.get(KeyEvent.VK_ALT_GRAPH);
					}
					keys.set(KeyEvent.VK_SHIFT, isShiftDown);
					keys.clear(KeyEvent.VK_ALT_GRAPH);
					keyCodeReplacement = replacement;
					keyCodeReplaced = e.getKeyCode();
					return true;
				}
				return false;
			}
		};
		// The listener goes on the source and on each ancestor, and the loop leaves rootComponent
		// at the topmost ancestor.
		Component rootComponent = source;
		while (source != null) {
			rootComponent = source;
			source.addKeyListener(listener);
			source = source.getParent();
		}
		final Component rootComponent2 = rootComponent;
		// When focus is required, losing it clears every key, so keys held while switching away do
		// not stay down.
		rootComponent.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (requireWindowFocus) {
					keysWithoutModifiers.clear();
					keys.clear();
				}
			}
		});
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			@Override
			public boolean dispatchKeyEvent(KeyEvent e) {
				// Presses count only when focus is not required or the root has it, but releases
				// are always handled so that no key stays down; returning false lets the event go
				// on as usual.
				if (e.getID() == KeyEvent.KEY_PRESSED && (!requireWindowFocus || rootComponent2.isFocusOwner())) {
					listener.keyPressed(e);
				} else if(e.getID() == KeyEvent.KEY_RELEASED) {
					listener.keyReleased(e);
				}
				return false;
			}
		});
	}

	@Override
	public int[] getButtonMap(int player) {
		return buttonMap[player].clone();
	}

	/**
	 * mappedButtons is rebuilt from the rows given. Rows beyond two players are ignored, and a
	 * null row keeps that player's previous map.
	 */
	@Override
	public void setButtonMap(int[][] buttons) {
		mappedButtons.clear();
		
		if (buttons == null) {
			return;
		}
		
		for (int player = 0; player < buttons.length && player < buttonMap.length; player++) {
			if (buttons[player] == null) {
				continue;
			}
			
			buttonMap[player] = buttons[player].clone();
			
			for (int i = 0; i < buttons[player].length; i++) {
				int keyCode = buttons[player][i];
				if (keyCode >= 0) {
					mappedButtons.set(keyCode);
				}
			}
		}
	}
	
	public boolean isRequireWindowFocus() {
		return requireWindowFocus;
	}
	
	@Override
	public void setRequireWindowFocus(boolean requireWindowFocus) {
		this.requireWindowFocus = requireWindowFocus;
	}

	/**
	 * A button index out of range or a negative code means not down. Only keysWithoutModifiers is
	 * checked, so a key pressed together with a modifier does not count.
	 */
	private boolean isButtonDown(int player, int button) {
		if (button >= buttonMap[player].length || buttonMap[player][button] < 0) {
			return false;
		}
		return keysWithoutModifiers.get(buttonMap[player][button]);
	}

	@Override
	public boolean isButtonDown(int button) {
		return isButtonDown(0, button) || isButtonDown(1, button);
	}

	@Override
	public boolean isKeyDown(int keyCode) {
		// Negative codes are refused before BitSet.get, which throws on a negative index.
		if (keyCode < 0) {
			return false;
		}
		return keys.get(keyCode);
	}
}
