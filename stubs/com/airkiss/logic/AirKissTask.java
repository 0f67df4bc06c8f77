// Stand-in for the AirKiss library's sender (no registry serves it), written from the protocol's public description:
// the SSID and password travel in the lengths of UDP broadcast packets (9-bit values): a guide field (1, 2, 3, 4),
// a magic field (data length and SSID CRC-8), a prefix field (password length and its CRC-8), then sequence blocks
// (0x80|crc, 0x80|index, then up to 4 data packets 0x100|byte) over password + random byte + SSID.
// The setting airkiss.timeout (ms, default 20000) bounds the sending.
package com.airkiss.logic;

import com.airkiss.network.UDPClientSingleton;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AirKissTask {
    private static final String HOST = "255.255.255.255";
    private static final int PORT = 10000;
    private static final long INTERVAL_MS = 5;

    private final int[] lengths;
    private final AirKissTaskFinish finish;
    private final long timeoutMs = Long.getLong("airkiss.timeout", 20000L);
    private volatile boolean stopped;

    public AirKissTask(String ssid, String password, AirKissTaskFinish finish) {
        this.lengths = encode(ssid.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8),
                (byte) new Random().nextInt(256));
        this.finish = finish;
    }

    /** Sends the encoded lengths round after round on a thread of its own, then calls airkissFinish() there. */
    public void startLink() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[0x200];
                long end = System.currentTimeMillis() + timeoutMs;
                while (!stopped && System.currentTimeMillis() < end) {
                    for (int i = 0; i < lengths.length && !stopped; i++) {
                        UDPClientSingleton.instance().sendData(buf, lengths[i], HOST, PORT, INTERVAL_MS);
                    }
                }
                if (!stopped) {
                    finish.airkissFinish();
                }
            }
        }, "AirKissTask").start();
    }

    public void stop() {
        stopped = true;
    }

    private static int[] encode(byte[] ssid, byte[] password, byte random) {
        byte[] data = new byte[password.length + 1 + ssid.length];
        System.arraycopy(password, 0, data, 0, password.length);
        data[password.length] = random;
        System.arraycopy(ssid, 0, data, password.length + 1, ssid.length);

        List<Integer> out = new ArrayList<Integer>();
        for (int i = 1; i <= 4; i++) {
            out.add(i);
        }
        int ssidCrc = crc8(ssid);
        out.add((data.length >> 4 & 0xF) == 0 ? 0x08 : data.length >> 4 & 0xF);
        out.add(0x10 | (data.length & 0xF));
        out.add(0x20 | (ssidCrc >> 4));
        out.add(0x30 | (ssidCrc & 0xF));
        int lenCrc = crc8(new byte[]{(byte) password.length});
        out.add(0x40 | (password.length >> 4 & 0xF));
        out.add(0x50 | (password.length & 0xF));
        out.add(0x60 | (lenCrc >> 4));
        out.add(0x70 | (lenCrc & 0xF));
        for (int index = 0; index * 4 < data.length; index++) {
            int n = Math.min(4, data.length - index * 4);
            byte[] block = new byte[n + 1];
            block[0] = (byte) index;
            System.arraycopy(data, index * 4, block, 1, n);
            out.add(0x80 | (crc8(block) & 0x7F));
            out.add(0x80 | index);
            for (int i = 0; i < n; i++) {
                out.add(0x100 | (data[index * 4 + i] & 0xFF));
            }
        }
        int[] lengths = new int[out.size()];
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = out.get(i);
        }
        return lengths;
    }

    /** CRC-8/MAXIM: x^8+x^5+x^4+1, reflected, initial value 0. */
    private static int crc8(byte[] b) {
        int crc = 0;
        for (byte x : b) {
            crc ^= x & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }
}
