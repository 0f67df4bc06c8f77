/*
 * Provisions Wi-Fi in two stages with one SSID and password: an AirKiss task runs first, and when
 * it reports finishing, a burst of UDP broadcasts goes to the local subnet before an RTlink task
 * starts. The running flag is shared by both stages, so stop() can cut the broadcast loop short
 * and keep RTlink from starting.
 */
package com.lorvania;

import com.airkiss.logic.AirKissTask;
import com.airkiss.logic.AirKissTaskFinish;
import com.airkiss.network.UDPClientSingleton;
import com.zenmetra.iot.rtlink.RTlinkTask;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class AirKissAndRTLinkExecuteTool {

    private String ssid;
    private String password;
    private AirKissTask airKissTask;
    private RTlinkTask rtLinkTask;
    private boolean running;

    public AirKissAndRTLinkExecuteTool(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    private void sendBroadcastPackets() {
        try {
            String ipAddress = getLocalIpAddress();
            String[] addSplit = ipAddress.split("\\.");
            String ip = addSplit[0] + "." + addSplit[1] + "." + addSplit[2] + ".255";

            for (int i = 0; i < 150; i++) {
                if (!running) {
                    return;
                }
                UDPClientSingleton.instance().sendData("0000000000".getBytes(), 10, ip, 1411, 20);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first non-loopback address whose text has four dotted parts, which skips IPv6
     * addresses, then falls back to getLocalHost, then to an empty string.
     */
    private String getLocalIpAddress() {
        try {
            Enumeration en = NetworkInterface.getNetworkInterfaces();
            while (en != null && en.hasMoreElements()) {
                NetworkInterface nif = (NetworkInterface) en.nextElement();
                Enumeration inet = nif.getInetAddresses();
                while (inet.hasMoreElements()) {
                    InetAddress ip = (InetAddress) inet.nextElement();
                    String ipStr = ip.getHostAddress();
                    if (ipStr.length() > 0 && !ipStr.equals("127.0.0.1")) {
                        String[] addStr = ipStr.split("\\.");
                        if (addStr.length == 4) {
                            return ipStr;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        try {
            InetAddress ia = InetAddress.getLocalHost();
            return ia.getHostAddress();
        } catch (Exception e) {
        }
        return "";
    }


    /**
     * Stops any tasks left from an earlier call before replacing them.
     */
    public void startLink() {
        if (null != airKissTask) {
            airKissTask.stop();
        }
        if (null != rtLinkTask) {
            rtLinkTask.stop();
        }
        running = true;
        airKissTask = new AirKissTask(ssid, password, new AirKissTaskFinish() {
            @Override
            public void airkissFinish() {
                sendBroadcastPackets();
                if (running) {
                    rtLinkTask.startRTLink();
                }
            }
        });
        // Created before AirKiss starts, so the finish callback finds it set.
        rtLinkTask = new RTlinkTask(ssid, password);
        airKissTask.startLink();
    }

    public void stop() {
        running = false;
        if (null != airKissTask) {
            airKissTask.stop();
        }
        if (null != rtLinkTask) {
            rtLinkTask.stop();
        }
    }
}
