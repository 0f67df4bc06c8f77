/*
 * Builds one frame as a list of unsigned byte values held as chars. Each frame has a CRC8 byte, a
 * length byte and a frame type, followed either by the plain password and an optional SSID or by
 * an AES-encrypted body. The constructor does all the work. getBytes narrows the stored values to
 * a byte array, which RTlinkFormatGen spreads into codes, and toString prints those same bytes as
 * hex.
 */
package com.zenmetra.iot.rtlink.protocol;

import com.zenmetra.iot.rtlink.util.AES;
import com.zenmetra.iot.rtlink.util.ByteUtil;
import com.zenmetra.iot.rtlink.util.CRC8;

import java.util.LinkedList;

/**
 * Wireless Network Protocol Encoding format
 */
public class FormatCode implements IFormatCode {

	/**
	 * Frame bytes in send order, filled only in the constructor.
	 */
	private final LinkedList<Character> codes;
	private static final int FRAME_TYPE_PLAIN = 1; // plain encoding
	private static final int FRAME_TYPE_AES = 2; // AES encoding
	private static final int FRAME_TYPE_PADDED = 2; // AES type padding request
	private static final int FRAME_VERSION = 1; // version
	private static final int HIDDEN_FLAG_SET = 1; // hidden ssid
	private static final int HIDDEN_FLAG_CLEAR = 1; // common ssid
	private static final int NO_PAYLOAD = 0; // no load.

	FormatCode(final byte[] ssid, final byte[] password, final AES aes, final boolean hidden) {
		// Lengths are cast to char unchecked and getBytes keeps only the low 8 bits, so a 300-byte
		// password would be sent with length 44.
		final char ssidLength = (char) (ssid.length);
		final char pwdLength = (char) (password.length);

		final CRC8 crc8 = new CRC8();
		if (aes == null) {

			// The constant part covers the type, password-length and trailing SSID-length or zero
			// bytes. For example, an 8-byte password that is not hidden gives 3 + 8 + 0 = 11.
			final int constantPart = 1 /* frametype */+ 1 /* pwdlen */+ 1/* hiddenflag */;
			final int hiddenSsidLength = hidden ? ssidLength : 0;
			final int totalCodeLen = (constantPart + pwdLength + hiddenSsidLength );
			final char length = (char) (totalCodeLen);
			// The CRC covers the length byte and every byte after it, in the same order they are
			// added to codes, so both sequences must change together.
			crc8.update(length);
			crc8.update(FRAME_TYPE_PLAIN);
			crc8.update(pwdLength);
			if (pwdLength > 0) {
				crc8.update(password);
			}

			if (hidden) {
				crc8.update((char) ssid.length);
				crc8.update(ssid);
			} else {
				crc8.update(NO_PAYLOAD);
			}
			this.codes = new LinkedList<Character>();

			// The CRC byte comes first, ahead of the length it covers.
			this.codes.add((char) crc8.getValue()/*crc*/);
			this.codes.add(length);
			this.codes.add((char) FRAME_TYPE_PLAIN/* frametype */);
			this.codes.add(pwdLength/* pwdlen */);
			final char[] pwdint = new char[password.length];
			for (int i = 0; i < password.length; ++i) {
				pwdint[i] = ByteUtil.convertByte2Uint8(password[i]);
			}

			for (final char e : pwdint) {
				this.codes.add(e);
			}
			final char[] ssidint = new char[ssid.length];
			for (int i = 0; i < ssid.length; ++i) {
				ssidint[i] = ByteUtil.convertByte2Uint8(ssid[i]);
			}

			// The SSID length and bytes are added only when hidden; otherwise a single zero byte
			// marks that no SSID follows.
			if (hidden) {
				this.codes.add((char) ssid.length);
				for (final char e : ssidint) {
					this.codes.add(e);
				}
			} else {
				this.codes.add((char) NO_PAYLOAD);
			}
		} else {
			// encrypt password.length(1 byte), password, ssid.length(1 byte),
			// ssid, random(2 bytes)

			// body to encrypt
			final int length = 1 /* pwdlen */+ password.length /* pwd */+ 1/* ssid len */
					+ (hidden ? ssid.length : 0)/* ssid */+ 2 /* random field */;

			// The body holds the password length, the password, the SSID length or zero, the SSID
			// when hidden, and two random bytes. For example, an 8-byte password that is not
			// hidden gives 1 + 8 + 1 + 0 + 2 = 12.
			final byte[] toEncrypt = new byte[length];
			/*
			 * encrypt password
			 */
			toEncrypt[0] = (byte) password.length;
			if (password.length > 0) {
				System.arraycopy(password, 0, toEncrypt, 1, password.length);
			}
			/*
			 * encrypt the random
			 */
			final short randomInt = (short) (Math.random() * 65536.0 - 32768.0);
			// The random short is stored low byte first right after the SSID part, so the body to
			// encrypt usually differs between runs.
			if (hidden) {
				toEncrypt[1 + password.length] = (byte) ssid.length;
				System.arraycopy(ssid, 0, toEncrypt, 1 + password.length + 1, ssid.length);
				/*
				 * encrypt the random
				 */
				toEncrypt[1 /* len */+ password.length + 1 + ssid.length] = (byte) (randomInt & 0xff);
				toEncrypt[1 /* len */+ password.length + 1 + ssid.length + 1] = (byte) (randomInt >> 8 & 0xff);
			} else {
				toEncrypt[1 + password.length] = (byte) NO_PAYLOAD;
				/*
				 * encrypt the random
				 */

				toEncrypt[1 + password.length + 1] = (byte) (randomInt & 0xff);
				toEncrypt[1 + password.length + 1 + 1] = (byte) (randomInt >> 8 & 0xff);
			}

			// add padding data
			final int paddedLength = 16 - toEncrypt.length % 16;
			final byte[] paddedData = new byte[paddedLength];
			for (int index = 0; index < paddedData.length; ++index) {
				paddedData[index] = 0;
			}

			final byte[] paddedToEncrypt = new byte[toEncrypt.length + paddedData.length];
			System.arraycopy(toEncrypt, 0, paddedToEncrypt, 0, toEncrypt.length);
			System.arraycopy(paddedData, 0, paddedToEncrypt, toEncrypt.length, paddedData.length);


			// The padded body is a multiple of 16 bytes, the AES block size.
			final byte[] encrypted = aes.encrypt(paddedToEncrypt);

			// The frame length counts the encrypted bytes plus the type byte, so a 32-byte
			// ciphertext gives 33.
			final char frameLength = (char) (encrypted.length + 1/* flags */);

			// As in the plain branch, the CRC covers length, type and ciphertext in the order they
			// are added to codes.
			crc8.update(frameLength);
			crc8.update(FRAME_TYPE_PADDED);
			crc8.update(encrypted);

			this.codes = new LinkedList<Character>();

			this.codes.add((char) crc8.getValue()/* crc */);
			this.codes.add(frameLength);
			this.codes.add((char) FRAME_TYPE_PADDED/* frametype */);
			final char[] encryptArray = new char[encrypted.length];
			for (int i = 0; i < encrypted.length; ++i) {
				encryptArray[i] = ByteUtil.convertByte2Uint8(encrypted[i]);
			}

			for (final char e : encryptArray) {
				this.codes.add(e);
			}
		}
	}

	@Override
	public byte[] getBytes() {
		// Each char is narrowed to a byte keeping its low 8 bits, so stored values 128–255 become
		// negative bytes with the same bit pattern.
		final byte[] ret = new byte[this.codes.size()];
		for (int i = 0; i < this.codes.size(); ++i) {
			/*
			 * convert char to byte
			 */
			final Character e = this.codes.get(i);
			/*
			 * get the lowest byte.
			 */
			ret[i] = (byte) e.toString().charAt(0);
		}
		return ret;
	}

	@Override
	public String toString() {

		final StringBuilder stringBuilder = new StringBuilder();
		final byte[] data = this.getBytes();
		for (final byte b : data) {
			final String hexString = ByteUtil.convertByte2HexString(b);
			stringBuilder.append("0x");
			// Adds a leading zero to short hex strings so each byte prints as two hex digits.
			if (hexString.length() == 1) {
				stringBuilder.append("0");
			}
			stringBuilder.append(hexString);
			stringBuilder.append(" ");
		}
		return stringBuilder.toString();

	}

}
