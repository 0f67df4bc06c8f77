/*
 * Turns frames decoded by an FFMpegDemuxer into Android bitmaps and passes them to a bound
 * callback. At construction the decoder hands the demuxer its own pixel buffer. Each PutFrameData
 * call then asks the demuxer whether a decode finished; if one did, it copies that buffer into one
 * reused ARGB_8888 bitmap while holding locks on the demuxer and then the buffer. Stop and Close
 * detach the buffer and drop the demuxer, after which PutFrameData converts nothing. GetSnapshot
 * hands out a copy of the latest bitmap.
 */
package com.torsavio.cloud;

import android.graphics.Bitmap;

import com.torsavio.cloud.AbstractObject.IVideoDataCallback;
import com.torsavio.cloud.AbstractObject.IVideoDecoder;

import java.nio.ByteBuffer;

/*
 * FFmpeg decoder implementation
 * */

public class FFMpegDecoder extends IVideoDecoder
{
	private IVideoDataCallback callback = null;
	private FFMpegDemuxer demuxer = null;
	private Bitmap snapshot = null;
	/**
	 * Sized for one 1920x1080 frame at 4 bytes per pixel, which is 8,294,400 bytes; it is given to
	 * the demuxer and read back as pixels.
	 */
	private byte[] decodeBuffer = new byte[1920 * 1080 * 4];
	private int decoderId = -1;
	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * Set by WaitForKeyFrame; while it is true, PutFrameData turns away frames that are not marked
	 * as key frames.
	 */
	private boolean waitingForKeyFrame = false;
	
	public FFMpegDecoder(int decoderId, FFMpegDemuxer demuxer, int width, int height)
	{
		try
		{
			_IsSupportHWAcc = false;
			this.decoderId = decoderId;
			reset(demuxer, width, height);
		}
		catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	
	private boolean reset(FFMpegDemuxer demuxer, int width, int height)
	{
		try
		{
			// Detaches the buffer from any earlier demuxer before the new one gets it.
			Stop();
			
			this.demuxer = demuxer;
			videoWidth = width;
			videoHeight = height;
			
			if(this.demuxer != null)
			{
				this.demuxer.SetDecodeBuffer(decodeBuffer);
				Tools.Log.Print(2, "Reset decoder OK");
				return true;
			}
		}
		catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		
		Tools.Log.Print(4, "Reset decoder FAIL");
		return false;
	}
	
	@Override
	public boolean BindCallback(IVideoDataCallback iCallback)
	{
		try
		{
			callback = iCallback;
			return true;
		}
		catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		
		return false;
	}
	
	@Override
	public void Close()
	{
		try
		{
			Stop();
		}
		catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	
	public Bitmap GetBitmap(byte[] data, int width, int height, Bitmap bmp)
	{
		try
		{
			if(data != null && data.length > 0)
			{
				// A new bitmap is made only when none exists or the size changed; otherwise the
				// same one is overwritten.
				if(bmp == null || bmp.getWidth() != width || bmp.getHeight() != height)
				{
					bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				} 
				 
				// Written under the lock GetSnapshot copies under, so no copy takes half a frame.
				synchronized (bmp)
				{
					// Copies rowBytes times height bytes, e.g. 640*4*480 = 1,228,800 for a 640x480
					// frame; shorter data throws, is logged, and the bitmap is returned without
					// the new pixels.
					bmp.copyPixelsFromBuffer(ByteBuffer.wrap(data, 0, bmp.getRowBytes() * bmp.getHeight()));
				}
			}
		}
		catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		
		return bmp;
	}
	
	@Override
	public Bitmap GetSnapshot()
	{
		try
		{
			if(snapshot != null)
			{
				synchronized (snapshot) 
				{
					// Returns a mutable copy, so callers keep a frame that later decodes do not
					// overwrite; null until the first frame is converted.
					return snapshot.copy(snapshot.getConfig(), true);
				}
			}
		}
		catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		
		return null;
	}
	
	/**
	 * The bytes in buffer are not read here; the demuxer decodes, and this only converts the
	 * result once IsDecodeSuccess() reports it. While waiting for a key frame, only calls with
	 * isKeyFrame true pass.
	 */
	@Override
	public boolean PutFrameData(int dataType, byte[] buffer
								, int length, long timestamp
								, boolean isKeyFrame) 
	{
		try
		{
			if(decoderId >= 0 && demuxer != null && buffer != null && length > 0)
			{
				if(waitingForKeyFrame && !isKeyFrame)
				{
					return false;
				}
				
				if(decodeBuffer != null)
				{
					synchronized (demuxer)
					{
						try
						{
							if(demuxer.IsDecodeSuccess())
							{
								synchronized (decodeBuffer)
								{
									try
									{
										if(callback != null)
										{
											if(demuxer._VideoWidth != videoWidth || demuxer._VideoHeight != videoHeight)
											{ 
												videoWidth = demuxer._VideoWidth;
												videoHeight = demuxer._VideoHeight;
												Tools.Log.Print(3, "Resolution changing : " + videoWidth + "x" + videoHeight);
											}
											
											// The same bitmap object goes to the callback on every
											// frame and is overwritten by the next one.
											snapshot = GetBitmap(decodeBuffer, videoWidth, videoHeight, snapshot);
											
											if(snapshot != null) 
											{
												callback.OnDecodedData(decoderId, 113
																		, snapshot, 0, timestamp);
											}
										}
									}
									catch (Exception e){
										Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
									}
								}
							}
						}
						catch (Exception e){
							Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
						}
					}
				}
			}
			
			// Reached by every call not rejected at the key-frame check, including calls with no
			// demuxer or no data, so any of them ends the wait and returns true.
			waitingForKeyFrame = false;
			return true;
		}
		catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		
		return false;
	}
	
	@Override
	public boolean SetRender(Object obj) {return false;}
	
	@Override
	public void Stop() 
	{
		try
		{
			if(demuxer != null)
			{
				demuxer.SetDecodeBuffer(null);
				demuxer = null;
			}
		}
		catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	
	public boolean WaitForKeyFrame(boolean bSet)
	{
		try
		{
			waitingForKeyFrame = bSet;
		}
		catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return false;
	}
}
