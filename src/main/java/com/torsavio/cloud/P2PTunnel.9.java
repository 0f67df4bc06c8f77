package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;
import org.json.JSONObject;

public class P2PTunnel extends AbstractObject.ITunnel {

    //-- ---- -- member variable -- ---- --//
    private String logTag                           = "";
    private String account                          = "";
    private String password                         = "";
    private int sessionId                           = -1;

    // for channel
    private int[]channelModes                       = new int[]{ 1 };
    /**
     * Two channel slots, where -1 means the slot has no open AV channel. The stream and playback
     * methods index this array directly, so a channel argument outside 0..1 throws.
     */
    private int[]channelIds2                         = new int[]{ -1, -1 };
    private int currentChannel                      = -1;
    private boolean isStopping                      = false;

    // others
    private static final int frameInfoSize          = 24;
    private boolean avSync                          = false;
    private boolean avInOneStream                   = false;
    private static final int AUDIO_SOURCE_MIC       = 1;
    private VideoThread videoThread                 = null;
    private AudioThread audioThread                 = null;
    private static final int retryIntervalMs        = 2000;
    private boolean autoReconnect                   = true;

    // callbacks
    private AbstractObject.IAudioDataCallback audioDataCallback = null;
    private ICommandCallback commandCallback        = null;
    private Thread callbackThread                   = null;

    //-- ---- -- member function -- ---- --//
    public int SetVideoOut(int dwChn, int dwOutIndex, int dwReserve)
    {
        try {
            Tools.Log.Print(2,logTag+" enter "+Tools.GetFunctionName(new Object().getClass()));
            // Both the index range and an open channel are required. Otherwise, and on a missing
            // reply or any exception, the result is -1.
            if ((dwChn>=0)&&(dwChn<channelIds2.length)&&(channelIds2[dwChn]>=0)) {
                // 1076: set video out request
                byte[]byteArray = SendCommandAndWaitResp(
                        dwChn,
                        1076,
                        P2PCommand.SMsgAVIoctrlSetVideoOutReq.parseContent(
                                channelIds2[dwChn],
                                dwOutIndex),
                        dwReserve
                );
                if (byteArray!=null) {
                    P2PCommand.SMsgAVIoctrlSetVideoOutResp resp = new P2PCommand.SMsgAVIoctrlSetVideoOutResp();

                    // Both little-endian ints are read, so the reply must hold at least 8 bytes.
                    // The value returned is the one at offset 4.
                    resp.a = P2PCommand.Packet.byteArrayToInt_Little(byteArray, 0);
                    resp.b = P2PCommand.Packet.byteArrayToInt_Little(byteArray, 4);

                    return resp.b;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e ,new Object().getClass());
        }
        Tools.Log.Print(4,logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public JSONObject SetWeekSchedule(int dwChn, byte[]byteArray, int dwReserve)
    {
        try {
            Tools.Log.Print(2,logTag+" enter "+Tools.GetFunctionName(new Object().getClass()));
            // 4168: week schedule request
            byte[]ret = SendCommandAndWaitResp(
                    0,
                    4168,
                    P2PCommand.SMsgAVIoctrlWeekSchedule.parseContent((byte) dwChn,byteArray),
                    512,
                    dwReserve
            );
            if (ret!=null) {
                P2PCommand.SMsgAVIoctrlWeekSchedule schedule = new P2PCommand.SMsgAVIoctrlWeekSchedule();

                schedule.buffer = ret;

                JSONObject json = new JSONObject();
                // Bytes 1 to 7 map to Sunday through Saturday, and byte 0 is left out. A reply
                // shorter than 8 bytes throws, and the method returns null.
                json.put("Sun", schedule.buffer[1]);
                json.put("Mon", schedule.buffer[2]);
                json.put("Tue", schedule.buffer[3]);
                json.put("Wed", schedule.buffer[4]);
                json.put("Thu", schedule.buffer[5]);
                json.put("Fri", schedule.buffer[6]);
                json.put("Sat", schedule.buffer[7]);

                return json;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e ,new Object().getClass());
        }
        Tools.Log.Print(4,logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    public boolean SetWifi(String szSSID, String szPassword, int dwWifiMode, int dwReserved1, int dwReserved2)
    {
        try {
            Tools.Log.Print(2,logTag+" enter "+Tools.GetFunctionName(new Object().getClass()));
            // 834: set wifi request
            byte[]ret = SendCommandAndWaitResp(
                    0,
                    834,
                    P2PCommand.SMsgAVIoctrlSetWifiReq.parseContent(szSSID.getBytes(), szPassword.getBytes(), (byte)dwWifiMode, (byte)dwReserved1),
                    dwReserved2
            );
            // Any reply counts as success; its content is not checked.
            if (ret!=null) {
                Tools.Log.Print(2,logTag+" set wifi to : "+szSSID);
                return true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e ,new Object().getClass());
        }
        Tools.Log.Print(4,logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    @Override
    public boolean Start()
    {
        try {
            // Up to three connect attempts. An exception ends them early and returns false.
            for (int i=0; i<3;i++) {
                if (connectSession()) return true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e ,new Object() {}.getClass());
        }
        return false;
    }

    public boolean Start(boolean autoReconnect)
    {
        try {
            // The flag is stored even when the connection attempts fail.
            this.autoReconnect = autoReconnect;

            return Start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e ,new Object() {}.getClass());
        }
        return false;
    }

    /**
     * Starts one polling thread that passes device commands from every open channel to
     * commandCallback. It does nothing without a callback or when the thread already exists.
     */
    public void StartAllCommandCallback()
    {
        if (commandCallback==null) return;
        if (callbackThread!=null) return;

        try {
            callbackThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The loop ends only when callbackThread is cleared. Errors in one pass
                        // are caught so polling continues.
                        while (callbackThread!=null) {
                            try
                            {
                                Thread.sleep(1);

                                for (int i=0,ii=channelIds2.length;i<ii;i++) {
                                    // A negative entry in channelIds2 marks a channel that is not
                                    // open and is skipped.
                                    if (channelIds2[i]>=0) {
                                        int[]ioType = new int[]{-1};
                                        byte[]byteArray = new byte[2048];
                                        int n = AVAPIs.avRecvIOCtrl(channelIds2[i], ioType, byteArray, byteArray.length, 30);
                                        if (n>=0) {
                                            // The callback receives the whole 2048-byte buffer,
                                            // not only the n bytes received. It is given the
                                            // channel index, not the AV channel id.
                                            if (commandCallback != null) commandCallback.OnData(ioType[0],i,byteArray);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e ,new Object() {}.getClass());
                            }
                        }
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e ,new Object() {}.getClass());
                    }
                }
            });
            callbackThread.start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e ,new Object() {}.getClass());
        }
    }

    public JSONObject StartPlayback(int dwChn, long dwTmSecond, int dwReserved1, int dwReserved2)
    {
        try {
            Tools.Log.Print(2,logTag+" enter "+Tools.GetFunctionName(new Object().getClass()));
            int quality = 16;
            int format = 0;

            // 794: record play start
            byte[]ret = SendCommandAndWaitResp(
                    dwChn,
                    794,
                    P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(dwChn+dwReserved1,quality,format,dwTmSecond),
                    dwReserved2);
            if (ret!=null) {
                JSONObject json     = new JSONObject();
                int state           = P2PCommand.Packet.byteArrayToInt_Little(ret,0);
                int createIndex     = P2PCommand.Packet.byteArrayToInt_Little(ret,4);
                int duration        = P2PCommand.Packet.byteArrayToInt_Little(ret,8);
                Tools.Log.Print(2,logTag + " "+Tools.GetFunctionName(new Object().getClass()) + " : "+dwTmSecond);
                Tools.Log.Print(2,
                        logTag + " "+Tools.GetFunctionName(new Object().getClass())
                        + " parse playback --> index = " + createIndex
                        + ", state = " + state
                        + ", duration = " + duration
                );

                // A negative createIndex skips the connect attempts and goes straight to the
                // failure path below, which logs the slot and closes the channel.
                if (createIndex>=0) {
                    String account      = this.account;
                    String password     = this.password;
                    int sid             = createIndex;
                    // Converts the millisecond wait to whole seconds, rounded up by one. For
                    // example, 2500 gives 3 and 0 gives 1.
                    int timeoutSec      = ((dwReserved2 / 1000) + 1);

                    // Set before the loop so another thread can clear isStopping to cut the
                    // remaining attempts short.
                    isStopping = true;

                    // At most three connect attempts, each preceded by a 300 ms pause, so a full
                    // failure takes at least 900 ms plus the connect timeouts.
                    for (int i=0;i<3;i++) {
                        if (!isStopping) break;
                        Thread.sleep(300);

                        // currentChannel must already be a valid index into channelIds2. With its
                        // initial value of -1, this write throws and the method returns null.
                        channelIds2[currentChannel]  = AVAPIs.avClientStart2(
                                sessionId,
                                account,
                                password,
                                timeoutSec,
                                new int[]{-1},
                                sid,
                                channelModes
                        );
                        if (channelIds2[currentChannel]>=0) break;
                    }

                    if ((channelIds2[currentChannel]>=0) && StartStreamThread(dwChn,currentChannel)) {
                        // A device that reports no positive duration is given 1000 instead.
                        duration = (duration > 0) ? duration : 1000;

                        json.put("channel",currentChannel);
                        json.put("duration",duration);

                        SetAVSync(false);

                        Tools.Log.Print(2,
                                logTag + " "+Tools.GetFunctionName(new Object().getClass())
                                + " SUCCESS --> ch " + currentChannel
                                + "["+channelIds2[currentChannel]+"]"
                                + " / " + duration);

                        return json;
                    }
                }

                Tools.Log.Print(4,logTag + " "+Tools.GetFunctionName(new Object().getClass())+" FAIL : "+Tools.GetAVAPIErrorDescription(channelIds2[currentChannel]));
                // The slot holds the playback index, not the failed connect result, when
                // ClosePlaybackChannel runs.
                channelIds2[currentChannel] = createIndex;
                ClosePlaybackChannel(dwChn,currentChannel);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e ,new Object().getClass());
        }
        return null;
    }

    public JSONObject StartPlayback(int dwChn, P2PCommand.STimeDay tmp, int dwReserved1, int dwReserved2)
    {
        try
        {
            Tools.Log.Print(2,logTag+" enter "+Tools.GetFunctionName(new Object(){}.getClass()));
            // Format 1 with an STimeDay payload, where the long overload sends format 0 with
            // seconds.
            byte[]sendByteArray = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(dwChn+dwReserved1,16,1,tmp.toByteArray());
            // These two values are read from the outgoing request, not from the reply. They are
            // logged only and are replaced by the reply values below.
            int state = P2PCommand.Packet.byteArrayToInt_Little(sendByteArray, 0);
            int createIndex = P2PCommand.Packet.byteArrayToInt_Little(sendByteArray, 4);
            Tools.Log.Print(2,logTag + " AVIOCTRL_RECORD_PLAY_START : "+state+" / "+createIndex);

            // 794: record play start
            byte[]recvByteArray = SendCommandAndWaitResp(
                    dwChn,
                    794,
                    sendByteArray,
                    dwReserved2);

            if (recvByteArray!=null) {
                JSONObject json     = new JSONObject();
                state               = P2PCommand.Packet.byteArrayToInt_Little(recvByteArray,0);
                createIndex         = P2PCommand.Packet.byteArrayToInt_Little(recvByteArray,4);
                int duration        = P2PCommand.Packet.byteArrayToInt_Little(recvByteArray,8);
                Tools.Log.Print(2,logTag + " "+Tools.GetFunctionName(new Object(){}.getClass()) + " : "+tmp.getTimeInMillis(true));
                Tools.Log.Print(2,
                        logTag + " "+Tools.GetFunctionName(new Object(){}.getClass())
                        + " parse playback --> index = " + createIndex
                        + ", state = " + state
                        + ", duration = " + duration
                );

                // A negative index is returned as a JSON with that negative channel, not as null.
                // Callers must check the channel sign as well as null.
                if (createIndex<0) {
                    json.put("channel",createIndex);
                    json.put("duration",duration);
                    return json;
                }

                String account      = this.account;
                String password     = this.password;
                int timeoutSec      = ((dwReserved2 / 1000) + 1);

                isStopping = true;

                for (int i=0;i<3;i++) {
                    if (isStopping == false) break;
                    Thread.sleep(300);

                    channelIds2[currentChannel]  = AVAPIs.avClientStart2(
                            sessionId,
                            account,
                            password,
                            timeoutSec,
                            new int[]{-1},
                            createIndex,
                            channelModes
                    );
                    if (channelIds2[currentChannel] >= 0) break;
                    Tools.Log.Print(4,logTag + " "+Tools.GetFunctionName(new Object(){}.getClass())+" Try avClientStart FAIL : "+Tools.GetAVAPIErrorDescription(channelIds2[currentChannel]));
                }

                if ((channelIds2[currentChannel] >= 0) && StartStreamThread(dwChn,currentChannel)) {
                    duration = (duration > 0) ? duration : 1000;

                    json.put("channel",currentChannel);
                    json.put("duration",duration);

                    SetAVSync(false);

                    Tools.Log.Print(2,
                            logTag + " "+Tools.GetFunctionName(new Object(){}.getClass())
                            + " SUCCESS --> ch " + dwChn
                            + "["+currentChannel+"]"
                            + " = " + channelIds2[currentChannel]
                            + " / " + duration);
                    return json;
                } else {
                    Tools.Log.Print(4,logTag + " "+Tools.GetFunctionName(new Object(){}.getClass())+" FAIL : "+Tools.GetAVAPIErrorDescription(channelIds2[currentChannel]));
                    // The slot is reset to the playback index before ClosePlaybackChannel, the
                    // same as in the other overload.
                    channelIds2[currentChannel] = createIndex;
                    ClosePlaybackChannel(dwChn,currentChannel);
                    return null;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e ,new Object(){}.getClass());
        }
        return null;
    }

    public JSONObject StartPlayback_NEW(
            int dwChn,
            P2PCommand.STimeDay tmp,
            int dwReserved1,
            int dwReserved2
    ) {
        try
        {
            Tools.Log.Print(2,logTag+" enter "+Tools.GetFunctionName(new Object(){}.getClass()));
            byte[]sendByteArray = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(dwChn+dwReserved1,16,1,tmp.toByteArray());
            int state = P2PCommand.Packet.byteArrayToInt_Little(sendByteArray, 0);
            int createIndex = P2PCommand.Packet.byteArrayToInt_Little(sendByteArray, 4);
            Tools.Log.Print(2,logTag + " AVIOCTRL_RECORD_PLAY_START : "+state+" / "+createIndex);

            // 794: record play start
            byte[]recvByteArray = SendCommandAndWaitResp(
                    dwChn,
                    794,
                    sendByteArray,
                    dwReserved2);

            if (recvByteArray!=null) {
                JSONObject json     = new JSONObject();
                state               = P2PCommand.Packet.byteArrayToInt_Little(recvByteArray,0);
                createIndex         = P2PCommand.Packet.byteArrayToInt_Little(recvByteArray,4);
                int duration        = P2PCommand.Packet.byteArrayToInt_Little(recvByteArray,8);
                Tools.Log.Print(2,logTag + " "+Tools.GetFunctionName(new Object(){}.getClass()) + " : "+tmp.getTimeInMillis(true));
                Tools.Log.Print(2,
                        logTag + " "+Tools.GetFunctionName(new Object(){}.getClass())
                        + " parse playback --> index = " + createIndex
                        + ", state = " + state
                        + ", duration = " + duration
                );

                // Same as the STimeDay overload: a negative index comes back in the JSON instead
                // of null.
                if (createIndex<0) {
                    json.put("channel",createIndex);
                    json.put("duration",duration);
                    return json;
                }

                String account      = this.account;
                String password     = this.password;
                int timeoutSec      = ((dwReserved2 / 1000) + 1);

                isStopping = true;

                for (int i=0;i<3;i++) {
                    if (isStopping == false) break;
                    Thread.sleep(300);

                    channelIds2[currentChannel]  = AVAPIs.avClientStart2(
                            sessionId,
                            account,
                            password,
                            timeoutSec,
                            new int[]{-1},
                            createIndex,
                            channelModes
                    );
                    if (channelIds2[currentChannel] >= 0) break;
                    Tools.Log.Print(4,logTag + " "+Tools.GetFunctionName(new Object(){}.getClass())+" Try avClientStart FAIL : "+Tools.GetAVAPIErrorDescription(channelIds2[currentChannel]));
                }

                if ((channelIds2[currentChannel] >= 0) && StartStreamThread(dwChn,currentChannel)) {
                    duration = (duration > 0) ? duration : 1000;

                    json.put("channel",currentChannel);
                    json.put("duration",duration);

                    SetAVSync(false);

                    Tools.Log.Print(2,
                            logTag + " "+Tools.GetFunctionName(new Object(){}.getClass())
                            + " SUCCESS --> ch " + dwChn
                            + "["+currentChannel+"]"
                            + " = " + channelIds2[currentChannel]
                            + " / " + duration);
                    return json;
                } else {
                    Tools.Log.Print(4,logTag + " "+Tools.GetFunctionName(new Object(){}.getClass())+" FAIL : "+Tools.GetAVAPIErrorDescription(channelIds2[currentChannel]));
                    channelIds2[currentChannel] = createIndex;
                    ClosePlaybackChannel(dwChn,currentChannel);
                    return null;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e ,new Object(){}.getClass());
        }
        return null;
    }

    @Override
    public boolean StartStream(int channel)
    {
        try {
            return StartStream(channel,true,false);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,new Object() {}.getClass());
        }
        return false;
    }

    public boolean StartStream(int channel,boolean restart)
    {
        try {
            return StartStream(channel,restart,false);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,new Object() {}.getClass());
        }
        return false;
    }

    @Override
    public boolean StartStream(int channel, boolean restart, boolean restartAudio)
    {
        try {
            // When audio and video share one stream, the video-only path handles the request, and
            // restartAudio is not used.
            if (avInOneStream) return StartVideoStreamOnly(channel,restart);

            // A session must be open; a negative sessionId returns false at once.
            if (sessionId < 0) return false;
            // 本接口重复调用会在工作线程开启多余接收，要求只启动一次
            if ((channelIds2[channel]>=0) && (videoThread==null) && (audioThread==null)) {
                // Stopping and restarting happens only when the channel is open and no reader
                // thread exists. Later calls just log, which keeps to the run-once rule above.
                if (restart) StopStream(channel);
                StopStreamThread(channel);

                Tools.Log.Print(2,logTag + " start stream ch : " + channel + "[" + channelIds2[channel] + "]");

                // The stream request runs on a worker thread, so this method returns before the
                // stream is known to be up.
                new Tools.SafeThread(Tools.GetFunctionName(new Object().getClass())) {
                    @Override
                    public void Processor() {
                        ClearAllBuffer(channel);
                        ClearAudioBuffer(channel);
                        ClearVideoBuffer(channel);

                        // Steps run in order, and each runs only if the one before succeeded:
                        // video request, audio request, reader threads, then sync and status.
                        if (!RequestVideoLiveStreamAgain(channel, restart, restartAudio)) {
                            Tools.Log.Print(4, logTag + " -------- request video stream FAIL --------" );
                        } else if (!RequestAudioLiveStreamAgain(channel, restart, restartAudio)) {
                            Tools.Log.Print(4, logTag + " -------- request audio stream FAIL --------" );
                        } else if (!StartStreamThread(channel,channel)) {
                            Tools.Log.Print(4, logTag + " -------- start stream thread FAIL --------" );
                        } else {
                            // Re-applies the current sync setting to the new stream.
                            SetAVSync(GetAVSync());
                            setConnectStatus(channel,4);

                            Tools.Log.Print(2, logTag + "  -------- start live stream success --------");
                        }
                    }
                }.start();
            } else if (!((videoThread==null) && (audioThread==null))) {
                Tools.Log.Print(2,logTag + " stream had been started : " + sessionId + "/" + channel + " (" + channelIds2[channel] + ")");
            }

            // check if stream return or not
            if (channelIds2[channel]>=0)
                return true;

            Tools.Log.Print(4,logTag + " ChannelID is Illegal : " + sessionId + "/" + channel + " (" + channelIds2[channel] + ")");
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,new Object().getClass());
        }
        return false;
    }

    /**
     * Starts the audio and video reader threads for one channel, after first stopping any that are
     * still running. The device index is index when it is non-negative, else currentChannel.
     * Returns true only if at least one new thread was started, so it returns false when both
     * threads were already present and could not be stopped.
     */
    public boolean StartStreamThread(final int index, final int currentChannel)
    {
        int tryTimes = 0;
        boolean ret = false;
        int sid = (index<0) ? currentChannel : index;

        try {
            // Gives up after five StopStreamThread calls (tryTimes 0 to 4) and goes on even if a
            // thread is still set. Only slots that are null get a new thread below.
            while (((audioThread!=null)||(videoThread!=null))) {
                StopStreamThread(currentChannel);
                if (tryTimes++>3) break;
            }

            // start audio thread
            if ((audioThread==null) && !(avInOneStream)) {
                audioThread = new AudioThread(this,sid,currentChannel,8000,500);
                audioThread.start();

                ret = true;
            }

            // start video thread
            if (videoThread==null) {
                videoThread = new VideoThread(this,sid,currentChannel);
                videoThread.start();

                ret = (ret || true);
            }

            // The audio format is reported only after a new thread was started, never when both
            // were already running.
            if (ret && (audioDataCallback!=null)) {
                audioDataCallback.OnProbeAudio(sid,"pcm_8bits",16000,1,8,8000);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,new Object().getClass());
            return false;
        }
        return ret;
    }

    @Override
    public boolean StartVideoStreamOnly(int channel, boolean restart) {

        try {
            if (sessionId < 0) return false;
            // 本接口重复调用会在工作线程开启多余接收，要求只启动一次
            if ((channelIds2[channel]>=0) && (videoThread==null) && (audioThread==null)) {
                if (restart) StopStream(channel);
                StopStreamThread(channel);

                Tools.Log.Print(2,logTag + " start stream ch : " + channel + "[" + channelIds2[channel] + "]");

                new Tools.SafeThread(Tools.GetFunctionName(new Object().getClass())) {
                    @Override
                    public void Processor() {
                        ClearAllBuffer(channel);
                        ClearAudioBuffer(channel);
                        ClearVideoBuffer(channel);

                        // The video-only path always passes true for the audio flag and never
                        // requests a separate audio stream.
                        if (!RequestVideoLiveStreamAgain(channel, restart, true)) {
                            Tools.Log.Print(4, logTag + " -------- request video stream FAIL --------" );
                        } else if (!StartStreamThread(channel,channel)) {
                            Tools.Log.Print(4, logTag + " -------- start stream thread FAIL --------" );
                        } else {
                            setConnectStatus(channel,4);
                            Tools.Log.Print(2, logTag + "  -------- start live stream success (video stream only) --------");
                        }
                    }
                }.start();
            } else if (!((videoThread==null) && (audioThread==null))) {
                Tools.Log.Print(2,logTag + " stream had been started : " + sessionId + "/" + channel + " (" + channelIds2[channel] + ")");
            }

            // check if stream return or not
            if (channelIds2[channel]>=0)
                return true;

            Tools.Log.Print(4,logTag + " ChannelID is Illegal : " + sessionId + "/" + channel + " (" + channelIds2[channel] + ")");
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e ,new Object() {}.getClass());
        }
        return false;
    }

}
