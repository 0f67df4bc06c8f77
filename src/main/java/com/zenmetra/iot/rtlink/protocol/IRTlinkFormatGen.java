package com.zenmetra.iot.rtlink.protocol;

/**
 * 
 * 接口常量的定义
 *
 */
public interface IRTlinkFormatGen {

	/**
	 * get the total data stream.
	 * 
	 * @return data stream
	 */
	public byte[][] getDCBytes2();

}
