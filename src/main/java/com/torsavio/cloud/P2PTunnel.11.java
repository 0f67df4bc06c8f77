package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;

import java.util.ArrayList;

public class P2PTunnel extends AbstractObject.ITunnel {

	public static boolean _FrameInfoDebug = false;

	static final private int frameInfoSize = 24;
	static final private int DEFAULT_SAMPLE_RATE = 16000;
	static final private int DEFAULT_CHANNELS = 1;
	static final private int CHANNEL_COUNT = 8;
	static final private int retryIntervalMs = 2000;

	static private boolean isLibLoaded;
	static private int bufferMode;

	private String logTag = "";	//The Log Tag

	private int commandTimeout = 3000;

	private int[] channelIds2 = new int[] {-1, -1};

	private boolean forceDecode = false;		//强制解码 (不检查帧是否完整, 能显示多少算多少)
	private boolean avSync = false;
	private boolean avSyncExtra = true;

	private boolean avInOneStream = false;     //默认音视频不在同一个流

	private int retryCount = 0;

	private VideoThread videoThread = null;

	public long _AVSyncInterval = 8000L;

	private boolean audioChannelOpen = true;
	private boolean isSyncEnabled = false;
	private int frameIndex = -1;
	private long lastAudioTimeMs = -1L;
	private long lastAudioDelta = -1L;

	private int fpsCalcInterval = 1000;
	private int fps = 0;
	private int audioFrameCount = 0;
	private int frameCount = 0;
	private int lostFrameCount = 0;
	private long bps = 0L;
	private int onlineClientCount = 0;

	private class StreamFrame {
		public int _Codec = -1;
		public int _Index = -1;
		public long _TimeStamp = -1L;
		public byte[] _Buf = null;
		boolean keyFrame = false;

		public StreamFrame(int index, int codec, boolean keyFrame, byte[] data, int length, long timeStamp) {
			try {
				_Index = index;
				this.keyFrame = keyFrame;
				_Codec = codec;
				_TimeStamp = timeStamp;
				_Buf = new byte[length];
				System.arraycopy(data, 0, _Buf, 0, _Buf.length);
			}
			catch(Exception e) {}
		}
	}

	private class VideoThread extends Thread {

		private int bufferSize = 1024 * 1024;
		private P2PTunnel tunnel = null;
		private int channel = -1;
		private int avIndex = -1;
		private boolean hasSeparateIndex = false;
		private byte[] frameBuffer = new byte[bufferSize];
		private byte[] extraData = null;

		@Override
		public void run() {
			try {
				byte[] frameInfo = new byte[frameInfoSize];
				int[] frameLen = new int[1];
				int[] frameLenCheck = new int[1];
				int[] frameTimes = new int[1];
				int[] frameNo = new int[1];
				p2pFrameInfo frameInfoStruct = new p2pFrameInfo();
				ArrayList<StreamFrame> frames = new ArrayList<>();

				// Counters and the baseline start fresh on every run.
				tunnel.bps = 0;
				tunnel.frameCount = 0;
				tunnel.lostFrameCount = 0;
				tunnel.lastAudioTimeMs = -1;
				Tools.Log.Print(2, tunnel.logTag + " video thread start : ch " + channel + "/" + avIndex + "[" + tunnel.channelIds2[avIndex] + "]");

				int fpsCount = 0;
				long fpsCalcMs = 0;
				int aFrameCount = 0;
				long fpsBytes = 0;
				long avSyncStartMs = 0;
				boolean bKeyFrameV = false;
				int lastFrameIndex = 0;
				long syncTimeMs = 0;
				boolean doAddKeyFrame = true;

				while (avIndex >= 0 && tunnel != null) {
					try {
						Thread.sleep(1);

						long curMs = System.currentTimeMillis();
						if (curMs - fpsCalcMs >= tunnel.fpsCalcInterval)
						{
							// Rates are scaled to per second: 25 frames and 50000 bytes in 1000 ms
							// give fps 25 and bps 400000.
							tunnel.fps = (fpsCount * 1000) / tunnel.fpsCalcInterval;
							tunnel.audioFrameCount = aFrameCount * 1000 / tunnel.fpsCalcInterval;
							tunnel.bps = (fpsBytes * 8 * 1000) / tunnel.fpsCalcInterval;
							fpsCalcMs = curMs;
							fpsCount = 0;
							fpsBytes = 0;
							aFrameCount = 0;
						}

						frameLen[0] = 0;
						frameLenCheck[0] = 0;
						frameNo[0] = 0;

						byte[] dataArr = frameBuffer;
						if (avIndex == -1)
							return;

						int result;
						// While the audio channel is open, frames are read from channelIds2[0]
						// whatever avIndex is.
						if (audioChannelOpen) {
							result = AVAPIs.avRecvFrameData2(tunnel.channelIds2[0], dataArr, bufferSize, frameLen, frameLenCheck, frameInfo, frameInfoSize, frameTimes, frameNo);
						}
						else {
							result = AVAPIs.avRecvFrameData2(tunnel.channelIds2[avIndex], dataArr, bufferSize, frameLen, frameLenCheck, frameInfo, frameInfoSize, frameTimes, frameNo);
						}
						P2PTunnel.this.frameIndex = result;

						// -20012 is not logged.
						if (result < 0 && result != -20012)
							Tools.Log.Print(4, "VideoThread avRecvFrame Error : " + Tools.GetAVAPIErrorDescription(result));

						// These errors end the thread
						if (result == -20015) {
							tunnel.dispatchError(channel, 0, result, Tools.GetAVAPIErrorDescription(result));
							break;
						}
						else if (result == -20016) {
							tunnel.dispatchError(channel, 0, result, Tools.GetAVAPIErrorDescription(result));
							break;
						}
						else if (result == -20010) {
							tunnel.dispatchError(channel, 0, result, Tools.GetAVAPIErrorDescription(result));
							break;
						}
						else if (result == -20014) {
							// A lost frame waits for the next key frame unless forceDecode is set,
							// and it counts as lost.
							doAddKeyFrame = tunnel.forceDecode == false ? true : false;
							aFrameCount++;
							tunnel.frameCount++;
							tunnel.lostFrameCount++;
							tunnel.dispatchError(channel, 0, result, Tools.GetAVAPIErrorDescription(result));
						}
						else if (result == -20013) {
							doAddKeyFrame = tunnel.forceDecode == false ? true : false;
							aFrameCount++;
							tunnel.frameCount++;
							tunnel.lostFrameCount++;
							tunnel.dispatchError(channel, 0, result, Tools.GetAVAPIErrorDescription(result));
						}
						else if (result > 0) {
							// Only complete frames are used: the returned size must match both
							// length outputs, otherwise the frame is skipped without being queued.
							if (result == frameLen[0] && frameLen[0] == frameLenCheck[0]) {

								frameInfoStruct.Update(frameInfo);

								int dataLength = frameLen[0];
								boolean isKeyFrame = frameInfoStruct._Flags == 1;

								if (isKeyFrame) {	//是关键帧
									Tools.Log.Print(0, "Get Video Key Frame : " + frameNo[0] + " -> " + frameInfoStruct._CodecID + "/" + dataLength + "/" + frameInfoStruct._TimeStamp);
									if (!bKeyFrameV || frameNo[0] == 0) {

										// The first key frame sets the time baseline, shifted back
										// by _Reserve2, which every later aft is measured from.
										tunnel.lastAudioTimeMs = frameInfoStruct._TimeStamp - frameInfoStruct._Reserve2;

										// The command runs on its own thread so the receive loop
										// does not wait on it.
										new Thread(new Runnable() {
											@Override
											public void run() {
												try {
													tunnel.SendCommand(avIndex, 4098, new byte[1]);
												}
												catch(Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());}
											}
										}).start();

										byte[] arr = new byte[dataLength];
										System.arraycopy(dataArr, 0, arr, 0, arr.length);

										frames.add(new StreamFrame(frameNo[0], frameInfoStruct._CodecID, isKeyFrame, frameBuffer, dataLength, frameInfoStruct._TimeStamp));
										bKeyFrameV = true;
										Tools.Log.Print(2, "Video stream get first KEY frame : time --> " + frameInfoStruct._CamID + "/" + frameNo[0] + "/" + frameInfoStruct._TimeStamp + " , size --> " + result);
									}
								}

								P2PTunnel.this.isSyncEnabled = bKeyFrameV;
								tunnel.onlineClientCount = frameInfoStruct._OnlineClientNum;
								// Keeps the baseline from running ahead of the newest frame time.
								if (tunnel.lastAudioTimeMs > frameInfoStruct._TimeStamp) {
									Tools.Log.Print(3, "Video start time is incorrect : " + tunnel.lastAudioTimeMs + " < - > " + frameInfoStruct._TimeStamp);
									tunnel.lastAudioTimeMs = frameInfoStruct._TimeStamp;
								}

								if (bKeyFrameV) {

									byte[] arr = new byte[dataLength];
									System.arraycopy(dataArr, 0, arr, 0, arr.length);

									frames.add(new StreamFrame(frameNo[0], frameInfoStruct._CodecID, isKeyFrame, arr, dataLength, frameInfoStruct._TimeStamp));
								}
							}
						}

						// After clearing, decoding has to restart at a key frame, so non-key
						// frames are dropped until one arrives.
						if (frames.size() > 500) {	//Too many pending frames, clear them.
							frames.clear();
							doAddKeyFrame = true;
						}

						if (frames.size() <= 0)
							continue;

						StreamFrame frame = frames.get(0);
						if (tunnel.avSyncExtra == false && avSyncStartMs <= 0)
							avSyncStartMs = curMs;

						// With no baseline yet, the head frame becomes the baseline, so its aft is
						// 0.
						if (tunnel.lastAudioTimeMs < 0) {
							tunnel.lastAudioTimeMs = frame._TimeStamp;
							tunnel.lastAudioDelta = 0;
						}

						// aft is the frame time relative to the baseline: with a baseline of 1000
						// and a frame at 1400, aft is 400.
						long aft = frame._TimeStamp - tunnel.lastAudioTimeMs;
						boolean timeAV = curMs - avSyncStartMs >= tunnel._AVSyncInterval;

						// With AV sync on, buffers are cleared every _AVSyncInterval ms (8000 by
						// default) and output resumes at the next key frame.
						if (tunnel.GetAVSync() && timeAV) {

							tunnel.ClearAllBuffer(avIndex);
							if (timeAV == false)
								Tools.Log.Print(4, "AV Sync out of range (video) : " + frame._Index + "/" + frame._TimeStamp);
							avSyncStartMs = curMs;
							doAddKeyFrame = true;
						}

						long syncMs = curMs - syncTimeMs;
						long syncLimit = tunnel.retryCount + aft;

						// Hold the frame back until the buffering delay has passed
						hasSeparateIndex = false;
						// When retryCount is above 0 and the queue spans less than retryCount of
						// timestamps, the head frame waits until retryCount + aft ms have passed
						// since the first dispatch.
						if (tunnel.retryCount > 0) {
							if (frames.get(frames.size() - 1)._TimeStamp - frame._TimeStamp < tunnel.retryCount)
								hasSeparateIndex = syncTimeMs <= 0 || syncMs < syncLimit;
						}
						if (hasSeparateIndex)
							continue;

						// An index that goes backwards is only logged; the frame is still
						// dispatched.
						if (frame._Index < lastFrameIndex)
							Tools.Log.Print(3, "Video Frame Index Error : " + lastFrameIndex + " -> " + frame._Index);

						if (syncTimeMs <= 0)
							syncTimeMs = curMs;

						lastFrameIndex = frame._Index;
						tunnel.lastAudioDelta = aft;
						tunnel.frameCount++;
						fpsCount++;
						frames.remove(0);

						try {
							if (tunnel.avInOneStream && frame._Buf.length > 6 && frame._Buf[0] == 0 && frame._Buf[1] == 0 && frame._Buf[2] == 1 && frame._Buf[3] == (byte)0xb8) {
								// The first 6 bytes are 00 00 01 B8 and a big-endian 16-bit
								// extra-data length. For a 1000-byte buffer with length 100,
								// extraEnd is 106 and 894 bytes of picture remain; a negative
								// remainder leaves the frame untouched.
								int extraLength = ((frame._Buf[4] & 0xFF) << 8) | (frame._Buf[5] & 0xFF);
								int extraEnd = extraLength + 6;
								int realLength = frame._Buf.length - extraEnd;
								Tools.Log.Print(0, "Get AV Frame : " + frameInfoStruct._CamID + "/" + frame._Index + " -> " + frame._Buf.length + "/" + realLength + "/" + extraLength);
								if (realLength >= 0) {

									// Extra data of 1 to 4096 bytes is sent as raw data type 128
									// on its own thread, so the receive loop keeps running.
									if (extraLength > 0 && extraLength < 4097) {	//Extra Data Max == 4K
										extraData = new byte[extraLength];
										System.arraycopy(frame._Buf, 6, extraData, 0, extraData.length);

										new Thread(new Runnable() {
											@Override
											public void run() {
												try {
													tunnel.dispatchRawData(channel, 128, extraData, extraData.length, 0L);
												}
												catch(Exception e) { Tools.ExceptionMsgPrintOut(e, new Object().getClass());}
											}
										}).start();
									}

									if (extraLength >= 0) {
										byte[] arr2 = new byte[realLength];
										System.arraycopy(frame._Buf, extraEnd, arr2, 0, arr2.length);
										frame._Buf = arr2;
									}
								}
							}
						}
						catch(Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());}

						// Once a key frame passes, frames are dispatched again.
						if (doAddKeyFrame) {
							if (frame.keyFrame)
								doAddKeyFrame = false;
						}

						if (doAddKeyFrame)	//Not Key Frame, Drop it!
							continue;
						if (frame._Buf == null)
							continue;
						if (frame._Buf.length <= 0)
							continue;

						fpsBytes += frame._Buf.length;
						if (_FrameInfoDebug)
							Tools.Log.Print(3, "Get Video Frame : " + frameInfoStruct._CamID + "/" + frame._Index + " -> " + frame.keyFrame + "/" + frame._Buf.length + "/" + frame._TimeStamp + "/" + aft);
						dispatchFrame(channel, frame._Codec, frame._Buf, frame._Buf.length, aft, frame._Index);
					}
					catch(Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());}
				}

				frames.clear();
			}
			catch(Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());}
			finally {
				// Runs on every exit path: the baseline is unset for the next run and the tunnel
				// drops its reference to this thread.
				if (tunnel != null) {
					tunnel.lastAudioTimeMs = -1;
					tunnel.videoThread = null;
				}
			}
			Tools.Log.Print(2, "VideoThread : Close");
		}
	}
}
