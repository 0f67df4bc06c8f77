/*
 * Stand-in for the AV layer of the TUTK IOTC P2P platform (AVAPIs), which can't be had. An AV
 * channel runs on an IOTC channel of a stand-in session (IOTCAPIs) and carries IOCTRL messages
 * (type, payload), video and audio frames (frame info, data) both ways. avClientStart2 opens one
 * with the device's account and password; avServStart waits for the device to open one (talkback).
 */
package com.tutk.IOTC;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class AVAPIs
{
	private static final int ER_INVALID_ARG = -20000;
	private static final int ER_BUFPARA_MAXSIZE_INSUFF = -20001;
	private static final int ER_EXCEED_MAX_CHANNEL = -20002;
	private static final int ER_INVALID_SID = -20010;
	private static final int ER_TIMEOUT = -20011;
	private static final int ER_DATA_NOREADY = -20012;
	private static final int ER_LOSED_THIS_FRAME = -20014;
	private static final int ER_SESSION_CLOSE_BY_REMOTE = -20015;
	private static final int ER_NOT_INITIALIZED = -20019;
	/** Frames a channel keeps before it drops the oldest. */
	private static final int MAX_QUEUED_FRAMES = 300;

	private static Channel[] channels = null;

	/** One AV channel: the session and IOTC channel it runs on and what arrived on it. */
	static class Channel
	{
		final IOTCAPIs.Session session;
		final int iotcChannel;
		final LinkedBlockingDeque<Object[]> ioctrl = new LinkedBlockingDeque<Object[]>();
		final LinkedBlockingDeque<Object[]> video = new LinkedBlockingDeque<Object[]>();
		final LinkedBlockingDeque<Object[]> audio = new LinkedBlockingDeque<Object[]>();
		volatile boolean videoLost = false, audioLost = false;
		int sentAudioFrames = 0;

		Channel(IOTCAPIs.Session session, int iotcChannel)
		{
			this.session = session;
			this.iotcChannel = iotcChannel;
		}

		void received(byte kind, int type, byte[] info, byte[] data)
		{
			if(kind == IOTCAPIs.IOCTRL) ioctrl.add(new Object[]{type, data});
			else if(kind == IOTCAPIs.VIDEO || kind == IOTCAPIs.AUDIO)
			{
				LinkedBlockingDeque<Object[]> queue = kind == IOTCAPIs.VIDEO ? video : audio;
				queue.add(new Object[]{type, info, data});
				if(queue.size() > MAX_QUEUED_FRAMES)
				{
					queue.poll();
					if(kind == IOTCAPIs.VIDEO) videoLost = true;
					else audioLost = true;
				}
			}
		}

		int closedCode()
		{
			return session.closedByRemote ? ER_SESSION_CLOSE_BY_REMOTE : ER_INVALID_SID;
		}
	}

	private static synchronized Channel channel(int avIndex)
	{
		if(channels == null || avIndex < 0 || avIndex >= channels.length) return null;
		return channels[avIndex];
	}

	private static synchronized int register(Channel c)
	{
		for(int i = 0; i < channels.length; i++)
		{
			if(channels[i] == null)
			{
				channels[i] = c;
				c.session.channels.put(c.iotcChannel, c);
				return i;
			}
		}
		return ER_EXCEED_MAX_CHANNEL;
	}

	private static synchronized Channel unregister(int avIndex)
	{
		Channel c = channel(avIndex);
		if(c == null) return null;
		channels[avIndex] = null;
		c.session.channels.remove(c.iotcChannel, c);
		return c;
	}

	private static int badIndex(int avIndex)
	{
		synchronized(AVAPIs.class)
		{
			if(channels == null) return ER_NOT_INITIALIZED;
			return avIndex < 0 || avIndex >= channels.length ? ER_INVALID_ARG : ER_INVALID_SID;
		}
	}

	public static void LoadLibs(int release)
	{
	}

	public static String GetVersion()
	{
		return "1.0.0.0 (stand-in)";
	}

	public static synchronized int avInitialize(int maxChannels)
	{
		if(channels == null) channels = new Channel[maxChannels];
		return maxChannels;
	}

	public static synchronized void avDeInitialize()
	{
		channels = null;
	}

	public static void avClientSetMaxBufSize(int size)
	{
		// Frames are queued by count here (MAX_QUEUED_FRAMES), not by bytes.
	}

	/**
	 * Opens an AV channel on the session's IOTC channel with the device's account and password.
	 * @return the AV index, or -20009 for a wrong account or password, -20011 on timeout
	 */
	public static int avClientStart2(int sid, String account, String password, int timeoutSec, int[] servType, int iotcChannel, int[] resend)
	{
		if(badIndex(0) == ER_NOT_INITIALIZED) return ER_NOT_INITIALIZED;
		IOTCAPIs.Session s = IOTCAPIs.session(sid);
		if(s == null) return ER_INVALID_SID;
		try
		{
			synchronized(s)
			{
				s.startReplies.remove(iotcChannel);
				s.exited.remove(iotcChannel);
			}
			s.send(IOTCAPIs.CLIENT_START, iotcChannel, 0, account.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8));
			// 0 seconds: one try, which here is one round trip.
			int[] reply = new int[2];
			int result = s.awaitStart(s.startReplies, null, iotcChannel, timeoutSec > 0 ? timeoutSec * 1000L : 1000L, reply);
			if(result < 0) return result;
			if(reply[0] < 0) return reply[0];
			if(servType != null && servType.length > 0) servType[0] = reply[1];
			if(resend != null && resend.length > 0) resend[0] = 1;
			int avIndex = register(new Channel(s, iotcChannel));
			if(avIndex < 0) s.send(IOTCAPIs.CLIENT_STOP, iotcChannel, 0, null, null);
			return avIndex;
		}
		catch(IOException e)
		{
			return ER_SESSION_CLOSE_BY_REMOTE;
		}
		catch(InterruptedException e)
		{
			return ER_TIMEOUT;
		}
	}

	public static void avClientStop(int avIndex)
	{
		Channel c = unregister(avIndex);
		try
		{
			if(c != null && !c.session.isClosed()) c.session.send(IOTCAPIs.CLIENT_STOP, c.iotcChannel, 0, null, null);
		}
		catch(IOException e) {}
	}

	/** Cuts short an avClientStart2 that waits on the channel. */
	public static void avClientExit(int sid, int iotcChannel)
	{
		IOTCAPIs.Session s = IOTCAPIs.session(sid);
		if(s == null) return;
		synchronized(s)
		{
			s.exited.add(iotcChannel);
			s.notifyAll();
		}
	}

	/**
	 * Waits until the device opens an AV client on the IOTC channel, and serves it.
	 * @return the AV index, or -20011 when the device did not come within timeoutSec
	 */
	public static int avServStart(int sid, String account, String password, int timeoutSec, int servType, int iotcChannel)
	{
		if(badIndex(0) == ER_NOT_INITIALIZED) return ER_NOT_INITIALIZED;
		IOTCAPIs.Session s = IOTCAPIs.session(sid);
		if(s == null) return ER_INVALID_SID;
		try
		{
			synchronized(s)
			{
				s.exited.remove(iotcChannel);
			}
			int result = s.awaitStart(null, s.deviceClients, iotcChannel, Math.max(timeoutSec, 1) * 1000L, new int[2]);
			return result < 0 ? result : register(new Channel(s, iotcChannel));
		}
		catch(InterruptedException e)
		{
			return ER_TIMEOUT;
		}
	}

	public static void avServStop(int avIndex)
	{
		Channel c = unregister(avIndex);
		try
		{
			if(c != null && !c.session.isClosed()) c.session.send(IOTCAPIs.CLIENT_STOP, c.iotcChannel, 0, null, null);
		}
		catch(IOException e) {}
	}

	/** Cuts short an avServStart that waits on the channel. */
	public static void avServExit(int sid, int iotcChannel)
	{
		avClientExit(sid, iotcChannel);
	}

	public static void avServSetResendSize(int avIndex, int size)
	{
		// A TCP session never loses a frame, so there is nothing to resend.
	}

	public static void avServResetBuffer(int avIndex, int type, int timeoutMs)
	{
		avClientCleanBuf(avIndex);
	}

	public static void avClientCleanBuf(int avIndex)
	{
		Channel c = channel(avIndex);
		if(c == null) return;
		c.video.clear();
		c.audio.clear();
	}

	public static void avClientCleanLocalBuf(int avIndex)
	{
		avClientCleanBuf(avIndex);
	}

	public static void avClientCleanLocalVideoBuf(int avIndex)
	{
		Channel c = channel(avIndex);
		if(c != null) c.video.clear();
	}

	public static void avClientCleanVideoBuf(int avIndex)
	{
		avClientCleanLocalVideoBuf(avIndex);
	}

	public static int avSendIOCtrl(int avIndex, int type, byte[] data, int length)
	{
		Channel c = channel(avIndex);
		if(c == null) return badIndex(avIndex);
		if(c.session.isClosed()) return c.closedCode();
		try
		{
			c.session.send(IOTCAPIs.IOCTRL, c.iotcChannel, type, null, java.util.Arrays.copyOf(data, length));
			return 0;
		}
		catch(IOException e)
		{
			return ER_SESSION_CLOSE_BY_REMOTE;
		}
	}

	/**
	 * Takes the next IOCTRL message, waiting up to timeoutMs.
	 * @return the payload size (copied into data up to maxSize), or -20011 on timeout
	 */
	public static int avRecvIOCtrl(int avIndex, int[] type, byte[] data, int maxSize, int timeoutMs)
	{
		Channel c = channel(avIndex);
		if(c == null) return badIndex(avIndex);
		try
		{
			// Waits in short steps so that a session that closes ends the wait.
			long end = System.currentTimeMillis() + timeoutMs;
			Object[] msg = c.ioctrl.poll();
			while(msg == null && !c.session.isClosed() && System.currentTimeMillis() < end)
			{
				msg = c.ioctrl.poll(Math.min(50, Math.max(1, end - System.currentTimeMillis())), TimeUnit.MILLISECONDS);
			}
			if(msg == null) return c.session.isClosed() ? c.closedCode() : ER_TIMEOUT;
			byte[] payload = (byte[])msg[1];
			type[0] = (Integer)msg[0];
			System.arraycopy(payload, 0, data, 0, Math.min(payload.length, Math.min(maxSize, data.length)));
			return payload.length;
		}
		catch(InterruptedException e)
		{
			return ER_TIMEOUT;
		}
	}

	public static int avSendAudioData(int avIndex, byte[] data, int length, byte[] info, int infoLength)
	{
		Channel c = channel(avIndex);
		if(c == null) return badIndex(avIndex);
		if(c.session.isClosed()) return c.closedCode();
		try
		{
			c.session.send(IOTCAPIs.AUDIO, c.iotcChannel, c.sentAudioFrames++, java.util.Arrays.copyOf(info, infoLength), java.util.Arrays.copyOf(data, length));
			return 0;
		}
		catch(IOException e)
		{
			return ER_SESSION_CLOSE_BY_REMOTE;
		}
	}

	/** Number of audio frames waiting on the channel. */
	public static int avCheckAudioBuf(int avIndex)
	{
		Channel c = channel(avIndex);
		if(c == null) return badIndex(avIndex);
		if(c.audio.isEmpty() && c.session.isClosed()) return c.closedCode();
		return c.audio.size();
	}

	/** Takes a frame without waiting: its size, or -20012 while none is there. */
	private static int takeFrame(int avIndex, boolean isVideo, byte[] data, int maxSize, int[] size, int[] expectedSize, byte[] info, int infoMaxSize, int[] infoSize, int[] frameNo)
	{
		Channel c = channel(avIndex);
		if(c == null) return badIndex(avIndex);
		LinkedBlockingDeque<Object[]> queue = isVideo ? c.video : c.audio;
		if(isVideo ? c.videoLost : c.audioLost)
		{
			if(isVideo) c.videoLost = false;
			else c.audioLost = false;
			return ER_LOSED_THIS_FRAME;
		}
		Object[] frame = queue.poll();
		if(frame == null) return c.session.isClosed() ? c.closedCode() : ER_DATA_NOREADY;
		byte[] frameInfo = (byte[])frame[1];
		byte[] frameData = (byte[])frame[2];
		frameNo[0] = (Integer)frame[0];
		if(expectedSize != null) expectedSize[0] = frameData.length;
		if(frameData.length > Math.min(maxSize, data.length)) return ER_BUFPARA_MAXSIZE_INSUFF;
		System.arraycopy(frameData, 0, data, 0, frameData.length);
		int n = Math.min(frameInfo.length, Math.min(infoMaxSize, info.length));
		System.arraycopy(frameInfo, 0, info, 0, n);
		if(size != null) size[0] = frameData.length;
		if(infoSize != null) infoSize[0] = n;
		return frameData.length;
	}

	public static int avRecvFrameData2(int avIndex, byte[] data, int maxSize, int[] size, int[] expectedSize, byte[] info, int infoMaxSize, int[] infoSize, int[] frameNo)
	{
		return takeFrame(avIndex, true, data, maxSize, size, expectedSize, info, infoMaxSize, infoSize, frameNo);
	}

	public static int avRecvFrameData(int avIndex, byte[] data, int maxSize, byte[] info, int infoMaxSize, int[] frameNo)
	{
		return takeFrame(avIndex, true, data, maxSize, null, null, info, infoMaxSize, null, frameNo);
	}

	public static int avRecvAudioData(int avIndex, byte[] data, int maxSize, byte[] info, int infoMaxSize, int[] frameNo)
	{
		return takeFrame(avIndex, false, data, maxSize, null, null, info, infoMaxSize, null, frameNo);
	}
}
