package com.torsavio.cloud;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torsavio.cloud.AbstractObject.IAudioDataCallback;
import com.torsavio.cloud.AbstractObject.ITunnel;
import com.torsavio.cloud.AbstractObject.IVideoDataCallback;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/*
 * Bluetooth device connection implementation
 * */

public class BluetoothTunnel extends ITunnel 
{        
	public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_CONNECTING = 1; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 2;  // now connected to a remote device
    
    /**
     * Service record UUID looked up on the remote device; the peer must advertise the same one for
     * connect() to succeed.
     */
    private static final String serviceUuid = "fa87c0d0-afac-11de-8a39-0800200c9a66";
    
	private BluetoothTunnel tunnel = null;
    
    private Activity                      activity = null;
    private IVideoDataCallback            videoCallback = null;
	private BluetoothAdapter              adapter = null;
	private volatile int                  state = STATE_NONE;
	private String                        deviceAddress = "";
	private BluetoothSocket               socket = null;
	
    /**
     * A Thread can be started only once, so each instance connects only once; a second Start()
     * throws inside and is logged.
     */
    private Thread thread = new Thread(new Runnable() 
    {
        @Override
        public void run()
        {
        	 try
        	 {
	    		 BluetoothSocket client = adapter.getRemoteDevice(deviceAddress)
				  .createRfcommSocketToServiceRecord(UUID.fromString(serviceUuid));
	    		 socket = client;
		    	
	    		 try
	    		 {
		    		 Tools.Log.Print(2, "BluetoothSocket try to connect : " + deviceAddress);
	    			 client.connect();
	    			 // If connect() returns without a link, or Stop() came during it, the state
	    			 // becomes STATE_NONE, so the read loop below never runs.
	    			 state = client.isConnected() && state != STATE_NONE ? STATE_CONNECTED : STATE_NONE;
	    			Tools.Log.Print(2, "BluetoothSocket connected : " + client.isConnected());
	    			 
	    			 ByteBuffer frame = ByteBuffer.allocate(20971520);
	    			 byte packet[] = new byte[1024];
		    		 
		    		 // Ends when the link drops, the stream ends or Stop() sets STATE_NONE; the
		    		 // check only runs between reads.
		    		 while (client.isConnected() && state != STATE_NONE) 
		    		 {
		    			 try
		    			 {
		    				 InputStream reader = client.getInputStream();
			    			 client.getOutputStream();
			    			 
			    			 int size = reader.read(packet);
			    			 if (size < 0)
			    				 break;
			    			 // The frame's last two bytes are taken back in front of this read,
			    			 // so a marker split across two reads is found too.
			    			 int carry = Math.min(2, frame.position());
			    			 byte[] buffer = new byte[carry + size];
			    			 System.arraycopy(packet, 0, buffer, carry, size);
			    			 System.arraycopy(frame.array(), frame.position() - carry, buffer, 0, carry);
			    			 ((Buffer)frame).position(frame.position() - carry);
			    			 size = buffer.length;
			    			 
			    			 // frames are delimited by an "End" marker; one read can end several frames
			    			 String end = new String(buffer);
			    			 while (end.contains("End"))
			    			 {
				    			 // Start of the first "End" in this chunk, e.g. "abEndc" gives 2.
				    			 int start = IndexOf(buffer, "End".getBytes());
				    			 
				    			 if(start >= 0)
				    			 {
				    				 frame.put(buffer, 0, start);
				    				 
				    				 // Sets limit to the frame length, which receiveByteBuffer
				    				 // passes to decodeByteArray.
				    				 frame.flip();
				    				 
				    				 // Decoding runs on this worker thread, so a slow callback
				    				 // delays the next read.
				    				 tunnel.receiveByteBuffer(frame);
				    				 
				    				 Tools.Log.Print(0, "receiveByteBuffer : " + frame.limit());
				    				 // The decoded frame has been handed on, so its buffer is reused.
				    				 ((Buffer)frame).clear();
				    				 
				    				 // Bytes after the marker begin the next frame and are searched
				    				 // again: with size 10 and start 2, the 5 bytes from index 5.
				    				 buffer = Arrays.copyOfRange(buffer, start + 3, buffer.length);
				    				 end = new String(buffer);
				    			 }
				    			 else
				    			 {
				    				 // The text held "End" but the bytes did not match, so the
				    				 // partial frame is dropped.
				    				 ((Buffer)frame).clear();
				    				 break;
				    			 }
			    			 }
			    			 frame.put(buffer, 0, buffer.length);
			    			 
			    			 Thread.sleep(1);
		    			 }
		    			 catch (Exception e){
		    				 Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		    			 }
		    		 }
					 } 
	    		 catch (Exception e){
	    			 Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
	    		 }
	    		 finally
	    		 {
	    			 // Runs on every exit, including errors, so the socket is closed and the state
	    			 // reset.
	    			 client.close();
	    			 state = STATE_NONE;
	    		 }
        	 }
        	 catch (Exception e)
    		 {
    			 Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    		 }
        }
    });
	
	public BluetoothTunnel(Activity activity, String address)
	{
    	try
    	{
    		tunnel = this;
    		deviceAddress = address;
  		
	    	this.activity = activity;
	    	adapter = BluetoothAdapter.getDefaultAdapter();  
			
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
    }
	
	@Override
	public boolean BindAudioCallback(IAudioDataCallback iCallback) {return true;}
	
	@Override
	public boolean BindVideoCallback(IVideoDataCallback iCallback)
	{
		videoCallback = iCallback;
		return true;
	}
	
	/**
	 * Scans forwards and returns the start of the first match, or -1 when there is none or an
	 * index falls outside data. data[0] is never tested as the last key byte.
	 */
	public int IndexOf(byte[] data, byte[] key)
	{
		for (int index = key.length; index <= data.length; index++) 
		{
			try
			{	
				int currentIndex = index - 1;
				if(data[currentIndex] == key[key.length - 1])
				{
					boolean found = true;
					for (int i = 0; i < key.length; i++) 
					{
						if(data[currentIndex - i] != key[key.length - (i + 1)]) 
						{
							found = false;
							break;
						}
					}
					
					if(found)
					{
						// Subtracting 2 gives the start only for a 3-byte key such as "End".
						return currentIndex - 2;
					}
				}
			}
			catch (Exception e){
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				return -1;
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns false on every path, whether or not the thread started.
	 */
	@Override
	public boolean Start()
	{
        try
        {
        	state = STATE_CONNECTING;
        	thread.start();
        } 
        catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		
		return false;
	}
	
	/**
	 * Asks the loop to stop and closes the socket, which ends a connect or read still blocked;
	 * join waits at most 200 ms.
	 */
	@Override
	public boolean Stop()
	{       
        try {
        	state = STATE_NONE;
        	if (socket != null)
        		socket.close();
		    thread.join(200);
        } 
        catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		
		return false;
	}
	
	/**
	 * buffer.array() with offset 0 relies on a heap buffer from ByteBuffer.allocate. A null buffer
	 * or undecodable bytes reach the callback as a null Bitmap.
	 */
	public void receiveByteBuffer(ByteBuffer buffer)
	{
		try
		{
			if(videoCallback != null)
			{
				Bitmap bmp = (buffer == null) ? null
				  : BitmapFactory.decodeByteArray(buffer.array(), 0, buffer.limit());
				
				videoCallback.OnDecodedData(0, 113, bmp, 0, 0);
			}
		}
		catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
}
