/*
 * Builds one DMG GameBoy for the whole class, shown on a DisplayWindow inside an AWT frame. It
 * writes tile, map, OAM, palette and LCD registers through writeByte, then runs frames so the
 * frame buffer holds the scene. Tests read pixels back from the DisplayWindow and from viewer
 * windows opened on the same renderer. Settings changed through GBDisplayWindow's static setters
 * are shared by every display, so each test sets them back to null. A separate Game Boy Color
 * started from its Emulicious boot ROM checks the colour correction matrix.
 */
package output;

import static org.junit.jupiter.api.Assertions.assertEquals;

import components.cartridge.GBCartridge;
import components.input.ButtonInputProvider;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import network.Network;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import platform.DisplayWindow;
import platform.viewers.PaletteViewer;
import platform.viewers.SpriteViewer;
import platform.viewers.TileViewer;
import platform.viewers.TilemapViewer;
import platform.viewers.ViewerWindow;
import system.GameBoy;
import system.GameBoyColor;

/**
 * A Game Boy with a known VRAM, OAM and palette state draws the expected pixels into the frame
 * buffer, and the tile, tile map, sprite and palette views draw the same state.
 */
class GBDisplayWindowTest {
	/**
	 * DMG shades as 0xRRGGBB from white to black; under BGP $E4, colour n maps to SHADES[n].
	 */
	private static final int[] SHADES = { 0xffffff, 0xb6b6b6, 0x676767, 0x000000 };

	private static Frame frame;
	private static DisplayWindow displayWindow;
	private static GBDisplayWindow gbDisplayWindow;
	private static GameBoy gameBoy;

	@BeforeAll
	static void setUp() {
		frame = new Frame();
		displayWindow = new DisplayWindow();
		frame.add(displayWindow);
		frame.pack();
		gbDisplayWindow = new GBDisplayWindow(displayWindow);
		gameBoy = new GameBoy(gbDisplayWindow, new Buttons(), new GBSoundOutput(44100, 60), new Network());
		int[] rom = new int[0x8000];
		rom[0x100] = 0x18; // jr -2
		rom[0x101] = 0xfe;
		gameBoy.insertCartridge(new GBCartridge(rom));
		gameBoy.reset();

		write(0xff40, 0x00); // LCD off
		// tile 1: every row has the colours 0 1 2 3 0 1 2 3
		for (int row = 0; row < 8; row++) {
			// The low plane $55 (01010101) and the high plane $33 (00110011) are paired bit by bit
			// from the left, so pixel 3 gets a 1 from both and has colour 3.
			write(0x8010 + row * 2, 0x55);
			write(0x8011 + row * 2, 0x33);
		}
		write(0x9800, 1); // background (0, 0)
		write(0x9c00, 1); // window (0, 0)
		// sprite 0 at screen (16, 8), OBP0; sprite 1 at (0, 0), x-flipped, OBP1, behind the background
		int[] oam = { 24, 24, 1, 0x00, 16, 8, 1, 0xb0 };
		// OAM holds Y+16 and X+8, so 24,24 puts sprite 0 at (16, 8) and 16,8 puts sprite 1 at (0,
		// 0); attribute $B0 sets bit 7 (behind background), bit 5 (x flip) and bit 4 (OBP1).
		for (int i = 0; i < oam.length; i++) {
			write(0xfe00 + i, oam[i]);
		}
		write(0xff47, 0xe4); // BGP: colour n is shade n
		write(0xff48, 0x1b); // OBP0: colour n is shade 3 - n
		write(0xff49, 0xe4); // OBP1
		write(0xff4a, 0); // WY
		write(0xff4b, 87); // WX: the window starts at x 80
		// $F3 leaves bit 3 clear, so the background uses map $9800 while the window uses $9C00.
		write(0xff40, 0xf3); // LCD, window (map 9C00), tiles 8000, sprites, background on
		gameBoy.execute(gameBoy.getCyclesPerFrame() * 3);
	}

	@AfterAll
	static void tearDown() {
		GBDisplayWindow.setDmgColors(null);
		frame.dispose();
	}

	private static void write(int address, int value) {
		gameBoy.writeByte(address, value, 4);
	}

	@Test
	void drawsBackgroundWindowAndSpritesIntoTheFrame() {
		// sprite 1 shows only where the background has colour 0
		int[] line0 = { 3, 1, 2, 3, 3, 1, 2, 3, 0 };
		// At x 0 and 4 the background has colour 0, so sprite 1 (flipped row 3 2 1 0 3 2 1 0
		// through OBP1) shows shade 3. Elsewhere the background shade shows, and x 8 is map entry
		// 1, tile 0, colour 0.
		for (int x = 0; x < line0.length; x++) {
			assertEquals(SHADES[line0[x]], displayWindow.getColorDirect(x, 0), "x " + x);
		}
		for (int x = 0; x < 8; x++) {
			assertEquals(SHADES[x & 3], displayWindow.getColorDirect(80 + x, 7), "window x " + x);
			// sprite 0: colour 0 is transparent, the others go through OBP0
			assertEquals(SHADES[(x & 3) == 0 ? 0 : 3 - (x & 3)], displayWindow.getColorDirect(16 + x, 8), "sprite x " + x);
		}
		// x 88 is the window's second tile, map entry $9C01, which holds tile 0 and so colour 0.
		assertEquals(SHADES[0], displayWindow.getColorDirect(88, 7));

		GBDisplayWindow.setDmgColors(new int[] { 0xd0f7d0, 0x6fbf6f, 0x346934, 0x082108 });
		gameBoy.execute(gameBoy.getCyclesPerFrame());
		// Pixel (3, 1) has background colour 3, so after one more frame it takes the fourth custom
		// colour.
		assertEquals(0x082108, displayWindow.getColorDirect(3, 1));
		GBDisplayWindow.setDmgColors(null);

		// scrolled by 3: the background tile's colour 3 hides sprite 1, its colour 0 does not
		write(0xff43, 3);
		gameBoy.execute(gameBoy.getCyclesPerFrame());
		assertEquals(SHADES[3], displayWindow.getColorDirect(0, 1));
		// Screen x 5 shows background x 8, colour 0; sprite 1 there is tile x 2 after the flip,
		// colour 2, and OBP1 maps it to shade 2.
		assertEquals(SHADES[2], displayWindow.getColorDirect(5, 1));
		write(0xff43, 0);
		// Scrolling back and drawing a frame restores the shared picture that the other tests
		// read.
		gameBoy.execute(gameBoy.getCyclesPerFrame());
	}

	@Test
	void gbcColourCorrectionMixesTheColourChannels() {
		DisplayWindow display = new DisplayWindow();
		Frame gbcFrame = new Frame();
		gbcFrame.add(display);
		gbcFrame.pack();
		try {
			GameBoyColor gbc = new GameBoyColor(new GBDisplayWindow(display), new Buttons(), new GBSoundOutput(44100, 60), new Network());
			gbc.setBootROM(GameBoyColor.createEmuliciousBootROM());
			int[] rom = new int[0x8000];
			rom[0x100] = 0x18; // jr -2
			rom[0x101] = 0xfe;
			rom[0x143] = 0x80; // CGB mode
			gbc.insertCartridge(new GBCartridge(rom));
			gbc.execute(gbc.getCyclesPerFrame() * 5);
			// Address/value pairs: LCD off; VRAM bank 1, where $9800 holds the attributes of map
			// entry 0 (0 selects palette 0); back to bank 0; and BCPS $80, which selects palette
			// byte 0 with auto-increment.
			int[] writes = { 0xff40, 0x00, 0xff4f, 1, 0x9800, 0, 0xff4f, 0, 0xff68, 0x80 };
			for (int i = 0; i < writes.length; i += 2) {
				gbc.writeByte(writes[i], writes[i + 1], 4);
			}
			for (int i = 0; i < 4; i++) { // background palette 0: four times red ($001F)
				// Each colour is written low byte first, so $001F is red at full strength in the
				// low five bits. Because all four colours of palette 0 are red, pixel (0, 0) is
				// red whichever tile the map holds.
				gbc.writeByte(0xff69, 0x1f, 4);
				gbc.writeByte(0xff69, 0x00, 4);
			}
			gbc.writeByte(0xff40, 0x91, 4);
			gbc.execute(gbc.getCyclesPerFrame() * 2);
			assertEquals(0xff0000, display.getColorDirect(0, 0));
			// the default correction of Options > Emulation > Game Boy Color > Color Correction
			GBDisplayWindow.setCgbColorCorrection(new int[] { 0x36, 0x07, 0x06, 0x0a, 0x28, 0x17, 0x06, 0x07, 0x36 });
			gbc.execute(gbc.getCyclesPerFrame());
			assertEquals(0xc52010, display.getColorDirect(0, 0));
			// Disabled
			GBDisplayWindow.setCgbColorCorrection(new int[9]);
			gbc.execute(gbc.getCyclesPerFrame());
			assertEquals(0xff0000, display.getColorDirect(0, 0));
		} finally {
			// The setting is static, so it is restored even when an assertion fails.
			GBDisplayWindow.setCgbColorCorrection(null);
			gbcFrame.dispose();
		}
	}

	@Test
	void viewersDrawTilesTilemapSpritesAndPalettes() throws Exception {
		BufferedImage tiles = viewerImage(() -> {
			TileViewer.setTilesetRenderer(gbDisplayWindow);
			TileViewer.open(frame, false);
		}, TileViewer::close);
		// 384 tiles at 32 per row, 8 pixels each, give a 256 by 96 image. Tile 1 starts at x 8, so
		// x 11 is its colour-3 pixel and x 12 its colour-0 pixel.
		assertEquals(new Dimension(32 * 8, 384 / 32 * 8), new Dimension(tiles.getWidth(), tiles.getHeight()));
		assertEquals(SHADES[3], tiles.getRGB(8 + 3, 5) & 0xffffff);
		assertEquals(SHADES[0], tiles.getRGB(8 + 4, 5) & 0xffffff);
		assertEquals(3, gbDisplayWindow.getTilePixelColor(1, 11, 0));

		BufferedImage tilemap = viewerImage(() -> {
			TilemapViewer.setTilemapRenderer(gbDisplayWindow);
			TilemapViewer.open(frame, false);
		}, TilemapViewer::close);
		assertEquals(SHADES[3], tilemap.getRGB(3, 1) & 0xffffff);
		// the outline of the screen area is drawn inverted
		assertEquals(SHADES[3], tilemap.getRGB(100, 0) & 0xffffff);
		// Row 0 and column 159 lie on the screen outline over colour-0 tiles and read shade 3;
		// (100, 1) lies inside and keeps shade 0.
		assertEquals(SHADES[0], tilemap.getRGB(100, 1) & 0xffffff);
		assertEquals(SHADES[3], tilemap.getRGB(159, 50) & 0xffffff);
		assertEquals(1, gbDisplayWindow.getTilemapEntryTile(0, gbDisplayWindow.getTilemapData(0)));
		// the tile map view asks for (entry, selected map); map 2 is 9C00
		assertEquals(0x1c21, gbDisplayWindow.getVRAMAddressOfTilemapEntry(33, 2));

		BufferedImage sprites = viewerImage(() -> {
			SpriteViewer.setSpriteRenderer(gbDisplayWindow);
			SpriteViewer.open(frame, false);
		}, SpriteViewer::close);
		// (1, 0) matches sprite 0's colour 1 through OBP0 (shade 2), and (8, 0) matches sprite 1's
		// first pixel, colour 3 after the flip, through OBP1.
		assertEquals(SHADES[2], sprites.getRGB(1, 0) & 0xffffff);
		assertEquals(SHADES[3], sprites.getRGB(8, 0) & 0xffffff);

		BufferedImage palettes = viewerImage(() -> {
			PaletteViewer.setPaletteRenderer(gbDisplayWindow);
			PaletteViewer.open(frame, false);
		}, PaletteViewer::close);
		for (int i = 0; i < 4; i++) {
			// Swatches are 16 pixels wide and sampled at their centres: row y 8 follows BGP, so
			// shade i; row y 24 follows OBP0, so shade 3 - i.
			assertEquals(SHADES[i], palettes.getRGB(i * 16 + 8, 8) & 0xffffff);
			assertEquals(SHADES[3 - i], palettes.getRGB(i * 16 + 8, 24) & 0xffffff);
		}
	}

	/**
	 * Opens a viewer, lets it refresh and returns the image of its largest view.
	 */
	private static BufferedImage viewerImage(Runnable open, Runnable close) throws Exception {
		// A one-element array carries the image out of the lambda run on the event dispatch
		// thread.
		BufferedImage[] image = new BufferedImage[1];
		SwingUtilities.invokeAndWait(open);
		SwingUtilities.invokeAndWait(() -> {
			ViewerWindow largest = null;
			// Every visible window except the main frame is searched, so the viewer found is the
			// one just opened.
			for (Window window : Window.getWindows()) {
				if (window.isVisible() && window != frame) {
					largest = findLargest(window, largest);
				}
			}
			Dimension size = largest.getMinimumSize();
			// Sizing to the minimum size fixes the image size; the 256 by 96 tile assertion
			// depends on this.
			largest.setSize(size);
			image[0] = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image[0].createGraphics();
			largest.paint(g);
			g.dispose();
			// Closing the viewer inside the same task keeps its window out of the next viewer's
			// search.
			close.run();
		});
		return image[0];
	}

	/**
	 * Searches depth first; a ViewerWindow is compared by minimum-size area and not searched
	 * inside, and on a tie the earlier one is kept.
	 */
	private static ViewerWindow findLargest(Container container, ViewerWindow largest) {
		for (Component component : container.getComponents()) {
			if (component instanceof ViewerWindow) {
				Dimension size = component.getMinimumSize();
				if (largest == null || size.width * size.height > largest.getMinimumSize().width * largest.getMinimumSize().height) {
					largest = (ViewerWindow) component;
				}
			} else if (component instanceof Container) {
				largest = findLargest((Container) component, largest);
			}
		}
		return largest;
	}

	/**
	 * Reports no button as pressed and ignores maps and listeners, so the emulated program gets no
	 * input.
	 */
	private static class Buttons implements ButtonInputProvider {
		public boolean isButtonDown(int button) {
			return false;
		}

		public int[] getButtonMap(int row) {
			return new int[0];
		}

		public void setButtonMap(int[][] map) {
		}

		public void setRequireWindowFocus(boolean requireWindowFocus) {
		}

		public void addButtonListener(ButtonListener listener) {
		}

		public void removeButtonListener(ButtonListener listener) {
		}
	}
}
