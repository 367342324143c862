/*
 * Checks MSXReplayKeyboard against input logs packed into .bk2 zips by bk2(). Each frame's log
 * line sets the keyboard rows read through readData, and frameFinished moves on to the next line.
 * Once the log ends, or after a line fails to parse, key state comes from the host-key predicate
 * instead. Parse failures are passed to the handler given to the constructor.
 */
package replay;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Ctrl+Alt+Shift+R replay: a .bk2 zip's input log, plugged in as the MSX keyboard, presses one
 * frame of keys per frame and then hands over to the host keyboard.
 */
public class MSXReplayKeyboardTest {
	@TempDir
	Path dir;

	/**
	 * Writes a bk2 zip with the given entries, name and text in turn.
	 */
	public static File bk2(Path dir, String fileName, String... entries) throws IOException {
		// The varargs are taken as name/text pairs; an odd count runs past the array at entries[i
		// + 1].
		File file = dir.resolve(fileName).toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return file;
	}

	/**
	 * A # starts a new column group, and each frame line gives one character per column with a dot
	 * for released, so |..|UAS.| presses P1 Up, A and SHIFT.
	 */
	public static final String INPUT_LOG = "[Input]\n"
			+ "LogKey:#Reset|Power|#P1 Up|Key A|Key SHIFT|Key SPACE|\n"
			+ "|..|....|\n"
			+ "|..|.A..|\n"
			+ "|..|UAS.|\n"
			+ "|..|...s|\n"
			+ "[/Input]\n";

	@Test
	void replaysOneFramePerFrameThenHostKeys() throws IOException {
		List<Integer> hostKeys = new ArrayList<Integer>();
		try (Bk2ReplayData replay = new Bk2ReplayData(bk2(dir, "movie.bk2", "Input Log.txt", INPUT_LOG))) {
			List<ParseException> errors = new ArrayList<ParseException>();
			MSXReplayKeyboard keyboard = new MSXReplayKeyboard(replay.getMSXInputLog(), hostKeys::contains, errors::add);
			// rows 2 (A is bit 6), 6 (SHIFT is bit 0) and 8 (SPACE is bit 0) for each frame
			int[][] expected = {{0xff, 0xff, 0xff}, {0xbf, 0xff, 0xff}, {0xbf, 0xfe, 0xff}, {0xff, 0xff, 0xfe}};
			// Keyboard rows are active low: frame 2 presses A, clearing bit 6 of row 2 (0xbf), and
			// frame 4 presses SPACE, clearing bit 0 of row 8 (0xfe).
			for (int[] rows : expected) {
				keyboard.setSelectedLine(2);
				assertEquals(rows[0], keyboard.readData(0));
				keyboard.setSelectedLine(6);
				assertEquals(rows[1], keyboard.readData(0));
				keyboard.setSelectedLine(8);
				assertEquals(rows[2], keyboard.readData(0));
				keyboard.frameFinished();
			}
			assertFalse(replay.getMSXInputLog().hasNext());
			hostKeys.add((int) 'A');
			keyboard.setSelectedLine(2);
			assertEquals(0xbf, keyboard.readData(0));
			assertTrue(errors.isEmpty());
		}
	}

	@Test
	void badLineGoesToHandlerAndHostKeysTakeOver() throws IOException {
		// There is no [Input] header, and the second line has one column for a two-key group.
		// Frame 1 presses A, and the bad line is reported once. The third line's A never shows up
		// in the reads, so the replay does not resume after the error.
		String log = "LogKey:#Key A|Key B|\n|A.|\n|A|\n|AB|\n";
		try (Bk2ReplayData replay = new Bk2ReplayData(bk2(dir, "bad.bk2", "Input Log.txt", log))) {
			List<ParseException> errors = new ArrayList<ParseException>();
			MSXReplayKeyboard keyboard = new MSXReplayKeyboard(replay.getMSXInputLog(), key -> false, errors::add);
			keyboard.setSelectedLine(2);
			assertEquals(0xbf, keyboard.readData(0));
			keyboard.frameFinished();
			assertEquals(1, errors.size());
			assertEquals(0xff, keyboard.readData(0));
			keyboard.frameFinished();
			assertEquals(0xff, keyboard.readData(0));
			assertEquals(1, errors.size());
		}
	}
}
