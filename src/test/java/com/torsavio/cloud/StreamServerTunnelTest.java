/*
 * Feeds StreamServerTunnel raw bytes through dataReceived and checks how they come out as video or
 * audio callbacks. The socket tests bind free ports, start the tunnel and resend a status datagram
 * until the command callback fires, then check what release or a stop and restart leave behind.
 * The helpers receivers and holding are also used by StreamsTest for the same restart check in
 * relay mode. The broadcast test reads the tunnel's JSON broadcasts in order and compares their
 * cmd fields.
 */
package com.torsavio.cloud;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stream server tunnel's TCP path: how the camera's byte stream is cut into frames, that
 * releasing or restarting the tunnel gives its ports and threads back, and what it broadcasts. Runs
 * in the network namespace (.ci/netns): Start broadcasts to the subnet.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamServerTunnelTest {
	private final List<String> frames = new ArrayList<>();

	/**
	 * Renders the first size bytes of data, which is cast to a byte array, as lowercase hex pairs;
	 * for example {0x67, 0xaa} gives 67aa.
	 */
	private static String hex(Object data, int size) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) sb.append(String.format("%02x", ((byte[]) data)[i]));
		return sb.toString();
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
		return b;
	}

	/**
	 * Hands the values to the tunnel as one read on channel 0, as if the socket had delivered
	 * exactly that chunk.
	 */
	private void feed(StreamServerTunnel tunnel, int... values) {
		byte[] chunk = bytes(values);
		tunnel.dataReceived(0, chunk, chunk.length);
	}

	@Test
	public void framesAreCutAtStartCodes() {
		StreamServerTunnel tunnel = new StreamServerTunnel(31001, 0, 10);
		tunnel.BindVideoCallback(new AbstractObject.IVideoDataCallback() {
			@Override
			protected boolean OnRawData(int channel, int format, Object data, int size, long utc) {
				return frames.add("video " + channel + "/" + format + " " + hex(data, size));
			}
		});
		tunnel.BindAudioCallback(new AbstractObject.IAudioDataCallback() {
			@Override
			protected boolean OnRawData(int channel, int format, Object data, int size, long utc) {
				return frames.add("audio " + channel + "/" + format + " " + hex(data, size));
			}
		});
		feed(tunnel, 0, 0, 0, 1, 0x67, 0xaa, 0xbb);
		feed(tunnel, 0xcc, 0xdd, 0, 0, 0, 1, 0x65, 0xee);       // frame 1 ends mid-read
		feed(tunnel, 0, 0, 1, 0xb8, 0x11, 0x22, 0x33, 0x44, 0x55); // audio: 6-byte header
		feed(tunnel, 0, 0, 0, 1);                                 // a read that is just a start code
		feed(tunnel, 0x41, 0x99);
		feed(tunnel, 0, 0, 0, 1, 0x41);
		// A frame is handed out only when the next start code arrives. The first runs from 00 00
		// 00 01 67 through cc dd of the next read. The 65 frame ends at the three-byte 00 00 01
		// that opens the audio header. The audio frame is delivered as 33 44 55, without its
		// header, while video keeps its start code. The trailing 00 00 00 01 41 never completes,
		// so it is absent.
		assertEquals(Arrays.asList(
				"video 0/0 0000000167aabbccdd",
				"video 0/0 0000000165ee",
				"audio 0/128 334455",
				"video 0/0 000000014199"), frames);
	}

	/**
	 * True when a TCP server socket can bind the port at this moment; the probe socket is closed
	 * at once, and udpFree below does the same for UDP.
	 */
	private static boolean tcpFree(int port) {
		try (ServerSocket s = new ServerSocket(port)) { return true; } catch (Exception e) { return false; }
	}

	private static boolean udpFree(int port) {
		try (DatagramSocket s = new DatagramSocket(port)) { return true; } catch (Exception e) { return false; }
	}

	@Test(timeout = 20000)
	public void releaseFreesTcpAndUdpPorts() throws Exception {
		int tcpPort, udpPort;
		// Binds both to ephemeral ports only to learn two free numbers, then closes them so the
		// tunnel can bind the same ones.
		try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(0)) {
			tcpPort = s.getLocalPort();
			udpPort = d.getLocalPort();
		}
		AbstractObject.ITunnel tunnel = new StreamServerTunnel(tcpPort, udpPort, 10);
		final CountDownLatch status = new CountDownLatch(1);
		tunnel.BindCommandCallback(new AbstractObject.IJSONObjectCallback() {
			@Override
			public boolean OnResult(JSONObject result) {
				status.countDown();
				return true;
			}
		});
		assertTrue(tunnel.Start());
		assertFalse(tcpFree(tcpPort)); // bound when Start returns
		byte[] json = "{\"state\":1}".getBytes();
		try (DatagramSocket camera = new DatagramSocket()) {
			// Start may return before the UDP receiver listens, so the status is resent every 50
			// ms until the command callback counts the latch down.
			do camera.send(new DatagramPacket(json, json.length, InetAddress.getLoopbackAddress(), udpPort));
			while (!status.await(50, TimeUnit.MILLISECONDS)); // the status port is open
		}
		assertTrue(tunnel.IsAlive());

		assertTrue(tunnel.Release());
		assertFalse(tunnel.IsAlive());
		assertTrue(tcpFree(tcpPort));
		// The TCP port had to be free as soon as Release returned; the UDP port gets up to a
		// second, 100 polls of 10 ms.
		for (int i = 0; i < 100 && !udpFree(udpPort); i++) Thread.sleep(10); // its receiver lets go
		assertTrue(udpFree(udpPort));
	}

	/** Live threads that run one of a stream server tunnel's receive loops. */
	static int receivers() {
		int n = 0;
		// Counts each thread at most once: the break stops at its first frame whose class is
		// nested in StreamServerTunnel (its name continues after $) and whose method is run.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getClassName().startsWith(StreamServerTunnel.class.getName() + "$") && e.getMethodName().equals("run")) { n++; break; }
		return n;
	}

	/** A command callback that holds the receiving thread in it until release is counted down. */
	static AbstractObject.IJSONObjectCallback holding(final CountDownLatch held, final CountDownLatch release) {
		return new AbstractObject.IJSONObjectCallback() {
			@Override
			public boolean OnResult(JSONObject result) {
				// Signals that the receiver is inside the callback, then blocks; an interrupt ends
				// the wait early and the callback still returns true.
				held.countDown();
				try { release.await(); } catch (InterruptedException e) { }
				return true;
			}
		};
	}

	@Test(timeout = 20000)
	public void restartWithFixedUdpPortLeavesOneReceiver() throws Exception {
		int tcpPort, udpPort;
		try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(0)) {
			tcpPort = s.getLocalPort();
			udpPort = d.getLocalPort();
		}
		StreamServerTunnel tunnel = new StreamServerTunnel(tcpPort, udpPort, 10);
		CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
		tunnel.BindCommandCallback(holding(held, release));
		try {
			tunnel.Start();
			byte[] json = "{\"state\":1}".getBytes();
			try (DatagramSocket camera = new DatagramSocket()) {
				do camera.send(new DatagramPacket(json, json.length, InetAddress.getLoopbackAddress(), udpPort));
				while (!held.await(50, TimeUnit.MILLISECONDS));
			}
			tunnel.Stop(); // while its receiver is busy with the status
			tunnel.Start();
			release.countDown();
			// Allows up to a second for the old receiver to leave, then requires exactly one, so a
			// restart that started none also fails.
			for (int i = 0; i < 100 && receivers() > 1; i++) Thread.sleep(10);
			assertEquals(1, receivers());
		} finally {
			// Counting down again has no effect if the try block already did, and it frees the
			// held thread when an assertion failed earlier.
			release.countDown();
			tunnel.Release();
		}
	}

	/**
	 * Blocks for one datagram of up to 512 bytes, parses it as JSON and returns its cmd; the
	 * listener's 5 s timeout turns a missing broadcast into an exception.
	 */
	private static String broadcastCommand(DatagramSocket listener) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[512], 512);
		listener.receive(packet);
		return new JSONObject(new String(packet.getData(), 0, packet.getLength())).getString("cmd");
	}

	@Test(timeout = 20000)
	public void broadcastKeepsItsCommandAfterRssi() throws Exception {
		int tcpPort;
		try (ServerSocket s = new ServerSocket(0)) { tcpPort = s.getLocalPort(); }
		StreamServerTunnel tunnel = new StreamServerTunnel(tcpPort, 0, 10);
		try (DatagramSocket listener = new DatagramSocket(31000)) {
			listener.setSoTimeout(5000);
			tunnel.Start();
			try (Socket camera = new Socket(InetAddress.getLoopbackAddress(), tcpPort)) {
				Thread.sleep(200); // pairing ends
			}
			while (!broadcastCommand(listener).equals("server_ready")); // the camera left: called back
			assertTrue(tunnel.SendWiFiRSSI(3));
			while (!broadcastCommand(listener).equals("RSSI"));
			// After the RSSI broadcast the next two must both be server_ready, so sending RSSI
			// does not replace the command that keeps being broadcast.
			assertEquals("server_ready", broadcastCommand(listener));
			assertEquals("server_ready", broadcastCommand(listener));
		} finally {
			tunnel.Release();
		}
	}
}
