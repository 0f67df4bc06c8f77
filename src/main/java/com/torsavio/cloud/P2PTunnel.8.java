package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends settings requests over the tunnel and runs the talk (audio out) service through AVAPIs.
 * Int setters return the value decoded from the response, or -1 on a bad channel, no response, or
 * exception. Boolean setters return true when any response arrives.
 */
public class P2PTunnel extends AbstractObject.ITunnel {

    private static final int DEFAULT_CHANNEL_COUNT = 8;
    private static final int retryIntervalMs = 2000;

    private String logTag = "";
    /**
     * activeSession and audioChannelId are -1 while no talk service runs. They are set on a
     * successful start and reset to -1 together on stop.
     */
    private int activeSession = -1;
    private int sessionId = -1;
    /**
     * Two channel slots, indexed by the channel argument of the per-channel setters. A negative id
     * means the slot is not open, and those setters then send nothing and return -1.
     */
    private int[] channelIds2 = {-1, -1};
    private int audioChannelId = -1;
    private boolean forceDecode = false;

    private int retryCount = 0;

    public boolean SetPlaybackCBR(long bitRate, int timeOut) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            // Always sent on channel 0. Any response counts as success.
            if (SendCommandAndWaitResp(0,
                    4164, P2PCommand.Packet.longToByteArray_Little(bitRate), 4, timeOut) != null)
                return true;


        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");
        return false;
    }

    public int SetRECaudiogMode(int channel, byte mode, int timeOut) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            // The channel must be 0 or 1 and its stored id non-negative. Otherwise nothing is sent
            // and the FAIL path returns -1.
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                byte[] recvBuff = SendCommandAndWaitResp(channel,
                        4190, P2PCommand.SMsgAVIoctrlSetRECaudioReq.parseContent(channelIds2[channel], mode), timeOut);
                if (recvBuff != null) {
                    P2PCommand.SMsgAVIoctrlGetRECaudioResp psRes = new P2PCommand.SMsgAVIoctrlGetRECaudioResp();
                    // Only the first response byte is read. Any positive value gives 1; zero or a
                    // negative signed byte (0x80..0xFF) gives 0.
                    psRes.RecDisableAudio = recvBuff[0];
                    return psRes.RecDisableAudio > 0 ? 1 : 0;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public int SetRecordingDuration(int channel, int duration, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                byte[] recvBuff = SendCommandAndWaitResp(channel,
                        1050, P2PCommand.SMsgAVIoctrlSetRecordingDurationReq.parseContent(channelIds2[channel], duration), timeout);
                if (recvBuff != null) {
                    P2PCommand.SMsgAVIoctrlSetRecordingDurationResp resp = new P2PCommand.SMsgAVIoctrlSetRecordingDurationResp();
                    // The response is two little-endian ints at offsets 0 and 4, and the second is
                    // returned. Example: 01 00 00 00 02 00 00 00 gives a = 1, b = 2, return 2.
                    resp.a = P2PCommand.Packet.byteArrayToInt_Little(recvBuff, 0);
                    resp.b = P2PCommand.Packet.byteArrayToInt_Little(recvBuff, 4);
                    return resp.b;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public int SetRecordingEnable(int channel, int enable, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                byte[] recvBuff = SendCommandAndWaitResp(channel,
                        1060, P2PCommand.SMsgAVIoctrlSetRecordingSetupReq.parseContent(channelIds2[channel], enable), timeout);
                if (recvBuff != null) {
                    P2PCommand.SMsgAVIoctrlSetRecordingSetupResp psResp = new P2PCommand.SMsgAVIoctrlSetRecordingSetupResp();
                    psResp.a = P2PCommand.Packet.byteArrayToInt_Little(recvBuff, 0);
                    psResp.b = P2PCommand.Packet.byteArrayToInt_Little(recvBuff, 4);
                    return psResp.b;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public int SetRecordingMode(int channel, int mode, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                byte[] recvBuff = SendCommandAndWaitResp(channel,
                        784, P2PCommand.SMsgAVIoctrlSetRecordReq.parseContent(channelIds2[channel], mode), timeout);
                if (recvBuff != null) {
                    P2PCommand.SMsgAVIoctrlSetRecordResp _resp = new P2PCommand.SMsgAVIoctrlSetRecordResp();
                    // The first response byte is returned as a signed value in -128..127.
                    _resp.a = recvBuff[0];
                    Tools.Log.Print(2, logTag + " SetRecordingMode  : " + (int) _resp.a);
                    return _resp.a;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public int SetResolution(int channel, byte resolution, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                byte[] recvBuff = SendCommandAndWaitResp(channel,
                        1066, P2PCommand.SMsgAVIoctrlSetResolutionReq.parseContent(channelIds2[channel], resolution), timeout);
                if (recvBuff != null) {
                    P2PCommand.SMsgAVIoctrlSetResolutionResp sResponse = new P2PCommand.SMsgAVIoctrlSetResolutionResp();
                    // Only the int at offset 4 is decoded; bytes 0..3 are not read.
                    sResponse.b = P2PCommand.Packet.byteArrayToInt_Little(recvBuff, 4);
                    Tools.Log.Print(2, logTag + " Set Resolution : " + (int) resolution);
                    return sResponse.b;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public boolean SetRoomInfo(int action, JSONObject room, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            int roomID = room.optInt("id", -1);
            JSONArray roomSensor = room.optJSONArray("sensors");
            // A missing id (default -1), zero or a negative id is rejected before anything is
            // built or sent.
            if (roomID <= 0)
                return false;

            String roomNmae = room.optString("name", null);

            // Layout of editBuff: room id as a little-endian int in bytes 0..3, UTF-8 name from
            // byte 4, sensor count in bytes 68..71, sensor ids from 72. The name must fit in 64
            // bytes, because the count write at 68 overwrites anything beyond that. After the
            // 72-byte header, (1024 - 72) / 4 = 238 ids fit; a longer list throws, is caught, and
            // the method returns false.
            byte[] editBuff = new byte[1024];
            P2PCommand.Packet.intToByteArray_Little(roomID);
            byte[] name = roomNmae.getBytes("UTF-8");
            System.arraycopy(P2PCommand.Packet.intToByteArray_Little(roomID), 0, editBuff, 0, 4);
            System.arraycopy(name, 0, editBuff, 4, name.length);
            // The count written is the full array length, while the loop below writes only the
            // positive ids.
            System.arraycopy(P2PCommand.Packet.intToByteArray_Little(roomSensor.length()), 0, editBuff, 68, 4);

            // sensor ids follow the 68-byte header and the 4-byte count
            int sensorIndex = 72;
            for (int i = 0; i < roomSensor.length(); i++) {
                int sID = roomSensor.optInt(i, 0);
                // Entries that are zero, negative or not numeric (optInt falls back to 0) are
                // skipped without leaving a gap, so the ids stay packed from offset 72.
                if (sID > 0) {
                    System.arraycopy(P2PCommand.Packet.intToByteArray_Little(sID), 0, editBuff, sensorIndex, 4);
                    sensorIndex += 4;
                }
            }

            // Any response counts as success; its content is not inspected.
            if (SendCommandAndWaitResp(0,
                    1552, P2PCommand.SMsgAVIoctrlSetEditRoomReq.parseContent(action, editBuff), timeout) != null)
                return true;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    public boolean SetSceneDetail(int action, JSONObject scene, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            JSONArray rooms = scene.optJSONArray("sensors");

            // Without a "sensors" array nothing is sent.
            if (rooms == null)
                return false;
            byte[] sceneDta = null;

            for (int i = 0; i < rooms.length(); i++) {
                JSONObject sensor = rooms.getJSONObject(i);
                byte[] sTemp = SensorToByte(sensor);
                if (sceneDta == null) {
                    // The buffer is sized once, from the first entry's encoded length times the
                    // entry count, so every SensorToByte result is taken to have that same length.
                    sceneDta = new byte[rooms.length() * sTemp.length];
                }
            }

            // With an empty sensors array sceneDta stays null, sceneDta.length throws, and the
            // catch turns that into a false return without sending anything.
            if (SendCommandAndWaitResp(0,
                    1568, P2PCommand.SMsgAVIoctrlSetEditSceneReq.parseContent(action, scene.optInt("id", -1), rooms.length(), 0, 10, sceneDta.length, sceneDta), 2048, timeout) != null) {
                Tools.Log.Print(2, logTag + " SetSceneDetail :  " + scene.optInt("id", -1) + "/" + scene.optString("name", "") + " SUCCESS");
                return true;
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    public boolean SetSceneInfo(int action, JSONObject scene, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            int id = scene.optInt("id", -1);
            String sName = scene.optString("name", "none");

            byte[] sName2 = new byte[256];

            // The copy length is the character count of sName, so a name longer than 256
            // characters throws and the method returns false.
            System.arraycopy(sName.getBytes(), 0, sName2, 0, sName.length());

            if (SendCommandAndWaitResp(0,
                    1566, P2PCommand.SMsgAVIoctrlSetEditSceneHeadReq.parseContent(id, sName2), 2048, timeout) != null) {
                Tools.Log.Print(2, logTag + " edit scene :  " + sName + " SUCCESS");
                return true;
            }


            // SetSceneDetail is reached only when the head request gets no response. Its result is
            // discarded and this method still returns false.
            SetSceneDetail(action, scene, timeout);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    public boolean SetSensorInfo(int action, JSONObject sensor, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));


            int id = sensor.optInt("id", -1);

            if (id <= 0)
                return false;

            byte[] sensorDta = SensorToByte(sensor);

            // The response is not checked. True means only that building and sending raised no
            // exception.
            SendCommandAndWaitResp(0,
                    1540, P2PCommand.SMsgAVIoctrlSetEditSensorReq.parseContent(action, sensorDta), timeout);

            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    public int SetStreamCtrl(int channel, byte quality, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                byte[] recvBuff = SendCommandAndWaitResp(channel,
                        800, P2PCommand.SMsgAVIoctrlSetStreamCtrlReq.parseContent(channelIds2[channel], quality), timeout);
                if (recvBuff != null) {
                    // Buffers for this channel are cleared only once a response arrives. A request
                    // with no response leaves them untouched.
                    ClearAllBuffer(channel);
                    P2PCommand.SMsgAVIoctrlSetStreamCtrlResp resp = new P2PCommand.SMsgAVIoctrlSetStreamCtrlResp();
                    resp.a = P2PCommand.Packet.byteArrayToInt_Little(recvBuff, 0);
                    Tools.Log.Print(2, logTag + " Set StreamCtrl : " + (int) quality);
                    return resp.a;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public boolean SetTalking(int index, boolean enable, int timeout) {
        try {
            // The I/O channel is fixed at 1.
            return SetTalkingEx(index, 1, enable, timeout);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return false;
    }

    public boolean SetTalkingEx(int index, int ioChannel, boolean enable, int timeout) {
        try {
            boolean bResult = true;
            byte[] channel = P2PCommand.SMsgAVIoctrlAVStream.parseContent(ioChannel);


            // Start and stop run under the lock on this, so activeSession and audioChannelId are
            // always set or cleared together.
            synchronized (this) {
                if (enable) {
                    Tools.Log.Print(1, "Try to start talking service around " + timeout + " seconds");

                    int[] nResend = new int[1];
                    nResend[0] = 1;
                    // Before 848 this sends 849, the same command the stop path sends, so each
                    // start first issues that request.
                    SendCommand(index, 849, channel);
                    SendCommand(index, 848, channel);

                    activeSession = sessionId;
                    // A negative return is an AVAPIs error code, turned into text below. On
                    // success audioChannelId becomes the handle that the stop path checks for
                    // being non-negative.
                    audioChannelId = AVAPIs.avServStart(activeSession, null, null, timeout, 0x3c, ioChannel);

                    if (audioChannelId >= 0) {
                        // Resend buffer of 1024 * 1024 = 1,048,576 bytes.
                        AVAPIs.avServSetResendSize(audioChannelId, 1024 * 1024);
                        AVAPIs.avServResetBuffer(audioChannelId, 2, 500);

                        startTalkingLoop();
                        Tools.Log.Print(1, "Set talking : On ");
                        return true;
                    } else {
                        Tools.Log.Print(4, "Start talking service fail : " + Tools.GetAVAPIErrorDescription(audioChannelId));
                        bResult = false;
                    }
                }

                // Reached on disable or when the start failed. On a failed start audioChannelId is
                // negative, so the stop block is skipped and only "Force talking : Off" is logged.
                if (!enable || !bResult) {
                    if (audioChannelId >= 0) {
                        SendCommand(index, 849, channel);
                        AVAPIs.avServStop(audioChannelId);
                        AVAPIs.avServExit(activeSession, ioChannel);
                        activeSession = -1;
                        audioChannelId = -1;
                    }

                    if (enable)
                        Tools.Log.Print(1, "Force talking : Off");
                    if (!enable) {
                        Tools.Log.Print(1, "Set talking : Off ");
                    }
                }

                // Disabling returns true even when no talk service was running. False comes only
                // from a failed start.
                return bResult;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return false;
    }

    /**
     * Same as SetTalkingEx, except the talk loop is started through startTalkingLogged with
     * option.
     */
    public boolean SetTalkingEx_Test(int index, int ioChannel, boolean enable, int option, int timeout) {
        try {
            boolean bResult = true;
            byte[] channel = P2PCommand.SMsgAVIoctrlAVStream.parseContent(ioChannel);
            synchronized (this) {
                if (enable) {
                    Tools.Log.Print(1, "Try to start talking service around " + timeout + " seconds");

                    int[] nResend = new int[1];
                    nResend[0] = 1;
                    SendCommand(index, 849, channel);
                    SendCommand(index, 848, channel);

                    activeSession = sessionId;
                    audioChannelId = AVAPIs.avServStart(activeSession, null, null, timeout, 0x3c, ioChannel);

                    if (audioChannelId >= 0) {
                        AVAPIs.avServSetResendSize(audioChannelId, 1024 * 1024);
                        AVAPIs.avServResetBuffer(audioChannelId, 2, 500);

                        startTalkingLogged(option);

                        Tools.Log.Print(1, "Set talking : On ");
                        return true;
                    } else {
                        Tools.Log.Print(4, "Start talking service fail : " + Tools.GetAVAPIErrorDescription(audioChannelId));
                        bResult = false;
                    }
                }

                if (!enable || !bResult) {
                    if (audioChannelId >= 0) {
                        SendCommand(index, 849, channel);
                        AVAPIs.avServStop(audioChannelId);
                        AVAPIs.avServExit(activeSession, ioChannel);
                        activeSession = -1;
                        audioChannelId = -1;
                    }

                    if (enable)
                        Tools.Log.Print(1, "Force talking : Off");
                    if (!enable) {
                        Tools.Log.Print(1, "Set talking : Off ");
                    }
                }

                return bResult;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return false;
    }

    /**
     * Unlike SetTalkingEx: enable comes before ioChannel, 849 is not sent before 848, avServStart
     * gets 0 instead of 0x3c, and the level-meter loop is started.
     */
    public boolean SetTalking_NEW(int index, boolean enable, int ioChannel, int timeout) {
        try {
            boolean bResult = true;

            byte[] channel = P2PCommand.SMsgAVIoctrlAVStream.parseContent(ioChannel);

            synchronized (this) {
                if (enable) {
                    Tools.Log.Print(1, "Try to start talking service around " + timeout + " seconds");
                    SendCommand(index, 848, channel);

                    activeSession = sessionId;
                    audioChannelId = AVAPIs.avServStart(activeSession, null, null, timeout, 0, ioChannel);

                    if (audioChannelId >= 0) {
                        AVAPIs.avServSetResendSize(audioChannelId, 1024 * 1024);
                        AVAPIs.avServResetBuffer(audioChannelId, 2, 500);

                        startTalkingLevelMeter();

                        Tools.Log.Print(1, "Set talking : On ");
                        return true;
                    } else {
                        Tools.Log.Print(4, "Start talking service fail : " + Tools.GetAVAPIErrorDescription(audioChannelId));
                        bResult = false;
                    }
                }

                if (!enable || !bResult) {
                    if (audioChannelId >= 0) {
                        SendCommand(index, 849, channel);
                        AVAPIs.avServStop(audioChannelId);
                        AVAPIs.avServExit(activeSession, ioChannel);
                        activeSession = -1;
                        audioChannelId = -1;
                    }

                    if (!enable) {
                        Tools.Log.Print(1, "Set talking : Off ");
                    }
                }
                return bResult;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    public boolean SetTalking_Test(int index, boolean enable, int option, int timeout) {
        try {
            return SetTalkingEx_Test(index, 1, enable, option, timeout);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return false;
    }

    public boolean SetTimeZone(int supportFlag, int gmtOffset, byte[] zoneName, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] sendBuff = P2PCommand.SMsgAVIoctrlTimeZone.parseContent(268, supportFlag, gmtOffset, zoneName);
            byte[] recvBuff = SendCommandAndWaitResp(0,
                    944, sendBuff, sendBuff.length, timeout);
            if (recvBuff != null) {
                Tools.Log.Print(2, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  SUCCESS : " + new String(zoneName) + "/" + gmtOffset);
                return true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    public int SetVideoBrighness(int channel, int brightness, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                byte[] recvBuff = SendCommandAndWaitResp(channel,
                        1062, P2PCommand.SMsgAVIoctrlSetBrightnessReq.parseContent(channelIds2[channel], brightness), timeout);
                if (recvBuff != null) {
                    P2PCommand.SMsgAVIoctrlSetBrightnessResp resp = new P2PCommand.SMsgAVIoctrlSetBrightnessResp();
                    resp.a = P2PCommand.Packet.byteArrayToInt_Little(recvBuff, 0);
                    resp.b = P2PCommand.Packet.byteArrayToInt_Little(recvBuff, 4);
                    return resp.b;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public void SetVideoBufferTime(int milliSec) {
        try {
            retryCount = milliSec;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    public int SetVideoEnviromentMode(int channel, byte mode, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                byte[] recvBuff = SendCommandAndWaitResp(channel,
                        864, P2PCommand.SMsgAVIoctrlSetEnvironmentReq.parseContent(channelIds2[channel], mode), timeout);
                if (recvBuff != null) {
                    P2PCommand.SMsgAVIoctrlSetEnvironmentResp resp = new P2PCommand.SMsgAVIoctrlSetEnvironmentResp();
                    resp.a = P2PCommand.Packet.byteArrayToInt_Little(recvBuff, 0);
                    // The result is the byte at offset 4, right after the int at 0..3.
                    resp.b = recvBuff[4];
                    Tools.Log.Print(2, logTag + " Set video enviroment mode  : " + (int) resp.b);
                    return resp.b;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public int SetVideoFlipMode(int channel, byte mode, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                byte[] recvBuff = SendCommandAndWaitResp(channel,
                        880, P2PCommand.SMsgAVIoctrlSetVideoModeReq.parseContent(channelIds2[channel], mode), timeout);
                if (recvBuff != null) {
                    P2PCommand.SMsgAVIoctrlGetVideoModeResp resp = new P2PCommand.SMsgAVIoctrlGetVideoModeResp();
                    resp.a = P2PCommand.Packet.byteArrayToInt_Little(recvBuff, 0);
                    // The result is taken from byte 5, not byte 4.
                    resp.b = recvBuff[5];
                    Tools.Log.Print(2, logTag + " Get video flip mode  : " + (int) resp.b);
                    return resp.b;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public boolean SetVideoForceDecode(boolean bValue) {
        try {
            forceDecode = bValue;
            Tools.Log.Print(0, logTag + " SetVideoForceDecode : " + forceDecode);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        // Always returns true, even if the assignment or the log call throws.
        return true;
    }

}
