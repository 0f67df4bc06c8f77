/*
 * Exercises each screen through Robolectric, with the test on the camera's side of the wire.
 * listen binds UDP port 31000 with a 20 ms timeout, so the polling helpers can run the main looper
 * between reads. startMain builds MainActivity and waits for its first set_connect; with a camera
 * it also connects to TCP port 31001 and waits until those broadcasts stop. status sends JSON
 * datagrams to UDP port 31002. Settings results are fed back with receiveResult, and every started
 * MainActivity must leave through exit, since its destruction calls System.exit.
 */
package com.melvinex.wvos2tx;

import static com.melvinex.wvos2tx.UiWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavio.cloud.TestStreams;
import com.torsavio.cloud.Tools;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the app's screens, through the activities as the program joins them. The test plays the camera: it
 * reads the app's broadcasts to port 31000, connects to its TCP port and sends status JSON to its UDP port. Tests that
 * start MainActivity or send Wi-Fi changes run in the network namespace (.ci/netns).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    /**
     * Set by startMain and exited by tearDown; a test that exits it itself sets it to null first.
     */
    private ActivityController<MainActivity> main;
    /**
     * Bound to 31000 by listen and read by every broadcast helper; its timeout is 20 ms except
     * inside assertQuiet and the password read.
     */
    private DatagramSocket broadcasts;
    private Socket camera;
    /**
     * The phone's address in the namespace, taken by listen; status datagrams and the camera's TCP
     * connection go to it.
     */
    private String ip;

    @After
    public void tearDown() throws Exception {
        if (main != null) {
            exit(main);
        }
        if (camera != null) {
            camera.close();
        }
        if (broadcasts != null) {
            broadcasts.close();
        }
        idle(); // no traversal left pending for the next test
    }

    // ---- the host's and the camera's part

    private static void idle() {
        // Runs only the tasks already due on the main looper; the looper's clock is not moved.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void listen() throws Exception {
        ip = Tools.GetLocalIPv4Address();
        assertTrue("run in the network namespace (.ci/netns), not on " + ip, ip.startsWith("10.77.0."));
        // Created unbound so that reuse can be set first: SO_REUSEADDR only takes effect before
        // bind, and it keeps another socket on 31000 from blocking this one.
        broadcasts = new DatagramSocket(null);
        broadcasts.setReuseAddress(true);
        broadcasts.bind(new InetSocketAddress(31000));
        broadcasts.setSoTimeout(20);
    }

    /**
     * Polls for up to 8 s, running due main-looper tasks before each 20 ms read. It returns the
     * first broadcast whose cmd matches and, when channel is 0 or more, whose channel matches too;
     * every other broadcast read meanwhile is dropped. For example, awaitBroadcast("mirror", 0)
     * passes over set_connect and over a mirror on channel 1.
     */
    private JSONObject awaitBroadcast(String cmd, int channel) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        byte[] buffer = new byte[4096];
        while (System.currentTimeMillis() < end) {
            idle();
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                broadcasts.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            }
            // Every datagram on 31000 has to be JSON: any other text throws here and fails the
            // test.
            JSONObject json = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            // optInt falls back to -1, so a broadcast without a channel never matches a requested
            // channel.
            if (json.optString("cmd").equals(cmd) && (channel < 0 || json.optInt("channel", -1) == channel)) {
                return json;
            }
        }
        fail("no broadcast " + cmd + " " + channel);
        // Not reached, since fail throws; it only satisfies the compiler.
        return null;
    }

    /**
     * Discards what is queued: reading stops at the first 20 ms gap or after 300 ms, whichever
     * comes first.
     */
    private void drainBroadcasts() throws Exception {
        byte[] buffer = new byte[4096];
        long end = System.currentTimeMillis() + 300;
        try {
            while (System.currentTimeMillis() < end) {
                broadcasts.receive(new DatagramPacket(buffer, buffer.length));
            }
        } catch (SocketTimeoutException e) {
            // nothing more queued
        }
    }

    // nothing more is broadcast once what was queued has been read
    private void assertQuiet() throws Exception {
        drainBroadcasts();
        // This window is longer than the 20 ms polls, so any broadcast sent within 500 ms after
        // the drain counts as still sending.
        broadcasts.setSoTimeout(500);
        try {
            broadcasts.receive(new DatagramPacket(new byte[4096], 4096));
            fail("still sending");
        } catch (SocketTimeoutException e) {
            // nothing sent
        } finally {
            // Restored even on failure, so later polling loops keep their short reads.
            broadcasts.setSoTimeout(20);
        }
    }

    // runs action while GetLocalIPv4Address answers what it does with no network, held for its one-second cache
    private static void offNetwork(Callable<?> action) throws Exception {
        // Both fields are static, so they are read and set with a null owner.
        Field cached = Tools.class.getDeclaredField("localIPv4"), time = Tools.class.getDeclaredField("localIPv4Time");
        cached.setAccessible(true);
        time.setAccessible(true);
        try {
            cached.set(null, "127.0.0.1");
            time.set(null, System.currentTimeMillis());
            action.call();
        } finally {
            // Only the cached address is cleared, which makes the next lookup fetch the real one.
            cached.set(null, null);
        }
    }

    // MainActivity with its client started; with a camera, the pairing broadcasts end
    private MainActivity startMain(boolean withCamera) throws Exception {
        listen();
        // listen runs first, so the app cannot send its first set_connect before the socket is
        // bound.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Its arrival shows the client is up and broadcasting before any camera connects.
        awaitBroadcast("set_connect", -1);
        if (withCamera) {
            // 31001 is the TCP port that set_connect advertises.
            camera = new Socket(ip, 31001);
            awaitPaired();
        }
        return main.get();
    }

    // the app has taken the camera's connection once its set_connect broadcasts stop
    private void awaitPaired() throws Exception {
        // Each set_connect seen restarts the 200 ms quiet window, and other broadcasts do not. The
        // loop returns once 200 ms pass with no set_connect.
        byte[] buffer = new byte[4096];
        long quietFrom = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietFrom < 200) {
            idle();
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                broadcasts.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            }
            if (new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).contains("set_connect")) {
                quietFrom = System.currentTimeMillis();
            }
        }
    }

    private void status(String json) throws Exception {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            // Sent to the app's UDP status port at its namespace address, not at loopback.
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), 31002));
        }
    }

    // streams H.264 frames, one every 100 ms as a camera does, until the app shows one
    private void streamUntilShown(BooleanSupplier shown) throws Exception {
        // Frames go out in list order and wrap with i modulo the list size, so the stream starts
        // again at the key frame.
        List<byte[]> frames = TestStreams.h264(320, 240, 25, (luma, i) -> { }); // a key frame and its group
        long end = System.currentTimeMillis() + 8000;
        // The check comes before each write, so nothing is sent once a frame is shown; idle after
        // the sleep lets the app post the decoded frame to the view.
        for (int i = 0; !shown.getAsBoolean(); i++) {
            if (System.currentTimeMillis() > end) {
                fail("no frame shown");
            }
            camera.getOutputStream().write(frames.get(i % frames.size()));
            Thread.sleep(100);
            idle();
        }
    }

    // destroys MainActivity, whose ExitApp ends the process: the exit is stopped here, its status returned, and the
    // activity's timer, which the process's end would stop, is cancelled
    private static int exit(ActivityController<MainActivity> controller) {
        // Stays -1 if destroy never calls System.exit.
        final int[] status = {-1};
        // checkPermission allows everything, including setting the manager back to null below.
        // Only checkExit refuses, after recording the code, so System.exit throws instead of
        // ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            // Pause, stop and destroy is the lifecycle of leaving an activity; finally removes the
            // manager and cancels the timer whether or not destroy throws.
            controller.pause().stop().destroy();
        } finally {
            System.setSecurityManager(null);
            controller.get().timer.cancel();
        }
        return status[0];
    }

    private static int colour(Activity activity, int id) {
        // The background must be a ColorDrawable; any other kind throws ClassCastException.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static CheckRadioButton box(Activity activity, int id) {
        return (CheckRadioButton) activity.findViewById(id);
    }

    private SetttingActivity openSettings(MainActivity activity) {
        activity.findViewById(R.id.ivSetting).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // MainActivity starts the settings screen with request code 1.
        assertEquals(1, request.requestCode);
        // Built from the intent MainActivity started, so the settings screen gets the extras that
        // main passes.
        return Robolectric.buildActivity(SetttingActivity.class, request.intent).setup().get();
    }

    /**
     * Builds the settings screen without MainActivity, passing state and mode extras in the form a
     * camera status gives them.
     */
    private static SetttingActivity settings(String state, String mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetttingActivity.class)
                .putExtra("state", state).putExtra("mode", mode);
        return Robolectric.buildActivity(SetttingActivity.class, intent).setup().get();
    }

    private static Intent close(SetttingActivity settings) {
        settings.findViewById(R.id.closeAct).performClick();
        // closeAct must finish with RESULT_OK; the result intent is returned for receiveResult.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        return shadowOf(settings).getResultIntent();
    }

    // ---- the jobs

    @Test
    public void splashShowsItsTextThenHandsOverToMain() {
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        SplashScreenActivity splash = controller.get();
        assertEquals("WVOS2TX", text(splash, R.id.splash));
        // 1900 ms pass without a hand-over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        controller.pause(); // away before the delay ends: no hand-over, and the full delay again on return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(shadowOf(splash).getNextStartedActivity());
        controller.resume();
        // Nothing has happened 1900 ms after resume, yet the hand-over has happened by 2100 ms
        // below, so the delay ends between those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Main fades in, the splash fades out, and the splash finishes itself.
        assertEquals(R.anim.mainfadein, shadowOf(splash).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.splashfadeout, shadowOf(splash).getPendingTransitionExitAnimationResourceId());
        assertTrue(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(shadowOf(splash).getNextStartedActivity()); // once
    }

    @Test
    public void settingsChangeChannelAndMirrorAndTheCameraFollows() throws Exception {
        MainActivity activity = startMain(true);
        // Mode 10 means a mirror on channel 1 and none on channel 2, as the Reverse boxes below
        // show.
        status("{\"state\":\"dual\",\"mode\":\"10\",\"signal\":4,\"fw\":\"1.0\"}");
        assertTrue("dual shown", waitFor(() -> colour(activity, R.id.btn_DUAL) == Color.YELLOW, 8000));

        SetttingActivity settings = openSettings(activity);
        assertTrue(box(settings, R.id.ch01).isChecked());
        assertTrue(box(settings, R.id.ch02).isChecked());
        assertTrue(box(settings, R.id.ch01_Reverse).isChecked());
        assertFalse(box(settings, R.id.ch02_Reverse).isChecked());
        // Unchecking ch02 first leaves ch01 as the only channel, so the following click on ch01 is
        // refused.
        box(settings, R.id.ch02).performClick();
        box(settings, R.id.ch01).performClick(); // the last channel stays checked
        assertFalse(box(settings, R.id.ch02).isChecked());
        assertTrue(box(settings, R.id.ch01).isChecked());
        // Only channel 1 stays, with its mirror box checked, which the result maps to a mirror
        // command on channel 0.
        shadowOf(activity).receiveResult(new Intent(activity, SetttingActivity.class), Activity.RESULT_OK, close(settings));

        awaitBroadcast("mirror", 0);
        // The TCP connection is replaced before the mirror1 status is sent.
        camera.close();
        camera = new Socket(ip, 31001);
        status("{\"state\":\"mirror1\",\"mode\":\"10\",\"signal\":4,\"fw\":\"1.0\"}");
        assertTrue("mirror 1 shown", waitFor(() -> colour(activity, R.id.btn_mirror1) == Color.YELLOW, 8000));
        // The status moves the lit button from dual to mirror 1.
        assertEquals(Color.LTGRAY, colour(activity, R.id.btn_DUAL));
    }

    @Test
    public void cameraNamesAreSavedAndShownInBothOrientations() throws Exception {
        MainActivity activity = startMain(true);
        status("{\"state\":\"dual\",\"mode\":\"00\"}");
        assertTrue("dual shown", waitFor(() -> colour(activity, R.id.btn_DUAL) == Color.YELLOW, 8000));

        SetttingActivity settings = openSettings(activity);
        // Camera 1 is the name shown when none is saved.
        assertEquals("Camera 1", text(settings, R.id.edtName));
        ((EditText) settings.findViewById(R.id.edtName)).setText("Front");
        ((EditText) settings.findViewById(R.id.edtName2)).setText("Rear");
        // This box turns on the shown name for camera 1 only, which is why Camera4 below stays
        // invisible.
        box(settings, R.id.rbName).performClick();
        // Handing the result to MainActivity saves both names, including the one not shown.
        shadowOf(activity).receiveResult(new Intent(activity, SetttingActivity.class), Activity.RESULT_OK, close(settings));
        assertEquals("Front", SPUtils.getData(activity, "camera1", ""));
        assertEquals("Rear", SPUtils.getData(activity, "camera2", ""));
        assertEquals("Front", text(activity, R.id.Camera3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Camera3).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.Camera4).getVisibility()); // its show box is off

        // In landscape the names appear in Camera1 and Camera2; the status is sent again after the
        // configuration change, and the test waits for Camera1 to show.
        RuntimeEnvironment.setQualifiers("+land");
        main.configurationChange();
        status("{\"state\":\"dual\",\"mode\":\"00\"}");
        assertTrue("landscape names", waitFor(() -> activity.findViewById(R.id.Camera1).getVisibility() == View.VISIBLE, 8000));
        assertEquals("Front", text(activity, R.id.Camera1));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.Camera2).getVisibility());
    }

    @Test
    public void wifiNameAndPasswordAreBroadcastAndLeavingAsksFirst() throws Exception {
        listen();
        SetttingActivity settings = settings("dual", "00");
        assertEquals("", text(settings, R.id.edtSSID)); // the host tells no Wi-Fi name ("<unknown ssid>")
        // The first click switches the field to editing and the button text to save; the second
        // click sends.
        settings.findViewById(R.id.tvSSID).performClick();
        assertEquals("save", text(settings, R.id.tvSSID));
        ((EditText) settings.findViewById(R.id.edtSSID)).setText("CamNet");
        settings.findViewById(R.id.tvSSID).performClick();
        // The broadcast carries the new name along with the app's address, the tcp method and port
        // 31001.
        JSONObject sent = awaitBroadcast("SSID_NAME", -1);
        assertEquals("tcp", sent.getString("method"));
        assertEquals(31001, sent.getInt("port"));
        assertEquals(ip, sent.getString("ip"));
        assertEquals("CamNet", sent.getString("value"));
        settings.findViewById(R.id.tvSSID).performClick(); // a second name replaces the first
        ((EditText) settings.findViewById(R.id.edtSSID)).setText("CamNet5");
        settings.findViewById(R.id.tvSSID).performClick();
        // A repeat of the first name may still be on its way, so broadcasts are read until the new
        // value turns up.
        do {
            sent = awaitBroadcast("SSID_NAME", -1);
        } while (sent.getString("value").equals("CamNet")); // the first name's, sent before
        assertEquals("CamNet5", sent.getString("value"));

        // BACK while the change is pending asks first and stays
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertFalse(settings.isFinishing());
        // Confirming the prompt leaves the screen; idle runs what the click left pending before
        // the check.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings.isFinishing());
        assertQuiet(); // both names' updates ended

        SetttingActivity second = settings("dual", "00");
        second.findViewById(R.id.tvPwd).performClick();
        assertEquals("", text(second, R.id.edtPwd)); // the masked preset is cleared on the first Edit
        ((EditText) second.findViewById(R.id.edtPwd)).setText("1234567");
        // This is a seven-character password, which is not broadcast; the drain below removes
        // anything already queued.
        second.findViewById(R.id.tvPwd).performClick();
        drainBroadcasts();
        second.findViewById(R.id.tvPwd).performClick();
        ((EditText) second.findViewById(R.id.edtPwd)).setText("12345678");
        second.findViewById(R.id.tvPwd).performClick();
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        // A single read with a 3 s limit: the first broadcast after the drain must be the
        // eight-character password.
        broadcasts.setSoTimeout(3000);
        broadcasts.receive(packet);
        JSONObject first = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        assertEquals("SSID_PW", first.getString("cmd")); // the short one was not sent
        assertEquals("12345678", first.getString("value"));
        // closeAct with a change pending prompts just as BACK does, and the positive button
        // leaves.
        second.findViewById(R.id.closeAct).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(second.isFinishing());
    }

    @Test
    public void wifiNameIsNotSentWithNoNetwork() throws Exception {
        listen();
        SetttingActivity settings = settings("dual", "00");
        settings.findViewById(R.id.tvSSID).performClick();
        ((EditText) settings.findViewById(R.id.edtSSID)).setText("CamNet");
        // Only the save click runs while the phone is seen as off the network, so the refusal
        // toast comes from that click.
        offNetwork(() -> settings.findViewById(R.id.tvSSID).performClick());
        assertEquals("please connect to device firstly", ShadowToast.getTextOfLatestToast());
        // Any broadcast within 500 ms fails the test.
        broadcasts.setSoTimeout(500);
        try {
            broadcasts.receive(new DatagramPacket(new byte[4096], 4096));
            fail("sent with no network");
        } catch (SocketTimeoutException e) {
            // nothing sent
        }
    }

    @Test
    public void wifiNameAndPasswordUpdatesBothEndWhenThePhoneLeavesTheNetwork() throws Exception {
        listen();
        SetttingActivity settings = settings("dual", "00");
        settings.findViewById(R.id.tvSSID).performClick();
        ((EditText) settings.findViewById(R.id.edtSSID)).setText("CamNet");
        settings.findViewById(R.id.tvSSID).performClick();
        settings.findViewById(R.id.tvPwd).performClick();
        ((EditText) settings.findViewById(R.id.edtPwd)).setText("12345678");
        settings.findViewById(R.id.tvPwd).performClick();
        // Both updates are running once the password broadcast has been seen.
        awaitBroadcast("SSID_PW", -1);
        offNetwork(() -> { // the camera took the change and the phone left its network
            Thread.sleep(300);
            return null;
        });
        // idle runs what the app posted after the network was seen as gone.
        idle();
        assertEquals(2, ShadowToast.shownToastCount()); // one success each
        assertEquals("modify success", ShadowToast.getTextOfLatestToast());
        assertQuiet();
    }

    @Test
    public void snapshotSavesTheFrameOnScreen() throws Exception {
        MainActivity activity = startMain(true);
        Context app = RuntimeEnvironment.getApplication();
        // The permission is granted before the first click, so the failure toast below happens
        // with storage allowed and no frame shown yet.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(MainActivity._SaveImageDir);
        folder.getParentFile().mkdirs(); // DCIM, as on a device
        activity.findViewById(R.id.takePhoto2).performClick();
        assertEquals(app.getString(R.string.tips_snapshot_failed), ShadowToast.getTextOfLatestToast());

        ImageView image = activity.findViewById(R.id.imageView);
        // Waits until the image view holds a bitmap 320 pixels wide, the width of the streamed
        // frames.
        streamUntilShown(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 320);
        activity.findViewById(R.id.takePhoto2).performClick();
        assertEquals(app.getString(R.string.tips_snapshot_ok), ShadowToast.getTextOfLatestToast());
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        // The name is IMG_, eight digits, an underscore, six digits and .jpg.
        assertTrue(saved[0].getName(), saved[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        byte[] data = Files.readAllBytes(saved[0].toPath());
        Bitmap jpeg = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertEquals(320, jpeg.getWidth());
        assertEquals(240, jpeg.getHeight());
        // The saved file is also inserted into the media store's external images, with its
        // absolute path as DATA.
        ShadowContentResolver.InsertStatement gallery = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getUri());
        assertEquals(saved[0].getAbsolutePath(), gallery.getContentValues().getAsString(MediaStore.Images.Media.DATA));
    }

    @Test
    public void landscapeShowsItsBlockAndKeepsTheScreenSize() throws Exception {
        // No camera is needed: only the layout is checked.
        MainActivity activity = startMain(false);
        RuntimeEnvironment.setQualifiers("+land");
        main.configurationChange();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_land).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_port).getVisibility());
        View screen = activity.findViewById(R.id.screen);
        assertEquals(View.VISIBLE, screen.getVisibility());
        assertEquals(1, screen.getTag()); // full size unless chosen otherwise
        // A click toggles the tag to 0 and saves it as the string 0 under landscapeModel.
        screen.performClick();
        assertEquals(0, screen.getTag());
        assertEquals("0", SPUtils.get(activity, "landscapeModel", "-1"));

        // The choice outlives a turn to portrait and back to landscape.
        RuntimeEnvironment.setQualifiers("+port");
        main.configurationChange();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_port).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_land).getVisibility());
        RuntimeEnvironment.setQualifiers("+land");
        main.configurationChange();
        assertEquals(0, activity.findViewById(R.id.screen).getTag());
    }

    @Test
    public void channelAndMirrorButtonsSendAndLightUp() throws Exception {
        MainActivity activity = startMain(true);
        // Buttons light at once on click, without waiting for a camera status.
        activity.findViewById(R.id.btn_CH02).performClick();
        assertEquals(Color.YELLOW, colour(activity, R.id.btn_CH02));
        assertEquals(Color.LTGRAY, colour(activity, R.id.btn_CH01));
        // CH02 sends server_ready on channel 1; mirror 1 then sends mirror on channel 0.
        awaitBroadcast("server_ready", 1);
        activity.findViewById(R.id.btn_mirror1).performClick();
        assertEquals(Color.YELLOW, colour(activity, R.id.btn_mirror1));
        assertEquals(Color.LTGRAY, colour(activity, R.id.btn_CH02));
        awaitBroadcast("mirror", 0);
    }

    @Test
    public void infoTapAndAboutLongPress() throws Exception {
        MainActivity activity = startMain(false);
        status("{\"state\":\"ch1\",\"mode\":\"00\",\"fw\":\"2.0.1\"}");
        assertTrue("firmware shown", waitFor(() -> text(activity, R.id.fw_version).equals("F/W Version : 2.0.1"), 8000));

        View info = activity.findViewById(R.id.ivInfo);
        info.performClick();
        assertEquals(InforActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Drains the intents queued by the info screen's start, so the next read sees only what
        // the long press starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the permission requests of its start
        }
        // A long press built by hand: a down event, the looper moved past the long-press timeout
        // plus 200 ms, then an up event at the same spot.
        long down = SystemClock.uptimeMillis();
        info.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        info.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity()); // the release opens no info screen on top
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The about screen's content view holds one TextView that carries both versions.
        String shown = ((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        assertTrue(shown, shown.contains("App Version : 1.0") && shown.contains("F/W Version : 2.0.1"));
    }

    @Test
    public void leavingMainClosesTheClientAndEndsTheProcess() throws Exception {
        startMain(false);
        // main is cleared so that tearDown does not exit the same activity a second time.
        ActivityController<MainActivity> leaving = main;
        main = null;
        // The activity called System.exit with 0.
        assertEquals(0, exit(leaving));
        new ServerSocket(31001).close(); // the client's port is free again
    }

    // ---- the rules the jobs rest on

    @Test
    public void finishActMapsTheBoxesToVideoTypeAndMirrors() {
        // ch1, ch2, mirror 1, mirror 2 -> videoType, mirror1, mirror2 (-1: not given)
        int[][] cases = {
                {1, 1, 0, 0, 2, -1, -1}, {1, 1, 1, 0, 2, 0, -1}, {1, 1, 0, 1, 2, -1, 1}, {1, 1, 1, 1, 2, 0, 1},
                {1, 0, 0, 0, 0, -1, -1}, {1, 0, 1, 0, 0, 0, -1}, {1, 0, 0, 1, 0, -1, -1},
                {0, 1, 0, 0, 1, -1, -1}, {0, 1, 0, 1, 1, -1, 1}, {0, 1, 1, 0, 1, -1, -1}};
        // Each case starts from the dual defaults, with both channels checked and no mirror, and
        // clicks only the boxes it changes. A mirror box counts only for a checked channel: 1001
        // gives videoType 0 with both mirrors -1, and 0110 gives videoType 1 with mirror1 -1.
        for (int[] c : cases) {
            SetttingActivity settings = settings("dual", "00");
            if (c[1] == 0) {
                box(settings, R.id.ch02).performClick();
            }
            if (c[0] == 0) {
                box(settings, R.id.ch01).performClick();
            }
            if (c[2] == 1) {
                box(settings, R.id.ch01_Reverse).performClick();
            }
            if (c[3] == 1) {
                box(settings, R.id.ch02_Reverse).performClick();
            }
            Intent result = close(settings);
            // The four box states, such as 1010, name the failing case.
            String name = c[0] + "" + c[1] + c[2] + c[3];
            assertEquals(name, c[4], result.getIntExtra("videoType", -9));
            assertEquals(name, c[5], result.getIntExtra("mirror1", -1));
            assertEquals(name, c[6], result.getIntExtra("mirror2", -1));
        }
    }

    @Test
    public void resultChoosesSetDualSetChannelOrSetMirror() throws Exception {
        MainActivity activity = startMain(true);
        activity.findViewById(R.id.ivSetting).performClick(); // the results come back from the settings screen
        // videoType, mirror1, mirror2 -> the command broadcast and its channel
        Object[][] cases = {
                {2, -1, -1, "dual", 0}, {2, 0, -1, "dual", 10}, {2, -1, 1, "dual", 1}, {2, 0, 1, "dual", 11},
                {0, -1, -1, "server_ready", 0}, {1, -1, -1, "server_ready", 1}, {0, 0, -1, "mirror", 0},
                {1, -1, 1, "mirror", 1}, {1, 0, -1, "server_ready", 1}, {0, -1, 1, "server_ready", 0}};
        // For dual, the mirrors make up the channel: mirror1 gives 10, mirror2 gives 1, both give
        // 11 and neither gives 0. A single channel sends mirror only when its own mirror is given,
        // and otherwise sends server_ready on that channel.
        for (Object[] c : cases) {
            // Drained so that a broadcast from the previous case is not taken for this one.
            drainBroadcasts();
            Intent result = new Intent().putExtra("videoType", (int) c[0]).putExtra("mirror1", (int) c[1])
                    .putExtra("mirror2", (int) c[2]);
            shadowOf(activity).receiveResult(new Intent(activity, SetttingActivity.class), Activity.RESULT_OK, result);
            awaitBroadcast((String) c[3], (int) c[4]);
        }
    }

    @Test
    public void settingsReadTheirDefaultsForMissingKeys() {
        Context context = RuntimeEnvironment.getApplication();
        // A missing key gives back the default passed in, with that default's type.
        assertEquals("-1", SPUtils.get(context, "landscapeModel", "-1"));
        assertEquals(false, SPUtils.get(context, "Camera1_Show", false));
        assertEquals("Camera 1", SPUtils.getData(context, "camera1", "Camera 1"));
        SPUtils.putData(context, "Camera1_Show", true);
        SPUtils.putData(context, "camera1", "Front");
        assertEquals(true, SPUtils.get(context, "Camera1_Show", false));
        // putData, get and getData share the same keys, so a value stored with putData reads back
        // through get.
        assertEquals("Front", SPUtils.get(context, "camera1", ""));
    }
}
