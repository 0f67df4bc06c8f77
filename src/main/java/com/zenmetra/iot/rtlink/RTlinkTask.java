/*
 * Entry point that turns an SSID and password into byte arrays, checks them and builds one
 * __RTlinkTask in the constructor, then forwards start and stop calls to that task. startRTLink
 * blocks while frames are sent, must not run on the Android main thread, and may be called only
 * once per instance.
 */
package com.zenmetra.iot.rtlink;

import com.zenmetra.iot.rtlink.task.RTlinkTaskParameter;
import com.zenmetra.iot.rtlink.task.__RTlinkTask;
import com.zenmetra.iot.rtlink.util.AES;
import com.zenmetra.iot.rtlink.util.ByteUtil;

import java.util.Arrays;

/**
 * RTlink 任务入口
 */
public class RTlinkTask implements IRTlinkTask {


    /**
     * Total send time in seconds as text; __RTlinkTask parses it with Integer.parseInt, so it must
     * stay a decimal integer.
     */
    private static final String timeoutSeconds = "30";
    private __RTlinkTask task;

    /**
     * 构造函数
     *
     * @param ssid     当前连接的 ssid 号码
     * @param password wifi 的密码
     */
    public RTlinkTask(final String ssid, final String password) {

        byte[] ssidBytes = ByteUtil.getBytesByString(ssid);
        byte[] passwordBytes = ByteUtil.getBytesByString(password);
        byte[] hiddenBytes = " ".getBytes();
        byte[] timeoutTotalBytes = ByteUtil.getBytesByString(timeoutSeconds);

        // An empty or null SSID is rejected before any task is built, while a null password
        // becomes an empty array.
        if (ssidBytes == null || ssidBytes.length == 0) {
            throw new NullPointerException("SSID can't be empty");
        }
        if (passwordBytes == null) {
            passwordBytes = new byte[]{};
        }
        // No AES instance is passed, so FormatCode takes its plain frame branch.
        initTask(ssidBytes, passwordBytes, hiddenBytes, timeoutTotalBytes, null);
    }
    /**
     * 初始化 Task 类
     * @param ssidBytes      连接的 SSID
     * @param passwordBytes  wifi 密码
     * @param hiddenBytes    是否为隐藏 wifi 测试代码
     * @param timeoutTotalBytesStr 超时时间
     * @param aes            是否使用加密
     */
    private void initTask(byte[] ssidBytes, byte[] passwordBytes, byte[] hiddenBytes, byte[] timeoutTotalBytesStr, AES aes) {
        // Hidden mode is on only when hiddenBytes equal the bytes of the word hidden, which makes
        // FormatCode put the SSID into the frame.
        boolean isHidden = Arrays.equals(hiddenBytes,ByteUtil.getBytesByString("hidden"));

        RTlinkTaskParameter param = new RTlinkTaskParameter();

        this.task = new __RTlinkTask(ssidBytes, passwordBytes, aes, param, isHidden, timeoutTotalBytesStr);
    }


    @Override
    public void startRTLink() {
        // Runs the whole send loop on the calling thread.
        this.task.executeForResults();
    }

    @Override
    public void stop() {
        // Sets the stop flag that the send loop checks before each packet, so sending ends after
        // the current packet.
        this.task.interrupt();
    }
}
