/*
 * Stand-in for the stream relay server of StreamServerTunnel's UDP mode: keeps the clients that
 * register ({"cmd":"registry","uuid":...}; their "heartbit" and other datagrams are only printed)
 * and relays every datagram of any other sender (a camera) to the registered clients.
 * Runs on this machine:
 *   java -cp target/classes:$(cat target/classpath.txt) standin.Relay [port] [address]
 * (default 30001 on 127.0.0.1); the app is pointed at it with -Drelay.host=<address> -Drelay.port=<port>.
 */
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class Relay implements Runnable
{
	/** registered clients by uuid */
	public final Map<String, SocketAddress> clients = Collections.synchronizedMap(new LinkedHashMap<String, SocketAddress>());
	public final DatagramSocket socket;

	public Relay(int port, InetAddress address) throws Exception
	{
		socket = new DatagramSocket(new InetSocketAddress(address, port));
	}

	@Override
	public void run()
	{
		byte[] buffer = new byte[64 * 1024];
		while(!socket.isClosed())
		{
			try
			{
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				SocketAddress from = packet.getSocketAddress();
				String text = new String(buffer, 0, Math.min(packet.getLength(), 256), StandardCharsets.UTF_8);
				if(text.startsWith("{") && packet.getLength() < 256)
				{
					JSONObject json = new JSONObject(text);
					if(json.optString("cmd").equals("registry"))
					{
						clients.put(json.optString("uuid"), from);
						System.out.println("registry " + json.optString("uuid") + " " + from);
						continue;
					}
				}
				if(clients.containsValue(from))
				{
					System.out.println("from client " + from + " : " + text);
					continue;
				}
				for(SocketAddress client : new ArrayList<SocketAddress>(clients.values()))
				{
					socket.send(new DatagramPacket(buffer, packet.getLength(), client));
				}
			}
			catch(Exception e)
			{
				if(!socket.isClosed()) System.out.println("relay : " + e);
			}
		}
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 30001;
		InetAddress address = InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.1");
		Relay relay = new Relay(port, address);
		System.out.println("relay on " + relay.socket.getLocalSocketAddress());
		relay.run();
	}
}
