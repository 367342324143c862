/*
 * Presents the state of PC keys as the MSX keyboard matrix. A row is chosen with setSelectedLine,
 * and readData returns that row's eight keys with 0 meaning pressed. PC keys that have no MSX key
 * of their own are emulated by also pressing an MSX key and forcing shift or alt. For example, F6
 * to F10 become shift with F1 to F5, and Page Up becomes the up key with alt.
 */
package msx;

import java.awt.event.KeyEvent;

import components.input.InputDevice;
import components.input.KeyInputProvider;

public class MSXKeyboard implements InputDevice
{
	/**
	 * Rows are indexed by the selected line. Within a row, the first column becomes bit 7 and the
	 * last becomes bit 0. Character literals are compared as key codes, and '`' and the lowercase
	 * letters share their values with the numeric keypad codes (VK_NUMPAD0 equals '`').
	 */
	private static final int[][] MATRIX =
	{
		{'7', '6', '5', '4', '3', '2', '1', '0'},
		{';', ']', '[', '\\', '=', '-', '9', '8'},
		{'B', 'A', KeyEvent.VK_CIRCUMFLEX, '/', '.', ',', KeyEvent.VK_BACK_QUOTE, KeyEvent.VK_QUOTE},
		{'J', 'I', 'H', 'G', 'F', 'E', 'D', 'C'},
		{'R', 'Q', 'P', 'O', 'N', 'M', 'L', 'K'},
		{'Z', 'Y', 'X', 'W', 'V', 'U', 'T', 'S'},
		{KeyEvent.VK_F3, KeyEvent.VK_F2, KeyEvent.VK_F1, KeyEvent.VK_ALT_GRAPH, KeyEvent.VK_CAPS_LOCK, KeyEvent.VK_ALT, KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT},
		{KeyEvent.VK_ENTER, KeyEvent.VK_F11, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_F12, KeyEvent.VK_TAB, KeyEvent.VK_ESCAPE, KeyEvent.VK_F5, KeyEvent.VK_F4},
		{KeyEvent.VK_RIGHT, KeyEvent.VK_DOWN, KeyEvent.VK_UP, KeyEvent.VK_LEFT, KeyEvent.VK_DELETE, KeyEvent.VK_INSERT, KeyEvent.VK_HOME, KeyEvent.VK_SPACE},
		{'d', 'c', 'b', 'a', '`', KeyEvent.VK_DIVIDE, KeyEvent.VK_ADD, KeyEvent.VK_MULTIPLY},
		{'n', 'l', 'm', 'i', 'h', 'g', 'f', 'e'},
	};

	private final KeyInputProvider inputProvider;

	/**
	 * Row numbers of 11 or more read as no keys pressed.
	 */
	private int line;

	public MSXKeyboard(KeyInputProvider inputProvider)
	{
		this.inputProvider = inputProvider;
	}

	public void setSelectedLine(int line)
	{
		this.line = line;
	}

	protected int getSelectedLine()
	{
		return line;
	}

	private boolean shouldPressShift()
	{
		//On the MSX the keys +, < and > are typed with shift on =, , and .
		if(inputProvider.isKeyDown(KeyEvent.VK_PLUS))
			return true;
		if(inputProvider.isKeyDown(KeyEvent.VK_LESS) || inputProvider.isKeyDown(KeyEvent.VK_GREATER))
			return true;
		//F6 to F10 are shift with F1 to F5
		for(int keyCode = 0x75; keyCode <= 0x79; keyCode++)
		{
			if(inputProvider.isKeyDown(keyCode))
				return true;
		}
		return false;
	}

	private boolean shouldPressAlt()
	{
		if(!inputProvider.isKeyDown(KeyEvent.VK_PAGE_UP) && !inputProvider.isKeyDown(KeyEvent.VK_PAGE_DOWN))
			return false;
		// Alt is forced only while the real Alt key is up.
		return !inputProvider.isKeyDown(KeyEvent.VK_ALT);
	}

	@Override
	public int readData(int portNumber)
	{
		if(line >= MATRIX.length)
			return 0xff;
		int[] keys = MATRIX[line];
		int result = 0;
		for(int index = 0; index < keys.length; index++)
		{
			// Shifting before each column leaves a 0 bit, which is what both pressed branches
			// below keep.
			result <<= 1;
			// PC keys that map onto an MSX key combined with shift or alt
			if((keys[index] >= KeyEvent.VK_F1 && keys[index] <= KeyEvent.VK_F5 && inputProvider.isKeyDown(keys[index] + 5))
				|| (keys[index] == KeyEvent.VK_DOWN && inputProvider.isKeyDown(KeyEvent.VK_PAGE_DOWN))
				|| (keys[index] == KeyEvent.VK_UP && inputProvider.isKeyDown(KeyEvent.VK_PAGE_UP))
				|| (keys[index] == '=' && inputProvider.isKeyDown(KeyEvent.VK_PLUS))
				|| (keys[index] == '.' && inputProvider.isKeyDown(KeyEvent.VK_GREATER))
				|| (keys[index] == ',' && inputProvider.isKeyDown(KeyEvent.VK_LESS))
				);
			else if(inputProvider.isKeyDown(keys[index]) || (keys[index] == KeyEvent.VK_SHIFT && shouldPressShift()) || (keys[index] == KeyEvent.VK_ALT && shouldPressAlt()))
				result |= 0;
			else
				result |= 1;
		}
		// On row 8 with only space held, bit 0 alone is clear, so the result is 0xFE.
		return result;
	}
}
