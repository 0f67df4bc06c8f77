package com.melvinex.wvos2tx;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** The screen tests' wait: runs the UI thread's queue until the condition holds. */
final class UiWait {
    private UiWait() {
    }

    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
