// Stand-in for the AirKiss library's UDP sender (no registry serves it): sends one datagram, then waits.
package com.airkiss.network;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPClientSingleton {
    private static UDPClientSingleton instance;
    private DatagramSocket socket;

    public static synchronized UDPClientSingleton instance() {
        if (instance == null) {
            instance = new UDPClientSingleton();
        }
        return instance;
    }

    /**
     * Sends the first length bytes of data to host:port (broadcast and multicast allowed), then sleeps intervalMs.
     * Send errors are dropped: the callers repeat their packets anyway.
     */
    public void sendData(byte[] data, int length, String host, int port, long intervalMs) {
        try {
            synchronized (this) {
                if (socket == null) {
                    socket = new DatagramSocket();
                    socket.setBroadcast(true);
                }
            }
            socket.send(new DatagramPacket(data, length, InetAddress.getByName(host), port));
        } catch (Exception e) {
        }
        try {
            Thread.sleep(intervalMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
