package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;

import org.json.JSONArray;
import org.json.JSONObject;

public class P2PTunnel extends AbstractObject.ITunnel {

    private String logTag = "";
    private int commandTimeout = 3000;
    private int sessionId = -1;

    /**
     * This holds slots 0 and 1. A negative entry means the slot is not open. Every guarded request
     * checks the index range and this sign before sending. The array is also the lock for
     * request/response round trips.
     */
    private int[] channelIds2 = { -1, -1 };

    private boolean avSync = false;
    private boolean avSyncExtra = true;
    private boolean avInOneStream = false;
    public long _AVSyncInterval = 8000L;
    private boolean forceRelay = false;
    private boolean audioChannelOpen = true;
    private boolean dropFrameEnabled = true;
    private long lastAudioTimeMs = -1;
    private long lastAudioDelta = -1;
    private long audioRefTimeMs = -1;
    private long videoRefTimeMs = -1;
    private int fpsCalcInterval = 1000;

    private static final int retryIntervalMs = 2000;
    /**
     * A single zero byte sent as the keep-alive body.
     */
    private byte[] keepAlivePayload = new byte[1];
    private ICommandCallback commandCallback = null;

    /**
     * This receives command data together with the subsystem and channel it came from.
     */
    public abstract static class ICommandCallback extends AbstractObject.ICallback {

        abstract public void OnData(int subsystemId, int channel, byte[] data);

    }

    public byte[] SendCommandAndWaitResp(int subsystemId, int msgType, byte[] data, int expectRespLen, int timeoutMs) {

        try {

            // The lock on channelIds2 is held for the whole send-and-wait. Threads sharing this
            // tunnel therefore run one round trip at a time. A reply cannot be taken by a
            // different caller's wait on the same subsystem.
            synchronized (channelIds2) {

                if (subsystemId >= 0 && subsystemId < channelIds2.length && channelIds2[subsystemId] >= 0) {

                    if (SendCommand(subsystemId, msgType, data, 3)) {

                        // The buffer is exactly expectRespLen bytes, so the fixed offsets callers
                        // decode must fall inside that length.
                        byte[] rtn = new byte[expectRespLen];

                        // The response type is the request type plus one
                        if (GetCommand(subsystemId, msgType + 1, rtn, timeoutMs)) {

                            Tools.Log.Print(0, "SendCommandAndWaitResp : " + (msgType + 1) + "; data length : " + rtn.length);

                            return rtn;

                        }

                    }

                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        Tools.Log.Print(4, Tools.GetFunctionName(new Object() {
        }.getClass()) + " FAIL : " + msgType);

        // Null covers every failure: a bad or unopened subsystem, a failed send, no matching
        // reply, or an exception.
        return null;

    }

    public boolean SendKeepAliveCMD() {

        try {

            // A keep-alive is sent only once a session id is set. The result of the send is not
            // checked.
            if (sessionId >= 0) {

                SendCommand(0, 1096, keepAlivePayload, 2);
                Tools.Log.Print(0, logTag + " SendKeepAliveCMD");
                return true;

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        return false;

    }

    public byte[] SensorToByte(JSONObject obj) {

        try {

            // The record is a fixed 48 bytes. A null obj yields 48 zero bytes. For example, id 5
            // becomes 05 00 00 00 at offsets 0 to 3.
            byte[] data = new byte[48];

            if (obj != null) {

                byte[] mSessionID = P2PCommand.Packet.intToByteArray_Little(obj.optInt("id", -1));
                String name = obj.optString("name", null);

                System.arraycopy(mSessionID, 0, data, 0, mSessionID.length);// ID (4 bytes)
                // A missing "name" makes name null, and the resulting exception makes this method
                // return null. The name bytes are copied at whatever length they have, starting at
                // offset 4.
                System.arraycopy(name.getBytes(), 0, data, 4, name.getBytes().length); // Name (16 bytes)
                // Each field keeps only its low 8 bits, so the default of -1 is stored as 0xFF and
                // 300 is stored as 44.
                data[20] = (byte) obj.optInt("type", -1);
                data[21] = (byte) obj.optInt("status", -1);
                data[22] = (byte) (obj.optInt("is_push_alarm_on", 0));

                data[23] = (byte) (obj.optInt("battery", 0));
                data[24] = (byte) (obj.optInt("is_siren_alarm_on", 0));
                data[25] = (byte) (obj.optInt("is_health_type", 0));
                data[26] = (byte) (obj.optInt("is_scene_affect", 0));

            }

            return data;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
            return null;
        }

    }

    public void SetAVInOneStream(boolean singleStream) {

        try {

            avInOneStream = singleStream;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

    }

    public void SetAVSingleMode(boolean isAVSingle) {

        try {

            audioChannelOpen = isAVSingle;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

    }

    @Override
    public boolean SetAVSync(boolean sync) {

        try {

            avSync = sync;

            // Setting the timing references back to -1, their starting value, makes any change of
            // sync mode restart timing from scratch.
            lastAudioTimeMs = -1;
            lastAudioDelta = -1;
            audioRefTimeMs = -1;
            videoRefTimeMs = -1;

            Tools.Log.Print(0, logTag + " SetAVSync : " + avSync);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        return true;

    }

    public boolean SetAVSync(boolean sync, long AVSyncInterval, boolean extra) {

        try {

            // The reset runs first. It does not touch the extra flag or the interval, so the
            // values set below remain in force.
            SetAVSync(sync);

            avSyncExtra = extra;
            _AVSyncInterval = AVSyncInterval;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        return true;

    }

    public boolean SetArmSchedule(int enable, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            byte[] request = P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp.parseContent((byte) enable);

            byte[] resp = SendCommandAndWaitResp(0, 4128, request, timeoutMs);

            // Success means only that a reply arrived. Its contents are not inspected.
            if (resp != null) {

                Tools.Log.Print(2, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  SUCCESS");
                return true;

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return false;

    }

    public boolean SetArm_DisArmSchedule(byte[] request) {

        try {

            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            // The send result is ignored. True means only that no exception was thrown.
            SendCommand(0, 4152, request, commandTimeout);

            return true;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
            Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        }

        return false;
    }

    public boolean SetAudio(int channel, boolean open) {

        try {

            // A value of 768 requests opening and 769 requests closing.
            int command = open ? 768 : 769;

            // When audioChannelOpen is set, the buffer cleared and the id in the payload both come
            // from slot 0, whatever channel is used for the send.
            if (audioChannelOpen) {

                ClearAudioBuffer(0);

                if (SendCommand(channel, command, P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds2[0]))) {

                    Tools.Log.Print(2, logTag + "-------- SetAudio : " + open + "; is Success.");
                    return true;

                } else {

                    Tools.Log.Print(2, logTag + "-------- SetAudio : " + open + "; is Fail.");

                }

            } else {

                ClearAudioBuffer(channel);

                if (SendCommand(channel, command, P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds2[channel]))) {
                    Tools.Log.Print(2, logTag + "-------- SetAudio : " + open + "; is Success.");
                    return true;
                } else {
                    Tools.Log.Print(2, logTag + "-------- SetAudio : " + open + "; is Fail.");
                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        return false;

    }

    public void SetBufferSize(int supportMaxFPS) {

        try {

            // lock
            {

                // This locks on the tunnel itself, not on channelIds2, so it does not wait for a
                // request in progress.
                synchronized (this) {

                    AVAPIs.avClientSetMaxBufSize(supportMaxFPS);
                    Tools.Log.Print(2, logTag + " SetBufferSize : " + supportMaxFPS);

                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

    }

    public boolean SetDaylight(int enable, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            byte[] resp = SendCommandAndWaitResp(0, 4184, P2PCommand.SMsgAVIoctrlSetDaylightReq.parseContent(enable), timeoutMs);

            if (resp != null) {

                Tools.Log.Print(2, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  SUCCESS : ");
                return true;

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return false;

    }

    public int SetDeviceAlarm(int channel, int enable, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {

                byte[] resp = SendCommandAndWaitResp(channel, 1072,
                        P2PCommand.SMsgAVIoctrlSetDeviceAlarmReq.parseContent(channelIds2[channel], enable), timeoutMs);

                if (resp != null) {

                    P2PCommand.SMsgAVIoctrlSetDeviceAlarmResp set = new P2PCommand.SMsgAVIoctrlSetDeviceAlarmResp();

                    // The reply holds two little-endian ints, the channel at offset 0 and the
                    // result at offset 4. Failure also returns -1, so a device result of -1 looks
                    // the same as a failure.
                    set.channel = P2PCommand.Packet.byteArrayToInt_Little(resp, 0);
                    set.result = P2PCommand.Packet.byteArrayToInt_Little(resp, 4);

                    return set.result;

                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return -1;

    }

    public int SetDeviceBuzzer(int channel, int enable, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {

                byte[] resp = SendCommandAndWaitResp(channel, 1088,
                        P2PCommand.SMsgAVIoctrlSetDeviceBuzzerReq.parseContent(channelIds2[channel], enable), timeoutMs);

                if (resp != null) {

                    P2PCommand.SMsgAVIoctrlSetDeviceBuzzerResp set = new P2PCommand.SMsgAVIoctrlSetDeviceBuzzerResp();

                    // This has the same layout as the alarm reply: channel at offset 0 and result
                    // at offset 4, with -1 also meaning failure.
                    set.channel = P2PCommand.Packet.byteArrayToInt_Little(resp, 0);
                    set.result = P2PCommand.Packet.byteArrayToInt_Little(resp, 4);

                    return set.result;

                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return -1;

    }

    public void SetDropFrameEnable(boolean enable) {

        try {

            dropFrameEnabled = enable;
            Tools.Log.Print(0, logTag + " SetDropFrameEnable : " + dropFrameEnabled);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

    }

    public boolean SetEventRecordingTime(byte[] data, int length) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            byte[] request = P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp.parseContent(data);

            // The response buffer is sized to the request length. The length argument is used as
            // the wait timeout.
            byte[] resp = SendCommandAndWaitResp(0, 4132, request, request.length, length);

            if (resp != null) {
                return true;
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return false;

    }

    public void SetFPSCalcInterval(int fpsCalcInterval) {
        this.fpsCalcInterval = fpsCalcInterval;
    }

    public void SetForceRLYMode(boolean useRLY) {
        forceRelay = useRLY;
    }

    public boolean SetFormatStorage(int storageId, int command, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (storageId >= 0 && storageId < channelIds2.length && channelIds2[storageId] >= 0) {

                byte[] resp = SendCommandAndWaitResp(
                        storageId,
                        896,
                        P2PCommand.SMsgAVIoctrlFormatExtStorageReq.parseContent(channelIds2[storageId]),
                        timeoutMs
                );

                if (resp != null) {

                    P2PCommand.SMsgAVIoctrlFormatExtStorageResp set = new P2PCommand.SMsgAVIoctrlFormatExtStorageResp();

                    // Success is a positive byte at offset 5 of the response. Java bytes are
                    // signed, so a value of 0x80 or higher reads as negative and is reported as
                    // failure.
                    set.result = resp[5];

                    if (set.result > 0) {

                        return true;

                    }

                    return false;

                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return false;

    }

    public JSONObject SetFwUpgradeCtrl(int channel, byte command, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {

                JSONObject result = new JSONObject();

                byte[] resp = SendCommandAndWaitResp(
                        channel,
                        1030,
                        P2PCommand.SMsgAVIoctrlFwUpgradeCtrlReq.parseContent(channelIds2[channel], command),
                        timeoutMs
                );

                if (resp != null) {

                    // Buffers on this channel are cleared only after a reply arrives. A failed
                    // request leaves them as they were.
                    ClearAllBuffer(channel);

                    P2PCommand.SMsgAVIoctrlFwUpgradeCtrlResp set = new P2PCommand.SMsgAVIoctrlFwUpgradeCtrlResp();

                    // Status values are single bytes at offsets 0 and 1. The two versions are
                    // little-endian ints at offsets 4 and 8.
                    set.rxStatus = resp[0];
                    set.txStatus = resp[1];
                    set.rxVersion = P2PCommand.Packet.byteArrayToInt_Little(resp, 4);
                    set.txVersion = P2PCommand.Packet.byteArrayToInt_Little(resp, 8);

                    result.put("rx_status", set.rxStatus);
                    result.put("tx_status", set.txStatus);
                    result.put("rx_version", set.rxVersion);
                    result.put("tx_version", set.txVersion);

                    // After four puts this is always true, so null is returned only when the
                    // request failed.
                    if (result.length() > 0) {

                        return result;

                    }

                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");

        return null;

    }

    /**
     * This replaces any earlier callback. Passing null clears it.
     */
    public void SetGetCommandCallback(ICommandCallback commandCallback) {
        this.commandCallback = commandCallback;
    }

    public boolean SetLiveViewTimeOut(byte[] request, int length) {

        try {

            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));

            // A copy of request is sent. The length argument is not used. This returns true even
            // when request is null or the send throws.
            SendCommand(0, 4140, request.clone(), 2);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        return true;

    }

    public boolean SetMDStatus(int channel, int enable, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {

                byte[] resp = SendCommandAndWaitResp(channel, 4197,
                        P2PCommand.SMsgAVIoctrlSetIsMD_EnableReq.parseContent(channel, enable), timeoutMs);

                if (resp != null) {

                    P2PCommand.SMsgAVIoctrlSetIsMD_EnableResp set = new P2PCommand.SMsgAVIoctrlSetIsMD_EnableResp();

                    set.channel = P2PCommand.Packet.byteArrayToInt_Little(resp, 0);
                    set.result = P2PCommand.Packet.byteArrayToInt_Little(resp, 1);

                    // Any reply counts as success. The decoded result is not used to decide the
                    // return value.
                    return true;

                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return false;

    }

    public int SetMoitionDetectMode(int channel, int mode, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {

                byte[] resp = SendCommandAndWaitResp(channel, 804,
                        P2PCommand.SMsgAVIoctrlSetMotionDetectReq.parseContent(channelIds2[channel], mode), timeoutMs);

                if (resp != null) {

                    P2PCommand.SMsgAVIoctrlSetMotionDetectResp set = new P2PCommand.SMsgAVIoctrlSetMotionDetectResp();

                    // Only the first byte of the reply is the result. It is returned
                    // sign-extended, so 0xFF becomes -1, the same as failure.
                    set.result = resp[0];

                    Tools.Log.Print(2, logTag + " SetMoitionDetectMode  : " + (int) set.result);

                    return set.result;

                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return -1;

    }

    public int SetOverWritingMode(int channel, int mode, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {

                byte[] resp = SendCommandAndWaitResp(channel, 1046,
                        P2PCommand.SMsgAVIoctrlSetOverWritingReq.parseContent(channelIds2[channel], mode), timeoutMs);

                if (resp != null) {

                    P2PCommand.SMsgAVIoctrlSetOverWritingResp set = new P2PCommand.SMsgAVIoctrlSetOverWritingResp();

                    set.channel = P2PCommand.Packet.byteArrayToInt_Little(resp, 0);
                    // The result int at offset 4 is returned as it stands. -1 is also the failure
                    // value.
                    set.result = P2PCommand.Packet.byteArrayToInt_Little(resp, 4);

                    return set.result;

                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return -1;

    }

    public boolean SetPIRStatus(int channel, int sensitivity, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {

                byte[] resp = SendCommandAndWaitResp(channel, 4201,
                        P2PCommand.SMsgAVIoctrlSetIsPirSensitivityReq.parseContent(channel, sensitivity), timeoutMs);

                if (resp != null) {

                    P2PCommand.SMsgAVIoctrlSetIsPirSensitivityResp set = new P2PCommand.SMsgAVIoctrlSetIsPirSensitivityResp();

                    set.channel = P2PCommand.Packet.byteArrayToInt_Little(resp, 0);
                    set.result = P2PCommand.Packet.byteArrayToInt_Little(resp, 1);

                    // Any reply counts as success, whatever result value the reply carries.
                    return true;

                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return false;

    }

    public boolean SetPTZ(int channel, int type, int sp, int times) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (SendCommand(
                    channel,
                    4097,
                    P2PCommand.SMsgAVIoctrlPtzCmd.parseContent((byte) type, (byte) sp, (byte) 0, (byte) 0, (byte) 0, (byte) channel)
            )) {

                return true;

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return false;

    }

    public byte[] SetPairCamera(int model, int timeoutMs) {

        try {

            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));

            // The one-byte model is sent and the raw 64-byte reply is returned for the caller to
            // decode.
            byte[] rtn = SendCommandAndWaitResp(0, 4146, new byte[]{(byte) model}, 64, timeoutMs);

            if (rtn != null) {

                Tools.Log.Print(2, logTag + " send " + Tools.GetFunctionName(new Object().getClass()) + " success");

                return rtn;

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");

        return null;

    }

    public boolean SetPassword(int sn, String oldPsw, String newPsw, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));

            // sn selects the slot, so only 0 or 1 with an open entry is sent.
            if (sn >= 0 && sn < channelIds2.length && channelIds2[sn] >= 0) {

                byte[] resp = SendCommandAndWaitResp(sn, 818,
                        P2PCommand.SMsgAVIoctrlSetPasswdReq.parseContent(
                                oldPsw, newPsw
                        ), timeoutMs);

                if (resp != null) {

                    return true;

                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");

        return false;

    }

    public boolean SetPirSchedule(int index, int length, JSONArray data, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));

            // Byte 0: camera, then five blocks of 7 days: week, start hour, start minute, end hour, end minute
            byte[] request = new byte[36];
            int i = 0;
            // Element 0 of data supplies the camera byte, and the loop below resets i to 0, so
            // element 0 also supplies day one's schedule. data must hold at least seven objects.
            // With fewer, getJSONObject throws and nothing is sent.
            request[i] = (byte) Integer.parseInt(data.getJSONObject(i++).get("Camera").toString());
            // Five fields for each of seven days are placed in blocks of seven. For day d, week is
            // at 1+d, start hour at 8+d, start minute at 15+d, end hour at 22+d and end minute at
            // 29+d. Day 6's end minute is therefore at 35, the last byte of the 36.
            for (i = 0; i < 7; i++) {
                request[i + 1] = (byte) Integer.parseInt(data.getJSONObject(i).get("week").toString());
                request[i + 7 + 1] = (byte) Integer.parseInt(data.getJSONObject(i).get("StartDateHour").toString());
                request[i + 14 + 1] = (byte) Integer.parseInt(data.getJSONObject(i).get("StartDateMinute").toString());
                request[i + 21 + 1] = (byte) Integer.parseInt(data.getJSONObject(i).get("EndDateHour").toString());
                request[i + 28 + 1] = (byte) Integer.parseInt(data.getJSONObject(i).get("EndDateMinute").toString());
            }
            // The response is neither checked nor returned. This method returns true whether or
            // not the send worked or the JSON parsed.
            SendCommandAndWaitResp(0, 4128, request, request.length, timeoutMs);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        return true;

    }

}
