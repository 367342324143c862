package components.input;

/**
 * Gives the state of the keys of the host keyboard by key code.
 */
public interface KeyInputProvider {
	/**
	 * keyCode is a host key code, numbered as the provider defines.
	 */
	public boolean isKeyDown(int keyCode);
}
