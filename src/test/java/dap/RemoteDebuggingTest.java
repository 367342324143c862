/*
 * Starts the whole program once, with remote debugging switched on at a free port. A
 * DebugAdapterProtocolTest.Client then connects and drives sessions against Master System ROMs
 * written into a temporary folder. Each test connects, initializes, launches or attaches, and
 * checks stops, stack frames, scopes, evaluation and source mapping. Disconnect with
 * terminateDebuggee true unloads the ROM, while false leaves it loaded. The server and the
 * program's properties are shared by all tests, so the menu test turns the server off and on again
 * and leaves it enabled.
 */
package dap;

import static org.junit.jupiter.api.Assertions.*;

import dap.DebugAdapterProtocolTest.Client;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import platform.Emulicious;

/**
 * The remote debugging job from the program's start: with RemoteDebuggingEnabled the main class
 * starts DAPDebugger on RemoteDebuggingPort, and a client launches or attaches to Master System
 * ROMs written here, with a WLA-DX source or an SDCC C source and its .cdb next to them.
 */
class RemoteDebuggingTest {
	
	/**
	 * Shared by all tests, since the program is started only once, in startTheProgram.
	 */
	private static int port;
	
	@TempDir
	File dir;
	private Client client;
	
	@BeforeAll
	static void startTheProgram() throws IOException {
		// Binds port 0 to borrow a free port, then releases it for the program's server.
		try(ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The properties are set before main runs so that the server starts on this port.
		Emulicious.getProperties().setProperty("Update", "0");
		Emulicious.getProperties().setProperty("RemoteDebuggingEnabled", "true");
		Emulicious.getProperties().setProperty("RemoteDebuggingPort", Integer.toString(port));
		Emulicious.main(new String[] {"-nojoy", "-muted"});
	}
	
	@AfterAll
	static void dropTheSettings() {
		// the settings are saved on exit
		Emulicious.getProperties().remove("RemoteDebuggingEnabled");
		Emulicious.getProperties().remove("RemoteDebuggingPort");
	}
	
	/**
	 * Loops while client is null, so a cleared client gets a fresh connection. The server may not
	 * be listening yet, so connecting is retried every 100 ms, up to 301 tries or about 30 s,
	 * before the ConnectException is rethrown.
	 */
	private void connect() throws Exception {
		for(int i = 0; client == null; i++) {
			try {
				client = new Client(port);
			}
			catch(ConnectException e) {
				if(i == 300) throw e;
				Thread.sleep(100);
			}
		}
		body("initialize", "{\"adapterID\":\"emulicious\",\"linesStartAt1\":true,\"columnsStartAt1\":true}");
		client.event("initialized");
	}
	
	@AfterEach
	void disconnect() throws IOException {
		// Closing only the socket leaves the program and its server running for the next test.
		if(client != null) client.socket.close();
	}
	
	/** A 32 KB Master System ROM with its code at 0 and a "TMR SEGA" header. */
	private static File writeROM(File dir, String name, int... code) throws IOException {
		byte[] rom = new byte[0x8000];
		for(int i = 0; i < code.length; i++) rom[i] = (byte)code[i];
		System.arraycopy("TMR SEGA".getBytes(), 0, rom, 0x7ff0, 8);
		int checksum = 0;
		// Sums bytes 0 to 0x7fef as unsigned values, leaving the header out. For asm.sms the seven
		// code bytes sum to 713 = 0x2c9, stored little-endian as 0xc9 then 0x02.
		for(int i = 0; i < 0x7ff0; i++) checksum += rom[i] & 0xff;
		rom[0x7ffa] = (byte)checksum;
		rom[0x7ffb] = (byte)(checksum >> 8);
		rom[0x7fff] = 0x4c; // export Master System, 32 KB
		File file = new File(dir, name);
		Files.write(file.toPath(), rom);
		return file;
	}
	
	/**
	 * Fails with the raw message when success is false, and returns the body, which may be absent.
	 */
	private JSONObject body(String command, String arguments) throws IOException {
		JSONObject response = client.request(command, arguments);
		assertTrue(response.getBoolean("success"), client.lastBody);
		return response.getObjectOptional("body");
	}
	
	private String stopped(String command) throws IOException {
		// Events are cleared first, because event() returns queued events and would otherwise give
		// an older stopped event.
		client.events.clear();
		body(command, "{\"threadId\":1}");
		return client.event("stopped").getObject("body").getString("reason");
	}
	
	private JSONObject topFrame() throws IOException {
		return (JSONObject)body("stackTrace", "{\"threadId\":1}").getArray("stackFrames").get(0);
	}
	
	@Test
	void assemblerSource() throws Exception {
		// di / ld a,1 / Loop: inc a / ld b,a / jr Loop
		File program = writeROM(dir, "asm.sms", 0xf3, 0x3e, 0x01, 0x3c, 0x47, 0x18, 0xfc);
		File source = new File(dir, "asm.asm");
		Files.write(source.toPath(), List.of(".MEMORYMAP", "SLOTSIZE $8000", "DEFAULTSLOT 0", "SLOT 0 $0000", ".ENDME",
				".ROMBANKMAP", "BANKSTOTAL 1", "BANKSIZE $8000", "BANKS 1", ".ENDRO", ".BANK 0 SLOT 0", ".ORG $0000",
				"\tdi", "\tld a,1", "Loop:", "\tinc a", "\tld b,a", "\tjr Loop"));
		connect();
		
		client.request("launch", "{\"program\":\"" + program.getAbsolutePath() + "\",\"stopOnEntry\":true}");
		assertEquals("entry", client.event("stopped").getObject("body").getString("reason"));
		// Launch loads the ROM into the running program.
		assertEquals(program.getAbsoluteFile(), Emulicious.getROMfile());
		
		// a breakpoint on the disassembly's "inc a", found in the text the source request gives
		List<String> lines = body("source", "{\"sourceReference\":1}").getString("content").lines().toList();
		int row = 0;
		while(!lines.get(row).trim().equals("inc a")) row++;
		// Rows count from 0 and lines from 1, hence row + 1.
		JSONObject breakpoint = (JSONObject)body("setBreakpoints", "{\"source\":{\"name\":\"asm.sms\",\"sourceReference\":1},\"breakpoints\":[{\"line\":" + (row + 1) + "}]}").getArray("breakpoints").get(0);
		assertTrue(breakpoint.getBoolean("verified"));
		// and one on the source's "ld b,a"; lines 2 and 1 hold no code
		List<Object> breakpoints = body("setBreakpoints", "{\"source\":{\"path\":\"" + source.getAbsolutePath() + "\"},\"breakpoints\":[{\"line\":17},{\"line\":2},{\"line\":1}]}").getArray("breakpoints");
		assertTrue(((JSONObject)breakpoints.get(0)).getBoolean("verified"));
		assertFalse(((JSONObject)breakpoints.get(1)).getBoolean("verified"));
		assertFalse(((JSONObject)breakpoints.get(2)).getBoolean("verified"));
		assertEquals(1, ((JSONObject)body("threads", null).getArray("threads").get(0)).getInt("id"));
		
		assertEquals("breakpoint", stopped("continue"));
		JSONObject frame = topFrame();
		assertEquals(source.getAbsolutePath(), frame.getObject("source").getString("path"));
		assertEquals(16, frame.getInt("line"));
		// The second stop is the source breakpoint on ld b,a.
		assertEquals("breakpoint", stopped("continue"));
		assertEquals(17, topFrame().getInt("line"));
		
		JSONObject registers = (JSONObject)body("scopes", "{\"frameId\":0}").getArray("scopes").get(0);
		assertEquals("registers", registers.getString("presentationHint"));
		String pc = null;
		for(Object variable : body("variables", "{\"variablesReference\":" + registers.getInt("variablesReference") + "}").getArray("variables")) {
			if("PC".equals(((JSONObject)variable).getString("name"))) pc = ((JSONObject)variable).getString("value");
		}
		// At the stop on ld b,a, PC is 4, after di (1 byte), ld a,1 (2 bytes) and inc a (1 byte),
		// and a is 1 + 1 = 2.
		assertEquals("$0004", pc);
		assertEquals("a = $2", body("evaluate", "{\"expression\":\"a\",\"frameId\":0,\"context\":\"watch\"}").getString("result"));
		
		assertEquals("step", stopped("next"));
		assertEquals(18, topFrame().getInt("line"));
		
		body("disconnect", "{\"restart\":false,\"terminateDebuggee\":true}");
		// With terminateDebuggee true the connection closes and no ROM stays loaded.
		assertEquals(-1, client.in.read());
		assertNull(Emulicious.getROMfile());
	}
	
	@Test
	void stepInToACall() throws Exception {
		// call $0004 / halt / nop / ret
		File program = writeROM(dir, "call.sms", 0xcd, 0x04, 0x00, 0x76, 0x00, 0xc9);
		connect();
		
		client.request("launch", "{\"program\":\"" + program.getAbsolutePath() + "\",\"stopOnEntry\":true}");
		assertEquals("entry", client.event("stopped").getObject("body").getString("reason"));
		// The line of the call in the disassembly, since no source file is given.
		int call = topFrame().getInt("line");
		// on the routine's first instruction its frame is already on top of the caller's
		assertEquals("step", stopped("stepIn"));
		// The routine's nop at address 4 is on top, and the caller's frame still shows the call
		// line.
		List<Object> frames = body("stackTrace", "{\"threadId\":1}").getArray("stackFrames");
		assertEquals(2, frames.size());
		assertNotEquals(call, ((JSONObject)frames.get(0)).getInt("line"));
		assertEquals(call, ((JSONObject)frames.get(1)).getInt("line"));
		
		body("disconnect", "{}");
	}
	
	@Test
	void sdccCSource() throws Exception {
		// di / ld sp,$dff0 / call _main / halt / _main: ld c,0 / 00A: inc c / ld hl,_counter / ld (hl),c / jr 00A
		File program = writeROM(dir, "game.sms", 0xf3, 0x31, 0xf0, 0xdf, 0xcd, 0x08, 0x00, 0x76,
				0x0e, 0x00, 0x0c, 0x21, 0x00, 0xc0, 0x71, 0x18, 0xf9);
		File source = new File(dir, "game.c");
		Files.write(source.toPath(), List.of("unsigned char counter;", "void main(void) {", "\tunsigned char i = 0;", "\tfor (;;) {", "\t\ti++;", "\t\tcounter = i;", "\t}", "}"));
		Files.write(new File(dir, "game.cdb").toPath(), List.of("M:game", "F:G$main$0_0$0({2}DF,SV:S),C,0,0,0,0,0",
				"S:Lgame.main$i$1_0$1({1}SC:U),R,0,0,[c]", "S:G$counter$0_0$0({1}SC:U),E,0,0", "S:G$main$0_0$0({2}DF,SV:S),C,0,0",
				"L:C$game.c$3$1_0$1:8", "L:G$main$0$0:8", "L:C$game.c$5$1_0$1:A", "L:C$game.c$6$1_0$1:B", "L:XG$main$0$0:F", "L:G$counter$0_0$0:C000"));
		connect();
		
		// Without stopOnEntry the ROM runs, so the breakpoint below is set while it executes.
		body("launch", "{\"program\":\"" + program.getAbsolutePath() + "\"}");
		// Clearing the events makes sure the stopped event read next comes from the breakpoint.
		client.events.clear();
		body("setBreakpoints", "{\"source\":{\"path\":\"" + source.getAbsolutePath() + "\"},\"breakpoints\":[{\"line\":6}]}");
		assertEquals("breakpoint", client.event("stopped").getObject("body").getString("reason"));
		JSONObject frame = topFrame();
		assertEquals("main()", frame.getString("name"));
		assertEquals(source.getAbsolutePath(), frame.getObject("source").getString("path"));
		assertEquals(6, frame.getInt("line"));
		
		JSONObject locals = (JSONObject)body("scopes", "{\"frameId\":0}").getArray("scopes").get(0);
		assertEquals("Locals", locals.getString("name"));
		JSONObject i = (JSONObject)body("variables", "{\"variablesReference\":" + locals.getInt("variablesReference") + "}").getArray("variables").get(0);
		assertEquals("i", i.getString("name"));
		assertEquals("unsigned char", i.getString("type"));
		// counter still holds the value i had before this i++
		int counter = Integer.parseInt(body("evaluate", "{\"expression\":\"counter\",\"frameId\":0,\"context\":\"watch\"}").getString("result"));
		// At address 0xB, c has been incremented but not yet stored, so counter = (i + 255) % 256;
		// i = 0 after a wrap gives 255.
		assertEquals((Integer.parseInt(i.getString("value")) + 255) % 256, counter);
		
		assertEquals("step", stopped("next"));
		assertEquals(5, topFrame().getInt("line"));
		
		body("disconnect", "{}");
	}
	
	@Test
	void attachToTheRunningROM() throws Exception {
		// jr -2 jumps to itself, so the ROM loops forever at address 0.
		File program = writeROM(dir, "loop.sms", 0x18, 0xfe); // jr -2
		// The ROM is opened on the Swing thread before any client connects, so attach finds it
		// already running.
		SwingUtilities.invokeAndWait(() -> Emulicious.openFile(program, false, false));
		connect();
		
		client.events.clear();
		body("attach", "{}");
		// the debugger window attach opens starts the session rather than ending it
		for(JSONObject event : client.events) assertNotEquals("terminated", event.getString("event"));
		// Pause must stop the running loop.
		assertEquals("pause", stopped("pause"));
		JSONObject frame = topFrame();
		// With no source file, the frame points at disassembly reference 1.
		assertEquals(1, frame.getObject("source").getInt("sourceReference"));
		List<String> lines = body("source", "{\"sourceReference\":1}").getString("content").lines().toList();
		// The stop line's disassembly text must be the jr, the ROM's only instruction.
		assertTrue(lines.get(frame.getInt("line") - 1).trim().startsWith("jr"), lines.get(frame.getInt("line") - 1));
		
		body("disconnect", "{\"terminateDebuggee\":false}");
		// terminateDebuggee false leaves the ROM loaded after disconnect.
		assertEquals(program.getAbsoluteFile(), Emulicious.getROMfile());
	}
	
	@Test
	void toolsMenuTurnsTheServerOffAndOn() throws Exception {
		connect();
		body("disconnect", "{}");
		JMenuItem enabled = null;
		// Searches the program's frame for the Remote Debugging submenu, whose first item is the
		// Enabled toggle.
		for(Frame frame : Frame.getFrames()) {
			if(frame instanceof Emulicious) {
				JMenuBar bar = ((Emulicious)frame).getJMenuBar();
				for(int i = 0; i < bar.getMenuCount(); i++) {
					for(Component item : bar.getMenu(i).getMenuComponents()) {
						if(item instanceof JMenu && ((JMenu)item).getText().equals("Remote Debugging")) enabled = ((JMenu)item).getItem(0);
					}
				}
			}
		}
		assertEquals("Enabled", enabled.getText());
		assertTrue(enabled.isSelected());
		// Clicking on the Swing thread turns the server off: the setting becomes false and
		// connections are refused.
		SwingUtilities.invokeAndWait(enabled::doClick);
		assertEquals("false", Emulicious.getProperties().getProperty("RemoteDebuggingEnabled"));
		assertThrows(ConnectException.class, () -> new Client(port));
		SwingUtilities.invokeAndWait(enabled::doClick);
		assertEquals("true", Emulicious.getProperties().getProperty("RemoteDebuggingEnabled"));
		// The old client is closed and cleared so that connect() opens a new connection to the
		// restarted server, which stays on for later tests.
		client.socket.close();
		client = null;
		connect();
		body("disconnect", "{}");
	}
}
