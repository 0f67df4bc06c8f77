/*
 * Holds the send settings for __RTlinkTask: the packet interval, the total timeout in seconds, the
 * target port and the last three octets of a 234.x.y.z multicast address. The send loop rewrites
 * those octets before every packet.
 */
package com.zenmetra.iot.rtlink.task;

public class RTlinkTaskParameter implements IRTlinkTaskParameter {

    private long intervalMillis = 5;
    /**
     * The __RTlinkTask constructor replaces this with the parsed timeout text, so this default is
     * not used on that path.
     */
    private long timeoutTotalSeconds = 400000;
    private int targetPort = 12345;

    private int hostOctetB = 0;
    private int hostOctetC = 0;
    private int hostOctetD = 0;

    @Override
    public void SetTargetHostname(int b, int c, int d) {
        this.hostOctetB = b;
        this.hostOctetC = c;
        this.hostOctetD = d;
    }

    @Override
    public long getIntervalDataCodeMillisecond() {
        return this.intervalMillis;
    } 

    @Override
    public String getTargetHostname() {
        // Octets are written as plain decimal numbers, so b=3, c=40, d=41 gives 234.3.40.41.
        StringBuilder ip = new StringBuilder();
        ip.append("234").append(".");
        ip.append(hostOctetB).append(".");
        ip.append(hostOctetC).append(".");
        ip.append(hostOctetD);

        return ip.toString();
    }

    @Override
    public int getTargetPort() {
        return this.targetPort;
    }

    @Override
    public long getTimeoutTotalCodeSeconds() {
        return this.timeoutTotalSeconds;
    }

    @Override
    public void setTimeoutTotalCodeSeconds(long timeoutTotalSeconds) {
        this.timeoutTotalSeconds = timeoutTotalSeconds;
    }

}
