/*
 * Stands in for a cartridge by forwarding each cartridge access to a child process as short text
 * commands on its stdin, then reading hex replies from its stdout. A background thread copies the
 * child's stderr to this process's stderr. reset asks the child for the ROM length and, when it
 * differs from the cached array, pulls the whole ROM one byte at a time. mapAddress, readByte and
 * processWrite each send one command and block until the reply arrives. Replies carry no tag, so
 * each command has to be answered before the next one is sent.
 */
package platform;

import components.cartridge.SMSCartridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class StdioSMSCartridge extends SMSCartridge {
	/**
	 * Holds four-digit uppercase hex for every 16-bit value, e.g. 0x0A3 maps to "00A3".
	 * HEX_STRINGS2 keeps only the last two digits, so 0x0A maps to "0A".
	 */
	private static final String[] HEX_STRINGS = new String[0x10000];
	private static final String[] HEX_STRINGS2 = new String[0x100];
	
	static {
		for(int i = 0; i < HEX_STRINGS.length; i++)
			HEX_STRINGS[i] = String.format("%04X", i);
		for(int i = 0; i < HEX_STRINGS2.length; i++)
			HEX_STRINGS2[i] = HEX_STRINGS[i].substring(2);
	}
	
	private final Process process;
	private final PrintStream out;
	private final InputStream in;
	
	public StdioSMSCartridge(Process process) {
		super(new int[0]);
		this.process = process;
		out = new PrintStream(process.getOutputStream(), true);
		in = process.getInputStream();
		
		// Drains the child's stderr line by line until the stream closes, so its diagnostics
		// appear here and a full pipe cannot stall the child.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(StdioSMSCartridge.this.process.getErrorStream()));
					String line = br.readLine();
					while(line != null) {
						System.err.println(line);
						line = br.readLine();
					}
				} catch (IOException ex) { ex.printStackTrace(); }
			}
		}, "SMSCartridgeProcess stderr reader").start();
	}
	
	@Override
	public void reset() {
		// out stays null until this constructor assigns it, so a call made before then does
		// nothing.
		if(out != null) {
			out.print("t ");
			try {
				int l = read3Bytes();
				// The constructor starts with an empty ROM, so the first nonzero length fetches
				// the whole image. An unchanged length keeps the cached bytes without asking
				// again.
				if(rom.length != l) {
					rom = new int[l];
					for(int i = 0; i < l; i++)
						rom[i] = recvByteAbsolute(i);
				}
			} catch(Exception ex) { ex.printStackTrace(); }
		}
	}
	
	@Override
	public int mapAddress(int address) {
		out.print("m " + HEX_STRINGS[address]);
		try {
			return read3Bytes();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Any exception is printed and 0xFF is returned, so the caller still gets a value.
		return 0xFF;
	}
	
	@Override
	public int readByte(int address, int offset) {
		out.print("r " + HEX_STRINGS[address]);
		try {
			return readByte();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return 0xFF;
	}
	
	@Override
	public void processWrite(int address, int value, int offset) {
		out.print("w " + HEX_STRINGS[address] + ' ' + HEX_STRINGS2[value]);
		try {
			readAck();
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	
	private int recvByteAbsolute(int address) throws IOException {
		// Sends a six-digit address: the upper bits become four digits and the low byte becomes
		// two, e.g. 0x12345 becomes "012345".
		out.print("R " + HEX_STRINGS[address >> 8] + HEX_STRINGS2[address & 0xFF]);
		return readByte();
	}
	
	private void readAck() throws IOException {
		in.read();
	}
	
	private int readByte() throws IOException {
		return Integer.parseInt(Character.toString((char) in.read()) + (char) in.read(), 16);
	}
	
	private int read3Bytes() throws IOException {
		// Reads exactly six hex characters, e.g. "01C000" parses to 0x1C000.
		return Integer.parseInt(Character.toString((char) in.read()) + (char) in.read() + (char) in.read() + (char) in.read() + (char) in.read() + (char) in.read(), 16);
	}
	
	@Override
	public void shutdown() {
		// The quit command is sent before the process is destroyed.
		out.print("x ");
		process.destroy();
	}
}
