/*
 * Forwards controller-port reads and TR/TH pin writes to a child process as newline-terminated
 * text commands, each stamped with the cycle time at which it happens, and parses the child's hex
 * reply. update advances the running cycle count, which readData and setPins add to their offsets,
 * so the child sees time move forward between calls. A background thread copies the child's stderr
 * to this process's stderr.
 */
package platform;

import components.input.AbstractSMSInputDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class StdioSMSInputDevice extends AbstractSMSInputDevice {
	private static final String[] HEX_STRINGS = new String[0x10000];
	private static final String[] HEX_STRINGS2 = new String[0x100];
	
	static {
		for(int i = 0; i < HEX_STRINGS.length; i++)
			HEX_STRINGS[i] = String.format("%04X", i);
		for(int i = 0; i < HEX_STRINGS2.length; i++)
			HEX_STRINGS2[i] = HEX_STRINGS[i].substring(2);
	}
	
	private final int port;
	private final Process process;
	private final PrintStream out;
	private final InputStream in;
	/**
	 * Running cycle total, changed only by update; int arithmetic wraps on overflow.
	 */
	private int cycleCount;
	
	public StdioSMSInputDevice(int port, Process process) {
		this.port = port;
		this.process = process;
		out = new PrintStream(process.getOutputStream(), true);
		in = process.getInputStream();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(StdioSMSInputDevice.this.process.getErrorStream()));
					String line = br.readLine();
					while(line != null) {
						System.err.println(line);
						line = br.readLine();
					}
				} catch (IOException ex) { ex.printStackTrace(); }
			}
		}, "SMSInputDeviceProcess stderr reader").start();
	}
	
	@Override
	public int readData(int offset) {
		offset += this.cycleCount;
		// The 32-bit time goes out as eight hex digits, upper half first, e.g. 0x1234A becomes
		// "0001234A". Using >>> keeps the upper index inside the table even when the sum has
		// wrapped negative.
		out.print("r" + port + HEX_STRINGS[offset >>> 16] + HEX_STRINGS[offset & 0xFFFF] + "\n");
		try {
			return readByte();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return 0xFF;
	}
	
	@Override
	public void setPins(boolean tr, boolean th, int offset) {
		offset += this.cycleCount;
		// The pin digit packs TR as 2 and TH as 1, so both high sends 3 and both low sends 0.
		out.print("w" + port + ((tr ? 2 : 0) | (th ? 1 : 0)) + HEX_STRINGS[offset >>> 16] + HEX_STRINGS[offset & 0xFFFF] + "\n");
		try {
			readAck();
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	
	@Override
	public void update(int cycles) {
		this.cycleCount += cycles;
	}
	
	private void readAck() throws IOException {
		in.read();
	}
	
	/**
	 * Whitespace before either digit is skipped, and end of stream yields 0xFF instead of a parse.
	 */
	private int readByte() throws IOException {
		int b1 = read();
		if(b1 < 0)
			return 0xFF;
		int b2 = read();
		if(b2 < 0)
			return 0xFF;
		return Integer.parseInt(Character.toString((char) b1) + (char) b2, 16);
	}
	
	// Skips whitespace and control characters
	private int read() throws IOException {
		int r = in.read();
		while(r >= 0 && r <= ' ')
			r = in.read();
		return r;
	}
}
