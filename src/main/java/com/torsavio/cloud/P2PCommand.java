package com.torsavio.cloud;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

/*
 * IOCTRL message bodies of the P2P tunnel. A request body holds its parameters in order, packed:
 * an int as 4 bytes little-endian, a long as the device's C long (4 bytes little-endian), a byte
 * as 1 byte, a byte array as it is; a request without parameters is 4 zero bytes. The Resp
 * classes only hold the values P2PTunnel reads out of a response.
 */
public class P2PCommand
{
	private static byte[] pack(Object... fields)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(Object f : fields)
		{
			if(f instanceof Integer) out.write(Packet.intToByteArray_Little((Integer)f), 0, 4);
			else if(f instanceof Long) out.write(Packet.longToByteArray_Little((Long)f), 0, 4);
			else if(f instanceof Byte) out.write((Byte)f);
			else out.write((byte[])f, 0, ((byte[])f).length);
		}
		return out.size() > 0 ? out.toByteArray() : new byte[4];
	}

	/** text zero-padded (or cut) to a field of len bytes */
	private static byte[] field(byte[] text, int len)
	{
		byte[] b = new byte[len];
		System.arraycopy(text, 0, b, 0, Math.min(text.length, len));
		return b;
	}

	/** Byte converters */
	public static class Packet
	{
		public static int byteArrayToInt_Little(byte[] b, int from)
		{
			return (b[from] & 0xFF) | (b[from + 1] & 0xFF) << 8 | (b[from + 2] & 0xFF) << 16 | (b[from + 3] & 0xFF) << 24;
		}

		/** len (up to 4) bytes, big-endian */
		public static int byteArrayToInt_Big(byte[] b, int from, int len)
		{
			int v = 0;
			for(int i = 0; i < len; i++) v = v << 8 | (b[from + i] & 0xFF);
			return v;
		}

		/** A C long of the device: 4 bytes, unsigned */
		public static long byteArrayToLong_Little(byte[] b, int from)
		{
			return byteArrayToInt_Little(b, from) & 0xFFFFFFFFL;
		}

		public static byte[] intToByteArray_Little(int v)
		{
			return new byte[] {(byte)v, (byte)(v >> 8), (byte)(v >> 16), (byte)(v >> 24)};
		}

		/** A C long of the device: 4 bytes */
		public static byte[] longToByteArray_Little(long v)
		{
			return intToByteArray_Little((int)v);
		}
	}

	/** Date and time of the device, 8 bytes: year (2 bytes), month, day, weekday, hour, minute, second */
	public static class STimeDay
	{
		public int year;
		public int month;
		public int day;
		public int wday;
		public int hour;
		public int minute;
		public int second;

		public STimeDay(byte[] data)
		{
			year = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
			month = data[2];
			day = data[3];
			wday = data[4];
			hour = data[5];
			minute = data[6];
			second = data[7];
		}

		public byte[] toByteArray()
		{
			return new byte[] {(byte)year, (byte)(year >> 8), (byte)month, (byte)day, (byte)wday, (byte)hour, (byte)minute, (byte)second};
		}

		/** @param utc true reads the time as UTC, false as the phone's local time */
		public long getTimeInMillis(boolean utc)
		{
			Calendar c = utc ? Calendar.getInstance(TimeZone.getTimeZone("UTC")) : Calendar.getInstance();
			c.clear();
			c.set(year, month - 1, day, hour, minute, second);
			return c.getTimeInMillis();
		}
	}

	/** An event of the event list, 12 bytes: time (STimeDay), event, status, channel and a reserved byte */
	public static class SAvEvent
	{
		public byte[] timeDay = new byte[8];
		public byte[] time = new byte[8];
		public byte event;
		public byte status;
		public byte[] reserved = new byte[2];

		public static int getTotalSize() { return 12; }
	}

	/** A Wi-Fi network of the Wi-Fi list, 36 bytes: SSID (32 bytes), mode, enctype, signal, status */
	public static class SWifiAp
	{
		public static int getTotalSize() { return 36; }
	}

	// Live stream, playback and events
	public static class SMsgAVIoctrlAVStream { public static byte[] parseContent(int channel) { return pack(channel); } }
	/** channel, command, parameter, then the time: an STimeDay's bytes or seconds (C long) */
	public static class SMsgAVIoctrlPlayRecord
	{
		public static byte[] parseContent(int channel, int command, int param, byte[] time) { return pack(channel, command, param, time); }
		public static byte[] parseContent(int channel, int command, int param, long seconds) { return pack(channel, command, param, seconds); }
	}
	public static class SMsgAVIoctrlCheckFileplaingStatus_Resp { public byte status; public static byte[] parseContent() { return pack(); } }
	/** channel, start and end (UTC seconds, C long), event, status */
	public static class SMsgAVIoctrlListEventReq
	{
		public static byte[] parseConent(int channel, long startSec, long endSec, byte event, byte status) { return pack(channel, startSec, endSec, event, status); }
	}
	/** channel, total (big-endian int), index, end flag, count, reserved, then count SAvEvents */
	public static class SMsgAVIoctrlListEventResp
	{
		public int total;
		public byte index, endflag, endFlag, count, reserved, channel;
		public SAvEvent avEvent, event;
	}
	public static class SMsgAVIoctrlPtzCmd
	{
		public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) { return pack(control, speed, point, limit, aux, channel); }
	}

	// Firmware
	public static class SMsgAVIoctrlCheckRXFWUpdateReq { public static byte[] parseContent(int channel) { return pack(channel); } }
	/** channel, result */
	public static class SMsgAVIoctrlCheckRXFWUpdateResp
	{
		public static int result;

		public SMsgAVIoctrlCheckRXFWUpdateResp(byte[] data) { result = Packet.byteArrayToInt_Little(data, 4); }
	}
	public static class SMsgAVIoctrlFwUpgradeCtrlReq { public static byte[] parseContent(int channel, byte command) { return pack(channel, command); } }
	public static class SMsgAVIoctrlFwUpgradeCtrlResp { public byte rxStatus, txStatus; public int rxVersion, txVersion; }
	public static class SMsgAVIoctrlGetTxVersionInfoResp
	{
		public byte[] Cam1_Version = new byte[20], Cam2_Version = new byte[20], Cam3_Version = new byte[20], Cam4_Version = new byte[20];
		public byte[] SD_Card_Version = new byte[10];
	}

	// Storage and recording
	public static class SMsgAVIoctrlSDcard { public byte Sdcard_status, SdcardNeedManualFormat; public static byte[] parseContent() { return pack(); } }
	public static class SMsgAVIoctrlFormatExtStorageReq { public static byte[] parseContent(int storage) { return pack(storage); } }
	public static class SMsgAVIoctrlFormatExtStorageResp { public byte result; }
	public static class SMsgAVIoctrlGetRecordReq { public static byte[] parseContent(int channel) { return pack(channel); } }
	public static class SMsgAVIoctrlGetRecordResp { public int channel, mode; }
	public static class SMsgAVIoctrlSetRecordReq { public static byte[] parseContent(int channel, int mode) { return pack(channel, mode); } }
	public static class SMsgAVIoctrlSetRecordResp { public byte result; }
	public static class SMsgAVIoctrlGetRecordingDurationReq { public static byte[] parseContent(int channel, int format) { return pack(channel, format); } }
	public static class SMsgAVIoctrlSetRecordingDurationReq { public static byte[] parseContent(int channel, int duration) { return pack(channel, duration); } }
	public static class SMsgAVIoctrlSetRecordingDurationResp { public int channel, result; }
	public static class SMsgAVIoctrlGetRecordingSetupReq { public static byte[] parseContent(int channel, int mode) { return pack(channel, mode); } }
	public static class SMsgAVIoctrlGetRecordingSetupResp { public int channel, enabled; }
	public static class SMsgAVIoctrlSetRecordingSetupReq { public static byte[] parseContent(int channel, int enable) { return pack(channel, enable); } }
	public static class SMsgAVIoctrlSetRecordingSetupResp { public int channel, result; }
	public static class SMsgAVIoctrlGetOverWritingReq { public static byte[] parseContent(int channel, int reserved) { return pack(channel, reserved); } }
	public static class SMsgAVIoctrlSetOverWritingReq { public static byte[] parseContent(int channel, int mode) { return pack(channel, mode); } }
	public static class SMsgAVIoctrlSetOverWritingResp { public int channel, result; }
	public static class SMsgAVIoctrlGetRECaudioResp { public byte RecDisableAudio; public static byte[] parseContent() { return pack(); } }
	public static class SMsgAVIoctrlSetRECaudioReq { public static byte[] parseContent(int channel, byte mode) { return pack(channel, mode); } }
	/** the request and response body of the recording time after a PIR event */
	public static class SMsgAVIoctrlSetIsPirRecSecResp
	{
		public byte[] RecTime = new byte[4];

		public static byte[] parseContent(byte value) { return new byte[] {value}; }
		public static byte[] parseContent(byte[] recTime) { return pack(recTime); }
	}
	/** a day, then its schedule bytes */
	public static class SMsgAVIoctrlWeekSchedule
	{
		public byte[] buffer;

		public static byte[] parseContent(byte day) { return pack(day, new byte[7]); }
		public static byte[] parseContent(byte day, byte[] schedule) { return pack(day, schedule); }
	}

	// Video
	public static class SMsgAVIoctrlGetResolutionReq { public static byte[] parseContent(int channel, int index) { return pack(channel, index); } }
	public static class SMsgAVIoctrlGetResolutionResp { public int channel; public byte resolution; }
	public static class SMsgAVIoctrlSetResolutionReq { public static byte[] parseContent(int channel, byte resolution) { return pack(channel, resolution); } }
	public static class SMsgAVIoctrlSetResolutionResp { public int result; }
	public static class SMsgAVIoctrlGetBrightnessReq { public static byte[] parseContent(int channel, int type) { return pack(channel, type); } }
	public static class SMsgAVIoctrlGetBrightnessResp { public int channel, brightness; }
	public static class SMsgAVIoctrlSetBrightnessReq { public static byte[] parseContent(int channel, int brightness) { return pack(channel, brightness); } }
	public static class SMsgAVIoctrlSetBrightnessResp { public int channel, result; }
	public static class SMsgAVIoctrlGetEnvironmentReq { public static byte[] parseContent(int channel) { return pack(channel); } }
	public static class SMsgAVIoctrlGetEnvironmentResp { public int channel; public byte mode; }
	public static class SMsgAVIoctrlSetEnvironmentReq { public static byte[] parseContent(int channel, byte mode) { return pack(channel, mode); } }
	public static class SMsgAVIoctrlSetEnvironmentResp { public int channel; public byte result; }
	public static class SMsgAVIoctrlGetVideoModeReq { public static byte[] parseContent(int channel) { return pack(channel); } }
	public static class SMsgAVIoctrlGetVideoModeResp { public int channel; public byte mode; }
	public static class SMsgAVIoctrlSetVideoModeReq { public static byte[] parseContent(int channel, byte mode) { return pack(channel, mode); } }
	public static class SMsgAVIoctrlGetVideoOutReq { public static byte[] parseContent(int channel, int type) { return pack(channel, type); } }
	public static class SMsgAVIoctrlGetVideoOutResp { public int channel, mode; }
	public static class SMsgAVIoctrlSetVideoOutReq { public static byte[] parseContent(int channel, int mode) { return pack(channel, mode); } }
	public static class SMsgAVIoctrlSetVideoOutResp { public int channel, result; }
	public static class SMsgAVIoctrlGetStreamCtrlReq { public static byte[] parseContent(int channel) { return pack(channel); } }
	public static class SMsgAVIoctrlGetStreamCtrlResp { public int channel; public byte quality; }
	public static class SMsgAVIoctrlSetStreamCtrlReq { public static byte[] parseContent(int channel, byte quality) { return pack(channel, quality); } }
	public static class SMsgAVIoctrlSetStreamCtrlResp { public int result; }
	public static class SMsgAVIoctrlGetSupportStreamReq { public static byte[] parseContent() { return pack(); } }
	public static class SMsgAVIoctrlGetSupportStreamResp { public int number; }

	// Motion detection, PIR, alarm and buzzer
	public static class SMsgAVIoctrlGetMotionDetectReq { public static byte[] parseContent(int channel) { return pack(channel); } }
	public static class SMsgAVIoctrlGetMotionDetectResp { public int channel, mode; }
	public static class SMsgAVIoctrlSetMotionDetectReq { public static byte[] parseContent(int channel, int mode) { return pack(channel, mode); } }
	public static class SMsgAVIoctrlSetMotionDetectResp { public byte result; }
	public static class SMsgAVIoctrlGetIsMD_EnableReq { public static byte[] parseContent(int channel, int reserved) { return pack(channel, reserved); } }
	public static class SMsgAVIoctrlGetIsMD_EnableResp { public int channel, enabled; }
	public static class SMsgAVIoctrlSetIsMD_EnableReq { public static byte[] parseContent(int channel, int enable) { return pack(channel, enable); } }
	public static class SMsgAVIoctrlSetIsMD_EnableResp { public int channel, result; }
	public static class SMsgAVIoctrlGetIsPirSensitivityReq { public static byte[] parseContent(int channel, int reserved) { return pack(channel, reserved); } }
	public static class SMsgAVIoctrlGetIsPirSensitivityResp { public int channel, sensitivity; }
	public static class SMsgAVIoctrlSetIsPirSensitivityReq { public static byte[] parseContent(int channel, int sensitivity) { return pack(channel, sensitivity); } }
	public static class SMsgAVIoctrlSetIsPirSensitivityResp { public int channel, result; }
	public static class SMsgAVIoctrlGetDeviceAlarmReq { public static byte[] parseContent(int channel, int type) { return pack(channel, type); } }
	public static class SMsgAVIoctrlGetDeviceAlarmResp { public int channel, value; }
	public static class SMsgAVIoctrlSetDeviceAlarmReq { public static byte[] parseContent(int channel, int enable) { return pack(channel, enable); } }
	public static class SMsgAVIoctrlSetDeviceAlarmResp { public int channel, result; }
	public static class SMsgAVIoctrlGetDeviceBuzzerReq { public static byte[] parseContent(int channel, int type) { return pack(channel, type); } }
	public static class SMsgAVIoctrlGetDeviceBuzzerResp { public int channel, value; }
	public static class SMsgAVIoctrlSetDeviceBuzzerReq { public static byte[] parseContent(int channel, int enable) { return pack(channel, enable); } }
	public static class SMsgAVIoctrlSetDeviceBuzzerResp { public int channel, result; }

	// Time
	public static class SMsgAVIoctrlGetDaylightReq { public static byte[] parseContent() { return pack(); } }
	public static class SMsgAVIoctrlGetDaylightResp { public int daylight; }
	public static class SMsgAVIoctrlSetDaylightReq { public static byte[] parseContent(int enable) { return pack(enable); } }
	/** 268 bytes: cbSize, support flag, GMT offset, time zone name (256 bytes) */
	public static class SMsgAVIoctrlTimeZone
	{
		public int cbSize, nIsSupportTimeZone, nGMTDiff;
		public byte[] szTimeZoneString = new byte[256];

		public static byte[] parseContent() { return parseContent(268, 0, 0, new byte[0]); }
		public static byte[] parseContent(int cbSize, int support, int gmtDiff, byte[] zone) { return pack(cbSize, support, gmtDiff, field(zone, 256)); }
	}

	// Wi-Fi and password
	public static class SMsgAVIoctrlListWifiApReq { public static byte[] parseContent() { return pack(); } }
	/** the number of networks, then that many SWifiAp */
	public static class SMsgAVIoctrlListWifiApResp { public int number; }
	/** SSID and password (32 bytes each), mode, enctype */
	public static class SMsgAVIoctrlSetWifiReq
	{
		public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype) { return pack(field(ssid, 32), field(password, 32), mode, enctype); }
	}
	/** old and new password, 32 bytes each */
	public static class SMsgAVIoctrlSetPasswdReq
	{
		public static byte[] parseContent(String oldPassword, String newPassword) { return pack(field(oldPassword.getBytes(), 32), field(newPassword.getBytes(), 32)); }
	}

	// Rooms, scenes and sensors
	public static class SMsgAVIoctrlGetRoomLstReq { public static byte[] parseContent(int channel) { return pack(channel); } }
	public static class SMsgAVIoctrlSetAddRoomReq { public static byte[] parseContent(int channel, byte[] name) { return pack(channel, name); } }
	public static class SMsgAVIoctrlSetEditRoomReq { public static byte[] parseContent(int action, byte[] room) { return pack(action, room); } }
	public static class SMsgAVIoctrlSetDelRoomReq { public static byte[] parseContent(int group, int room) { return pack(group, room); } }
	public static class SMsgAVIoctrlGetSceneLstReq { public static byte[] parseContent(int room) { return pack(room); } }
	public static class SMsgAVIoctrlGetSceneReq { public static byte[] parseContent(int room, int scene) { return pack(room, scene); } }
	public static class SMsgAVIoctrlSetAddSceneHeadReq { public static byte[] parseContent(int channel, byte[] name) { return pack(channel, name); } }
	public static class SMsgAVIoctrlSetEditSceneHeadReq { public static byte[] parseContent(int scene, byte[] name) { return pack(scene, name); } }
	public static class SMsgAVIoctrlSetEditSceneReq
	{
		public static byte[] parseContent(int action, int scene, int count, int index, int max, int len, byte[] sensors) { return pack(action, scene, count, index, max, len, sensors); }
	}
	public static class SMsgAVIoctrlSetDelSceneReq { public static byte[] parseContent(int group, int scene) { return pack(group, scene); } }
	public static class SMsgAVIoctrlGetSensorLstReq { public static byte[] parseContent(int room) { return pack(room); } }
	public static class SMsgAVIoctrlSetAddSensorReq { public static byte[] parseContent(int channel) { return pack(channel); } }
	public static class SMsgAVIoctrlSetEditSensorReq { public static byte[] parseContent(int action, byte[] sensor) { return pack(action, sensor); } }
	public static class SMsgAVIoctrlSetDelSensorReq { public static byte[] parseContent(int group, int sensor) { return pack(group, sensor); } }
}
