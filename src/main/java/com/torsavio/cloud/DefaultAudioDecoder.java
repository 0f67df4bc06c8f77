package com.torsavio.cloud;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Arrays;

import com.torsavio.cloud.AbstractObject.IAudioDataCallback;
import com.torsavio.cloud.AbstractObject.IAudioDecoder;

/*
 * Default audio decoder implementation
 * */

public class DefaultAudioDecoder extends IAudioDecoder
{
	private IAudioDataCallback callback = null;
	
	private int sampleRate = 0;
	private int channelCount = 0;
	private int bitsPerSample = 0;
	private int bufferSize = 0;
	/**
	 * Both fields are static: one track and one mute flag serve every instance, and a new decoder
	 * closes the track of the previous one.
	 */
	private static boolean mute = false;
	private static AudioTrack audioTrack = null;

	public DefaultAudioDecoder(int channel
								, int sampleRate, int channelCount
								, int bitsPerSample, int bufferSize)
	{
		try
		{
			this.sampleRate = sampleRate;
			this.channelCount = channelCount;
			this.bitsPerSample = bitsPerSample;
			this.bufferSize = bufferSize;
			
			configureTrack();
		} 
		catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	
	private void configureTrack()
	{
		try
		{
			Tools.Log.Print(2, "DefaultAudioDecoder Init : " + sampleRate + "/" + channelCount + "/" + bitsPerSample);
			int channelConfig = -1;
			switch (channelCount) 
			{
				case 1: channelConfig = AudioFormat.CHANNEL_OUT_MONO; break;
				case 2: channelConfig = AudioFormat.CHANNEL_OUT_STEREO; break;
			}
			
			int dataFormat = -1;
			switch (bitsPerSample) 
			{
				case 8: dataFormat = AudioFormat.ENCODING_PCM_8BIT; break;
				case 16: dataFormat = AudioFormat.ENCODING_PCM_16BIT; break;
			}
			
			// Close() sets the track to null once release succeeds.
			while(audioTrack != null)
			{
				Close();
				Thread.sleep(1);
			}
			
			int minsize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, dataFormat);
			// Multiplies by the Android constant values, not by counts: minsize 4096, stereo (12)
			// and PCM 16-bit (2) give 4096*2*12*2/8 = 24576. A size of zero or less leaves no
			// track created.
			int size = minsize * 2 * channelConfig * dataFormat / 8;
			
			if(size > 0)
			{
				Tools.Log.Print(2, "DefaultAudioDecoder creating ...");
				
				Tools.Log.Print(2, "DefaultAudioDecoder buffer size : " + size + "/" + bufferSize);
				
				// bufferSize also sets the chunk size used by PutFrameData.
				if(bufferSize < size) bufferSize = size;
				
				audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC
						, sampleRate
						, channelConfig
						, dataFormat
						, bufferSize
						, AudioTrack.MODE_STREAM);
				
				if(audioTrack != null)
				{
					audioTrack.stop();
					audioTrack.play();
					
					Tools.Log.Print(2, "DefaultAudioDecoder _AudioTrack play");
				}
			}
		} 
		catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	
	@Override
	public boolean BindCallback(IAudioDataCallback iCallback) 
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
			if(audioTrack != null)
			{
				// Takes the lock PutFrameData writes under, so no write runs on a released track.
				synchronized (audioTrack)
				{
					try
					{
						// write a short run of silence before stopping the track: 0 for 16-bit
						// samples, 128 (-128 as a byte) for unsigned 8-bit ones, whole frames
						byte[] remainingSilence = new byte[16];
						if(audioTrack.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT) Arrays.fill(remainingSilence, (byte)-128);
						audioTrack.write(remainingSilence, 0, remainingSilence.length);

						audioTrack.flush();
						audioTrack.pause();
						audioTrack.stop();
					}
					finally
					{
						audioTrack.release();
						// Null lets the wait loop in configureTrack end, also when a track that
						// failed to initialize throws on pause or stop.
						audioTrack = null;
					}
				}
			}
		} 
		catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}

	@Override
	public boolean IsMute() 
	{
		return mute;
	}
	
	/**
	 * Handles only the listed data types. length works only as a non-zero flag; the whole buffer
	 * is written. Returns true whenever a track exists, even when muted or not playing and nothing
	 * is written.
	 */
	@Override
	public boolean PutFrameData(int dataType, byte[] buffer
							, int length, long timestamp
							, boolean isKeyFrame) 
	{
		switch (dataType)
		{
			// frame types handled by this decoder
			case 128:
			case 129:
			case 132:
			case 133:
			case 134:
			case 135:
			{
				try
				{
					if(audioTrack != null)
					{
						synchronized  (audioTrack)
						{
							try
							{
								if(audioTrack != null && length > 0 
									&& audioTrack.getPlayState() == android.media.AudioTrack.PLAYSTATE_PLAYING
									&& !mute)
								{
									// Writes in bufferSize chunks with 1 ms between them: a
									// 10000-byte buffer with bufferSize 4096 goes out as 4096,
									// 4096 and 1808.
									for (int pos=0; pos<buffer.length; pos += bufferSize)
									{
										audioTrack.flush();
										
										if(pos > 0)
										{
											// breathing time: 1ms
											Thread.sleep(1);
										}

										int writeSize = ((bufferSize + pos) > buffer.length) 
													? (buffer.length - pos) : bufferSize;
										
										audioTrack.write(buffer, pos, writeSize);
									}
								}
							} 
							catch (Exception e){
								Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
							}
						}
						
						return true;
					}
					
					return false;
				}
				catch (Exception e){
					Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}
				break;
			}
		}
		
		return false;
	}

	/**
	 * mute is static, so this affects every instance. With no track the flag is still set, but the
	 * call fails and returns false.
	 */
	@Override
	public boolean SetMute(boolean bMute) 
	{
		try
		{
			Tools.Log.Print(0, "DefaultAudioDecoder AudioTrack SetMute, /" + bMute);
			
			mute = bMute;
			
			audioTrack.pause();
			audioTrack.flush();
			
			if(mute)
			{
				audioTrack.stop();
			}
			else
			{
				audioTrack.play();
			}
			
			return true;
		}
		catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		
		return false;
	}
}
