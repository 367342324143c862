package jinput;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.java.games.input.Component;
import net.java.games.input.Component.Identifier;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;

/**
 * The gamepads and joysticks JInput finds, by slot: slot i is index i of getControllerNames().
 * <p>
 * An input of a controller is a number: component index * 4 plus a direction. A button uses
 * direction 0 (pressed); an axis uses 0 (positive) and 1 (negative), which count only beyond the
 * controller's threshold; a hat uses 0 Up, 1 Right, 2 Down and 3 Left.
 * <p>
 * Where JInput has no native library for the running system, there are no controllers.
 */
public class JInputHandler {
	/**
	 * The native libraries of the natives jar for each system family, by file extension.
	 */
	private static final String[][] LIBRARIES = {
		{"Windows", ".dll"},
		{"Mac", ".jnilib"},
		{"", ".so"},
	};
	/**
	 * Only the entries whose name ends with the extension chosen below are copied, and an entry
	 * missing from the class path is skipped.
	 */
	private static final String[] LIBRARY_FILES = {
		"jinput-raw_64.dll", "jinput-dx8_64.dll", "jinput-wintab.dll", "libjinput-osx.jnilib", "libjinput-linux64.so",
	};
	private static final String[] DIRECTIONS = {"+", "-"};
	private static final String[] HAT_DIRECTIONS = {"Up", "Right", "Down", "Left"};

	private static Controller[] controllers;
	private static float[] thresholds;

	/**
	 * Copies the native libraries of the running system from the class path into libDir, and
	 * tells JInput to load them from there.
	 */
	public static void extractJInputLibraries(File libDir) throws IOException {
		String os = System.getProperty("os.name", "");
		String extension = null;
		for (String[] library : LIBRARIES) {
			// The last entry's empty prefix matches every os.name, so extension is never null and
			// any system other than Windows and Mac gets the .so files. That entry must stay last.
			if (os.startsWith(library[0])) {
				extension = library[1];
				break;
			}
		}
		// Creates libDir when needed. Files already in it are overwritten.
		libDir.mkdirs();
		for (String name : LIBRARY_FILES) {
			if (!name.endsWith(extension)) {
				continue;
			}
			InputStream in = JInputHandler.class.getClassLoader().getResourceAsStream(name);
			if (in == null) {
				continue;
			}
			// Listing the stream in the try closes it even when the copy fails, and the
			// IOException goes on to the caller.
			try (in; OutputStream out = new FileOutputStream(new File(libDir, name))) {
				in.transferTo(out);
			}
		}
		// JInput reads this property when it loads its plugins, so this has to run before the
		// first getControllerNames.
		System.setProperty("net.java.games.input.librarypath", libDir.getAbsolutePath());
	}

	/**
	 * Looks for the gamepads and joysticks on the first call; each gets the threshold 0.25 until
	 * setThreshold. Later calls give the same list.
	 */
	public static synchronized String[] getControllerNames() {
		// Looked up only once. A controller plugged in later is not seen.
		if (controllers == null) {
			List<Controller> found = new ArrayList<>();
			// Throwable also catches the UnsatisfiedLinkError of a missing native library.
			try {
				for (Controller controller : ControllerEnvironment.getDefaultEnvironment().getControllers()) {
					if (controller.getType() == Controller.Type.GAMEPAD || controller.getType() == Controller.Type.STICK) {
						found.add(controller);
					}
				}
			} catch (Throwable e) {
				// no native library for this system: no controllers
				found.clear();
			}
			controllers = found.toArray(new Controller[found.size()]);
			thresholds = new float[controllers.length];
			Arrays.fill(thresholds, 0.25f);
		}
		String[] names = new String[controllers.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = controllers[i].getName();
		}
		return names;
	}

	/**
	 * False until getControllerNames has run once, so until then every per-controller method
	 * returns its default.
	 */
	private static boolean exists(int controller) {
		return controllers != null && controller >= 0 && controller < controllers.length;
	}

	public static synchronized void setThreshold(int controller, float threshold) {
		if (exists(controller)) {
			thresholds[controller] = threshold;
		}
	}

	/**
	 * Reads the current state of the controller; returns false when it is gone.
	 */
	public static synchronized boolean poll(int controller) {
		return exists(controller) && controllers[controller].poll();
	}

	/**
	 * The number of input numbers of the controller, as of its components.
	 */
	public static synchronized int getInputCount(int controller) {
		// Always 4 numbers per component, whatever its kind, so some numbers are never active. For
		// example, 3 components give 12 inputs, and input 9 is component 2, direction 1.
		return exists(controller) ? controllers[controller].getComponents().length * 4 : 0;
	}

	/**
	 * Whether the input was active at the last poll.
	 */
	public static synchronized boolean isInputActive(int controller, int input) {
		// For an unknown controller the count is 0, so this also keeps a bad controller index from
		// reaching the arrays.
		if (input < 0 || input >= getInputCount(controller)) {
			return false;
		}
		Component component = controllers[controller].getComponents()[input / 4];
		int direction = input % 4;
		float value = component.getPollData();
		// The value must equal one of JInput's POV constants exactly. Any other value, such as the
		// centre, makes all four directions inactive.
		if (component.getIdentifier() == Identifier.Axis.POV) {
			switch (direction) {
			case 0:
				return value == Component.POV.UP_LEFT || value == Component.POV.UP || value == Component.POV.UP_RIGHT;
			case 1:
				return value == Component.POV.UP_RIGHT || value == Component.POV.RIGHT || value == Component.POV.DOWN_RIGHT;
			case 2:
				return value == Component.POV.DOWN_RIGHT || value == Component.POV.DOWN || value == Component.POV.DOWN_LEFT;
			default:
				return value == Component.POV.DOWN_LEFT || value == Component.POV.LEFT || value == Component.POV.UP_LEFT;
			}
		}
		if (component.getIdentifier() instanceof Identifier.Button) {
			// Directions 1 to 3 of a button are never active.
			return direction == 0 && value >= 0.5f;
		}
		float threshold = thresholds[controller];
		switch (direction) {
		case 0:
			return value > threshold;
		case 1:
			return value < -threshold;
		// Directions 2 and 3 of an axis are never active.
		default:
			return false;
		}
	}

	/**
	 * The name of the input as the user reads it, e.g. "Button 0", "X Axis -" or "Hat Up".
	 */
	public static synchronized String getInputName(int controller, int input) {
		if (input < 0 || input >= getInputCount(controller)) {
			return "";
		}
		Component component = controllers[controller].getComponents()[input / 4];
		int direction = input % 4;
		if (component.getIdentifier() == Identifier.Axis.POV) {
			return component.getName() + " " + HAT_DIRECTIONS[direction];
		}
		// A button, and an axis direction of 2 or 3, get the bare component name.
		if (component.getIdentifier() instanceof Identifier.Button || direction > 1) {
			return component.getName();
		}
		return component.getName() + " " + DIRECTIONS[direction];
	}

	/**
	 * The position of the controller's X (axis 0) or Y (axis 1) axis from the last poll, -1 to 1,
	 * 0 within the threshold.
	 */
	public static synchronized float getAxis(int controller, int axis) {
		if (!exists(controller)) {
			return 0;
		}
		Component component = controllers[controller].getComponent(axis == 0 ? Identifier.Axis.X : Identifier.Axis.Y);
		if (component == null) {
			return 0;
		}
		float value = component.getPollData();
		// The value is not rescaled, so it jumps from 0 to the threshold. With 0.25, a reading of
		// 0.2 gives 0 and -0.3 gives -0.3.
		return Math.abs(value) > thresholds[controller] ? value : 0;
	}
}
