package com.zenmetra.iot.rtlink.task;

public interface IRTlinkTaskParameter {

	/**
	 * get the timeout of the data stream.
	 * 
	 * @return timeout value
	 */
	public long getTimeoutTotalCodeSeconds();

	/**
	 * set the timeout (总超时)
	 * 
	 * @param timeoutTotalCodeSeconds
	 *            inner parameter
	 */
	public void setTimeoutTotalCodeSeconds(long timeoutTotalCodeSeconds);

	/**
	 * get the send interval
	 * 
	 * @return inhter parameter
	 */
	public long getIntervalDataCodeMillisecond();

	/**
	 * set the last three parts of the multicast address
	 */
	public void SetTargetHostname(int b, int c, int d);

	/**
	 * get the multicast address
	 * 
	 * @return multicast address
	 */
	public String getTargetHostname();



	/**
	 * get the target port to receive data stream.
	 * 
	 * @return port
	 */
	public int getTargetPort();

}
