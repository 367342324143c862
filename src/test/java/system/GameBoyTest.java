package system;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import components.cartridge.GBCartridge;
import components.input.ButtonInputProvider;
import network.Network;
import output.GBDisplayWindow;
import platform.DisplayWindow;
import output.GBSoundOutput;

class GameBoyTest {
	/**
	 * These 48 bytes are copied to $0104..$0133 of the header.
	 */
	private static final int[] LOGO = { 0xCE, 0xED, 0x66, 0x66, 0xCC, 0x0D, 0x00, 0x0B, 0x03, 0x73, 0x00, 0x83, 0x00, 0x0C, 0x00, 0x0D, 0x00, 0x08, 0x11, 0x1F, 0x88, 0x89,
			0x00, 0x0E, 0xDC, 0xCC, 0x6E, 0xE6, 0xDD, 0xDD, 0xD9, 0x99, 0xBB, 0xBB, 0x67, 0x63, 0x6E, 0x0E, 0xEC, 0xCC, 0xDD, 0xDC, 0x99, 0x9F, 0xBB, 0xB9, 0x33, 0x3E };

	private static final ButtonInputProvider NO_BUTTONS = new ButtonInputProvider() {
		public boolean isButtonDown(int button) { return false; }
		public int[] getButtonMap(int row) { return null; }
		public void setButtonMap(int[][] map) {}
		public void setRequireWindowFocus(boolean requireWindowFocus) {}
		public void addButtonListener(ButtonListener listener) {}
		public void removeButtonListener(ButtonListener listener) {}
	};

	/**
	 * Every window gets its own frame. The serial test makes two, and all are disposed after each
	 * test.
	 */
	private final List<Frame> frames = new ArrayList<>();

	/** The screen needs a displayable component */
	private GBDisplayWindow window(DisplayWindow display) {
		Frame frame = new Frame();
		frame.add(display);
		frame.pack();
		frames.add(frame);
		return new GBDisplayWindow(display);
	}

	@AfterEach
	void disposeFrames() {
		frames.forEach(Frame::dispose);
	}

	/** A 32 KB ROM with a valid header running the given program from 0x150 */
	private static int[] makeRom(int... program) {
		int[] rom = new int[0x8000];
		rom[0x100] = 0x00; // NOP
		rom[0x101] = 0xC3; // JP $0150
		rom[0x102] = 0x50;
		rom[0x103] = 0x01;
		System.arraycopy(LOGO, 0, rom, 0x104, LOGO.length);
		int checksum = 0;
		// This is the header checksum over $0134..$014C: x = x - byte - 1 for each byte, kept in
		// 0..255. With these 25 bytes all zero it is -25 & 0xff = $E7.
		for (int i = 0x134; i < 0x14d; i++)
			checksum = checksum - rom[i] - 1 & 0xff;
		rom[0x14d] = checksum;
		System.arraycopy(program, 0, rom, 0x150, program.length);
		return rom;
	}

	private static GameBoy makeGameBoy(GBDisplayWindow window, Network network, int[] rom) {
		GameBoy gameBoy = new GameBoy(window, NO_BUTTONS, new GBSoundOutput(44100, 100), network);
		gameBoy.insertCartridge(new GBCartridge(rom));
		return gameBoy;
	}

	@Test
	void romDrawsATileThroughTheLCD() {
		DisplayWindow display = new DisplayWindow();
		GameBoy gameBoy = makeGameBoy(window(display), new Network(), makeRom(
				0x31, 0xFE, 0xFF, // LD SP,$FFFE
				0xAF, 0xE0, 0x40, // XOR A; LDH ($40),A  LCD off
				0x3E, 0xE4, 0xE0, 0x47, // LD A,$E4; LDH ($47),A  BGP
				0x21, 0x10, 0x80, 0x06, 0x10, 0x3E, 0xFF, // LD HL,$8010; LD B,16; LD A,$FF
				0x22, 0x05, 0x20, 0xFC, // loop: LD (HL+),A; DEC B; JR NZ,loop  tile 1 in colour 3
				0x3E, 0x01, 0xEA, 0x00, 0x98, // LD A,1; LD ($9800),A  map entry (0,0)
				0x3E, 0x91, 0xE0, 0x40, // LD A,$91; LDH ($40),A  LCD on
				0x18, 0xFE)); // JR -2
		for (int i = 0; i < 5; i++)
			gameBoy.execute(gameBoy.getCyclesPerFrame());
		// VRAM index $10 is $8010, tile 1. Index $1800 is the map at $9800.
		assertEquals(0xFF, gameBoy.getVRAM()[0x10]);
		assertEquals(1, gameBoy.getVRAM()[0x1800]);
		// Tile 1 is drawn in BGP's colour 3 (black), the blank tiles around it in colour 0 (white).
		assertEquals(0x000000, display.getColorDirect(0, 0));
		assertEquals(0x000000, display.getColorDirect(7, 7));
		assertEquals(0xffffff, display.getColorDirect(8, 0));
		assertEquals(0xffffff, display.getColorDirect(0, 8));
	}

	@Test
	void bootROMHandsOverToTheCartridge() {
		GBDisplayWindow window = window(new DisplayWindow());
		GameBoy gameBoy = new GameBoy(window, NO_BUTTONS, new GBSoundOutput(44100, 100), new Network());
		gameBoy.setBootROM(GameBoy.createEmuliciousBootROM());
		int[] rom = makeRom(0x18, 0xFE);
		rom[0x200] = 0x5A;
		gameBoy.insertCartridge(new GBCartridge(rom));
		// The 256-byte boot ROM leaves 0x0200 on to the cartridge.
		assertTrue(gameBoy.isBiosEnabled());
		assertEquals(0x5A, gameBoy.getByte(0x200));
		int frames = 0;
		// The 600-frame cap ends the loop if the boot ROM never hands over.
		while (gameBoy.isBiosEnabled() && frames++ < 600)
			gameBoy.execute(gameBoy.getCyclesPerFrame());
		assertFalse(gameBoy.isBiosEnabled());
		// One more frame leaves the CPU in the JR -2 loop at $0150.
		gameBoy.execute(gameBoy.getCyclesPerFrame());
		assertEquals(0x150, gameBoy.getPC());
	}

	@Test
	void returnAddressIsFoundOnAStackInWRAM() {
		int[] rom = makeRom(0x31, 0x00, 0xD0, 0xCF); // LD SP,$D000; RST $08
		System.arraycopy(new int[] { 0xC3, 0x00, 0x01 }, 0, rom, 0x00, 3); // JP $0100 past the RST handler
		System.arraycopy(new int[] { 0x18, 0xFE }, 0, rom, 0x08, 2); // RST $08 handler: JR -2
		GameBoy gameBoy = makeGameBoy(window(new DisplayWindow()), new Network(), rom);
		gameBoy.execute(gameBoy.getCyclesPerFrame());
		// the RST at $0153 pushed $0154 to $CFFE
		assertEquals(0x154, gameBoy.getReturnAddress());
	}

	@Test
	void twoGameBoysExchangeASerialByte() throws Exception {
		Network host = new Network(), client = new Network();
		// A random port from 40000 to 49999 makes a clash with a port in use less likely.
		int port = 40000 + (int) (Math.random() * 10000);
		host.listen(port);
		client.connect("localhost", port);
		// This waits up to 200 * 10 ms for both ends to connect.
		for (int i = 0; i < 200 && !(host.isConnected() && client.isConnected()); i++)
			Thread.sleep(10);
		assertTrue(host.isConnected() && client.isConnected());
		// LD A,n; LDH ($01),A; LD A,sc; LDH ($02),A; loop: JR loop
		GameBoy master = makeGameBoy(window(new DisplayWindow()), host, makeRom(0x3E, 0x42, 0xE0, 0x01, 0x3E, 0x81, 0xE0, 0x02, 0x18, 0xFE));
		GameBoy slave = makeGameBoy(window(new DisplayWindow()), client, makeRom(0x3E, 0x99, 0xE0, 0x01, 0x3E, 0x80, 0xE0, 0x02, 0x18, 0xFE));
		// The slave runs on its own thread, so both machines advance at the same time.
		Thread slaveThread = new Thread(() -> {
			for (int i = 0; i < 30; i++)
				slave.execute(slave.getCyclesPerFrame());
		});
		slaveThread.start();
		for (int i = 0; i < 30; i++)
			master.execute(master.getCyclesPerFrame());
		// The join has a timeout, so a stalled slave cannot hang the test.
		slaveThread.join(10000);
		assertEquals(0x99, master.getByte(0xFF01));
		assertEquals(0x42, slave.getByte(0xFF01));
		// SC bit 7 clears when the transfer has finished.
		assertEquals(0, master.getByte(0xFF02) & 0x80);
	}
}
