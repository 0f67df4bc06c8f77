/*
 * Tests the Wi-Fi provisioning senders by what they actually put on the wire. A packet-socket
 * recorder in another namespace reports each UDP datagram's destination address, port and payload
 * length, and the tests decode the credentials from those. RTlink carries frame codes in multicast
 * destination addresses on port 12345, and AirKiss carries bytes in broadcast packet lengths on
 * port 10000. The combined tool runs AirKiss, then a burst to port 1411, then RTlink. Every wait
 * has a deadline, airkiss.timeout shortens the AirKiss phase, and stop() is judged by waiting for
 * the recorded counts to settle.
 */
package com.zenmetra.iot.rtlink;

import com.airkiss.logic.AirKissTask;
import com.lorvania.AirKissAndRTLinkExecuteTool;
import com.zenmetra.iot.rtlink.protocol.RTlinkFormatGen;
import com.zenmetra.iot.rtlink.task.RTlinkTaskParameter;
import com.zenmetra.iot.rtlink.task.__RTlinkTask;
import com.zenmetra.iot.rtlink.util.ByteUtil;
import com.zenmetra.iot.rtlink.util.CRC8;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.Assert.*;

/**
 * Wi-Fi provisioning: RTlink, and AirKiss with RTlink. Runs in the network namespace wvapp (.ci/netns); a recorder in
 * wvcam notes every UDP datagram that arrives there. Robolectric gives the senders a main looper to differ from.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    // RTlink frame of "TestAP"/"12345678": crc, len, frame type, pwdLen, password, 0 (no SSID); CRC-8/MAXIM of the rest is 0xA3
    private static final int[] FRAME = {0xA3, 11, 1, 8, '1', '2', '3', '4', '5', '6', '7', '8', 0};
    private static final int AIRKISS_PORT = 10000;

    /** Records "address port payloadLength" of each UDP datagram arriving in wvcam (a packet socket: needs no joins). */
    static class Recorder implements AutoCloseable {
        /**
         * The socket receives whole IPv4 packets. h is the header length from the IHL nibble, byte
         * 9 equal to 17 selects UDP, bytes 16 to 20 are the destination address, and the UDP
         * length field minus its 8-byte header gives the payload length. Packet type 4 (outgoing)
         * is skipped so that nothing is counted twice.
         */
        private static final String SCRIPT = "import socket\n"
                + "s=socket.socket(socket.AF_PACKET,socket.SOCK_DGRAM,socket.htons(0x800))\n"
                + "print('ready')\n"
                + "while True:\n"
                + "  d,a=s.recvfrom(2048)\n"
                + "  h=(d[0]&15)*4\n"
                + "  if a[2]!=4 and d[9]==17: print(socket.inet_ntoa(d[16:20]),"
                + "int.from_bytes(d[h+2:h+4],'big'),int.from_bytes(d[h+4:h+6],'big')-8)\n";
        /**
         * Guarded by its own monitor, because the reader thread appends while tests read through
         * all().
         */
        private final List<String[]> packets = new ArrayList<String[]>();
        private final Process process;

        Recorder() throws Exception {
            // -u keeps Python's output unbuffered, so each line reaches the reader as soon as the
            // datagram is seen.
            process = new ProcessBuilder("ip", "netns", "exec", "wvcam", "python3", "-u", "-c", SCRIPT)
                    .redirectErrorStream(true).start();
            final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Waiting for "ready" means the socket is open before any test sends, so no early
            // datagram is missed.
            assertEquals("ready", in.readLine());
            // A daemon thread, so a reader blocked on readLine cannot keep the JVM alive. The loop
            // ends when close() destroys the process and the stream ends.
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        synchronized (packets) {
                            packets.add(line.split(" "));
                        }
                    }
                } catch (Exception e) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        List<String[]> all() {
            synchronized (packets) {
                // Returns a copy, so callers can iterate while the reader keeps adding.
                return new ArrayList<String[]>(packets);
            }
        }

        List<String[]> port(int port) {
            List<String[]> got = new ArrayList<String[]>();
            for (String[] p : all()) {
                // Fields arrive in the script's print order: p[0] the destination address, p[1]
                // the port, p[2] the payload length.
                if (Integer.parseInt(p[1]) == port) {
                    got.add(p);
                }
            }
            return got;
        }

        private int stagePackets() {
            // Counts only the three provisioning ports, so other traffic in the namespace cannot
            // keep the count from settling.
            return port(AIRKISS_PORT).size() + port(1411).size() + port(12345).size();
        }

        /**
         * Fails if anything comes to the ports of AirKiss, the burst or RTlink a while after stop(). What was sent before
         * may be recorded late: first the count must settle (250 ms unchanged, 500 ms at least, 3 s at most).
         */
        void assertQuiet() throws InterruptedException {
            Thread.sleep(250);
            int count = -1;
            // count starts at -1, so at least one reading is taken. The loop stops when two
            // readings 250 ms apart agree, or at 3 s. For example, readings of 40, 52, 52 stop
            // after the third.
            for (long end = System.currentTimeMillis() + 3000; count != stagePackets() && System.currentTimeMillis() < end; ) {
                count = stagePackets();
                Thread.sleep(250);
            }
            // Anything arriving in this last window after settling counts as sent after stop().
            Thread.sleep(400);
            assertEquals("sent after stop()", count, stagePackets());
        }

        void await(Predicate<Recorder> done, long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            while (!done.test(this)) {
                // The deadline is checked before each 20 ms sleep, so a predicate that is never
                // met ends the test with this message.
                assertTrue("nothing such recorded in time", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        }

        @Override
        public void close() throws Exception {
            process.destroy();
            // The wait is bounded, so a process that ignores the destroy cannot hang the test.
            process.waitFor(2, TimeUnit.SECONDS);
        }
    }

    /** Decodes RTlink's multicast addresses 234.k.b.c (codes 2k and 2k+1) back into the frame's codes. */
    private static int[] decodeRTlink(List<String[]> packets, int length) {
        int[] codes = new int[length];
        for (String[] p : packets) {
            String[] ip = p[0].split("\\.");
            assertEquals("234", ip[0]);
            int k = Integer.parseInt(ip[1]);
            codes[2 * k] = Integer.parseInt(ip[2]);
            if (2 * k + 1 < length) {
                codes[2 * k + 1] = Integer.parseInt(ip[3]);
            }
        }
        return codes;
    }

    @Test(timeout = 20000)
    public void rtlinkSendsItsFrameInMulticastAddressesUntilStopped() throws Exception {
        try {
            // The empty SSID must be refused in the constructor, with a NullPointerException and
            // this message.
            new RTlinkTask("", "12345678");
            fail("empty SSID accepted");
        } catch (NullPointerException e) {
            assertEquals("SSID can't be empty", e.getMessage());
        }
        try (Recorder rec = new Recorder()) {
            final RTlinkTask task = new RTlinkTask("TestAP", "12345678");
            // Runs on its own thread because the task refuses the main thread, as the next test
            // shows.
            Thread worker = new Thread(task::startRTLink);
            worker.start();
            // Thirteen codes need seven addresses, so 21 datagrams cover three passes, and every
            // code has been seen before stopping.
            rec.await(r -> r.port(12345).size() >= 3 * 7, 5000);
            task.stop();
            // The worker must end within 1 s of stop().
            worker.join(1000);
            assertFalse("still sending after stop()", worker.isAlive());
            assertArrayEquals(FRAME, decodeRTlink(rec.port(12345), FRAME.length));
        }
    }

    @Test(timeout = 20000)
    public void rtlinkTaskEndsAtItsTimeoutAndRefusesTheMainThread() throws Exception {
        final __RTlinkTask task = new __RTlinkTask("TestAP".getBytes(), "12345678".getBytes(), null,
                new RTlinkTaskParameter(), false, "1".getBytes());
        // Nothing calls stop() here: executeForResults must return by itself, after at least 1 s
        // and within the 5 s join.
        long start = System.currentTimeMillis();
        Thread worker = new Thread(task::executeForResults);
        worker.start();
        worker.join(5000);
        long took = System.currentTimeMillis() - start;
        assertFalse("still running after " + took + " ms", worker.isAlive());
        assertTrue("took " + took + " ms", took >= 1000);

        try {
            // Called straight on the test thread, which Robolectric treats as the main looper's
            // thread, so the call must throw.
            new RTlinkTask("TestAP", "12345678").startRTLink();
            fail("ran on the main thread");
        } catch (RuntimeException e) {
            assertEquals("Don't call the rtlink Task at Main(UI) thread directly.", e.getMessage());
        }
    }

    @Test(timeout = 30000)
    public void toolRunsAirKissThenBurstThenRtlinkUntilStopped() throws Exception {
        // AirKissTask reads this property when it is built, so it must be set before the tool
        // creates one; 500 ms replaces the 20 s default.
        System.setProperty("airkiss.timeout", "500");
        try (Recorder rec = new Recorder()) {
            AirKissAndRTLinkExecuteTool tool = new AirKissAndRTLinkExecuteTool("TestAP", "12345678");
            tool.startLink();
            // RTlink datagrams come last, so waiting for them means AirKiss and the burst have
            // already run.
            rec.await(r -> r.port(12345).size() >= 3 * 7, 10000);
            tool.stop();
            rec.assertQuiet();

            // the stages follow each other: AirKiss broadcasts, the burst to port 1411 of the subnet, RTlink multicasts
            int stage = 0;
            // all() is in arrival order, so the stage may never go back; for example, an AirKiss
            // broadcast after a burst packet fails here.
            for (String[] p : rec.all()) {
                int port = Integer.parseInt(p[1]);
                int s = port == AIRKISS_PORT ? 0 : port == 1411 ? 1 : port == 12345 ? 2 : -1;
                if (s >= 0) {
                    assertTrue(String.join(" ", p), s >= stage);
                    stage = s;
                }
            }
            List<String[]> burst = rec.port(1411);
            // The burst is exactly 150 datagrams to the wvapp subnet's broadcast address, each
            // with a 10-byte payload.
            assertEquals(150, burst.size());
            assertEquals("10.77.0.255", burst.get(0)[0]);
            assertEquals("10", burst.get(0)[2]);
            assertFalse(rec.port(AIRKISS_PORT).isEmpty());
            assertArrayEquals(FRAME, decodeRTlink(rec.port(12345), FRAME.length));
        }
    }

    @Test(timeout = 30000)
    public void toolStopCutsEachStageShort() throws Exception {
        System.setProperty("airkiss.timeout", "500");
        // A stop() on a tool that never started must not throw.
        new AirKissAndRTLinkExecuteTool("TestAP", "12345678").stop();
        try (Recorder rec = new Recorder()) {
            AirKissAndRTLinkExecuteTool tool = new AirKissAndRTLinkExecuteTool("TestAP", "12345678");
            tool.startLink();
            // Stopped during AirKiss: neither the burst nor RTlink may follow, so port 1411 must
            // stay empty.
            rec.await(r -> !r.port(AIRKISS_PORT).isEmpty(), 3000);
            tool.stop();
            rec.assertQuiet();
            assertTrue(rec.port(1411).isEmpty());

            // The same tool is started again, then stopped inside the burst, which must end short
            // of its 150 packets and never reach RTlink.
            tool.startLink();
            rec.await(r -> r.port(1411).size() >= 10, 3000);
            tool.stop();
            rec.assertQuiet();
            assertTrue(rec.port(1411).size() < 150);
            assertTrue(rec.port(12345).isEmpty());
        }
    }

    @Test
    public void frameCarriesCrcAndLengthsAsPacketSizes() {
        // getDCBytes2 gives one array per frame code, and the code is carried as that array's
        // length.
        byte[][] sizes = new RTlinkFormatGen("TestAP".getBytes(), "12345678".getBytes(), null, false).getDCBytes2();
        assertEquals(FRAME.length, sizes.length);
        for (int i = 0; i < FRAME.length; i++) {
            assertEquals("code " + i, FRAME[i], sizes[i].length);
        }
        CRC8 crc = new CRC8();
        // "123456789" is the usual check input, and 0xA1 is CRC-8/MAXIM's check value for it.
        crc.update("123456789".getBytes());
        assertEquals(0xA1, crc.getValue());
        // The length is the unsigned byte value, so 0x80 and 0xFF give arrays of 128 and 255
        // rather than negative sizes.
        assertEquals(0x80, ByteUtil.genSpecBytes((byte) 0x80).length);
        assertEquals(0xFF, ByteUtil.genSpecBytes((byte) 0xFF).length);
    }

    @Test(timeout = 10000)
    public void airKissEncodesSsidAndPasswordInPacketLengths() throws Exception {
        System.setProperty("airkiss.timeout", "300");
        try (Recorder rec = new Recorder()) {
            // The latch counts down only off the test thread, which also checks that the finish
            // call comes from the task's own thread.
            final CountDownLatch finished = new CountDownLatch(1);
            final Thread test = Thread.currentThread();
            new AirKissTask("TestAP", "12345678", () -> {
                if (Thread.currentThread() != test) {
                    finished.countDown();
                }
            }).startLink();
            assertTrue(finished.await(3, TimeUnit.SECONDS));
            // Gives the recorder time to print the last datagrams sent before the finish call.
            Thread.sleep(100);

            List<Integer> len = new ArrayList<Integer>();
            for (String[] p : rec.port(AIRKISS_PORT)) {
                assertEquals("255.255.255.255", p[0]);
                len.add(Integer.parseInt(p[2]));
            }
            assertEquals(List.of(1, 2, 3, 4), len.subList(0, 4)); // guide field
            int i = 4;
            // magic: data length 15 (high nibble 0 sent as 8), CRC-8/MAXIM("TestAP") = 0xE4
            assertEquals(List.of(0x08, 0x1F, 0x2E, 0x34), len.subList(i, i + 4));
            // prefix: password length 8, CRC-8/MAXIM(8) = 0xC2
            assertEquals(List.of(0x40, 0x58, 0x6C, 0x72), len.subList(i + 4, i + 8));
            // sequences: 0x80|crc7(index, data), 0x80|index, then 0x100|byte; data = password, random byte, SSID
            byte[] data = new byte[15];
            // data holds 8 password bytes, one random byte and 6 SSID bytes, 15 in all, so the
            // four blocks carry 4, 4, 4 and 3 bytes.
            i += 8;
            for (int index = 0; index < 4; index++) {
                int n = Math.min(4, data.length - index * 4);
                // The index packet follows the block's CRC packet, hence i + 1.
                assertEquals(0x80 | index, (int) len.get(i + 1));
                CRC8 crc = new CRC8();
                crc.update(index);
                for (int j = 0; j < n; j++) {
                    // Subtracting 0x100 recovers the byte, the random one included; the CRC check
                    // needs it, since it covers the whole block.
                    data[index * 4 + j] = (byte) (len.get(i + 2 + j) - 0x100);
                    crc.update(data[index * 4 + j]);
                }
                // Only the low 7 bits of the CRC over index and data fit beside the 0x80 marker.
                assertEquals(0x80 | (crc.getValue() & 0x7F), (long) len.get(i));
                i += 2 + n;
            }
            // Offset 8 holds the random byte, so the SSID starts at 9.
            assertEquals("12345678", new String(data, 0, 8));
            assertEquals("TestAP", new String(data, 9, 6));
        }
    }
}
