package com.torsavio.cloud;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ObjIntConsumer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/** The H.264 streams the tests play a camera with. */
public final class TestStreams {
	private TestStreams() {
	}

	/**
	 * Access units (Annex-B) of a width x height stream, the first a key frame, then one every 25.
	 * paint(luma, i) draws frame i into the luma plane (signed: 0 is mid grey); the picture keeps it.
	 */
	public static List<byte[]> h264(int width, int height, int count, ObjIntConsumer<byte[]> paint) {
		H264Encoder encoder = H264Encoder.createH264Encoder();
		Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
		ByteBuffer buffer = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
		List<byte[]> units = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			paint.accept(picture.getPlaneData(0), i);
			buffer.clear();
			ByteBuffer data = encoder.encodeFrame(picture, buffer).getData();
			units.add(Arrays.copyOfRange(data.array(), data.arrayOffset() + data.position(), data.arrayOffset() + data.limit()));
		}
		return units;
	}
}
