/*
 * Stand-in for the dual-channel Wi-Fi camera that the app pairs with: it answers the app's UDP
 * broadcasts on port 31000, streams H.264 Annex-B video (encoded here with jcodec) over TCP to the
 * app and reports its status as JSON to the app's UDP port. Runs in the camera's network namespace:
 *   NETNS=wvcam .ci/netns java -cp target/classes:$(cat target/classpath.txt) standin.Camera [fw] [signal] [state]
 */
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.json.JSONObject;

/**
 * Listens for JSON commands on UDP port 31000 and keeps a state and mode that they change; a
 * set_connect command also answers with a dev_pair message at most once a second. The receive loop
 * and the stream and status threads share state, mode, the app's address and the go flag under the
 * object's lock. onCommand sets go and notifies. The stream thread then connects over TCP to the
 * app and sends a 320x240 H.264 frame, drawn from the current state, every 100 ms until the app
 * closes the connection, then waits for the next command. While connected, report sends the status
 * JSON each second.
 */
public class Camera
{
	private static final int Port = 31000;
	private static final int Width = 320, Height = 240, FPS = 10;
	private static final int[] Digits = {0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF};

	private final String fw;
	private final int signal;
	private String state;
	private String mode = "00";
	private String appIp = null;
	private int appTcpPort = 0, appUdpPort = 31002;
	private volatile boolean connected = false;
	private boolean go = false;	//told where to connect and not yet tried
	private long lastPair = 0;
	private DatagramSocket udp;

	public Camera(String fw, int signal, String state)
	{
		this.fw = fw;
		this.signal = signal;
		this.state = state;
	}

	public static void main(String[] args) throws Exception
	{
		Camera camera = new Camera(args.length > 0 ? args[0] : "1.0.0", args.length > 1 ? Integer.parseInt(args[1]) : 4,
				args.length > 2 ? args[2] : "dual");
		camera.run();
	}

	private static void print(String line)
	{
		System.out.println(line);
		System.out.flush();
	}

	private void run() throws Exception
	{
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress(Port));
		print("READY udp " + Port + " fw " + fw + " signal " + signal + " state " + state);
		new Thread(this::stream, "stream").start();
		new Thread(this::report, "status").start();
		byte[] buffer = new byte[64 * 1024];
		while(true)
		{
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			udp.receive(packet);
			String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			print("RECV " + packet.getAddress().getHostAddress() + " " + text);
			try
			{
				if(text.startsWith("{")) onCommand(new JSONObject(text), packet.getAddress().getHostAddress());
			}
			catch(Exception e)
			{
				print("ERROR " + e);
			}
		}
	}

	//follows the app's broadcasts: where to connect, and which channel or mode to send
	private void onCommand(JSONObject json, String sender) throws Exception
	{
		String cmd = json.optString("cmd", "");
		int channel = json.optInt("channel", 0);
		boolean changed;
		synchronized(this)
		{
			String before = state + mode;
			switch(cmd)
			{
				case "set_connect":
					appIp = json.optString("ip", sender);
					appTcpPort = json.optInt("tcpport", 31001);
					appUdpPort = json.optInt("udpport", 31002);
					if(System.currentTimeMillis() - lastPair > 1000)
					{
						lastPair = System.currentTimeMillis();
						JSONObject pair = new JSONObject();
						pair.put("cmd", "dev_pair");
						pair.put("ip", localAddressTo(appIp));
						pair.put("port", Port);
						send(pair);
					}
					break;
				case "server_ready":
					state = (channel == 0) ? "ch1" : (channel == 1) ? "ch2" : "dual";
					mode = "00";
					break;
				case "dual":
					state = "dual";
					if(channel == 0 || channel == 1 || channel == 10 || channel == 11) mode = String.format("%02d", channel);
					break;
				case "mirror":
					state = (channel == 0) ? "mirror1" : "mirror2";
					mode = (channel == 0) ? "10" : "01";
					break;
				case "mirror1":
				case "mirror2":
				case "ch1":
				case "ch2":
					state = cmd;
					break;
				default:
					return;
			}
			if(json.has("port")) appTcpPort = json.optInt("port", appTcpPort);
			if(json.has("ip")) appIp = json.optString("ip", appIp);
			go = true;
			notifyAll();
			changed = !before.equals(state + mode);
		}
		if(changed) sendStatus();
	}

	private static String localAddressTo(String ip) throws Exception
	{
		DatagramSocket probe = new DatagramSocket();
		try
		{
			probe.connect(InetAddress.getByName(ip), Port);
			return probe.getLocalAddress().getHostAddress();
		}
		finally
		{
			probe.close();
		}
	}

	private void send(JSONObject json) throws Exception
	{
		byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
		udp.send(new DatagramPacket(data, data.length, InetAddress.getByName(appIp), appUdpPort));
		print("SEND " + appIp + ":" + appUdpPort + " " + json);
	}

	private void sendStatus()
	{
		try
		{
			JSONObject status = new JSONObject();
			synchronized(this)
			{
				if(appIp == null) return;
				status.put("state", state);
				status.put("mode", mode);
				status.put("signal", signal);
				status.put("fw", fw);
			}
			send(status);
		}
		catch(Exception e)
		{
			print("ERROR " + e);
		}
	}

	//status once a second while streaming
	private void report()
	{
		while(true)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch(InterruptedException e)
			{
				return;
			}
			if(connected) sendStatus();
		}
	}

	//connects when told where, streams until the app drops the connection, then waits to be told again
	private void stream()
	{
		while(true)
		{
			String ip;
			int port;
			try
			{
				synchronized(this)
				{
					while(!go) wait();
					go = false;
					ip = appIp;
					port = appTcpPort;
				}
				Socket socket = new Socket();
				try
				{
					socket.connect(new InetSocketAddress(ip, port), 2000);
					socket.setSoTimeout(1);
					connected = true;
					print("CONNECTED " + ip + ":" + port);
					sendStatus();
					streamTo(socket.getInputStream(), socket.getOutputStream());
				}
				finally
				{
					connected = false;
					socket.close();
				}
				// Reconnects once the app broadcasts again, which says the channel or mode to send.
				synchronized(this)
				{
					go = false;
				}
				print("DROPPED " + ip + ":" + port);
			}
			catch(Exception e)
			{
				print("ERROR " + e);
				try
				{
					Thread.sleep(500);
				}
				catch(InterruptedException e2)
				{
					return;
				}
			}
		}
	}

	private void streamTo(InputStream in, OutputStream out) throws Exception
	{
		H264Encoder encoder = H264Encoder.createH264Encoder();
		encoder.setKeyInterval(FPS);
		Picture picture = Picture.create(Width, Height, ColorSpace.YUV420J);
		ByteBuffer buffer = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
		for(int frame = 0; ; frame++)
		{
			long start = System.currentTimeMillis();
			try
			{
				if(in.read() < 0) return;
			}
			catch(SocketTimeoutException e) {}
			String shown, shownMode;
			synchronized(this)
			{
				shown = state;
				shownMode = mode;
			}
			draw(picture, shown, shownMode, frame);
			buffer.clear();
			ByteBuffer data = encoder.encodeFrame(picture, buffer).getData();
			out.write(data.array(), data.arrayOffset() + data.position(), data.remaining());
			out.flush();
			Thread.sleep(Math.max(1, 1000 / FPS - (System.currentTimeMillis() - start)));
		}
	}

	/**
	 * Channel 1 is blue and channel 2 green; dual shows both side by side. A white square moves
	 * across each channel (backwards when that channel is mirrored), and the frame number is drawn
	 * at the top left.
	 */
	private static void draw(Picture picture, String state, String mode, int frame)
	{
		boolean dual = state.equals("dual");
		boolean second = state.equals("ch2") || state.equals("mirror2");
		int half = dual ? Width / 2 : Width;
		for(int c = 0; c < (dual ? 2 : 1); c++)
		{
			boolean green = dual ? c == 1 : second;
			boolean mirrored = dual ? mode.length() == 2 && mode.charAt(c) == '1' : state.startsWith("mirror");
			int x0 = c * half;
			fill(picture, x0, 0, half, Height, 0, green ? 160 : 0, green ? 0 : 160);
			int travel = half - 40;
			int x = (frame * 8) % (2 * travel);
			if(x > travel) x = 2 * travel - x;
			if(mirrored) x = travel - x;
			fill(picture, x0 + x, Height / 2 - 20, 40, 40, 255, 255, 255);
		}
		String number = String.valueOf(frame);
		for(int i = 0; i < number.length(); i++)
		{
			int glyph = Digits[number.charAt(i) - '0'];
			for(int bit = 0; bit < 15; bit++)
			{
				if((glyph >> (14 - bit) & 1) != 0) fill(picture, 8 + i * 16 + (bit % 3) * 4, 8 + (bit / 3) * 4, 4, 4, 255, 255, 0);
			}
		}
	}

	//BT.601 studio range, stored as value - 128 like all jcodec samples
	private static void fill(Picture picture, int x0, int y0, int w, int h, int r, int g, int b)
	{
		int y = 16 + (66 * r + 129 * g + 25 * b + 128) / 256;
		int u = 128 + (-38 * r - 74 * g + 112 * b + 128) / 256;
		int v = 128 + (112 * r - 94 * g - 18 * b + 128) / 256;
		byte[] luma = picture.getPlaneData(0), cb = picture.getPlaneData(1), cr = picture.getPlaneData(2);
		for(int row = y0; row < y0 + h && row < Height; row++)
		{
			for(int col = x0; col < x0 + w && col < Width; col++)
			{
				luma[row * Width + col] = (byte)(y - 128);
				cb[(row / 2) * (Width / 2) + col / 2] = (byte)(u - 128);
				cr[(row / 2) * (Width / 2) + col / 2] = (byte)(v - 128);
			}
		}
	}
}
