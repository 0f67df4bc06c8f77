/*
 * Device stand-in: the P2P camera that P2PTunnel reaches by UID through the IOTC stand-in
 * (stubs/com/tutk/IOTC), which talks to it over TCP and asks it over UDP for a LAN search.
 *   java -cp target/classes:$(cat target/classpath.txt) standin.P2PDevice UID NAME ACCOUNT PASSWORD [TABLE [PORT]]
 * It accepts sessions for its UID and AV clients with its account and password, streams H.264
 * video (encoded with jcodec) and 8-bit PCM audio on an AV channel once the client starts them
 * (and at once on a playback channel), answers an IOCTRL request of type T with type T+1 and the
 * payload the response table gives for T (echoing the request where it gives none), records and
 * prints what it receives, and answers a LAN search with its UID, name, IP and port.
 * Table lines: "T HEX" answers T with HEX; "T:PREFIX HEX" only requests that begin with PREFIX;
 * the first key (T or T:PREFIX) that matches counts, and each of its lines is sent in order;
 * "T -" leaves T unanswered; '#' starts a comment.
 * PORT defaults to the system property iotc.port or 32100 (TCP and UDP).
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public class P2PDevice implements Closeable
{
	// Wire format of the IOTC stand-in (IOTCAPIs): kind byte, channel, type, info and data with int lengths.
	private static final byte HELLO = 'H', CLIENT_START = 'S', CLIENT_STOP = 'E', DEVICE_CLIENT = 'C', IOCTRL = 'I', VIDEO = 'V', AUDIO = 'A';
	private static final String LAN_SEARCH = "IOTC-LAN-SEARCH";
	private static final int ER_CAN_NOT_FIND_DEVICE = -19, ER_WRONG_VIEWACCorPWD = -20009;
	/** Service type flags; a set bit marks what the device lacks: here, audio muxed into the video stream. */
	private static final int SERVICE_TYPE = 0x400000;
	private static final int CODEC_H264 = 0x4E, CODEC_PCM = 0x8C;
	private static final int WIDTH = 176, HEIGHT = 144, FRAME_MS = 50, KEY_INTERVAL = 20;
	private static final int AUDIO_RATE = 16000;

	private final String uid, name, account, password;
	private final List<Object[]> table = new ArrayList<Object[]>();
	private final ServerSocket server;
	private final DatagramSocket lanSocket;
	private final List<Session> sessions = new ArrayList<Session>();
	private final List<Object[]> received = new ArrayList<Object[]>();
	private long talkbackBytes = 0;
	private volatile boolean closed = false;

	public P2PDevice(String uid, String name, String account, String password, File responseTable, int port) throws IOException
	{
		this.uid = uid;
		this.name = name;
		this.account = account;
		this.password = password;
		if(responseTable != null)
		{
			for(String line : Files.readAllLines(responseTable.toPath(), StandardCharsets.UTF_8))
			{
				line = line.replaceAll("#.*", "").trim();
				if(line.isEmpty()) continue;
				String[] parts = line.split("\\s+", 2);
				String[] key = parts[0].split(":", 2);
				String answer = parts.length > 1 ? parts[1].replaceAll("\\s+", "") : "";
				table.add(new Object[]{Integer.parseInt(key[0]), key.length > 1 ? hex(key[1]) : new byte[0], answer.equals("-") ? null : hex(answer)});
			}
		}
		server = new ServerSocket(port);
		lanSocket = new DatagramSocket(server.getLocalPort());
		daemon(new Runnable() { public void run() { acceptLoop(); } }, "P2PDevice accept");
		daemon(new Runnable() { public void run() { lanLoop(); } }, "P2PDevice LAN search");
		System.out.println("P2PDevice " + uid + " (" + name + ") on port " + server.getLocalPort());
	}

	public int port()
	{
		return server.getLocalPort();
	}

	/** The payloads of the IOCTRL requests of this type received so far, oldest first. */
	public synchronized List<byte[]> requests(int type)
	{
		List<byte[]> list = new ArrayList<byte[]>();
		for(Object[] r : received) if((Integer)r[0] == type) list.add((byte[])r[1]);
		return list;
	}

	/** Bytes of talkback audio received so far. */
	public synchronized long talkbackBytes()
	{
		return talkbackBytes;
	}

	/** Drops every session, as a device that goes away does. */
	public void dropSessions()
	{
		synchronized(sessions)
		{
			for(Session s : sessions) s.close();
			sessions.clear();
		}
	}

	@Override
	public void close()
	{
		closed = true;
		dropSessions();
		try { server.close(); } catch(IOException e) {}
		lanSocket.close();
	}

	private static Thread daemon(Runnable r, String threadName)
	{
		Thread t = new Thread(r, threadName);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static byte[] hex(String s)
	{
		byte[] b = new byte[s.length() / 2];
		for(int i = 0; i < b.length; i++) b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private static String hex(byte[] b, int max)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < Math.min(b.length, max); i++) sb.append(String.format("%02x", b[i]));
		return b.length > max ? sb + "..." : sb.toString();
	}

	private static int intLE(byte[] b, int offset)
	{
		if(b.length < offset + 4) return -1;
		return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
	}

	private void acceptLoop()
	{
		while(!closed)
		{
			try
			{
				final Session s = new Session(server.accept());
				synchronized(sessions)
				{
					sessions.add(s);
				}
				daemon(new Runnable() { public void run() { s.run(); } }, "P2PDevice session");
			}
			catch(IOException e) {}
		}
	}

	private void lanLoop()
	{
		byte[] buf = new byte[256];
		while(!closed)
		{
			try
			{
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				lanSocket.receive(in);
				if(!LAN_SEARCH.equals(new String(buf, 0, in.getLength(), StandardCharsets.UTF_8))) continue;
				// The local address that reaches the searcher is the IP it can connect to.
				String ip;
				try(DatagramSocket probe = new DatagramSocket())
				{
					probe.connect(in.getAddress(), in.getPort());
					ip = probe.getLocalAddress().getHostAddress();
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeUTF(LAN_SEARCH);
				out.writeUTF(uid);
				out.writeUTF(name);
				out.writeUTF(ip);
				out.writeInt(port());
				lanSocket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), in.getSocketAddress()));
				System.out.println("LAN search from " + in.getAddress().getHostAddress() + " answered");
			}
			catch(IOException e) {}
		}
	}

	/** One client session: its AV channels and what streams on them. */
	private class Session
	{
		private final Socket socket;
		private DataOutputStream out;
		private final Map<Integer, Stream> streams = new HashMap<Integer, Stream>();
		private final Set<Integer> talkChannels = new HashSet<Integer>();

		Session(Socket socket)
		{
			this.socket = socket;
		}

		synchronized void send(byte kind, int channel, int type, byte[] info, byte[] data) throws IOException
		{
			out.writeByte(kind);
			out.writeInt(channel);
			out.writeInt(type);
			out.writeInt(info == null ? 0 : info.length);
			if(info != null) out.write(info);
			out.writeInt(data == null ? 0 : data.length);
			if(data != null) out.write(data);
			out.flush();
		}

		void close()
		{
			try { socket.close(); } catch(IOException e) {}
		}

		void run()
		{
			try
			{
				socket.setTcpNoDelay(true);
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				while(true)
				{
					byte kind = in.readByte();
					int channel = in.readInt();
					int type = in.readInt();
					byte[] info = new byte[in.readInt()];
					in.readFully(info);
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					if(kind == HELLO)
					{
						boolean mine = uid.equals(new String(data, StandardCharsets.UTF_8));
						System.out.println("session for UID " + new String(data, StandardCharsets.UTF_8) + (mine ? " accepted" : " refused"));
						send(HELLO, 0, mine ? 0 : ER_CAN_NOT_FIND_DEVICE, null, null);
						if(!mine) break;
					}
					else if(kind == CLIENT_START)
					{
						boolean ok = account.equals(new String(info, StandardCharsets.UTF_8)) && password.equals(new String(data, StandardCharsets.UTF_8));
						System.out.println("AV client on channel " + channel + (ok ? " accepted" : ": wrong account or password"));
						send(CLIENT_START, channel, ok ? 0 : ER_WRONG_VIEWACCorPWD, null, ByteBuffer.allocate(4).putInt(SERVICE_TYPE).array());
						// A playback channel streams as soon as its client is there.
						if(ok && channel > 0) stream(channel, true, true);
					}
					else if(kind == CLIENT_STOP)
					{
						stopChannel(channel);
					}
					else if(kind == IOCTRL)
					{
						ioctrl(channel, type, data);
					}
					else if(kind == AUDIO && talkChannels.contains(channel))
					{
						synchronized(P2PDevice.this)
						{
							talkbackBytes += data.length;
							if(talkbackBytes / 8000 != (talkbackBytes - data.length) / 8000) System.out.println("talkback audio: " + talkbackBytes + " bytes");
						}
					}
				}
			}
			catch(IOException e) {}
			synchronized(this)
			{
				for(Stream s : streams.values()) s.running = false;
				streams.clear();
			}
			close();
			System.out.println("session closed");
		}

		private synchronized void stopChannel(int channel)
		{
			Stream s = streams.remove(channel);
			if(s != null) s.running = false;
			talkChannels.remove(channel);
		}

		private synchronized void stream(int channel, Boolean video, Boolean audio)
		{
			Stream s = streams.get(channel);
			if(s == null)
			{
				if(Boolean.FALSE.equals(video) || Boolean.FALSE.equals(audio)) return;
				s = new Stream(this, channel);
				streams.put(channel, s);
				daemon(s, "P2PDevice stream " + channel);
			}
			if(video != null) s.video = video;
			if(audio != null) s.audio = audio;
		}

		private void ioctrl(int channel, int type, byte[] data) throws IOException
		{
			synchronized(P2PDevice.this)
			{
				received.add(new Object[]{type, data});
			}
			System.out.println("IOCTRL " + type + " on channel " + channel + ": " + hex(data, 48));
			if(type == 511) stream(channel, true, null);
			else if(type == 767) stream(channel, false, null);
			else if(type == 768) stream(channel, null, true);
			else if(type == 769) stream(channel, null, false);
			else if(type == 848 || type == 849)
			{
				// Talkback: the device opens (or ends) an AV client on the channel the request names.
				int talk = intLE(data, 0);
				synchronized(this)
				{
					if(type == 848 && talkChannels.add(talk)) send(DEVICE_CLIENT, talk, 0, null, null);
					if(type == 849 && talkChannels.remove(talk)) send(CLIENT_STOP, talk, 0, null, null);
				}
			}
			// Every line of the first key that matches is an answer, in order (e.g. progress reports).
			byte[] key = null;
			List<byte[]> answers = new ArrayList<byte[]>();
			for(Object[] entry : table)
			{
				byte[] prefix = (byte[])entry[1];
				if((Integer)entry[0] != type || data.length < prefix.length) continue;
				if(!java.util.Arrays.equals(prefix, java.util.Arrays.copyOf(data, prefix.length))) continue;
				if(key == null) key = prefix;
				if(java.util.Arrays.equals(key, prefix)) answers.add((byte[])entry[2]);
			}
			if(key == null) answers.add(data);
			for(byte[] answer : answers) if(answer != null) send(IOCTRL, channel, type + 1, null, answer);
		}
	}

	/** Sends a video frame and its audio every FRAME_MS while the channel streams. */
	private class Stream implements Runnable
	{
		private final Session session;
		private final int channel;
		volatile boolean running = true, video = false, audio = false;

		Stream(Session session, int channel)
		{
			this.session = session;
			this.channel = channel;
		}

		private byte[] frameInfo(int codec, boolean key, long timeMs)
		{
			// Multi-byte fields are big-endian, as the tunnel reads them.
			ByteBuffer info = ByteBuffer.allocate(24);
			info.putShort((short)codec).put((byte)(key ? 1 : 0)).put((byte)channel).put((byte)1);
			info.position(12);
			info.putInt((int)timeMs);
			return info.array();
		}

		@Override
		public void run()
		{
			H264Encoder encoder = null;
			long start = System.currentTimeMillis();
			int videoFrames = 0, audioFrames = 0;
			boolean wasVideo = false;
			try
			{
				for(int n = 0; running; n++)
				{
					long time = n * (long)FRAME_MS;
					if(video)
					{
						// A grey picture with a white square that moves along a diagonal.
						Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
						java.util.Arrays.fill(picture.getPlaneData(0), (byte)-40);
						int x = (n * 4) % (WIDTH - 32), y = (n * 2) % (HEIGHT - 32);
						for(int row = y; row < y + 32; row++) java.util.Arrays.fill(picture.getPlaneData(0), row * WIDTH + x, row * WIDTH + x + 32, (byte)100);
						if(!wasVideo)
						{	// each start begins with a key frame
							encoder = H264Encoder.createH264Encoder();
							encoder.setKeyInterval(KEY_INTERVAL);
						}
						ByteBuffer buf = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
						org.jcodec.common.VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture, buf);
						byte[] data = new byte[frame.getData().remaining()];
						frame.getData().get(data);
						session.send(VIDEO, channel, videoFrames++, frameInfo(CODEC_H264, frame.isKeyFrame(), time), data);
					}
					wasVideo = video;
					if(audio)
					{
						// A 500 Hz tone, unsigned 8-bit.
						byte[] pcm = new byte[AUDIO_RATE * FRAME_MS / 1000];
						for(int i = 0; i < pcm.length; i++) pcm[i] = (byte)(128 + 60 * Math.sin(2 * Math.PI * 500 * (n * pcm.length + i) / AUDIO_RATE));
						session.send(AUDIO, channel, audioFrames++, frameInfo(CODEC_PCM, false, time), pcm);
					}
					long wait = start + time + FRAME_MS - System.currentTimeMillis();
					if(wait > 0) Thread.sleep(wait);
				}
			}
			catch(Exception e) {}
			System.out.println("stream on channel " + channel + " ended: " + videoFrames + " video, " + audioFrames + " audio frames");
		}
	}

	public static void main(String[] args) throws Exception
	{
		if(args.length < 4)
		{
			System.err.println("usage: P2PDevice UID NAME ACCOUNT PASSWORD [RESPONSE_TABLE [PORT]]");
			System.exit(2);
		}
		int port = args.length > 5 ? Integer.parseInt(args[5]) : Integer.getInteger("iotc.port", 32100);
		new P2PDevice(args[0], args[1], args[2], args[3], args.length > 4 ? new File(args[4]) : null, port);
		Thread.currentThread().join();
	}
}
