package com.zenmetra.iot.rtlink.protocol;

/**
 * network data frame format.
 */
public interface IFormatCode {

	/**
	 * convert to byte array
	 * 
	 * @return byte data
	 */
	public byte[] getBytes();
}
