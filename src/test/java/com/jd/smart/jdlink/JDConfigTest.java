/*
 * Runs one Wi-Fi configuration through JDConfig in call order: init, startWifiConfig, loop,
 * release. A recording handler is first set into its private callbackHandler field by reflection.
 * The test then checks what was recorded: a log echoing the SSID, password length and uid,
 * progress from 10% at 0 s up to 100% at 1 s, and a timeout notice last.
 */
package com.jd.smart.jdlink;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/**
 * JDConfig over its stand-in native library (stubs/jni/JDConfig.c, on java.library.path from the build).
 */
public class JDConfigTest {

    @Test(timeout = 10000)
    public void configRunReportsThroughTheCallbackHandler() throws Exception {
        JDConfig config = JDConfig.getInstance();
        // Calls are kept in arrival order, so index 0, index 1 and the last two entries check the
        // sequence.
        final List<String> got = new ArrayList<String>();
        // the handler is read only by the native side; the test puts a recording one in place
        Field field = JDConfig.class.getDeclaredField("callbackHandler");
        field.setAccessible(true);
        field.set(config, new JDConfig.CallbackHandler() {
            @Override
            public void onConfigLogCallBack(int events, String format) {
                got.add("log " + format);
            }

            @Override
            public void onConfigNotifyCallBack(int type, String message) {
                got.add("notify " + message);
            }

            @Override
            public void onConfigProcessCallBack(int pre, int s) {
                got.add(pre + "% " + s + "s");
            }
        });

        // The assertions read the list right after release with no waiting, so every callback has
        // to arrive during these calls.
        long handle = config.init(0, 1);
        assertNotEquals(0, handle);
        config.startWifiConfig(handle, "TestAP", 6, "12345678", 8, "uid-1", 5, null);
        config.loop(handle);
        config.release(handle);

        assertEquals("log ssid=TestAP pwdLen=8 uid=uid-1", got.get(0));
        assertEquals("10% 0s", got.get(1));
        assertEquals("100% 1s", got.get(got.size() - 2));
        assertEquals("notify timeout", got.get(got.size() - 1));
        assertEquals("JDConfig stand-in 1.0", config.getVersion());
    }
}
