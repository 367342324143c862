package components.input;

/**
 * Gives where a pointer (mouse, light gun) points on the emulated screen.
 */
public interface PointerInputProvider {
	public int getX();

	public int getY();

	public boolean isOnScreen();

	public void frameFinished();
}
