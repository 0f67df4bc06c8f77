package com.torsavio.cloud;

public class P2PTunnel extends AbstractObject.ITunnel {

    private static final int retryIntervalMs = 2000;
    private static final int frameInfoSize = 24;
    private int fps = 0;
    private String logTag = "";
    private int commandTimeout = 3000;

    public static class ConnectStatus {
        /**
         * Values below zero are failure states.
         */
        public static final int Unknown = -255;//unknown error
        public static final int Disconnect = 0;//disconnect
        public static final int Connecting = 1;
        public static final int Connected = 2;
        public static final int Initial = -1;
        public static final int Reset = -2;
        public static final int NoRespone = -3;
        public static final int WrongPassword = -4;//<0 on error
        public static final int Offline = -5;
        public static final int SessionFail = -6;
        public static final int Unlicense = -7;
        public static final int MaxSession = -8;

        public static final int Retrieving = 3;
        public static final int Streaming = 4;
    }

    public static class p2pFrameInfo {
        public short _CodecID = 0;
        public byte _Flags = 0;
        public byte _CamID = (byte) 255;
        public byte _OnlineClientNum = 0;
        public byte[] _Reserve1 = new byte[3];
        public int _Reserve2 = 0;
        public long _TimeStamp = 0;

        /**
         * The result of Update is ignored, so a short or null buffer yields the defaults, with
         * _CamID still 255 stored as byte -1.
         */
        public p2pFrameInfo(byte[] buf) {
            try {
                Update(buf);
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
            }
        }

        public boolean Update(byte[] buf) {
            try {
                // Requires the full 24-byte header even though only bytes 0 to 15 are read; a
                // shorter buffer leaves every field unchanged.
                if (buf == null || buf.length < frameInfoSize)
                    return false;
                // Multi-byte fields are big-endian: codec from bytes 0 to 1, _Reserve2 from 8 to
                // 11, timestamp from 12 to 15.
                _CodecID = (short) P2PCommand.Packet.byteArrayToInt_Big(buf, 0, 2);
                _Flags = buf[2];
                _CamID = buf[3];
                _OnlineClientNum = buf[4];
                _Reserve1[0] = buf[5];
                _Reserve1[1] = buf[6];
                _Reserve1[2] = buf[7];
                _Reserve2 = P2PCommand.Packet.byteArrayToInt_Big(buf, 8, 4);
                _TimeStamp = P2PCommand.Packet.byteArrayToInt_Big(buf, 12, 4);
                return true;
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
            }
            return false;
        }
    }

    private class StreamFrame {
        public int _Codec = -1;
        public int _Index = -1;
        public long _TimeStamp = -1;
        public byte[] _Buf = null;
        boolean keyFrame = false;

        public StreamFrame(int index, int codec, boolean key, byte[] buf, int lenth,
                           long ts) {
            try {
                _Index = index;
                keyFrame = key;
                _Codec = codec;
                _TimeStamp = ts;
                _Buf = new byte[lenth];
                // Copies only the first lenth bytes. A negative lenth fails before allocation and
                // leaves _Buf null.
                System.arraycopy(buf, 0, _Buf, 0, _Buf.length);
            } catch (Exception ex) {

            }
        }
    }

    public abstract static class ICommandCallback extends AbstractObject.ICallback {
        public abstract void OnData(int sessionID, int commandType, byte[] reponeData);
    }

    private class VideoThread extends Thread {

        // Throws any Throwable without declaring it
        private <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
            // The cast is erased, so checked exceptions pass through without a throws clause.
            throw (T) thrown;
        }
    }

}
