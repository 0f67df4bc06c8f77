package com.zenmetra.iot.rtlink;

/**
 * RTlinkTask 的操作接口
 */
public interface IRTlinkTask {

	/**
     * RTlink 版本号
     */
    public final static String ZENMETRA_VERSION = "v0.1.0.0";


    /**
     * 开始执行自己的任务
     */
    public void startRTLink();

    /**
     * 关闭执行.
     */
    public void stop();

}
