/*
 * Links two Network instances as a serial cable over a localhost TCP connection. A byte started
 * with control value $FE waits until the other side starts one with $FF or $81, and then each
 * side's listener receives the other's byte. Each test picks a random port from 40000 to 59999.
 * Each test also polls the link state up to 500 times, 10 ms apart.
 */
package network;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class NetworkTest {

	private static BlockingQueue<Integer> receiveInto(Network network) {
		// The capacity of 4 bounds the bytes that may be queued unread; add throws
		// IllegalStateException if a fifth arrives.
		BlockingQueue<Integer> received = new ArrayBlockingQueue<>(4);
		network.setSerialTransferListener(new SerialTransferListener() {
			@Override
			public void transferStarted() {
			}

			@Override
			public void transferFinished(int data) {
				received.add(data);
			}
		});
		return received;
	}

	@Test
	void linkedPortsExchangeTheirBytesOnceBothAreReady() throws Exception {
		Network host = new Network(), client = new Network();
		BlockingQueue<Integer> hostReceived = receiveInto(host), clientReceived = receiveInto(client);
		int port = 40000 + (int) (Math.random() * 20000);
		host.listen(port);
		client.connect("localhost", port);
		for (int i = 0; i < 500 && !(host.isConnected() && client.isConnected()); i++)
			Thread.sleep(10);

		client.startSerialTransfer(0x99, 0xfe); // external clock: waits for the other side
		// No byte may arrive within 200 ms while only the externally clocked side is ready.
		assertNull(clientReceived.poll(200, TimeUnit.MILLISECONDS));
		host.startSerialTransfer(0x42, 0xff); // internal clock starts the transfer
		assertEquals(0x99, hostReceived.poll(5, TimeUnit.SECONDS));
		assertEquals(0x42, clientReceived.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void portWaitingBeforeTheCableIsConnectedTakesPartInTheTransfer() throws Exception {
		Network host = new Network(), client = new Network();
		BlockingQueue<Integer> hostReceived = receiveInto(host), clientReceived = receiveInto(client);
		int port = 40000 + (int) (Math.random() * 20000);
		host.startSerialTransfer(0x99, 0xfe); // external clock, set while unlinked
		host.listen(port);
		client.connect("localhost", port);
		for (int i = 0; i < 500 && !(host.isConnected() && client.isConnected()); i++)
			Thread.sleep(10);

		client.startSerialTransfer(0x42, 0xff);
		assertEquals(0x99, clientReceived.poll(5, TimeUnit.SECONDS));
		assertEquals(0x42, hostReceived.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void portIsUnlinkedWhenThePeerClosesItsConnection() throws Exception {
		Network host = new Network();
		int port = 40000 + (int) (Math.random() * 20000);
		host.listen(port);
		// The host counts as connected once these two plain sockets are accepted; closing both at
		// the end of the try block must unlink it.
		try (Socket data = new Socket("localhost", port); Socket ack = new Socket("localhost", port)) {
			for (int i = 0; i < 500 && !host.isConnected(); i++)
				Thread.sleep(10);
			assertTrue(host.isConnected());
		}
		for (int i = 0; i < 500 && host.isConnected(); i++)
			Thread.sleep(10);
		assertFalse(host.isConnected());
	}

	@Test
	void unlinkedPortFinishesAnInternallyClockedTransferWithFF() throws Exception {
		Network network = new Network();
		BlockingQueue<Integer> received = receiveInto(network);
		network.startSerialTransfer(0x42, 0x81);
		// poll without a timeout returns at once, so the $FF must already be queued when
		// startSerialTransfer returns.
		assertEquals(0xff, received.poll());
		// The main window clears the listener when it switches systems.
		network.setSerialTransferListener(null);
		// With no listener set, this transfer must still complete without throwing.
		network.startSerialTransfer(0x43, 0x81);
	}
}
