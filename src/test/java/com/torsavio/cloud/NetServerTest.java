package com.torsavio.cloud;

import static org.junit.Assert.*;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The TCP server under StreamServerTunnel: each client's _ID is the channel its video goes to, and
 * only channel 0 exists, so a reconnecting camera must get slot 0 back.
 */
public class NetServerTest {
	private final LinkedBlockingQueue<String> reads = new LinkedBlockingQueue<>();

	private final NetServer.SocketListener listener = new NetServer.SocketListener() {
		@Override
		public void OnSocketData(NetServer.RemoteHost host, byte[] buffer, int length) {
			reads.add(host._ID + ":" + new String(buffer, 0, length));
		}
	};

	private Socket send(int port, String text) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		s.getOutputStream().write(text.getBytes());
		return s;
	}

	private void awaitCount(NetServer.TCPServer server, int count) throws Exception {
		for (int i = 0; i < 500 && server.GetConnectionCount() != count; i++) Thread.sleep(10);
		assertEquals(count, server.GetConnectionCount());
	}

	private String next() throws InterruptedException {
		return reads.poll(5, TimeUnit.SECONDS);
	}

	@Test(timeout = 30000)
	public void reconnectingClientGetsSlotZeroAgain() throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0)) { port = probe.getLocalPort(); }
		NetServer.TCPServer server = NetServer.CreateTCPServer(port, 2, listener);
		server.run(); // returns with the port bound; accepting goes on in the background
		assertTrue(server.IsRunning());
		try {
			Socket a = send(port, "a");
			assertEquals("0:a", next());
			Socket b = send(port, "b");
			assertEquals("1:b", next());
			// a third client is over maxConnections: closed at once
			try (Socket c = send(port, "c")) {
				assertEquals(-1, c.getInputStream().read());
			}
			a.close();
			awaitCount(server, 1);
			Socket a2 = send(port, "again");
			assertEquals("0:again", next());

			server.RemoveAll(); // drops every client, keeps listening
			awaitCount(server, 0);
			assertEquals(-1, b.getInputStream().read());
			assertTrue(server.IsRunning());
			Socket d = send(port, "d");
			assertEquals("0:d", next());
			a2.close();
			d.close();
		} finally {
			server.ShutDown();
		}
		assertFalse(server.IsRunning());
		try {
			new Socket("127.0.0.1", port).close();
			fail("port still open after ShutDown");
		} catch (ConnectException expected) {
		}
		assertNull(reads.poll());
	}
}
