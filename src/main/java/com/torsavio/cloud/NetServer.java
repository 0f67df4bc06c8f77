package com.torsavio.cloud;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/*
 * TCP server: accepts clients on its own thread and hands every read to a SocketListener
 * */

public class NetServer
{
	/**
	 * A connected client. _ID is its slot: the lowest free one, 0-based, so a client that
	 * reconnects after a drop gets its old _ID back.
	 */
	public static class RemoteHost
	{
		public int _ID;
		private Socket socket;

		RemoteHost(int id, Socket socket)
		{
			this._ID = id;
			this.socket = socket;
		}
	}

	public static abstract class SocketListener
	{
		/**
		 * Called on the client's reader thread with the bytes just read; buffer is reused after
		 * the call returns.
		 */
		public abstract void OnSocketData(RemoteHost remoteHost, byte[] buffer, int bufferLength);
	}

	public static class TCPServer
	{
		private final int port;
		private final SocketListener listener;
		private final RemoteHost[] hosts;
		private ServerSocket serverSocket = null;
		private Thread acceptThread = null;
		private volatile boolean running = false;

		TCPServer(int port, int maxConnections, SocketListener listener)
		{
			this.port = port;
			this.listener = listener;
			this.hosts = new RemoteHost[Math.max(maxConnections, 0)];
		}

		/**
		 * Binds and listens on the port, then returns; clients are accepted on a thread of its own.
		 */
		public synchronized void run()
		{
			if(running) return;
			try
			{
				serverSocket = new ServerSocket();
				serverSocket.setReuseAddress(true);
				serverSocket.bind(new InetSocketAddress(port));
				running = true;
				final ServerSocket listening = serverSocket;
				acceptThread = new Thread(new Runnable() {
					@Override
					public void run() {
						acceptLoop(listening);
					}
				}, "NetServer-" + port);
				acceptThread.setDaemon(true);
				acceptThread.start();
				Tools.Log.Print(2, "TCPServer listening on " + port);
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}

		private void acceptLoop(ServerSocket listening)
		{
			while(running && !listening.isClosed())
			{
				try
				{
					Socket socket = listening.accept();
					RemoteHost host = null;
					synchronized (hosts)
					{
						for(int i = 0; i < hosts.length && running; i++)
						{
							if(hosts[i] == null)
							{
								host = hosts[i] = new RemoteHost(i, socket);
								break;
							}
						}
					}
					if(host == null)
					{
						Tools.Log.Print(3, "TCPServer refused " + socket.getRemoteSocketAddress() + " : no free connection");
						socket.close();
						continue;
					}
					final RemoteHost client = host;
					Thread reader = new Thread(new Runnable() {
						@Override
						public void run() {
							readLoop(client);
						}
					}, "NetServer-" + port + "-" + host._ID);
					reader.setDaemon(true);
					reader.start();
					Tools.Log.Print(2, "TCPServer accepted " + socket.getRemoteSocketAddress() + " as " + host._ID);
				}
				catch (Exception e) {
					if(running) Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}
			}
		}

		private void readLoop(RemoteHost host)
		{
			byte[] buffer = new byte[64 * 1024];
			try
			{
				int n;
				while((n = host.socket.getInputStream().read(buffer)) >= 0)
				{
					if(n > 0 && listener != null) listener.OnSocketData(host, buffer, n);
				}
			}
			catch (Exception e) {
				Tools.Log.Print(2, "TCPServer connection " + host._ID + " : " + e);
			}
			remove(host);
		}

		private void remove(RemoteHost host)
		{
			synchronized (hosts)
			{
				if(hosts[host._ID] == host) hosts[host._ID] = null;
			}
			try
			{
				host.socket.close();
			}
			catch (Exception e) {}
			Tools.Log.Print(2, "TCPServer connection " + host._ID + " closed");
		}

		public boolean IsRunning()
		{
			return running;
		}

		public int GetConnectionCount()
		{
			int count = 0;
			synchronized (hosts)
			{
				for(RemoteHost host : hosts) if(host != null) count++;
			}
			return count;
		}

		/**
		 * Closes every client connection and keeps listening.
		 */
		public void RemoveAll()
		{
			synchronized (hosts)
			{
				for(RemoteHost host : hosts) if(host != null) remove(host);
			}
		}

		/**
		 * Closes the listening socket and every client. The port is free when this returns: the
		 * socket is closed for good only once the accepting thread has left accept().
		 */
		public synchronized void ShutDown()
		{
			running = false;
			try
			{
				if(serverSocket != null) serverSocket.close();
				if(acceptThread != null && acceptThread != Thread.currentThread()) acceptThread.join(1000);
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			serverSocket = null;
			RemoveAll();
		}
	}

	public static TCPServer CreateTCPServer(int port, int maxConnections, SocketListener listener)
	{
		return new TCPServer(port, maxConnections, listener);
	}
}
