package components.cartridge;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import common.RecentFilesList;

import patching.IPS;

/**
 * The Master Everdrive (and, for Game Gear games, the Everdrive GG), a flash cartridge. At power
 * on and reset it plays its OS (an .sms file the user picks, with the SEGA mapper) instead of a
 * game. Its card holds the opened game and the recent files of the same system (.gg for the
 * Everdrive GG, .sms for the Master Everdrive), and a 1 bpp font: the user's font file or one drawn
 * from the system font.
 * <p>
 * While the OS runs:
 * <ul>
 * <li>a write of a non-zero value to 0x0001 maps the card at 0x8000-0xBFFF (zero maps the OS's
 * bank back): 0x8000-0x87FF the font (8 bytes per character, bit 7 the leftmost pixel),
 * 0x8800-0x8FFF the names of the files, 32 bytes each, padded with zeros, the first entry the
 * opened game, an empty name after the last one;</li>
 * <li>a write of n to 0x0000 loads file n of the card and starts it: the game is mapped with the
 * SEGA mapper until the next reset.</li>
 * </ul>
 * The battery RAM is kept in the .sav file of the opened game.
 */
public class MasterEverdrive extends SMSCartridge {
	/**
	 * 256 characters of 8 bytes each fill the first 2 KB of the card, so the names start at card
	 * offset 0x800, CPU address 0x8800.
	 */
	private static final int FONT_SIZE = 0x800;
	private static final int NAME_LENGTH = 32;

	/**
	 * The OS image replaces rom at every reset; game keeps the opened game's ROM as file 0.
	 */
	private final int[] os;
	private final int[] game;
	private final List<File> files = new ArrayList<>();
	private final int[] card = new int[0x4000];
	private boolean osMapped;
	private boolean cardMapped;

	public MasterEverdrive(String osPath, String fontPath, String romPath, RecentFilesList recentFiles, IPS ips, boolean gameGear) throws IOException {
		super(romPath, ips);
		// Taken before the OS is read: the super constructor has loaded the game, and its IPS
		// patch, into rom.
		game = rom;
		os = read(new File(osPath));
		if (fontPath != null) {
			int[] font = read(new File(fontPath));
			System.arraycopy(font, 0, card, 0, Math.min(font.length, FONT_SIZE));
		} else {
			drawFont();
		}
		File opened = new File(romPath).getAbsoluteFile();
		files.add(opened);
		String extension = gameGear ? ".gg" : ".sms";
		for (File file : recentFiles) {
			// The limit 0x800 / 32 - 1 = 63 keeps the 64th name slot empty, so an empty name
			// always follows the last entry. Files of the other system, the opened game again and
			// files that no longer exist are skipped.
			if (files.size() < 0x800 / NAME_LENGTH - 1 && file.getName().toLowerCase().endsWith(extension) && !file.getAbsoluteFile().equals(opened) && file.exists()) {
				files.add(file);
			}
		}
		for (int i = 0; i < files.size(); i++) {
			String name = files.get(i).getName();
			// At most 31 characters, so each 32-byte entry ends with at least one zero. Characters
			// above 0xFF keep only their low byte.
			for (int j = 0; j < name.length() && j < NAME_LENGTH - 1; j++) {
				card[FONT_SIZE + i * NAME_LENGTH + j] = name.charAt(j) & 0xff;
			}
		}
		// The super constructor's reset ran while os was still null and left the game mapped; this
		// one maps the OS.
		reset();
	}

	private static int[] read(File file) throws IOException {
		byte[] data = Files.readAllBytes(file.toPath());
		int[] result = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = data[i] & 0xff;
		}
		return result;
	}

	/** Draws the characters 0x20-0x7E of the system's monospaced font into 8x8 cells */
	private void drawFont() {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 9));
		for (int c = 0x20; c < 0x7f; c++) {
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, 8, 8);
			g.setColor(Color.WHITE);
			g.drawString(Character.toString((char) c), 1, 7);
			for (int y = 0; y < 8; y++) {
				int row = 0;
				for (int x = 0; x < 8; x++) {
					// Text is white on black, so bit 7 of the blue channel marks a lit pixel.
					if ((image.getRGB(x, y) & 0x80) != 0) row |= 0x80 >> x;
				}
				// Character code times 8, e.g. 'A' (0x41) starts at card offset 0x208.
				card[c * 8 + y] = row;
			}
		}
		g.dispose();
	}

	@Override
	public void reset() {
		if (os != null) {
			rom = os;
			osMapped = true;
			cardMapped = false;
		}
		super.reset();
	}

	@Override
	public int readByte(int addr, int tick) {
		if (cardMapped && addr >= 0x8000 && addr < 0xc000) {
			return card[addr & 0x3fff];
		}
		return super.readByte(addr, tick);
	}

	@Override
	public void processWrite(int addr, int value, int tick) {
		// While the OS runs, writes to 0x0000 and 0x0001 stop here and never reach mapper
		// detection; once a game is started they pass through.
		if (osMapped) {
			switch (addr) {
			case 0x0000:
				start(value);
				return;
			case 0x0001:
				cardMapped = value != 0;
				return;
			}
		}
		super.processWrite(addr, value, tick);
	}

	private void start(int index) {
		// value is a byte, so index is 0-255; numbers without an entry are ignored and the OS
		// keeps running.
		if (index >= files.size()) {
			return;
		}
		try {
			// File 0 reuses the ROM loaded at construction; the others are read from disk
			// unpatched.
			rom = index == 0 ? game : read(files.get(index));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		osMapped = false;
		cardMapped = false;
		// super.reset, not reset: this class's reset would map the OS again.
		super.reset();
	}
}
