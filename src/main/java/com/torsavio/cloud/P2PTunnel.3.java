package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;

import org.json.JSONArray;
import org.json.JSONObject;

public class P2PTunnel extends AbstractObject.ITunnel {
    private static final int retryIntervalMs = 2000;
    private String logTag = "";
    private int commandTimeout = 3000;
    private int sessionId = -1;
    /**
     * -1 marks a closed channel. Every method here treats a value of 0 or more as open.
     */
    private int[] channelIds2 = new int[]{-1, -1};
    private int[] channelStates = new int[maxChannelCount];
    private boolean avSync = false;
    private long bps = 0;
    private double audioLevelDb = 0;
    private int audioPkCount = 0;
    private JSONObject sessionInfo = new JSONObject();
    private ICommandCallback commandCallback = null;

    @Override
    public boolean GetAVSync() {
        try {
            return avSync;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    public byte[] GetArm_DisArmSchedule() {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] req = new byte[4];
            // The request always goes to channel 0, and a missing response yields null.
            byte[] resp = SendCommandAndWaitResp(0, 4154, req, 4, commandTimeout);
            if (resp != null) return resp;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    public int GetAudioPKCount() {
        return this.audioPkCount;
    }

    public double GetAudioVolume() {
        return audioLevelDb;
    }

    public long GetBPS() {
        return bps;
    }

    public byte[] GetBatteryStatus(int channelNumber_start0, int timeoutMs) {
        try {
            Tools.Log.Print(0, logTag + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            byte[] req = new byte[24];
            // The request is 24 zero bytes with only byte 14 set to the channel index. The raw
            // response, or null, is returned as is.
            req[14] = (byte) channelNumber_start0;
            return SendCommandAndWaitResp(0, 4106, req, 24, timeoutMs);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");
        return null;
    }

    /**
     * Polls the channel for a response until timeoutMs runs out. Returns false at once if the
     * session or channel is not open on entry. An index outside channelIds2 throws inside the try,
     * so the caller just sees false.
     */
    public boolean GetCommand(int channelNumber_start0, int cmd, byte[] buf, int timeoutMs) {
        int _cmd = cmd;
        int _timeoutMs = timeoutMs;
        int _resp = -1;
        try {
            if (sessionId >= 0 && channelIds2[channelNumber_start0] >= 0) {
                // A timeout of 100 ms or less is raised to 100, so callers that pass 20 still wait
                // at least 100 ms.
                if (_timeoutMs <= 100) _timeoutMs = 100;
                long t1 = 0;
                try {
                    t1 = System.currentTimeMillis();
                    // Each avRecvIOCtrl call is given the whole _timeoutMs, so a call that starts
                    // just before the deadline can stretch the total to about twice the timeout.
                    // For example, a 100 ms timeout can take close to 200 ms.
                    while ((System.currentTimeMillis() - t1) <= _timeoutMs) {
                        // keep polling until the timeout, even while the session or channel is closed
                        if (sessionId < 0 || channelIds2[channelNumber_start0] < 0) continue;
                        int[] _cmd2 = new int[]{-1};
                        // buf is overwritten by every packet received, including packets of other
                        // types, so after a false return its contents are not the requested
                        // response.
                        _resp = AVAPIs.avRecvIOCtrl(channelIds2[channelNumber_start0], _cmd2, buf, buf.length, _timeoutMs);
                        Tools.Log.Print(0, "P2PTunnel GetCommand _cmd is : " + _cmd + "; _resp : " + _resp);
                        if (_resp < 0) continue;
                        // Every packet received is handed to commandCallback, whatever its type.
                        // Only the check below decides whether polling stops.
                        if (commandCallback != null) commandCallback.OnData(_cmd2[0], channelNumber_start0, buf);
                        if ((_cmd2[0] == _cmd) || (_resp == _cmd)) return true;
                    }
                } catch (Exception e) {
                    Tools.ExceptionMsgPrintOut(e, new Object() {
                    }.getClass());
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        // _resp holds the last avRecvIOCtrl result, or -1 if no receive was attempted.
        Tools.Log.Print(0, "Get command : " + cmd + " --> Fail : (" + Tools.GetAVAPIErrorDescription(_resp) + ")");
        return false;
    }

    /**
     * Returns 0 for an index outside channelStates. The states -8, -5 and -4 are returned
     * unchanged, as is 1 while IsCreating() holds. Any other state is reset to 0 in channelStates
     * when the channel is not connected, so this read can change stored state.
     */
    public int GetConnectStatus(int channelNumber_start0) {
        try {
            if (channelNumber_start0 < 0 || channelNumber_start0 >= channelStates.length) return 0;
            if (channelStates[channelNumber_start0] == -8) return channelStates[channelNumber_start0];
            if (channelStates[channelNumber_start0] == -5) return channelStates[channelNumber_start0];
            if (channelStates[channelNumber_start0] == -4) return channelStates[channelNumber_start0];
            if (channelStates[channelNumber_start0] == 1 && IsCreating())
                return channelStates[channelNumber_start0];
            if (!IsConnected(channelNumber_start0)) channelStates[channelNumber_start0] = 0;
            return channelStates[channelNumber_start0];
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return 0;
    }

    public int GetConnectionCount() {
        try {
            int count = 0;
            // Counts the open channels. -1 is returned only when an exception occurs.
            for (int i = 0; i < channelIds2.length; i++) if (channelIds2[i] >= 0) ++count;
            return count;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return -1;
    }

    public String GetConnectionMode() {
        try {
            return sessionInfo.optString("NetMode", "Unknown");
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return "Unknown";
    }

    public int GetDaylight(int timeoutMs) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            byte[] req = P2PCommand.SMsgAVIoctrlGetDaylightReq.parseContent();
            byte[] resp = SendCommandAndWaitResp(0, 4186, req, timeoutMs);
            if (resp != null) {
                P2PCommand.SMsgAVIoctrlGetDaylightResp result = new P2PCommand.SMsgAVIoctrlGetDaylightResp();
                // The daylight value is the little-endian int at offset 0 of the response. -1
                // means failure.
                result.daylight = P2PCommand.Packet.byteArrayToInt_Little(resp, 0);
                return result.daylight;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public int GetDeviceAlarm(int channelNumber_start0, int type, int timeoutMs) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channelNumber_start0 >= 0 && channelNumber_start0 < channelIds2.length
                    && channelIds2[channelNumber_start0] >= 0) {

                // The request carries the channel's AV id from channelIds2, not the index. The
                // response goes through the index.
                byte[] _req = P2PCommand.SMsgAVIoctrlGetDeviceAlarmReq.parseContent(channelIds2[channelNumber_start0], type);
                byte[] _resp = SendCommandAndWaitResp(channelNumber_start0, 1074, _req, timeoutMs);
                if (_resp != null) {
                    P2PCommand.SMsgAVIoctrlGetDeviceAlarmResp result = new P2PCommand.SMsgAVIoctrlGetDeviceAlarmResp();

                    result.channel = P2PCommand.Packet.byteArrayToInt_Little(_resp, 0);
                    // The value is the little-endian int at offset 4. A failure also returns -1,
                    // so a device value of -1 cannot be told apart from a failure.
                    result.value = P2PCommand.Packet.byteArrayToInt_Little(_resp, 4);
                    return result.value;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public int GetDeviceBuzzer(int channelNumber_start0, int type, int timeoutMs) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channelNumber_start0 >= 0 && channelNumber_start0 < channelIds2.length
                    && channelIds2[channelNumber_start0] >= 0) {

                // The request carries the channel's AV id from channelIds2, not the index. The
                // value is read from offset 4 of the response, and -1 doubles as the failure
                // result.
                byte[] _req = P2PCommand.SMsgAVIoctrlGetDeviceBuzzerReq.parseContent(channelIds2[channelNumber_start0], type);
                byte[] _resp = SendCommandAndWaitResp(channelNumber_start0, 1090, _req, timeoutMs);
                if (_resp != null) {
                    P2PCommand.SMsgAVIoctrlGetDeviceBuzzerResp result = new P2PCommand.SMsgAVIoctrlGetDeviceBuzzerResp();

                    result.channel = P2PCommand.Packet.byteArrayToInt_Little(_resp, 0);
                    result.value = P2PCommand.Packet.byteArrayToInt_Little(_resp, 4);
                    return result.value;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public JSONObject GetDeviceInfo(int channelNumber_start0, int timeoutMs) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            if (channelNumber_start0 >= 0 && channelNumber_start0 < channelIds2.length
                    && channelIds2[channelNumber_start0] >= 0) {

                JSONObject result = new JSONObject();
                byte[] req = new byte[64];
                byte[] req2 = new byte[64];

                // The two requests below succeed or fail independently. The result is null only
                // when both fail.
                byte[] resp = SendCommandAndWaitResp(channelNumber_start0, 816, req, timeoutMs);
                if (resp != null) {
                    byte[] t1 = new byte[16];
                    byte[] t2 = new byte[16];
                    // Response layout: model in bytes 0 to 15, vender in 16 to 31, little-endian
                    // ints for version at 32, tx_version at 36, total storage at 40 and free
                    // storage at 44, both in MB.
                    int totalStorage_MB = P2PCommand.Packet.byteArrayToInt_Little(resp, 40);
                    int freeStorage_MB = P2PCommand.Packet.byteArrayToInt_Little(resp, 44);
                    System.arraycopy(resp, 0, t1, 0, t1.length);
                    System.arraycopy(resp, 16, t2, 0, t2.length);
                    result.put("model", Tools.ExtTrim(t1));
                    result.put("vender", Tools.ExtTrim(t2));
                    result.put("version", P2PCommand.Packet.byteArrayToInt_Little(resp, 32));
                    result.put("tx_version", P2PCommand.Packet.byteArrayToInt_Little(resp, 36));
                    result.put("storage_total", totalStorage_MB);
                    result.put("storage_free", freeStorage_MB);
                }

                resp = SendCommandAndWaitResp(channelNumber_start0, 1082, req2, timeoutMs);
                if (resp != null) {
                    byte[] sta_ip = new byte[16];
                    byte[] sta_gateway = new byte[16];
                    byte[] sta_mask = new byte[16];

                    // Each address field is 16 bytes, starting at offsets 4, 20 and 36.
                    System.arraycopy(resp, 4, sta_ip, 0, sta_ip.length);
                    System.arraycopy(resp, 20, sta_gateway, 0, sta_gateway.length);
                    System.arraycopy(resp, 36, sta_mask, 0, sta_mask.length);

                    result.put("device_ipaddr", Tools.ExtTrim(sta_ip));
                    result.put("gateway_ipaddr", Tools.ExtTrim(sta_gateway));
                    result.put("netmask", Tools.ExtTrim(sta_mask));
                }

                Tools.Log.Print(2, result.toString());
                if (result.length() > 0) return result;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");
        return null;
    }

    public JSONObject GetDeviceInfoEx(int timeoutMs) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            JSONObject info = new JSONObject();

            byte[] resp = SendCommandAndWaitResp(0, 4144, new byte[1], 90, timeoutMs);

            if (resp != null) {
                P2PCommand.SMsgAVIoctrlGetTxVersionInfoResp result =
                        new P2PCommand.SMsgAVIoctrlGetTxVersionInfoResp();
                // The five version strings start 20 bytes apart, at offsets 0, 20, 40, 60 and 80.
                System.arraycopy(resp, 0, result.Cam1_Version, 0, result.Cam1_Version.length);
                System.arraycopy(resp, 20, result.Cam2_Version, 0, result.Cam2_Version.length);
                System.arraycopy(resp, 40, result.Cam3_Version, 0, result.Cam3_Version.length);
                System.arraycopy(resp, 60, result.Cam4_Version, 0, result.Cam4_Version.length);
                System.arraycopy(resp, 80, result.SD_Card_Version, 0, result.SD_Card_Version.length);
                info.put("cam1_version", Tools.ExtTrim(result.Cam1_Version));
                info.put("cam2_version", Tools.ExtTrim(result.Cam2_Version));
                info.put("cam3_version", Tools.ExtTrim(result.Cam3_Version));
                info.put("cam4_version", Tools.ExtTrim(result.Cam4_Version));
                info.put("sdcard_version", Tools.ExtTrim(result.SD_Card_Version));
            }

            Tools.Log.Print(2, info.toString());
            // An empty object, meaning no response, is turned into null.
            if (info.length() > 0) return info;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    public JSONArray GetEventList(int channelNumber_start0, long startTime_UTC_in_sec, long endTime_UTC_in_sec, int param3, int param4, int param5, int timeoutMs) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            // A negative channel becomes 0xff, which disables the channel filter below and lists
            // every channel.
            if (channelNumber_start0 < 0) channelNumber_start0 = 0xff;

            int i = 0, i2 = 0, i3 = 0, _endflag = -1;
            JSONArray result = new JSONArray();
            byte event = (byte) 0;
            byte status = 0;

            byte[] _req = P2PCommand.SMsgAVIoctrlListEventReq.parseConent(channelNumber_start0, startTime_UTC_in_sec, endTime_UTC_in_sec, event, status);

            try {
                byte[] _resp = new byte[4 * 2048];

                // drop stale responses left over from an earlier request
                for (i = 0; i < 5; ++i) {
                    // GetCommand raises the 20 ms to 100 ms, so with nothing stale queued this
                    // costs about 100 ms before the request is sent. At most five stale packets
                    // are dropped.
                    if (!GetCommand(0, 793, _resp, 20)) break;
                }

                // A failed send returns an empty array, not null.
                if (SendCommand(0, 792, _req, 3) == false)
                    return result;

                // At most five response packets are read, each waiting timeoutMs / 4. With 8000 ms
                // that is 2000 ms per packet. Below 400 ms the quarter is raised to 100 ms by
                // GetCommand.
                for (i = 0; i < 5; ++i) {
                    if (!GetCommand(0, 793, _resp, timeoutMs / 4)) break;
                    P2PCommand.SMsgAVIoctrlListEventResp _event = new P2PCommand.SMsgAVIoctrlListEventResp();
                    // Header layout: total as a big-endian int at offset 4, then index, endflag,
                    // count and reserved as single bytes at 8 to 11. Entries start at offset 12.
                    _event.total = P2PCommand.Packet.byteArrayToInt_Big(_resp, 4, 4);
                    _event.index = _resp[8];
                    _event.endflag = _resp[9];
                    _event.count = _resp[10];
                    _event.reserved = _resp[11];
                    _event.avEvent = new P2PCommand.SAvEvent();

                    Tools.Log.Print(2, logTag + " get data : " + _event.index + "/" + _event.count + "/" + _event.total);

                    // An endflag of 2 produces a single object holding only endflag, and no
                    // entries are parsed.
                    if (_event.endflag == 2) {
                        JSONObject o = new JSONObject();
                        o.put("endflag", _event.endflag);
                        result.put(o);
                        break;
                    }

                    if (_event.total <= 0) break;

                    if (_endflag < _event.total) _endflag = _event.total;

                    // the bounds check uses the offset of the previously parsed entry
                    i3 = 12;
                    for (i2 = 0; i2 < _event.count && i3 < _resp.length; ++i2) {
                        try {
                            // Entry i2 starts at 12 + i2 * SAvEvent.getTotalSize(). Within it,
                            // timeDay is at 0, event at 8, status at 9 and channel at 10.
                            i3 = 12 + i2 * P2PCommand.SAvEvent.getTotalSize();

                            System.arraycopy(_resp, i3, _event.avEvent.timeDay, 0, _event.avEvent.timeDay.length);
                            _event.avEvent.event = _resp[8 + i3];
                            _event.avEvent.status = _resp[9 + i3];
                            _event.channel = _resp[10 + i3];
                            System.arraycopy(_resp, 10 + i3, _event.avEvent.reserved, 0, _event.avEvent.reserved.length);

                            P2PCommand.STimeDay time = new P2PCommand.STimeDay(_event.avEvent.timeDay);

                            // Entries whose decoded year is zero or negative are dropped.
                            if (time.year <= 0) continue;
                            // the device reports channels starting at 1
                            if (channelNumber_start0 != 0xff) if (_event.channel != (channelNumber_start0 + 1)) continue;

                            JSONObject o = new JSONObject();
                            o.put("channel", _event.channel);
                            o.put("localtime", time.getTimeInMillis(false));
                            o.put("utctime", time.getTimeInMillis(true));
                            o.put("time_buffer", Tools.BytesToBase64(_event.avEvent.timeDay).trim());
                            o.put("event", _event.avEvent.event);
                            o.put("status", _event.avEvent.status);
                            result.put(o);
                        } catch (Exception e) {
                            Tools.ExceptionMsgPrintOut(e, new Object() {
                            }.getClass());
                        }
                    }

                    // Any other positive endflag means this was the last packet. Zero asks for the
                    // next one.
                    if (_event.endflag > 0) break;
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            // After the request has been built, the result may be partial or empty but is never
            // null. Null comes only from an exception before that point.
            return result;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + " FAIL");
        return null;
    }


    public JSONArray GetEventList_NEW(int channelNumber, long startTime_UTC_in_sec, long endTime_UTC_in_sec, int param3, int param4, int param5, int timeoutMs) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            if (channelNumber < 0) channelNumber = 0xff;

            JSONArray result = new JSONArray();
            byte[] resp = new byte[1024];
            // drop stale responses left over from an earlier request
            while (true) {
                if (!GetCommand(0, 793, resp, 20)) {
                    break;
                } else {
                    Tools.Log.Print(0, "GetEventList_NEW -> GetCommand IOTYPE_USER_IPCAM_LISTEVENT_RESP -> Clear last Data : " + resp.length);
                }
            }

            // Only one response packet is read, so entries carried in later packets are not
            // returned here.
            byte[] resp1 = SendCommandAndWaitResp(0, 792
                    , P2PCommand.SMsgAVIoctrlListEventReq.parseConent(channelNumber, startTime_UTC_in_sec, endTime_UTC_in_sec, (byte) 0, (byte) 0), timeoutMs);
            // A missing response ends in null. A total of zero or less returns an empty array.
            if (resp1 != null) {
                P2PCommand.SMsgAVIoctrlListEventResp _event = new P2PCommand.SMsgAVIoctrlListEventResp();
                _event.total = P2PCommand.Packet.byteArrayToInt_Big(resp1, 4, 4);
                _event.index = resp1[8];
                _event.endflag = resp1[9];
                _event.count = resp1[10];
                _event.reserved = resp1[11];
                _event.avEvent = new P2PCommand.SAvEvent();

                Tools.Log.Print(2, logTag + " Get event list data : " + _event.index + "/" + _event.count + "/" + _event.total + "/" + _event.endflag);

                if (_event.endflag == 2) {
                    JSONObject o = new JSONObject();
                    o.put("endflag", _event.endflag);
                    result.put(o);
                    return result;
                }

                if (_event.total <= 0) return result;

                // the bounds check uses the offset of the previously parsed entry
                int i3 = 12;
                for (int i2 = 0; i2 < _event.count && i3 < resp1.length; ++i2) {
                    i3 = 12 + i2 * P2PCommand.SAvEvent.getTotalSize();

                    System.arraycopy(resp1, i3, _event.avEvent.timeDay, 0, _event.avEvent.timeDay.length);
                    _event.avEvent.event = resp1[8 + i3];
                    _event.avEvent.status = resp1[9 + i3];
                    _event.channel = resp1[10 + i3];

                    System.arraycopy(resp1, 10 + i3, _event.avEvent.reserved, 0, _event.avEvent.reserved.length);

                    P2PCommand.STimeDay time = new P2PCommand.STimeDay(_event.avEvent.timeDay);

                    if (time.year <= 0) continue;
                    // channelNumber is compared with the device's channel field as is, without the
                    // +1 that GetEventList applies.
                    if (channelNumber != 255) if (_event.channel != (channelNumber)) continue;

                    JSONObject o = new JSONObject();
                    o.put("channel", _event.channel);
                    o.put("localtime", time.getTimeInMillis(false));
                    o.put("utctime", time.getTimeInMillis(true));
                    o.put("time_buffer", Tools.BytesToBase64(_event.avEvent.timeDay).trim());
                    o.put("event", _event.avEvent.event);
                    o.put("status", _event.avEvent.status);
                    o.put("endflag", _event.endflag);
                    result.put(o);
                }
                return result;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + " FAIL");
        return null;
    }
}
