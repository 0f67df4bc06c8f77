/*
 * Drives the real app start under Robolectric by hand. It builds the splash and steps the main
 * looper in real time until the splash starts the next activity. That intent then goes to
 * MainActivity with the lifecycle calls of an activity switch, and stepping goes on until the
 * requested seconds end. Each step renders the visible texts, the image view's bitmap size and
 * five buttons into one line, printed only when it changes, and the last screen is saved as a PNG.
 */
package com.melvinex.wvos2tx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavio.cloud.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start with Robolectric as its host: the splash, its own hand-over to MainActivity, then the app running
 * for -Dseconds=N (default 10), printing what the main screen shows whenever that changes, and at the end the screen
 * as target/start.png. Run in the network namespace (.ci/netns), since MainActivity broadcasts to its subnet.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Records when the looper was last advanced; each step idles it by the real time since then.
     */
    private long clock = System.nanoTime();

    // the host's part: the main looper runs in step with real time
    private void step() throws InterruptedException {
        Thread.sleep(20);
        long now = System.nanoTime();
        // Advancing by measured time, not a fixed 20 ms, keeps the app's delayed messages on
        // wall-clock time when the loop body is slow: a step that took 35 ms in all idles 35 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        clock = now;
    }

    @Test
    public void start() throws Exception {
        String ip = Tools.GetLocalIPv4Address();
        assertTrue("run it in the network namespace (.ci/netns), not on " + ip, ip.startsWith("10.77.0."));
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The deadline is set before the splash wait, so the splash's time counts toward the N
        // seconds.
        long end = System.currentTimeMillis() + Long.getLong("seconds", 10) * 1000;
        // Reset so the time spent building the splash is not replayed into the looper on the first
        // step.
        clock = System.nanoTime();
        System.out.println("running for " + Long.getLong("seconds", 10) + " s");
        System.out.println("splash: " + ((TextView) splash.get().findViewById(R.id.splash)).getText());
        Intent next;
        while ((next = shadowOf(splash.get()).getNextStartedActivity()) == null) {
            step();
        }
        // The splash is paused before MainActivity is set up, and only stopped and destroyed
        // afterwards, the order Android uses when one activity replaces another.
        splash.pause();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        splash.stop().destroy();

        String shown = "";
        while (System.currentTimeMillis() < end) {
            step();
            StringBuilder screen = new StringBuilder();
            describe(main.get().getWindow().getDecorView(), screen);
            // describe leaves buttons out, so these five are added here with their text and
            // background colour.
            for (int id : new int[]{R.id.btn_CH01, R.id.btn_CH02, R.id.btn_DUAL, R.id.btn_mirror1, R.id.btn_mirror2}) {
                Button button = main.get().findViewById(id);
                Drawable background = button.getBackground();
                // The mask drops the alpha, so an opaque yellow 0xFFFFFF00 prints as #FFFF00; a
                // background that is not a plain colour prints as -.
                screen.append(" [").append(button.getText()).append(' ').append(background instanceof ColorDrawable
                        ? String.format("#%06X", ((ColorDrawable) background).getColor() & 0xFFFFFF) : "-").append(']');
            }
            if (!screen.toString().equals(shown)) {
                shown = screen.toString();
                System.out.println("main screen:" + shown);
            }
        }

        View root = main.get().getWindow().getDecorView();
        // The decor view must have been laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png.getAbsolutePath());
    }

    // the texts shown and the size of the image view's bitmap
    private static void describe(View view, StringBuilder out) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && !(view instanceof Button) && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view.getId() == R.id.imageView) {
            Drawable image = ((ImageView) view).getDrawable();
            out.append(" image ").append(image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap().getWidth()
                    + "x" + ((BitmapDrawable) image).getBitmap().getHeight() : "none");
        }
        // Children are visited depth first in index order, so the printed line follows the layout
        // tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
