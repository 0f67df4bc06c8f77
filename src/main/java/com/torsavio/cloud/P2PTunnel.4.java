package com.torsavio.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tunnel that queries a device by numbered commands. Each query logs its entry at level 2; on no
 * reply or an exception it logs FAIL at level 4 and returns a sentinel: -1 for ints, null for
 * arrays and JSON, 0 for the CBR.
 */
public class P2PTunnel extends AbstractObject.ITunnel {

    private static final int retryIntervalMs = 2000;
    private String logTag = "";
    /**
     * Starts at -1 and indexes rxFwUpdateResults, so it must be 0 to 3 before GetRXFW_Update can
     * return a stored result.
     */
    private int sessionId = -1;

    /**
     * Index is the caller's channel, 0 or 1; the value is the device-side id. -1 marks an unmapped
     * slot, and every per-channel getter returns -1 for that slot.
     */
    private int[] channelIds2 = new int[]{-1, -1};

    private boolean forceRelay = false;
    private boolean receivedFirstIFrame = false;

    private JSONObject sessionInfo = new JSONObject();
    /**
     * One slot per sessionId, four in all.
     */
    private int[] rxFwUpdateResults = new int[]{0, 0, 0, 0};

    private int frameIndex = -1;
    private int fps = 0;
    private int audioFrameCount = 0;
    private int frameCount = 0;
    private int failFrameCount = 0;
    private int audioFailCount = 0;
    private int onlineClientCount = 0;

    /**
     * Returns an array, possibly empty, built from the replies to command 792 (read as 793).
     * Errors in the inner block still return what was gathered so far; null comes back only when
     * the outer block throws. A negative channel_id asks for all channels.
     */
    public JSONArray GetEventList_NEW2(int channel_id, long timeFrom, long timeTo, int rec_mode, int seq, int event_type, int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object() {
            }.getClass())).toString());
            // 255 acts as the wildcard that the filter below accepts for any event channel.
            if (channel_id < 0)
                channel_id = 255;
            int maxSequence = -1;
            JSONArray arr = new JSONArray();
            byte[] msg_listevent_req = P2PCommand.SMsgAVIoctrlListEventReq.parseConent(channel_id, timeFrom, timeTo, (byte) 0, (byte) 0);
            JSONObject obj = null;
            try {
                // Reused for every reply, so each read overwrites the last. Header: total is a
                // big-endian int at bytes 4 to 7, then one byte each for index, endFlag, count and
                // reserved at 8 to 11. Records start at 12.
                byte buff[] = new byte[8192];

                // drain responses left over from an earlier request
                for (int indexFailCount = 0; indexFailCount < 5
                        && GetCommand(0, 793, buff, 20); indexFailCount++) {
                }
                // Sent only after the drain above, so the reads below see replies to this request
                // rather than stale ones.
                if (SendCommand(0, 792, msg_listevent_req, 3)) {
                    // At most five replies, each waited for up to a quarter of timeoutMs. With
                    // timeoutMs 4000, each read waits up to 1000 ms, so the whole loop can take up
                    // to 5000 ms.
                    for (int indexFailCount = 0; indexFailCount < 5
                            && GetCommand(0, 793, buff, timeoutMs / 4); indexFailCount++) {
                        P2PCommand.SMsgAVIoctrlListEventResp msg_listevent_resp = new P2PCommand.SMsgAVIoctrlListEventResp();
                        msg_listevent_resp.total = P2PCommand.Packet.byteArrayToInt_Big(buff, 4, 4);
                        msg_listevent_resp.index = buff[8];
                        msg_listevent_resp.endFlag = buff[9];
                        // count is a signed byte, so a value above 127 reads as negative and no
                        // record of that reply is parsed.
                        msg_listevent_resp.count = buff[10];
                        msg_listevent_resp.reserved = buff[11];
                        msg_listevent_resp.event = new P2PCommand.SAvEvent();
                        Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" get data : ").append(msg_listevent_resp.index).append("/").append(msg_listevent_resp.count).append("/").append(msg_listevent_resp.total).toString());

                        // Despite its name, this holds endFlag, not the reply index.
                        byte index = msg_listevent_resp.endFlag;
                        // endFlag 2 appends a lone {"endflag":2} object after events from earlier
                        // replies; records in this reply are not parsed.
                        if (index == 2) {
                            obj = new JSONObject();
                            obj.put("endflag", msg_listevent_resp.endFlag);
                            arr.put(obj);
                            return arr;
                        } else if (msg_listevent_resp.total <= 0) {
                            return arr;
                        }

                        if (maxSequence < msg_listevent_resp.total)
                            maxSequence = msg_listevent_resp.total;

                        int eventIndex = 0;
                        int startIndex = 12;

                        // The bound checks the offset of the previous record. A record running
                        // past the buffer throws inside the try below, is logged, and the loop
                        // moves on.
                        while (eventIndex < msg_listevent_resp.count && startIndex < buff.length) {
                            try {
                                // split out the event record
                                startIndex = 12 + eventIndex * P2PCommand.SAvEvent.getTotalSize();
                                System.arraycopy(buff, startIndex, msg_listevent_resp.event.time, 0, msg_listevent_resp.event.time.length);
                                // Inside a record, time fills the first time.length bytes, then
                                // event at +8, status at +9 and channel at +10.
                                msg_listevent_resp.event.event = buff[startIndex + 8];
                                msg_listevent_resp.event.status = buff[startIndex + 9];
                                msg_listevent_resp.channel = buff[startIndex + 10];
                                System.arraycopy(buff, startIndex + 10, msg_listevent_resp.event.reserved, 0, msg_listevent_resp.event.reserved.length);

                                P2PCommand.STimeDay timeDay = new P2PCommand.STimeDay(msg_listevent_resp.event.time);
                                // Records whose decoded year is 0 or below are dropped.
                                if (timeDay.year > 0) {

                                    // the device counts channels from 1
                                    int eventChannel = (int) msg_listevent_resp.channel - 1;

                                    // With 255, every record passes. Otherwise channel_id is
                                    // 0-based, so device channel 1 matches channel_id 0. The JSON
                                    // "channel" keeps the device's 1-based value.
                                    if (channel_id == 255 || eventChannel == channel_id) {
                                        obj = new JSONObject();
                                        obj.put("channel", msg_listevent_resp.channel);
                                        // A record that fails to convert is logged and skipped;
                                        // later records still go in.
                                        try {
                                            obj.put("localtime", timeDay.getTimeInMillis(false));
                                            obj.put("utctime", timeDay.getTimeInMillis(true));
                                            obj.put("time_buffer", Tools.BytesToBase64(msg_listevent_resp.event.time).trim());
                                            obj.put("event", msg_listevent_resp.event.event);
                                            obj.put("status", msg_listevent_resp.event.status);
                                            arr.put(obj);
                                        } catch (Exception e) {
                                            Tools.ExceptionMsgPrintOut(e, new Object() {
                                            }.getClass());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object() {
                                }.getClass());
                            }
                            eventIndex++;
                        }

                        // Any positive endFlag ends the call. 0, or a negative byte, waits for
                        // another reply, up to five reads in all.
                        if (msg_listevent_resp.endFlag > 0)
                            return arr;
                    }
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return arr;
        } catch (Exception e2) {
            Tools.ExceptionMsgPrintOut(e2, new Object() {
            }.getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object() {
        }.getClass())).append(" FAIL").toString());
        return null;
    }

    /**
     * Sends 4134 with a one-byte zero body and returns the first RecTime.length bytes of the
     * reply. A missing reply, or one shorter than RecTime, gives null.
     */
    public byte[] GetEventRecordingTime(int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object().getClass())).toString());

            byte[] result = SendCommandAndWaitResp(0, 4134,
                    P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp.parseContent((byte) 0), timeoutMs);
            if (result != null) {
                P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp ret = new P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp();
                System.arraycopy(result, 0, ret.RecTime, 0, ret.RecTime.length);
                return ret.RecTime;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object().getClass())).append("  FAIL").toString());
        return null;
    }

    public int GetFPS() {
        return fps;
    }

    public int GetFailAudioPKCount() {
        return audioFailCount;
    }

    public int GetFailFPS() {
        return audioFrameCount;
    }

    public int GetFailFrameCount() {
        return failFrameCount;
    }

    public boolean GetForceRLYMode() {
        return forceRelay;
    }

    public int GetFrameCount() {
        return frameCount;
    }

    /**
     * Sends 4142 with the single byte 1 and waits for no reply. The send result is not checked,
     * and every path returns true.
     */
    public boolean GetFwUpdateReboot(int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object() {
            }.getClass())).toString());
            SendCommand(0, 4142,
                    new byte[]{1}, 2);
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return true;
    }

    /**
     * Sends 4138 carrying the low 8 bits of fwTypeIndex (257 is sent as 1) and reads a 5-byte 4139
     * reply. False comes only from a failed send or an exception.
     */
    public boolean GetFwUpdateVersion(int fwTypeIndex, int timeout) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object().getClass())).toString());

            byte byteMD_SensitivityReq[] = new byte[]{(byte) fwTypeIndex};
            if (SendCommand(0, 4138, byteMD_SensitivityReq, 2)) {

                byte buff[] = new byte[5];
                Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" send ").append(Tools.GetFunctionName(new Object().getClass())).append(" success").toString());
                if (GetCommand(0, 4139, buff, timeout)) {
                    Tools.Log.Print(2, "GetCommend RwUpdate Version success");
                    try {

                        // True when any of the five reply bytes is nonzero.
                        return (buff[0] != 0) || (buff[1] != 0) ||
                                (buff[2] != 0) || (buff[3] != 0)
                                || buff[4] != 0;
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object().getClass());
                    }
                }
                Tools.Log.Print(2, "GetCommend RwUpdate Version fail");
                // A send that succeeds without a 4139 reply still returns true.
                return true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object().getClass())).append(" FAIL").toString());
        return false;
    }

    /**
     * Returns the live sessionInfo object itself, so a caller's edits change this tunnel's state.
     */
    public JSONObject GetInformation() {
        try {
            return sessionInfo;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return null;
    }

    public int GetMDStatus(int channel, int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object().getClass())).toString());
            // The same guard opens every per-channel getter: channel must be 0 or 1, and its slot
            // in channelIds2 must be mapped.
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {

                // This request carries the caller's channel, not the mapped id.
                byte[] byteMD_SensitivityReq = P2PCommand.SMsgAVIoctrlGetIsMD_EnableReq.parseContent(channel, 0);

                byte byteResult[] = SendCommandAndWaitResp(channel, 4199, byteMD_SensitivityReq, timeoutMs);

                if (byteResult != null) {
                    P2PCommand.SMsgAVIoctrlGetIsMD_EnableResp triggerEnable = new P2PCommand.SMsgAVIoctrlGetIsMD_EnableResp();
                    triggerEnable.channel = P2PCommand.Packet.byteArrayToInt_Little(byteResult, 0);
                    // enabled is read from byte 1, right after the channel byte at 0.
                    triggerEnable.enabled = P2PCommand.Packet.byteArrayToInt_Little(byteResult, 1);
                    return triggerEnable.enabled;
                }
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object().getClass())).append("  FAIL").toString());
        return -1;
    }

    public int GetMoitionDetectMode(int channel, int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object().getClass())).toString());
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                // This request carries the mapped device id. The send itself is still routed by
                // the caller's channel.
                byte byteMD_SensitivityReq[] = P2PCommand.SMsgAVIoctrlGetMotionDetectReq.parseContent(channelIds2[channel]);

                byte byteResult[] = SendCommandAndWaitResp(channel, 806, byteMD_SensitivityReq, timeoutMs);
                if (byteResult != null) {
                    P2PCommand.SMsgAVIoctrlGetMotionDetectResp mDandEmail = new P2PCommand.SMsgAVIoctrlGetMotionDetectResp();
                    mDandEmail.channel = P2PCommand.Packet.byteArrayToInt_Little(byteResult, 0);
                    mDandEmail.mode = P2PCommand.Packet.byteArrayToInt_Little(byteResult, 4);
                    Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" GetMoitionDetectMode  : ").append(mDandEmail.mode).toString());

                    return mDandEmail.mode;
                }
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object().getClass())).append("  FAIL").toString());
        return -1;
    }

    public int GetOnLineUserCount() {
        return onlineClientCount;
    }

    public int GetOverWritingMode(int channel, int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object().getClass())).toString());
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                byte byteMD_SensitivityReq[] = P2PCommand.SMsgAVIoctrlGetOverWritingReq.parseContent(channelIds2[channel], 0);
                byte byteResult[] = SendCommandAndWaitResp(channel, 1044, byteMD_SensitivityReq, timeoutMs);
                if (byteResult != null) {
                    // Signed byte, so reply values above 127 come back negative; 255 returns -1,
                    // the same as failure.
                    return byteResult[4];
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object().getClass())).append("  FAIL").toString());
        return -1;
    }

    public int GetPIRStatus(int channel, int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object().getClass())).toString());
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {

                byte[] byteMD_SensitivityReq = P2PCommand.SMsgAVIoctrlGetIsPirSensitivityReq.parseContent(channel, 0);
                byte byteResult[] = SendCommandAndWaitResp(channel, 4203, byteMD_SensitivityReq, timeoutMs);
                if (byteResult != null) {
                    P2PCommand.SMsgAVIoctrlGetIsPirSensitivityResp mDandEmail = new P2PCommand.SMsgAVIoctrlGetIsPirSensitivityResp();
                    mDandEmail.channel = P2PCommand.Packet.byteArrayToInt_Little(byteResult, 0);
                    // sensitivity is read from byte 1, right after the channel byte at 0.
                    mDandEmail.sensitivity = P2PCommand.Packet.byteArrayToInt_Little(byteResult, 1);
                    return mDandEmail.sensitivity;
                }
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object().getClass())).append("  FAIL").toString());
        return -1;
    }

    public byte[] GetPairCamera(int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object() {
            }.getClass())).toString());
            // The request body is four zero bytes; the raw reply is returned unparsed.
            byte byte_misc_get_camera_req[] = new byte[4];
            byte buff[] = SendCommandAndWaitResp(0, 4148, byte_misc_get_camera_req, 64, timeoutMs);
            if (buff != null) {
                Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" send ").append(Tools.GetFunctionName(new Object().getClass())).append(" success").toString());
                return buff;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object() {
        }.getClass())).append("  FAIL").toString());
        return null;
    }

    public JSONArray GetPirSchedule(int index, int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object() {
            }.getClass())).toString());

            // Only byte 0 carries a value: the low 8 bits of index. The other 35 bytes stay zero.
            byte[] byte_Reoord_PirSchedule = new byte[36];
            byte_Reoord_PirSchedule[0] = (byte) (index & 0xFF);
            byte result[] = SendCommandAndWaitResp(0, 4130, byte_Reoord_PirSchedule
                    , 36, timeoutMs);
            if (result != null) {
                // layout: camera byte, then 7 bytes each of week, start hour, start minute, end hour, end minute
                JSONArray satconList = new JSONArray();
                // For day i=2, week is at byte 3, start hour at 10, start minute at 17, end hour
                // at 24 and end minute at 31. Camera is byte 0 in every entry.
                for (int i = 0; i < 7; i++) {
                    JSONObject dayobj = new JSONObject();
                    dayobj.put("Camera", result[0]);
                    dayobj.put("week", result[i + 1]);
                    dayobj.put("StartDateHour", result[i + 1 + 7]);
                    dayobj.put("StartDateMinute", result[i + 1 + 14]);
                    dayobj.put("EndDateHour", result[i + 1 + 21]);
                    dayobj.put("EndDateMinute", result[i + 1 + 28]);
                    satconList.put(dayobj);
                }
                return satconList;
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object() {
        }.getClass())).append("  FAIL").toString());
        return null;
    }

    public long GetPlaybackCBR(int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object() {
            }.getClass())).toString());
            byte byteReq[] = new byte[4];
            byte byteResult[] = SendCommandAndWaitResp(0, 4166, byteReq, 4, timeoutMs);
            // 0 doubles as the failure value, so a device reporting 0 cannot be told apart from an
            // error.
            return P2PCommand.Packet.byteArrayToLong_Little(byteResult, 0);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object() {
        }.getClass())).append("  FAIL").toString());
        return 0;
    }

    public int GetRECaudiogMode(int channel, int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object().getClass())).toString());
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                byte byteMD_SensitivityReq[] = P2PCommand.SMsgAVIoctrlGetRECaudioResp.parseContent();

                byte byteResult[] = SendCommandAndWaitResp(channel, 4192, byteMD_SensitivityReq, timeoutMs);
                if (byteResult != null) {

                    P2PCommand.SMsgAVIoctrlGetRECaudioResp av = new P2PCommand.SMsgAVIoctrlGetRECaudioResp();
                    av.RecDisableAudio = byteResult[0];
                    // Byte 0 above zero gives 1. Zero, and bytes 128 to 255 (negative as signed),
                    // give 0.
                    return (av.RecDisableAudio > 0) ? 1 : 0;
                }
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object().getClass())).append("  FAIL").toString());
        return -1;
    }

    public int GetRXFW_Update() {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            // A sessionId outside 0 to 3, including the starting -1, throws here, and the call
            // returns 0.
            return this.rxFwUpdateResults[sessionId];
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
            Tools.Log.Print(4, logTag + Tools.GetFunctionName(new Object() {
            }.getClass()) + " FAIL");
        }
        return 0;
    }

    public int GetReceiveDataCode() {
        return frameIndex;
    }

    public boolean GetReceiveFirstIFrame() {
        return receivedFirstIFrame;
    }

    public int GetRecordingDuration(int channel, int format, int timeout) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object().getClass())).toString());
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                byte byteActiveAlarmReq[] = P2PCommand.SMsgAVIoctrlGetRecordingDurationReq.parseContent(channelIds2[channel], format);

                byte byteResult[] = SendCommandAndWaitResp(channel, 1050, byteActiveAlarmReq, timeout);
                if (byteResult != null)
                    return byteResult[channel];
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object().getClass())).append("  FAIL").toString());
        return -1;
    }

    public int GetRecordingEnable(int channel, int mode, int timeout) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object().getClass())).toString());
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                byte byteMDandEmailReq[] = P2PCommand.SMsgAVIoctrlGetRecordingSetupReq.parseContent(channelIds2[channel], mode);
                byte byteResult[] = SendCommandAndWaitResp(channel, 1058, byteMDandEmailReq, timeout);
                if (byteResult != null) {
                    P2PCommand.SMsgAVIoctrlGetRecordingSetupResp mDandEmail = new P2PCommand.SMsgAVIoctrlGetRecordingSetupResp();
                    mDandEmail.channel = P2PCommand.Packet.byteArrayToInt_Little(byteResult, 0);
                    // enabled is the int at offset 4, after the channel int at 0.
                    mDandEmail.enabled = P2PCommand.Packet.byteArrayToInt_Little(byteResult, 4);
                    return mDandEmail.enabled;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object().getClass())).append("  FAIL").toString());
        return -1;
    }

    public int GetRecordingMode(int channel, int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object().getClass())).toString());
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {

                byte byteMD_SensitivityReq[] = P2PCommand.SMsgAVIoctrlGetRecordReq.parseContent(channelIds2[channel]);

                byte byteResult[] = SendCommandAndWaitResp(channel, 786, byteMD_SensitivityReq, timeoutMs);
                if (byteResult != null) {
                    P2PCommand.SMsgAVIoctrlGetRecordResp mdMode = new P2PCommand.SMsgAVIoctrlGetRecordResp();
                    mdMode.channel = P2PCommand.Packet.byteArrayToInt_Little(byteResult, 0);
                    // mode is the int at offset 4, after the channel int at 0.
                    mdMode.mode = P2PCommand.Packet.byteArrayToInt_Little(byteResult, 4);
                    Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" GetRecordingMode  : ").append(mdMode.mode).toString());
                    return mdMode.mode;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object().getClass())).append("  FAIL").toString());
        return -1;
    }

    public int GetResolution(int channel, int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object().getClass())).toString());
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {

                // This request carries both the mapped id and the caller's channel.
                byte byteMD_SensitivityReq[] = P2PCommand.SMsgAVIoctrlGetResolutionReq.parseContent(channelIds2[channel], channel);
                byte byteResult[] = SendCommandAndWaitResp(channel, 1068, byteMD_SensitivityReq, timeoutMs);
                if (byteResult != null) {
                    P2PCommand.SMsgAVIoctrlGetResolutionResp mDandEmail = new P2PCommand.SMsgAVIoctrlGetResolutionResp();
                    mDandEmail.channel = P2PCommand.Packet.byteArrayToInt_Little(byteResult, 0);
                    // Resolution is the signed byte at offset 5, so values above 127 come back
                    // negative.
                    mDandEmail.resolution = byteResult[5];
                    Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" Get Resolution  : ").append(mDandEmail.resolution).toString());
                    return mDandEmail.resolution;
                }
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object().getClass())).append("  FAIL").toString());
        return -1;
    }

}
