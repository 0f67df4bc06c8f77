/*
 * Builds each MetaClient client against a local peer playing its camera, which may be a TCP
 * socket, a Robolectric Bluetooth socket, a UDP relay, a file or direct PutStreamRawData calls. It
 * then waits on a Frames callback for decoded bitmaps of the expected size. Input comes from
 * helpers that generate H.264 access units, noisy JPEGs and blank PNGs. Every client, relay and
 * system property a test sets up is queued in cleanups and undone after the test, in the order it
 * was queued. Hardware decoding and audio output are observed through Robolectric's MediaCodec and
 * AudioTrack shadows.
 */
package com.torsavio.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.Picture;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import standin.Relay;

/**
 * MetaClient's other streams: the zero-buffer, Wi-Fi AP, Bluetooth and UDP relay clients, local
 * file playback, hardware decoding, audio and MJPEG. The Wi-Fi AP test broadcasts: run in the
 * network namespace (.ci/netns).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamsTest {
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	private static final String RELAY_HOST = "127.0.0.2"; // a loopback address of its own, not the default one
	/**
	 * Undo actions queued by helpers and tests; cleanUp runs each of them once after the test, in
	 * insertion order.
	 */
	private final List<Runnable> cleanups = new ArrayList<>();

	@After
	public void cleanUp() {
		for (Runnable r : cleanups) r.run();
	}

	/** Collects the decoded Bitmaps a client hands out. */
	private static class Frames extends AbstractObject.IVideoDataCallback {
		/**
		 * Synchronized because decoded frames are added from the client's callbacks while the test
		 * thread polls the size.
		 */
		final List<Bitmap> bitmaps = Collections.synchronizedList(new ArrayList<Bitmap>());

		@Override
		protected boolean OnDecodedData(int channel, int type, Object data, int size, long utc) {
			// Only callbacks of type 113 that carry data are kept as bitmaps; every other callback
			// is still answered with true.
			if (type == 113 && data != null) bitmaps.add((Bitmap) data);
			return true;
		}

		Bitmap await(int count) throws InterruptedException {
			// Polls every 10 ms for up to ten seconds, then returns the count-th bitmap counting
			// from 1, so await(2) yields the second frame decoded.
			for (int i = 0; i < 1000 && bitmaps.size() < count; i++) Thread.sleep(10);
			assertTrue("bitmaps: " + bitmaps.size(), bitmaps.size() >= count);
			return bitmaps.get(count - 1);
		}
	}

	/**
	 * Registers the collector and queues Close, so each client is shut down after the test even
	 * when an assertion fails.
	 */
	private MetaClient.Client watch(MetaClient.Client client, Frames frames) {
		client.AddVideoCallback(frames);
		cleanups.add(client::Close);
		return client;
	}

	private static Activity activity() {
		return Robolectric.buildActivity(Activity.class).create().get();
	}

	private static void assertSize(Bitmap bitmap, int width, int height) {
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	/** Access units of a 64x48 picture with a bar moving across it, the first a key frame. */
	private static List<byte[]> h264(int count) {
		return TestStreams.h264(64, 48, count, (luma, i) -> {
			// Frame i sets the eight columns starting at 8·(i % 8) to luma 100 and every other
			// pixel to -100; frame 2, for instance, lights columns 16 to 23, so consecutive frames
			// differ and the pattern repeats every eight.
			for (int p = 0; p < luma.length; p++) luma[p] = (byte) ((p % 64) / 8 == i % 8 ? 100 : -100);
		});
	}

	private static byte[] concat(List<byte[]> parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) out.write(p, 0, p.length);
		return out.toByteArray();
	}

	/** A noisy picture as JPEG, several KB, so that no 1 KB read holds two frame ends. */
	private static byte[] jpeg(int width, int height) {
		int[] pixels = new int[width * height];
		// Opaque alpha with the index scrambled into the 24 colour bits gives a noisy picture that
		// JPEG cannot shrink much.
		for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | (i * 0x9E3779B1 >>> 8);
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	private Relay startRelay() throws Exception {
		// Port 0 gives the relay an ephemeral port on its own host. The queued cleanups close its
		// socket and clear the relay.host and relay.port system properties set here.
		Relay relay = new Relay(0, InetAddress.getByName(RELAY_HOST));
		new Thread(relay).start();
		cleanups.add(relay.socket::close);
		System.setProperty("relay.host", RELAY_HOST);
		System.setProperty("relay.port", String.valueOf(relay.socket.getLocalPort()));
		cleanups.add(() -> { System.clearProperty("relay.host"); System.clearProperty("relay.port"); });
		return relay;
	}

	private static void send(DatagramSocket from, Relay relay, byte[] data) throws Exception {
		from.send(new DatagramPacket(data, data.length, relay.socket.getLocalSocketAddress()));
	}

	private static void awaitRegistration(Relay relay) throws InterruptedException {
		// Waits up to five seconds until a client has registered with the relay, before the camera
		// sends anything through it.
		for (int i = 0; i < 500 && relay.clients.isEmpty(); i++) Thread.sleep(10);
		assertFalse(relay.clients.isEmpty());
	}

	@Test(timeout = 30000)
	public void zeroBufClientShowsCameraStream() throws Exception {
		try (ServerSocket camera = new ServerSocket(0, 1, LOOPBACK)) {
			Frames frames = new Frames();
			MetaClient.Client client = watch(MetaClient.CreateStreamZeroBufClient(activity(), LOOPBACK.getHostAddress(), camera.getLocalPort(), null), frames);
			client.Start();
			try (Socket link = camera.accept()) {
				byte[] stream = concat(h264(5));
				OutputStream out = link.getOutputStream();
				// Writes of 100 bytes split access units and start codes at arbitrary places, so
				// the client has to reassemble units across reads.
				for (int i = 0; i < stream.length; i += 100) out.write(stream, i, Math.min(100, stream.length - i)); // cut anywhere
				assertSize(frames.await(2), 64, 48);
			}
		}
	}

	@Test(timeout = 30000)
	public void wifiApClientShowsCameraStream() throws Exception {
		Frames frames = new Frames();
		MetaClient.Client client = watch(MetaClient.CreateWifiAPClient(activity(), "CAMERA_AP", null), frames);
		client.Start();
		try (Socket camera = new Socket(LOOPBACK, 31001)) {
			camera.setTcpNoDelay(true);
			List<byte[]> units = h264(8);
			// Cycles through the eight units, 20 ms apart, until two bitmaps have appeared or 500
			// writes, about ten seconds, have gone out.
			for (int i = 0; i < 500 && frames.bitmaps.size() < 2; i++) { // streams on, a frame a write
				camera.getOutputStream().write(units.get(i % units.size()));
				Thread.sleep(20);
			}
			assertSize(frames.await(2), 64, 48);
		}
	}

	private BluetoothSocket bluetoothCamera(Frames frames) throws Exception {
		String mac = "00:11:22:33:44:55";
		// The tunnel is started first; the socket below is for the same device and service UUID,
		// and its shadow's input feeder supplies what the tunnel reads.
		watch(MetaClient.CreateBluetoothTunnel(activity(), mac), frames).Start();
		final BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
				.createRfcommSocketToServiceRecord(UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66"));
		// Closing the feeder ends the tunnel's input stream after the test; an exception from a
		// feeder that is already closed is ignored.
		cleanups.add(() -> { try { shadowOf(socket).getInputStreamFeeder().close(); } catch (Exception e) {} });
		return socket;
	}

	@Test(timeout = 30000)
	public void bluetoothClientTurnsEndSeparatedJpegsIntoBitmaps() throws Exception {
		Frames frames = new Frames();
		OutputStream feeder = shadowOf(bluetoothCamera(frames)).getInputStreamFeeder();
		// Two JPEGs of different sizes, each followed by End, in a single write; the sizes of the
		// first and second bitmaps check both the order and the cut.
		feeder.write(concat(Arrays.asList(jpeg(64, 48), "End".getBytes(), jpeg(48, 32), "End".getBytes())));
		assertSize(frames.await(1), 64, 48);
		assertSize(frames.await(2), 48, 32);
	}

	@Test(timeout = 30000)
	public void bluetoothEndSplitAcrossReads() throws Exception {
		Frames frames = new Frames();
		BluetoothSocket socket = bluetoothCamera(frames);
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		InputStream reader = socket.getInputStream();
		feeder.write(concat(Arrays.asList(jpeg(64, 48), "E".getBytes())));
		while (reader.available() > 0) Thread.sleep(5);
		Thread.sleep(100); // the tunnel has taken the read that ends in "E"
		feeder.write(concat(Arrays.asList("nd".getBytes(), jpeg(48, 32), "End".getBytes())));
		assertSize(frames.await(1), 64, 48);
		assertSize(frames.await(2), 48, 32);
	}

	private static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank bitmap compressed losslessly gives a PNG small enough that two of them with
		// their End markers fit in one read.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static void awaitClosed(BluetoothSocket socket) throws InterruptedException {
		for (int i = 0; i < 500 && socket.isConnected(); i++) Thread.sleep(10);
		assertFalse(socket.isConnected());
	}

	@Test(timeout = 30000)
	public void bluetoothReadWithTwoEndsThenEndOfStream() throws Exception {
		Frames frames = new Frames();
		BluetoothSocket socket = bluetoothCamera(frames);
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		// Unlike the JPEG tests, both markers arrive in the same read, so one read has to be cut
		// twice.
		feeder.write(concat(Arrays.asList(png(8, 6), "End".getBytes(), png(4, 2), "End".getBytes()))); // one read
		assertSize(frames.await(1), 8, 6);
		assertSize(frames.await(2), 4, 2);
		feeder.close(); // end of stream: the link ends
		awaitClosed(socket);
	}

	@Test(timeout = 30000)
	public void bluetoothStopDuringConnectEndsTheLink() throws Exception {
		String mac = "00:11:22:33:44:55";
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
				.createRfcommSocketToServiceRecord(UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66"));
		// blockConnect makes connect() hang until unblockConnect, so Stop below lands while the
		// tunnel is still connecting.
		shadowOf(socket).blockConnect();
		MetaClient.Client client = watch(MetaClient.CreateBluetoothTunnel(activity(), mac), new Frames());
		client.Start();
		while (!socket.isConnected()) Thread.sleep(5); // connect() is under way
		client.GetTunnel().Stop();
		// connect() is allowed to finish only after Stop, and the socket must still end up closed.
		shadowOf(socket).unblockConnect();
		awaitClosed(socket);
	}

	@Test(timeout = 30000)
	public void udpModeTakesStreamThroughRelay() throws Exception {
		Relay relay = startRelay();
		Frames frames = new Frames();
		// Starting the client registers it with the relay, which then forwards the camera's
		// datagrams to it, one access unit per datagram.
		watch(MetaClient.CreateStreamServerClient(activity(), 0, true, 1000, null), frames).Start();
		awaitRegistration(relay);
		try (DatagramSocket camera = new DatagramSocket(0, LOOPBACK)) {
			for (byte[] unit : h264(5)) send(camera, relay, unit);
			assertSize(frames.await(2), 64, 48);
		}
	}

	@Test(timeout = 30000)
	public void relayedDatagramsAreAcked() throws Exception {
		Relay relay = startRelay();
		StreamServerTunnel tunnel = new StreamServerTunnel(RELAY_HOST, 0, 1);
		cleanups.add(tunnel::Release);
		final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
		tunnel.BindCommandCallback(new AbstractObject.IJSONObjectCallback() {
			@Override
			public boolean OnResult(JSONObject result) {
				return commands.add(result.optString("cmd"));
			}
		});
		tunnel.Start();
		awaitRegistration(relay);
		try (DatagramSocket camera = new DatagramSocket(0, LOOPBACK)) {
			camera.setSoTimeout(5000);
			// A pair_dev command that tells the tunnel where the camera listens: its loopback
			// address and this socket's port.
			send(camera, relay, new JSONObject().put("cmd", "pair_dev").put("ip", LOOPBACK.getHostAddress())
					.put("port", camera.getLocalPort()).toString().getBytes());
			List<String> answers = new ArrayList<>();
			for (int i = 0; i < 5; i++) {
				// The first four answers come in reply to pair_dev alone; the access unit is sent
				// only before the fifth receive.
				if (i == 4) send(camera, relay, h264(1).get(0));
				DatagramPacket packet = new DatagramPacket(new byte[64], 64);
				camera.receive(packet);
				answers.add(new String(packet.getData(), 0, packet.getLength()));
			}
			// Pairing yields three hellos and then an ack, and the access unit one more ack; only
			// pair_dev reaches the command callback.
			assertEquals(Arrays.asList("hello", "hello", "hello", "ack", "ack"), answers);
			assertEquals(Arrays.asList("pair_dev"), commands);
		}
	}

	@Test(timeout = 30000)
	public void udpModeRestartLeavesOneReceiver() throws Exception {
		Relay relay = startRelay();
		StreamServerTunnel tunnel = new StreamServerTunnel(RELAY_HOST, 0, 1);
		CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
		// Queued before Release, so during cleanup the held receiver is let go before the tunnel
		// is released.
		cleanups.add(release::countDown);
		cleanups.add(tunnel::Release);
		tunnel.BindCommandCallback(StreamServerTunnelTest.holding(held, release));
		tunnel.Start();
		awaitRegistration(relay);
		try (DatagramSocket camera = new DatagramSocket(0, LOOPBACK)) {
			send(camera, relay, "{\"state\":1}".getBytes());
		}
		// Blocks until the receiver is inside the callback, so the Stop and Start below happen
		// while it is busy.
		held.await();
		tunnel.Stop(); // while its receiver is busy with the status
		tunnel.Start();
		release.countDown();
		// The same check as the TCP-mode test: up to a second for the old receiver to exit, then
		// exactly one must remain.
		for (int i = 0; i < 100 && StreamServerTunnelTest.receivers() > 1; i++) Thread.sleep(10);
		assertEquals(1, StreamServerTunnelTest.receivers());
	}

	@Test(timeout = 30000)
	public void localH264FilePlaysAndReportsDuration() throws Exception {
		File file = File.createTempFile("record", ".h264");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(concat(h264(10)));
		}
		Frames frames = new Frames();
		// Passes null where the hardware tests pass a Surface; StartPlayback then plays the file
		// through the same Frames callback.
		MetaClient.Client client = watch(MetaClient.CreateStreamServerClient(activity(), 0, 0, 1000, null), frames);
		JSONObject result = client.StartPlayback(0, file.getPath());
		assertEquals(400, result.getInt("duration")); // 10 frames at 25 a second, in ms
		assertSize(frames.await(5), 64, 48);
	}

	@Test(timeout = 30000)
	public void hardwarePathDeliversBitmaps() throws Exception {
		final H264Decoder decoder = new H264Decoder(); // the "hardware": decodes into NV12
		final byte[][] planes = new byte[3][64 * 48];
		final AtomicInteger decoded = new AtomicInteger();
		// Registers a video/avc decoder with 64 KB input and output buffers; each input is decoded
		// by jcodec and written as NV12, with the 64x48 luma plane followed by U and V interleaved
		// at a quarter of its size.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> {
			Picture picture = decoder.decodeFrame(in, planes);
			decoded.incrementAndGet();
			// jcodec's planes hold signed samples, so adding 128 maps -128..127 onto 0..255;
			// nothing is written when decodeFrame returns null.
			for (int i = 0; picture != null && i < 64 * 48; i++) out.put((byte) (planes[0][i] + 128));
			for (int i = 0; picture != null && i < 64 * 48 / 4; i++) out.put((byte) (planes[1][i] + 128)).put((byte) (planes[2][i] + 128));
		}));
		Frames frames = new Frames();
		MetaClient.Client client = watch(MetaClient.CreateStreamServerClient(activity(), 0, 0, 1000,
				new Surface(new SurfaceTexture(0))), frames);
		for (byte[] unit : h264(3)) client.PutStreamRawData(0, 0, unit, unit.length, 0); // two whole access units
		assertSize(frames.await(1), 64, 48);
		assertTrue(decoded.get() > 0); // by MediaCodec
	}

	@Test(timeout = 30000)
	public void hardwareDecoderTakesEveryFrameOfAStillScene() throws Exception {
		final AtomicInteger queued = new AtomicInteger();
		// This decoder only counts its inputs, so the assertion measures what is queued, not what
		// is decoded.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> queued.incrementAndGet()));
		MetaClient.Client client = watch(MetaClient.CreateStreamServerClient(activity(), 0, 0, 1000,
				new Surface(new SurfaceTexture(0))), new Frames());
		// An empty filler leaves every picture identical, so the P-frames come out as equal bytes,
		// and each of them must still be queued.
		for (byte[] unit : TestStreams.h264(64, 48, 5, (luma, i) -> {})) client.PutStreamRawData(0, 0, unit, unit.length, 0);
		assertEquals(4, queued.get()); // the key frame and three P-frames of one length; the fifth is still open
	}

	private static int demuxThreads() {
		int count = 0;
		// Counts live threads whose class name ends in FFMpegDemuxer$DemuxThread.
		for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getClass().getName().endsWith("FFMpegDemuxer$DemuxThread")) count++;
		return count;
	}

	@Test(timeout = 60000)
	public void dayLongRecordingPlaysInPlaceOfTheLiveStream() throws Exception {
		File file = File.createTempFile("day", ".h264");
		file.deleteOnExit();
		// A 16x16 still picture: a key frame and a P-frame, which is repeated below.
		List<byte[]> still = TestStreams.h264(16, 16, 2, (luma, i) -> {});
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			out.write(still.get(0));
			// Starting at 1 writes the P-frame 2,159,999 times after the key frame, 2,160,000
			// frames in all; the buffer collects these small writes into larger ones.
			for (int i = 1; i < 24 * 3600 * 25; i++) out.write(still.get(1)); // 24 hours at 25 frames a second
		}
		Frames frames = new Frames();
		MetaClient.Client client = watch(MetaClient.CreateStreamServerClient(activity(), 0, 0, 1000, null), frames);
		for (byte[] unit : h264(3)) client.PutStreamRawData(0, 0, unit, unit.length, 0);
		frames.await(1); // the live stream's demuxer runs
		int threads = demuxThreads();
		// 2,160,000 frames at 25 a second is 86,400 s, which is the 86,400,000 ms asserted and
		// still fits an int.
		assertEquals(24 * 3600 * 1000, client.StartPlayback(0, file.getPath()).getInt("duration"));
		assertEquals(threads, demuxThreads()); // the file's demuxer took the live one's place
	}

	@Test(timeout = 30000)
	public void audioReachesAudioTrackWhenEnabledAndNotWhenMuted() throws Exception {
		final AtomicInteger written = new AtomicInteger();
		// Sums the byte length of everything written to any AudioTrack; the listener is removed
		// after the test so that other tests do not add to it.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		cleanups.add(() -> ShadowAudioTrack.removeAudioDataListener(listener));
		MetaClient.Client client = watch(MetaClient.CreateStreamServerClient(activity(), 0, 0, 1000, null), new Frames());
		StreamServerTunnel tunnel = (StreamServerTunnel) client.GetTunnel();
		// A 6-byte audio header, 00 00 01 b8 followed by two zero bytes, then 1000 zero payload
		// bytes.
		byte[] frame = new byte[6 + 1000];
		frame[2] = 1;
		frame[3] = (byte) 0xb8;
		assertFalse(client.SetAudioEnable(0, true)); // no decoder yet: kept for it
		// A frame ends only when the next header arrives, so three reads complete two frames, and
		// 2000 equals their two payloads of 1000 bytes.
		for (int i = 0; i < 3; i++) tunnel.dataReceived(0, frame, frame.length); // the first two are complete
		assertEquals(2000, written.get());
		// After frames have arrived, disabling returns true, and the three further frames must add
		// nothing to the count.
		assertTrue(client.SetAudioEnable(0, false));
		for (int i = 0; i < 3; i++) tunnel.dataReceived(0, frame, frame.length);
		assertEquals(2000, written.get());
	}

	@Test(timeout = 30000)
	public void mjpegStreamDecodes() throws Exception {
		Frames frames = new Frames();
		MetaClient.Client client = watch(MetaClient.CreateStreamServerClient(activity(), 0, 0, 1000, null), frames);
		// Two JPEGs back to back with no separator, passed in one call; both must be found and
		// decoded.
		byte[] stream = concat(Arrays.asList(jpeg(64, 48), jpeg(64, 48)));
		client.PutStreamRawData(0, 0, stream, stream.length, 0);
		assertSize(frames.await(2), 64, 48);
	}
}
