package com.melvinex.wvos2tx;

import static com.melvinex.wvos2tx.UiWait.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.Tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The live view with a camera: MainActivity (or a stream server client) in this namespace, the
 * camera stand-in (standin.Camera) in the peer namespace wvcam. Runs inside .ci/netns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
	private static final String FW = "3.1.4";
	private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
	private Process camera;
	private ActivityController<MainActivity> controller;

	private void startCamera() throws Exception {
		// the app broadcasts to its subnet: only the namespace's own
		assertTrue("run in the network namespace (.ci/netns)", Tools.GetLocalIPv4Address().startsWith("10.77.0."));
		camera = new ProcessBuilder("ip", "netns", "exec", "wvcam", System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "standin.Camera", FW, "3", "dual")
				.redirectErrorStream(true).start();
		Process process = camera;
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null; ) heard.add(line);
			} catch (Exception e) { }
		});
		reader.setDaemon(true);
		reader.start();
		assertTrue(waitFor(() -> count("READY") > 0, 20000));
	}

	private void stopCamera() throws Exception {
		camera.destroy();
		camera.waitFor(10, TimeUnit.SECONDS);
		heard.clear();
	}

	private MainActivity startApp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	// MainActivity's own exit ends the process (System.exit), so the test closes what it opened.
	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			MainActivity activity = controller.get();
			activity.timer.cancel();
			MetaClient.Client client = field(activity, "_Client");
			if (client != null) client.Close();
			((Thread) field(activity, "_CommandThread")).interrupt();
		}
		if (camera != null) stopCamera();
	}

	private int count(String text) {
		synchronized (heard) {
			int n = 0;
			for (String line : heard) if (line.contains(text)) n++;
			return n;
		}
	}

	/** Waits for the camera's next status report (one a second) and lets the app take it: none follows for most of a second. */
	private void awaitReport() throws Exception {
		int reports = count("\"state\"");
		assertTrue(waitFor(() -> count("\"state\"") > reports, 3000));
		waitFor(() -> false, 200);
	}

	/** The last datagram the camera received or sent that contains text, as JSON. */
	private JSONObject last(String text) {
		synchronized (heard) {
			for (int i = heard.size() - 1; i >= 0; i--) {
				String line = heard.get(i);
				try {
					if (line.contains(text)) return new JSONObject(line.substring(line.indexOf('{')));
				} catch (Exception e) { }
			}
		}
		return null;
	}

	/** The decoded frame that the image view shows, or null while it shows no frame. */
	private static Bitmap shownFrame(ImageView view) {
		Drawable drawable = view.getDrawable();
		if (!(drawable instanceof BitmapDrawable)) return null;
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		return (bitmap.getWidth() == 320 && bitmap.getHeight() == 240) ? bitmap.copy(Bitmap.Config.ARGB_8888, false) : null;
	}

	/** Bright red pixels in the rows of the Res and BPS lines, above the camera's white square. */
	private static int redText(Bitmap frame) {
		int n = 0;
		for (int y = 40; frame != null && y < 98; y++)
			for (int x = 0; x < 320; x++) {
				int c = frame.getPixel(x, y);
				if (Color.red(c) > 200 && Color.green(c) < 80 && Color.blue(c) < 80) n++;
			}
		return n;
	}

	private static boolean shows(ImageView view, int drawableId) {
		Drawable drawable = view.getDrawable();
		return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap()
				.sameAs(((BitmapDrawable) view.getResources().getDrawable(drawableId, null)).getBitmap());
	}

	private static int colour(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	@Test
	public void pairingBroadcastsUntilTheCameraConnects() throws Exception {
		startCamera();
		startApp();
		assertTrue(waitFor(() -> count("CONNECTED") > 0, 20000));
		JSONObject setConnect = last("\"set_connect\"");
		assertEquals(Tools.GetLocalIPv4Address(), setConnect.getString("ip"));
		assertEquals(31001, setConnect.getInt("tcpport"));
		assertEquals(31002, setConnect.getInt("udpport"));
		// the camera's dev_pair gave its ip and port 31000; the app says hello there
		assertTrue(waitFor(() -> count("RECV " + Tools.GetLocalIPv4Address() + " hello") > 0, 5000));
		Thread.sleep(1000);
		int sent = count("set_connect");
		Thread.sleep(1000);
		assertEquals(sent, count("set_connect"));
	}

	@Test
	public void liveVideoIsShownFrameAfterFrame() throws Exception {
		startCamera();
		MainActivity activity = startApp();
		ImageView view = activity.findViewById(R.id.imageView);
		assertTrue(waitFor(() -> shownFrame(view) != null, 20000));
		Bitmap first = shownFrame(view);
		// dual: channel 1 (blue) on the left half, channel 2 (green) on the right
		int left = first.getPixel(60, 200), right = first.getPixel(260, 200);
		assertTrue(Color.green(left) < 40 && Math.max(Color.red(left), Color.blue(left)) > 120);
		assertTrue(Color.green(right) > 120 && Math.max(Color.red(right), Color.blue(right)) < 40);
		assertTrue(waitFor(() -> !first.sameAs(shownFrame(view)), 5000));
		// a long press on the title draws Res, BPS and FPS in red into the frames
		assertEquals(0, redText(first));
		activity.findViewById(R.id.title).performLongClick();
		assertTrue(waitFor(() -> redText(shownFrame(view)) > 100, 5000));
		// a heart beat each second, with the channel, the frame rate and the bit rate
		assertTrue(waitFor(() -> count("heart_beat") >= 2 && last("heart_beat").optInt("fps") > 0, 6000));
		JSONObject beat = last("heart_beat");
		assertEquals(0, beat.getInt("channel"));
		assertTrue(beat.getInt("kbps") > 0);
	}

	@Test
	public void cameraStatusSetsTheControls() throws Exception {
		startCamera();
		MainActivity activity = startApp();
		TextView fw = activity.findViewById(R.id.fw_version);
		View dual = activity.findViewById(R.id.btn_DUAL), ch2 = activity.findViewById(R.id.btn_CH02);
		TextView camera3 = activity.findViewById(R.id.Camera3), camera4 = activity.findViewById(R.id.Camera4);
		assertTrue(waitFor(() -> fw.getText().toString().equals("F/W Version : " + FW), 20000));
		assertEquals(Color.YELLOW, colour(dual));
		assertEquals(Color.LTGRAY, colour(ch2));
		assertEquals("dual", SPUtils.get(activity, MainActivity.CameraType, ""));
		assertTrue(shows(activity.findViewById(R.id.wifiSignal), R.drawable.signal_3));
		assertEquals(View.INVISIBLE, camera3.getVisibility());

		// the user picks channel 2 in the settings, just after a status report (one a second), so that
		// none is on its way while the camera notices the drop: the camera comes back on channel 2 and says so
		awaitReport();
		activity.findViewById(R.id.ivSetting).performClick();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("videoType", MainActivity.CH2)
				.putExtra("mirror1", -1).putExtra("mirror2", -1).putExtra("cameraName1", "Front").putExtra("cameraName2", "Rear"));
		assertTrue(waitFor(() -> "ch2".equals(SPUtils.get(activity, MainActivity.CameraType, "")), 10000));
		assertEquals(Color.YELLOW, colour(ch2));
		assertEquals(Color.LTGRAY, colour(dual));
		assertEquals("Rear", camera4.getText().toString());
		assertEquals(View.GONE, camera3.getVisibility());

		// datagrams that are not JSON change nothing; the status after them still counts (and is shown
		// before the camera's next report)
		awaitReport();
		List<String> changes = new ArrayList<>();
		SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> changes.add(key);
		activity.getSharedPreferences("share_data", 0).registerOnSharedPreferenceChangeListener(listener);
		try (DatagramSocket socket = new DatagramSocket()) {
			for (String text : new String[] {"hello", "{\"state\":\"ch1\"", "{\"state\":\"ch2\",\"mode\":\"00\",\"signal\":1,\"fw\":\"after\"}"}) {
				byte[] data = text.getBytes("UTF-8");
				socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 31002));
			}
		}
		assertTrue(waitFor(() -> fw.getText().toString().equals("F/W Version : after"), 5000));
		assertEquals(Collections.emptyList(), changes);
		assertEquals(Color.YELLOW, colour(ch2));
	}

	@Test
	public void noSignalShowsThePlaceholderUntilFramesComeAgain() throws Exception {
		startCamera();
		MainActivity activity = startApp();
		ImageView view = activity.findViewById(R.id.imageView);
		assertTrue(waitFor(() -> shownFrame(view) != null && "dual".equals(SPUtils.get(activity, MainActivity.CameraType, "")), 20000));
		long off = System.currentTimeMillis();
		stopCamera();
		assertTrue(waitFor(() -> shows(view, R.drawable.dual), 6000));
		assertTrue(System.currentTimeMillis() - off >= 2000);
		startCamera();
		assertTrue(waitFor(() -> shownFrame(view) != null, 20000));
	}

	@Test
	public void snapshotIsTheLastFrameAndCloseFreesThePort() throws Exception {
		startCamera();
		List<Bitmap> frames = Collections.synchronizedList(new ArrayList<>());
		MetaClient.Client client = MetaClient.CreateStreamServerClient(null, 31001, 31002, 1000, null);
		client.AddVideoCallback(new AbstractObject.IVideoDataCallback() {
			@Override
			protected boolean OnDecodedData(int channel, int type, Object data, int size, long utc) {
				return frames.add(((Bitmap) data).copy(Bitmap.Config.ARGB_8888, false));
			}
		});
		client.Start();
		try {
			assertTrue(waitFor(() -> frames.size() >= 3, 20000));
			stopCamera();
			Thread.sleep(500);
			assertTrue(client.GetSnapshot(0).sameAs(frames.get(frames.size() - 1)));
		} finally {
			client.Close();
		}
		new ServerSocket(31001).close();
	}
}
