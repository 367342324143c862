/*
 * Stand-in for the external input device process that the main window's hidden key
 * Ctrl+Alt+Shift+J plugs into port 1 (setting SMSInputDeviceProcess, through
 * platform/StdioSMSInputDevice). It is not part of the emulator: a small server that answers as a
 * Master System joypad whose buttons are held as its arguments say.
 *
 * Run: java stubs/SMSInputDeviceServer.java [BUTTON[@FROM-TO]]...
 *   BUTTON is up, down, left, right, 1 or 2; FROM-TO limits it to that range of the cycle count
 *   (decimal) that each command carries, e.g. "1@3579545-7159090" holds button 1 during the
 *   second second of an NTSC Master System.
 *
 * Protocol on stdin/stdout, one command a line, the cycle as 8 hex digits:
 *   "r" PORT CYCLE           reply the port's pins as 2 hex digits: bit 0 Up, 1 Down, 2 Left,
 *                            3 Right, 4 Button 1, 5 Button 2, 6 TH, pressed = 0
 *   "w" PORT PINS CYCLE      the system drives TR (PINS bit 1) and TH (bit 0); reply one
 *                            acknowledgement character
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

public class SMSInputDeviceServer {
	private static final List<String> BUTTONS = Arrays.asList("up", "down", "left", "right", "1", "2");

	public static void main(String[] args) throws IOException {
		int[] bits = new int[args.length];
		long[] from = new long[args.length];
		long[] to = new long[args.length];
		for (int i = 0; i < args.length; i++) {
			String[] parts = args[i].split("[@-]");
			bits[i] = 1 << BUTTONS.indexOf(parts[0].toLowerCase());
			from[i] = parts.length > 1 ? Long.parseLong(parts[1]) : 0;
			to[i] = parts.length > 2 ? Long.parseLong(parts[2]) : Long.MAX_VALUE;
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		PrintStream out = new PrintStream(System.out, false);
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			line = line.trim();
			if (line.startsWith("r") && line.length() >= 10) {
				long cycle = Long.parseLong(line.substring(line.length() - 8), 16);
				int value = 0x7f;
				for (int i = 0; i < bits.length; i++) {
					if (cycle >= from[i] && cycle < to[i]) {
						value &= ~bits[i];
					}
				}
				out.printf("%02X", value);
			} else if (line.startsWith("w")) {
				out.print('K');
			} else {
				System.err.println("unknown command " + line);
				continue;
			}
			out.flush();
		}
	}
}
