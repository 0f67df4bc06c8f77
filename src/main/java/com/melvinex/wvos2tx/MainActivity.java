/*
 * Shows a live video stream from a MetaClient stream-server client and lets the user switch
 * channel, mirroring and layout. onCreate and onConfigurationChanged both go through ResetLayout.
 * ResetLayout binds the portrait views, switches to the landscape views when the display is wider
 * than tall, and sizes the render ImageView; while _isInit is still false it also starts a
 * background thread that creates and starts the client. Decoded frames come back through
 * MyVideoCallback into OnDecodedData, which counts FPS and bytes per second, can draw those
 * numbers onto the frame, sends a heart-beat about once a second and shows the bitmap. Status JSON
 * from the device arrives in _CommandCallback, which records the state and mirror mode, highlights
 * the matching button and updates the labels and the Wi-Fi icon. A one-second timer posts message
 * 1 to the handler when no frame has arrived for three seconds, and the handler then shows a
 * placeholder image.
 */
package com.melvinex.wvos2tx;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.StreamServerTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.RenderTools;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
{
    /**
     * The "state" values the device reports, saved under the CameraType key. _CommandCallback and
     * ModifyRenderSize compare against these constants; the handler and adjustVideoSize compare
     * against the same literal strings.
     */
    public static final String CameraType_Dual = "dual";
    public static final String CameraType_mirror1 = "mirror1";
    public static final String CameraType_CH1 = "ch1";
    public static final String CameraType_mirror2 = "mirror2";
    public static final String CameraType_CH2 = "ch2";
    /**
     * Key under which the last reported state is saved through SPUtils; the handler and the two
     * sizing methods read it back from there instead of from _videoState.
     */
    public static final String CameraType = "CameraType";
    /**
     * Key for the saved landscape display mode, stored as the string "0" (half size) or "1" (full
     * size). When nothing is saved it reads as "-1", which is treated like "1".
     */
    private static final String LandscapeModel = "landscapeModel";

    ///direction
    public static int Vertical = 1;
    /**
     * The two values of direction: setupViewInPortraitLayout sets Vertical and
     * setupViewInLandscapeLayout sets Level. Label updates write to camera3/camera4 when direction
     * is Vertical and to camera1/camera2 otherwise.
     */
    public static int Level = 2;
    /**
     * ResetLayout cancels the previous timer before it creates a new one, so repeated layout
     * resets never leave more than one watchdog running.
     */
    Timer timer;
    /**
     * True from the moment the handler shows a placeholder until the next decoded frame is
     * displayed. While it is true, onActivityResult resends the settings even when they match the
     * current ones.
     */
    private boolean showClue;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Requested on every ResetLayout, and again when a snapshot is taken without write access.
     * Only the first entry's result is checked in onRequestPermissionsResult.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
           Manifest.permission.ACCESS_FINE_LOCATION

    };

    // 请求状态码
    private static final int REQUEST_PERMISSION_CAMERA_CODE = 3;


    /**
     * Mirror flags: mirro1 holds ch1_mirro1 (0) or no_mirro1 (-1), and mirro2 holds ch2_mirro2 (1)
     * or no_mirro2 (-1). The non-negative values double as the argument to SetMirror, so changing
     * them changes what is sent to the tunnel.
     */
    public static int ch1_mirro1 = 0, ch2_mirro2 = 1, no_mirro1 = -1, no_mirro2 = -1;

    ///videoType
    public static int CH1_CH2 = 2, CH2 = 1, CH1 = 0;

    /**
     * Computed once, when the class loads, under the public DCIM directory. Snapshots are written
     * as files directly inside it.
     */
    public static String _SaveImageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/VisionS";
    private TextView tvLeft;
    private TextView tvRight;
    /**
     * Static pointer to the running activity, set in onCreate; the handler uses it as the context
     * for SPUtils reads.
     */
    public static MainActivity _this = null;
    /**
     * onCreate clears its render view. ResetLayout and OnVideoReady set it to _ImageView and give
     * it the current frame size.
     */
    private RenderTools.DefaultRenderViewTouchListener OnRenderViewTouchListener = new RenderTools.DefaultRenderViewTouchListener();

    /**
     * Created on the UI thread in RunMarsStreamServerClient, so it is null until the startup
     * thread has posted that work, and again after ExitApp. The command thread and GetSnapshot
     * check for null; most tunnel calls do not, and they rely on the surrounding catch.
     */
    private MetaClient.Client _Client = null;
    /**
     * Cached tunnel of _Client. GetSnapshot and PrepareSnapshotFolder treat a null value as "no
     * client yet" and skip their work.
     */
    private StreamServerTunnel _Tunnel = null;

    public static String _DeviceInfoFile = "DevInfo.dat";
    /**
     * Device entry keyed by the local IPv4 address and mSelectedChannel. It is loaded or created
     * in onCreate, and GetSnapshot reads its ChannelIndex.
     */
    private DeviceInfo mDevice = null;
    /**
     * Both callbacks are created with the activity. RunMarsStreamServerClient sets their _Activity
     * before it registers them; until then they drop data.
     */
    private MyVideoCallback _VideoCallback = new MyVideoCallback();
    private MyAudioCallback _AudioCallback = new MyAudioCallback();
    private boolean isFirst = true;
    /**
     * When true, the resolution, bitrate and FPS lines are drawn onto each frame, but only while
     * longPress is set by a long press on the title.
     */
    private boolean _EnableStreamInfo = true;
    private TextView camera1 = null, camera2 = null, camera3 = null, camera4 = null;
    /**
     * GetSnapshot returns this bitmap in preference to asking the client when it is non-null.
     */
    private Bitmap _CurrentBitmap = null;
    /**
     * Anti-aliased paint for the statistics overlay. It is reused for every frame and touched only
     * inside the UI-thread runnable.
     */
    private Paint _Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextView AppVersion = null;
    private TextView FWVersion = null;
    private TextView _InfoText = null;
    private ImageView _WIFISignal = null;
    private ImageView _ImageView = null;
    private ImageView screen = null;
    /**
     * Mode buttons. Each handler first paints all five light gray and then paints the active one
     * yellow.
     */
    private Button _Btn_CH01 = null, _Btn_CH02 = null, _Btn_DUAL = null, _Btn_Mirror1 = null, _Btn_Mirror2 = null;
    LinearLayout layout_Info = null, layout_CH = null, layout_Pair = null;
    /**
     * The command thread resends this object's text about every 80 ms while it is non-null and
     * longer than two characters. An empty object serialises as "{}", which is two characters, so
     * it is never sent.
     */
    private JSONObject _ControlCMD = null;
    /**
     * Codec summary text written by OnVideoReady and OnAudioReady, for example "Codec : h264 ->
     * 1280x720".
     */
    private String _Msg = "";
    /**
     * Local IPv4 address from Tools, used as the device key in DatabaseManager.
     */
    private String mDevUID = null;
    /**
     * Set by the startup thread that StartToRun launches. Both once-only sections, in
     * setupViewInPortraitLayout and in StartToRun, return early when it is true.
     */
    private boolean _isInit = false;
    /**
     * Flipped by each click on the drive back line button, and reset to false whenever the
     * portrait views are bound.
     */
    private boolean _isVisible = false;
    private boolean mIsOpenAlbum = false;
    /**
     * The TCP listen port and the UDP port passed to CreateStreamServerClient. The listen port is
     * also shown in the info text and in the log.
     */
    private int _ListenPort = 31001;
    private int _UdpPort = 31002;

    /**
     * Bound to the main thread's looper because the field is created with the activity. Message 1
     * comes from onCreate when getSSID returns "", and from the watchdog timer. It shows the dual
     * or the single placeholder according to the saved type; an unknown or empty type leaves the
     * image as it is, but showClue is still set.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == 1)
            {
                String camera_type = (String) SPUtils.get(MainActivity._this, "CameraType", "");
                if ("dual".equals(camera_type))
                {
                    _ImageView.setImageResource((R.drawable.dual));
                } else if ("ch1".equals(camera_type) || "ch2".equals(camera_type) || "mirror1".equals(camera_type) || "mirror2".equals(camera_type))
                {
                    _ImageView.setImageResource((R.drawable.single));
                }
                showClue = true;
            }
        }
    };
    /**
     * CH1, CH2 or CH1_CH2, or -1 until known. It is set by the command callback for the ch1, ch2
     * and dual states and by the settings result; the mirror states leave it unchanged.
     */
    private int videoType = -1;
    private int mirro1 = -1, mirro2 = -1;
    /**
     * The last "state" string from the device. A change triggers adjustVideoSize, and the value is
     * passed to the settings screen as an extra.
     */
    private String _videoState = "";
    /**
     * Loaded from SPUtils the first time the portrait views are set up, with the defaults "Camera
     * 1" and "Camera 2". The settings result replaces them and may set them to null when its
     * extras are missing, which is why the ch1 and ch2 branches check for null.
     */
    private String cameraName1 = "", cameraName2 = "";
    private String fw = "";
    /**
     * Two-character mirror mode from the device: the first digit is channel 1 and the second is
     * channel 2. For example, "10" gives mirro1 = ch1_mirro1 and mirro2 = no_mirro2.
     */
    private String _mode = "";
    /**
     * Handles each status JSON from the tunnel, reading the state, mode, signal and fw fields, and
     * keeps the buttons, labels, mirror flags and signal icon in step with the device.
     */
    private AbstractObject.IJSONObjectCallback _CommandCallback = new AbstractObject.IJSONObjectCallback()
    {
        @Override
        public boolean OnResult(JSONObject jsonResult)
        {
            // The tunnel calls this on its receive thread; the views change on the UI thread.
            if (Thread.currentThread() != getMainLooper().getThread())
            {
                // Returns true at once. The posted runnable calls OnResult again with the same
                // JSON on the main thread, where the thread check passes and the rest of the
                // method runs.
                runOnUiThread(new Runnable() { public void run() { OnResult(jsonResult); } });
                return true;
            }
            // Every button goes gray first, so an unknown state leaves none highlighted.
            _Btn_CH01.setBackgroundColor(Color.LTGRAY);
            _Btn_CH02.setBackgroundColor(Color.LTGRAY);
            _Btn_DUAL.setBackgroundColor(Color.LTGRAY);
            _Btn_Mirror1.setBackgroundColor(Color.LTGRAY);
            _Btn_Mirror2.setBackgroundColor(Color.LTGRAY);
            try
            {
                // A missing state becomes "", which differs from any known value and ends in the
                // default branch with the "Get Unknown Command" toast.
                String state = jsonResult.optString("state", "");
                Log.i("camera", "mode:" + _videoState);
                // The render view is resized only on a change of state; for example, "ch1" to
                // "dual" changes the portrait aspect from 3:4 to 3:8. The resize is posted, so it
                // runs after SPUtils below has saved the new type, which adjustVideoSize reads
                // back.
                if (!state.equals(_videoState))
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                            {
                                adjustVideoSize();
                            }
                        });
                    }


                    _videoState = state;
                    SPUtils.putData(getApplicationContext(), "CameraType", _videoState);
                    _mode = jsonResult.optString("mode", "");
                    // For ch1 and ch2 the tunnel's command is set to "server_ready"; for every
                    // other state it is set to the state string itself. In both cases the tunnel
                    // keeps its current channel.
                    if(_videoState.equals(CameraType_CH1) || _videoState.equals(CameraType_CH2)){
                        ((StreamServerTunnel) (_Client.GetTunnel())).SetCommandAndChannel("server_ready",((StreamServerTunnel) (_Client.GetTunnel())).GetChannel());
                    }else{
                        ((StreamServerTunnel) (_Client.GetTunnel())).SetCommandAndChannel(_videoState,((StreamServerTunnel) (_Client.GetTunnel())).GetChannel());
                    }
                    // A mode other than the four listed leaves both mirror flags as they were.
                    switch (_mode)
                    {
                        case "00":
                            mirro1 = no_mirro1;
                            mirro2 = no_mirro2;
                            break;
                        case "01":
                            mirro1 = no_mirro1;
                            mirro2 = ch2_mirro2;
                            break;
                        case "10":
                            mirro1 = ch1_mirro1;
                            mirro2 = no_mirro2;
                            break;
                        case "11":
                            mirro1 = ch1_mirro1;
                            mirro2 = ch2_mirro2;
                            break;
                    }
                    // When the field is missing the icon shows one bar. Values 0 and 1 map to
                    // signal_1, 2 and 3 to their own icons, and 4 and 5 to signal_4; any other
                    // value leaves the icon unchanged.
                    int signal = jsonResult.optInt("signal", 1);
                    fw = jsonResult.optString("fw", "");
                    FWVersion.setText("F/W Version : " + jsonResult.optString("fw", ""));
                    // Per-camera label switches, read from SPUtils on every status message so that
                    // changes made in settings apply at once.
                    boolean camera1_show = (boolean) SPUtils.get(MainActivity.this, "Camera1_Show", false);
                    boolean camera2_show = (boolean) SPUtils.get(MainActivity.this, "Camera2_Show", false);
                    // ch1 and mirror1 show only the first name, ch2 and mirror2 only the second,
                    // and dual shows both. Only ch1, ch2 and dual update videoType.
                    switch (_videoState)
                    {
                        case CameraType_CH1:
                            _Btn_CH01.setBackgroundColor(Color.YELLOW);
                            videoType = CH1;
                            if (cameraName1 != null)
                            {
                                // This code is already on the main thread here, so runOnUiThread
                                // runs the block immediately rather than queueing it.
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run() {
                                        if (direction == Vertical)
                                        {
                                            camera3.setText(cameraName1);
                                            camera3.setVisibility(camera1_show ? View.VISIBLE : View.GONE);
                                            camera4.setVisibility(View.GONE);
                                        } else {
                                            camera1.setText(cameraName1);
                                            camera1.setVisibility(camera1_show ? View.VISIBLE : View.GONE);
                                            camera2.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                            break;
                        case CameraType_CH2:
                            _Btn_CH02.setBackgroundColor(Color.YELLOW);
                            videoType = CH2;
                            if (cameraName2 != null)
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (direction == Vertical)
                                        {
                                            camera4.setText(cameraName2);
                                            camera4.setVisibility(camera2_show ? View.VISIBLE : View.GONE);
                                            camera3.setVisibility(View.GONE);
                                        } else
                                        {
                                            camera2.setText(cameraName2);
                                            camera2.setVisibility(camera2_show ? View.VISIBLE : View.GONE);
                                            camera1.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                            break;
                        // Hidden labels become INVISIBLE rather than GONE in dual mode, so each
                        // label keeps its place above its half of the image.
                        case CameraType_Dual:
                            videoType = CH1_CH2;
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(direction == Vertical){
                                        camera3.setText(cameraName1);
                                        camera4.setText(cameraName2);
                                        camera3.setVisibility(camera1_show ? View.VISIBLE : View.INVISIBLE);
                                        camera4.setVisibility(camera2_show ? View.VISIBLE : View.INVISIBLE);
                                    }else{
                                        camera1.setText(cameraName1);
                                        camera2.setText(cameraName2);
                                        camera1.setVisibility(camera1_show ? View.VISIBLE : View.INVISIBLE);
                                        camera2.setVisibility(camera2_show ? View.VISIBLE : View.INVISIBLE);
                                    }

                                }
                            });

                            _Btn_DUAL.setBackgroundColor(Color.YELLOW);
                            break;
                        case CameraType_mirror1:
                            _Btn_Mirror1.setBackgroundColor(Color.YELLOW);
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (direction == Vertical)
                                    {
                                        camera3.setText(cameraName1);
                                        camera3.setVisibility(camera1_show ? View.VISIBLE : View.GONE);
                                        camera4.setVisibility(View.GONE);
                                    } else
                                    {
                                        camera1.setText(cameraName1);
                                        camera1.setVisibility(camera1_show ? View.VISIBLE : View.GONE);
                                        camera2.setVisibility(View.GONE);
                                    }
                                }
                            });
                            break;
                        case CameraType_mirror2:
                            _Btn_Mirror2.setBackgroundColor(Color.YELLOW);
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (direction == Vertical)
                                    {
                                        camera4.setText(cameraName2);
                                        camera4.setVisibility(camera2_show ? View.VISIBLE : View.GONE);
                                        camera3.setVisibility(View.GONE);
                                    } else
                                    {
                                        camera2.setText(cameraName2);
                                        camera2.setVisibility(camera2_show ? View.VISIBLE : View.GONE);
                                        camera1.setVisibility(View.GONE);
                                    }
                                }
                            });
                            break;
                        // Covers "" and any state string not among the five constants; the buttons
                        // stay gray and the labels are untouched.
                        default:
                            Toast.makeText(MainActivity.this, "Get Unknown Command", Toast.LENGTH_LONG).show();
                            break;
                    }
                    isFirst = false;
                    switch (signal)
                    {
                        case 0:
                        case 1:
                            _WIFISignal.setImageDrawable(getResources().getDrawable(R.drawable.signal_1));
                            break;
                        case 2:
                            _WIFISignal.setImageDrawable(getResources().getDrawable(R.drawable.signal_2));
                            break;
                        case 3:
                            _WIFISignal.setImageDrawable(getResources().getDrawable(R.drawable.signal_3));
                            break;
                        case 4:
                        case 5:
                            _WIFISignal.setImageDrawable(getResources().getDrawable(R.drawable.signal_4));
                            break;
                    }
                    return true;
                } catch (Exception e)
                {
                    // Parsing or view errors are logged, and the message still counts as handled.
                    Tools.ExceptionMsgPrintOut(e, new Object()
                    {
                    }.getClass());
                }
                return true;
            }
        };

        /**
         * Started once from the startup thread. It polls every millisecond and, while a command is
         * set, sends it with id 0 and then waits 80 ms, about 12 sends a second. Any exception,
         * including an interrupt, ends the loop and the thread for good.
         */
        private Thread _CommandThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    while (true)
                    {
                        Thread.sleep(1);
                        // _Client is read once into a local, so a concurrent ExitApp setting it to
                        // null cannot strike between the null check and the GetTunnel call.
                        AbstractObject.ITunnel currentTunnel = (_Client == null) ? null : _Client.GetTunnel();
                        if (currentTunnel != null)
                        {
                            if (_ControlCMD != null && _ControlCMD.toString().length() > 2)
                            {
                                currentTunnel.SendCommand(0, _ControlCMD.toString());
                                Thread.sleep(80);
                            }
                        }
                    }
                } catch (Exception e)
                {
                    Tools.ExceptionMsgPrintOut(e, new Object()
                    {
                    }.getClass());
                }
            }
        });

        /**
         * Builds the screen, loads or creates the device entry, and resets the touch listener. The
         * client itself is started from ResetLayout, via StartToRun.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            try
            {
                super.onCreate(savedInstanceState);
                // getSSID returns "" when there is no Wi-Fi info or the SSID is not a quoted name,
                // and in that case the placeholder is shown at once.
                if ("".equals(getSSID()))
                {
                    handler.sendEmptyMessage(1);
                }
                MainActivity._this = this;
                // The layout must be set before anything below looks up views, including the icon
                // margin read next and the views ResetLayout binds.
                setContentView(R.layout.activity_main);
                //获取到设置的图标的bottom的值
                height_default_icon_marginbotton = ((RelativeLayout.LayoutParams) ((ImageView) findViewById(R.id.ivInfo)).getLayoutParams()).bottomMargin;
                // A bottom margin of 0 from the layout is replaced by 15 dp converted to pixels.
                // ResetLayout doubles the value in portrait when a navigation bar is present.
                if (height_default_icon_marginbotton == 0)
                {
                    height_default_icon_marginbotton = DensityUtil.dip2px(this, 15);
                }


                // Binds the views, sizes the video and starts the client thread. It runs again on
                // every configuration change.
                ResetLayout();

                mDevUID = Tools.GetLocalIPv4Address();
                Log.e("mDevUID", mDevUID);

                // When no entry exists for this address and channel, one is added and saved, and
                // then read back, so mDevice is non-null after the first start.
                DatabaseManager.LoadData(this, _DeviceInfoFile);
                if (DatabaseManager.Get(mDevUID, mSelectedChannel) == null)
                {
                    DatabaseManager.Add(new DeviceInfo(0, mDevUID, "ACMEVISION", mDevUID, "admin", "", "", 0, mSelectedChannel, null));
                    DatabaseManager.SaveData(_DeviceInfoFile);
                }
                mDevice = DatabaseManager.Get(mDevUID, mSelectedChannel);

                // This runs after ResetLayout, so the render view set there is cleared again until
                // OnVideoReady or a later ResetLayout sets it.
                OnRenderViewTouchListener.SetRender(null);
                OnRenderViewTouchListener.SetPTZControllerV(-1, null, false);
                OnRenderViewTouchListener.SetPTZControllerH(-1, null, false);
            } catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }

        /**
         * Rebuilds the layout for the new screen size. Once _isInit is set, the client and the
         * command thread are not started again.
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig)
        {
            try
            {
                super.onConfigurationChanged(newConfig);
                ResetLayout();
            } catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }

        @Override
        protected void onResume()
        {
            try
            {
                super.onResume();
                // Clears the long-press flag, so the statistics overlay stays hidden until the
                // title is long-pressed again.
                longPress = false;
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            } catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }

        // 有导航栏时调整下方图标的位置
        private void changeIconPosition(int ivBottomDef)
        {
            // Acts only when UiUtils reports a navigation bar: it moves the info, settings and
            // snapshot icons to the given bottom margin. Landscape passes the default margin and
            // portrait passes twice that.
            if (UiUtils.checkDeviceHasNavigationBar(MainActivity.this))
            {
                Log.i("xxxxxxx", "has....");
                ImageView ivInfo = (ImageView) findViewById(R.id.ivInfo);
                ImageView ivSetting = (ImageView) findViewById(R.id.ivSetting);
                ImageView ivCamera = (ImageView) findViewById(R.id.takePhoto2);
                RelativeLayout.LayoutParams infoImageVieLp = (RelativeLayout.LayoutParams) ivInfo.getLayoutParams();
                infoImageVieLp.bottomMargin = ivBottomDef;
                ivInfo.setLayoutParams(infoImageVieLp);

                RelativeLayout.LayoutParams settingImageViewLp = (RelativeLayout.LayoutParams) ivSetting.getLayoutParams();
                settingImageViewLp.bottomMargin = ivBottomDef;
                ivSetting.setLayoutParams(settingImageViewLp);

                RelativeLayout.LayoutParams cameraImageViewLp = (RelativeLayout.LayoutParams) ivCamera.getLayoutParams();
                cameraImageViewLp.bottomMargin = ivBottomDef;
                ivCamera.setLayoutParams(cameraImageViewLp);
            }
        }

        /**
         * Sets the render view to the full screen width. In portrait the height follows the saved
         * type: 3/8 of the width for dual and 3/4 for a single channel, so a width of 1080 gives
         * 405 or 810 px. An unknown type keeps the old height. In landscape the height is the full
         * screen height.
         */
        private void adjustVideoSize(){
            // 获取屏幕的宽高
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int heigth = dm.heightPixels;

            ViewGroup.LayoutParams imageParams = _ImageView.getLayoutParams();
            imageParams.width = width;
            String camera_type = (String) SPUtils.get(this, "CameraType", "");
            if(width < heigth){
                if ("dual".equals(camera_type))
                {
                    imageParams.height = imageParams.width * 3 / 8;
                } else if ("ch1".equals(camera_type) || "ch2".equals(camera_type) || "mirror1".equals(camera_type) || "mirror2".equals(camera_type))
                {
                    imageParams.height = imageParams.width * 3 / 4;
                }
            }else{
                imageParams.height = heigth;
            }
            _ImageView.setLayoutParams(imageParams);
            //通知_ImageView刷新
            _ImageView.requestLayout();
            _ImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Clears any padding that ModifyRenderSize(0.5) added in landscape half mode.
            _ImageView.setPadding(0, 0, 0, 0);
        }
        @Override
        protected void onStop()
        {
            try
            {
                super.onStop();
            } catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }

        /**
         * ExitApp runs last: it stops the threads, closes the client and ends the process.
         */
        @Override
        protected void onDestroy()
        {
            try
            {
                super.onDestroy();

                EventBus.getDefault().unregister(MainActivity.this);

                ExitApp();
            } catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }

        /**
         * Shows a waiting dialog, stops all Tools threads, closes the client and finishes the
         * activity. System.exit(0) then ends the whole process, so no later lifecycle code runs.
         */
        public void ExitApp()
        {
            try
            {
                Tools.Log.Print(2, "Try to  close APP");
                Tools.ShowWaitingDialog(this, "", "Closing ...");
                Tools.StopAllThreads(true, 0);
                System.gc();
                if (_Client != null)
                {
                    _Client.Close();
                }
                Tools.Log.Print(2, "Close OK");
                _Client = null;
                this.finish();
                System.exit(0);
            } catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }

        /**
         * Order matters here. The portrait setup runs first because it binds every view, including
         * screen, title, _ImageView and the layouts, that landscape setup and ModifyRenderSize
         * use. Sizing follows, then StartToRun, then the saved landscape mode and icon margins,
         * and finally a new watchdog timer.
         */
        public void ResetLayout()
        {
            try
            {
                // Math.random() times 1000 gives a request code from 0 to 999 for this permission
                // request.
                int permissionCode = (int) (Math.random() * 1000);
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE,permissionCode);
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                Tools.Log.Print(2, "ResetLayout : " + dm.widthPixels + "x" + dm.heightPixels);
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                // Refreshes rssi and linkSpeed; they keep their old values when Wi-Fi is off.
                getWifiInfo();
                setupViewInPortraitLayout();
                if (dm.widthPixels > dm.heightPixels)
                {
                    setupViewInLandscapeLayout();
                } else
                {
                    ModifyRenderSize();
                }
                StartToRun();

                // Set Video Render Size
                OnRenderViewTouchListener.SetRender(_ImageView);
                // Passes the size of the last displayed frame, which is 0x0 until the first frame
                // arrives.
                OnRenderViewTouchListener.SetImageSize(_mVideoWidth, _mVideoHeight);
                //图标布局的变化
                if (dm.widthPixels > dm.heightPixels)
                {
                    // Reapplies the saved landscape mode after StartToRun. A saved "-1" or "1"
                    // gives full size and "0" gives half size.
                    String mode = (String) SPUtils.get(this, LandscapeModel, "-1");
                    if (mode.equals("-1"))
                    {
                        screen.setTag(1);
                    } else if (mode.equals("0"))
                    {
                        screen.setTag(0);
                    } else if (mode.equals("1"))
                    {
                        screen.setTag(1);
                    }
                    adjustLandscapeShowModel((int) (screen.getTag()));
                    changeIconPosition(height_default_icon_marginbotton);
                } else
                {
                    // Portrait always uses full size; the half/full toggle is visible only in
                    // landscape.
                    ModifyRenderSize();
                    changeIconPosition(height_default_icon_marginbotton * 2);
                }
                if (timer != null)
                {
                    timer.cancel();
                }
                timer = new Timer();
                // Checks every 1000 ms, starting now. When 3000 ms have passed since currentTime,
                // the last decoded frame, it posts message 1 and moves currentTime forward. For
                // example, with the last frame at 0 s the placeholder is posted at 3 s, and again
                // at 6 s if still no frame has come.
                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        if (System.currentTimeMillis() - currentTime >= 3000)
                        {
                            currentTime = System.currentTimeMillis();
                            Message message = new Message();
                            message.what = 1;
                            handler.sendMessage(message);
                        }
                    }
                }, 0, 1000);
            } catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }

        /**
         * Sets direction to Vertical, binds all views and listeners, and fills the version and
         * streaming info. The camera names are loaded only before _isInit is set; later calls stop
         * after the info text.
         */
        private void setupViewInPortraitLayout()
        {
            direction = Vertical;
            tvLeft = (TextView) findViewById(R.id.tvLeft);
            tvRight = (TextView) findViewById(R.id.tvRight);


            findViewById(R.id.takePhoto).setVisibility(View.GONE);
            findViewById(R.id.takePhoto2).setVisibility(View.VISIBLE);
            findViewById(R.id.takePhoto2).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    //点击时执行，这里是在点击按钮后拍摄照片，并保存在SD卡上
                    callSnapshotFunction();
                }
            });
            findViewById(R.id.ll_land).setVisibility(View.GONE);
            findViewById(R.id.ll_port).setVisibility(View.VISIBLE);
            title = (TextView) findViewById(R.id.title);
            // A long press turns on the statistics overlay drawn in OnDecodedData. Returning false
            // leaves the event unconsumed; onResume turns the overlay off again.
            title.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    longPress = true;
                    return false;
                }
            });
            findViewById(R.id.ivSetting).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Replaces nulls with "" so the settings screen always gets non-null state and
                    // mode extras.
                    if (_videoState == null)
                    {
                        _videoState = "";
                    }
                    if (_mode == null)
                    {
                        _mode = "";
                    }
                    Intent intentSetting = new Intent(MainActivity.this, SetttingActivity.class);
                    intentSetting.putExtra("state", _videoState);
                    intentSetting.putExtra("mode", _mode);
                    // Request code 1 is the only one onActivityResult acts on.
                    startActivityForResult(intentSetting, 1);
                }
            });

            findViewById(R.id.ivInfo).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intentInfo = new Intent(MainActivity.this, InforActivity.class);
                    startActivity(intentInfo);
                }
            });

            // Returning true consumes the long press, so the click listener above does not also
            // fire when the finger lifts.
            findViewById(R.id.ivInfo).setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                    intent.putExtra("FW", fw);
                    startActivity(intent);
                    return true;
                }
            });
            camera3 = (TextView) findViewById(R.id.Camera3);
            camera4 = (TextView) findViewById(R.id.Camera4);

            // Both portrait labels stay hidden until a status message or a settings result decides
            // which to show.
            camera3.setVisibility(View.GONE);
            camera4.setVisibility(View.GONE);


            _InfoText = (TextView) findViewById(R.id.info_text);
            _WIFISignal = (ImageView) findViewById(R.id.wifiSignal);
            _ImageView = (ImageView) findViewById(R.id.imageView);
            _ImageView.setPadding(0, 0, 0, 0);
            screen = (ImageView) findViewById(R.id.screen);
            // The half/full toggle is hidden in portrait; setupViewInLandscapeLayout shows it
            // again.
            screen.setVisibility(View.INVISIBLE);
            _Btn_CH01 = (Button) findViewById(R.id.btn_CH01);
            _Btn_CH02 = (Button) findViewById(R.id.btn_CH02);
            _Btn_DUAL = (Button) findViewById(R.id.btn_DUAL);
            _Btn_Mirror1 = (Button) findViewById(R.id.btn_mirror1);
            _Btn_Mirror2 = (Button) findViewById(R.id.btn_mirror2);
            // Channel buttons and mirror buttons use separate listeners because they call
            // SetChannel and SetMirror respectively.
            _Btn_CH01.setOnClickListener(_OnChannelClick);
            _Btn_CH02.setOnClickListener(_OnChannelClick);
            _Btn_DUAL.setOnClickListener(_OnChannelClick);
            _Btn_Mirror1.setOnClickListener(_OnMirrorClick);
            _Btn_Mirror2.setOnClickListener(_OnMirrorClick);
            layout_Info = (LinearLayout) findViewById(R.id.layout_Info);
            layout_CH = (LinearLayout) findViewById(R.id.layout_SelChannelControl);
            layout_Pair = (LinearLayout) findViewById(R.id.layout_PairControl);

            driveBackLine = (ImageButton) findViewById(R.id.drive_backlineButton);

            AppVersion = (TextView) findViewById(R.id.app_version);
            FWVersion = (TextView) findViewById(R.id.fw_version);

            PackageInfo packageInfo = null;
            try
            {
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
            AppVersion.setText("App Version : " + packageInfo.versionName);
            // The app version text is filled but kept hidden.
            AppVersion.setVisibility(View.GONE);
            _InfoText.setText("-");
            if (_InfoText != null)
            {
                // Shows the local IPv4 address and the TCP listen port the stream server client
                // listens on.
                _InfoText.setText("Streaming Ready -> " + Tools.GetLocalIPv4Address() + " : " + _ListenPort);
            }

            _isVisible = false;


            // Only need to run once
            if (_isInit)
            {
                return;
            }

            // When a stored name equals its default, it is written back explicitly, so the key
            // exists for the settings screen.
            cameraName1 = (String) SPUtils.getData(this, "camera1", "Camera 1");
            cameraName2 = (String) SPUtils.getData(this, "camera2", "Camera 2");
            if (cameraName1.equals("Camera 1"))
            {
                SPUtils.putData(this, "camera1", cameraName1);
            }
            if (cameraName2.equals("Camera 2"))
            {
                SPUtils.putData(this, "camera2", cameraName2);
            }
            // The info, channel and pair panels start hidden; landscape full mode hides the
            // channel and pair panels again.
            layout_Info.setVisibility(View.GONE);
            layout_CH.setVisibility(View.GONE);
            layout_Pair.setVisibility(View.GONE);
            Tools.Log.Print(2, "Local Streaming Ready -> " + Tools.GetLocalIPv4Address() + " : " + _ListenPort);

        }


        /**
         * Switches to the landscape panel, binds the camera1/camera2 labels, applies the saved
         * full or half mode, and wires the toggle. It relies on the portrait setup having bound
         * screen and layout_Info first.
         */
        private void setupViewInLandscapeLayout()
        {
            try
            {
                layout_Info.setVisibility(View.GONE);
                direction = Level;
                findViewById(R.id.ll_port).setVisibility(View.GONE);
                findViewById(R.id.ll_land).setVisibility(View.VISIBLE);
                findViewById(R.id.takePhoto2).setVisibility(View.VISIBLE);
                findViewById(R.id.takePhoto).setVisibility(View.GONE);
                screen.setVisibility(View.VISIBLE);
                camera1 = (TextView) findViewById(R.id.Camera1);
                camera2 = (TextView) findViewById(R.id.Camera2);

                camera1.setVisibility(View.GONE);
                camera2.setVisibility(View.GONE);
                findViewById(R.id.takePhoto2).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        //点击时执行，这里是在点击按钮后拍摄照片，并保存在SD卡上
                        callSnapshotFunction();
                    }
                });

                // "-1" and "1" tag the toggle with 1 (full) and "0" tags it with 0 (half). Any
                // other stored string leaves the tag as it was before the cast below.
                String mode = (String) SPUtils.get(this, LandscapeModel, "-1");
                if (mode.equals("-1"))
                {
                    screen.setTag(1);
                } else if (mode.equals("0"))
                {
                    screen.setTag(0);
                } else if (mode.equals("1"))
                {
                    screen.setTag(1);
                }
                adjustLandscapeShowModel((int) (screen.getTag()));

                Log.i("MainActivity", " ---------------------");
                screen.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            // Flips between 1 and 0 and saves the result as the string "0" or "1",
                            // so ResetLayout restores the same mode after rotation.
                            int mode = (int) view.getTag();
                            if (mode == 1)
                            {
                                mode = 0;
                            } else
                            {
                                mode = 1;
                            }
                            view.setTag(mode);
                            SPUtils.putData(MainActivity.this, LandscapeModel, mode + "");
                            adjustLandscapeShowModel(mode);
                            Tools.Log.Print(2, "Reset RenderSize");
                        } catch (Exception e)
                        {
                            Tools.ExceptionMsgPrintOut(e, new Object()
                            {
                            }.getClass());
                        }
                    }
                });
            } catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }

        /**
         * Mode 0 sizes the video for half mode with padding. Mode 1 sizes it full screen and hides
         * the channel and pair panels. Other values change nothing.
         */
        private void adjustLandscapeShowModel(int mode)
        {
            switch (mode)
            {
                case 0:
                    ModifyRenderSize(0.5);
                    break;
                case 1:
                    ModifyRenderSize(1);
                    layout_CH.setVisibility(View.GONE);
                    layout_Pair.setVisibility(View.GONE);
                    break;
            }
        }

        /**
         * Applies the settings screen's result for request 1 when it is RESULT_OK. A null data
         * intent throws inside the try and is only logged.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 1 && resultCode == RESULT_OK)
            {
                try
                {
                    int temp = data.getIntExtra("videoType", -1);
                    int m1 = data.getIntExtra("mirror1", -1);
                    int m2 = data.getIntExtra("mirror2", -1);
                    cameraName1 = data.getStringExtra("cameraName1");
                    cameraName2 = data.getStringExtra("cameraName2");
                    // When the placeholder is not showing and type and mirrors are unchanged, only
                    // the labels are refreshed and nothing is sent to the device.
                    if (!showClue && temp == videoType && m1 == mirro1 && m2 == mirro2)
                    {
                        setCameraName();
                        return;
                    }
                    videoType = data.getIntExtra("videoType", -1);
                    mirro1 = data.getIntExtra("mirror1", -1);
                    mirro2 = data.getIntExtra("mirror2", -1);
                    Log.i("hhhh", videoType + "  " + mirro1 + "  " + mirro2);
                    Log.i("camera", "come in");
                    setCameraName();

                    Log.i("hhhh", "dual");
                    // For dual, the two mirror flags map to SetDual codes matching the mode
                    // digits: none gives 0, channel 1 gives 10, channel 2 gives 1 and both give
                    // 11. Otherwise, since && binds tighter than ||, SetChannel is sent for CH1
                    // without mirror 1 or for CH2 without mirror 2.
                    if (videoType == CH1_CH2)
                    {
                        if (mirro1 == no_mirro1 && mirro2 == no_mirro2)
                            ((StreamServerTunnel) (_Client.GetTunnel())).SetDual(0);  //All off
                        if (mirro1 == ch1_mirro1 && mirro2 == no_mirro2)
                            ((StreamServerTunnel) (_Client.GetTunnel())).SetDual(10);
                        if (mirro1 == no_mirro1 && mirro2 == ch2_mirro2)
                            ((StreamServerTunnel) (_Client.GetTunnel())).SetDual(1);
                        if (mirro1 == ch1_mirro1 && mirro2 == ch2_mirro2)
                            ((StreamServerTunnel) (_Client.GetTunnel())).SetDual(11);  //All on
                    }
                    else if (videoType == CH1 && mirro1 == no_mirro1 || videoType == CH2 && mirro2 == no_mirro2)
                    {
                        ((StreamServerTunnel) (_Client.GetTunnel())).SetChannel(videoType);
                    }

                    // A single channel with only its own mirror on sends SetMirror: for example,
                    // videoType CH1 with mirro1 = 0 and mirro2 = -1 sends SetMirror(0).
                    if (videoType == CH1 && mirro1 != no_mirro1 && mirro2 == no_mirro2)
                    {
                        ((StreamServerTunnel) (_Client.GetTunnel())).SetMirror(mirro1);

                    }
                    if (videoType == CH2 && mirro2 != no_mirro2 && mirro1 == no_mirro1)
                    {
                        ((StreamServerTunnel) (_Client.GetTunnel())).SetMirror(mirro2);

                    }
                } catch (Exception e)
                {
                    Tools.ExceptionMsgPrintOut(e, new Object()
                    {
                    }.getClass());
                }
            }
        }

        /**
         * Full-size sizing; the same as ModifyRenderSize(1).
         */
        private void ModifyRenderSize()
        {
            try
            {
                ModifyRenderSize(1);
            } catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }

        /**
         * Only the threshold of bl matters: 1 or more means full size and anything less means half
         * size. Portrait sizing matches adjustVideoSize and shows the title. In landscape the
         * height is the screen height, and half mode insets the image by 45 dp on two sides, top
         * and bottom for dual and left and right for single, so FIT_XY stretches the frame into
         * the smaller area.
         */
        private void ModifyRenderSize(double bl)
        {
            try
            {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                int heigth = dm.heightPixels;

                ViewGroup.LayoutParams imageParams = _ImageView.getLayoutParams();
                imageParams.width = width;
                String camera = (String) SPUtils.get(this, "CameraType", "");


                if (width < heigth)
                {
                    // In portrait the title is always shown; only landscape hides it, depending on
                    // the mode and type.
                    title.setVisibility(View.VISIBLE);

                    if ("dual".equals(camera))
                    {
                        imageParams.height = imageParams.width * 3 / 8;
                    } else if (CameraType_CH1.equals(camera) || CameraType_CH2.equals(camera) || "mirror1".equals(camera) || "mirror2".equals(camera))
                    {
                        imageParams.height = imageParams.width * 3 / 4;
                    }
                } else
                {
                    imageParams.height = heigth;
                }

                _ImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                _ImageView.setPadding(0, 0, 0, 0);
                if (width > heigth)
                {
                    if (bl >= 1)
                    {
                        // In full mode the toggle shows the half-screen icon and the title is
                        // hidden for every type.
                        screen.setImageResource(R.drawable.ic_halp_screen);
                        if ("dual".equals(camera))
                        {
                            title.setVisibility(View.INVISIBLE);
                        } else
                        {
                            title.setVisibility(View.INVISIBLE);
                        }
                    } else
                    {
                        screen.setImageResource(R.drawable.ic_screen);

                        // If 45 dp is 135 px, a 1920x1080 landscape screen in dual half mode
                        // leaves a 1920x810 area for the frame.
                        int dp45 = DensityUtil.dip2px(this, 45);
                        if ("dual".equals(camera))
                        {
                            _ImageView.setPadding(0, dp45, 0, dp45);
                            title.setVisibility(View.VISIBLE);
                        } else if (CameraType_CH1.equals(camera) || CameraType_CH2.equals(camera) || "mirror1".equals(camera) || "mirror2".equals(camera))
                        {
                            title.setVisibility(View.INVISIBLE);
                            _ImageView.setPadding(dp45, 0, dp45, 0);
                        }
                    }
                }
                Log.i("MainActivity11", _ImageView.getPaddingLeft() + "  " + _ImageView.getPaddingTop() + "  ");
                _ImageView.setLayoutParams(imageParams);
                //通知_ImageView刷新
                _ImageView.requestLayout();
                // The left and right overlay text views take the same size as the render view so
                // that they cover it exactly.
                setViewSize(tvLeft, imageParams.width, imageParams.height);
                setViewSize(tvRight, imageParams.width, imageParams.height);
                Tools.Log.Print(2, "ImageView : " + imageParams.width + "x" + imageParams.height);
            } catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }

        /**
         * Adds press feedback and a visibility toggle to the drive back line button on every call.
         * While _isInit is false it also requests the INTERNET permission when needed and starts
         * the thread that launches the command thread and the client.
         */
        private void StartToRun()
        {
            try
            {
                View.OnTouchListener OnBtnTouch = new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            v.setBackgroundColor(Color.DKGRAY);
                        } else if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            v.setBackgroundColor(Color.parseColor("#d3d3d3"));
                        }
                        // Returning false leaves the touch unconsumed, so the click listener below
                        // still fires on release.
                        return false;
                    }
                };

                driveBackLine.setOnTouchListener(OnBtnTouch);

                driveBackLine.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                if (!_isVisible)
                                {
                                    _isVisible = true;

                                } else
                                {
                                    _isVisible = false;
                                }
                            }
                        });
                    }
                });
                // Only need to run once
                if (_isInit)
                {
                    return;
                }

                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
                {   // 表示未授权时
                    // 进行授权
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, 1);
                }

                // 在主线程创建一个Runnable子线程
                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        // _isInit is set on the new thread, not here. A Thread object can be
                        // started only once, and a second start of _CommandThread would throw
                        // IllegalThreadStateException.
                        _isInit = true;
                        _CommandThread.start();

                        // Passes the TCP listen port and a data timeout of 1000 to the client
                        // factory.
                        RunMarsStreamServerClient(_ListenPort, 1000);
                    }
                });
                thread.start();
            } catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }

        /**
         * Highlights the pressed channel button at once and asks the tunnel for CH1, CH2 or both.
         * The device's next status message repaints the buttons from its reported state. With no
         * client yet the call throws and is only logged.
         */
        private View.OnClickListener _OnChannelClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                _Btn_CH01.setBackgroundColor(Color.LTGRAY);
                _Btn_CH02.setBackgroundColor(Color.LTGRAY);
                _Btn_DUAL.setBackgroundColor(Color.LTGRAY);
                _Btn_Mirror1.setBackgroundColor(Color.LTGRAY);
                _Btn_Mirror2.setBackgroundColor(Color.LTGRAY);
                try
                {
                    switch (view.getId())
                    {
                        case R.id.btn_CH01: {
                            view.setBackgroundColor(Color.YELLOW);
                            ((StreamServerTunnel) (_Client.GetTunnel())).SetChannel(CH1);
                            break;
                        }
                        case R.id.btn_CH02: {
                            view.setBackgroundColor(Color.YELLOW);
                            ((StreamServerTunnel) (_Client.GetTunnel())).SetChannel(CH2);
                            break;
                        }
                        case R.id.btn_DUAL: {
                            view.setBackgroundColor(Color.YELLOW);
                            ((StreamServerTunnel) (_Client.GetTunnel())).SetChannel(CH1_CH2);
                            break;
                        }
                        default:
                            break;
                    }
                } catch (Exception e)
                {
                    Tools.ExceptionMsgPrintOut(e, new Object()
                    {
                    }.getClass());
                }
            }
        };

        /**
         * Highlights the pressed mirror button and sends SetMirror with 0 for channel 1 or 1 for
         * channel 2.
         */
        private View.OnClickListener _OnMirrorClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                _Btn_CH01.setBackgroundColor(Color.LTGRAY);
                _Btn_CH02.setBackgroundColor(Color.LTGRAY);
                _Btn_DUAL.setBackgroundColor(Color.LTGRAY);
                _Btn_Mirror1.setBackgroundColor(Color.LTGRAY);
                _Btn_Mirror2.setBackgroundColor(Color.LTGRAY);
                try
                {
                    switch (view.getId())
                    {
                        case R.id.btn_mirror1: {
                            view.setBackgroundColor(Color.YELLOW);
                            ((StreamServerTunnel) (_Client.GetTunnel())).SetMirror(ch1_mirro1);
                            break;
                        }
                        case R.id.btn_mirror2: {
                            view.setBackgroundColor(Color.YELLOW);
                            ((StreamServerTunnel) (_Client.GetTunnel())).SetMirror(ch2_mirro2);
                            break;
                        }
                        default:
                            break;
                    }
                } catch (Exception e)
                {
                    Tools.ExceptionMsgPrintOut(e, new Object()
                    {
                    }.getClass());
                }
            }
        };

        /**
         * Called from the startup thread. It posts the client creation to the UI thread and
         * returns before the client exists, so _Client and _Tunnel stay null until that runnable
         * has run.
         */
        private void RunMarsStreamServerClient(final int _port, final int _data_timeout)
        {
            try
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        _VideoCallback._Activity = MainActivity.this;
                        _AudioCallback._Activity = MainActivity.this;
                        // The callbacks get their _Activity before registration so that
                        // forwarded data reaches this activity. All callbacks are added before
                        // Start so the first probe and data are not missed.
                        _Client = MetaClient.CreateStreamServerClient(MainActivity.this, _port, _UdpPort, _data_timeout, null);
                        _Client.AddVideoCallback(_VideoCallback);
                        _Client.AddAudioCallback(_AudioCallback);
                        _Client.AddCommandCallback(_CommandCallback);
                        _Tunnel = ((StreamServerTunnel) (_Client.GetTunnel()));

                        _Client.Start();
                    }
                });
            } catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }

        /**
         * Ignores a probe when the size equals the last displayed frame's size, which
         * OnDecodedData records. Otherwise it updates the touch listener, resizes the view and
         * closes the waiting dialog on the UI thread. For example, the first probe of 1280x720
         * always proceeds because both sizes start at 0.
         */
        private void OnVideoReady(String codec, final int _w, final int _h)
        {
            try
            {
                if (_Client != null)
                {
                    if (_mVideoWidth == _w && _mVideoHeight == _h)
                    {
                        return;
                    }
                    _Msg = "Codec : " + codec + " -> " + _w + "x" + _h;

                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            OnRenderViewTouchListener.SetRender(_ImageView);
                            OnRenderViewTouchListener.SetImageSize(_w, _h);

                            ModifyRenderSize();

                            Tools.CloseWaitingDialog();
                            Tools.Log.Print(2, "Set render size : " + _ImageView.getLayoutParams().width + "x" + _ImageView.getLayoutParams().height);
                        }
                    });
                }
            } catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }

        /**
         * Records the audio codec summary; the posted runnable does nothing.
         */
        private void OnAudioReady(String codec, int rate, int channels, int bits, int bitrate)
        {
            try
            {
                if (_Client != null)
                {
                    _Msg = "Codec : " + codec + " -> " + rate + "/" + channels + "/" + bits;
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {

                        }
                    });
                }
            } catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }

        /**
         * Forwards each video stage to the activity and logs the delay from the first raw packet
         * to the first decoded frame.
         */
        private class MyVideoCallback extends AbstractObject.IVideoDataCallback
        {
            private FileOutputStream _outStream = null;
            private int _Count = 0;
            /**
             * When _outStream is set, only the first three raw packets are written and flushed to
             * it.
             */
            private int _MaxFrameCount = 3;
            /**
             * 0 before any data, the time of the first raw packet after that, and -1 once the
             * first decoded frame's latency has been logged, so that line is logged only once.
             */
            private long _startTime = 0;

            public MyVideoCallback()
            {
            }

            private MainActivity _Activity = null;

            @Override
            protected void OnProbeVideo(int type, String codec, int width, int height)
            {
                try
                {
                    // An _Activity that is still null throws here, and the exception is only
                    // logged.
                    _Activity.OnVideoReady(codec, width, height);
                } catch (Exception e)
                {
                    Tools.ExceptionMsgPrintOut(e, new Object()
                    {
                    }.getClass());
                }
            }

            @Override
            protected boolean OnRawData(int event, int type, Object data, int size, long timestamp)
            {
                try
                {
                    byte[] _DataPacket = (byte[]) data;

                    if (_outStream != null && _Count < _MaxFrameCount)
                    {
                        _outStream.write(_DataPacket, 0, size);
                        _outStream.flush();
                        _Count++;
                    }

                    if (_startTime == 0)
                    {
                        _startTime = System.currentTimeMillis();
                    }

                    if (_Activity != null)
                    {
                        _Activity.OnRawData(type, (byte[]) data, size, timestamp);
                        return true;
                    }
                } catch (Exception e)
                {
                    Tools.ExceptionMsgPrintOut(e, new Object()
                    {
                    }.getClass());
                }

                // false tells the caller the data was not handled, either because no activity is
                // attached or because forwarding threw.
                return false;
            }

            @Override
            protected boolean OnDemuxData(int event, int type, Object data, int size, long timestamp, boolean keyframe)
            {
                try
                {
                    if (_Activity != null)
                    {
                        _Activity.OnDemuxData(type, (byte[]) data, size, timestamp, keyframe);
                        return true;
                    }
                } catch (Exception e)
                {
                    Tools.ExceptionMsgPrintOut(e, new Object()
                    {
                    }.getClass());
                }

                return false;
            }

            @Override
            protected boolean OnDecodedData(int event, int type, Object data, int size, long timestamp)
            {
                try
                {
                    if (_startTime > 0)
                    {
                        Tools.Log.Print(4, "Decode First frame latency : " + (System.currentTimeMillis() - _startTime));
                        _startTime = -1;
                    }

                    if (_Activity != null)
                    {
                        _Activity.OnDecodedData(type, data, size, timestamp);
                        return true;
                    }
                } catch (Exception e)
                {
                    Tools.ExceptionMsgPrintOut(e, new Object()
                    {
                    }.getClass());
                }

                return false;
            }
        }

        /**
         * Forwards probe, raw, demux and decoded audio data to the same activity methods as the
         * video callback, and logs errors.
         */
        private class MyAudioCallback extends AbstractObject.IAudioDataCallback
        {
            private MainActivity _Activity = null;

            @Override
            protected void OnProbeAudio(int event, String name, int rate, int channels, int bits, int bitrate)
            {
                try
                {
                    _Activity.OnAudioReady(name, rate, channels, bits, bitrate);
                } catch (Exception e)
                {
                    Tools.ExceptionMsgPrintOut(e, new Object()
                    {
                    }.getClass());
                }
            }

            protected boolean OnError(int id, String msg)
            {
                Tools.Log.Print(4, msg);
                // Logs the message and reports the error as not handled.
                return false;
            }

            @Override
            protected boolean OnRawData(int event, int type, Object data, int size, long timestamp)
            {
                try
                {
                    if (_Activity != null)
                    {
                        _Activity.OnRawData(type, (byte[]) data, size, timestamp);
                        return true;
                    }
                } catch (Exception e)
                {
                    Tools.ExceptionMsgPrintOut(e, new Object()
                    {
                    }.getClass());
                }

                return false;
            }

            @Override
            protected boolean OnDemuxData(int event, int type, Object data, int size, long timestamp, boolean keyframe)
            {
                try
                {
                    if (_Activity != null)
                    {
                        _Activity.OnDemuxData(type, (byte[]) data, size, timestamp, keyframe);
                        return true;
                    }
                } catch (Exception e)
                {
                    Tools.ExceptionMsgPrintOut(e, new Object()
                    {
                    }.getClass());
                }

                return false;
            }

            @Override
            protected boolean OnDecodedData(int event, int type, Object data, int size, long timestamp)
            {
                try
                {
                    if (_Activity != null)
                    {
                        _Activity.OnDecodedData(type, data, size, timestamp);
                        return true;
                    }
                } catch (Exception e)
                {
                    Tools.ExceptionMsgPrintOut(e, new Object()
                    {
                    }.getClass());
                }

                return false;
            }
        }

        /**
         * Set by a long press on the title and cleared in onResume; it gates the statistics
         * overlay.
         */
        private boolean longPress = false;
        private TextView title = null;
        private String bitmapString = "";
        /**
         * Start of the current one-second statistics window.
         */
        private long _OneSecondTimerTick = 0;
        private int mSelectedChannel = 0;
        /**
         * Size of the last frame shown. OnVideoReady compares probes against it, and ResetLayout
         * passes it to the touch listener.
         */
        private int _mVideoWidth = 0, _mVideoHeight = 0;
        /**
         * Bytes received in the current window and in the last full one. Kbps is (_Bitrate * 8) /
         * 1024, so 256000 bytes in a window give 2000 kbps.
         */
        private int _BitrateTick = 0, _Bitrate = 0;
        private int _FPSTick = 0, _FPS = 0;
        /**
         * Time of the last decoded frame. The watchdog compares against it, and moves it forward
         * when it posts the placeholder.
         */
        private long currentTime = 0;
        /**
         * Time of the last heart-beat, so one is sent at most once a second.
         */
        private long _OneSecond = 0;
        private int direction;
        private boolean isFirstCreate;
        private int linkSpeed;
        private int rssi;
        private ImageButton driveBackLine;
        /**
         * Default bottom margin of the icons, read from the layout in onCreate.
         */
        private int height_default_icon_marginbotton = 0;

        // bit 0x80 of the stream type marks audio, otherwise video
        private void OnRawData(int streamType, byte[] rawData, int size, long timestamp)
        {
            // Adds every raw packet's size to the bitrate counter, audio and video alike, so the
            // displayed kbps covers both, and logs each packet by type.
            try
            {
                _BitrateTick += size;

                if ((streamType & 0x80) == 0)
                {
                    Tools.Log.Print(0, "On Video Raw Data : " + size);
                }

                if ((streamType & 0x80) == 0x80)
                {
                    Tools.Log.Print(0, "On Audio Raw Data : " + size);
                }
            } catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }

        /**
         * Only logs demuxed packets; nothing here feeds the display or the statistics.
         */
        private void OnDemuxData(int streamType, byte[] data, int size, long timestamp, boolean keyframe)
        {
            try
            {
                if ((streamType & 0x80) == 0)
                {
                    Tools.Log.Print(0, "On Video Demux Data : " + size + "/" + timestamp);
                }

                if ((streamType & 0x80) == 0x80)
                {
                    Tools.Log.Print(0, "On Audio Demux Data : " + size + "/" + timestamp);
                }
            } catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }

        /**
         * For a decoded bitmap, records the frame time for the watchdog and counts the frame. A
         * window is closed by the first frame arriving 1000 ms or more after it began; for
         * example, 25 frames in that span give _FPS = 25. If frames stop, the last values stay.
         */
        private void OnDecodedData(int type, final Object _BitmapObject, int size, long timestamp)
        {
            try
            {
                switch (type)
                {
                    // decoded frame delivered as a Bitmap
                    case 113:
                        // A null frame is skipped before it is counted, so it neither resets the
                        // watchdog nor adds to the FPS.
                        if (_BitmapObject == null)
                        {
                            return;
                        }
                        final long currentTimeMillis = System.currentTimeMillis();
                        currentTime = currentTimeMillis;
                        ++_FPSTick;
                        if (currentTimeMillis - _OneSecondTimerTick >= 1000)
                        {
                            _Bitrate = _BitrateTick;
                            _FPS = _FPSTick;

                            _FPSTick = 0;
                            _BitrateTick = 0;
                            _OneSecondTimerTick = currentTimeMillis;
                        }
                        // The bitmap is drawn and shown on the UI thread; the counters above are
                        // updated on the calling thread.
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    Bitmap _bmp = (Bitmap) _BitmapObject;
                                    _mVideoWidth = _bmp.getWidth();
                                    _mVideoHeight = _bmp.getHeight();
                                    if (_EnableStreamInfo)
                                    {
                                        _Client.GetTunnel();
                                        // Draws onto the decoded bitmap itself, at y = 10 + 32 ×
                                        // 2, × 3 and × 4, that is 74, 106 and 138 px, so the text
                                        // scales with the frame, not the screen.
                                        Canvas _canvas = new Canvas(_bmp);
                                        _Paint.setColor(Color.rgb(255, 0, 0));
                                        _Paint.setTextSize(32);
                                        if(longPress){
                                            _canvas.drawText(("Res : " + _bmp.getWidth() + "x" + _bmp.getHeight()), 5, (10 + _Paint.getTextSize() * 2), _Paint);
                                            _canvas.drawText(("BPS : " + ((_Bitrate * 8) / 1024) + " kbps"), 5, (10 + _Paint.getTextSize() * 3), _Paint);
                                            _canvas.drawText(("FPS : " + (_FPS)), 5, (10 + _Paint.getTextSize() * 4), _Paint);
                                        }
                                    }

                                    // For a stream-server client, sends a heart-beat to the device
                                    // about once a second, carrying the tunnel's channel, _FPS and
                                    // kbps.
                                    if (_Client.GetClientType() == MetaClient.ClientType.ct_StreamServerClient)
                                    {
                                        getWifiInfo();
                                        long currentTimeMillis = System.currentTimeMillis();
                                        if (currentTimeMillis - _OneSecond >= 1000)
                                        {
                                            // Send Heart Beat to Stream Client
                                            JSONObject parm = new JSONObject();
                                            parm.put("cmd", "heart_beat");
                                            parm.put("channel", ((StreamServerTunnel) (_Client.GetTunnel())).GetChannel());
                                            parm.put("fps", _FPS);
                                            parm.put("kbps", (_Bitrate * 8) / 1024);
                                            ((StreamServerTunnel) (_Client.GetTunnel())).SendBroadcaseCMD(parm);

                                            _OneSecond = currentTimeMillis;
                                        }

                                    }
                                    bitmapString = _bmp.toString();

                                    _ImageView.setImageBitmap(_bmp);

                                    _ImageView.invalidate();
                                    // A displayed frame ends placeholder mode, so onActivityResult
                                    // again skips sending unchanged settings.
                                    showClue = false;
                                } catch (Exception e)
                                {
                                    Tools.ExceptionMsgPrintOut(e, new Object()
                                    {
                                    }.getClass());
                                }
                            }
                        });
                        break;

                    // Type 112 is received but nothing is done with it.
                    case 112:
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {

                            }
                        });
                        break;
                }
            } catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }

        /**
         * Shows and hides the name labels of the current orientation from videoType and the saved
         * per-camera switches. Dual uses INVISIBLE so each label keeps its place; single-channel
         * modes use GONE. For any other videoType, such as -1, nothing changes.
         */
        public void setCameraName()
        {
            boolean camera1_show = (boolean) SPUtils.get(this, "Camera1_Show", false);
            boolean camera2_show = (boolean) SPUtils.get(this, "Camera2_Show", false);
            if (videoType == CH1_CH2)
            {
                if (direction == Vertical)
                {
                    camera3.setText(cameraName1);
                    camera4.setText(cameraName2);
                    camera3.setVisibility(camera1_show ? View.VISIBLE : View.INVISIBLE);
                    camera4.setVisibility(camera2_show ? View.VISIBLE : View.INVISIBLE);
                } else
                {
                    camera1.setText(cameraName1);
                    camera2.setText(cameraName2);
                    camera1.setVisibility(camera1_show ? View.VISIBLE : View.INVISIBLE);
                    camera2.setVisibility(camera2_show ? View.VISIBLE : View.INVISIBLE);
                }
                return;
            }

            if (videoType == CH1)
            {
                if (direction == Vertical)
                {
                    camera3.setText(cameraName1);
                    camera4.setText(cameraName2);
                    camera3.setVisibility(camera1_show ? View.VISIBLE : View.GONE);
                    camera4.setVisibility(View.GONE);
                } else
                {
                    camera1.setText(cameraName1);
                    camera2.setText(cameraName2);
                    camera1.setVisibility(camera1_show ? View.VISIBLE : View.GONE);
                    camera2.setVisibility(View.GONE);
                }
                return;
            }

            if (videoType == CH2)
            {
                if (direction == Vertical)
                {
                    camera3.setText(cameraName1);
                    camera4.setText(cameraName2);
                    camera3.setVisibility(View.GONE);
                    camera4.setVisibility(camera2_show ? View.VISIBLE : View.GONE);
                } else
                {
                    camera1.setText(cameraName1);
                    camera2.setText(cameraName2);
                    camera1.setVisibility(View.GONE);
                    camera2.setVisibility(camera2_show ? View.VISIBLE : View.GONE);
                }
                return;
            }

        }

        /**
         * rssi receives the RSSI and linkSpeed the link speed. Both keep their old values when
         * Wi-Fi is off or no info is available.
         */
        public void getWifiInfo()
        {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = null;
            if (wifiManager != null)
            {
                wifiInfo = wifiManager.getConnectionInfo();
            }
            // rssi and linkSpeed are written only when the manager exists, Wi-Fi is enabled and
            // connection info is available.
            if (wifiManager != null && wifiManager.isWifiEnabled() && wifiInfo != null)
            {
                rssi = wifiInfo.getRssi();
                linkSpeed = wifiInfo.getLinkSpeed();
            }
        }

        /**
         * Saves a snapshot at once when write access is granted. Otherwise it requests the storage
         * permissions with code 3, and onRequestPermissionsResult takes the snapshot when the
         * first result comes back granted.
         */
        private void callSnapshotFunction()
        {
            try
            {
                if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {   // 表示未授权时
                    // 进行授权
                    ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_PERMISSION_CAMERA_CODE);
                } else
                {
                    saveImage(_SaveImageDir + "/" + getFileNameWithTime(), GetSnapshot());
                }
            } catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }

        }

        /**
         * Builds "IMG_" followed by the local date and time, each field zero-padded, such as a
         * month of 3 written as "03". Calendar months count from zero, hence the +1. On an
         * exception it returns "", which leaves the path ending in the folder.
         */
        private static String getFileNameWithTime()
        {
            try
            {
                Calendar _Calendar = Calendar.getInstance();
                String _FileName = "%04d%02d%02d_%02d%02d%02d.jpg";

                int year = _Calendar.get(Calendar.YEAR);
                int month = _Calendar.get(Calendar.MONTH) + 1;
                int day = _Calendar.get(Calendar.DAY_OF_MONTH);

                int hour = _Calendar.get(Calendar.HOUR_OF_DAY);
                int minute = _Calendar.get(Calendar.MINUTE);
                int second = _Calendar.get(Calendar.SECOND);

                return "IMG_" + String.format(_FileName, year, month, day, hour, minute, second);
            } catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }

            return "";
        }

        // 优先使用当前帧, 否则由客户端获取所选通道的快照
        private Bitmap GetSnapshot()
        {
            // Creates the snapshot folder first, and returns null when no frame is cached and the
            // client or tunnel is missing. saveImage then shows the failure toast.
            PrepareSnapshotFolder();

            try
            {
                if (_CurrentBitmap != null)
                {
                    return _CurrentBitmap;
                }

                return (_Client == null || _Tunnel == null) ? null : _Client.GetSnapshot(mDevice.ChannelIndex);
            } catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }

            return null;
        }

        /**
         * Rejects an empty path or a null bitmap. Otherwise it writes the bitmap as JPEG at
         * quality 90, replacing any existing file, and registers the file with the media store. It
         * returns true only when compression succeeded, and shows a success or failure toast
         * either way.
         */
        private boolean saveImage(String file, Bitmap b)
        {
            try
            {
                if (file == null || file.length() <= 0 || b == null)
                {
                    Toast.makeText(this, getString(R.string.tips_snapshot_failed), Toast.LENGTH_LONG).show();
                    Tools.Log.Print(4, "Save snapshot FAIL");
                    return false;
                }

                FileOutputStream _outStream = null;
                boolean _hasError = false;
                int _Level = 90;

                try
                {
                    _outStream = new FileOutputStream(file, false);
                    // compress returning false counts as a failure even though no exception was
                    // thrown.
                    if (b.compress(Bitmap.CompressFormat.JPEG, _Level, _outStream))
                    {
                        _outStream.flush();
                        _outStream.close();

                        Tools.Log.Print(2, "Save snapshot sucess : " + file);
                    }
                    else
                    {
                        _hasError = true;
                    }
                } catch (Exception e)
                {
                    _hasError = true;
                    Tools.ExceptionMsgPrintOut(e, new Object()
                    {
                    }.getClass());
                } finally
                {
                    // On success the stream was already closed above, so it is closed here only
                    // after a failure.
                    if (_hasError && _outStream != null)
                    {
                        try
                        {
                            _outStream.close();
                            _outStream = null;
                        } catch (Exception e)
                        {
                            Tools.ExceptionMsgPrintOut(e, new Object()
                            {
                            }.getClass());
                        }
                    }
                }
                if (_hasError)
                {
                    Toast.makeText(this, getString(R.string.tips_snapshot_failed), Toast.LENGTH_LONG).show();
                    return false;
                }

                // 刷新媒体库
                addImageGallery(new File(file));
                Toast.makeText(this, getString(R.string.tips_snapshot_ok), Toast.LENGTH_LONG).show();
                Tools.Log.Print(2, "Add Image to gallery : " + file);
                return true;
            } catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
            Toast.makeText(this, getString(R.string.tips_snapshot_failed), Toast.LENGTH_LONG).show();
            return false;
        }

        /**
         * Does nothing until the tunnel exists. mkdir creates only the last folder level, so the
         * DCIM parent must already exist; it reports failure by returning false, not by throwing.
         */
        private void PrepareSnapshotFolder()
        {
            try
            {
                if (_Tunnel == null)
                {
                    return;
                }

                File file = new File(_SaveImageDir);
                File file2 = new File(_SaveImageDir);

                if (!file.exists())
                {
                    try
                    {
                        file.mkdir();
                    } catch (Exception e)
                    {
                        Tools.ExceptionMsgPrintOut(e, new Object()
                        {
                        }.getClass());
                    }
                }

                if (!file2.exists())
                {
                    try
                    {
                        file2.mkdir();
                    } catch (Exception e)
                    {
                        Tools.ExceptionMsgPrintOut(e, new Object()
                        {
                        }.getClass());
                    }
                }
            } catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }

        // 刷新媒体库
        private void addImageGallery(File file)
        {
            // Inserts a media-store row with the file path and the JPEG MIME type, so the saved
            // snapshot is listed in the device's image collection.
            try
            {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Files.FileColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.Files.FileColumns.MIME_TYPE, "image/jpeg");
                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }

        /**
         * Acts only on code 3, the snapshot request. A cancelled request with an empty result
         * array throws on index 0, and the exception is only logged.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            if (requestCode == REQUEST_PERMISSION_CAMERA_CODE)
            {
                boolean isAllGranted = true;
                try
                {
                    isAllGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (isAllGranted)
                    {
                        saveImage(_SaveImageDir + "/" + getFileNameWithTime(), GetSnapshot());
                    }
                } catch (Exception e)
                {
                    Tools.ExceptionMsgPrintOut(e, new Object()
                    {
                    }.getClass());
                }
            }
        }


        /**
         * Passes the new password straight to the tunnel. There is no catch here, so a null client
         * throws to the caller.
         */
        public void updatePwd(String pwd)
        {
            ((StreamServerTunnel) (_Client.GetTunnel())).SetSSIDpassWord(pwd);
        }

        /**
         * Treats a screen whose diagonal is 6 inches or more as a tablet. For example, 1080x1920
         * px at 440 dpi on both axes gives about 2.45 and 4.36 inches, and a 5.0-inch diagonal, so
         * the result is false.
         */
        public boolean isPad()
        {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
            double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
            double screenInches = Math.sqrt(x + y);// 屏幕尺寸
            return screenInches >= 6.0;
        }

        /**
         * Sets both layout dimensions in pixels and reapplies the params so the view is laid out
         * again.
         */
        public void setViewSize(TextView view, int width, int height)
        {
            ViewGroup.LayoutParams LayoutParams = view.getLayoutParams();
            LayoutParams.height = height;
            LayoutParams.width = width;
            view.setLayoutParams(LayoutParams);
        }

        /**
         * Returns the connected SSID without the surrounding quotes that WifiInfo adds, so
         * "\"Home\"" becomes Home. Any other form, including an unquoted or one-character value or
         * no connection info, returns "".
         */
        public String getSSID()
        {

            WifiManager wifiManager = (WifiManager) getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if(wifiInfo != null){
                  String ssid = wifiInfo.getSSID();
                  if(ssid.length() > 2 && ssid.charAt(0)=='"' && ssid.charAt(ssid.length() -1)=='"'){
                      return ssid.substring(1, ssid.length()-1);
                  }
                }

            }


            return "";
        }
    }
