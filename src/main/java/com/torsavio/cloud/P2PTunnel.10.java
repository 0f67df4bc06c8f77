package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;

import java.util.ArrayList;
import org.json.JSONObject;

public class P2PTunnel extends AbstractObject.ITunnel
{
    static private final int retryIntervalMs = 2000;
    static private final int LONG_TIMEOUT_MS = 5000;
    static private final int DEFAULT_CHANNEL_COUNT = 8;
    static private final int AUDIO_SOURCE_MIC = 1;
    static private final int AUDIO_BUF_SIZE = 16000;
    static private final int frameInfoSize = 24;
    static private boolean isLibLoaded = false;
    static private int bufferMode = 0;

    private class StreamFrame
    {
        public int _Codec = -1;
        public int _Index = -1;
        public long _TimeStamp = -1;
        public byte[] _Buf = null;
        boolean keyFrame = false;
        /**
         * If framesize is negative or larger than FrameData, the copy fails silently. The frame
         * keeps only the fields set before the failure.
         */
        public StreamFrame(int frameindex, int _codec_id, boolean _is_key_frame, byte[] FrameData, int framesize, long _timestamp)
        {
            try
            {
                _Index = frameindex;
                keyFrame = _is_key_frame;
                _Codec = _codec_id;
                _TimeStamp = _timestamp;
                _Buf = new byte[framesize];
                System.arraycopy(FrameData, 0, _Buf, 0, _Buf.length);
            }
            catch (Exception e)
            {

            }
        }
    }
    
    private String logTag = "";
    private int commandTimeout = 3000;
    private int avIndex = -1;
    private int sessionId = -1;
    private int currentChannel = -1;

    private int[] channelIds2 = { -1, -1 };
    private int[] channelStates = new int[channelCount];
    private boolean isStopping = false;
    private boolean avInOneStream = false;

    private VideoThread videoThread = null;
    private AudioThread audioThread = null;

    private boolean audioChannelOpen = true;
    private long lastAudioDelta = -1;
    private long audioRefTimeMs = -1;
    private long audioDelta = -1;
    
    private int fps = 0;
    
    private ICommandCallback commandCallback = null;
    private Thread callbackThread = null;


    @Override
    public boolean Stop()
    {
        try
        {
            // Only the index is reset here. Release runs only when a session was opened, and the
            // call returns true even when nothing was open.
            if (avIndex >= 0)
            {
                avIndex = -1;
            }

            if (sessionId >= 0)
            {
                Release();
            }

            return true;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, (new Object() { }).getClass());
            return false;
        }
    }


    public void StopAllCommandCallback()
    {
        try
        {
            if (null == callbackThread)
            {
                return;
            }
            Thread t = callbackThread;
            if (null != t)
            {
                callbackThread = null;
                commandCallback = null;
                if ((null != t) && (t.isAlive()))
                {
                    t.join(100);
                }
                if ((null != t) && (t.isAlive()))
                {
                    t.interrupt();
                }
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, (new Object() { }).getClass());
        }
    }


    public boolean StopPlayback_NEW(int newChIndex, P2PCommand.STimeDay dateTime, int fileIndex, int channelCount)
    {
        try
        {
            if ((null == videoThread) && (null == audioThread))
            {
                return true;
            }

            Tools.Log.Print(2, this.logTag + " enter " + Tools.GetFunctionName((new Object() { }).getClass()));

            isStopping = false;
            // Both the current and the new channel's threads are stopped before the command is
            // sent. If the send fails, they stay stopped and false is returned.
            StopStreamThread(currentChannel);
            StopStreamThread(newChIndex);

            int _access = 1;
            // Sixteen zero bytes are sent in place of the date when none is given.
            byte[] timeDay = (null != dateTime) ? dateTime.toByteArray() : new byte[16];

            // The record index is fileIndex plus newChIndex. For example, file 3 on channel 1
            // sends 4.
            byte[] content = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(fileIndex + newChIndex, _access, 0, timeDay);

            if (SendCommand(newChIndex, 794, content, 3))
            {
                // The playback channel is closed only after the command was accepted.
                ClosePlaybackChannel(newChIndex, currentChannel);
                Tools.Log.Print(2, this.logTag + " " + Tools.GetFunctionName((new Object() { }).getClass()) + "  SUCCESS");
                return true;
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, (new Object() { }).getClass());
        }

        Tools.Log.Print(4, this.logTag + " " + Tools.GetFunctionName((new Object() { }).getClass()) + "  FAIL");
        return false;
    }


    public boolean StopPlayback(int newChIndex, P2PCommand.STimeDay dateTime, int fileIndex, int channelCount)
    {
        try
        {
            if ((null == videoThread) && (null == audioThread))
            {
                return true;
            }

            Tools.Log.Print(2, this.logTag + " enter " + Tools.GetFunctionName((new Object() { }).getClass()));

            isStopping = false;
            StopStreamThread(currentChannel);
            StopStreamThread(newChIndex);

            int _access = 1;
            byte[] timeDay = (null != dateTime) ? dateTime.toByteArray() : new byte[16];

            byte[] content = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(fileIndex + newChIndex, _access, 0, timeDay);

            if (SendCommand(newChIndex, 794, content, 3))
            {
                ClosePlaybackChannel(newChIndex, currentChannel);
                Tools.Log.Print(2, this.logTag + " " + Tools.GetFunctionName((new Object()).getClass()) + "  SUCCESS");
                return true;
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, (new Object()).getClass());
        }

        Tools.Log.Print(4, this.logTag + " " + Tools.GetFunctionName((new Object()).getClass()) + "  FAIL");
        return false;
    }


    public void StopStreamThread(int ch)
    {
        try
        {
            if ((null == videoThread) && (null == audioThread))
            {
                return;
            }
            if (null != videoThread)
            {
                // Setting avIndex to -1 first asks each loop to leave by itself. Each join waits
                // at most 100 ms, so a stop can take about 200 ms before the interrupts below.
                videoThread.avIndex = -1;
                videoThread.join(100);
            }
            if (null != audioThread)
            {
                audioThread.avIndex = -1;
                audioThread.join(100);
            }
            VideoThread t1 = videoThread;
            AudioThread t2 = audioThread;
            if (null != t1)
            {
                t1.interrupt();
            }
            if (null != t2)
            {
                t2.interrupt();
            }

            // The references are cleared only after both threads were signalled. ClearAllBuffer
            // then runs with no stream thread attached to this tunnel.
            videoThread = null;
            audioThread = null;

            ClearAllBuffer(ch);
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, (new Object() { }).getClass());
        }
    }


    @Override
    public boolean StopStream(int ch)
    {
        int status;
        try
        {
            if ((sessionId < 0) || (ch < 0))
            {
                return false;
            }

            // A channel outside the two channelIds2 entries, or one without an id, falls through
            // to the failure return.
            if ((sessionId >= 0) && (ch >= 0) && (ch < channelIds2.length) && (channelIds2[ch] >= 0))
            {
                // A state below 4 means no stream is running. It returns true without sending stop
                // commands.
                if (channelStates[ch] >= 4)
                {
                    Tools.Log.Print(2, this.logTag + " try stop stream thread : " + ch);

                    Tools.Log.Print(2, this.logTag + " try stop audio stream : " + ch);
                    // The audio stop is sent only when audio runs on its own channel, and its
                    // content names channelIds2[0].
                    if (!this.audioChannelOpen)
                    {
                        SendCommand(ch, 769, P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds2[0]));
                    }

                    Tools.Log.Print(2, this.logTag + " try stop video stream : " + ch);
                    SendCommand(ch, 767, P2PCommand.SMsgAVIoctrlAVStream.parseContent(ch));
                    SetAVSync(GetAVSync());

                    StopStreamThread(ch);

                    Tools.Log.Print(2, this.logTag + " stop stream success : " + ch);
                    return true;
                }
                return true;//has stopped already
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, (new Object() { }).getClass());
        }
        finally
        {
            // 2 while the link is alive, else 0
            status = 0;
            if (IsAlive())
            {
                status = 2;
            }
            setConnectStatus(ch, status);
        }
        Tools.Log.Print(4, this.logTag + " stop stream  FAIL ~");
        return false;
    }


    public boolean setFwUpdateStatus(byte downloadStatus, AbstractObject.IFwUpdateCallback cb, int timeOut)
    {
        try
        {
            Tools.Log.Print(2, this.logTag + " enter " + Tools.GetFunctionName((new Object() { }).getClass()));

            // One status byte is sent, then each 7-byte reply is passed to cb as JSON.
            if (SendCommand(0, 4136, new byte[] { downloadStatus }, 2))
            {
                byte[] buf = new byte[7];
                Tools.Log.Print(2, this.logTag + " send " + Tools.GetFunctionName((new Object() { }).getClass()) + " success");

                while (GetCommand(0, 4137, buf, timeOut))   //wait message
                {
                    try
                    {
                        JSONObject data = new JSONObject();
                        data.put("ServerDownload", buf[0]);
                        data.put("DownloadSchedule", buf[1]);
                        data.put("MD5Check", buf[2]);
                        data.put("UpdateTx", buf[3]);
                        data.put("UpdateCam_Number", buf[4]);
                        data.put("UpdateTxStatus", buf[5]);
                        data.put("RxTxUpdateFinish", buf[6]);
                        cb.OnResults(data);
                        // A last byte of 2 ends the wait early. The method also returns true when
                        // GetCommand stops returning true, even if no reply arrived.
                        if (buf[6] == 2)
                        {
                            return true;
                        }
                    }
                    catch (Exception ex)
                    {
                        Tools.ExceptionMsgPrintOut(ex, (new Object() { }).getClass());
                    }
                }
                return true;
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, (new Object() { }).getClass());
        }
        Tools.Log.Print(4, this.logTag + " " + Tools.GetFunctionName((new Object() { }).getClass()) + " FAIL");
        return false;
    }


    private class VideoThread extends Thread
    {
        private int bufferSize = 1024 * 1024;
        private P2PTunnel tunnel = null;
        private int channel = -1;
        private int avIndex = -1;
        private int maxFrameNo = -1;
        private boolean hasSeparateIndex = false;
        private byte[] frameBuffer = new byte[bufferSize];
        private byte[] extraData = null;


        public VideoThread(P2PTunnel p2pTunnel, int ch, int chIndex)
        {
            super();
            this.tunnel = p2pTunnel;
            this.channel = ch;
            this.avIndex = chIndex;
            // The video index differs from the channel only when a separate index was passed. The
            // tunnel buffer is cleared here only when they are the same.
            this.hasSeparateIndex = (this.channel != this.avIndex);
            if (!this.hasSeparateIndex)
            {
                this.tunnel.ClearAllBuffer(this.avIndex);
            }
        }


        private void dispatchFrame(int chIndex, int type, byte[] buf, int size, long timeStamp, int frameNo)
        {
            // Empty or null frames are dropped before maxFrameNo is updated, so they never raise
            // it.
            if ((size <= 0) || (null == buf))
            {
                return;
            }

            try
            {
                if (this.maxFrameNo < frameNo)
                {
                    this.maxFrameNo = frameNo;
                }

                // Type 76 is passed on as kind 2 and every other type as kind 0. Exactly one of
                // the two calls runs.
                if (76 == type)
                {
                    this.tunnel.dispatchRawData(chIndex, 2, buf, size, timeStamp);
                }

                if (76 != type)
                {
                    this.tunnel.dispatchRawData(chIndex, 0, buf, size, timeStamp);
                }
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, (new Object()).getClass());
            }
        }

        public void ClearRemainBuffer()
        {
            try
            {
                // avIndex must fall inside channelIds2, which has two entries.
                if ((null == this.tunnel)
                    || (null == this.tunnel.channelIds2)
                    || (this.avIndex < 0)
                    || (this.avIndex >= this.tunnel.channelIds2.length))
                {
                    return;
                }

                // Both the local and the remote video buffers are emptied first, then any frames
                // still arriving are read and thrown away.
                AVAPIs.avClientCleanLocalVideoBuf(this.tunnel.channelIds2[this.avIndex]);
                AVAPIs.avClientCleanVideoBuf(this.tunnel.channelIds2[this.avIndex]);
                byte[] frameBuffer = new byte[bufferSize];
                byte[] frameInfoBuffer = new byte[frameInfoSize];
                int[] outBufSize = new int[1];
                int[] outFrmSize = new int[1];
                int[] outFrmInfoSize = new int[1];
                int[] frmNo = new int[1];
                int _ret2 = 0;

                // drain the remaining frames until no more data is ready
                for (int i = 0; i < 100; i ++)
                {
                    Thread.sleep(1);

                    _ret2 = AVAPIs.avRecvFrameData2(this.tunnel.channelIds2[this.avIndex], frameBuffer, frameBuffer.length, outBufSize, outFrmSize, frameInfoBuffer, frameInfoBuffer.length, outFrmInfoSize, frmNo);

                    if (-20012 == _ret2)
                    {
                        break;
                    }
                }

                Tools.Log.Print(2, this.tunnel.logTag + " video thread ClearRemainBuffer : " + this.channel + "/" + this.avIndex + "[" + this.tunnel.channelIds2[this.avIndex] + "]");

            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, (new Object()).getClass());
            }
        }

        public void finish()
        {
            try
            {
                this.channel = -1;
                this.avIndex = -1;
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, (new Object()).getClass());
            }
        }

    }


    private class AudioThread extends Thread
    {
        private int bufferSize = 2048;
        private P2PTunnel tunnel = null;
        private int channel = -1;
        private int avIndex = -1;


        public AudioThread(P2PTunnel t, int ch, int frequence, int src)
        {
            super();
            this.tunnel = t;
            this.channel = ch;
            // This form reads audio on the same index as the channel. The other form takes a
            // separate index and buffer size.
            this.avIndex = ch;
        }


        public AudioThread(P2PTunnel t, int ch, int iotaV2_index, int bufferSize, int src)
        {
            super();
            this.tunnel = t;
            this.bufferSize = bufferSize;
            this.channel = ch;
            this.avIndex = iotaV2_index;
        }

        public void ClearRemainBuffer()
        {
            try
            {
                if (this.avIndex == -1)
                {
                    return;
                }

                byte[] frameBuffer = new byte[this.bufferSize];
                byte[] frameInfoBuffer = new byte[frameInfoSize];
                int[] frmNo = new int[1];

                // Frames are read and thrown away until the receive call returns 0 or less.
                while (AVAPIs.avRecvAudioData(this.tunnel.channelIds2[this.avIndex], frameBuffer, frameBuffer.length, frameInfoBuffer, frameInfoBuffer.length, frmNo) > 0)
                {
                    Thread.sleep(1);
                }
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, (new Object() { }).getClass());
            }
        }

        public void finish()
        {
            try
            {
                this.channel = -1;
                this.avIndex = -1;
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, (new Object() { }).getClass());
            }
        }

        @Override
        public void run()
        {
            try
            {
                Tools.Log.Print(2, this.tunnel.logTag + " audio thread start : ch " + this.channel + "[" + this.tunnel.channelIds2[this.channel] + "]");

                byte[] frameBuffer = new byte[this.bufferSize];
                byte[] frameInfoBuffer = new byte[frameInfoSize];
                int[] frmNo = new int[1];
                int _ret = -1, _codec = -1;
                p2pFrameInfo frameInfo = new p2pFrameInfo(null);
                ArrayList<StreamFrame> list = new ArrayList<StreamFrame>();
                StreamFrame sf = null;

                this.tunnel.audioRefTimeMs = -1;
                int _wait4packet;

                // The loop ends once StopStreamThread sets avIndex to -1, or once audio and video
                // arrive in one stream. Clearing the field is how callers stop this thread.
                while ((this.avIndex >= 0) && (null != this.tunnel) && (!this.tunnel.avInOneStream))
                {
                    try
                    {
                        Thread.sleep(1);

                        // When audioChannelOpen is set, audio is read from channelIds2[0] whatever
                        // this thread's avIndex is. The receive call below must use the same
                        // entry.
                        _wait4packet = AVAPIs.avCheckAudioBuf(P2PTunnel.this.audioChannelOpen ? this.tunnel.channelIds2[0] : this.tunnel.channelIds2[this.avIndex]);
                        if (_wait4packet >= 0)
                        {
                            // A result of 0 or 1 counts as not enough buffered audio. The thread
                            // waits one more millisecond and checks again.
                            if ((-20012 == _wait4packet) || (_wait4packet < 2))
                            {
                                if (_wait4packet < 2)
                                {
                                    Tools.Log.Print(0, "Get Audio Frame : _ret < _wait4packet");
                                }
                                if (-20012 == _wait4packet)
                                {
                                    Tools.Log.Print(0, "Get Audio Frame : AV_ER_DATA_NOREADY");
                                }
                                Thread.sleep(1);
                                continue;
                            }
                        }
                        else
                        {
                            // A negative buffer check is reported on every pass and does not end
                            // the loop.
                            Tools.Log.Print(0, "Get Audio Frame : _ret < 0");
                            this.tunnel.dispatchError(this.channel, 128, _wait4packet, this.tunnel.logTag + " init audio Fail");
                            continue;
                        }

                        if (P2PTunnel.this.audioChannelOpen)
                        {
                            _ret = AVAPIs.avRecvAudioData(this.tunnel.channelIds2[0], frameBuffer, frameBuffer.length, frameInfoBuffer, frameInfoBuffer.length, frmNo);
                        }
                        else
                        {
                            _ret = AVAPIs.avRecvAudioData(this.tunnel.channelIds2[this.avIndex], frameBuffer, frameBuffer.length, frameInfoBuffer, frameInfoBuffer.length, frmNo);
                        }

                        // these errors end the thread, a lost frame is only reported
                        if (-20015 == _ret)
                        {
                            this.tunnel.dispatchError(this.channel, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                            break;
                        }
                        else if (-20016 == _ret)
                        {
                            this.tunnel.dispatchError(this.channel, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                            break;
                        }
                        else if (-20010 == _ret)
                        {
                            this.tunnel.dispatchError(this.channel, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                            break;
                        }
                        else if (-20014 == _ret)
                        {
                            this.tunnel.dispatchError(this.channel, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                            continue;
                        }
                        else if (_ret < 0)
                        {
                            continue;
                        }

                        if (_ret > 0)
                        {
                            frameInfo.Update(frameInfoBuffer);
                            _codec = frameInfo._CodecID;
                            sf = new StreamFrame(frmNo[0], _codec, false, frameBuffer, _ret, frameInfo._TimeStamp);
                            list.add(sf);
                            if (this.tunnel.audioRefTimeMs < 0)
                            {
                                this.tunnel.audioRefTimeMs = frameInfo._TimeStamp;
                            }
                        }

                        if (list.size() > 500)
                        {
                            list.clear();
                        }
                        // Each pass queues at most one frame and then takes out the oldest, so
                        // frames leave in arrival order.
                        if (list.size() > 0)
                        {
                            sf = list.get(0);

                            // The delta is measured from the first frame's timestamp. For example,
                            // with a reference of 1000 and a frame stamped 1040, 40 is stored in
                            // audioDelta and passed on as the frame's time.
                            long delta = sf._TimeStamp - this.tunnel.audioRefTimeMs;
                            long dDelta = Math.abs(delta - this.tunnel.lastAudioDelta);
                            Tools.Log.Print(0, "Get Audio Frame : " + sf._Index + " -> " + sf._TimeStamp + "/" + delta);

                            this.tunnel.audioDelta = delta;
                            list.remove(0);

                            // Only codec 0x8c is passed on. Frames of any other codec are still
                            // removed from the list and dropped.
                            if (frameInfo._CodecID == 0x8c)
                            {
                                this.tunnel.dispatchRawData(this.channel, 0x80, sf._Buf, sf._Buf.length, this.tunnel.audioDelta);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        Tools.ExceptionMsgPrintOut(ex, (new Object() { }).getClass());
                    }
                }

                list.clear();
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, (new Object() { }).getClass());
            }
            finally
            {
                // A thread ended through StopStreamThread already has avIndex -1, so this call
                // returns without draining. Resetting audioRefTimeMs lets the next audio thread
                // take a fresh reference time.
                this.ClearRemainBuffer();
                if (null != this.tunnel)
                {
                    this.tunnel.audioRefTimeMs = -1;
                    this.tunnel.audioThread = null;
                }
            }
            Tools.Log.Print(2, "AudioThread : Close");
        }

    }


}
