/*
 * Drives P2PTunnel, on its own or through a MetaClient P2P client, against a P2PDevice built
 * before each test, whose port is published in the iotc.port system property. Most tests check two
 * sides: the values or JSON the tunnel returns, and the raw request bytes the device recorded
 * under a command number, read back through device.requests. Each tunnel made by tunnel() is kept
 * so stopAll can release it after the client is closed, and the device is closed last. Replies,
 * frames and session drops arrive asynchronously, so checks poll with waitFor and every test runs
 * under a 30-second timeout.
 */
package com.torsavio.cloud;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneId;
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
	/**
	 * The credentials the device is created with; the client and connected() use the same pair, so
	 * changing only the UID or only the password gives the offline and wrong-password cases.
	 */
	private static final String UID = "TESTUID0000000000001", PASSWORD = "cam-pass";
	private P2PDevice device;
	/**
	 * Every tunnel built by tunnel() is added here, started or not, so stopAll releases it even
	 * when a test fails partway.
	 */
	private final List<AbstractObject.ITunnel> tunnels = new ArrayList<>();
	private MetaClient.Client client;

	@Before
	public void startDevice() throws Exception {
		device = new P2PDevice(UID, "Test Cam", "admin", PASSWORD, new File(getClass().getResource("/p2p-device.txt").toURI()), 0);
		// Set after the device exists, because its port is only known then, and before any tunnel
		// or client in the test is created.
		System.setProperty("iotc.port", String.valueOf(device.port()));
	}

	@After
	public void stopAll() {
		// The microphone source is set through a static call on the shadow, so it is cleared after
		// each test rather than left for the next one.
		ShadowAudioRecord.clearSource();
		// The client's own tunnel comes from GetTunnel and is never in the list, so closing the
		// client is what ends it.
		if (client != null) client.Close();
		for (AbstractObject.ITunnel t : tunnels) t.Release();
		device.close();
	}

	/**
	 * Checks the condition before the first sleep, so a condition that already holds returns at
	 * once; otherwise it retries every 20 ms and returns false only once the deadline has passed
	 * with the condition still false. With ms 2000 that is roughly a hundred checks; an exception
	 * from the condition propagates to the test.
	 */
	private static boolean waitFor(long ms, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(20);
		}
		return true;
	}

	private P2PTunnel tunnel(String uid, String password) {
		// Only constructs the tunnel; calling Start is left to the caller, which lets tests check
		// a failed Start and a tunnel that was never started.
		P2PTunnel t = new P2PTunnel(uid, 1, "", password, 1000);
		tunnels.add(t);
		return t;
	}

	private P2PTunnel connected() {
		P2PTunnel t = tunnel(UID, PASSWORD);
		// Fails the test here if the session cannot be opened, so later failures in a test point
		// to the feature under test.
		assertTrue(t.Start());
		return t;
	}

	private MetaClient.Client startClient() {
		// Tests read GetTunnel and assert IsAlive straight after Start, so Start has to have
		// finished connecting by the time it returns.
		client = MetaClient.CreateP2PClient(null, UID, 1, "admin", PASSWORD, 1000, null);
		client.Start();
		return client;
	}

	/**
	 * Request fields are checked as 4-byte little-endian integers starting at the given byte
	 * offset.
	 */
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
		// The keep-alive may be recorded after SendKeepAliveCMD returns, so the test waits for
		// exactly one request under 1096.
		assertTrue(waitFor(2000, () -> device.requests(1096).size() == 1));
		client.Close();
		// Cleared so stopAll does not close the client a second time.
		client = null;
		assertFalse(t.IsAlive());
		assertEquals(P2PTunnel.ConnectStatus.Disconnect, t.GetConnectStatus(0));

		// Neither failed tunnel ever connects, yet both are still released in stopAll.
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
				// A copy is kept, so the pixel checks below read the picture as it was delivered;
				// both the callback and the waitFor condition lock the list.
				synchronized (pictures) { pictures.add(((Bitmap) data).copy(Bitmap.Config.ARGB_8888, false)); }
				return true;
			}
		});
		client.AddAudioCallback(new AbstractObject.IAudioDataCallback() {
			@Override
			protected boolean OnRawData(int channel, int format, Object data, int size, long utc) {
				// Packs format into the high 16 bits and size into the low 16: format 0x80 with
				// size 800 gives 8388608 + 800 = 8389408.
				synchronized (audio) { audio.add(format << 16 | size); }
				return true;
			}
		});
		assertTrue(client.StartStream(0));
		// Fifteen seconds allows for the time until decoding yields three pictures.
		assertTrue(waitFor(15000, () -> { synchronized (pictures) { return pictures.size() >= 3; } }));
		assertTrue(waitFor(3000, () -> { synchronized (audio) { return audio.size() >= 3; } }));
		Bitmap b;
		synchronized (pictures) { b = pictures.get(pictures.size() - 1); }
		assertEquals(176, b.getWidth());
		assertEquals(144, b.getHeight());
		// Samples every fourth pixel in both directions, 44 by 36 = 1584 points, taking the green
		// channel from bits 8 to 15 of each ARGB value.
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
		// The rates are polled rather than read once, since they can still be 0 just after the
		// first frames arrive.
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

		// A 0 return means success; the request is 8 bytes with the brightness in the second int.
		assertEquals(0, t.SetVideoBrighness(0, 70, 1000));
		byte[] request = device.requests(1062).get(0);
		assertEquals(8, request.length);
		assertEquals(70, intLE(request, 4));

		long start = System.currentTimeMillis();
		assertEquals(-1, t.GetVideoBrighness(0, 0, 300));	// the device leaves 1064 unanswered
		// The -1 comes only after the whole 300 ms timeout, not as an immediate failure.
		assertTrue(System.currentTimeMillis() - start >= 300);
	}

	@Test(timeout = 30000)
	public void settingsRepliesTurnIntoValuesAndJson() throws Exception {
		P2PTunnel t = connected();
		// replies from p2p-device.txt; the set calls without a line there get their request echoed
		int[][] values = {{t.GetResolution(0, 1000), 3}, {t.GetVideoFlipMode(0, 1000), 2},
				{t.GetVideoEnvironmentMode(0, 1000), 2}, {t.GetMoitionDetectMode(0, 1000), 50}, {t.GetMDStatus(0, 1000), 1},
				{t.GetPIRStatus(0, 1000), 3}, {t.GetRecordingMode(0, 1000), 2}, {t.GetDaylight(1000), 1},
				{t.GetDeviceAlarm(0, 0, 1000), 1}, {t.GetDeviceBuzzer(0, 0, 1000), 2}, {t.SetResolution(0, (byte) 4, 1000), 4},
				{t.SetVideoEnviromentMode(0, (byte) 1, 1000), 1}, {t.SetRecordingDuration(0, 90, 1000), 90}};
		// Each row holds the actual value then the expected one; the index in the message tells
		// which call failed.
		for (int i = 0; i < values.length; i++) assertEquals("value " + i, values[i][1], values[i][0]);

		JSONObject zone = t.GetTimeZone(1000);
		assertEquals("EST5EDT", zone.getString("time_zone"));
		assertEquals(-300, zone.getInt("gmt_offset"));
		JSONArray wifi = t.GetWifiList(1000);
		assertEquals(1, wifi.length());		// the entry without SSID is left out
		assertEquals("HomeNet", wifi.getJSONObject(0).getString("ssid"));
		assertEquals(80, wifi.getJSONObject(0).getInt("signal"));
		assertTrue(t.SetWifi("HomeNet", "secret", 1, 4, 1000));
		byte[] req = device.requests(834).get(0);	// SSID and password (32 bytes each), mode, enctype
		// 32 + 32 + 1 + 1 = 66, so the password starts at offset 32 and enctype is the last byte,
		// at 65.
		assertEquals(66, req.length);
		assertEquals("secret", new String(req, 32, 6));
		assertEquals(4, req[65]);
		assertEquals(1, t.GetSDcardStatus(1000).getInt("Sdcard_status"));
		assertTrue(t.SetFormatStorage(0, 0, 1000));
		assertEquals(2, t.GetPairCamera(1000)[0]);

		JSONObject week = t.GetWeekSchedule(2, 1000);
		assertEquals(1, week.getInt("Sun"));
		assertEquals(7, week.getInt("Sat"));
		JSONArray pir = t.GetPirSchedule(1, 1000);
		assertEquals(7, pir.length());
		assertEquals(45, pir.getJSONObject(6).getInt("EndDateMinute"));
		assertTrue(t.SetPirSchedule(1, 36, pir, 1000));		// sends back the layout it read
		req = device.requests(4128).get(0);
		assertArrayEquals(new byte[] {1, 7, 8, 30, 18, 45}, new byte[] {req[0], req[7], req[8], req[15], req[22], req[35]});

		JSONArray rooms = t.GetRoomInfo(0, 1000);	// two reply frames
		assertEquals(2, rooms.length());
		assertEquals("Attic", rooms.getJSONObject(1).getString("name"));
		assertTrue(t.SetRoomInfo(1, rooms.getJSONObject(0), 1000));
		req = device.requests(1552).get(0);	// action, id, name, sensor count at 4 + 68, the ids
		// Name spans offsets 8 to 71, so the sensor count 2 sits at 72 and the ids 5 and 6 follow
		// at 76 and 80.
		assertArrayEquals(new int[] {1, 1, 2, 5, 6}, new int[] {intLE(req, 0), intLE(req, 4), intLE(req, 72), intLE(req, 76), intLE(req, 80)});

		JSONArray scenes = t.GetSceneInfo(1, 1000);	// each scene's sensors come from a request of their own
		assertTrue(scenes.getJSONObject(1).getBoolean("selected"));
		JSONObject door = scenes.getJSONObject(0).getJSONArray("sensors").getJSONObject(0);
		assertEquals("Door", door.getString("name"));
		assertEquals(90, door.getInt("battery"));
		assertEquals(5, t.GetSensorInfo(1, 1000).getJSONObject(0).getInt("id"));
		assertTrue(t.SetSceneDetail(1, scenes.getJSONObject(0), 1000));
		req = device.requests(1568).get(0);	// action, scene, count, index, max, length, then 48 bytes a sensor
		// One sensor in the scene, so a 24-byte head plus one 48-byte entry; the name sits 4 bytes
		// into that entry (24 + 4 = 28) and the battery value 23 bytes in.
		assertEquals(24 + 48, req.length);
		assertEquals(10, intLE(req, 4));
		assertEquals("Door", new String(req, 28, 4));
		assertEquals(90, req[24 + 23]);
	}

	@Test(timeout = 30000)
	public void repliesAndFailuresReachTheCaller() throws Exception {
		P2PTunnel t = connected();
		assertEquals(60, t.GetRecordingDuration(0, 60, 1000));	// the reply echoes channel, then the duration field
		JSONObject door = new JSONObject().put("id", 5).put("name", "Front door of the garage, left wing, ground floor");
		// "Front door of th" is exactly the first 16 characters; type 2 follows at offset 20.
		byte[] sensor = t.SensorToByte(door.put("type", 2));	// the name keeps to its 16 bytes
		assertEquals("Front door of th", new String(sensor, 4, 16));
		assertArrayEquals(new byte[] {2, 0}, new byte[] {sensor[20], sensor[40]});
		assertTrue(t.SetSceneInfo(1, new JSONObject().put("id", 10).put("name", "K\u00fcche").put("sensors", new JSONArray().put(door)), 1000));
		// In UTF-8 the ü takes two bytes, so the five-letter name fills 6 bytes starting at offset
		// 4.
		assertEquals("K\u00fcche", new String(device.requests(1566).get(0), 4, 6, "UTF-8"));
		assertEquals(1, device.requests(1568).size());	// the details follow the head
		assertFalse(t.SetPirSchedule(1, 36, new JSONArray(), 1000));	// no seven days: nothing sent
		P2PTunnel idle = tunnel(UID, PASSWORD);		// not started: nothing can be sent
		assertFalse(idle.SetArm_DisArmSchedule(new byte[8]));
		assertFalse(idle.SetSensorInfo(1, door, 300));
	}

	@Test(timeout = 30000)
	public void eventListsOverATimeRange() throws Exception {
		P2PTunnel t = connected();
		long from = 1714953600L, to = from + 86400;	// 2024-05-06 UTC
		// Channel -1 is sent as 0xff in the request's first int, as checked below.
		JSONArray all = t.GetEventList(-1, from, to, 0, 0, 0, 2000);
		assertEquals(2, all.length());		// two packets; the entry of year 0 is dropped
		JSONObject first = all.getJSONObject(0);
		assertEquals(1, first.getInt("channel"));
		assertEquals(1, first.getInt("event"));
		// Times come back in milliseconds: 7:08:09 is 25200 + 480 + 9 = 25689 s past from, so
		// utctime is from * 1000 + 25689000.
		assertEquals(from * 1000 + (7 * 3600 + 8 * 60 + 9) * 1000L, first.getLong("utctime"));
		assertEquals(LocalDateTime.of(2024, 5, 6, 7, 8, 9).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
				first.getLong("localtime"));	// the same clock time, read as the phone's
		assertEquals(2, all.getJSONObject(1).getInt("event"));
		byte[] request = device.requests(792).get(0);
		assertEquals(0xff, intLE(request, 0));
		assertEquals(from, intLE(request, 4));
		assertEquals(to, intLE(request, 8));

		// Returns after the first packet only, unlike GetEventList, which collected both.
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
		// The sub-command at offset 4 of each request follows the call order: start 16, pause 0,
		// stop 1, start 16, stop 1, delete 8.
		assertArrayEquals(new int[] {16, 0, 1, 16, 1, 8}, commands);
		// The eight STimeDay bytes are copied unchanged into offsets 12 to 19 of the request.
		assertArrayEquals(day.toByteArray(), Arrays.copyOfRange(requests.get(0), 12, 20));
	}

	@Test(timeout = 30000)
	public void streamStopEndsDeviceAudioAndADropEndsPlayback() throws Exception {
		// A one-element array lets the anonymous callback count errors; the count is read under
		// the same lock.
		final int[] errors = {0};
		P2PTunnel t = connected();
		t.BindAudioCallback(new AbstractObject.IAudioDataCallback() {
			@Override
			protected boolean OnError(int channel, int opcode, String errorMsg) {
				synchronized (errors) { errors[0]++; }
				return true;
			}
		});
		assertTrue(t.StartStream(0, false, false));
		assertTrue(waitFor(3000, () -> t.GetConnectStatus(0) == P2PTunnel.ConnectStatus.Streaming));
		assertTrue(t.StopStream(0));
		assertEquals(1, device.requests(769).size());	// audio stop, naming channel 0
		assertEquals(0, intLE(device.requests(769).get(0), 0));

		assertNotNull(t.StartPlayback(0, new P2PCommand.STimeDay(new byte[8]), 0, 1000));
		device.dropSessions();	// the readers report the failed audio check once and end
		Thread.sleep(1000);
		// Fewer than five errors in a second shows the readers report once and stop rather than
		// retrying without end.
		synchronized (errors) { assertTrue("errors " + errors[0], errors[0] < 5); }
		assertTrue(t.Start());		// and the live stream starts again
		assertTrue(t.StartStream(0, false, false));
		assertTrue(waitFor(3000, () -> t.GetConnectStatus(0) == P2PTunnel.ConnectStatus.Streaming));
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
		// Read without waiting, so setFwUpdateStatus has already delivered all three progress
		// results before it returns.
		assertEquals(3, progress.size());
		assertEquals(50, progress.get(0).getInt("DownloadSchedule"));
		assertEquals(1, progress.get(1).getInt("MD5Check"));
		assertEquals(2, progress.get(2).getInt("RxTxUpdateFinish"));
		// The request body is the single status byte passed in.
		assertArrayEquals(new byte[] {1}, device.requests(4136).get(0));

		JSONObject rx = t.SetFwUpgradeCtrl(0, (byte) 2, 1000);
		assertEquals(1, rx.getInt("rx_status"));
		assertEquals(0x0102, rx.getInt("rx_version"));
		assertEquals(0x0201, rx.getInt("tx_version"));
		assertTrue(t.GetFwUpdateReboot(1000));
		// The reboot request may be recorded after GetFwUpdateReboot returns, hence the wait.
		assertTrue(waitFor(2000, () -> device.requests(4142).size() == 1));
	}

	@Test(timeout = 30000)
	public void talkbackSendsMicrophoneAudio() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Sleeping size / 16 ms makes each read take real time, for example 64 ms for 1024
				// bytes.
				try { Thread.sleep(size / 16); } catch (InterruptedException e) { return 0; }	// 16 bytes a millisecond
				return size;
			}
		});
		P2PTunnel t = connected();
		assertTrue(t.SetTalking(0, true, 2));
		assertTrue(t.IsTalking());
		assertTrue(waitFor(3000, () -> device.talkbackBytes() >= 2048));
		// Counts the audio buffers that report open (a value of 0 or more) over indexes 0 to 15,
		// then subtracts the count after the second SetTalking; a difference of 0 means restarting
		// leaves no extra service open.
		int open = 0;
		for (int i = 0; i < 16; i++) if (com.tutk.IOTC.AVAPIs.avCheckAudioBuf(i) >= 0) open++;
		assertTrue(t.SetTalking(0, true, 2));	// again while talking: the earlier service is let go
		for (int i = 0; i < 16; i++) if (com.tutk.IOTC.AVAPIs.avCheckAudioBuf(i) >= 0) open--;
		assertEquals(0, open);
		assertTrue(t.SetTalking(0, false, 2));
		assertFalse(t.IsTalking());
		assertEquals(1, intLE(device.requests(848).get(0), 0));	// on IOTC channel 1
		// At least four audio packets went out while talking.
		assertTrue(t.GetAudioPKCount() >= 4);
	}

	@Test(timeout = 30000)
	public void lanSearchFindsTheDevice() throws Exception {
		// Within the 1000 ms search the only device answering is the one started for this test,
		// found on loopback at its own port.
		JSONArray found = P2PTunnel.SearchByLan(1000);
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
		// The same tunnel object opens a new session after the drop, and requests work again on
		// it.
		assertTrue(t.Start());
		assertTrue(t.IsAlive());
		assertNotNull(t.GetDeviceInfo(0, 1000));
	}
}
