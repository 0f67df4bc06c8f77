/*
 * Reads a camera's raw TCP stream on a background thread and forwards each chunk as it arrives.
 * Start creates one SafeThread that connects to remoteIp:remotePort, publishes its socket and
 * passes each read of up to 64 KiB to the bound video callback. Stop clears the thread field,
 * which the read loop checks, then closes the shared socket so a blocked read ends. IsAlive tests
 * that same socket, and audio callbacks are accepted but never stored.
 */
package com.torsavio.cloud;

import android.app.Activity;

import java.io.InputStream;
import java.net.Socket;

/*
 * Client of a camera's TCP stream: connects to the camera and passes each read on as it arrives,
 * with no frame buffering (the demuxer finds the frames)
 * */

public class StreamZeroBufClientTunnel extends AbstractObject.ITunnel
{
	private String remoteIp = "";
	private int remotePort = 0;
	private AbstractObject.IVideoDataCallback videoCallback = null;
	private Socket socket = null;
	private Tools.SafeThread thread = null;

	public StreamZeroBufClientTunnel(Activity activity, String remoteIp, int remotePort)
	{
		this.remoteIp = remoteIp;
		this.remotePort = remotePort;
	}

	@Override
	public boolean BindVideoCallback(AbstractObject.IVideoDataCallback video)
	{
		videoCallback = video;
		return true;
	}

	@Override
	public boolean BindAudioCallback(AbstractObject.IAudioDataCallback audio)
	{
		return true;
	}

	@Override
	public boolean IsAlive()
	{
		Socket s = socket;
		return s != null && s.isConnected() && !s.isClosed();
	}

	@Override
	public boolean Start()
	{
		try
		{
			// A second Start while a reader exists does nothing; after Stop the field is null
			// again, so Start builds a fresh thread.
			if(thread != null)
				return true;
			thread = new Tools.SafeThread("StreamZeroBufClient")
			{
				@Override
				public void Processor()
				{
					try(Socket s = new Socket(remoteIp, remotePort))
					{
						// Published so Stop can close it and IsAlive can test it.
						socket = s;
						Tools.Log.Print(2, "StreamZeroBufClient connected : " + remoteIp + ":" + remotePort);
						InputStream reader = s.getInputStream();
						byte[] buffer = new byte[64 * 1024];
						int size;
						// The loop ends at end of stream, where read returns -1, or once Stop or a
						// later Start has replaced this thread; the check runs before each read,
						// so a blocked read ends only when the socket closes.
						while(thread == this && (size = reader.read(buffer)) > 0)
						{
							// The same buffer is reused, so the callback must use the bytes before
							// returning; the next read overwrites them.
							if(videoCallback != null)
								videoCallback.OnRawData(0, 0, buffer, size, 0);
						}
					}
					catch (Exception e) {
						// After Stop the closed socket throws here; that case is expected and not
						// logged.
						if(thread == this)
							Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
					}
				}
			};
			thread.start();
			return true;
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return false;
	}

	@Override
	public boolean Stop()
	{
		try
		{
			// Cleared before the close so the reader treats the resulting exception as a stop, not
			// an error.
			thread = null;
			if(socket != null)
				socket.close();
			socket = null;
			return true;
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return false;
	}
}
