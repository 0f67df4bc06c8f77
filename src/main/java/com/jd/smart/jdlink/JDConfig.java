/*
 * Loads the native JDConfig library on first use of the class and exposes one shared instance
 * whose native methods work on a long handle: init returns it, and loop, startWifiConfig and
 * release take it back.
 */
package com.jd.smart.jdlink;

public class JDConfig {
    static {
        System.loadLibrary("JDConfig");
    }

    public static JDConfig getInstance() {
        return instance;
    }

    /**
     * Static initializers run in source order, so the library is already loaded when this instance
     * is built.
     */
    private static JDConfig instance = new JDConfig();

    private JDConfig() {
        // A handler whose methods do nothing, so each callback it receives is dropped.
        callbackHandler = new CallbackHandler() {
            @Override
            public void onConfigLogCallBack(int events, String format) {
            }

            @Override
            public void onConfigNotifyCallBack(int type, String message) {
            }

            @Override
            public void onConfigProcessCallBack(int pre, int s) {
            }
        };
    }

    public native long init(int mode, int sec);

    public native void release(long handle);

    public native void loop(long handle);

    public native void startWifiConfig(long handle, String ssid, int ssidLen, String pwd, int pwdLen, String uid, int uidLen, byte [] bmac);

    public native String getVersion();


    private CallbackHandler callbackHandler = null;

    /**
     * Receives the native library's log lines, notifications and progress.
     */
    public interface CallbackHandler {
        void onConfigLogCallBack(int events, String format);

        void onConfigNotifyCallBack(int type, String message);

        void onConfigProcessCallBack(int pre, int s);
    }
}
