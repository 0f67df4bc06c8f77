package com.torsavio.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.TimeZone;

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

		// StartPlayback reads channel and command back from offsets 0 and 4 of its request
		byte[] day = {(byte)0xE8, 0x07, 3, 5, 2, 6, 7, 8};
		byte[] play = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(1, 16, 1, new P2PCommand.STimeDay(day).toByteArray());
		assertEquals(1, P2PCommand.Packet.byteArrayToInt_Little(play, 0));
		assertEquals(16, P2PCommand.Packet.byteArrayToInt_Little(play, 4));
		assertArrayEquals(day, Arrays.copyOfRange(play, 12, 20));

		byte[] res = P2PCommand.SMsgAVIoctrlSetResolutionReq.parseContent(0x01020304, (byte)2);
		assertArrayEquals(new byte[] {4, 3, 2, 1, 2}, res);
		assertArrayEquals(new byte[4], P2PCommand.SMsgAVIoctrlListWifiApReq.parseContent());
	}

	@Test
	public void eventListResponse()
	{
		// header: channel, total (big-endian), index, endflag, count, reserved; then the events
		int size = P2PCommand.SAvEvent.getTotalSize();
		byte[] resp = new byte[12 + 2 * size];
		resp[7] = 2;
		resp[10] = 2;
		byte[] second = {(byte)0xE8, 0x07, 12, 31, 2, 23, 59, 58, 1, 0, 2};
		System.arraycopy(second, 0, resp, 12 + size, second.length);

		assertEquals(2, P2PCommand.Packet.byteArrayToInt_Big(resp, 4, 4));
		P2PCommand.SAvEvent ev = new P2PCommand.SAvEvent();
		System.arraycopy(resp, 12 + size, ev.time, 0, ev.time.length);
		P2PCommand.STimeDay t = new P2PCommand.STimeDay(ev.time);
		assertEquals(2024, t.year);
		assertEquals(1735689598000L, t.getTimeInMillis(true));	// 2024-12-31 23:59:58 UTC
		assertEquals(1735689598000L - TimeZone.getDefault().getOffset(1735689598000L), t.getTimeInMillis(false), 3600000);
		assertEquals(1, resp[12 + size + 8]);
		assertEquals(2, resp[12 + size + 10]);
		assertEquals(0, new P2PCommand.STimeDay(Arrays.copyOfRange(resp, 12, 20)).year);	// the empty first entry is dropped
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
