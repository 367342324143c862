package platform;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import system.GameBoy;

/**
 * The main window started by main() under Xvfb, driven as a user would: the Game Boy ROM it opens
 * shows its pixels in the frame, File > State saves slot 1 and loads it back, and a ROM dragged onto
 * the window opens.
 */
class MainWindowTest {
	/**
	 * Copied byte for byte into the ROM header at $0104-$0133, 48 bytes in all.
	 */
	private static final int[] LOGO = { 0xCE, 0xED, 0x66, 0x66, 0xCC, 0x0D, 0x00, 0x0B, 0x03, 0x73, 0x00, 0x83, 0x00, 0x0C, 0x00, 0x0D, 0x00, 0x08, 0x11, 0x1F, 0x88, 0x89,
			0x00, 0x0E, 0xDC, 0xCC, 0x6E, 0xE6, 0xDD, 0xDD, 0xD9, 0x99, 0xBB, 0xBB, 0x67, 0x63, 0x6E, 0x0E, 0xEC, 0xCC, 0xDD, 0xDC, 0x99, 0x9F, 0xBB, 0xB9, 0x33, 0x3E };

	@TempDir
	static File dir;
	/**
	 * Set once the frame shows, and shared by all tests, so they all run against the one running
	 * program.
	 */
	private static Emulicious window;
	/** Saving to a slot makes the save state folder in the home directory (here the working one) */
	private static final boolean saveStateDirectoryExisted = new File("sstates").exists();

	/** Writes $5A to RAM $C000 and draws tile 0 (all of the screen) as stripes of 4 black and 4 white pixels */
	private static File gameBoyROM(String name) throws Exception {
		// Runs from $0150. Each of tile 0's 8 rows gets $F0 in both bit planes, which gives 4
		// pixels of colour 3 and then 4 of colour 0.
		int[] program = { 0x31, 0xFE, 0xFF, // LD SP,$FFFE
				0x3E, 0x5A, 0xEA, 0x00, 0xC0, // LD A,$5A; LD ($C000),A
				0xAF, 0xE0, 0x40, // XOR A; LDH ($40),A  LCD off
				0x3E, 0xE4, 0xE0, 0x47, // LD A,$E4; LDH ($47),A  BGP
				0x21, 0x00, 0x80, 0x06, 0x10, 0x3E, 0xF0, // LD HL,$8000; LD B,16; LD A,$F0
				0x22, 0x05, 0x20, 0xFC, // loop: LD (HL+),A; DEC B; JR NZ,loop
				0x3E, 0x91, 0xE0, 0x40, // LD A,$91; LDH ($40),A  LCD on
				0x18, 0xFE }; // JR -2
		// 32 KB, all zero except what follows. $0100 stays 0, a NOP, so execution reaches the JP
		// at $0101.
		byte[] rom = new byte[0x8000];
		rom[0x101] = (byte) 0xC3; // JP $0150
		rom[0x102] = 0x50;
		rom[0x103] = 0x01;
		for (int i = 0; i < LOGO.length; i++)
			rom[0x104 + i] = (byte) LOGO[i];
		int checksum = 0;
		// Header checksum over $0134-$014C, computed as x = x - byte - 1. Those 25 bytes are all
		// zero here, so the sum comes to -25, stored as $E7.
		for (int i = 0x134; i < 0x14d; i++)
			checksum = checksum - rom[i] - 1;
		rom[0x14d] = (byte) checksum;
		for (int i = 0; i < program.length; i++)
			rom[0x150 + i] = (byte) program[i];
		File file = new File(dir, name);
		Files.write(file.toPath(), rom);
		return file;
	}

	@BeforeAll
	static void start() throws Exception {
		// the settings are saved on exit into <user.home>/.config/emulicious
		new File(dir, ".config/emulicious").mkdirs();
		System.setProperty("user.home", dir.getPath());
		Emulicious.getProperties().setProperty("Update", "0");
		// The ROM is given on the command line, so the program opens it at start.
		Emulicious.main(new String[] {"-nojoy", "-muted", gameBoyROM("stripes.gb").getPath()});
		// main() returns before the window is ready, so this waits up to 500 × 20 ms = 10 s for a
		// showing Emulicious frame and a running Game Boy.
		for (int i = 0; i < 500 && (window == null || !(Emulicious.getEmulatedSystem() instanceof GameBoy)); i++) {
			Thread.sleep(20);
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof Emulicious && frame.isShowing()) {
					window = (Emulicious) frame;
				}
			}
		}
		assertInstanceOf(GameBoy.class, Emulicious.getEmulatedSystem());
	}

	@AfterAll
	static void removeStates() {
		// Removes only the states of stripes.gb. The folder goes only if this run created it, and
		// delete() leaves it in place if anything else remains in it.
		for (File file : new File("sstates").listFiles((d, name) -> name.startsWith("stripes.")))
			file.delete();
		if (!saveStateDirectoryExisted) new File("sstates").delete();
	}

	private static <T extends Component> T find(Container container, Class<T> type) {
		// A JMenu's items live in its popup rather than among its children, hence
		// getMenuComponents().
		for (Component component : container instanceof JMenu ? ((JMenu) container).getMenuComponents() : container.getComponents()) {
			if (type.isInstance(component)) return type.cast(component);
			if (component instanceof Container) {
				T found = find((Container) component, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The menu item at the end of a path of texts; "#n" is the n-th item */
	private static JMenuItem menuItem(String... path) {
		Container menu = window.getJMenuBar();
		JMenuItem item = null;
		for (String text : path) {
			int index = 0;
			// Reset for each level, so a text that isn't found gives null and the next level
			// fails.
			item = null;
			for (Component component : menu instanceof JMenu ? ((JMenu) menu).getMenuComponents() : menu.getComponents()) {
				// index counts only the JMenuItems passed before the match, so separators don't
				// shift "#n". Because of ||, it advances only when the text didn't match.
				if (component instanceof JMenuItem && (text.equals(((JMenuItem) component).getText()) || text.equals("#" + index++))) {
					item = (JMenuItem) component;
					break;
				}
			}
			menu = item;
		}
		return item;
	}

	@Test
	void theFrameShowsTheROMsPixels() throws Exception {
		Robot robot = new Robot();
		DisplayWindow display = find(window.getContentPane(), DisplayWindow.class);
		boolean stripes = false;
		// Retries for up to 100 × 100 ms, since the picture appears only after the program turns
		// the LCD on and the frame repaints. The position is read again on each try.
		for (int i = 0; i < 100 && !stripes; i++) {
			Thread.sleep(100);
			Point origin = display.getLocationOnScreen();
			// One screen row, 4 pixels below the display's top edge.
			BufferedImage image = robot.createScreenCapture(new Rectangle(origin.x, origin.y + 4, display.getWidth(), 1));
			// somewhere along the line: 4 black, 4 white, 4 black pixels
			for (int x = 0; x + 12 <= image.getWidth() && !stripes; x++) {
				stripes = true;
				for (int j = 0; j < 12; j++)
					stripes &= (image.getRGB(x + j, 0) & 0xffffff) == (j / 4 == 1 ? 0xffffff : 0);
			}
		}
		assertTrue(stripes);
	}

	@Test
	void fileStateSavesAndLoadsSlot1() throws Exception {
		GameBoy gameBoy = (GameBoy) Emulicious.getEmulatedSystem();
		// Waits up to 2 s for the program's write, so the saved state holds $5A.
		for (int i = 0; i < 100 && gameBoy.getByte(0xc000) != 0x5a; i++)
			Thread.sleep(20);
		// Save State: "Save State...", "Save State on Exit", then slots 1 to 9; Load State has two more items before them
		SwingUtilities.invokeAndWait(() -> menuItem("File", "State", "Save State", "#2").doClick());
		// The state file is named after the ROM plus the slot number.
		assertTrue(new File("sstates", "stripes.sn1").length() > 0x2000);
		// Changed so that only loading the state can bring $5A back.
		gameBoy.setByte(0xc000, 0x11);
		SwingUtilities.invokeAndWait(() -> menuItem("File", "State", "Load State", "#4").doClick());
		assertEquals(0x5a, ((GameBoy) Emulicious.getEmulatedSystem()).getByte(0xc000));
	}

	@Test
	void aROMDroppedOnTheWindowOpens() throws Exception {
		File rom = gameBoyROM("dropped.gb");
		JFrame[] source = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			// The drag source is a list whose transfer offers the ROM as a file list, the flavor a
			// file dragged from a file manager carries.
			JList<String> list = new JList<>(new String[] {rom.getName()});
			list.setDragEnabled(true);
			list.setTransferHandler(new TransferHandler() {
				@Override
				public int getSourceActions(JComponent c) {
					return COPY;
				}

				@Override
				protected Transferable createTransferable(JComponent c) {
					return new Transferable() {
						public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {DataFlavor.javaFileListFlavor}; }
						public boolean isDataFlavorSupported(DataFlavor flavor) { return DataFlavor.javaFileListFlavor.equals(flavor); }
						public Object getTransferData(DataFlavor flavor) { return Arrays.asList(rom); }
					};
				}
			});
			source[0] = new JFrame();
			source[0].add(list);
			source[0].setBounds(500, 400, 200, 100);
			source[0].setVisible(true);
		});
		try {
			// Gives the source window time to show before its position is read.
			Thread.sleep(500);
			Robot robot = new Robot();
			Point from = source[0].getContentPane().getLocationOnScreen();
			Point to = window.getContentPane().getLocationOnScreen();
			to.translate(window.getContentPane().getWidth() / 2, window.getContentPane().getHeight() / 2);
			// Presses inside the list's only row.
			robot.mouseMove(from.x + 10, from.y + 8);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			// Moves in 21 steps with 30 ms pauses, so the drag gesture is recognised and the
			// target sees the pointer pass over it.
			for (int i = 0; i <= 20; i++) {
				robot.mouseMove(from.x + 10 + (to.x - from.x - 10) * i / 20, from.y + 8 + (to.y - from.y - 8) * i / 20);
				Thread.sleep(30);
			}
			// Lets the target accept the drag before the drop.
			Thread.sleep(200);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			// Waits up to 5 s for the dropped ROM to open.
			for (int i = 0; i < 100 && !rom.equals(Emulicious.getROMfile()); i++)
				Thread.sleep(50);
			assertEquals(rom, Emulicious.getROMfile());
		} finally {
			// Disposed on the event thread even when the drop failed.
			SwingUtilities.invokeAndWait(source[0]::dispose);
		}
	}
}
