package com.torsavio.cloud;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.P2PDevice;

/**
 * The P2P tunnel against the device stand-in (stubs/standin/P2PDevice) through the IOTC stand-in,
 * on loopback; the device answers IOCTRL requests from src/test/resources/p2p-device.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class P2PTunnelTest {
	private static final String UID = "TESTUID0000000000001", PASSWORD = "cam-pass";
	private P2PDevice device;
	private final List<AbstractObject.ITunnel> tunnels = new ArrayList<>();
	private MetaClient.Client client;

	@Before
	public void startDevice() throws Exception {
		device = new P2PDevice(UID, "Test Cam", "admin", PASSWORD, new File(getClass().getResource("/p2p-device.txt").toURI()), 0);
		System.setProperty("iotc.port", String.valueOf(device.port()));
	}

	@After
	public void stopAll() {
		ShadowAudioRecord.clearSource();
		if (client != null) client.Close();
		for (AbstractObject.ITunnel t : tunnels) t.Release();
		device.close();
	}

	private static boolean waitFor(long ms, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(20);
		}
		return true;
	}

	private P2PTunnel tunnel(String uid, String password) {
		P2PTunnel t = new P2PTunnel(uid, 1, "", password, 1000);
		tunnels.add(t);
		return t;
	}

	private P2PTunnel connected() {
		P2PTunnel t = tunnel(UID, PASSWORD);
		assertTrue(t.Start());
		return t;
	}

	private MetaClient.Client startClient() {
		client = MetaClient.CreateP2PClient(null, UID, 1, "admin", PASSWORD, 1000, null);
		client.Start();
		return client;
	}

	private static int intLE(byte[] b, int offset) {
		return P2PCommand.Packet.byteArrayToInt_Little(b, offset);
	}

	@Test(timeout = 30000)
	public void connectsByUidKeepsAliveAndReleases() throws Exception {
		P2PTunnel t = (P2PTunnel) startClient().GetTunnel();
		assertTrue(t.IsAlive());
		assertEquals(P2PTunnel.ConnectStatus.Connected, t.GetConnectStatus(0));
		assertEquals("LAN", t.GetConnectionMode());
		assertEquals("LAN", t.GetSessionMode());
		assertTrue(t.SendKeepAliveCMD());
		assertTrue(waitFor(2000, () -> device.requests(1096).size() == 1));
		client.Close();
		client = null;
		assertFalse(t.IsAlive());
		assertEquals(P2PTunnel.ConnectStatus.Disconnect, t.GetConnectStatus(0));

		P2PTunnel unknown = tunnel("TESTUID0000000000099", PASSWORD);
		assertFalse(unknown.Start());
		assertEquals(P2PTunnel.ConnectStatus.Offline, unknown.GetConnectStatus(0));
		P2PTunnel wrong = tunnel(UID, "wrong");
		assertFalse(wrong.Start());
		assertEquals(P2PTunnel.ConnectStatus.WrongPassword, wrong.GetConnectStatus(0));
	}

	@Test(timeout = 30000)
	public void liveStreamReachesBitmapsAndAudio() throws Exception {
		final List<Bitmap> pictures = new ArrayList<>();
		final List<Integer> audio = new ArrayList<>();
		startClient();
		client.AddVideoCallback(new AbstractObject.IVideoDataCallback() {
			@Override
			protected boolean OnDecodedData(int channel, int type, Object data, int size, long utc) {
				synchronized (pictures) { pictures.add(((Bitmap) data).copy(Bitmap.Config.ARGB_8888, false)); }
				return true;
			}
		});
		client.AddAudioCallback(new AbstractObject.IAudioDataCallback() {
			@Override
			protected boolean OnRawData(int channel, int format, Object data, int size, long utc) {
				synchronized (audio) { audio.add(format << 16 | size); }
				return true;
			}
		});
		assertTrue(client.StartStream(0));
		assertTrue(waitFor(15000, () -> { synchronized (pictures) { return pictures.size() >= 3; } }));
		assertTrue(waitFor(3000, () -> { synchronized (audio) { return audio.size() >= 3; } }));
		Bitmap b;
		synchronized (pictures) { b = pictures.get(pictures.size() - 1); }
		assertEquals(176, b.getWidth());
		assertEquals(144, b.getHeight());
		int darkest = 255, brightest = 0;
		for (int y = 0; y < 144; y += 4)
			for (int x = 0; x < 176; x += 4) {
				int g = (b.getPixel(x, y) >> 8) & 0xFF;
				darkest = Math.min(darkest, g);
				brightest = Math.max(brightest, g);
			}
		assertTrue("grey ground " + darkest, darkest > 60 && darkest < 120);
		assertTrue("white square " + brightest, brightest > 200);
		synchronized (audio) { assertEquals(0x80 << 16 | 800, (int) audio.get(0)); }	// 50 ms of 8-bit PCM

		P2PTunnel t = (P2PTunnel) client.GetTunnel();
		assertTrue(waitFor(3000, () -> t.GetFPS() > 0 && t.GetBPS() > 0));
		assertTrue(t.GetFrameCount() >= 3);
		assertEquals(P2PTunnel.ConnectStatus.Streaming, t.GetConnectStatus(0));
	}

	@Test(timeout = 30000)
	public void getAndSetTurnResponsesIntoValues() throws Exception {
		P2PTunnel t = connected();
		JSONObject info = t.GetDeviceInfo(0, 1000);
		assertEquals("CAM-2X", info.getString("model"));
		assertEquals("TESTVENDOR", info.getString("vender"));
		assertEquals(0x01020304, info.getInt("version"));
		assertEquals(32000, info.getInt("storage_total"));
		assertEquals(12345, info.getInt("storage_free"));
		assertEquals("10.77.0.2", info.getString("device_ipaddr"));
		assertEquals("255.255.255.0", info.getString("netmask"));

		assertEquals(0, t.SetVideoBrighness(0, 70, 1000));
		byte[] request = device.requests(1062).get(0);
		assertEquals(8, request.length);
		assertEquals(70, intLE(request, 4));

		long start = System.currentTimeMillis();
		assertEquals(-1, t.GetVideoBrighness(0, 0, 300));	// the device leaves 1064 unanswered
		assertTrue(System.currentTimeMillis() - start >= 300);
	}

	@Test(timeout = 30000)
	public void eventListsOverATimeRange() throws Exception {
		P2PTunnel t = connected();
		long from = 1714953600L, to = from + 86400;	// 2024-05-06 UTC
		JSONArray all = t.GetEventList(-1, from, to, 0, 0, 0, 2000);
		assertEquals(2, all.length());		// two packets; the entry of year 0 is dropped
		JSONObject first = all.getJSONObject(0);
		assertEquals(1, first.getInt("channel"));
		assertEquals(1, first.getInt("event"));
		assertEquals(from * 1000 + (7 * 3600 + 8 * 60 + 9) * 1000L, first.getLong("utctime"));
		assertEquals(2, all.getJSONObject(1).getInt("event"));
		byte[] request = device.requests(792).get(0);
		assertEquals(0xff, intLE(request, 0));
		assertEquals(from, intLE(request, 4));
		assertEquals(to, intLE(request, 8));

		JSONArray single = t.GetEventList_NEW(-1, from, to, 0, 0, 0, 1000);
		assertEquals(1, single.length());	// the first packet only
		assertEquals(0, single.getJSONObject(0).getInt("endflag"));

		JSONArray second = t.GetEventList_NEW2(1, from, to, 0, 0, 0, 2000);	// device channel 2
		assertEquals(1, second.length());
		assertEquals(2, second.getJSONObject(0).getInt("channel"));
		assertEquals(1, second.getJSONObject(0).getInt("status"));
	}

	@Test(timeout = 30000)
	public void playbackStartsPausesStopsAndDeletes() throws Exception {
		P2PCommand.STimeDay day = new P2PCommand.STimeDay(new byte[] {(byte) 0xe8, 0x07, 5, 6, 1, 7, 8, 9});
		startClient();
		P2PTunnel t = (P2PTunnel) client.GetTunnel();
		JSONObject playing = client.StartPlayback(0, day, 0, 1000);
		assertEquals(1, playing.getInt("channel"));
		assertEquals(3000, playing.getInt("duration"));
		assertTrue(client.PausePlayback(0, day, 0, 1000));
		assertTrue(client.StopPlayback(0, day, 0, 1000));
		assertNotNull(client.StartPlayback_NEW(0, day, 0, 1000));
		assertTrue(client.StopPlayback_NEW(0, day, 0, 1000));
		assertTrue(t.DeletePlayback(0, day, 0, 1000));

		List<byte[]> requests = device.requests(794);
		int[] commands = new int[requests.size()];
		for (int i = 0; i < commands.length; i++) commands[i] = intLE(requests.get(i), 4);
		assertArrayEquals(new int[] {16, 0, 1, 16, 1, 8}, commands);
		assertArrayEquals(day.toByteArray(), Arrays.copyOfRange(requests.get(0), 12, 20));
	}

	@Test(timeout = 30000)
	public void firmwareUpdate() throws Exception {
		P2PTunnel t = connected();
		assertEquals(1, t.GetRXFW_Update());	// the RX check made on connect (1127)
		assertTrue(t.GetFwUpdateVersion(0, 1000));
		final List<JSONObject> progress = new ArrayList<>();
		assertTrue(t.setFwUpdateStatus((byte) 1, new AbstractObject.IFwUpdateCallback() {
			@Override
			public void OnResults(JSONObject results) {
				progress.add(results);
			}
		}, 1000));
		assertEquals(3, progress.size());
		assertEquals(50, progress.get(0).getInt("DownloadSchedule"));
		assertEquals(1, progress.get(1).getInt("MD5Check"));
		assertEquals(2, progress.get(2).getInt("RxTxUpdateFinish"));
		assertArrayEquals(new byte[] {1}, device.requests(4136).get(0));

		JSONObject rx = t.SetFwUpgradeCtrl(0, (byte) 2, 1000);
		assertEquals(1, rx.getInt("rx_status"));
		assertEquals(0x0102, rx.getInt("rx_version"));
		assertEquals(0x0201, rx.getInt("tx_version"));
		assertTrue(t.GetFwUpdateReboot(1000));
		assertTrue(waitFor(2000, () -> device.requests(4142).size() == 1));
	}

	@Test(timeout = 30000)
	public void talkbackSendsMicrophoneAudio() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try { Thread.sleep(size / 16); } catch (InterruptedException e) { return 0; }	// 16 bytes a millisecond
				return size;
			}
		});
		P2PTunnel t = connected();
		assertTrue(t.SetTalking(0, true, 2));
		assertTrue(t.IsTalking());
		assertTrue(waitFor(3000, () -> device.talkbackBytes() >= 2048));
		assertTrue(t.SetTalking(0, false, 2));
		assertFalse(t.IsTalking());
		assertEquals(1, intLE(device.requests(848).get(0), 0));	// on IOTC channel 1
		assertTrue(t.GetAudioPKCount() >= 4);
	}

	@Test(timeout = 30000)
	public void lanSearchFindsTheDevice() throws Exception {
		JSONArray found = P2PTunnel.SearchByLan(300);
		assertEquals(1, found.length());
		JSONObject dev = found.getJSONObject(0);
		assertEquals(UID, dev.getString("uid"));
		assertEquals("Test Cam", dev.getString("name"));
		assertEquals("127.0.0.1", dev.getString("ipaddr"));
		assertEquals(device.port(), dev.getInt("port"));
	}

	@Test(timeout = 30000)
	public void reconnectsAfterTheSessionDrops() throws Exception {
		P2PTunnel t = connected();
		device.dropSessions();
		// a request on the dropped session fails, and the tunnel lets the session go
		assertTrue(waitFor(5000, () -> t.GetStreamCount(100) < 0 && !t.IsAlive()));
		assertEquals(P2PTunnel.ConnectStatus.Disconnect, t.GetConnectStatus(0));
		assertTrue(t.Start());
		assertTrue(t.IsAlive());
		assertNotNull(t.GetDeviceInfo(0, 1000));
	}
}
