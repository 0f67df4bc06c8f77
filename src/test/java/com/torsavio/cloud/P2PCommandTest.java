package com.torsavio.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** The byte layouts P2PTunnel's requests and response parsing rest on. */
public class P2PCommandTest
{
	private static byte[] le(int v) { return P2PCommand.Packet.intToByteArray_Little(v); }

	@Test
	public void setCommandRequestBytes()
	{
		// SetTimeZone sends cbSize 268 and waits for a reply of the request's length
		byte[] tz = P2PCommand.SMsgAVIoctrlTimeZone.parseContent(268, 1, -300, "EST5EDT".getBytes());
		assertEquals(268, tz.length);
		assertArrayEquals(le(268), Arrays.copyOfRange(tz, 0, 4));
		assertArrayEquals(le(-300), Arrays.copyOfRange(tz, 8, 12));
		assertEquals("EST5EDT", new String(tz, 12, 7));
		assertEquals(0, tz[12 + 7]);

		byte[] res = P2PCommand.SMsgAVIoctrlSetResolutionReq.parseContent(0x01020304, (byte)2);
		assertArrayEquals(new byte[] {4, 3, 2, 1, 2}, res);
		assertArrayEquals(new byte[4], P2PCommand.SMsgAVIoctrlListWifiApReq.parseContent());
	}

	@Test
	public void bigEndianFrameInfo()
	{
		byte[] info = new byte[24];
		info[1] = 0x4E;
		info[3] = 1;
		info[12] = (byte)0x81;
		info[15] = 0x10;
		P2PTunnel.p2pFrameInfo fi = new P2PTunnel.p2pFrameInfo(info);
		assertEquals(0x4E, fi._CodecID);
		assertEquals(1, fi._CamID);
		assertEquals(0x81000010, (int)fi._TimeStamp);
		assertFalse(fi.Update(new byte[16]));

		// a C long of the device is 4 bytes and unsigned
		assertEquals(0xFFFFFFF0L, P2PCommand.Packet.byteArrayToLong_Little(P2PCommand.Packet.longToByteArray_Little(0xFFFFFFF0L), 0));
	}
}
