/*
 * Stand-in for the external cartridge process that the main window's hidden key Ctrl+Alt+Shift+I
 * starts (setting SMSCartridgeProcess, played through platform/StdioSMSCartridge). It is not part
 * of the emulator: a small server that serves one ROM file with the SEGA mapper (banks at
 * 0xFFFD-0xFFFF, the first 1 KB fixed, 32 KB of RAM at 0x8000 enabled by 0xFFFC bit 3, bank in
 * bit 2; the RAM is not kept in a file).
 *
 * Run: java stubs/SMSCartridgeServer.java GAME.sms
 *
 * Protocol on stdin/stdout, commands without separators, replies in upper case hex with no line
 * ends:
 *   "t "          reset the mapper; reply the ROM length, 6 digits
 *   "m AAAA"      reply the ROM offset that CPU address AAAA maps to, 6 digits
 *   "r AAAA"      reply the byte at CPU address AAAA, 2 digits
 *   "w AAAA VV"   write VV to CPU address AAAA; reply one acknowledgement character
 *   "R OOOOOO"    reply the byte at ROM offset OOOOOO, 2 digits
 *   "x "          exit
 */

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SMSCartridgeServer {
	private static InputStream in;
	private static PrintStream out;
	private static byte[] rom;
	private static final byte[] ram = new byte[0x8000];
	private static final int[] banks = new int[3];
	private static int bankMask;
	private static int control;

	public static void main(String[] args) throws IOException {
		rom = Files.readAllBytes(Paths.get(args[0]));
		bankMask = Integer.highestOneBit(Math.max(1, (rom.length + 0x3fff) >> 14) * 2 - 1) - 1;
		reset();
		in = new BufferedInputStream(System.in);
		out = new PrintStream(System.out, false);
		for (int c = next(); c >= 0; c = next()) {
			switch (c) {
			case 't':
				reset();
				out.printf("%06X", rom.length);
				break;
			case 'm':
				out.printf("%06X", map(hex(4)));
				break;
			case 'r':
				out.printf("%02X", read(hex(4)));
				break;
			case 'w':
				int address = hex(4);
				write(address, hex(2));
				out.print('K');
				break;
			case 'R':
				int offset = hex(6);
				out.printf("%02X", offset < rom.length ? rom[offset] & 0xff : 0xff);
				break;
			case 'x':
				return;
			default:
				System.err.println("unknown command " + (char) c);
			}
			out.flush();
		}
	}

	private static void reset() {
		banks[0] = 0;
		banks[1] = 1;
		banks[2] = 2;
		control = 0;
	}

	private static boolean isRAM(int address) {
		return (control & 8) != 0 && address >= 0x8000 && address < 0xc000;
	}

	private static int map(int address) {
		if (isRAM(address)) {
			return (control >> 2 & 1) << 14 | address & 0x3fff;
		}
		if (address < 0x400) {
			return address;
		}
		return (banks[Math.min(address >> 14, 2)] & bankMask) << 14 | address & 0x3fff;
	}

	private static int read(int address) {
		if (isRAM(address)) {
			return ram[map(address)] & 0xff;
		}
		if (address >= 0xc000) {
			return 0xff;
		}
		int offset = map(address);
		return offset < rom.length ? rom[offset] & 0xff : 0xff;
	}

	private static void write(int address, int value) {
		if (address >= 0xfffc) {
			if (address == 0xfffc) {
				control = value;
			} else {
				banks[address - 0xfffd] = value;
			}
		} else if (isRAM(address)) {
			ram[map(address)] = (byte) value;
		}
	}

	/** Reads the next character that is not white space, -1 at the end of the input */
	private static int next() throws IOException {
		int c = in.read();
		while (c >= 0 && c <= ' ') {
			c = in.read();
		}
		return c;
	}

	private static int hex(int digits) throws IOException {
		int value = 0;
		for (int i = 0; i < digits; i++) {
			value = value << 4 | Character.digit(next(), 16);
		}
		return value;
	}
}
