package com.torsavio.cloud;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * AVCodec as the stream server client drives it: camera bytes handed to the tunnel go through
 * FFMpegDemuxer and AVCodec.FFMpeg to FFMpegDecoder's Bitmaps. No sockets: the tunnel is not
 * started.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AVCodecTest {
	private final BlockingQueue<String> probes = new LinkedBlockingQueue<>();
	private final BlockingQueue<Bitmap> frames = new LinkedBlockingQueue<>();
	private MetaClient.Client client;
	private StreamServerTunnel tunnel;

	private void startClient() {
		client = MetaClient.CreateStreamServerClient(null, 31001, 0, 10, null);
		client.AddVideoCallback(new AbstractObject.IVideoDataCallback() {
			@Override
			protected void OnProbeVideo(int channel, String codec, int width, int height) {
				probes.add(codec + " " + width + "x" + height);
			}

			@Override
			protected boolean OnDecodedData(int channel, int type, Object data, int size, long utc) {
				return frames.add(((Bitmap) data).copy(Bitmap.Config.ARGB_8888, false));
			}
		});
		tunnel = (StreamServerTunnel) client.GetTunnel();
	}

	@After
	public void close() {
		if (client != null) client.Close();
	}

	/** Access units (Annex-B) of a 200x100 stream of one grey level; the first is the key frame. */
	private static List<byte[]> encode(int frames, int luma) {
		return TestStreams.h264(200, 100, frames, (plane, i) -> Arrays.fill(plane, (byte) (luma - 128)));
	}

	private void send(List<byte[]> units) throws InterruptedException {
		for (byte[] unit : units) {
			tunnel.dataReceived(0, unit, unit.length);
			Thread.sleep(20);
		}
	}

	private static int grey(Bitmap frame) {
		int pixel = frame.getPixel(100, 50);
		assertEquals(Color.red(pixel), Color.blue(pixel));
		return Color.green(pixel);
	}

	@Test
	public void keyFrameIsProbedAndDecodedToBitmaps() throws Exception {
		startClient();
		send(encode(6, 200));
		assertEquals("h264 200x100", probes.poll(5, TimeUnit.SECONDS));
		Bitmap frame = frames.poll(5, TimeUnit.SECONDS);
		assertNotNull(frame);
		assertEquals(200, frame.getWidth());
		assertEquals(100, frame.getHeight());
		assertEquals(Color.alpha(frame.getPixel(0, 0)), 255);
		// studio-range luma 200 is (200 - 16) * 255 / 219 = 214 in RGB
		assertEquals(214, grey(frame), 3);
	}

	@Test
	public void pFramesBeforeAnySpsAreRefused() throws Exception {
		startClient();
		send(encode(4, 60).subList(1, 4));
		assertNull(probes.poll(300, TimeUnit.MILLISECONDS));
		send(encode(4, 200));
		assertEquals("h264 200x100", probes.poll(5, TimeUnit.SECONDS));
		// the first picture shown is the key frame's, not one made from the P-frames queued before it
		Bitmap frame = frames.poll(5, TimeUnit.SECONDS);
		assertNotNull(frame);
		assertEquals(214, grey(frame), 3);
	}
}
