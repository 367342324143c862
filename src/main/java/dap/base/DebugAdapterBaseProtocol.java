/*
 * Serves the debug adapter wire protocol over one TCP connection at a time. The constructor opens
 * a server socket on the given port and starts a background thread that accepts one client, then
 * reads frames and passes each one to the message handler until closed. A frame is header lines
 * ending in a blank line, then Content-Length bytes of UTF-8 text. send writes frames in the same
 * shape. close(true) starts a fresh accept thread that first waits for the old one to end, so the
 * same server socket is reused for the next client.
 */
package dap.base;

import dap.messages.ProtocolMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class DebugAdapterBaseProtocol {
	private final ServerSocket server;
	private final DebugAdapterProtocolMessageHandler messageHandler;
	private Thread thread;
	private OutputStream out;
	/**
	 * Volatile because close() sets these from another thread while the connection thread's loop
	 * reads them.
	 */
	private volatile boolean closed, restart;
	
	public DebugAdapterBaseProtocol(int port, DebugAdapterProtocolMessageHandler messageHandler) throws IOException {
		server = new ServerSocket(port);
		this.messageHandler = messageHandler;
		
		// Binding happens in the constructor, so a port already in use fails here before any
		// thread starts.
		start();
	}

	private void start() {
		/* <editor-fold defaultstate="collapsed" desc="Connection handling thread"> */
		thread = new Thread(new Runnable() {
			// The instance initializer runs while the Runnable is built, before start() reassigns
			// thread, so this holds the previous thread, or null on the first start.
			private Thread oldThread;
			{ this.oldThread = thread; }
			
			@Override
			public void run() {
				InputStream in = null;
				Socket client = null;
				try {
					// The old loop ends first, so it still sees its own closed and restart flags
					// and leaves the server open.
					if(oldThread != null) try { oldThread.join(); } catch(InterruptedException e) { e.printStackTrace(); }
					closed = false;
					restart = false;
					// If the server socket is closed while blocked here, the IOException is
					// swallowed, in stays null, and the thread skips straight to the shutdown
					// step.
					client = server.accept();
					out = client.getOutputStream();
					in = client.getInputStream();
					ProtocolMessage.resetCounter();
				} catch(BindException e) { e.printStackTrace();
				} catch(IOException e) { }
				
				if(in != null) {
					try {
						Map<String,String> headers;
						int bytesRead;
						byte[] buffer = new byte[8192];
						char[] headerBuffer = new char[128];
						// closed is only checked between frames, so after close() the loop ends
						// once the current read finishes or fails.
						while(!closed) {
							headers = readHeader(in, headerBuffer);
							bytesRead = 0;
							String lengthHeader = headers.get("Content-Length");
							if(lengthHeader == null) throw new IOException("Missing Content-Length header");
							int len;
							try {
								len = Integer.parseInt(lengthHeader);
							} catch(NumberFormatException e) {
								throw new IOException("Invalid Content-Length: " + lengthHeader);
							}
							if(len < 0) throw new IOException("Invalid Content-Length: " + lengthHeader);
							// The initial capacity is capped at the buffer size, so a large
							// declared length does not allocate everything up front.
							ByteArrayOutputStream contentBytes = new ByteArrayOutputStream(Math.min(len, buffer.length));
							while(bytesRead < len) {
								// Reads in chunks of at most the remaining byte count, so bytes of
								// the next frame are never consumed; len 10000 is read as 8192
								// then 1808.
								int n = in.read(buffer, 0, Math.min(buffer.length, len - bytesRead));
								if(n < 0) throw new IOException("Connection closed");
								contentBytes.write(buffer, 0, n);
								bytesRead += n;
							}
							String content = new String(contentBytes.toByteArray(), "UTF-8");
							messageHandler.handleMessage(new DebugAdapterProtocolMessage(headers, content));
						}
						if(client != null) client.close();
					} catch(IOException e) { e.printStackTrace(); }
				}
				
				// On restart, the new thread owns the server socket, so this thread leaves it
				// open.
				if(!restart) try {
					server.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}, "Debug Adapter");
		thread.start();
		/* </editor-fold> */
	}
	
	public void sendMessage(ProtocolMessage message) {
		send(message.toString());
	}
	
	/**
	 * Messages are sent from several threads; each frame's header and body are written together.
	 */
	private synchronized void send(String message) {
		if(closed) System.err.println("Closed");
		if(out != null) {
			byte[] messageBytes;
			try {
				messageBytes = message.getBytes("UTF-8");
			} catch(UnsupportedEncodingException e) {
				e.printStackTrace();
				messageBytes = message.getBytes();
			}
			try {
				// The length counts UTF-8 bytes, not characters: a body of "é" is sent with
				// Content-Length: 2.
				out.write(("Content-Length: " + messageBytes.length + "\r\n\r\n").getBytes());
				out.write(messageBytes);
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void close(boolean restart) {
		this.restart = restart;
		this.closed = true;
		// The new thread joins this connection's thread before resetting the flags, so the old
		// loop still sees closed set.
		if(restart) start();
		else try { server.close(); } catch(IOException e) { }
	}
	
	/**
	 * Reads header lines until the blank line and splits each at its first colon, skipping blanks
	 * and control characters after it. "Content-Length: 42" gives key "Content-Length" and value
	 * "42". A line with no colon becomes a key with an empty value, and a repeated key keeps its
	 * last value.
	 */
	static Map<String,String> readHeader(InputStream in, char[] headerBuffer) throws IOException {
		Map<String,String> headers = new HashMap<>();
		int start;
		String header;
		header = readHeaderLine(in, headerBuffer);
		while(!header.isEmpty()) {
			start = 0;
			while(start < header.length() && header.charAt(start) != ':') start++;
			String key = header.substring(0, start);
			if(start < header.length()) start++;
			while(start < header.length() && header.charAt(start) <= ' ') start++;
			headers.put(key, header.substring(start));
			header = readHeaderLine(in, headerBuffer);
		}
		return headers;
	}
	
	/**
	 * Returns one line with its CRLF consumed and not included, or "" for the blank line that ends
	 * the headers. A CR not followed by LF, or end of stream, throws. Once headerBuffer is full,
	 * those characters are returned as a line.
	 */
	private static String readHeaderLine(InputStream in, char[] headerBuffer) throws IOException {
		int i = 0;
		int c;
		while(true) {
			if(i < headerBuffer.length) {
				c = in.read();
				if(c >= 0) {
					if(c != '\r') headerBuffer[i++] = (char) c;
					else {
						c = in.read();
						if(c != '\n') throw new IOException("Missing line feed after line: " + new String(headerBuffer, 0, i));
						break;
					}
				} else throw new IOException("Connection closed");
			} else break;
		}
		return new String(headerBuffer, 0, i);
	}
}
