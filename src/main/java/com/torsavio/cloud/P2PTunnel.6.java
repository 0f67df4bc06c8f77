package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * P2P操作的封装
 */
public class P2PTunnel extends AbstractObject.ITunnel
{

    private static final int frameInfoSize = 24;

    private static final int AUDIO_BUF_SIZE = 16000;

    private static final int retryIntervalMs = 2000;

    private String logTag = ""; //日志标识
    private String account = ""; //登录用户名
    private String password = ""; //登录密码
    private int commandTimeout = 3000;

    //连接信息
    private boolean connecting = false;

    private int avIndex = -1;

    private int sessionId = -1;
    /**
     * These single-element arrays are out-parameters of avClientStart2. channelIds[0] receives the
     * flag word that the IsSupport methods test, and channelModes[0] receives the value logged as
     * resend support.
     */
    private int[] channelIds = { -1 };
    private int[] channelModes = { 1 };
    /**
     * These hold one AV channel ID per channel index, where -1 means not open. Index 0 is the
     * control channel that IsAlive and Reset depend on.
     */
    private int[] channelIds2 = { -1, -1 }; //多通道

    private int channelCount = channelIds2.length;

    /**
     * Channel states: 0 not connected, 1 connecting, 2 connected, and -4 set after a
     * wrong-password failure.
     */
    private int[] channelStates = new int[channelCount]; //通道状态(0:未连接, 1:连接中, 2:已连接)

    //语音对讲通道ID
    private int audioChannelId = -1;

    private boolean avSync = false;
    private boolean avInOneStream = false;

    //控制时间
    private long lastActivityTime = 0;

    private boolean audioChannelOpen = true;

    private int audioPkCount = 0;
    private int audioFailCount = 0;

    private int currentSessionIndex = -1;
    private ICommandCallback commandCallback = null;

    public JSONArray GetWifiList(int timeoutMsec)
    {

        try
        {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            byte[] msgCmd = P2PCommand.SMsgAVIoctrlListWifiApReq.parseContent();
            byte[] respBuf = SendCommandAndWaitResp(0, 832, msgCmd, 2048, timeoutMsec);

            if (respBuf != null)
            {

                JSONArray retWifiList = new JSONArray();

                P2PCommand.SMsgAVIoctrlListWifiApResp ap = new P2PCommand.SMsgAVIoctrlListWifiApResp();

                int wifiItemSize = P2PCommand.SWifiAp.getTotalSize();
                ap.number = P2PCommand.Packet.byteArrayToInt_Little(respBuf, 0);
                int offset = 0;

                for (int i = 0; i < ap.number; i++)
                {
                    // The response is a 4-byte little-endian count followed by fixed-size entries.
                    // For example, entry 2 starts at 4 + 2 * wifiItemSize.
                    offset = 4 + (i * wifiItemSize);

                    if (offset >= respBuf.length)
                    {
                        break;
                    }

                    // Within an entry, the SSID takes bytes 0..31, followed by mode, enctype,
                    // signal and status at 32..35.
                    byte[] ssid = new byte[32];

                    byte mode = respBuf[offset + 32];
                    byte enctype = respBuf[offset + 33];
                    byte signal = respBuf[offset + 34];
                    byte status = respBuf[offset + 35];

                    System.arraycopy(respBuf, offset, ssid, 0, ssid.length);

                    Tools.Log.Print(2, "SSID : " + new String(ssid, "UTF-8"));

                    JSONObject jsonObjectWifiItem = new JSONObject();

                    String ssidString = Tools.ExtTrim(ssid);

                    // Entries whose trimmed SSID is empty are left out. A count of 0 gives an
                    // empty array, while no response or an exception gives null.
                    if (ssidString.length() > 0)
                    {

                        jsonObjectWifiItem.put("ssid", ssidString); //ssid表示WIFI名
                        jsonObjectWifiItem.put("mode", mode);
                        jsonObjectWifiItem.put("enctype", enctype);
                        jsonObjectWifiItem.put("signal", signal);
                        jsonObjectWifiItem.put("status", status);

                        retWifiList.put(jsonObjectWifiItem);

                    }

                }//for...

                return retWifiList;
            }


        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return null;
    }

    @Override
    public boolean IsAlive()
    {

        try
        {
            if (sessionId >= 0 && connecting == false && lastActivityTime > 0)
            {
                boolean controlAlive = false;
                try
                {

                    long controlCurrentTime = System.currentTimeMillis();

                    controlAlive = channelIds2[0] < 0 ? false : true;

                    //5秒查询一次
                    if (controlAlive && controlCurrentTime - lastActivityTime > 5 * 1000)
                    {

                        JSONObject sessionInfo = getSessionInfo();

                        if (sessionInfo != null)
                        {
                            controlAlive = true;
                        }
                        else
                        {
                            controlAlive = false;
                        }

                        lastActivityTime = controlCurrentTime; //更新活动时间

                        //控制通道断开直接关闭所有连接
                        if (controlAlive == false)
                        {
                            releaseSession(true);
                        }

                    }

                    return controlAlive;

                }
                catch (Exception ex)
                {

                    Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
                }
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        // Fallback when a connect is in progress, nothing has been recorded yet (lastActivityTime
        // is 0), or the probe threw. The answer then depends only on the session ID and the
        // channel 0 ID.
        return sessionId < 0 ? false : channelIds2[0] < 0 ? false : true;
    }

    public boolean IsAllChannelConnected()
    {
        try
        {
            // Channels without an ID are skipped, so only opened channels have to reach state 2.
            // The loop stops as soon as any check fails.
            boolean connected = IsAlive();

            for (int i = 0; i < channelStates.length; i++)
            {
                if (connected == false)
                {
                    break;
                }
                else if (channelIds2[i] < 0)
                {
                    continue;
                }

                connected &= channelStates[i] >= 2;
            }

            return connected;

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        return false;
    }

    public boolean IsConnected(int channel)
    {

        try
        {
            if (IsAlive() == false)
            {
                return false;
            }


            if (channel < 0)
            {
                //检查所有通道

                for (int i = 0; i < channelStates.length; i++)
                {
                    // currentSessionIndex starts at -1 and is not raised in this class, so while
                    // it is not above 0 no channel is checked and the method returns true once
                    // IsAlive passes.
                    if (i >= currentSessionIndex)
                    {
                        break;
                    }

                    if (channelIds2[i] >= 0 && channelStates[i] < 2)
                    {

                        int ret = IOTCAPIs.IOTC_Sessioin_Channel_Check_ON_OFF(sessionId, channelIds2[i]);

                        if (ret < 0)
                        {
                            Tools.Log.Print(4, logTag + " Sessioin_Channel_Check ------------> " + Tools.GetIOTCAPIErrorDescription(ret));
                        }

                        // Any open channel that is not yet fully connected makes this return
                        // false. The whole session is released if an AV index exists or the check
                        // call itself failed.
                        if (avIndex >= 0 || ret < 0)
                        {
                            Release();
                        }

                        return false;
                    }
                }

                return true;

            }
            else
            {
                //检查指定通道
                if (channel < channelStates.length && channelIds2[channel] >= 0 && channelStates[channel] >= 2)
                {
                    return true;
                }
            }

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return false;
    }

    public boolean IsCreating()
    {
        return connecting;
    }

    public boolean IsOnly2_Camera()
    {
        return true;
    }

    // 是否支持音视频在一个流里面输出
    public boolean IsSupportAVMux()
    {
        try
        {
            // Each IsSupport check reads the value avClientStart2 wrote into channelIds[0] during
            // the last OpenChannel, and a clear bit counts as supported. Before any channel opens,
            // or after a failed open, the value is -1 with every bit set, so every check returns
            // false.
            avInOneStream = (channelIds[0] & 0x400000) == 0 ? true : false;
            return avInOneStream;

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return false;
    }

    public boolean IsSupportFW_Resend()
    {
        try
        {
            return (channelIds[0] & 0x200000) == 0 ? true : false;

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return false;
    }

    public boolean IsSupportMicrophone()
    {
        try
        {
            return (channelIds[0] & 1) == 0 ? true : false;

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return false;
    }

    public boolean IsSupportPIR()
    {
        try
        {
            return (channelIds[0] & 0x80000) == 0 ? true : false;

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return false;
    }

    public boolean IsSupportTalkBack()
    {
        try
        {
            return (channelIds[0] & 2) == 0 ? true : false;

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return false;
    }

    public boolean IsTalking()
    {
        return audioChannelId >= 0 ? true : false;
    }


    public boolean OpenChannel(int channel)
    {

        if (channel < 0)
        {
            return false;
        }

        try
        {
            //通道不存在时才建立
            if (channel < 0 || channel >= channelCount || channelIds2[channel] < 0)
            {
                if (sessionId < 0)
                {
                    return false;
                }

                //判断用户名是否存在
                if (account == null || account.length() <= 0)
                {
                    account = "admin";
                }

            }
            else
            {
                //通道已经存在

                setConnectStatus(channel, 2);

                return true;
            }

            setConnectStatus(channel, 1); //通道设置为连接中

            Tools.Log.Print(2, logTag + "  -------- try to open channel : " + channel);

            int remainTryTime = 3;

            if (channel < channelIds2.length && channelIds2[channel] < 0)
            {
                for (int tryCnt = 0; tryCnt < remainTryTime; tryCnt++)
                {

                    if (channel >= channelIds2.length || channelIds2[channel] >= 0)
                    {
                        break;
                    }

                    // The shared out-arrays are reset before each attempt so a failed attempt
                    // leaves -1 instead of the previous channel's flags. They hold only the most
                    // recent open, not one value per channel.
                    channelIds[0] = -1;
                    channelModes[0] = -1;

                    // The fourth argument is 8 on the first attempt and 0 on the retries.
                    channelIds2[channel] = AVAPIs.avClientStart2(
                            sessionId,
                            account,
                            password,
                            tryCnt == 0 ? 8 : 0,
                            channelIds,
                            channel, //通道
                            channelModes);

                    if (channelIds2[channel] >= 0)
                    {
                        break;
                    }
                    else if (channelIds2[channel] == -20009
                            || channelIds2[channel] == -20024
                            || channelIds2[channel] == -20015
                            || channelIds2[channel] == -20017
                            || channelIds2[channel] == -20018
                            || channelIds2[channel] == -20020
                            || channelIds2[channel] == -20023
                            || channelIds2[channel] == -20006
                            || channelIds2[channel] == -20007)
                    {
                        break;
                    }

                    Tools.Log.Print(2, logTag + " try to open channel fail : " + Tools.GetAVAPIErrorDescription(channelIds2[channel]));
                }
            }


            if (channelIds2[channel] >= 0)
            {

                setConnectStatus(channel, 2);
                Tools.Log.Print(2, logTag + " channel " + channel + " had been builded : ID is " + channelIds2[channel]);
                Tools.Log.Print(2, logTag + " channel " + channel + " connection type : " + channelIds[0]);
                Tools.Log.Print(2, logTag + " channel " + channel + " support resend : " + channelModes[0]);
                Tools.Log.Print(2, logTag + " channel " + channel + " support MultiChannel : " + ((channelIds[0] & 0x800) > 0 ? true : false));
                Tools.Log.Print(2, logTag + "  -------- open channel success --------");
                return true;

            }
            else
            {

                Tools.Log.Print(4, logTag + " channel can't be builded : " + channel + " -> " + Tools.GetAVAPIErrorDescription(channelIds2[channel]) + "/" + channelIds2[channel] + "/" + channelIds[0]);

                setConnectStatus(channel, 0);

                // Only these two codes are treated as a wrong password. The session is released
                // first and -4 is written last, so it is the status this method leaves behind.
                if (channelIds2[channel] == -20009
                        || channelIds2[channel] == -20024)
                {

                    releaseSession(true);

                    setConnectStatus(channel, -4); //错误的密码;

                    Tools.Log.Print(4, logTag + " used error password : " + account);

                }

            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        Tools.Log.Print(4, logTag + "  -------- open channel FAIL --------");

        return false;
    }


    public boolean PausePlayback(int recordType, P2PCommand.STimeDay timeDay, int timeout, int timeoutMsec)
    {

        boolean retValue = false;

        try
        {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            byte[] msgCmd = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(recordType + timeout,
                                                                           (byte)0,
                                                                           (byte)0,
                                                                           (timeDay != null ? timeDay.toByteArray() : new byte[16]));

            // timeoutMsec bounds the wait for the reply. A null reply counts as failure.
            byte[] respBuf = SendCommandAndWaitResp(0, 794, msgCmd, timeoutMsec);

            if (respBuf != null)
            {

                Tools.Log.Print(2, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  SUCCESS");

                retValue = true;

            }

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        if (retValue == false)
        {
            Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        }

        return retValue;
    }


    public int RecvAudioRawData(int channel, byte[] frameInfoBuf, byte[] recvBuf, int[] ix_SendOut)
    {

        try
        {
            // An out-of-range channel index throws inside the try and returns -1. Otherwise the
            // library result is returned unchanged.
            return AVAPIs.avRecvAudioData(channelIds2[channel],
                                          frameInfoBuf,
                                          frameInfoBuf.length,
                                          recvBuf,
                                          recvBuf.length,
                                          ix_SendOut);

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        return -1;
    }

    public int RecvVideoRawData(int channel, byte[] frameInfoBuf, byte[] recvBuf, int[] ix_SendOut)
    {

        try
        {
            return AVAPIs.avRecvFrameData(channelIds2[channel],
                                          frameInfoBuf,
                                          frameInfoBuf.length,
                                          recvBuf,
                                          recvBuf.length,
                                          ix_SendOut);

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        return -1;

    }


    public int RecvVideoRawData2(int channel, byte[] frameInfoBuf, byte[] recvBuf, int[] ix_SendOut)
    {

        try
        {

            int[] outBufSize = { 0 };
            int[] outFrmSize = { 0 };
            int[] frameIndex = { 0 };

            int idxLoss = AVAPIs.avRecvFrameData2(
                    channelIds2[channel],
                    frameInfoBuf,
                    frameInfoBuf.length,
                    outBufSize,
                    outFrmSize,
                    recvBuf,
                    recvBuf.length,
                    frameIndex,
                    ix_SendOut
            );

            if (idxLoss < 0)
            {
                return idxLoss;
            }

            if (idxLoss == outBufSize[0] && idxLoss == outFrmSize[0])
            {
                return idxLoss;
            }

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        return -1;

    }

    @Override
    public boolean Release()
    {

        try
        {
            // Release always closes the whole session, and any exception gives false.
            return releaseSession(true);
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        return false;
    }

    public boolean RemoveRoomInfo(int groupID, int roomID, int timeoutMsec)
    {

        boolean retValue = false;
        try
        {

            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            byte[] msgCmd = P2PCommand.SMsgAVIoctrlSetDelRoomReq.parseContent(groupID, roomID);
            byte[] respBuf = SendCommandAndWaitResp(0, 1554, msgCmd, 2048, timeoutMsec);

            if (respBuf != null)
            {

                Tools.Log.Print(2, logTag + " remove room :  " + roomID + " SUCCESS");

                retValue = true;

            }

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        if (retValue == false)
        {
            Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        }

        return retValue;
    }

    public boolean RemoveSceneInfo(int groupId, int sceneId, int timeoutMsec)
    {

        boolean retValue = false;

        try
        {

            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            byte[] msgCmd = P2PCommand.SMsgAVIoctrlSetDelSceneReq.parseContent(groupId, sceneId);

            byte[] respBuf = SendCommandAndWaitResp(0, 1570, msgCmd, 2048, timeoutMsec);

            if (respBuf != null)
            {

                Tools.Log.Print(2, logTag + " remove scene : " + sceneId + " SUCCESS");

                retValue = true;
            }

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        if (retValue == false)
        {
            Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        }

        return retValue;
    }

    public boolean RemoveSensorInfo(int groupID, int sensorID, int timeoutMsec)
    {
        boolean retValue = false;

        try
        {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            byte[] msgCmd = P2PCommand.SMsgAVIoctrlSetDelSensorReq.parseContent(groupID, sensorID);

            byte[] respBuf = SendCommandAndWaitResp(0, 1542, msgCmd, 2048, timeoutMsec);

            if (respBuf != null)
            {

                Tools.Log.Print(2, logTag + " remove sensor : " + sensorID + " SUCCESS");

                retValue = true;

            }

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        if (retValue == false)
        {
            Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        }

        return retValue;
    }

    //重新请求音频
    public boolean RequestAudioLiveStreamAgain(int channel, boolean forceReset)
    {
        try
        {
            return RequestAudioLiveStreamAgain(channel, true, forceReset);
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return false;
    }

    public boolean RequestAudioLiveStreamAgain(final int channel, final boolean resetFirst, boolean forceReset)
    {

        try
        {


            Runnable requestRunnable = new Runnable()
            {

                @Override
                public void run()
                {

                    try
                    {

                        // audioChannelOpen starts as true, so by default the audio buffer of
                        // channel 0 is cleared and the payload uses the channel 0 ID, while the
                        // command is still sent on the given channel.
                        if (audioChannelOpen)
                        {

                            ClearAudioBuffer(0);

                            // With resetFirst, the stop command (769) goes before the start (768)
                            // so the device restarts the stream. SendCommand treats both as
                            // fire-and-forget.
                            if (resetFirst)
                            SendCommand(channel, 769, P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds2[0]));

                            if (SendCommand(channel, 768, P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds2[0])))
                            {
                                Tools.Log.Print(2, logTag + "-------- start audio stream again success --------");
                                return;
                            }

                        }
                        else
                        {

                            ClearAudioBuffer(channel);

                            if (resetFirst)
                            SendCommand(channel, 769, P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds2[channel]));

                            if (SendCommand(channel, 768, P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds2[channel])))
                            {
                                Tools.Log.Print(2, logTag + "-------- start audio stream again success --------");
                                return;
                            }

                        }
                    }
                    catch (Exception ex)
                    {
                        Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
                    }

                    Tools.Log.Print(3, logTag + "-------- start audio stream again FAIL --------");

                }
            };


            // The return value means the request was run or scheduled, not that the stream
            // started. With forceReset it runs on a new thread and the result is only logged.
            if (forceReset)
            {
                //异步执行
                new Thread(requestRunnable).start();
            }
            else
            {
                //直接执行
                requestRunnable.run();
            }

            return true;

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return false;
    }

    //重新请求视频(是否异步操作)
    public boolean RequestVideoLiveStreamAgain(int channel, boolean forceReset)
    {

        try
        {
            return RequestVideoLiveStreamAgain(channel, true, forceReset);
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return false;
    }

    public boolean RequestVideoLiveStreamAgain(final int channel, final boolean resetFirst, boolean forceReset)
    {

        try
        {

            Runnable requestRunnable = new Runnable()
            {

                @Override
                public void run()
                {

                    try
                    {

                        ClearVideoBuffer(channel);

                        // The stop command (767) is sent before the start (511), so a running
                        // video stream is restarted rather than requested twice.
                        if (resetFirst)
                        SendCommand(channel, 767, P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds2[channel]));

                        //请求视频
                        if (SendCommand(channel, 511, P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds2[channel])))
                        {

                            P2PCommand.Packet.intToByteArray_Little(channelIds2[channel]);

                            Tools.Log.Print(2, logTag + "  -------- start video stream again success ("+ GetConnectionMode() +") --------");

                            return;
                        }

                    }
                    catch (Exception ex)
                    {
                        Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
                    }

                    Tools.Log.Print(3, logTag + "  -------- start video stream again FAIL ("+ GetConnectionMode() +") --------");

                }
            };

            if (forceReset)
            {
                //异步执行
                new Thread(requestRunnable).start();
            }
            else
            {
                //直接执行
                requestRunnable.run();
            }

            return true;

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return false;
    }

    public boolean Reset(String logTag, String userName, String userPwd)
    {
        try
        {

            //已连接且参数未变化时不进行重置
            if (sessionId >= 0 && channelIds2[0] >= 0 && this.logTag.equals(logTag) && this.account.equals(userName) && this.password.equals(userPwd))
            {
                return false;
            }

            this.logTag = logTag;
            this.account = userName;
            this.password = userPwd;

            // The reconnect runs on its own thread in the order Stop, connect, Start. A true
            // result only means the restart was scheduled. With channelCount 2, connect receives
            // 1.
            new Tools.SafeThread(Tools.GetFunctionName(new Object(){}.getClass()))
            {

                @Override
                public void Processor()
                {
                    P2PTunnel.this.Stop();
                    P2PTunnel.this.connect(P2PTunnel.this.logTag, channelCount - 1, account, password, commandTimeout);
                    P2PTunnel.this.Start();
                }
            }.start();

            return true;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return false;
    }

    public void ResetAudioPKCount()
    {
        audioPkCount = 0;
        audioFailCount = 0;
    }

    public boolean SendCommand(final int channel, int ioType, byte[] ioctrlBuf)
    {
        return SendCommand(channel, ioType, ioctrlBuf, 3);
    }

    public boolean SendCommand(final int channel, final int ioType, byte[] ioctrlBuf, int resendCount)
    {

        try
        {

            if (channel < 0 || channel >= channelIds2.length)
            {
                return false;
            }

            int curChanelId = -1;

            if (channel < channelIds2.length && channel >= 0)
            {
                curChanelId = channelIds2[channel];
            }
            else
            {
                curChanelId = 0xff;
            }

            // Nothing is sent and false is returned when the session or this channel is not open,
            // or the buffer is null.
            if (sessionId >= 0 && curChanelId >= 0 && ioctrlBuf != null)
            {

                //重发次数
                resendCount = resendCount <= 0 ? 1 : resendCount;
                resendCount = resendCount > 3 ? 3 : resendCount;

                int _ret = -20000;

                for (int i = 0; i < resendCount; i++)
                {

                    //验证sessionId可用性
                    if (sessionId < 0 || channelIds2[channel] < 0)
                    {
                        break;
                    }

                    _ret = AVAPIs.avSendIOCtrl(curChanelId, ioType, ioctrlBuf, ioctrlBuf.length);
                    Tools.Log.Print(0, "SendCommand avSendIOCtrl -> cmd : " + ioType + "; _ret : " + _ret);

                    //(-20021)错误时稍后重发一次
                    if (_ret == -20021)
                    {
                        Thread.sleep(100);
                        _ret = AVAPIs.avSendIOCtrl(curChanelId, ioType, ioctrlBuf, ioctrlBuf.length);
                        Tools.Log.Print(0, "Resend avSendIOCtrl -> cmd : " + ioType + "; _ret : " + _ret);
                    }

                    //命令发送成功
                    if (_ret >= 0)
                    {
                        break;
                    }

                    Thread.sleep(5);
                }

                //这几个命令发送后只确定是否发送成功,不等待返回确认
                if (ioType == 511) //启动视频
                {
                    return true;
                }
                else if (ioType == 767) //停止视频
                {
                    return true;
                }
                else if (ioType == 768) //启动音频
                {
                    return true;
                }
                else if (ioType == 769) //停止音频
                {
                    return true;
                }
                else if (ioType == 848)
                {
                    return true;
                }
                else if (ioType == 849)
                {
                    return true;
                }
                else if (ioType == 1096)
                {
                    return true;
                }
                else if (ioType == 4099)
                {
                    return true;
                }
                else if (ioType == 4098)
                {
                    return true;
                }

                // If the last result is still -20021 after all passes, execution falls through to
                // the success branch.
                if (_ret < 0 && _ret != -20021)
                {

                    Tools.Log.Print(4, "SendCommand FAIL : " + ioType + "/" + Tools.GetAVAPIErrorDescription(_ret));

                    // -20015 and -20016 close the whole session, not just this channel, so later
                    // sends fail at the sessionId check.
                    if (_ret == -20015)
                    {
                        //关闭session
                        releaseSession(true);
                    }

                    if (_ret == -20016)
                    {
                        releaseSession(true);
                    }

                    return false;

                }
                else
                {
                    //命令发送成功后回调
                    if (commandCallback != null)
                    {
                        //和命令操作异步执行
                        new Thread(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                try
                                {
                                    byte[] recvBuf = new byte[1024 * 2];
                                    GetCommand(channel, ioType + 1, recvBuf, 3000);

                                }
                                catch (Exception ex)
                                {
                                    Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
                                }
                            }
                        }).start();
                    }


                    return true;
                }

            }

        }
        catch (Exception ex)
        {
            try
            {
                Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            }
            catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
            }
        }

        return false;
    }

    public byte[] SendCommandAndWaitResp(int channelId, int ioType, byte[] ioctrlBuf, int timeout)
    {

        try
        {
            // The response buffer defaults to 1024 bytes. Callers that expect larger replies, like
            // the Wi-Fi list, use 2048.
            return SendCommandAndWaitResp(channelId, ioType, ioctrlBuf, 1024, timeout);
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return null;
    }

}
