package com.torsavio.cloud;

import com.torsavio.cloud.AbstractObject.IAudioDataCallback;
import com.torsavio.cloud.AbstractObject.IDemuxer;
import com.torsavio.cloud.AbstractObject.IVideoDataCallback;

/*
 * Pass-through demuxer for audio that arrives as whole frames: each pushed frame goes straight
 * to the audio callback. The format is told by the tunnel, so it detects nothing.
 * */

public class NullDemuxer extends IDemuxer
{
	private final int channel;
	private IAudioDataCallback audioCallback = null;

	public NullDemuxer(int channel)
	{
		this.channel = channel;
	}

	@Override
	public boolean BindVideoCallback(IVideoDataCallback callback)
	{
		return false;
	}

	@Override
	public boolean BindAudioCallback(IAudioDataCallback callback)
	{
		audioCallback = callback;
		return true;
	}

	@Override
	public void ForceVideoFormat(String codec, int width, int height) {}

	@Override
	public boolean PushRawData(int streamId, byte[] buffer, int length, long timestamp)
	{
		try
		{
			IAudioDataCallback callback = audioCallback;
			if(callback == null) return false;
			callback.OnDemuxData(channel, streamId, buffer, length, timestamp, true);
			return true;
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return false;
	}

	@Override
	public void Release()
	{
		audioCallback = null;
	}

	@Override
	public void Reset() {}
}
