package com.zenmetra.iot.rtlink.util;

/**
 * CRC-8/MAXIM (Dallas 1-Wire): polynomial x^8+x^5+x^4+1 (0x31, reflected 0x8C), initial value 0, no final XOR;
 * "123456789" gives 0xA1.
 */
public class CRC8 {
	private int value = 0;

	public void update(final int b) {
		int crc = (this.value ^ b) & 0xff;
		for (int i = 0; i < 8; ++i) {
			crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8c : crc >>> 1;
		}
		this.value = crc;
	}

	public void update(final byte[] bytes) {
		for (final byte b : bytes) {
			update(b);
		}
	}

	public long getValue() {
		return this.value;
	}
}
