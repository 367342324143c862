/*
 * Runs debug adapter sessions over a loopback socket between a scripted adapter and a raw client.
 * TestAdapter returns fixed answers to each request. Client writes Content-Length framed JSON
 * requests, reads framed messages, and queues events that arrive while it waits for a response.
 * The session test walks from initialize through launch, breakpoints, threads, stack, evaluate and
 * restartFrame to disconnect, then reconnects on the same port. The second test sends continued
 * events from eight threads at once and checks that every frame arrives whole.
 */
package dap;

import static org.junit.jupiter.api.Assertions.*;

import dap.messages.events.StoppedEvent;
import dap.messages.requests.EvaluateRequest;
import dap.messages.requests.InitializeRequest;
import dap.messages.requests.VariablesRequest;
import dap.types.Breakpoint;
import dap.types.DebugThread;
import dap.types.EvaluateResult;
import dap.types.Scope;
import dap.types.Source;
import dap.types.SourceBreakpoint;
import dap.types.SourceResult;
import dap.types.StackFrame;
import dap.types.StackFrameFormat;
import dap.types.SteppingGranularity;
import dap.types.ValueFormat;
import dap.types.Variable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import json.JSONObject;
import json.JSONParser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DebugAdapterProtocolTest {
	/**
	 * Answers like the emulator's adapter: one thread, a stop on entry, the initialized event from a
	 * thread of its own.
	 */
	static class TestAdapter extends AbstractDebugAdapter {
		/**
		 * Written on the adapter's handling thread and read by the test thread, hence volatile;
		 * restartedFrame stays -1 until a restartFrame request arrives.
		 */
		volatile String program;
		volatile int restartedFrame = -1;
		
		TestAdapter(int port) throws IOException {
			super(port);
		}
		
		@Override
		public Capabilities initialize(InitializeRequest request) {
			// The initialized event goes out from its own thread, so it may reach the client
			// before or after the initialize response; Client.event finds it either queued or
			// still unread.
			new Thread(this::sendInitializedEvent).start();
			return new AbstractCapabilities() {
				@Override
				public boolean supportsEvaluateForHovers() {
					return true;
				}
			};
		}
		
		@Override
		public String launch(boolean noDebug, Map<String,String> arguments) {
			program = arguments.get("program");
			// Map values are strings, so "true" is parsed here; the stop names thread 1, the only
			// thread getThreads reports.
			if(Boolean.parseBoolean(arguments.get("stopOnEntry"))) sendStoppedEvent(StoppedEvent.Reason.ENTRY, 1);
			// Returning null gives a successful launch response with no body, which the session
			// test asserts.
			return null;
		}
		
		@Override
		public Breakpoint[] setBreakpoints(Source source, SourceBreakpoint[] breakpoints, int[] lines, boolean sourceModified) {
			Breakpoint[] result = new Breakpoint[breakpoints.length];
			for(int i = 0; i < result.length; i++) {
				result[i] = new Breakpoint(-1, breakpoints[i].getLine() < 100, null, null, breakpoints[i].getLine(), -1, -1, -1, null, null);
			}
			return result;
		}
		
		@Override
		public DebugThread[] getThreads() {
			return new DebugThread[] {new DebugThread(1, "Thread")};
		}
		
		@Override
		public StackFrame[] getStackFrames(int threadId, int startFrame, int numberOfFrames, StackFrameFormat format) {
			// The source name holds a space and quotes, which the JSON writer must escape. It sits
			// next to the launched program, so launch must have set program first.
			return new StackFrame[] {new StackFrame(0, "main", new Source(new File(new File(program).getParentFile(), "main \"1\".s")), 3, 0)};
		}
		
		@Override
		public EvaluateResult evaluate(String expression, int frameId, EvaluateRequest.Context context, ValueFormat format) {
			// The value is the string "-5" with a C type name, so the response must keep it
			// quoted.
			return new EvaluateResult(new Variable(expression, "-5", "signed char", expression));
		}
		
		@Override
		public void restartFrame(int stackFrameId) {
			restartedFrame = stackFrameId;
		}
		
		/**
		 * The requests below are not exercised here and answer with empty results.
		 */
		@Override public void attach(Map<String,String> arguments) { }
		@Override public boolean resume(int threadId) { return true; }
		@Override public void pause(int threadId) { }
		@Override public void next(int threadId, SteppingGranularity granularity) { }
		@Override public void stepIn(int threadId, SteppingGranularity granularity) { }
		@Override public void stepOut(int threadId, SteppingGranularity granularity) { }
		@Override public Scope[] getScopes(int frameId) { return null; }
		@Override public Variable[] getVariables(int reference, VariablesRequest.Filter filter, int start, int count, ValueFormat format) { return null; }
		@Override public SourceResult getSource(Source source, int sourceReference) { return null; }
	}
	
	/** A client as an editor's debugger runs it: framed requests, responses matched by request_seq. */
	static class Client {
		final Socket socket;
		final InputStream in;
		final OutputStream out;
		/**
		 * Events read while waiting for a response are kept here. event() looks here first, and
		 * nothing removes them.
		 */
		final List<JSONObject> events = new ArrayList<>();
		/**
		 * The raw text of the last message, kept for asserts on the exact JSON.
		 */
		String lastBody;
		/**
		 * The last request's seq; the first request uses 1.
		 */
		int seq;
		
		Client(int port) throws IOException {
			socket = new Socket(InetAddress.getLoopbackAddress(), port);
			// A 10 s read timeout turns a missing message into a failure instead of a hang.
			socket.setSoTimeout(10000);
			in = socket.getInputStream();
			out = socket.getOutputStream();
		}
		
		JSONObject request(String command, String arguments) throws IOException {
			int requestSeq = ++seq;
			// Arguments are raw JSON pasted in unchanged, so callers must escape their own
			// strings.
			byte[] body = ("{\"seq\":" + requestSeq + ",\"type\":\"request\",\"command\":\"" + command + "\""
					+ (arguments != null ? ",\"arguments\":" + arguments : "") + "}").getBytes(StandardCharsets.UTF_8);
			// Content-Length counts the UTF-8 bytes of the body, and a blank line ends the header.
			out.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(body);
			// Events are queued, and responses to other sequence numbers are dropped, until the
			// matching response arrives.
			while(true) {
				JSONObject message = read();
				if("event".equals(message.getString("type"))) events.add(message);
				else if(message.getInt("request_seq") == requestSeq) {
					assertEquals("response", message.getString("type"));
					assertEquals(command, message.getString("command"));
					return message;
				}
			}
		}
		
		JSONObject read() throws IOException {
			// The header is read one byte at a time, as chars, up to the blank line.
			StringBuilder header = new StringBuilder();
			while(!header.toString().endsWith("\r\n\r\n")) {
				int c = in.read();
				if(c < 0) throw new IOException("Connection closed");
				header.append((char)c);
			}
			assertTrue(header.toString().startsWith("Content-Length: "), header.toString());
			// 16 is the length of "Content-Length: " and 4 that of the two CRLFs, so
			// "Content-Length: 42\r\n\r\n" yields 42. This expects that single header line only.
			int length = Integer.parseInt(header.substring(16, header.length() - 4));
			byte[] body = in.readNBytes(length);
			// readNBytes returns fewer bytes only at the end of the stream, and that fails here.
			assertEquals(length, body.length);
			lastBody = new String(body, StandardCharsets.UTF_8);
			assertTrue(lastBody.startsWith("{") && lastBody.endsWith("}"), lastBody);
			return JSONParser.parse(lastBody);
		}
		
		JSONObject event(String name) throws IOException {
			for(JSONObject e : events) if(name.equals(e.getString("event"))) return e;
			// Messages read here that are not the wanted event are discarded, not queued.
			JSONObject e = read();
			while(!name.equals(e.getString("event"))) e = read();
			return e;
		}
	}
	
	private TestAdapter adapter;
	
	/**
	 * Binds port 0 to get a free port from the system, then closes it so the adapter can listen
	 * there.
	 */
	private static int freePort() throws IOException {
		try(ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
	
	@AfterEach
	void closeAdapter() {
		// Closes the adapter after each test, including failed ones.
		if(adapter != null) adapter.close();
	}
	
	@Test
	void sessionFromInitializeToDisconnect() throws Exception {
		int port = freePort();
		adapter = new TestAdapter(port);
		// The file need not exist; only its path is passed on.
		File program = new File(System.getProperty("java.io.tmpdir"), "game.gb");
		Client client = new Client(port);
		
		JSONObject response = client.request("initialize", "{\"adapterID\":\"emu\",\"linesStartAt1\":true,\"columnsStartAt1\":true,\"pathFormat\":\"path\"}");
		assertTrue(response.getBoolean("success"));
		JSONObject capabilities = response.getObject("body");
		assertTrue(capabilities.getBoolean("supportsEvaluateForHovers"));
		assertFalse(capabilities.getBoolean("supportsConfigurationDoneRequest"));
		assertFalse(capabilities.getBoolean("supportTerminateDebuggee"));
		assertFalse(capabilities.containsKey("supportedChecksumAlgorithms"));
		assertNotNull(client.event("initialized"));
		
		// Backslashes are doubled for the JSON string, so Windows paths reach the adapter
		// unchanged.
		String path = program.getAbsolutePath().replace("\\", "\\\\");
		response = client.request("launch", "{\"program\":\"" + path + "\",\"stopOnEntry\":true}");
		assertTrue(response.getBoolean("success"));
		assertFalse(response.containsKey("body"));
		assertEquals(program.getAbsolutePath(), adapter.program);
		JSONObject stopped = client.event("stopped").getObject("body");
		assertEquals("entry", stopped.getString("reason"));
		assertEquals(1, stopped.getInt("threadId"));
		
		response = client.request("setBreakpoints", "{\"source\":{\"path\":\"" + path + "\"},\"breakpoints\":[{\"line\":10},{\"line\":200}],\"lines\":[10,200]}");
		List<Object> breakpoints = response.getObject("body").getArray("breakpoints");
		assertEquals(2, breakpoints.size());
		assertTrue(((JSONObject)breakpoints.get(0)).getBoolean("verified"));
		assertEquals(10, ((JSONObject)breakpoints.get(0)).getInt("line"));
		assertFalse(((JSONObject)breakpoints.get(1)).getBoolean("verified"));
		
		response = client.request("threads", null);
		JSONObject thread = (JSONObject)response.getObject("body").getArray("threads").get(0);
		assertEquals(1, thread.getInt("id"));
		assertEquals("Thread", thread.getString("name"));
		
		response = client.request("stackTrace", "{\"threadId\":1}");
		JSONObject frame = (JSONObject)response.getObject("body").getArray("stackFrames").get(0);
		assertEquals("main", frame.getString("name"));
		assertEquals(3, frame.getInt("line"));
		assertEquals(0, frame.getInt("column"));
		JSONObject source = frame.getObject("source");
		assertEquals("main \"1\".s", source.getString("name"));
		// The expected path is the program's folder joined with the name, as the parser unescapes
		// it.
		assertEquals(new File(program.getParentFile(), "main \"1\".s").getAbsolutePath(), source.getString("path"));
		
		// a negative C value stays a string, as the protocol has it
		response = client.request("evaluate", "{\"expression\":\"x\",\"frameId\":0,\"context\":\"watch\"}");
		// Checked on the raw text, because a parsed value would not show whether "-5" came as a
		// string or as a number.
		assertTrue(client.lastBody.contains("\"result\":\"-5\""), client.lastBody);
		assertEquals("signed char", response.getObject("body").getString("type"));
		
		client.request("restartFrame", "{\"frameId\":2}");
		assertEquals(2, adapter.restartedFrame);
		
		response = client.request("disconnect", "{\"restart\":false,\"terminateDebuggee\":true}");
		assertTrue(response.getBoolean("success"));
		// -1 means the adapter closed the connection after disconnect.
		assertEquals(-1, client.in.read());
		client.socket.close();
		
		// the server listens again for the next session
		client = new Client(port);
		assertTrue(client.request("initialize", "{}").getBoolean("success"));
		client.event("initialized");
		client.socket.close();
	}
	
	@Test
	void framesSentFromSeveralThreadsStayWhole() throws Exception {
		int port = freePort();
		adapter = new TestAdapter(port);
		Client client = new Client(port);
		// Waiting for this response makes sure the session is connected before any events are
		// sent.
		client.request("threads", null);
		
		int threads = 8, events = 500;
		// The latch releases all threads together so that their sends overlap.
		CountDownLatch start = new CountDownLatch(1);
		for(int t = 0; t < threads; t++) {
			new Thread(() -> {
				try { start.await(); } catch(InterruptedException e) { }
				for(int i = 0; i < events; i++) adapter.sendContinuedEvent(1, true);
			}).start();
		}
		start.countDown();
		// 8 × 500 = 4000 frames. read() fails on any frame whose header or JSON braces were split
		// by another thread's write.
		for(int i = 0; i < threads * events; i++) {
			JSONObject event = client.read();
			assertEquals("continued", event.getString("event"));
			assertTrue(event.getObject("body").getBoolean("allThreadsContinued"));
		}
		client.socket.close();
	}
}
