/*
 * Encodes the SSID and password into one FormatCode frame, then expands each frame byte into its
 * own array through ByteUtil.genSpecBytes.
 */
package com.zenmetra.iot.rtlink.protocol;

import com.zenmetra.iot.rtlink.util.AES;
import com.zenmetra.iot.rtlink.util.ByteUtil;

/**
 * 编码生成
 *
 */
public class RTlinkFormatGen implements IRTlinkFormatGen {
	private final byte[][] codes;

	public RTlinkFormatGen(final byte[] ssidBytes, final byte[] passwordBytes, final AES aesEncoder, final boolean hidden) {
		final IFormatCode code = new FormatCode(ssidBytes, passwordBytes, aesEncoder, hidden);
		final byte[] oneLevelCodes = code.getBytes();
		this.codes = new byte[oneLevelCodes.length][];
		for (int i = 0; i < this.codes.length; ++i) {
			// __RTlinkTask reads only each array's length, which it places into the multicast
			// address.
			this.codes[i] = ByteUtil.genSpecBytes(oneLevelCodes[i]);
		}
	}

	@Override
	public byte[][] getDCBytes2() {
		return this.codes;
	}
}
