package com.torsavio.cloud;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import org.json.JSONObject;

public class P2PTunnel extends  AbstractObject.ITunnel{


    private  static final int frameInfoSize  =  24;
    private  static final int AUDIO_BUF_SIZE  =  16000;
    private  static final int AUDIO_SOURCE_MIC  =  1;


    private  static final int DEFAULT_CHANNEL_COUNT  =  8;


    /**
     * The same string is passed as the device UID to IOTC_Connect_ByUID_Parallel, so it must hold
     * that value before connectSession runs.
     */
    private       String  logTag  =  "";
    private       boolean  connecting  =  false;
    private       int     avIndex = -1;
    private       int     sessionId   =   -1;
    /**
     * -1 means never opened and -100 means closed by CloseChannel. Every check tests for a
     * negative value, so both count as unusable.
     */
    private       int[]   channelIds   =   new int[] { -1,  -1};
    private       int     channelCount    =   channelIds.length;
    private       int     audioChannelId  =   -1;

    private       Thread  connectThread      =   null;
    private       Thread  keepAliveThread   =   null;
    private       long    lastActivityTime    =   0;
    private       boolean autoReconnect   =   true;
    private       boolean forceRelay      =   false;
    /**
     * This is static, so the buffer mode is shared by every tunnel instance.
     */
    private       static  int     bufferMode;
    private       boolean audioChannelOpen    =   true;
    private       static final int    retryIntervalMs     =   2 * 1000;

    private       int     fps               =   0;
    private       double  audioLevelDb      =   0;


    /**
     * 保存会话信息
     */
    private             JSONObject      sessionInfo             =   new JSONObject();

    /**
     * 当前会话通道数
     */
    private             int             currentSessionIndex       =   -1;

    /**
     * 视频回调
     */
    private  AbstractObject.IVideoDataCallback   videoCallback  =  null;

    /**
     * 音频回调
     */
    private AbstractObject.IAudioDataCallback   audioDataCallback  =  null;




    /**
     * 建立会话
     * @return 是否成功
     */
    private boolean connectSession() {

        final String    logTag  =   this.logTag +   " ";

        try {

               // Only the check-and-start step holds the lock. A second caller returns false while
               // connecting is true, and the slow connect loop runs outside the lock.
               synchronized(this) {
                    if (IsCreating()) {
                        return false;
                    }

                    if (IsAlive()) {
                        return true;
                    }

                    this.connecting  =  true;
                    // Channels left over from the previous session are exited before their ids are
                    // reset. Negative entries, whether never opened or already closed, are
                    // skipped.
                    for (int i = 0; i < channelIds.length; i++) {

                        if (sessionId < 0 || channelIds[i] < 0)
                            continue;
                        AVAPIs.avClientExit(sessionId, i);
                        Tools.Log.Print(2, logTag + "try to close prev channel : " + i);
                    }

                    for (int i = 0; i < channelIds.length; i++) {
                        channelIds[i] = -1;
                    }


                    IOTCAPIs.IOTC_Connect_Stop();
                    Tools.Log.Print(2, logTag + "start to connect session");

                    avIndex   =   newSessionId(avIndex);
                    sessionId       =   avIndex < 0 ? avIndex : -1000;
                    // This value is overwritten after the line above, so sessionId always enters
                    // the loop negative and the first attempt always runs.
                    sessionId       =   -1000;
                }

                long        startTime   =   System.currentTimeMillis();
                // The loop runs while the index from newSessionId is valid and no session exists.
                // Success leaves sessionId at zero or above, so the continue below ends the loop
                // at this test. Negative codes not listed below retry at once, with no pause
                // between attempts.
                while (avIndex >= 0 && sessionId < 0) {

                    setConnectStatus(-1, 1);

                    if (forceRelay) {
                        IOTCAPIs.IOTC_Setup_P2PConnection_Timeout(0);
                        IOTCAPIs.IOTC_Setup_LANConnection_Timeout(0);
                    }

                    if (avIndex >= 0)
                        sessionId = IOTCAPIs.IOTC_Connect_ByUID_Parallel(this.logTag, avIndex);

                    if (sessionId < 0) {
                        Tools.Log.Print(2, logTag + "session connecting FAIL : " + Tools.GetIOTCAPIErrorDescription(sessionId));
                    } else {
                        continue;
                    }

                    // On -14 a fresh index is fetched from newSessionId and the loop retries. If
                    // that index comes back negative, the loop ends.
                    if (sessionId == -14) {
                        avIndex   =   newSessionId(avIndex);
                    }

                    // These codes end the retries. The switch below then maps the code to a
                    // status.
                    if (sessionId == -90
                            || sessionId == -41
                            || sessionId == -19
                            || sessionId == -24
                            || sessionId == -6
                            || sessionId == -22
                            || sessionId == -91
                            || sessionId == -61
                            || sessionId == -64
                            || sessionId == -59
                            || sessionId == -58
                            || sessionId == -57
                            || sessionId == -52
                            || sessionId == -48
                            || sessionId == -45
                            || sessionId == -10
                            || sessionId == -13
                            || sessionId == -1
                            ) {
                        break;
                    }
                }

                // avIndex is cleared on every path out of the loop, successful or not.
                avIndex       =   -1;

                if (sessionId >= 0) {

                    sessionInfo.put("SessionID",  sessionId);

                    Tools.Log.Print(2, logTag + "session builded : " + sessionId);
                    Tools.Log.Print(2, logTag + "-------- session init success --------");

                    // 频道打开结果，失败时记录失败频道的错误码
                    int     openResult  =   sessionId;

                    // openResult starts as the non-negative sessionId. It is replaced by the
                    // failing channel's entry in channelIds, so a failure carries that channel's
                    // value into the switch below.
                    if (OpenChannel(0) == false) {
                        openResult = channelIds[0];
                    } else {    // 主频道打开成功

                        if (audioChannelOpen)
                            resetRxFwUpdate(sessionId, 2000);

                        // 查询码流数量
                        currentSessionIndex = GetStreamCount(2000);


                        // 通道数不超过2时只开一个码流
                        if (channelCount <=2)
                            currentSessionIndex = 1;

                        // A failed or zero stream count from GetStreamCount falls back to one
                        // stream.
                        if (currentSessionIndex <=0) {
                            currentSessionIndex = 1;
                        }

                        // Extra channels start at index 1 and stop before the last entry of
                        // channelIds. With the two-entry array the bound is i < 1, so the body
                        // never runs and only channel 0 is opened.
                        for (int i = 1; i < channelIds.length - 1 && i < currentSessionIndex; i++) {
                            if (OpenChannel(i)) {
                                continue;
                            }

                            openResult = channelIds[i];
                            break;
                        }


                        // 全部频道打开成功才算成功
                        if (openResult >= 0 && currentSessionIndex > 0) {
                            // The keep-alive thread is started only when autoReconnect is set.
                            // lastActivityTime is stamped at the moment the session becomes
                            // usable.
                            if (autoReconnect)
                                EnableKeepAlive(true);
                            connecting  =  false;
                            lastActivityTime    =   System.currentTimeMillis();

                            getSessionInfo();

                            Tools.Log.Print(2, logTag + "Session init OK , channels count : " + currentSessionIndex);
                            Tools.Log.Print(2, logTag + "Session Mode : " + GetConnectionMode());
                            Tools.Log.Print(2, logTag + "-------- session start success --------");
                            return true;
                        }
                    }

                    // The session is released, and sessionId takes the channel result, so the
                    // switch reports why the channel failed rather than the session.
                    releaseSession(true);
                    sessionId = openResult;
                }

                // Translates the error code into a connect status. -6 also reinitialises the IOTC
                // socket, and codes not listed report status 0.
                switch (sessionId) {
                    case -90 :
                        setConnectStatus(-1, -5);
                        break;
                    case -48 :
                        setConnectStatus(-1, -8);
                        break;
                    case -24 :
                        setConnectStatus(-1, -5);
                        break;
                    case -22 :
                    case -14 :
                        setConnectStatus(-1, -6);
                        break;
                    case -12 :
                        setConnectStatus(-1, -5);
                        break;
                    case -10 :
                        setConnectStatus(-1, -7);
                        break;
                    case -6 :
                        IOTCAPIs.IOTC_ReInitSocket(0);
                        setConnectStatus(-1, -6);
                        break;
                    case -1 :
                        setConnectStatus(-1, -6);
                        break;
                    case -19 :
                        setConnectStatus(-1, -5);
                        break;
                    case -18 :
                        setConnectStatus(-1, -6);
                        break;
                    default:
                        setConnectStatus(-1, 0);
                        break;
                }

                Tools.Log.Print(4, logTag + "--------> session init FAIL : " + Tools.GetIOTCAPIErrorDescription(sessionId));

        } catch (Exception e) {
            connecting  =  false;
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        // connecting is cleared on every failing exit, including after an exception. The success
        // path clears it before returning true.
        connecting  =  false;
        return false;
    }



    /**
     * 启动对讲录音线程，录到的数据通过音频频道发送
     */
    private  boolean  startTalkingLoop() {
        try {
            // A talk thread starts only when the audio channel is open and no thread is already
            // running. connectThread is reset to null when the loop ends, so talking can be
            // started again.
            if (audioChannelId >= 0 && connectThread ==null ) {

                connectThread   =  new Tools.SafeThread(null, Tools.GetFunctionName(new Object().getClass())) {

                    @Override
                    public void Processor() {

                        final String    logTag  =  "DoTalking ";

                        synchronized (this) {
                            byte[]  buf = new byte[512];

                            // AUDIO_BUF_SIZE is used here as the sample rate, 16000 Hz. With 8-bit
                            // mono audio, each 512-byte read holds 32 ms of sound.
                            // VOICE_COMMUNICATION is chosen from API 16 and MIC below that.
                            AudioRecord recordInstance = new AudioRecord(Build.VERSION.SDK_INT >= 16 ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC, AUDIO_BUF_SIZE,
                                    AudioFormat.CHANNEL_IN_MONO,	AudioFormat.ENCODING_PCM_8BIT, buf.length);

                            try {

                                recordInstance.startRecording();
                                // Recording continues until audioChannelId becomes negative. The
                                // recorder is stopped and released in finally, even when an
                                // exception occurs.
                                while (audioChannelId >= 0) {

                                    int readSize    =   recordInstance.read(buf, 0, buf.length);

                                    if (readSize > 0) {
                                        // buf is reused by the next read, so each send gets its
                                        // own copy.
                                        byte[]  frame   =   ((byte[])buf.clone());
                                        sendAudioData(frame, frame.length);
                                    }
                                }
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                            } finally {
                                recordInstance.stop();
                                recordInstance.release();
                            }

                            connectThread   =   null;
                            Tools.Log.Print(2, logTag + "Stop");
                        }
                    }
                };

                connectThread.start();
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        return false;
    }


    /**
     * 启动对讲录音线程（小帧，记录每次读取的长度）
     */
    private  boolean startTalkingLogged(int format) {
        try {
            if (audioChannelId >= 0 && connectThread ==null ) {

                connectThread   =  new Tools.SafeThread(null, Tools.GetFunctionName(new Object().getClass())) {

                    @Override
                    public void Processor() {

                        final String    logTag  =  "DoTalking ";

                        synchronized (this) {
                            final int   frameSize   =   256;
                            byte[]  buf = new byte[frameSize];

                            // Each 256-byte read holds 16 ms at 16000 one-byte samples per second.
                            // The recorder's internal buffer is five frames, 1280 bytes, which is
                            // 80 ms.
                            AudioRecord aecRecorder = new AudioRecord(Build.VERSION.SDK_INT >= 16 ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC, AUDIO_BUF_SIZE,
                                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_8BIT, frameSize * 5);
                            try {

                                aecRecorder.startRecording();


                                while (audioChannelId >= 0) {

                                    int readSize = aecRecorder.read(buf, 0, frameSize);

                                    if (readSize > 0) {
                                        Tools.Log.Print(2, logTag + " : " + readSize);
                                        byte[]  frame   =   ((byte[])buf.clone());
                                        sendAudioData(frame, frame.length);
                                    }
                                }
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object().getClass());
                            } finally {
                                aecRecorder.stop();
                                aecRecorder.release();
                            }

                            connectThread   =   null;
                            Tools.Log.Print(2, logTag + "Stop");
                        }
                    }
                };

                connectThread.start();
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return false;
    }



    /**
     * 启动对讲录音线程，同时计算录音音量（分贝）
     */
    private  void startTalkingLevelMeter() {
        try {
            if (audioChannelId >= 0 && connectThread ==null ) {

                connectThread   =  new Tools.SafeThread(null, Tools.GetFunctionName(new Object() {}.getClass())) {

                    @Override
                    public void Processor() {

                        final String    logTag  =  "DoTalking ";

                        synchronized (this) {
                            // The level is reset at the start of each talk session, so a stale
                            // reading from a previous session is never shown.
                            audioLevelDb    =   0;
                            byte[]  buf = new byte[512];

                            AudioRecord aecRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_BUF_SIZE,
                                    AudioFormat.CHANNEL_IN_MONO,	AudioFormat.ENCODING_PCM_8BIT, buf.length);
                            try {

                                aecRecorder.startRecording();

                                while (audioChannelId >= 0) {

                                    if (aecRecorder.read(buf, 0, buf.length) > 0) {

                                        byte[]  frame   =   ((byte[])buf.clone());
                                        sendAudioBuffer(frame, frame.length);
                                    }

                                    double lenmax = 0;

                                    // Pairs of bytes are read as little-endian 16-bit values.
                                    // Values of 32768 and above are folded to 65535 minus the
                                    // value, so bytes FF FF give 0. buf.length is even, so
                                    // lencount + 1 stays in range.
                                    for (int lencount = 0; lencount < buf.length; lencount = lencount + 2) {

                                        int nLenSrc =   (buf[lencount] & 0xFF) + ((buf[lencount + 1] & 0xFF) << 8);
                                        if (nLenSrc >= 32768) {
                                            nLenSrc = 65535 - nLenSrc;
                                        }
                                        lenmax += (double) Math.abs(nLenSrc);
                                    }

                                    // The +1 keeps the logarithm at 0 or above, so silence reads 0
                                    // dB. For example, a sum of 9216 over 512 bytes gives 9216 /
                                    // 512 / 2 + 1 = 10, which is 10 dB.
                                    audioLevelDb   =   10.0d * Math.log10(lenmax / (double)buf.length / 2.0d + 1.0d);
                                }
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                            } finally {
                                aecRecorder.stop();
                                aecRecorder.release();
                            }

                            connectThread   =   null;
                            Tools.Log.Print(2, logTag + "Stop");
                        }
                    }
                };

                connectThread.start();
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }


    @Override
    public boolean BindAudioCallback(AbstractObject.IAudioDataCallback callback) {
        // Only one callback is kept, and a later bind replaces it.
        this.audioDataCallback = callback;
        return true;
    }

    @Override
    public boolean BindVideoCallback(AbstractObject.IVideoDataCallback callback) {
        this.videoCallback = callback;
        return true;
    }


    /**
     * 关闭频道
     * @param channelIndex 频道号（请看枚举）
     * @return 是否执行成功
     */
    public boolean  CloseChannel(final int channelIndex) {
        try {
            // An index outside channelIds returns false without touching the SDK.
            if (channelIndex < 0 || channelIndex >= channelIds.length) {
                return  false;
            }

            Tools.Log.Print(2, logTag + " try to close channel : " + channelIndex);

            if (channelIds[channelIndex] >= 0) {
                try {
                    StopStream(channelIndex);
                    setConnectStatus(channelIndex,   0);
                } catch (Exception e) {
                    Tools.ExceptionMsgPrintOut(e, new Object().getClass());
                }
                AVAPIs.avClientStop(channelIds[channelIndex]);
            }

            // The channel is exited even when its id is already negative. Its entry is then set to
            // -100, so the reconnect loop in connectSession will not exit it again.
            AVAPIs.avClientExit(sessionId, channelIndex);

            channelIds[channelIndex] = -100;
            Tools.Log.Print(2, logTag + " close channel : " + channelIndex);

            return true;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        return  false;
    }

    public boolean  ClosePlaybackChannel(final int channelIndex, final int playbackChannelIndex) {
        try {
            if (channelIndex < 0 || channelIndex >= channelIds.length) {
                return  false;
            }

            if (playbackChannelIndex < 0 || playbackChannelIndex >= channelIds.length) {
                return  false;
            }

            // An already closed playback channel counts as success. The stream is stopped on
            // channelIndex, but the exit and stop act on playbackChannelIndex.
            if (channelIds[playbackChannelIndex] < 0)
                return  true;

            Tools.Log.Print(2, logTag + " ClosePlaybackChannel");
            StopStream(channelIndex);

            Tools.Log.Print(2, logTag + " try to close playback channel : " + channelIndex + "/" + playbackChannelIndex);
            AVAPIs.avClientExit(sessionId, playbackChannelIndex);
            AVAPIs.avClientStop(channelIds[playbackChannelIndex]);
            channelIds[playbackChannelIndex] = -100;
            Tools.Log.Print(2, logTag + " close playback channel : " + channelIndex + "/" + playbackChannelIndex);
            return true;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }

        return  false;
    }


    /**
     * 清除所有缓冲
     * @param channelIndex 频道号（请看枚举）
     */
    public  void  ClearAllBuffer(final int channelIndex) {
        try {
            if (channelIndex < 0
                    || channelIndex >= channelIds.length) {
                return;
            }

            // This takes the same lock as the check-and-start block in connectSession.
            synchronized(this) {
                ClearVideoBuffer(channelIndex);
                ClearAudioBuffer(channelIndex);
                if (channelIds[channelIndex] >= 0)
                    AVAPIs.avClientCleanBuf(channelIds[channelIndex]);
                Tools.Log.Print(0, logTag + " force clear all buffer : " + channelIndex);
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }


    /**
     * 清除音频缓冲
     * @param channelIndex 频道号（请看枚举）
     */
    public void  ClearAudioBuffer(final int channelIndex) {
        try {
            // There is no bounds check here. An out-of-range index throws, and the exception is
            // caught and logged. With bufferMode 1 the local buffers are left untouched.
            if (bufferMode != 1 && channelIds[channelIndex] >= 0)
                AVAPIs.avClientCleanLocalBuf(channelIds[channelIndex]);
            Tools.Log.Print(0, logTag + " force clear audio buffer : " + channelIndex);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    /**
     * 清除视频缓冲
     * @param channelIndex 频道号（请看枚举）
     */
    public void  ClearVideoBuffer(final int channelIndex) {
        try {
            // Clears both the local video buffer and the general local buffer of the channel.
            if (bufferMode != 1 && channelIds[channelIndex] >= 0)
                AVAPIs.avClientCleanLocalVideoBuf(channelIds[channelIndex]);
            if (bufferMode != 1 && channelIds[channelIndex]>= 0)
                AVAPIs.avClientCleanLocalBuf(channelIds[channelIndex]);
            Tools.Log.Print(0, logTag + " force clear video buffer : " + channelIndex);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }


    /**
     * 检查回放模式
     * @return 1 正在回放，0 未在回放，-1 失败
     */
    public int  CheckFilePlayingMode(final int channelIndex, final int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            // Only the first byte of the response is read, and any positive value means playing.
            // An invalid or unopened channel, a missing response or an exception all return -1.
            if (channelIndex >= 0 && channelIndex < channelIds.length && channelIds[channelIndex] >= 0) {
                byte[]  response =  SendCommandAndWaitResp(channelIndex,
                        4194, P2PCommand.SMsgAVIoctrlCheckFileplaingStatus_Resp.parseContent(), timeout);
                if (response != null) {
                    P2PCommand.SMsgAVIoctrlCheckFileplaingStatus_Resp   resp    =   new  P2PCommand.SMsgAVIoctrlCheckFileplaingStatus_Resp();
                    resp.status  =   response[0];
                    return  resp.status > 0 ? 1 : 0;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return -1;
    }


    /**
     * 删除回放文件(FW1）
     *
     * @param channelIndex
     * @param day
     * @param plantimehour
     * @param timeout
     * @return
     */
    public boolean  DeletePlayback(final int channelIndex, P2PCommand.STimeDay day, final int plantimehour, final int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
            // The first field is channelIndex plus plantimehour. A null day is sent as 16 zero
            // bytes. Success needs response[0] == 8 and response[4] == 0.
            byte[]  response  =
                    SendCommandAndWaitResp(channelIndex, 794,
                            P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(channelIndex + plantimehour, 8,
                                    0, day != null ? day.toByteArray() : new byte[16]), timeout);

            if (response != null) {
                if (response[0] == 8
                        && response[4] == 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object() {}.getClass()) + "  FAIL");
        return false;
    }
    /**
     * 删除回放文件（FW2）
     * @param channelIndex 频道号（请看枚举）
     * @param timeout   超时时间
     * @return
     */
    public boolean  DeletePlayback_FW2(final int channelIndex, P2PCommand.STimeDay day, final int plantimehour, final int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
            // Unlike DeletePlayback, day must not be null here. A null day throws, the exception
            // is caught, and the call returns false. Success is judged only on response[8] == 1.
            byte[]  response  =
                    SendCommandAndWaitResp(channelIndex, 794,
                            P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(channelIndex + plantimehour,
                                    17, 0, day.toByteArray()), timeout);

            if (response != null) {
                if (response[8] == 0x1) {
                    return true;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object() {}.getClass()) + "  FAIL");
        return false;
    }




    /**
     * 删除配对摄像机
     * @param channelIndex 频道号（请看枚举）
     * @return
     */
    public byte[]   DeletePairCamera(final int channelIndex, final int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
            // The request always goes out on channel 0. Only the low 8 bits of channelIndex are
            // sent, and the raw response is returned, or null on failure.
            byte[]  buf =  SendCommandAndWaitResp(0, 4150,
                    new byte[] {(byte)(channelIndex & 0xFF)},
                    65, timeout);

            if (buf  !=  null) {
                Tools.Log.Print(2, logTag + " send " + Tools.GetFunctionName(new Object().getClass()) + " successsuccess");
                return  buf;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object() {}.getClass()) + "  FAIL");
        return  null;
    }


    /**
     * 添加场景
     * @param channelIndex 频道号（请看枚举）
     * @param name 名称
     * @param timeout 超时时间
     * @return
     */
    public  boolean AddSceneInfo(final int channelIndex, final String name, final int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] nameArry = new byte[256];
            // The name uses the platform default charset and is zero-padded to a fixed 256-byte
            // field. A longer or null name throws, and the call returns false.
            byte[] nameBytes = name.getBytes();
            System.arraycopy(nameBytes, 0, nameArry, 0, nameBytes.length);
            byte[]  buf =  SendCommandAndWaitResp(0, 1562,
                    P2PCommand.SMsgAVIoctrlSetAddSceneHeadReq.parseContent(channelIndex, nameArry),
                    2048, timeout);

            if (buf  !=  null) {
                Tools.Log.Print(2, logTag + " add scene :  " + name + " SUCCESS");
                return  true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    /**
     * 添加传感器
     * @param channelIndex 频道号（请看枚举）
     * @param timeout 超时时间
     * @return 是否执行成功
     */
    public boolean  AddSensorInfo(final int channelIndex, final int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[]  buf =  SendCommandAndWaitResp(0, 1538,
                    P2PCommand.SMsgAVIoctrlSetAddSensorReq.parseContent(channelIndex),
                    2048, timeout);

            if (buf  !=  null) {
                 Tools.Log.Print(2, logTag + " add sensor :  SUCCESS");
                return  true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    /**
     * 添加房间信息
     * @param channelIndex 频道号（请看枚举）
     * @param name 名称
     * @param timeout 超时时间
     * @return
     */
    public boolean  AddRoomInfo(final int channelIndex, final String name, final int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            // Unlike AddSceneInfo, this encodes the name as UTF-8. Names over 256 bytes throw and
            // return false.
            byte[] nameArry = name.getBytes("UTF-8");
            byte[] newNameArry = new byte[256];
            System.arraycopy(nameArry, 0, newNameArry, 0, nameArry.length);
            byte[]  buf =  SendCommandAndWaitResp(0, 1550,
                    P2PCommand.SMsgAVIoctrlSetAddRoomReq.parseContent(channelIndex, newNameArry),
                    2048, timeout);
            if (buf  !=  null) {
                Tools.Log.Print(2, logTag + " add room :  " + name + " SUCCESS");
                return  true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }


    /**
     * 开启或关闭保活线程
     * @param enabled true/false
     */
    public void     EnableKeepAlive(final boolean enabled) {
        try {
            autoReconnect   =   enabled;
            if (autoReconnect  &&  keepAliveThread  ==  null) {
                keepAliveThread =   new Thread(keepAliveTask);
                keepAliveThread.start();
            } else if (!autoReconnect && keepAliveThread != null) {
                // Disabling waits up to 100 ms for the thread and then interrupts it. If join
                // throws, keepAliveThread keeps its old reference.
                keepAliveThread.join(100);
                keepAliveThread.interrupt();
                keepAliveThread = null;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

}
