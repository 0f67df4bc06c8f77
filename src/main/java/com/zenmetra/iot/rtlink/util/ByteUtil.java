package com.zenmetra.iot.rtlink.util;

import java.nio.charset.StandardCharsets;

/**
 * byte helpers of the RTlink encoding
 */
public class ByteUtil {

	/**
	 * @return the UTF-8 bytes of the string, or null for null
	 */
	public static byte[] getBytesByString(final String string) {
		if (string == null) {
			return null;
		}
		return string.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * @return the unsigned value (0..255) of the byte
	 */
	public static char convertByte2Uint8(final byte b) {
		return (char) (b & 0xff);
	}

	/**
	 * @return the hex digits of the unsigned byte, without padding or prefix
	 */
	public static String convertByte2HexString(final byte b) {
		return Integer.toHexString(b & 0xff);
	}

	/**
	 * @return an array whose length is the unsigned value of the byte (only its length is sent)
	 */
	public static byte[] genSpecBytes(final byte b) {
		return new byte[b & 0xff];
	}
}
