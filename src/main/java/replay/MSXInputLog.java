package replay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The input log of an MSX movie. The line "LogKey:" names the buttons, separated by '|' (a '#'
 * starts another controller), and each following line up to "[/Input]" holds one frame: a
 * character per button, '.' when it is up and any other when it is down, the '|' between them
 * ignored. Keyboard buttons are named after the MSX keys, optionally after "Key ", e.g. "Key A",
 * "Key SHIFT", "Key RETURN", "Key NUM5"; the other buttons are not part of the keyboard and are
 * skipped.
 */
public class MSXInputLog implements InputLog {
	/**
	 * Each row is one MSX keyboard line, listed from bit 7 down to bit 0, as in MSXKeyboard.
	 */
	private static final String[][] KEYS =
	{
		{"7", "6", "5", "4", "3", "2", "1", "0"},
		{";", "]", "[", "\\", "=", "-", "9", "8"},
		{"B", "A", "DEAD", "/", ".", ",", "`", "'"},
		{"J", "I", "H", "G", "F", "E", "D", "C"},
		{"R", "Q", "P", "O", "N", "M", "L", "K"},
		{"Z", "Y", "X", "W", "V", "U", "T", "S"},
		{"F3", "F2", "F1", "CODE", "CAPS", "GRAPH", "CTRL", "SHIFT"},
		{"RETURN", "SELECT", "BACK", "STOP", "TAB", "ESC", "F5", "F4"},
		{"RIGHT", "DOWN", "UP", "LEFT", "DEL", "INS", "HOME", "SPACE"},
		{"NUM4", "NUM3", "NUM2", "NUM1", "NUM0", "NUM/", "NUM+", "NUM*"},
		{"NUM.", "NUM,", "NUM-", "NUM9", "NUM8", "NUM7", "NUM6", "NUM5"},
	};

	/** For each button of the log its row * 8 + bit in the keyboard matrix, or -1. */
	private final int[] buttons;
	/**
	 * Lines are kept raw and parsed only when next reaches them.
	 */
	private final List<String> frames = new ArrayList<String>();
	/**
	 * Index of the next frame next will return.
	 */
	private int frame;

	MSXInputLog(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			String line = reader.readLine();
			// Any header lines before LogKey are skipped.
			while (line != null && !line.startsWith("LogKey:")) {
				line = reader.readLine();
			}
			if (line == null) {
				throw new IOException("The input log has no LogKey line.");
			}
			List<Integer> buttons = new ArrayList<Integer>();
			// E.g. "LogKey:#Key A|Key B|" gives "#Key A" and "Key B"; split drops trailing empty
			// names.
			for (String name : line.substring("LogKey:".length()).split("\\|")) {
				// '#' marks another controller and is not part of the name.
				if (name.startsWith("#")) {
					name = name.substring(1);
				}
				// Empty names from "||" take no column in a frame.
				if (!name.isEmpty()) {
					// Unknown names give -1 but still keep their column.
					buttons.add(matrixPosition(name));
				}
			}
			this.buttons = buttons.stream().mapToInt(Integer::intValue).toArray();
			line = reader.readLine();
			// Frames end at "[/Input]" or at the end of the stream.
			while (line != null && !line.startsWith("[/Input]")) {
				frames.add(line);
				line = reader.readLine();
			}
		} finally {
			reader.close();
		}
	}

	private static int matrixPosition(String name) {
		if (name.startsWith("Key ")) {
			name = name.substring("Key ".length());
		}
		for (int row = 0; row < KEYS.length; row++) {
			for (int index = 0; index < KEYS[row].length; index++) {
				if (KEYS[row][index].equalsIgnoreCase(name)) {
					// Bits count from the right: "A" in row 2 at index 1 gives 2 * 8 + 6 = 22;
					// "SHIFT" gives 48.
					return row * 8 + 7 - index;
				}
			}
		}
		return -1;
	}

	@Override
	public boolean hasNext() {
		return frame < frames.size();
	}

	/**
	 * Moves on to the next frame and returns its keyboard rows, active-low: a pressed key's bit is
	 * 0.
	 */
	public int[] next() throws ParseException {
		// Throws IndexOutOfBoundsException when hasNext is false.
		String line = frames.get(frame++);
		int[] rows = new int[KEYS.length];
		// Every key starts released, as all bits are set.
		Arrays.fill(rows, 0xff);
		int button = 0;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '|') {
				continue;
			}
			// Extra columns are not applied but still counted, so the check below reports them.
			if (button < buttons.length && c != '.' && buttons[button] >= 0) {
				// E.g. position 22 clears bit 6 of row 2, giving 0xBF.
				rows[buttons[button] >> 3] &= ~(1 << (buttons[button] & 7));
			}
			button++;
		}
		// The frame is used up even when this fails.
		if (button != buttons.length) {
			// frame - 1 is the line just read, counting from 0.
			throw new ParseException("Frame " + (frame - 1) + " of the input log has " + button + " inputs instead of "
					+ buttons.length + ": " + line);
		}
		return rows;
	}
}
