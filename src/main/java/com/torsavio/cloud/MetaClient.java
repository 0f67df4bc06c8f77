/*
 * Connects an Android app to a remote media source through one of several tunnel kinds, and feeds
 * what arrives through per-channel demuxers and decoders to listeners the app registers. The
 * static factories build a Client around a non-static inner class, pick the tunnel, set the client
 * type, and set up channel 0. Data returns through two internal callback objects bound to the
 * tunnel, the demuxers and the decoders. Raw bytes go to dispatchRawData, parsed frames to
 * dispatchDemuxData, and decoded output to dispatchDecodedData, each of which also forwards to the
 * registered listener lists. Format probes rebuild a channel's decoder, so a decoder can exist
 * only after its demuxer has reported a format.
 */
package com.torsavio.cloud;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Surface;

import java.util.ArrayList;

import org.json.JSONObject;

import com.torsavio.cloud.AbstractObject.IAudioDataCallback;
import com.torsavio.cloud.AbstractObject.IAudioDataCallbackWithObserver;
import com.torsavio.cloud.AbstractObject.IAudioDecoder;
import com.torsavio.cloud.AbstractObject.IDemuxer;
import com.torsavio.cloud.AbstractObject.IJSONObjectCallback;
import com.torsavio.cloud.AbstractObject.ITunnel;
import com.torsavio.cloud.AbstractObject.IVideoDataCallback;
import com.torsavio.cloud.AbstractObject.IVideoDataCallbackWithObserver;
import com.torsavio.cloud.AbstractObject.IVideoDecoder;
import com.torsavio.cloud.P2PCommand.STimeDay;

/**
 * Holds the factories and the client-type constants; every Client needs an instance of this class
 * as its enclosing object.
 */
public class MetaClient
{
	/**
	 * One connection: a tunnel, up to 8 channel slots, and four listener lists. Callbacks must be
	 * rebound whenever a channel's demuxer or decoder objects change, which InitStream, Start,
	 * StartStream and the local-file StartPlayback do through bindCallbacks.
	 */
	public class Client
	{
		/**
		 * Per-channel processing objects. Any of them may be null: the decoders stay null until a
		 * probe builds them, and some client types get no audio demuxer.
		 */
		private class Channel
		{
			public IDemuxer _VideoDemuxer;
			public IDemuxer _AudioDemuxer;
			public IVideoDecoder _VideoDecoder;//解码器
			public IAudioDecoder _AudioDecoder;
			/**
			 * Surface that prepareVideoDecoder needs, together with a non-null parent activity,
			 * before it picks the hardware decoder for codec IDs 2 to 4.
			 */
			public Surface _RenderView;
			/**
			 * Starts true, so audio stays muted until SetAudioEnable(ch, true) clears it;
			 * prepareAudioDecoder and StartStream copy this flag into each new or started decoder.
			 */
			public boolean _IsMute;
			//
			public Channel()
			{
				_VideoDemuxer = null;
				_AudioDemuxer = null;
				_VideoDecoder = null;
				_AudioDecoder = null;
				_RenderView = null;
				_IsMute = true;
			}
		}

		/**
		 * Internal audio listener that routes each event back into the owning Client; it is what
		 * bindCallbacks hands to the tunnel, audio demuxers and audio decoders.
		 */
		private class DefaultAudioCallback extends IAudioDataCallback
		{
			private Client client = null;
			//
			public DefaultAudioCallback(Client parent)
			{
				client = parent;
			}

			@Override
			public boolean OnDemuxData(int channel, int dataFormat, Object data, int szData, long utc, boolean isSyncFrame)
			{
				try
				{
					// The payload is cast to byte[]; a payload of another type throws, which is
					// swallowed, and the method then reports true.
					return client.dispatchDemuxData(channel, dataFormat, (byte[])data, szData, utc, isSyncFrame);
				}
				catch(Exception e)
				{}
				return true;
			}
			/**
			 * Errors are acknowledged with true and otherwise dropped; nothing reaches the
			 * registered listeners.
			 */
			@Override
			public boolean OnError(int channel, int opcode, String errorMsg) {
				return true;
			}
			@Override
			public void OnProbeAudio(int channel, String format, int sampleRate, int channels, int sampleSize, int szData) {
				try
				{
					// A probe rebuilds the channel's audio decoder; any failure is swallowed so
					// the caller's thread keeps running.
					client.prepareAudioDecoder(channel, format, sampleRate, channels, sampleSize, szData);
				}
				catch(Exception e){}
			}
			@Override
			public boolean OnRawData(int channel, int dataFormat, Object data, int szData, long utc) {
				try
				{
					return client.dispatchRawData(channel, dataFormat, (byte[])data, szData, utc);
				}
				catch(Exception e){}
				return true;
			}
		}


		/**
		 * Internal video counterpart of DefaultAudioCallback, bound by bindCallbacks to the
		 * tunnel, video demuxers and video decoders.
		 */
		private class DefaultVideoCallback extends IVideoDataCallback
		{
			private Client client = null;

			public DefaultVideoCallback(Client parent)
			{
				client = parent;
			}
			@Override
			public boolean OnDecodedData(int channel, int dataType, Object data, int szData, long utc)
			{
				try
				{
					// Decoded data is passed on uncast as Object, unlike the demux and raw paths
					// which require byte[].
					return client.dispatchDecodedData(channel, dataType, data, szData, utc);
				}
				catch(Exception e){}
				return true;
			}
			@Override
			public boolean OnDemuxData(int channel, int dataType, Object data, int szData, long utc, boolean isSyncFrame)
			{
				try
				{
					return client.dispatchDemuxData(channel, dataType, (byte[])data, szData, utc, isSyncFrame);
				}
				catch(Exception e){}
				return true;
			}
			@Override
			public boolean OnError(int channel, int opcode, String errorMsg) {
				return true;
			}
			@Override
			public void OnProbeVideo(int channel, String format, int width, int height) {
				try
				{
					// A video probe replaces the channel's decoder with one chosen by
					// prepareVideoDecoder from the reported format and size.
					client.prepareVideoDecoder(channel, format, width, height);
				}
				catch(Exception e){}

			}
			@Override
			public boolean OnRawData(int channel, int dataFormat, Object data, int szData, long utc) {
				try
				{
					return client.dispatchRawData(channel, dataFormat, (byte[])data, szData, utc);
				}
				catch(Exception e){}
				return true;
			}
		}


		/**
		 * Built once in the constructor and reused for every bind; unbindCallbacks replaces them
		 * with null on each component but leaves these fields set.
		 */
		private IVideoDataCallback videoCallback = null;
		private IAudioDataCallback audioCallback = null;
		//
		private ITunnel tunnel;//串流
		/**
		 * Fixed at 8 slots by the constructor; a slot stays null until InitStream fills it, and
		 * most methods treat a null slot as "no such channel".
		 */
		private Channel[] channels;
		/**
		 * Lists use the _ID field for identity: Add removes any entry with the same _ID before
		 * appending, so re-adding a listener moves it to the end instead of duplicating it.
		 */
		private ArrayList<IVideoDataCallback> videoCallbacks;
		private ArrayList<IAudioDataCallback> audioCallbacks;
		/**
		 * Observer variants receive streamObserver as an extra first argument on every call.
		 */
		private ArrayList<IVideoDataCallbackWithObserver> videoObserverCallbacks;
		private ArrayList<IAudioDataCallbackWithObserver> audioObserverCallbacks;
		//
		private String clientId = "";
		private Activity parent = null;
		private int clientType;
		/**
		 * Touched only in dispatchRawData, where each push either zeroes it or increments it, and
		 * a positive value is then set back to 0, so it holds 0 between calls.
		 */
		private int decodeFailCount;
		//
		private Object streamObserver = null;


		/**
		 * Walks all 8 slots and hands the internal callbacks to every non-null demuxer and
		 * decoder, then to the tunnel. Re-binding an already bound component simply rebinds it to
		 * the same object, so calling this repeatedly is how new channels get connected.
		 */
		private void bindCallbacks()
		{

			try
			{
				Tools.Log.Print(2, clientId+" BindCallback : "+channels.length);


				for(int indexChannel=0;indexChannel<channels.length;indexChannel++)
				{

					
					if(null!=channels[indexChannel])
					{
						if(null!=channels[indexChannel]._VideoDecoder)
						{
							channels[indexChannel]._VideoDecoder.BindCallback(videoCallback);//定义解码后的回调对象。
						}
						if(null!=channels[indexChannel]._VideoDemuxer)
						{
							channels[indexChannel]._VideoDemuxer.BindVideoCallback(videoCallback);//定义解复用的回调对象。
						}						
						if(null!=channels[indexChannel]._AudioDecoder)
						{
							channels[indexChannel]._AudioDecoder.BindCallback(audioCallback);
						}
						
						if(null!=channels[indexChannel]._AudioDemuxer)
						{
							channels[indexChannel]._AudioDemuxer.BindAudioCallback(audioCallback);
						}
					}

				}
				//
				if(null!=tunnel)
				{
					// The tunnel is bound last, after every channel is wired.
					tunnel.BindVideoCallback(videoCallback);//定义视频回调对象。
				}
				if(null!=tunnel)
				{
					tunnel.BindAudioCallback(audioCallback);
				}
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}



		/**
		 * Fans decoded output out to listeners only; nothing is fed further down, and the result
		 * is always false.
		 */
		private boolean dispatchDecodedData(int channel, int dataType, Object data, int szData, long utc)
		{


			try
			{
				// Video listeners fire only when bits 0x10, 0x20 and 0x40 are all set: 0x70 or
				// 0x75 qualify, 0x30 does not.
				if(112==(dataType&0x70))
				{

					for(int i = 0; i< videoCallbacks.size(); i++)
					{

						videoCallbacks.get(i).OnDecodedData(channel, dataType, data, szData, utc);
					}

					for(int i=0;i<videoObserverCallbacks.size();i++)
					{
						videoObserverCallbacks.get(i).OnDecodedData(streamObserver, channel, dataType, data, szData, utc);
					}
				}
				// Audio listeners fire when bit 0x80 is set. This is not an else, so a type such
				// as 0xF0 satisfies both tests and reaches both sets of listeners.
				if(128==(dataType&0x80))
				{
					for(int i=0;i<audioCallbacks.size();i++)
					{
						audioCallbacks.get(i).OnDecodedData(channel, dataType, data, szData, utc);
					}

					for(int i=0;i<audioObserverCallbacks.size();i++)
					{
						audioObserverCallbacks.get(i).OnDecodedData(streamObserver, channel, dataType, data, szData, utc);
					}
				}
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}

			// Always false, including after listeners were called.
			return false;
		}

		/**
		 * Entry point for undecoded stream bytes from the tunnel or from PutStreamRawData.
		 * Listeners see each buffer before the demuxer parses it. Returns true once routed, even
		 * when the channel has no demuxer for that kind; false for a negative channel, an empty
		 * slot, or any exception, including a channel of 8 or more.
		 */
		private boolean dispatchRawData(int channel, int dataType, byte[] pureData, int szData, long utc)
		{





			try
			{
				// A negative channel is rejected here; channels of 8 or more reach the array
				// access below and throw, which the catch turns into false.
				if(0>channel)
				{
					return false;
				}
				if(null==channels[channel])
				{
					return false;
				}

				//
				if(dataType<0)
				{
					// A negative int always has bit 0x80 set, so -1 would otherwise be taken as
					// audio; clamping to 0 sends it down the video branch.
					dataType = 0;
				}
				// Bit 0x80 selects audio; every other type, including 0, is treated as video.
				if(128==(dataType&0x80))
				{	
					for(int i= 0; i< audioCallbacks.size(); i++)
					{
						audioCallbacks.get(i).OnRawData(channel, dataType, pureData, szData, utc);
					}

					for(int i=0;i<audioObserverCallbacks.size();i++)
					{
						audioObserverCallbacks.get(i).OnRawData(streamObserver, channel, dataType, pureData, szData, utc);
					}


					// Audio bytes go to the audio demuxer only if the client type gave the channel
					// one; USB, dongle and Wi-Fi AP channels have none, so their audio stops at
					// the listeners.
					if(null!=channels[channel]._AudioDemuxer)
					{
						channels[channel]._AudioDemuxer.PushRawData(dataType, pureData, szData, utc);
					}
				}
				else  //默认推流的格式
				{

					for(int i= 0; i< videoCallbacks.size(); i++)
					{
						videoCallbacks.get(i).OnRawData(channel, dataType, pureData, szData, utc);//视频流数据
					}

					for(int i=0;i<videoObserverCallbacks.size();i++)//视频流数据
					{
						videoObserverCallbacks.get(i).OnRawData(streamObserver, channel, dataType, pureData, szData, utc);
					}
					
					// The demuxer's boolean result only drives decodeFailCount; the method returns
					// true whatever the demuxer reports.
					if(null!=channels[channel]._VideoDemuxer)
					{
						if(channels[channel]._VideoDemuxer.PushRawData(dataType, pureData, szData, utc))
						{
							decodeFailCount = 0;
						}
						else
						{
							decodeFailCount++;
						}	
						
						// Any positive count is reset at once, so a failed push never leaves a
						// non-zero value behind.
						if(decodeFailCount>0)
						{
							decodeFailCount = 0;
						}
					}
				}
				return true;
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}


			return false;
		}

		/**
		 * Receives parsed frames from a demuxer or from ForceDecode and hands them to the matching
		 * decoder, returning the decoder's result. Without a decoder, audio frames are dropped and
		 * video frames go to the demux listeners instead; both then yield false.
		 */
		private boolean dispatchDemuxData(int channel, int dataType, byte[] pureData, int szData, long utc, boolean isSyncFrame)
		{



			try
			{
				if(null==channels[channel])
				{
					return false;
				}
				
				// Same audio test as in dispatchRawData, but without the negative clamp, so a
				// negative type is routed to audio here.
				if(128==(dataType&0x80))
				{
					if(null!=channels[channel]._AudioDecoder)
					{
						return channels[channel]._AudioDecoder.PutFrameData(dataType, pureData, szData, utc, isSyncFrame);
					}
				}
				else
				{
					// When a video decoder exists its result is returned immediately, so demux
					// listeners only ever see frames that have no decoder to go to.
					if(null!=channels[channel]._VideoDecoder)
					{
						return channels[channel]._VideoDecoder.PutFrameData(dataType, pureData, szData, utc, isSyncFrame);
					}
					for(int i= 0; i< videoCallbacks.size(); i++)
					{
						videoCallbacks.get(i).OnDemuxData(channel, dataType, pureData, szData, utc, isSyncFrame);
					}

					for(int i=0;i<videoObserverCallbacks.size();i++)
					{
						videoObserverCallbacks.get(i).OnDemuxData(streamObserver, channel, dataType, pureData, szData, utc, isSyncFrame);
					}
				}
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
					
			// Reached on the listener path, on an audio frame with no decoder, and after any
			// exception.
			return false;
		}

		

		/**
		 * Rebuilds a channel's video decoder from a probe. The old decoder is closed first, a
		 * demuxer that cannot detect formats is told the probed one, and the codec ID picks the
		 * decoder class. Afterwards the new decoder gets the internal callback and every video
		 * listener is told about the probe; true means a decoder was built.
		 */
		private boolean prepareVideoDecoder(int channel, String videoFormat, int width, int height)
		{
			try
			{
				if(channels[channel]==null)
				{
					return false;//通道不存在
				}

				// Closing the previous decoder first means a format change never leaves two
				// decoders bound to the same channel.
				ReleaseVideoDecoder(channel);
				if(null!=channels[channel]._VideoDemuxer)
				{
					// Only demuxers that cannot detect the format themselves are forced; ones with
					// detection keep their own result.
					if(false==channels[channel]._VideoDemuxer._IsSupportFormatDetect)
					{
						channels[channel]._VideoDemuxer.ForceVideoFormat(videoFormat, width, height);
					}
				}
				// Codec IDs 2, 3 and 4 share one branch; IDs other than 1 to 4 fall to the FFmpeg
				// decoder with a warning at log level 3.
				int codecId = AVCodec.GetCodecID(videoFormat);
				switch(codecId)//不同解码器指向解码对象
				{

					case 1:
						channels[channel]._VideoDecoder = new JPEGDecoder(channel);
						break;
					case 2:
					case 3:
					case 4:
						// Both a render surface and an activity are needed for the hardware
						// decoder; if either is missing, as after InitStream(ch, null), the same
						// IDs get the FFmpeg decoder.
						if(null!=channels[channel]._RenderView&&null!=parent)
						{
							channels[channel]._VideoDecoder = new HWVideoDecoder(parent, channels[channel]._RenderView, channel, codecId, width, height);
						}
						else
						{
							// The FFmpeg decoder takes the channel's demuxer cast to
							// FFMpegDemuxer; every video demuxer InitStream creates is of that
							// class, and a null demuxer casts to null without error.
							channels[channel]._VideoDecoder = new FFMpegDecoder(channel, (FFMpegDemuxer)channels[channel]._VideoDemuxer, width, height);
						}
						break;	
					default:
						Tools.Log.Print(3, "Unknown video codec : "+videoFormat+", try to decode");			
						channels[channel]._VideoDecoder = new FFMpegDecoder(channel, (FFMpegDemuxer)channels[channel]._VideoDemuxer, width, height);			
						break;
				}
				// Listeners are notified only after the new decoder is bound, so a listener
				// reacting to the probe finds it already in place.
				if(null!=channels[channel]._VideoDecoder)
				{

					Tools.Log.Print(2, "PrepareVideoDecoder : "+videoFormat+" "+width+"x"+height);


					channels[channel]._VideoDecoder.BindCallback(videoCallback);

					//
					for(int i= 0; i< videoCallbacks.size(); i++)
					{
						videoCallbacks.get(i).OnProbeVideo(channel, videoFormat, width, height);
					}
					for(int i=0;i<videoObserverCallbacks.size();i++)
					{
						videoObserverCallbacks.get(i).OnProbeVideo(streamObserver, channel, videoFormat, width, height);
					}
					//
					return true;
				}
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;

		}
		
		/**
		 * The parameter named channels is the audio channel count, which shadows the slot array;
		 * that is why the array is reached through this.channels here. Only the listed codec IDs
		 * get a decoder; any other ID leaves the slot without one, since the release below cleared
		 * it, and the method returns false without notifying listeners.
		 */
		private boolean prepareAudioDecoder(int channel, String audioFormat, int sampleRate, int channels, int sampleSize, int szData)
		{
			try
			{
				if(null==this.channels[channel])
				{
					return false;//通道不存在
				}
				// Releasing first means an unsupported format leaves the channel with no audio
				// decoder instead of a stale one.
				ReleaseAudioDecoder(channel);
				//
				
				if(null!=this.channels[channel]._AudioDemuxer)
				{
					// As for video, only demuxers without format detection are told the probed
					// format.
					if(false==this.channels[channel]._AudioDemuxer._IsSupportFormatDetect)//不支持格式识别
					{
						this.channels[channel]._AudioDemuxer.ForceAudioFormat(audioFormat, sampleRate, channels, sampleSize, szData);
					}
				}
				//
				switch(AVCodec.GetCodecID(audioFormat))
				{
					// IDs 128, 129 and 132 to 135 build the default decoder; 130, 131 and any
					// other value fall through with no decoder.
					case 128:
					case 129:
					case 132:
					case 133:
					case 134:
					case 135:
						this.channels[channel]._AudioDecoder = new DefaultAudioDecoder(channel, sampleRate, channels, sampleSize, szData);
						break;
				}


				if(null!=this.channels[channel]._AudioDecoder)
				{
					// The stored mute flag is applied before binding, so a channel muted earlier
					// stays silent from its first decoded sample.
					Tools.Log.Print(2, "PrepareAudioDecoder : "+audioFormat+" / mute --> "+this.channels[channel]._IsMute);
					//
					this.channels[channel]._AudioDecoder.SetMute(this.channels[channel]._IsMute);
					this.channels[channel]._AudioDecoder.BindCallback(audioCallback);
					for(int i=0;i<audioCallbacks.size();i++)
					{
						audioCallbacks.get(i).OnProbeAudio(channel, audioFormat, sampleRate, channels, sampleSize, szData);
					}
					for(int i=0;i<audioObserverCallbacks.size();i++)
					{
						audioObserverCallbacks.get(i).OnProbeAudio(streamObserver, channel, audioFormat, sampleRate, channels, sampleSize, szData);
					}
					return true;
				}
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		
		
		/**
		 * Shared shape of every init method: store the activity, build the tunnel, set clientType,
		 * then InitStream(0, ...). The type must be set before InitStream because InitStream
		 * switches on it to choose the demuxers.
		 */
		private boolean initStreamServer(Activity objParent, int localPort, int avSync, int cacheLimit, Surface renderView)
		{

			try
			{
				parent = objParent;

				// This overload passes an int AV-sync value; initStreamServerWithFlag builds the
				// same tunnel type from a UDP flag instead.
				tunnel = new StreamServerTunnel(localPort, avSync, cacheLimit);

				clientType = ClientType.ct_StreamServerClient;
				// Channel 0 is always created at init; further channels are added by InitStream,
				// StartStream or the P2P playback calls.
				InitStream(0, renderView);
				return true;
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		
		
		/**
		 * Same as initStreamServer but selects the tunnel constructor that takes an enableUDP flag
		 * in place of avSync.
		 */
		private boolean initStreamServerWithFlag(Activity objParent, int localPort, boolean enableUDP,  int cacheLimit, Surface renderView)
		{
			try
			{
				parent = objParent;

				tunnel = new StreamServerTunnel(localPort, enableUDP, cacheLimit);
				clientType = ClientType.ct_StreamServerClient;
				InitStream(0, renderView);
				return true;
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		/**
		 * Channel 0 gets no render surface, so its video decoders for IDs 2 to 4 will be FFmpeg
		 * ones until SetRenderView supplies one.
		 */
		private boolean initBluetoothTunnel(Activity objParent, final String bluetoothMAC)
		{
			try
			{
				parent = objParent;
				//
				tunnel = new BluetoothTunnel(objParent, bluetoothMAC);
				clientType = ClientType.ct_BluetoothTunnel;
				InitStream(0, null);
				return true;
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		
		/**
		 * Uses the default branch of InitStream, giving channel 0 a NullDemuxer for audio and an
		 * FFmpeg demuxer for video.
		 */
		private boolean initStreamZeroBufTunnel(Activity objParent, final String remoteIP, int remotePort, Surface renderView)
		{
			try
			{
				parent = objParent;

				tunnel = new StreamZeroBufClientTunnel(objParent, remoteIP, remotePort);
				clientType = ClientType.ct_StreamZeroBufClient;
				InitStream(0, renderView);
				return true;
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		
		/**
		 * Only this init stores the cloud ID as clientId, which prefixes later log lines; the
		 * other types log with an empty ID.
		 */
		private boolean initP2PTunnel(Activity objParent, final String cloudId, int connLimit, final String user, final String password, int avSync, Surface renderView)
		{
			try
			{
				parent = objParent;
				clientId = cloudId;

				//
				if(0>=connLimit)
				{
					// A non-positive limit becomes 4: 0 or -3 gives 4, while 6 stays 6.
					connLimit = 4;
				}
				// The P2P type must be set before InitStream because that branch casts the tunnel
				// to P2PTunnel to open the channel.
				tunnel = new P2PTunnel(clientId, connLimit, user, password,avSync);
				clientType =  ClientType.ct_P2PClient;

				InitStream(0, renderView);


				return true;
			}
			catch(Exception e)
			{

				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		
		/**
		 * Wi-Fi AP channels get only a video demuxer, so audio raw data reaches listeners but is
		 * never decoded.
		 */
		private boolean initWifiAPTunnel(Activity objParent, final String apName, Surface renderView)
		{
			try
			{
				parent = objParent;
				//
				tunnel = new WifiAPTunnel(apName);
				clientType =  ClientType.ct_WifiAPClient;
				InitStream(0, renderView);
				return true;
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		/**
		 * Detaches the internal callbacks from every channel's demuxers and decoders; the tunnel
		 * keeps its bindings. Close calls it first so components stop calling back into a client
		 * that is being torn down.
		 */
		private void unbindCallbacks()
		{
			try
			{

				for(int i=0;i<channels.length;i++)
				{
					if(null!=channels[i])
					{
						if(null!=channels[i]._VideoDecoder)
						{
							channels[i]._VideoDecoder.BindCallback(null);
						}

						if(null!=channels[i]._VideoDemuxer)
						{
							channels[i]._VideoDemuxer.BindVideoCallback(null);
						}

						if(null!=channels[i]._AudioDecoder)
						{
							channels[i]._AudioDecoder.BindCallback(null);
						}
						if(null!=channels[i]._AudioDemuxer)
						{
							channels[i]._AudioDemuxer.BindAudioCallback(null);
						}
					}	
				}
				
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
		
		/////////////////////////////////////////
		public Client()
		{
			// Fields are reset explicitly before the callbacks are built; the callbacks come last
			// because they hold a reference to this instance.
			videoCallback = null;
			audioCallback = null;
			tunnel = null;
			// The slot count is fixed here at 8; every range check elsewhere uses channels.length.
			channels = new Channel[8];
			for(int i=0;i<channels.length;i++)
			{
				channels[i] = null;
			}
			videoCallbacks = new ArrayList<IVideoDataCallback>();
			audioCallbacks = new ArrayList<IAudioDataCallback>();
			videoObserverCallbacks = new ArrayList<IVideoDataCallbackWithObserver>();
			audioObserverCallbacks = new ArrayList<IAudioDataCallbackWithObserver>();
			clientId = "";
			parent = null;
			clientType = ClientType.ct_UnknownClient;
			decodeFailCount = 0;
			//
			streamObserver = null;
			try
			{
				videoCallback = new DefaultVideoCallback(this);
				audioCallback = new DefaultAudioCallback(this);
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}

		/**
		 * Returns false for a null listener or an exception; otherwise the listener ends up
		 * exactly once in the list, at the end.
		 */
		public boolean AddAudioCallback(IAudioDataCallback audioCallback)
		{
			if(null!=audioCallback)
			{
				try
				{
					//
					RemoveAudioCallback(audioCallback);
					//
					audioCallbacks.add(audioCallback);
					Tools.Log.Print(2, "AddAudioCallback SUCCESS");
					return true;//加入回调列表
				}
				catch(Exception e)
				{
					Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}
			}
			return false;
		}

		/**
		 * Same replace-then-append rule as the plain overload, applied to the observer list.
		 */
		public boolean AddAudioCallback(IAudioDataCallbackWithObserver callback)
		{
			if(null!=callback)
			{
				try
				{
					//
					RemoveAudioCallback(callback);
					//
					audioObserverCallbacks.add(callback);
					Tools.Log.Print(2, "AddAudioCallback SUCCESS");
					return true;
				}
				catch(Exception e)
				{
					Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}
			}
			return false;
		}

		/**
		 * The command listener goes straight to the tunnel and is not kept in a list; without a
		 * tunnel the call throws inside the try and returns false.
		 */
		public boolean AddCommandCallback(IJSONObjectCallback commandCallback)
		{
			if(null!=commandCallback)
			{
				try
				{
					tunnel.BindCommandCallback(commandCallback);
					Tools.Log.Print(2, "AddVideoCallback SUCCESS");

					return true;
				}
				catch(Exception e)
				{
					Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}
			}
			return false;
		}


		/**
		 * Removing any entry with the same _ID first makes repeated adds idempotent.
		 */
		public boolean AddVideoCallback(IVideoDataCallback videoCallback)
		{
			if(null!=videoCallback)
			{
				try
				{
					//
					RemoveVideoCallback(videoCallback);

					//
					videoCallbacks.add(videoCallback);//加入回调链表
					Tools.Log.Print(2, "AddVideoCallback SUCCESS");

					return true;
				}
				catch(Exception e)
				{
					Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}
			}
			return false;
		}

		public boolean AddVideoCallback(IVideoDataCallbackWithObserver callback)
		{
			if(null!=callback)
			{
				try
				{
					//
					RemoveVideoCallback(callback);
					//
					videoObserverCallbacks.add(callback);
					Tools.Log.Print(2, "AddVideoCallback SUCCESS");
					return true;
				}
				catch(Exception e)
				{
					Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}
			}
			return false;
		}

		
		/**
		 * Order matters: callbacks are unbound, then each channel's decoders and video demuxer are
		 * released, then the tunnel. A failure in one channel is caught inside the loop so later
		 * channels are still released. The slots themselves stay non-null, so IsVideoWorkable and
		 * similar calls keep answering from the emptied slots.
		 */
		public void Close()
		{
			try
			{
				Tools.Log.Print(2, "MetaClient Closed : UnbindCallback");

				unbindCallbacks();
				Tools.Log.Print(2, "MetaClient Closed : Release Channels");
				
				for(int i=0;i<channels.length;i++)
				{
					try
					{
						if(null!=channels[i])
						{
							ReleaseVideoDecoder(i);
							ReleaseAudioDecoder(i);
							
							if(null!=channels[i]._VideoDemuxer)
							{
								channels[i]._VideoDemuxer.Release();
								channels[i]._VideoDemuxer = null;
							}
						}
					}
					catch(Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
					}			
				}
				Tools.Log.Print(2, "MetaClient Closed : Release Tunnel");

				// The tunnel field is cleared, after which IsAlive returns false and the
				// tunnel-dependent calls return early or fail.
				if(null!=tunnel)
				{
					tunnel.Release();
					tunnel = null;
				}
				Tools.Log.Print(2, "MetaClient Closed : "+clientId );

				
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());

			}
		}
		
		/**
		 * Lets the app inject already-demuxed frames straight into the decoder path, with the same
		 * result rules as dispatchDemuxData.
		 */
		public boolean ForceDecode(int channel, int dataType, byte[] pureData, int szData, long utc, boolean isSyncFrame)
		{

			try
			{
				return dispatchDemuxData(channel, dataType, pureData, szData, utc, isSyncFrame);
			}
			catch(Exception e)
			{

					Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());

			}

			return false;
		}
		
		/**
		 * No null checks: an empty slot or missing demuxer throws, and the catch turns that into
		 * false.
		 */
		public boolean ForceVideoFormat(int channel, String videoFormat, int width, int height)
		{
			try
			{
				channels[channel]._VideoDemuxer.ForceVideoFormat(videoFormat, width, height);
				return true;
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		public int GetClientType()
		{
			return clientType;
		}
		
		/**
		 * Returns the decoder's snapshot, or null when the channel is out of 0 to 7, empty, has no
		 * decoder, or the decoder returns null; every null result logs a failure at level 3.
		 */
		public Bitmap GetSnapshot(int channel)
		{
			try
			{
				if(0>channel||channel>=channels.length)
				{
					return null;
				}
				if(null==channels[channel])
				{
					return null;
				}

				//
				if(null!=channels[channel]._VideoDecoder)
				{
					Bitmap snapshot = channels[channel]._VideoDecoder.GetSnapshot();

					if(null!=snapshot)
					{
						Tools.Log.Print(2, "GetSnapshot success ! : "+clientId);

						return snapshot;
					}
				}
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			Tools.Log.Print(3, "GetSnapshot FAIL ! : "+clientId);

			return null;
		}
		
		/**
		 * May return null before init or after Close.
		 */
		public ITunnel GetTunnel()
		{
			return tunnel;
		}//获取串流
		
		/**
		 * Creates a channel slot if it is empty, or resets an existing one. The demuxers depend on
		 * clientType, so this must run after an init method has set the type and tunnel;
		 * afterwards every channel is rebound through bindCallbacks.
		 */
		public void InitStream(int channel, Surface renderView)
		{
			try
			{
				Tools.Log.Print(2, clientId+" Try to InitStream : "+channel );
				// An existing channel is reset rather than rebuilt; its renderView argument is
				// then ignored, and the slot keeps its old surface.
				if(null!=channels[channel])
				{
					ResetStream(channel);
					return;
				}
				
				Channel objChannel = new Channel();
				switch(clientType)//连接类型
				{
					// P2P asks the tunnel to open the channel and pairs an FFmpeg video demuxer
					// with a NullDemuxer for audio.
					case ClientType.ct_P2PClient:
					{
						((P2PTunnel)tunnel).OpenChannel(channel);
						objChannel._VideoDemuxer = new FFMpegDemuxer(channel, 0);

						objChannel._AudioDemuxer = new NullDemuxer(channel);
						Tools.Log.Print(2, clientId + " created as P2PClient");
					}
					break;
					// USB, dongle and Wi-Fi AP channels all get an FFmpeg video demuxer only,
					// built with the one-argument constructor.
					case ClientType.ct_USBClient:
					{
						objChannel._VideoDemuxer = new FFMpegDemuxer(channel);
						objChannel._AudioDemuxer = null;
						Tools.Log.Print(2, clientId + " created as Unknown Client");
					}
					break;
					case ClientType.ct_DongleClient:
					{
						objChannel._AudioDemuxer = null;
						objChannel._VideoDemuxer = new FFMpegDemuxer(channel);
						Tools.Log.Print(2, clientId + " created as DongleClient");
					}
					break;
					case ClientType.ct_WifiAPClient:
					{
						objChannel._AudioDemuxer = null;
						objChannel._VideoDemuxer = new FFMpegDemuxer(channel);
						Tools.Log.Print(2,  clientId + " created as WifiAPClient");
					}
					break;	
					// Every other type, including stream server, zero-buffer and Bluetooth
					// clients, gets the same demuxer pair as P2P but opens no tunnel channel.
					default:
					{
						objChannel._AudioDemuxer = new NullDemuxer(channel);
						objChannel._VideoDemuxer = new FFMpegDemuxer(channel, 0);

						Tools.Log.Print(2, clientId + " created as MetaClient");
					}	
					break;					
				}
				// The slot is filled only after the channel object is complete, so other methods
				// never see a half-built channel.
				objChannel._RenderView = renderView;//渲染平面
				channels[channel] = objChannel;//通道
				//
				bindCallbacks();
				//
				Tools.Log.Print(2, clientId + " InitStream Done : "+channel+"/ audio  mute --->"+objChannel._IsMute);
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
		
		/**
		 * False when there is no tunnel or the tunnel check throws.
		 */
		public boolean IsAlive()
		{
			try
			{
				if(null!=tunnel)
				{
					return tunnel.IsAlive();
				}
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		
		/**
		 * Answers from the decoder's own mute state, so a channel whose audio was enabled but has
		 * no decoder yet still reports false. A negative channel throws inside the try and also
		 * yields false.
		 */
		public boolean IsAudioEnable(int channel)
		{
			try
			{
				// Only the upper bound is checked here.
				if(channel>=channels.length)
				{
					return false;
				}
				if(null==channels[channel])
				{
					return false;
				}
				if(null!=channels[channel]._AudioDecoder)
				{
					return !channels[channel]._AudioDecoder.IsMute();
				}
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		
		/**
		 * True only once a probe has built an audio decoder for the channel; an out-of-range
		 * channel yields false through the catch.
		 */
		public boolean IsAudioWorkable(int channel)
		{
			try
			{
				if(null!=channels[channel])
				{
					if(null!=channels[channel]._AudioDecoder)//有效解码器对象
					{
						return true;
					}
				}
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;//不是有效的解码器对象
		}
		
		/**
		 * True only once a video probe has built a decoder.
		 */
		public boolean IsVideoWorkable(int channel)
		{
			try
			{
				if(null!=channels[channel])
				{
					if(null!=channels[channel]._VideoDecoder)//解码器对象
					{
						return true;
					}
				}
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		
		/**
		 * Only P2P clients support pause; every other type, a missing tunnel, or an empty slot
		 * returns false.
		 */
		public boolean PausePlayback(int channel, STimeDay tDay, int year, int mon)
		{
			try
			{
				if(ClientType.ct_P2PClient!=clientType)
				{
					return false;
				}				

				Tools.Log.Print(2, "MetaClient PausePlayback");
				if(null!=tunnel)
				{
					if(null!=channels[channel])
					{
						return ((P2PTunnel)tunnel).PausePlayback(channel, tDay, year, mon);
					}
				}
			}
			catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}	
			return false;
		}
		
		/**
		 * Lets the app push its own raw stream bytes through the same path as tunnel data.
		 */
		public boolean PutStreamRawData(int channel, int dataType, byte[] pureData, int szData, long utc)
		{
			try
			{
				//
				return dispatchRawData(channel, dataType, pureData, szData, utc);
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}


		

		/**
		 * Closes and clears the audio decoder while holding its lock. The null test is repeated
		 * inside the lock because another thread may have cleared the field between the first test
		 * and acquiring the monitor.
		 */
		public void ReleaseAudioDecoder(int channel)
		{
			try
			{
				if(null==channels[channel])
				{
					return;
				}

				if(null!=channels[channel]._AudioDecoder)
				{
					synchronized(channels[channel]._AudioDecoder)//锁定解码对象
					{
						Tools.Log.Print(2, "MetaClient ReleaseAudioDecoder");
						
						try
						{
							if(null!=channels[channel]._AudioDecoder)
							{
								channels[channel]._AudioDecoder.Close();
							}
							channels[channel]._AudioDecoder = null;
						}
						catch(Exception e)
						{
							Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
						}
					}
				}
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}


		/**
		 * Video twin of ReleaseAudioDecoder, with the same re-check under the lock.
		 */
		public void ReleaseVideoDecoder(int channel)
		{
			try
			{
				if(null==channels[channel])
				{
					return;
				}

				if(null!=channels[channel]._VideoDecoder)
				{
					synchronized(channels[channel]._VideoDecoder)
					{
						Tools.Log.Print(2, "MetaClient ReleaseVideoDecoder");
						
						try
						{
							if(null!=channels[channel]._VideoDecoder)
							{
								channels[channel]._VideoDecoder.Close();
							}
							channels[channel]._VideoDecoder = null;
						}
						catch(Exception e)
						{
							Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
						}
					}
				}
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
		
		/**
		 * Matches on _ID rather than object identity and removes only the first match; false if
		 * nothing matched.
		 */
		public boolean RemoveAudioCallback(IAudioDataCallback audioCallback)
		{
			if(null!=audioCallback)
			{
				try
				{
					for(int i=0;i<audioCallbacks.size();i++)
					{
						if(audioCallbacks.get(i)._ID==audioCallback._ID)
						{
							audioCallbacks.remove(i);
							Tools.Log.Print(2, "RemoveAudioCallback SUCCESS");
							return true;
						}
					}
				}
				catch(Exception e)
				{
					Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}
			}
			return false;
		}
		/**
		 * Observer-list variant of the same _ID match.
		 */
		public boolean RemoveAudioCallback(IAudioDataCallbackWithObserver callback)
		{
			if(null!=callback)
			{
				try
				{
					for(int i=0;i<audioObserverCallbacks.size();i++)
					{
						if(audioObserverCallbacks.get(i)._ID==callback._ID)
						{
							audioObserverCallbacks.remove(i);
							Tools.Log.Print(2, "RemoveAudioCallback SUCCESS");
							return true;
						}
					}
				}
				catch(Exception e)
				{
					Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}
			}
			return false;
		}

		/**
		 * Removes the first video listener whose _ID matches.
		 */
		public boolean RemoveVideoCallback(IVideoDataCallback videoCallback)
		{
			if(null!=videoCallback)
			{
				try
				{
					for(int i=0;i<videoCallbacks.size();i++)
					{
						if(videoCallbacks.get(i)._ID==videoCallback._ID)
						{
							videoCallbacks.remove(i);
							Tools.Log.Print(2, "RemoveVideoCallback SUCCESS");
							return true;
						}
					}
				}
				catch(Exception e)
				{
					Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}
			}
			return false;
		}
		/**
		 * Observer-list variant of the same _ID match.
		 */
		public boolean RemoveVideoCallback(IVideoDataCallbackWithObserver callback)
		{
			if(null!=callback)
			{
				try
				{
					for(int i=0;i<videoObserverCallbacks.size();i++)
					{
						if(videoObserverCallbacks.get(i)._ID==callback._ID)
						{
							videoObserverCallbacks.remove(i);
							Tools.Log.Print(2, "RemoveVideoCallback SUCCESS");
							return true;
						}
					}
				}
				catch(Exception e)
				{
					Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}
			}
			return false;
		}
		
		/**
		 * Returns a channel to its pre-probe state: each decoder is released while its demuxer is
		 * locked, then that demuxer is reset, so a new probe must arrive before decoding resumes.
		 * Negative channels return early; channels of 8 or more throw and are caught.
		 */
		public void ResetStream(int channel)
		{
			if(0>channel)
			{
				return;
			}
			try
			{
				if(null==channels[channel])
				{
					return;
				}
				Tools.Log.Print(2, clientId+" Try to ResetStream : "+channel);
				//
				if(null!=channels[channel]._VideoDemuxer)
				{
					// Holding the demuxer lock keeps the decoder release and demuxer reset
					// together as one step.
					synchronized (channels[channel]._VideoDemuxer)
					{
						try
						{
							Tools.Log.Print(2, clientId+" ResetVideoStream : "+channel);
							ReleaseVideoDecoder(channel);
							if(null!=channels[channel]._VideoDemuxer)
							{
								channels[channel]._VideoDemuxer.Reset();
							}
						}
						catch(Exception e)
						{
							Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
						}
					}
				}
				//
				if(null!=channels[channel]._AudioDemuxer)
				{
					synchronized (channels[channel]._AudioDemuxer)
					{
						try
						{
							Tools.Log.Print(2, clientId+" ResetAudioStream : "+channel);
							ReleaseAudioDecoder(channel);
							if(null!=channels[channel]._AudioDemuxer)
							{
								channels[channel]._AudioDemuxer.Reset();
							}
						}
						catch(Exception e)
						{
							Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
						}
					}
				}
				// Writes the tunnel's current AV-sync value back to it; the value itself is
				// unchanged.
				if (null != tunnel) {
					tunnel.SetAVSync(tunnel.GetAVSync());
				}
				Tools.Log.Print(2, clientId+" ResetStream Done : "+channel);
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
		
		
		/**
		 * Delegates to the tunnel; a null tunnel throws inside the try and yields false.
		 */
		public boolean SendCommand(int channel, final String cmdString)
		{

			try
			{
				//
				return tunnel.SendCommand(channel, cmdString);
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}

		/**
		 * Binary form of SendCommand, with the same null-tunnel behaviour.
		 */
		public boolean SendCommand(int channel, final byte[] data)
		{
			try
			{
				//
				return tunnel.SendCommand(channel, data);
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}

		/**
		 * The mute flag is stored on the channel even when no decoder exists yet, so
		 * prepareAudioDecoder applies it later. In that case the method still returns false; true
		 * or false otherwise comes from the decoder's SetMute.
		 */
		public boolean SetAudioEnable(int channel, boolean switchOn)//音频开关
		{
			try
			{
				if(0>channel||channel>=channels.length)
				{
					return false;
				}
				if(null==channels[channel])
				{
					return false;
				}

				if(null!=channels[channel])
				{
					// switchOn true stores mute false, and the reverse.
					channels[channel]._IsMute = !switchOn;
				}


				if(null!=channels[channel]._AudioDecoder)
				{

					Tools.Log.Print(2,   "SetAudioEnable CH : " + channel+"/"+switchOn);
					return channels[channel]._AudioDecoder.SetMute(channels[channel]._IsMute);
				}
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			
			return false;
		}
		
		/**
		 * A null activity is ignored, so the previous parent stays in place.
		 */
		public void SetParent(Activity objParent)
		{
			if(null!=objParent)
			{
				try
				{
					parent = objParent;
				}
				catch(Exception e)
				{
					Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}
			}
		}
		
		/**
		 * Stores the surface for later decoder choices and, when the current decoder is a hardware
		 * one, hands it over immediately and returns that call's result. Otherwise the result is
		 * simply whether a non-null surface is now stored, so passing null returns false even
		 * though the slot is cleared.
		 */
		public boolean SetRenderView(int channel, Surface renderView)//渲染VideoDecoder的硬件Surface设置
		{
			try
			{
				if(null==channels[channel])//设置通道
				{
					return false;
				}
				
				channels[channel]._RenderView = renderView;
				// The surface is only applied to a live decoder while a tunnel exists; after Close
				// it is stored but not applied.
				if(null!=tunnel)
				{
					if(null!=channels[channel]._VideoDecoder)//硬件解码器有效
					{
						if(null!=renderView)
						{
							//设置窗口
							if(channels[channel]._VideoDecoder.IsHWDecode())
							{
								return channels[channel]._VideoDecoder.SetRender(channels[channel]._RenderView);
							}
						}
					}
				}
				// Reached when the surface was not handed to a decoder: no tunnel, no decoder, a
				// null surface, or a software decoder.
				if(null!=channels[channel]._RenderView)
				{
					return true;
				}
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			
			return false;
		}
		
		
		/**
		 * The stored object is passed as the first argument to every observer-list callback; it
		 * stays null until set.
		 */
		public void SetStreamObserver(Object streamObserver)
		{
			try
			{
				this.streamObserver = streamObserver;
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			}
		}
		
		/**
		 * Assumes the video demuxer is an FFMpegDemuxer, as InitStream creates; an empty slot or a
		 * different class throws and is caught.
		 */
		public void SetVideoParserEnable(int channel, boolean switchOn)
		{
			try
			{
				Channel objChannel = channels[channel];
				if(null!=objChannel._VideoDemuxer)
				{
					FFMpegDemuxer ffDemuxer = (FFMpegDemuxer)objChannel._VideoDemuxer;
					ffDemuxer.SetVideoParserEnable(switchOn);
				}
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
		
		/**
		 * Callbacks are bound before the tunnel starts so that data arriving at once reaches the
		 * dispatch methods.
		 */
		public void Start()
		{
			try
			{
				if(null!=tunnel)
				{
					bindCallbacks();
					tunnel.Start();
				}
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
		
		/**
		 * Only P2P tunnels take the mode flag; other types ignore it and fall back to Start(),
		 * which binds callbacks again.
		 */
		public void Start(boolean isTunnelMode)
		{
			try
			{
				if(null!=tunnel)
				{
					bindCallbacks();
					if(ClientType.ct_P2PClient==clientType)
					{
						((P2PTunnel)tunnel).Start(isTunnelMode);
					}
					else
					{
						Start();
					}
				}
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}

		/**
		 * P2P-only playback request. InitStream first creates the channel or resets an existing
		 * one, audio is forced muted, any existing decoders are started, and the tunnel's JSON
		 * answer is returned. A null answer, another client type, or an exception gives null and a
		 * level-4 failure log.
		 */
		public JSONObject StartPlayback(int channel, long yearMonDay, int days, int isPlaying)
		{
			try
			{
				if(ClientType.ct_P2PClient!=clientType)
				{
					return null;
				}
				// Because InitStream resets an existing channel, any running decoders are dropped
				// here, and the Start calls below normally find none.
				InitStream(channel, null);

				if(null!=tunnel)
				{
					if(null!=channels[channel])
					{
						channels[channel]._IsMute = true;
						
						if(null!=channels[channel]._VideoDecoder)
						{
							channels[channel]._VideoDecoder.Start();
						}
						if(null!=channels[channel]._AudioDecoder)
						{
							channels[channel]._AudioDecoder.Start();
						}
						// The tunnel is cast to P2PTunnel, which is safe only because of the
						// client-type check above.
						JSONObject result = ((P2PTunnel)tunnel).StartPlayback(channel, yearMonDay, days, isPlaying);
						if(null!=result)
						{
							return result;
						}
					}
				}
			}
			catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			Tools.Log.Print(4, "MetaClient StartPlayback Channel : FAIL");

			return null;
			
		}
		
		/**
		 * Same sequence as the other P2P overload, taking a day structure plus year and month.
		 */
		public JSONObject StartPlayback(int channel, STimeDay tDay, int year, int mon)
		{
			try
			{
				if(ClientType.ct_P2PClient!=clientType)
				{
					return null;
				}
				InitStream(channel, null);

				if(null!=tunnel)
				{
					if(null!=channels[channel])
					{
						channels[channel]._IsMute = true;
						
						if(null!=channels[channel]._VideoDecoder)
						{
							channels[channel]._VideoDecoder.Start();
						}
						if(null!=channels[channel]._AudioDecoder)
						{
							channels[channel]._AudioDecoder.Start();
						}
						JSONObject result = ((P2PTunnel)tunnel).StartPlayback(channel, tDay, year, mon);
						if(null!=result)
						{
							return result;
						}
					}
				}
			}
			catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			Tools.Log.Print(4, "MetaClient StartPlayback Channel : FAIL");

			return null;
		}
		
		/**
		 * Plays a local file on an existing channel, for any client type as long as a tunnel
		 * exists. Unlike the P2P overloads it does not call InitStream, so the slot must already
		 * hold a channel. The result holds the channel number and the new demuxer's
		 * _VideoDuration.
		 */
		public JSONObject StartPlayback(int channel, String localFilePath)
		{
			try
			{
				
				if(null!=tunnel)
				{
					if(null!=channels[channel])
					{
						// The new demuxer is built before the old one is released, so a
						// constructor failure leaves the channel's current demuxer untouched.
						FFMpegDemuxer newDemuxer = new FFMpegDemuxer(channel, localFilePath);
						// Replaces the channel's video demuxer with one reading the local file, and
						// releases the one it replaces.
						if(null!=channels[channel]._VideoDemuxer)
						{
							channels[channel]._VideoDemuxer.Release();
						}
						channels[channel]._VideoDemuxer = newDemuxer;
						// Binding probes the file, which builds its decoder and starts reading.
						bindCallbacks();
						channels[channel]._IsMute = true;
						//
						if(null!=channels[channel]._VideoDecoder)
						{
							channels[channel]._VideoDecoder.Start();
						}
						if(null!=channels[channel]._AudioDecoder)
						{
							channels[channel]._AudioDecoder.Start();
						}
						
						// Built locally instead of by the tunnel; the duration is read from the
						// demuxer after the callbacks were bound.
						JSONObject result = new JSONObject();
						result.put("channel", channel);
						result.put("duration", newDemuxer._VideoDuration);
						return result;
					}
				}
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			Tools.Log.Print(4, "MetaClient StartPlayback Channel : FAIL");
			return null;
		}
		
		/**
		 * Same sequence as the P2P StartPlayback overloads, but the tunnel call is
		 * StartPlayback_NEW.
		 */
		public JSONObject StartPlayback_NEW(int channel, STimeDay tDay, int year, int mon)
		{
			try
			{
				if(ClientType.ct_P2PClient!=clientType)
				{
					return null;
				}
				InitStream(channel, null);

				if(null!=tunnel)
				{
					if(null!=channels[channel])
					{
						channels[channel]._IsMute = true;
						
						if(null!=channels[channel]._VideoDecoder)
						{
							channels[channel]._VideoDecoder.Start();
						}
						if(null!=channels[channel]._AudioDecoder)
						{
							channels[channel]._AudioDecoder.Start();
						}
						JSONObject result = ((P2PTunnel)tunnel).StartPlayback_NEW(channel, tDay, year, mon);
						if(null!=result)
						{
							return result;
						}
					}
				}
			}
			catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			Tools.Log.Print(4, "MetaClient StartPlayback Channel : FAIL");

			return null;
		}
		
		public boolean StartStream(int channel)
		{
			try
			{
				// Defaults to a restart, with restartAudio off.
				return StartStream(channel, true, false);
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		/**
		 * Keeps the restartAudio flag off.
		 */
		public boolean StartStream(int channel, boolean restart)
		{
			try
			{
				return StartStream(channel, restart, false);
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}

		/**
		 * Asks the tunnel to start the channel, then, only on success, makes sure the local side
		 * exists and is running. Everything runs under the tunnel's lock, so two starts on one
		 * client cannot interleave. The tunnel is told first, so a channel of 8 or more may be
		 * started remotely and still yield false here.
		 */
		public boolean StartStream(int channel, boolean restart, boolean restartAudio)
		{
			if(null==tunnel)
			{
				return false;
			}
			// A null tunnel returns false above, since it cannot be locked.
			synchronized(tunnel)
			{
				try
				{
					Tools.Log.Print(2, "MetaClient StartStream : "+channel);
					//
					boolean isOK = tunnel.StartStream(channel, restart, restartAudio);
					//
					if(isOK)
					{
						
						if(channel>=channels.length)//通道超出范围
						{
							return false;
						}
						// Binding before InitStream covers existing channels; InitStream binds
						// again after adding the new one.
						bindCallbacks();//绑定音视频回调
						
						// If the slot is filled, it is left as is and not reset.
						if(null==channels[channel])//通道无效
						{
							InitStream(channel, null);
						}
						
						if(null!=channels[channel]._VideoDecoder)//视频解码器
						{
							channels[channel]._VideoDecoder.Start();//开始视频解码器
						}
						if(null!=channels[channel]._AudioDecoder)//音频解码器
						{
							channels[channel]._AudioDecoder.Start();
						}
						// Re-applies the channel's stored mute flag after starting, so a restarted
						// decoder keeps the user's audio choice.
						if(null!=channels[channel]._AudioDecoder)
						{
							channels[channel]._AudioDecoder.SetMute(channels[channel]._IsMute);//根据当前通道设置
						}
					}
					Tools.Log.Print(2, "MetaClient StartStream : "+channel+"/"+isOK );
					return isOK;


				}
				catch(Exception e)
				{
					Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}
			}
			return false;
		}


		/**
		 * P2P-only. Once the tunnel confirms the stop, a channel with any decoder is reset, so the
		 * next playback begins with a fresh probe. Returns true whenever the tunnel confirms, even
		 * if no reset was needed.
		 */
		public boolean StopPlayback(int channel, STimeDay tDay, int year, int mon)
		{
			try
			{
				if(ClientType.ct_P2PClient!=clientType)
				{
					return false;
				}
				if(null!=tunnel)
				{
					if(null!=channels[channel])
					{
						if(((P2PTunnel)tunnel).StopPlayback(channel, tDay, year, mon))
						{
							Tools.Log.Print(2, "MetaClient StopPlayback  : "+channel);
							// A channel with no decoders has nothing to reset and is left alone.
							if(null!=channels[channel]._VideoDecoder||null!=channels[channel]._AudioDecoder)
							{
								ResetStream(channel);//通道重置
							}
							return true;
						}
					}
				}
			}
			catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}	
			return false;
		}
		
		/**
		 * Same as StopPlayback but calls the tunnel's StopPlayback_NEW.
		 */
		public boolean StopPlayback_NEW(int channel, STimeDay tDay, int year, int mon)
		{
			try
			{
				if(ClientType.ct_P2PClient!=clientType)
				{
					return false;
				}
				if(null!=tunnel)
				{
					if(null!=channels[channel])
					{
						if(((P2PTunnel)tunnel).StopPlayback_NEW(channel, tDay, year, mon))
						{
							Tools.Log.Print(2, "MetaClient StopPlayback  : "+channel);
							if(null!=channels[channel]._VideoDecoder||null!=channels[channel]._AudioDecoder)
							{
								ResetStream(channel);
							}
							return true;
						}
					}
				}
			}
			catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}	
			return false;
		}
		
		
		/**
		 * Uses closeWorker true, so the channel's decoders are also released.
		 */
		public void StopStream(int channel)
		{
			try
			{
				StopStream(channel, true);
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
		/**
		 * Stops the channel at the tunnel; with closeWorker true it also resets the channel if it
		 * has a decoder. Out-of-range or empty channels are ignored silently, and a channel kept
		 * with closeWorker false keeps its decoders for a later StartStream.
		 */
		public void StopStream(int channel, boolean closeWorker)
		{
			
			if(null==tunnel)
			{
				return;
			}
			try
			{
				//
				if(null!=tunnel)
				{
					// Unlike StartStream, the range is checked before the tunnel is contacted.
					if(0<=channel&&channel<channels.length)
					{
						if(null!=channels[channel])
						{
							Tools.Log.Print(2, "MetaClient StopStream : "+channel);
							tunnel.StopStream(channel);
							if(closeWorker)
							{
								if(null!=channels[channel]._VideoDecoder||null!=channels[channel]._AudioDecoder)
								{
									ResetStream(channel);
								}
							}
						}
					}		
				}
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}		
		}
	}




	/**
	 * Values stored in Client.clientType; InitStream switches on them to choose demuxers, and only
	 * ct_P2PClient allows the playback and pause calls.
	 */
	public static class ClientType
	{
		public static final int ct_UnknownClient = -1;

		public static final int ct_P2PClient = 0;
		public static final int ct_USBClient = 1;
		public static final int ct_DongleClient = 2;
		public static final int ct_WifiAPClient = 3;
		public static final int ct_CloudClient = 4;
		public static final int ct_StreamServerClient = 5;
		public static final int ct_StreamZeroBufClient = 6;
		public static final int ct_BluetoothTunnel = 7;
	}
	
	/**
	 * Shared enclosing instance; Client is an inner class, so it can only be created through an
	 * instance of MetaClient.
	 */
	private static MetaClient sInstance = new MetaClient();
	
	/**
	 * The boolean from the init call is not passed on: a client is returned even when setup
	 * failed, and callers can detect that through IsAlive or a null GetTunnel.
	 */
	public static Client CreateBluetoothTunnel(Activity parent, final String bluetoothMAC)
	{
		try
		{
			Client newClient = sInstance.new Client();

			newClient.initBluetoothTunnel(parent, bluetoothMAC);
			return newClient;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return null;
	}//直接创建客户端

	/**
	 * connLimit values of 0 or less are replaced by 4 inside initP2PTunnel.
	 */
	public static Client CreateP2PClient(Activity parent, final String clientId, int connLimit, final String user, final String password, int avSync, Surface renderView)
	{
		try
		{
			Client newClient = sInstance.new Client();
			newClient.initP2PTunnel(parent, clientId, connLimit, user, password, avSync, renderView);
			return newClient;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return null;
	}
	
	/**
	 * The int avSync overload; the boolean overload below selects UDP instead.
	 */
	public static Client CreateStreamServerClient(Activity parent, int tcpPort, int avSync, int cacheLimit, Surface renderView)
	{
		try
		{
			Client newClient = sInstance.new Client();
			newClient.initStreamServer(parent, tcpPort, avSync, cacheLimit, renderView);
			return newClient;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return null;
	}

	/**
	 * Overload resolved by the third argument's type: a boolean picks this UDP-flag form.
	 */
	public static Client CreateStreamServerClient(Activity parent, int tcpPort, boolean useUDP, int cacheLimit, Surface renderView)
	{
		try
		{
			Client newClient = sInstance.new Client();
			newClient.initStreamServerWithFlag(parent, tcpPort, useUDP, cacheLimit, renderView);
			return newClient;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return null;
	}	

	/**
	 * Builds a zero-buffer client tunnel to the given address; channel 0 uses the default demuxer
	 * pair.
	 */
	public static Client CreateStreamZeroBufClient(Activity parent, final String remoteIP, int remotePort, Surface renderView)
	{
		try
		{
			Client newClient = sInstance.new Client();
			newClient.initStreamZeroBufTunnel(parent, remoteIP, remotePort, renderView);
			return newClient;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return null;
	}

	/**
	 * Builds a Wi-Fi AP client whose channel 0 has a video demuxer only.
	 */
	public static Client CreateWifiAPClient(Activity parent, final String apName, Surface renderView)
	{
		try
		{
			Client newClient = sInstance.new Client();
			newClient.initWifiAPTunnel(parent, apName, renderView);
			return newClient;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return null;
	}
}
