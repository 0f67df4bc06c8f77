/*
 * Wraps an AVCodec.FFMpeg instance that turns pushed or sourced stream bytes into demuxed packets.
 * Raw data goes in through PushRawData, where bit 7 of streamId selects video or audio. The first
 * push of each kind probes that stream's info and stores the timestamp, and packets are pumped
 * before and after each push. A successful probe starts a DemuxThread that also pumps packets
 * about every 15 ms. Each packet's payload is read into videoBuffer and passed to the video or
 * audio callback according to its stream index, and video packets are also decoded when a decode
 * buffer is set. Every constructor calls Reset, which releases the previous instance and thread,
 * creates a new FFMpeg and clears the stream state; reads and pushes lock on the ffmpeg object.
 */
package com.torsavio.cloud;

import org.json.JSONObject;

//FFMpeg 解复用器
public class FFMpegDemuxer extends AbstractObject.IDemuxer {
    /**
     * Created unstarted by Reset and started by the first successful video or audio probe; Release
     * stops it and waits for it to finish.
     */
    private DemuxThread         demuxThread         = null;	//解复用线程
    private AVCodec.FFMpeg      ffmpeg              = null;	//FFMPEG组件实例
    private AbstractObject.IVideoDataCallback  videoCallback       = null;	//视频回调接口
    private AbstractObject.IAudioDataCallback  audioCallback       = null;	//音频回调接口
    /**
     * Passed as the first argument to every callback so receivers can tell channels apart.
     */
    private int                 channelId           = -1;	//通道编号
    private String              source              = "";	//输入源
    private JSONObject          videoStreamInfo     = null;	//视频流信息
    private int                 videoStreamIndex    = -1;	//视频流编号
    /**
     * The constructors pass -1 unless options are given, and the no-argument Reset passes 0.
     */
    private int                 options             = 0;	//回放选项
    public  int                 _VideoWidth         = 0;	//视频宽度
    public  int                 _VideoHeight        = 0;	//视频高度
    public  int                 _VideoCodecID       = 0;	//视频编码
    public  int                 _VideoDuration      = 0;	//视频时长
    private JSONObject          audioStreamInfo     = null;	//音频流信息
    private int                 audioStreamIndex    = -1;	//音频流编号
    private int                 sampleRate          = 0;	//音频采样率
    private int                 channels            = 0;	//音频通道数
    private int                 bitsPerSample       = 0;	//音频采样精度
    private int                 audioCodecId        = 0;	//音频编码
    /**
     * Only the last non-negative timestamp pushed with bit 7 clear; each video packet reports it,
     * rather than a time of its own.
     */
    private long                videoTimestamp      = 0;	//视频时间戳
    private long                audioTimestamp      = 0;	//音频时间戳
    /**
     * One payload buffer shared by video and audio packets; both probes can enlarge it but nothing
     * shrinks it.
     */
    private byte[]              videoBuffer         = null;	//视频缓冲
    /**
     * Set only through SetDecodeBuffer; while it is null, readPacket skips decoding.
     */
    private byte[]              decodeBuffer        = null;	//解码缓冲
    private boolean             decodeSuccess       = false;//解码成功

    //构造函数 频道编号
    public FFMpegDemuxer(int channelId) {
        try {
            this.channelId = channelId;
            // With an empty source, readPacket uses the caller's blocking flag; a non-empty source
            // makes every read blocking.
            Reset("", -1);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    //构造函数 频道编号 回放选项
    public FFMpegDemuxer(int channelId, int options) {
        try {
            this.channelId = channelId;
            Reset("", options);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    //构造函数 频道编号 回放地址
    public FFMpegDemuxer(int channelId, String source) {
        try {
            this.channelId = channelId;
            Reset(source, -1);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    //解复用线程类
    private class DemuxThread extends Thread {
        /**
         * The loop runs until Release or Reset sets this to null; volatile, so the thread sees it.
         */
        private volatile FFMpegDemuxer demuxer = null;
        //运行
        @Override
        public void run() {
            try {
                while (demuxer != null) {
                    try {
                        // Exceptions inside the loop are swallowed, so one failed pump does not
                        // end the thread.
                        Thread.sleep( 15 );
                        // Checked again because Release or Reset can clear the field while the
                        // thread sleeps.
                        if (demuxer != null) demuxer.pumpPacket();
                    } catch (Exception e) { }
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            }
        }
    }

    //获取视频流信息
    private JSONObject probeVideoStream() {
        try {
            if (ffmpeg == null) return null;
            Tools.Log.Print(2, "TryToGetVideoStreamInfo Start");
            // Returns null without starting anything when ffmpeg has no video info yet.
            // videoStreamInfo then stays null, so the next bind or push probes again.
            JSONObject result = ffmpeg.GetVideoStreamInfo();
            //解析数据
            if (result != null) {
                // The probe counts as done only when both width and height are positive; otherwise
                // it logs a failure and returns null.
                _VideoWidth = result.optInt("width", 0);
                _VideoHeight = result.optInt("height", 0);
                //检查视频参数
                if (_VideoWidth > 0 && _VideoHeight > 0) {
                    //获取参数
                    int bufferSize = _VideoWidth * _VideoHeight * 4;
                    String codec = result.optString("codec", "");
                    int index = result.optInt("index", -1);
                    int frameCount = result.optInt("frame_count", -1);
                    int baseNum = result.optInt("base_num", -1);
                    int baseDen = result.optInt("base_den", -1);
                    //分配内存
                    if (videoBuffer == null || videoBuffer.length < bufferSize) {
                        // Sized for four bytes per pixel, for example 1920x1080 needs 8,294,400
                        // bytes; an existing larger buffer is kept.
                        videoBuffer = new byte[bufferSize];
                    }
					//触发回调
                    if (videoCallback != null) {
                        videoCallback.OnProbeVideo(channelId, codec, _VideoWidth, _VideoHeight);
                    }
					//检查解复用线程
                    if (!demuxThread.isAlive()) {
                        // Either probe may get here first; the isAlive check keeps a running
                        // thread from being started a second time.
                        demuxThread.start();
                    }
                    //赋值数据
                    videoStreamIndex = index;
                    _VideoCodecID = AVCodec.GetCodecID( codec );
                    // Multiplied in 64 bits before dividing: frame_count 300, base_den 1000,
                    // base_num 25 gives 300*1000/25 = 12000. A non-positive base_num yields 0.
                    _VideoDuration = baseNum > 0 ? (int) ((long) frameCount * baseDen / baseNum) : 0;
                    // Cached here and also assigned by the callers, so later binds and pushes skip
                    // probing.
                    videoStreamInfo = result;
                    Tools.Log.Print(2, "Codec : " + videoStreamInfo.toString());
                    Tools.Log.Print(2, "Codec : " + codec + " / " + videoStreamIndex + " -> " + _VideoWidth + "x" + _VideoHeight);
                    return videoStreamInfo;
                }
            }
            Tools.Log.Print(2, "TryToGetVideoStreamInfo Fail");
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        return null;
    }

    //读取一帧媒体数据
    private boolean readPacket(boolean isBlocked) {
        try {
            //有效性检测
            if (ffmpeg == null || videoStreamInfo == null) {
                // Reads wait for a successful video probe, even when only audio data has been
                // pushed.
                return false;
            }
            //同步块
            synchronized ( ffmpeg ) {
                //读取一个帧包
                long packet = ffmpeg.ReadPacket(0, false, (source.length() > 0) ? true : isBlocked);
                //提取数据
                if (packet > 0 && videoBuffer != null) {
                    // By how it is used below, info[0] holds the packet's stream index and a
                    // positive info[4] marks a key frame.
                    long[] info = new long[16];
                    // Returns the payload length copied into videoBuffer; zero or less means there
                    // is nothing to deliver.
                    int result = ffmpeg.ReadPacketPayload(packet, info, videoBuffer);
                    //显示关键帧信息
                    if (info[4] > 0) Tools.Log.Print(0, "Key frame : " + result);
                    //输出视频数据
                    if (result > 0 && info[0] == videoStreamIndex && videoCallback != null) {
                        videoCallback.OnDemuxData(channelId, _VideoCodecID, videoBuffer, result,
                                (videoTimestamp > 0) ? videoTimestamp : 0, info[4]>0 );
                    }
                    //输出音频数据
                    if (result > 0 && info[0] == audioStreamIndex && audioCallback != null) {
                        // The audio payload is also handed over from videoBuffer, with the last
                        // audio timestamp and no key-frame flag.
                        audioCallback.OnDemuxData(channelId, audioCodecId, videoBuffer, result,
                                (audioTimestamp > 0) ? audioTimestamp : 0, false);
                    }
                    //解码并输出图像
                    if (result > 0 && info[0] == videoStreamIndex && decodeBuffer != null) {
						// Decoding happens inside the ffmpeg lock, so it never overlaps a push or
						// another read.
						int[] decodeInfo = new int[16];
						try {
							//解码
							if (ffmpeg != null) decodeSuccess = (ffmpeg.DecodePacket(packet, decodeInfo, decodeBuffer) > 0);
							//出错判断
							if (decodeSuccess) {
								//校正解码获得的图像尺寸
								if (decodeInfo[0] > 0) _VideoWidth = decodeInfo[0];
								// Dimensions from a successful decode replace the probed ones, so
								// the public size fields follow the actual pictures.
								if (decodeInfo[1] > 0) _VideoHeight = decodeInfo[1];
							}
							//输出日志
							Tools.Log.Print(0, "IsDecodeSuccess : " + decodeSuccess);
						} catch (Exception e) {
							Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
						}
                    }
                    //返回成功
                    return true;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        // Reached when no packet is available (packet not positive), when videoBuffer is null, or
        // after an exception.
        return false;
    }

    //获取音频流信息
    private JSONObject probeAudioStream() {
        // Same pattern as the video probe. It requires positive sample rate, channel count and
        // bits, and it can also start the demux thread.
        if (ffmpeg == null) return null;
        try {
            JSONObject result = ffmpeg.GetAudioStreamInfo();
            if (result != null) {
                //解析参数
                sampleRate = result.optInt("samplerate", 0);
                channels = result.optInt("channels", 0);
                bitsPerSample = result.optInt("bits", 0);
                //检查音频参数
                if (sampleRate > 0 && channels > 0 && bitsPerSample > 0) {
                    //创建内存
                    int bufferSize = sampleRate * channels * bitsPerSample / 8;
                    //解析参数
                    String codec = result.optString("codec", "");
                    // Defaults to 0 when the key is missing, unlike the video index, which
                    // defaults to -1.
                    audioStreamIndex = result.optInt("index", 0);
                    audioCodecId = AVCodec.GetCodecID(codec);
                    audioStreamInfo = result;
                    //分配缓冲区
                    if (videoBuffer == null || videoBuffer.length < bufferSize) {
                        // Holds one second of PCM: 8000 Hz, 1 channel, 16 bits gives 8000*1*16/8 =
                        // 16000 bytes.
                        videoBuffer = new byte[ bufferSize ];
                    }
                    Tools.Log.Print(2, "Codec : " + codec + " -> " + sampleRate + "/" + channels + "/" + bitsPerSample);
                    //计算1/4秒的语音数据大小
                    int audioFrameSize = sampleRate * channels * bitsPerSample / 8 / 4;
                    //触发回调
                    if (audioCallback != null) {
                        // The last argument is a quarter second of PCM, so that example gives
                        // 16000/4 = 4000 bytes.
                        audioCallback.OnProbeAudio(
                                channelId, codec, sampleRate, channels, bitsPerSample, audioFrameSize
                        );
                    }
                    //开启解复用线程
                    if (!demuxThread.isAlive()) {
                        demuxThread.start();
                    }
                    //返回数据
                    return audioStreamInfo;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        return null;
    }

    //读取一个帧包
    private boolean pumpPacket() {
        try {
            // Always passes false. Whether the read blocks therefore depends only on whether a
            // source was given.
            return readPacket(false);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        return false;
    }

    //绑定音频数据回调接口
    @Override
    public boolean BindAudioCallback(AbstractObject.IAudioDataCallback callback) {
        try {
            // The callback is stored before probing so OnProbeAudio reaches the new callback.
            audioCallback = callback;
            if (audioStreamInfo == null) audioStreamInfo = probeAudioStream();
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        return false;
    }

    //绑定视频数据回调接口
    @Override
    public boolean BindVideoCallback(AbstractObject.IVideoDataCallback callback) {
        try {
            videoCallback = callback;
            // When the probe fails the field stays null, and the next PushRawData for video
            // retries it.
            if (videoStreamInfo == null) videoStreamInfo = probeVideoStream();
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        return false;
    }

    //强制视频格式
    @Override
    public void ForceVideoFormat(String codec, int width, int height) {
        // Applies only to the current instance; Reset creates a new one without this setting.
        if (ffmpeg == null) return;
        try {
            //设置视频格式
            ffmpeg.ForceDecoder(codec, width, height);
            Tools.Log.Print(2, "Force Video Format : " + codec + " -> " + width + "x" + height);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    //获取FFMPEG节点
    public AVCodec.FFMpeg GetFFMpeg() {
        try {
            // The returned instance becomes stale after Release or Reset, which replace it.
            return ffmpeg;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        return null;
    }

    //是否解码成功
    public boolean IsDecodeSuccess() {
        // Reflects only the last decode attempt and is cleared by Reset.
        return decodeSuccess;
    }

    //输入码流数据
    @Override
    public boolean PushRawData(int streamId, byte[] buffer, int length, long timestamp) {
        // The lock on ffmpeg is reentrant, so the pumpPacket calls below can take it again inside
        // readPacket. The first pump runs even when the push then fails.
        try {
            //有效性检测
            if (ffmpeg == null) return false;
            //同步块
            synchronized ( ffmpeg ) {
                //提取媒体帧数据
                pumpPacket();
                //送入码流数据
                if (length <= 0 || ffmpeg.PutStreamRawData(buffer, length) <= 0) return false;
                //获取媒体流信息
                if ((streamId & 1 << 7) == 0 && videoStreamInfo == null) videoStreamInfo = probeVideoStream();
                // Bit 7 (0x80) set means audio and clear means video; for example, streamId 0x81
                // is audio and 0x01 is video.
                if ((streamId & 1 << 7) == 1 << 7 && audioStreamInfo == null) audioStreamInfo = probeAudioStream();
                //记录时间戳
                if ((streamId & 1 << 7) == 0 && timestamp >= 0) videoTimestamp = timestamp;
                // Negative timestamps leave the stored value unchanged.
                if ((streamId & 1 << 7) == 1 << 7 && timestamp >= 0) audioTimestamp = timestamp;
                //提取媒体帧数据
                pumpPacket();
                //返回结果
                return true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        return false;
    }

	//释放资源
    @Override
    public void Release() {
        try {
            // The thread is told to stop first; join then waits for it to leave its read before the
            // instance is released.
            if (demuxThread != null) { demuxThread.demuxer = null; demuxThread.join(); }
            //关闭资源
            if (ffmpeg != null) ffmpeg.Release();
            demuxThread = null;
            // Until the next Reset, readPacket and PushRawData return false and the probes return
            // null.
            ffmpeg = null;
        } catch (Exception e) {
            try {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            } catch (Exception e2) {
                Tools.ExceptionMsgPrintOut(e2, new Object() {}.getClass());
            }
        }
    }

    //重置解复用器
    @Override
    public void Reset() {
        try {
            // Reuses the current source but always passes options 0.
            Reset(source, 0);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    //重置解复用器
    public void Reset(String source, int options) {
        try {
            // The source must be non-null because its length is read here; an empty source is
            // logged as live input.
            Tools.Log.Print(2, "FFMpegDemuxer Reset : " + ((source.length() > 0) ? source : "Live"));
            // Stops and joins the old thread and frees the old instance before the fields are
            // overwritten.
            Release();
            //配置参数
            this.source = source;
            this.options = options;
            //创建视频组件
            ffmpeg = AVCodec.CreateFFMpeg( this.source, this.options );
            //联锁初始化数据
            synchronized ( ffmpeg ) {
                try {
                    //初始化参数
                    videoStreamIndex = -1;
                    _VideoWidth = 0;
                    _VideoHeight = 0;
                    _VideoCodecID = 0;
                    audioStreamIndex = -1;
                    sampleRate = 0;
                    channels = 0;
                    bitsPerSample = 0;
                    audioCodecId = 0;
                    videoStreamInfo = null;
                    audioStreamInfo = null;
                    decodeSuccess = false;
                    //初始化线程
                    if (demuxThread != null) demuxThread.demuxer = null;
                    // The new thread is not started here; a later successful probe starts it.
                    demuxThread = new DemuxThread();
                    demuxThread.demuxer = this;
                    //打印日志
                    Tools.Log.Print(2, "Reset FFMpegDemuxer Success");
                } catch (Exception e) {
                    Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    //设置解码缓冲区
    public boolean SetDecodeBuffer(byte[] buffer) {
        try {
            // The array is handed to DecodePacket as it is; null turns off the decode step in
            // readPacket.
            decodeBuffer = buffer;
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        return false;
    }

    //设置视频解析开关
    public void SetVideoParserEnable(boolean enabled) {
        if (ffmpeg == null) return;
        try {
            // Applies only to the current instance; a Reset creates a new one without this
            // setting.
            ffmpeg.SetVideoParserEnable( enabled );
            Tools.Log.Print(2, "SetVideoParserEnable : " + enabled);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }
}
