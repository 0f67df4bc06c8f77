package com.zenmetra.iot.rtlink.task;

/**
 * RTlinkTask 的操作接口
 *
 */
public interface __IRTlinkTask {

	/**
	 * execute my job.
	 *
	 * @throws RuntimeException
	 *             exceptions during the execution
	 */
	public void executeForResults() throws RuntimeException;

	/**
	 * interrupt the execution(thread-safe)<br>
	 * cancel the current task.
	 */
	public void interrupt();
}
