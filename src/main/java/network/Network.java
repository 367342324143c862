/*
 * Links two processes over TCP so that a serial transfer on one side completes with a byte sent by
 * the other. One side hosts with listen and the other dials with connect. Each side opens two
 * sockets in the same order: the first carries data/control byte pairs and the second carries
 * single-byte acknowledgements. A receiver thread stores each incoming pair and checks whether a
 * transfer can run, while a local change made through the public startSerialTransfer sends its
 * pair and runs the same check on a new thread. The synchronized check clears bit 0x80 on both
 * sides, exchanges acknowledgements and reports the peer's data byte to the listener.
 */
package network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class Network {

	private SerialTransferListener serialTransferListener;
	private ServerSocket serverSocket;
	private Socket clientSocket;
	private Socket ackSocket;
	private OutputStream out;
	private InputStream in;
	private OutputStream ackOut;
	private InputStream ackIn;
	/**
	 * Last pair written locally. It is volatile because the receiver thread and the check threads
	 * read it, and it is sent to the peer as soon as the link is set up.
	 */
	private volatile int data;
	private volatile int control;
	/**
	 * Latest pair received from the peer, written only by the receiver thread.
	 */
	private volatile int opponentData;
	private volatile int opponentControl;
	private Thread acceptorThread;
	private Thread connectorThread;
	private Thread receiverThread;

	/**
	 * Does nothing once a connection socket exists or a server socket is already open. A failed
	 * bind leaves serverSocket null, so listen can be called again.
	 */
	public void listen(final int port) {
		if (clientSocket != null)
			return;

		if (serverSocket == null) {
			try {
				serverSocket = new ServerSocket(port);
				System.out.println("Listening on port " + port);
				accept();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Accepts two connections in turn: the first becomes the data socket and the second the ack
	 * socket, matching the order in which connect opens them. Clearing acceptorThread in finally
	 * lets a later send or receive failure start a new accept on the same server socket.
	 */
	private void accept() {
		if (acceptorThread == null) {
			acceptorThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						clientSocket = serverSocket.accept();
						ackSocket = serverSocket.accept();

						System.out.println("Connection accepted from "
								+ clientSocket.getInetAddress()
										.getCanonicalHostName());

						setupSockets();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						acceptorThread = null;
					}
				}
			}, "Connection Acceptor Thread");
			acceptorThread.start();
		}
	}

	public void connect(final String host, final int port) {
		connect(host, port, false);
	}

	/**
	 * Returns at once while this side is hosting. On an IOException other than an unknown host,
	 * hostOnFail makes this side listen on the same port instead of only printing the error.
	 */
	public void connect(final String host, final int port,
			final boolean hostOnFail) {
		if (serverSocket != null)
			return;

		if (clientSocket == null && connectorThread == null) {
			connectorThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						clientSocket = new Socket(host, port);
						ackSocket = new Socket(host, port);
						System.out.println("Connection to " + host
								+ " established");

						setupSockets();
					} catch (UnknownHostException e) {
						e.printStackTrace();
					} catch (IOException e) {
						if (hostOnFail) {
							listen(port);
						} else {
							e.printStackTrace();
						}
					} finally {
						connectorThread = null;
					}
				}
			}, "Connector Thread");
			connectorThread.start();
		}
	}

	private void setupSockets() {
		try {
			// Disabling Nagle's algorithm makes each two-byte pair and one-byte ack go out without
			// waiting to be batched.
			clientSocket.setTcpNoDelay(true);
			ackSocket.setTcpNoDelay(true);
			out = clientSocket.getOutputStream();
			in = clientSocket.getInputStream();
			ackOut = ackSocket.getOutputStream();
			ackIn = ackSocket.getInputStream();
			// The peer learns the port's present state, such as a side already waiting on an
			// external clock before the cable was connected
			send(data, control);

			startReceiverThread();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void startReceiverThread() {
		if (receiverThread == null) {
			receiverThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Loops until receive sets in to null after a failure or end of stream. If
						// the data read fails, the control read in the same pass also yields 0xff.
						while (in != null) {
							opponentData = receive();
							opponentControl = receive();
							startSerialTransfer();
						}
					} catch (Exception e) {

					} finally {
						receiverThread = null;
					}
				}
			}, "Receiver Thread");
			receiverThread.start();
		}
	}

	/**
	 * Both streams must be present. Send and receive each null their stream on failure, so this
	 * turns false once the link breaks.
	 */
	public boolean isConnected() {
		return in != null && out != null;
	}

	public String getHostName() {
		return clientSocket.getInetAddress().getCanonicalHostName();
	}

	public String getState() {
		if (in != null && out != null)
			return "Game Link connected to "
					+ clientSocket.getInetAddress().getCanonicalHostName();
		else if (serverSocket != null)
			return "Listening for Game Link connections";
		else
			return "";
	}

	/**
	 * Each write is exactly two bytes, data then control, cut to their low 8 bits, which matches
	 * the two reads per pass in the receiver. On failure out is nulled so later sends are skipped,
	 * and a hosting side starts accepting again.
	 */
	private void send(int data, int control) {
		try {
			if (out != null) {
				byte[] bytes = new byte[2];
				bytes[0] = (byte) data;
				bytes[1] = (byte) control;
				out.write(bytes);
			}
		} catch (IOException e) {
			out = null;
			if (serverSocket != null)
				accept();
		}
	}

	private void sendAck() {
		try {
			if (ackOut != null)
				ackOut.write(0);
		} catch (IOException e) {
			ackOut = null;
		}
	}

	/**
	 * Blocks until the peer's ack byte arrives. After a failure ackIn is null, so later waits
	 * return immediately.
	 */
	private void waitForAck() {
		try {
			if (ackIn != null)
				ackIn.read();
		} catch (IOException e) {
			ackIn = null;
		}
	}

	private int receive() {
		try {
			if (in == null)
				return 0xff;

			// read() returns -1 at end of stream, which is handled like a read failure.
			int value = in.read();
			if (value < 0)
				throw new IOException("End of stream");
			return value;
		} catch (IOException e) {
			in = null;
			// Returns 0xff when there is no stream or a read fails. A hosting side also begins
			// accepting a new connection.
			if (serverSocket != null)
				accept();
			return 0xff;
		}
	}

	/**
	 * With no link and bit 0 of control set, the transfer completes at once with 0xff. Otherwise a
	 * pair is stored and sent only if it differs from the last one, so writing the same pair again
	 * does nothing. The check runs on its own thread because it can block in waitForAck.
	 */
	public void startSerialTransfer(int data, int control) {
		final SerialTransferListener listener = serialTransferListener;
		if (!isConnected() && (control & 0x1) != 0) {
			if (listener != null) {
				listener.transferStarted();
				listener.transferFinished(0xff);
			}
		}
		else if (this.data != data || this.control != control) {
			this.data = data;
			this.control = control;
			send(data, control);
			new Thread() {
				@Override
				public void run() {
					startSerialTransfer();
				}
			}.start();
		}
	}

	/**
	 * Runs only when both sides have bit 0x80 set and at least one has bit 0 set. For example,
	 * local 0x81 with remote 0x80 passes, but 0x80 with 0x80 does not. Clearing 0x80 on both
	 * copies first stops a later call from repeating the same transfer. Each side sends its ack
	 * before waiting, so both waits can complete.
	 */
	private synchronized void startSerialTransfer() {
		if ((control & opponentControl & 0x80) != 0
				&& ((control | opponentControl) & 0x1) != 0) {
			control &= 0x7f;
			opponentControl &= 0x7f;

			// The listener is cleared when the system is switched, which may happen while this
			// thread waits.
			final SerialTransferListener listener = serialTransferListener;
			sendAck();
			if (listener != null)
				listener.transferStarted();
			waitForAck();
			if (listener != null)
				listener.transferFinished(opponentData);
		}
	}

	public void setSerialTransferListener(
			SerialTransferListener serialTransferListener) {
		this.serialTransferListener = serialTransferListener;
	}

}
