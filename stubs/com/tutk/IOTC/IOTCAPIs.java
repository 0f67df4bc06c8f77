/*
 * Stand-in for the session layer of the TUTK IOTC P2P platform (IOTCAPIs), which can't be had.
 * A session is one TCP connection to the device stand-in (standin.P2PDevice) at the address that
 * the system properties iotc.host (default 127.0.0.1) and iotc.port (default 32100) give; its AV
 * channels (AVAPIs) travel on it. LAN search asks the same address over UDP.
 */
package com.tutk.IOTC;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IOTCAPIs
{
	private static final int ER_NOT_INITIALIZED = -12;
	private static final int ER_TIMEOUT = -13;
	private static final int ER_INVALID_SID = -14;
	private static final int ER_EXCEED_MAX_SESSION = -18;
	private static final int ER_CAN_NOT_FIND_DEVICE = -19;
	private static final int ER_SESSION_CLOSE_BY_REMOTE = -22;
	private static final int ER_DEVICE_OFFLINE = -90;

	/** Message kinds on a session (each: kind byte, channel, type, info and data with int lengths). */
	static final byte HELLO = 'H', CLIENT_START = 'S', CLIENT_STOP = 'E', DEVICE_CLIENT = 'C', IOCTRL = 'I', VIDEO = 'V', AUDIO = 'A';
	/** Request and answer of a LAN search datagram. */
	static final String LAN_SEARCH = "IOTC-LAN-SEARCH";

	private static final Session[] sessions = new Session[128];
	private static final Set<Socket> pendingConnects = new HashSet<Socket>();
	private static boolean initialized = false;
	private static int lanTimeoutMs = 0, p2pTimeoutMs = 0, detectTimeoutMs = 0;

	/** One session: its socket, the AV channels open on it by IOTC channel, and what the device sent. */
	static class Session
	{
		final int sid;
		Socket socket = null;
		DataOutputStream out = null;
		volatile boolean closedByRemote = false;
		volatile boolean closedLocally = false;
		byte mode = 2;
		final Map<Integer, AVAPIs.Channel> channels = new ConcurrentHashMap<Integer, AVAPIs.Channel>();
		/** Answers to avClientStart2 by channel: {result, service type}. */
		final Map<Integer, int[]> startReplies = new HashMap<Integer, int[]>();
		/** Channels on which the device runs an AV client (for the app's avServStart). */
		final Set<Integer> deviceClients = new HashSet<Integer>();
		/** Channels whose pending start was cut short by avClientExit / avServExit. */
		final Set<Integer> exited = new HashSet<Integer>();

		Session(int sid)
		{
			this.sid = sid;
		}

		boolean isClosed()
		{
			return closedByRemote || closedLocally;
		}

		synchronized void send(byte kind, int channel, int type, byte[] info, byte[] data) throws IOException
		{
			if(out == null) throw new IOException("not connected");
			out.writeByte(kind);
			out.writeInt(channel);
			out.writeInt(type);
			out.writeInt(info == null ? 0 : info.length);
			if(info != null) out.write(info);
			out.writeInt(data == null ? 0 : data.length);
			if(data != null) out.write(data);
			out.flush();
		}

		/** Reads the device's messages until the connection ends. */
		void readLoop(DataInputStream in)
		{
			try
			{
				while(!closedLocally)
				{
					byte kind = in.readByte();
					int channel = in.readInt();
					int type = in.readInt();
					byte[] info = new byte[in.readInt()];
					in.readFully(info);
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					if(kind == CLIENT_START || kind == DEVICE_CLIENT || kind == CLIENT_STOP)
					{
						synchronized(this)
						{
							if(kind == CLIENT_START) startReplies.put(channel, new int[]{type, data.length >= 4 ? new DataInputStream(new ByteArrayInputStream(data)).readInt() : 0});
							else if(kind == DEVICE_CLIENT) deviceClients.add(channel);
							else deviceClients.remove(channel);
							notifyAll();
						}
					}
					else
					{
						AVAPIs.Channel ch = channels.get(channel);
						if(ch != null) ch.received(kind, type, info, data);
					}
				}
			}
			catch(IOException e)
			{
				if(!closedLocally) closedByRemote = true;
			}
			synchronized(this)
			{
				notifyAll();
			}
		}

		/** Waits until the device answered something on a channel, the wait was cut short, or time ran out. */
		synchronized int awaitStart(Map<Integer, int[]> replies, Set<Integer> clients, int channel, long timeoutMs, int[] reply) throws InterruptedException
		{
			long end = System.currentTimeMillis() + timeoutMs;
			while(true)
			{
				if(exited.remove(channel)) return -20018;			// AV_ER_CLIENT_EXIT
				if(replies != null && replies.containsKey(channel))
				{
					int[] r = replies.remove(channel);
					reply[0] = r[0];
					reply[1] = r[1];
					return 0;
				}
				if(clients != null && clients.contains(channel)) return 0;
				if(closedByRemote) return -20015;					// AV_ER_SESSION_CLOSE_BY_REMOTE
				if(closedLocally) return -20010;					// AV_ER_INVALID_SID
				long left = end - System.currentTimeMillis();
				if(left <= 0) return -20011;						// AV_ER_TIMEOUT
				wait(left);
			}
		}

		void close()
		{
			closedLocally = true;
			try
			{
				if(socket != null) socket.close();
			}
			catch(IOException e) {}
			synchronized(this)
			{
				notifyAll();
			}
		}
	}

	static String host()
	{
		return System.getProperty("iotc.host", "127.0.0.1");
	}

	static int port()
	{
		return Integer.getInteger("iotc.port", 32100);
	}

	static synchronized Session session(int sid)
	{
		if(sid < 0 || sid >= sessions.length) return null;
		Session s = sessions[sid];
		return s != null && s.out != null ? s : null;
	}

	public static void LoadLibs(int release)
	{
	}

	public static String GetVersion()
	{
		return "1.0.0.0 (stand-in)";
	}

	public static synchronized int IOTC_Initialize2(int udpPort)
	{
		initialized = true;
		return 0;
	}

	public static void IOTC_DeInitialize()
	{
		IOTC_Connect_Stop();
		synchronized(IOTCAPIs.class)
		{
			for(int i = 0; i < sessions.length; i++)
			{
				if(sessions[i] != null) sessions[i].close();
				sessions[i] = null;
			}
			initialized = false;
		}
	}

	public static void IOTC_Set_Connection_Option(st_ConnectOption option)
	{
		// Bandwidth, round-robin and parallel options shape UDP hole punching, which a TCP session lacks.
	}

	public static void IOTC_Setup_LANConnection_Timeout(int ms)
	{
		lanTimeoutMs = ms;
	}

	public static void IOTC_Setup_P2PConnection_Timeout(int ms)
	{
		p2pTimeoutMs = ms;
	}

	public static void IOTC_Setup_DetectNetwork_Timeout(int ms)
	{
		detectTimeoutMs = ms;
	}

	public static void IOTC_Setup_Session_Alive_Timeout(int seconds)
	{
		// A TCP session ends when the connection does, so it needs no alive timeout.
	}

	/** Reserves a free session slot for a later connect; a connect that fails gives it back. */
	public static synchronized int IOTC_Get_SessionID()
	{
		if(!initialized) return ER_NOT_INITIALIZED;
		for(int i = 0; i < sessions.length; i++)
		{
			if(sessions[i] == null)
			{
				sessions[i] = new Session(i);
				return i;
			}
		}
		return ER_EXCEED_MAX_SESSION;
	}

	/** Connects the reserved session to the device that holds the UID. */
	public static int IOTC_Connect_ByUID_Parallel(String uid, int sid)
	{
		Session s;
		final Socket socket = new Socket();
		synchronized(IOTCAPIs.class)
		{
			if(!initialized) return ER_NOT_INITIALIZED;
			if(sid < 0 || sid >= sessions.length || sessions[sid] == null || sessions[sid].socket != null) return ER_INVALID_SID;
			s = sessions[sid];
			s.socket = socket;
			pendingConnects.add(socket);
		}
		// Direct timeouts of 0 ask for a relayed connection; the stand-in still connects directly.
		int timeoutMs = lanTimeoutMs > 0 ? lanTimeoutMs : p2pTimeoutMs > 0 ? p2pTimeoutMs : detectTimeoutMs > 0 ? detectTimeoutMs : 5000;
		s.mode = (byte)(lanTimeoutMs == 0 && p2pTimeoutMs == 0 ? 1 : 2);
		try
		{
			socket.connect(new InetSocketAddress(host(), port()), timeoutMs);
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(timeoutMs);
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			s.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			s.send(HELLO, 0, 0, null, uid.getBytes(StandardCharsets.UTF_8));
			if(in.readByte() != HELLO) throw new IOException("bad answer");
			in.readInt();
			int result = in.readInt();
			in.skipBytes(in.readInt());
			in.skipBytes(in.readInt());
			if(result < 0)
			{
				socket.close();
				free(s);
				return ER_CAN_NOT_FIND_DEVICE;	// the device there holds another UID
			}
			socket.setSoTimeout(0);
			final Session session = s;
			final DataInputStream input = in;
			Thread reader = new Thread(new Runnable() {
				@Override
				public void run()
				{
					session.readLoop(input);
				}
			}, "IOTC session " + sid);
			reader.setDaemon(true);
			reader.start();
			return sid;
		}
		catch(Exception e)
		{
			boolean stopped;
			synchronized(IOTCAPIs.class)
			{
				stopped = !pendingConnects.contains(socket);
			}
			try { socket.close(); } catch(IOException e2) {}
			free(s);
			if(e instanceof SocketTimeoutException || stopped) return ER_TIMEOUT;
			return ER_DEVICE_OFFLINE;		// nothing listens there, or the connection broke
		}
		finally
		{
			synchronized(IOTCAPIs.class)
			{
				pendingConnects.remove(socket);
			}
		}
	}

	private static synchronized void free(Session s)
	{
		if(sessions[s.sid] == s) sessions[s.sid] = null;
	}

	/** Cuts short every connect in progress. */
	public static void IOTC_Connect_Stop()
	{
		ArrayList<Socket> list;
		synchronized(IOTCAPIs.class)
		{
			list = new ArrayList<Socket>(pendingConnects);
			pendingConnects.clear();
		}
		for(Socket s : list)
		{
			try { s.close(); } catch(IOException e) {}
		}
	}

	public static void IOTC_Connect_Stop_BySID(int sid)
	{
		Socket socket = null;
		synchronized(IOTCAPIs.class)
		{
			if(sid >= 0 && sid < sessions.length && sessions[sid] != null && pendingConnects.remove(sessions[sid].socket)) socket = sessions[sid].socket;
		}
		try { if(socket != null) socket.close(); } catch(IOException e) {}
	}

	public static void IOTC_ReInitSocket(int udpPort)
	{
		// Each session has its own TCP socket here; there is no shared socket to renew.
	}

	public static void IOTC_Session_Close(int sid)
	{
		Session s;
		synchronized(IOTCAPIs.class)
		{
			if(sid < 0 || sid >= sessions.length || sessions[sid] == null) return;
			s = sessions[sid];
			sessions[sid] = null;
		}
		s.close();
	}

	public static int IOTC_Session_Check(int sid, St_SInfo info)
	{
		Session s = session(sid);
		if(s == null) return ER_INVALID_SID;
		if(s.closedByRemote) return ER_SESSION_CLOSE_BY_REMOTE;
		info.Mode = s.mode;
		info.CorD = 0;
		info.NatType = 0;
		info.GID = 0;
		info.RemoteIP = s.socket.getInetAddress().getHostAddress();
		return 0;
	}

	/** 1 when an AV channel is open on the IOTC channel, else 0. */
	public static int IOTC_Sessioin_Channel_Check_ON_OFF(int sid, int channel)
	{
		Session s = session(sid);
		if(s == null) return ER_INVALID_SID;
		if(s.closedByRemote) return ER_SESSION_CLOSE_BY_REMOTE;
		return s.channels.containsKey(channel) ? 1 : 0;
	}

	/**
	 * Asks the address of the setting over UDP every intervalMs until timeoutMs and returns the
	 * devices that answered, one per UID; count[0] gets their number.
	 */
	public static st_LanSearchInfo2[] IOTC_Lan_Search2_Ex(int[] count, int timeoutMs, int intervalMs)
	{
		Map<String, st_LanSearchInfo2> found = new java.util.LinkedHashMap<String, st_LanSearchInfo2>();
		DatagramSocket socket = null;
		try
		{
			socket = new DatagramSocket();
			byte[] request = LAN_SEARCH.getBytes(StandardCharsets.UTF_8);
			DatagramPacket out = new DatagramPacket(request, request.length, InetAddress.getByName(host()), port());
			long end = System.currentTimeMillis() + timeoutMs;
			long nextSend = 0;
			byte[] buf = new byte[1024];
			while(true)
			{
				long now = System.currentTimeMillis();
				if(now >= end) break;
				if(now >= nextSend)
				{
					socket.send(out);
					nextSend = now + Math.max(intervalMs, 10);
				}
				socket.setSoTimeout((int)Math.max(1, Math.min(end, nextSend) - now));
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				try
				{
					socket.receive(in);
				}
				catch(SocketTimeoutException e)
				{
					continue;
				}
				DataInputStream data = new DataInputStream(new ByteArrayInputStream(in.getData(), 0, in.getLength()));
				if(!LAN_SEARCH.equals(data.readUTF())) continue;
				st_LanSearchInfo2 dev = new st_LanSearchInfo2();
				dev.UID = data.readUTF().getBytes(StandardCharsets.UTF_8);
				dev.DeviceName = data.readUTF().getBytes(StandardCharsets.UTF_8);
				dev.IP = data.readUTF().getBytes(StandardCharsets.UTF_8);
				dev.port = data.readInt();
				found.put(new String(dev.UID, StandardCharsets.UTF_8), dev);
			}
		}
		catch(IOException e) {}
		finally
		{
			if(socket != null) socket.close();
		}
		count[0] = found.size();
		return found.values().toArray(new st_LanSearchInfo2[0]);
	}
}
