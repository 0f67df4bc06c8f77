package com.torsavio.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tunnel that turns device requests into command/response exchanges. Every getter catches its own
 * exceptions and logs them, and signals failure with null, -1 or "", so callers must check for
 * those values.
 */
public class P2PTunnel extends AbstractObject.ITunnel {

    private static final int AUDIO_BUF_SIZE = 16000;

    private static final int retryIntervalMs = 2000;

    private String logTag = "";

    /**
     * Slot 0 reads as -1 until something stores a real value, so GetServiceType returns -1 by
     * default.
     */
    private int[] channelIds = new int[]{-1};

    /**
     * Maps a stream index to the channel number sent inside stream requests. A -1 entry means the
     * stream is unavailable, and the stream getters then return -1 without sending anything.
     */
    private int[] channelIds2 = new int[]{-1, -1};

    /**
     * Reads the room list. The reply may arrive as several response frames, each using command +
     * 1. Returns the rooms collected so far (possibly empty) once the reply stream ends. Returns
     * null only if the request cannot be sent or an exception occurs.
     */
    public JSONArray GetRoomInfo(int channel, int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter " +
                    Tools.GetFunctionName(new Object().getClass()));
            int command = 1548;
            byte[] data = P2PCommand.SMsgAVIoctrlGetRoomLstReq.parseContent(channel);
            if (SendCommand(channel, command, data)) {
                JSONArray rooms = new JSONArray();
                byte[] resp = new byte[2 * 1024];
                // Keeps reading frames until the collected rooms reach the header total or
                // GetCommand returns false. Rooms with id <= 0 are dropped, so the count may never
                // reach total, and then only a failed read ends the loop.
                while (GetCommand(channel, command + 1, resp, timeOut)) {
                    P2PCommand.Packet.byteArrayToInt_Little(resp, 0);
                    // The frame header is four little-endian ints (16 bytes). Offset 4 holds the
                    // total and offset 12 the count in this frame. Offsets 0 and 8 are read but
                    // not used.
                    int total = P2PCommand.Packet.byteArrayToInt_Little(resp, 4);
                    P2PCommand.Packet.byteArrayToInt_Little(resp, 8);
                    int count = P2PCommand.Packet.byteArrayToInt_Little(resp, 12);//数量
                    // A count that is missing or not below total is replaced by total. The offset
                    // check below still limits how many records are read.
                    if (count <= 0 || count >= total) {
                        count = total;
                    }
                    Tools.Log.Print(2, this.logTag + " GetRoomInfo : " + channel + "/" + count + "/" + total);
                    //数据帧结构：
                    //房间ID(4ytes)+房间名(64bytes)+传感器数量(4bytes)+传感器ID(32*4=128bytes)
                    byte[] room_name = new byte[64];
                    byte[] sensor_ids = new byte[128];
                    // Each record is 4 + 64 + 4 + 128 = 200 bytes.
                    int pack_len = room_name.length + 4 + 4 + sensor_ids.length;
                    for (int i = 0; i < count; i++) {
                        int offset = 16 + i * pack_len;
                        // Record i is read only if 16 + i*200 + 200 < 2048, so at most 10 records
                        // per frame. Record 9 ends at 2016; record 10 would end at 2216.
                        if (offset + pack_len >= resp.length)
                            break;
                        int room_id = P2PCommand.Packet.byteArrayToInt_Little(resp, offset);
                        System.arraycopy(resp, offset + 4, room_name, 0, room_name.length);
                        int sensor_count = P2PCommand.Packet.byteArrayToInt_Little(resp, offset + 4 + room_name.length);
                        System.arraycopy(resp, offset + 4 + 4 + room_name.length, sensor_ids, 0, sensor_ids.length);
                        // room_name and sensor_ids are reused for every record. They are always
                        // overwritten in full, so nothing carries over from the previous room.
                        if (room_id > 0) {
                            String roomName = Tools.ExtTrim(room_name);
                            JSONArray sensors = new JSONArray();
                            // Stops at 32 because sensor_ids holds exactly 32 four-byte ids,
                            // whatever sensor_count claims. Zero or negative ids are skipped.
                            for (int sensor_idx = 0; sensor_idx < sensor_count && sensor_idx < 32; sensor_idx++) {
                                int sensorId = P2PCommand.Packet.byteArrayToInt_Little(sensor_ids, sensor_idx * 4);
                                if (sensorId > 0) {
                                    sensors.put(sensorId);
                                }
                            }
                            JSONObject o = new JSONObject();
                            o.put("id", room_id);
                            o.put("name", roomName);
                            o.put("sensors", sensors);
                            rooms.put(o);
                        }
                    }
                    if (rooms.length() >= total) {
                        return rooms;
                    }
                }
                return rooms;
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object().getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    /**
     * 是否已装和取SD卡信息
     */
    public JSONObject GetSDcardStatus(int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter " +
                    Tools.GetFunctionName(new Object().getClass()));
            int command = 4188;
            byte[] data = P2PCommand.SMsgAVIoctrlSDcard.parseContent();
            byte[] buffer = new byte[512];
            // The 512-byte array only supplies the maximum reply length. The variable is then
            // replaced by the returned reply, and only its first two bytes are read.
            if ((buffer = SendCommandAndWaitResp(0, command, data, buffer.length, timeOut)) != null) {
                P2PCommand.SMsgAVIoctrlSDcard resp = new P2PCommand.SMsgAVIoctrlSDcard();
                resp.Sdcard_status = buffer[0];
                resp.SdcardNeedManualFormat = buffer[1];
                JSONObject rs = new JSONObject();
                rs.put("Sdcard_status", resp.Sdcard_status);
                rs.put("SdcardNeedManualFormat", resp.SdcardNeedManualFormat);
                return rs;
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object().getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    /**
     * Returns the sensors of one scene, or null when the request fails or the scene has no
     * sensors. Callers cannot tell an empty scene from a failure.
     */
    public JSONArray GetSceneDetail(int roomId, int sceneId, int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " Get Sensors of Scene : " + sceneId);
            JSONArray rs = new JSONArray();
            int command = 1564;
            byte[] data = P2PCommand.SMsgAVIoctrlGetSceneReq.parseContent(roomId, sceneId);
            byte[] buffer = new byte[2048];
            if ((buffer = SendCommandAndWaitResp(0, command, data, buffer.length, timeOut)) != null) {
                // Unlike the list queries, the count at offset 12 is not clamped to a total. Only
                // the buffer-length check limits the loop.
                int count = P2PCommand.Packet.byteArrayToInt_Little(buffer, 12);
                byte[] sensor_data = new byte[16];
                byte[] sensor_status = new byte[7];
                // The record size comes from the SensorToByte serializer, so parsing stays in step
                // with it. The fields read are a 4-byte id, a 16-byte name and 7 status bytes.
                int pack_len = SensorToByte(null).length;
                for (int i = 0; i < count; i++) {
                    int offset = 16 + i * pack_len;
                    if (offset + pack_len >= buffer.length)
                        break;
                    System.arraycopy(buffer, offset + 4, sensor_data, 0, sensor_data.length);
                    System.arraycopy(buffer, offset + 4 + sensor_data.length, sensor_status, 0, sensor_status.length);
                    int sensorId = P2PCommand.Packet.byteArrayToInt_Little(buffer, offset);
                    String sensorName = Tools.ExtTrim(sensor_data);
                    JSONObject o = new JSONObject();
                    o.put("id", sensorId);
                    o.put("name", sensorName);
                    // Status bytes are Java signed bytes, so any value above 127 appears negative
                    // in the JSON.
                    o.put("type", sensor_status[0]);
                    o.put("status", sensor_status[1]);
                    o.put("is_push_alarm_on", sensor_status[2]);
                    o.put("battery", sensor_status[3]);
                    o.put("is_siren_alarm_on", sensor_status[4]);
                    o.put("is_health_type", sensor_status[5]);
                    o.put("is_scene_affect", sensor_status[6]);
                    rs.put(o);
                }
                Tools.Log.Print(2, "GetSceneDetail : " + rs.toString());
            }
            if (rs.length() > 0) {
                return rs;
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object().getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    /**
     * 获取情景模式列表
     */
    public JSONArray GetSceneInfo(int roomId, int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter " +
                    Tools.GetFunctionName(new Object().getClass()));
            JSONArray scenes = new JSONArray();
            int command = 1560;
            byte[] data = P2PCommand.SMsgAVIoctrlGetSceneLstReq.parseContent(roomId);
            byte[] buffer = new byte[2048];
            if ((buffer = SendCommandAndWaitResp(0, command, data, buffer.length, timeOut)) != null) {
                // The int at offset 0 is the selected scene id. It is compared with each record's
                // id to set "selected".
                int selected = P2PCommand.Packet.byteArrayToInt_Little(buffer, 0);
                int total = P2PCommand.Packet.byteArrayToInt_Little(buffer, 4);
                P2PCommand.Packet.byteArrayToInt_Little(buffer, 8);
                int count = P2PCommand.Packet.byteArrayToInt_Little(buffer, 12);//数量
                if (count <= 0 || count >= total) {
                    count = total;
                }
                Tools.Log.Print(2, this.logTag + " GetSceneInfo : " + selected + "/" + count + "/" + total);
                //数据帧结构：
                byte[] scene_name = new byte[64];
                // Each scene record is a 4-byte id plus a 64-byte name. With a 2048-byte reply
                // that allows at most 29 records, since 16 + 28*68 + 68 = 1988 < 2048.
                int pack_len = 4 + 64;
                for (int i = 0; i < count; i++) {
                    int offset = 16 + i * pack_len;
                    if (offset + pack_len >= buffer.length)
                        break;
                    int scene_id = P2PCommand.Packet.byteArrayToInt_Little(buffer, offset);
                    System.arraycopy(buffer, offset + 4, scene_name, 0, scene_name.length);
                    String sceneName = Tools.ExtTrim(scene_name);
                    JSONObject scene = new JSONObject();
                    scene.put("id", scene_id);
                    scene.put("name", sceneName);
                    scene.put("selected", scene_id == selected);
                    // Starts with an empty sensor list so every scene has the key, even when the
                    // detail query below fails.
                    scene.put("sensors", new JSONArray());
                    scenes.put(scene);
                }
            }
            for (int k = 0; k < scenes.length(); k++) {
                JSONObject o = scenes.getJSONObject(k);
                // Sends one extra request per scene with a fixed timeout of 3000 instead of the
                // caller's timeOut. The total wait therefore grows with the number of scenes.
                JSONArray sensorsx = GetSceneDetail(roomId, o.optInt("id", -1), 3000);
                if (sensorsx != null) {
                    o.put("sensors", sensorsx);
                }
            }
            // Returns null when no scenes were parsed, including when the list request itself
            // failed.
            if (scenes.length() > 0)
                return scenes;
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object().getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    /**
     * 获取传感器信息
     */
    public JSONArray GetSensorInfo(int roomId, int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter " +
                    Tools.GetFunctionName(new Object().getClass()));
            int command = 1536;
            byte[] data = P2PCommand.SMsgAVIoctrlGetSensorLstReq.parseContent(roomId);
            // Uses a 4096-byte reply limit, twice the scene queries, so more sensor records fit.
            // The parsing is otherwise the same as GetSceneDetail.
            byte[] buffer = new byte[2048 * 2];
            if ((buffer = SendCommandAndWaitResp(0, command, data, buffer.length, timeOut)) != null) {
                P2PCommand.Packet.byteArrayToInt_Little(buffer, 0);
                int total = P2PCommand.Packet.byteArrayToInt_Little(buffer, 4);
                P2PCommand.Packet.byteArrayToInt_Little(buffer, 8);
                int count = P2PCommand.Packet.byteArrayToInt_Little(buffer, 12);//数量
                JSONArray sensors = new JSONArray();
                if (count <= 0 || count >= total) {
                    count = total;
                }
                Tools.Log.Print(2, this.logTag + " GetSensorInfo : " + count + "/" + total);
                //数据帧结构：
                byte[] sensor_data = new byte[16];
                byte[] sensor_status = new byte[7];
                int pack_len = SensorToByte(null).length;
                for (int i = 0; i < count; i++) {
                    int offset = 16 + i * pack_len;
                    if (offset + pack_len >= buffer.length)
                        break;
                    System.arraycopy(buffer, offset + 4, sensor_data, 0, sensor_data.length);
                    System.arraycopy(buffer, offset + 4 + sensor_data.length, sensor_status, 0, sensor_status.length);
                    int sensorId = P2PCommand.Packet.byteArrayToInt_Little(buffer, offset);
                    String sensorName = Tools.ExtTrim(sensor_data);
                    JSONObject o = new JSONObject();
                    o.put("id", sensorId);
                    o.put("name", sensorName);
                    o.put("type", sensor_status[0]);
                    o.put("status", sensor_status[1]);
                    o.put("is_push_alarm_on", sensor_status[2]);
                    o.put("battery", sensor_status[3]);
                    o.put("is_siren_alarm_on", sensor_status[4]);
                    o.put("is_health_type", sensor_status[5]);
                    o.put("is_scene_affect", sensor_status[6]);
                    sensors.put(o);
                }
                // Returns an empty array, not null, when the device reports no sensors. This
                // differs from GetSceneDetail.
                return sensors;
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object().getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    public int GetServiceType() {
        try {
            return channelIds[0];
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object() {
            }.getClass());
        }
        return -1;
    }

    /**
     * Returns "" when there is no session info or the "NetMode" key is missing. In the missing-key
     * case, get throws and the exception is caught.
     */
    public String GetSessionMode() {
        try {
            JSONObject o = getSessionInfo();
            if (o != null)
                return o.get("NetMode").toString();
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object() {
            }.getClass());
        }
        return "";
    }

    /**
     * 获取摄像机码流个数
     */
    public int GetStreamCount(int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter P2PTnnel GetStreamCount");
            int command = 808;
            byte[] data = P2PCommand.SMsgAVIoctrlGetSupportStreamReq.parseContent();
            byte[] buffer;
            // This overload takes no reply-length limit. The first little-endian int of the reply
            // is the stream count.
            if ((buffer = SendCommandAndWaitResp(0, command, data, timeOut)) != null) {
                P2PCommand.SMsgAVIoctrlGetSupportStreamResp resp = new P2PCommand.SMsgAVIoctrlGetSupportStreamResp();
                resp.number = P2PCommand.Packet.byteArrayToInt_Little(buffer, 0);
                Tools.Log.Print(2, this.logTag + " P2PTnnel GetStreamCount SUCCESS : " + resp.number);
                return (int) resp.number;
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object() {
            }.getClass());
        }
        Tools.Log.Print(4, this.logTag + " P2PTnnel GetStreamCount  FAIL");
        return -1;
    }

    /**
     * 读取码流配置
     */
    public int GetStreamCtrl(int streamId, int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter " +
                    Tools.GetFunctionName(new Object() {
                    }.getClass()));
            // Same guard as the other stream getters. The request carries the mapped channel
            // channelIds2[streamId] but is sent on streamId.
            if (streamId >= 0 && streamId < channelIds2.length && channelIds2[streamId] >= 0) {
                byte[] buffer;
                int command = 802;
                byte[] data = P2PCommand.SMsgAVIoctrlGetStreamCtrlReq.parseContent(channelIds2[streamId]);
                if ((buffer = SendCommandAndWaitResp(streamId, command, data, timeOut)) != null) {
                    P2PCommand.SMsgAVIoctrlGetStreamCtrlResp resp = new P2PCommand.SMsgAVIoctrlGetStreamCtrlResp();
                    resp.channel = P2PCommand.Packet.byteArrayToInt_Little(buffer, 0);
                    // Quality is a single signed byte at offset 4, so a raw value of 200 is
                    // returned as -56 and cannot be told apart from the -1 failure value by sign
                    // alone.
                    resp.quality = buffer[4];
                    Tools.Log.Print(2, this.logTag + " Get StreamCtrl  : " + (int) resp.quality);
                    return (int) resp.quality;
                }
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object() {
            }.getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object() {
                }.getClass()) + "  FAIL");
        return -1;
    }

    /**
     * 读取时区
     */
    public JSONObject GetTimeZone(int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter " +
                    Tools.GetFunctionName(new Object().getClass()));
            int command = 928;
            byte[] data = P2PCommand.SMsgAVIoctrlTimeZone.parseContent();
            byte[] buffer = new byte[512];
            if ((buffer = SendCommandAndWaitResp(0, command, data, buffer.length, timeOut)) != null) {
                P2PCommand.SMsgAVIoctrlTimeZone resp = new P2PCommand.SMsgAVIoctrlTimeZone();
                resp.cbSize = P2PCommand.Packet.byteArrayToInt_Little(buffer, 0);
                resp.nIsSupportTimeZone = P2PCommand.Packet.byteArrayToInt_Little(buffer, 4);
                resp.nGMTDiff = P2PCommand.Packet.byteArrayToInt_Little(buffer, 8);
                // The zone string starts at offset 12 and is copied using the length of
                // szTimeZoneString, so that field's size sets the bytes read. Padding is removed
                // by ExtTrim.
                System.arraycopy(buffer, 12, resp.szTimeZoneString, 0, resp.szTimeZoneString.length);
                JSONObject rs = new JSONObject();
                rs.put("support_timezone", resp.nIsSupportTimeZone);
                rs.put("gmt_offset", resp.nGMTDiff);
                rs.put("time_zone", Tools.ExtTrim(resp.szTimeZoneString));
                return rs;
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object().getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object() {
                }.getClass()) + "  FAIL");
        return null;
    }

    /**
     * 获取视频亮度
     */
    public int GetVideoBrighness(int streamId, int isEIS, int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter " +
                    Tools.GetFunctionName(new Object().getClass()));
            if (streamId >= 0 && streamId < channelIds2.length && channelIds2[streamId] >= 0) {
                byte[] buffer;
                int command = 1064;
                byte[] data = P2PCommand.SMsgAVIoctrlGetBrightnessReq.parseContent(channelIds2[streamId], isEIS);
                if ((buffer = SendCommandAndWaitResp(streamId, command, data, timeOut)) != null) {
                    P2PCommand.SMsgAVIoctrlGetBrightnessResp resp = new P2PCommand.SMsgAVIoctrlGetBrightnessResp();
                    resp.channel = P2PCommand.Packet.byteArrayToInt_Little(buffer, 0);
                    resp.brightness = P2PCommand.Packet.byteArrayToInt_Little(buffer, 4);
                    Tools.Log.Print(2, this.logTag + " enter " +
                            Tools.GetFunctionName(new Object().getClass()) + " SUCCESS : " + resp.brightness);
                    return resp.brightness;
                }
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object().getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * 获取环境模式
     */
    public int GetVideoEnvironmentMode(int streamId, int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter " +
                    Tools.GetFunctionName(new Object().getClass()));
            if (streamId >= 0 && streamId < channelIds2.length && channelIds2[streamId] >= 0) {
                byte[] buffer;
                int command = 866;
                byte[] data = P2PCommand.SMsgAVIoctrlGetEnvironmentReq.parseContent(channelIds2[streamId]);
                if ((buffer = SendCommandAndWaitResp(streamId, command, data, timeOut)) != null) {
                    P2PCommand.SMsgAVIoctrlGetEnvironmentResp resp = new P2PCommand.SMsgAVIoctrlGetEnvironmentResp();
                    resp.channel = P2PCommand.Packet.byteArrayToInt_Little(buffer, 0);
                    resp.mode = buffer[4];
                    Tools.Log.Print(2, this.logTag + " Get video environment mode  : " + (int) resp.mode);
                    return (int) resp.mode;
                }
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object().getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * 获取画面翻转模式
     */
    public int GetVideoFlipMode(int streamId, int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter " +
                    Tools.GetFunctionName(new Object().getClass()));
            if (streamId >= 0 && streamId < channelIds2.length && channelIds2[streamId] >= 0) {
                byte[] buffer;
                int command = 882;
                byte[] data = P2PCommand.SMsgAVIoctrlGetVideoModeReq.parseContent(channelIds2[streamId]);
                if ((buffer = SendCommandAndWaitResp(streamId, command, data, timeOut)) != null) {
                    P2PCommand.SMsgAVIoctrlGetVideoModeResp resp = new P2PCommand.SMsgAVIoctrlGetVideoModeResp();
                    resp.channel = P2PCommand.Packet.byteArrayToInt_Little(buffer, 0);
                    // The flip mode is read from offset 5, not offset 4 as in the environment-mode
                    // reply.
                    resp.mode = buffer[5];
                    Tools.Log.Print(2, this.logTag + " Get video flip mode  : " + (int) resp.mode);
                    return (int) resp.mode;
                }
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object().getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * 获取输出制式
     */
    public int GetVideoOut(int streamId, int isEIS, int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter " +
                    Tools.GetFunctionName(new Object().getClass()));
            if (streamId >= 0 && streamId < channelIds2.length && channelIds2[streamId] >= 0) {
                byte[] buffer;
                int command = 1078;
                byte[] data = P2PCommand.SMsgAVIoctrlGetVideoOutReq.parseContent(channelIds2[streamId], isEIS);
                if ((buffer = SendCommandAndWaitResp(streamId, command, data, timeOut)) != null) {
                    P2PCommand.SMsgAVIoctrlGetVideoOutResp resp = new P2PCommand.SMsgAVIoctrlGetVideoOutResp();
                    resp.channel = P2PCommand.Packet.byteArrayToInt_Little(buffer, 0);
                    // The output mode is a full little-endian int at offset 4, unlike the
                    // single-byte modes above.
                    resp.mode = P2PCommand.Packet.byteArrayToInt_Little(buffer, 4);
                    return resp.mode;
                }
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object().getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public JSONObject GetWeekSchedule(int week, int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter " +
                    Tools.GetFunctionName(new Object().getClass()));
            int command = 4170;
            // week is narrowed to a byte, so only its low 8 bits are sent.
            byte[] data = P2PCommand.SMsgAVIoctrlWeekSchedule.parseContent((byte) week);
            byte[] buffer = new byte[512];
            if ((buffer = SendCommandAndWaitResp(0, command, data, buffer.length, timeOut)) != null) {
                P2PCommand.SMsgAVIoctrlWeekSchedule resp = new P2PCommand.SMsgAVIoctrlWeekSchedule();
                JSONObject rs = new JSONObject();
                resp.buffer = buffer;
                // Bytes 1 to 7 map to Sunday through Saturday. Byte 0 of the reply is not read.
                rs.put("Sun", resp.buffer[1]);
                rs.put("Mon", resp.buffer[2]);
                rs.put("Tue", resp.buffer[3]);
                rs.put("Wed", resp.buffer[4]);
                rs.put("Thu", resp.buffer[5]);
                rs.put("Fri", resp.buffer[6]);
                rs.put("Sat", resp.buffer[7]);
                return rs;
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object().getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

}
