package com.zenmetra.iot.rtlink.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encoder of the RTlink AES frame (the caller pads the data to whole 16-byte blocks)
 */
public class AES {
	private final SecretKeySpec key;

	/**
	 * @param key
	 *            16, 24 or 32 key bytes
	 */
	public AES(final byte[] key) {
		this.key = new SecretKeySpec(key, "AES");
	}

	public byte[] encrypt(final byte[] data) {
		try {
			final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, this.key);
			return cipher.doFinal(data);
		} catch (final Exception e) {
			throw new IllegalStateException("AES encrypt failed", e);
		}
	}
}
