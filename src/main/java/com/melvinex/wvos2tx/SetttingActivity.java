/*
 * Shows a settings screen for two video channels and the Wi-Fi network of a connected device, and
 * returns the chosen options to its caller as an activity result. onCreate reads the current SSID,
 * the saved camera names and the state and mode extras into fields. ResetLayout then inflates the
 * portrait layout, wires the check buttons and pushes those fields onto them, and the button
 * listeners keep the channel and reverse codes that finishAct turns into result extras. Saving a
 * new SSID or password starts a Timer that repeatedly broadcasts a JSON command over UDP through
 * updateSSID, and leaving through the close button or BACK goes through showWifiPrompt, which asks
 * first while a send is active.
 */
package com.melvinex.wvos2tx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavio.cloud.Tools;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SetttingActivity extends AppCompatActivity {

    /**
     * Preference keys for whether each camera name is shown; initData reads them with a default of
     * false, and the rbName and rbName2 listeners write them back on every change.
     */
    public  static final String Camera1_Show = "Camera1_Show";
    public  static final String Camera2_Show = "Camera2_Show";


    private static Activity _this;
    private boolean _rbCh1;
    private boolean _rbName1;
    private boolean _rbReverse1;
    private boolean _rbCh2;
    private boolean _rbName2;
    private boolean _rbReverse2;
    private CheckRadioButton rbCh1 = null;
    private CheckRadioButton rbName = null;
    private CheckRadioButton rbReverse = null;
    private CheckRadioButton rbCh2 = null;
    private CheckRadioButton rbName2 = null;
    private CheckRadioButton rbReverse2 = null;
    /**
     * Channel codes: -1 means the channel is off, 0 means channel one is on and 1 means channel
     * two is on; finishAct passes these values on as videoType.
     */
    private int videoCh1 = -1;
    private int videoCh2 = -1;
    /**
     * Reverse codes, using the same values as the channel codes: 0 for channel one reversed, 1 for
     * channel two reversed and -1 for not reversed; finishAct passes them on as mirror1 and
     * mirror2.
     */
    private int reverseCh1 = -1;
    private int reverseCh2 = -1;
    private String cameraName1 = "";
    private String cameraName2 = "";
    private EditText editText1;
    private EditText editText2;

    /**
     * Both come from intent extras: state is expected to be ch1, ch2, dual, mirror1 or mirror2,
     * and mode is two characters, each 0 or 1.
     */
    private String state = "";
    private String mode = "";

    private String SSID = "";
    private TextView tvSSID;
    private EditText editWifiSSID = null;
    private boolean isSaveSSID = false;
    private EditText edtPwd;
    private TextView tvPwd;
    private boolean isSavePWD = false;
    /**
     * Only the first switch of the password field into edit mode clears its text, so a second edit
     * keeps what was typed before.
     */
    private boolean isFirstClick = true;
    private Context context;
    DatagramPacket datagramPacket;
    private DatagramSocket datagramSocket;
    /**
     * A non-null timer means a repeated send is running; updateSSID sets both fields to null when
     * sending stops, and showWifiPrompt reads them to decide whether to ask before leaving.
     */
    private Timer timerPWD;
    private Timer timerSSID;
    private boolean camera1Show;
    private boolean camera2Show;

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        _this = this;


        // The order matters: initWifi fills SSID, and initData fills the names and flags, before
        // setupViewInPortraitLayout copies them into the views and initState applies state to the
        // buttons.
        initWifi();
        initData();
        ResetLayout();
    }




    /**
     * Reads the saved camera names and show flags, then turns the mode extra into the two reverse
     * flags, first character for channel one and second for channel two; for example, "10"
     * reverses channel one only.
     */
    public void initData() {
        try {
            cameraName1 = (String) SPUtils.getData(this,"camera1","");
            cameraName2 = (String) SPUtils.getData(this,"camera2","");

            state = this.getIntent().getStringExtra("state");
            mode = this.getIntent().getStringExtra("mode");

            camera1Show = (boolean) SPUtils.get(this,Camera1_Show,false);
            camera2Show = (boolean) SPUtils.get(this,Camera2_Show,false);

            Log.i("camera"," " + camera1Show + "  " + camera2Show);

            // If the mode extra is absent, mode.equals throws, the catch below handles it, and
            // VideoState is not reached, so the channel flags keep their defaults.
            if (mode.equals("00")) {
                _rbReverse1 = false;
                _rbReverse2 = false;
            }
            if (mode.equals("01")) {
                _rbReverse1 = false;
                _rbReverse2 = true;
            }
            if (mode.equals("10")) {
                _rbReverse1 = true;
                _rbReverse2 = false;
            }
            if (mode.equals("11")) {
                _rbReverse1 = true;
                _rbReverse2 = true;
            }
            _rbName1 = camera1Show;
            _rbName2 = camera2Show;

            VideoState();
        } catch (Exception _ex) {
            Tools.ExceptionMsgPrintOut(_ex, new Object() {
            }.getClass());
        }

    }

    /**
     * Reapplies the fullscreen and keep-screen-on flags and rebuilds the whole view, so it runs
     * both at creation and on every configuration change.
     */
    public void ResetLayout() {
        try {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            DisplayMetrics metrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            context = this;
            setupViewInPortraitLayout();
            // initState runs after the listeners are registered, so its setChecked calls can reach
            // those listeners and update the codes and preferences as well as the buttons.
            initState();
        } catch (Exception _ex) {
            Tools.ExceptionMsgPrintOut(_ex, new Object() {
            }.getClass());
        }
    }

    /**
     * Inflates the layout and fills the views from the fields rather than from the old views, so
     * on a rebuild any name text typed but not yet saved is replaced by the stored cameraName1 and
     * cameraName2.
     */
    private void setupViewInPortraitLayout() {
        try {
            setContentView(R.layout.activity_settting_port);


            editWifiSSID = (EditText) findViewById(R.id.edtSSID);
            editWifiSSID.setText(SSID);
            // Both Wi-Fi fields start read-only, and only the Edit/save labels unlock them.
            editWifiSSID.setFocusable(false);
            editWifiSSID.setFocusableInTouchMode(false);

            edtPwd = (EditText) findViewById(R.id.edtPwd);
            edtPwd.setFocusable(false);
            edtPwd.setFocusableInTouchMode(false);

            tvPwd = (TextView) findViewById(R.id.tvPwd);

            rbCh1 = (CheckRadioButton) findViewById(R.id.ch01);
            rbName = (CheckRadioButton) findViewById(R.id.rbName);
            rbReverse = (CheckRadioButton) findViewById(R.id.ch01_Reverse);
            tvSSID = (TextView) findViewById(R.id.tvSSID);
            rbCh2 = (CheckRadioButton) findViewById(R.id.ch02);
            rbName2 = (CheckRadioButton) findViewById(R.id.rbName2);
            rbReverse2 = (CheckRadioButton) findViewById(R.id.ch02_Reverse);

            editText1 = (EditText) findViewById(R.id.edtName);
            editText2 = (EditText) findViewById(R.id.edtName2);

            editText1.setText(cameraName1);
            editText2.setText(cameraName2);

            rbName.setChecked(_rbName1);
            rbName2.setChecked(_rbName2);

            // Toggles between edit and save: the first click unlocks the SSID field and shows
            // "save", and the next click locks it again, shows "Edit" and calls modifySSID with
            // the typed text.
            tvSSID.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (isSaveSSID) {
                        isSaveSSID = false;
                        editWifiSSID.setFocusableInTouchMode(false);
                        editWifiSSID.setFocusable(false);
                        tvSSID.setText("Edit");
                        modifySSID();
                    } else {
                        isSaveSSID = true;
                        tvSSID.setText("save");
                        editWifiSSID.setFocusableInTouchMode(true);
                        editWifiSSID.setFocusable(true);
                    }

                }
            });

            tvPwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isSavePWD) {
                        isSavePWD = false;
                        edtPwd.setFocusableInTouchMode(false);
                        edtPwd.setFocusable(false);
                        tvPwd.setText("Edit");
                        modifyPassword();
                    } else {
                        isSavePWD = true;
                        tvPwd.setText("save");
                        if (isFirstClick)
                            edtPwd.setText("");
                        isFirstClick = false;
                        edtPwd.setFocusableInTouchMode(true);
                        edtPwd.setFocusable(true);
                    }

                }
            });




            View btnFinish = findViewById(R.id.closeAct);
            btnFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    showWifiPrompt();
                }
            });
            // Unchecking channel one while channel two is off re-checks channel one, so the pair
            // never ends with both off; videoCh1 follows the resulting flag.
            rbCh1.setOnCheckedChangeListener(new CompoundButton
                    .OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton,
                                             boolean b) {
                    _rbCh1 = b;
                    // At least one channel must stay selected
                    if (!_rbCh2) {
                        _rbCh1 = true;
                        rbCh1.setChecked(true);
                    }
                    if (_rbCh1) {
                        videoCh1 = 0;
                    } else {
                        videoCh1 = -1;
                    }
                }
            });
            rbCh2.setOnCheckedChangeListener(new CompoundButton
                    .OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton,
                                             boolean b) {
                    _rbCh2 = b;
                    // This is the mirror image of the channel one rule: unchecking channel two
                    // while channel one is off re-checks channel two.
                    if (!_rbCh1) {
                        _rbCh2 = true;
                        rbCh2.setChecked(true);
                    }
                    if (_rbCh2) {
                        videoCh2 = 1;
                    } else {
                        videoCh2 = -1;
                    }
                }
            });
            rbReverse.setOnCheckedChangeListener(new CompoundButton
                    .OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton,
                                             boolean b) {
                    _rbReverse1 = b;
                    if (b) {
                        reverseCh1 = 0;
                    } else {
                        reverseCh1 = -1;
                    }
                }
            });
            rbReverse2.setOnCheckedChangeListener(new CompoundButton
                    .OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton,
                                             boolean b) {
                    _rbReverse2 = b;

                    if (b) {
                        reverseCh2 = 1;
                    } else {
                        reverseCh2 = -1;
                    }
                }
            });

            // The name check buttons store their state right away, unlike the camera names, which
            // are stored only when the screen closes.
            rbName.setOnCheckedChangeListener(new CompoundButton
                    .OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton,
                                             boolean b) {
                    _rbName1 = b;
                    SPUtils.putData(SetttingActivity.this,Camera1_Show,_rbName1);
                }
            });


            rbName2.setOnCheckedChangeListener(new CompoundButton
                    .OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton,
                                             boolean b) {
                    _rbName2 = b;
                    SPUtils.putData(SetttingActivity.this,Camera2_Show,_rbName2);
                }
            });

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }
    /**
     * Turns the state extra into channel flags before the views exist. The mirror cases set only
     * their own channel and reverse flags, so the other channel keeps the value false that it
     * started with. An unknown or null state shows a toast or ends in the catch.
     */
    public void VideoState() {
        try {
            switch (state) {
                case "ch1":
                    _rbCh1 = true;
                    _rbCh2 = false;
                    break;
                case "ch2":
                    _rbCh2 = true;
                    _rbCh1 = false;
                    break;
                case "dual":
                    _rbCh1 = true;
                    _rbCh2  = true;
                    break;
                case "mirror1":
                    _rbCh1 = true;
                    _rbReverse1 = true;
                    break;
                case "mirror2":
                    _rbReverse2 = true;
                    _rbCh2 = true;
                    break;
                default:
                    Toast.makeText(SetttingActivity.this,"Get Unknown Command",Toast.LENGTH_LONG).show();
                    break;
            }

        } catch (Exception _ex) {
            Tools.ExceptionMsgPrintOut(_ex, new Object(){}.getClass());
        }
    }
    /**
     * Sets the codes that the state implies and pushes the flags onto the buttons. For example,
     * with "mirror1" the codes become videoCh1 = 0 and reverseCh1 = 0, and rbCh1 and rbReverse are
     * checked. The ch2 case sets no reverse code.
     */
    public void initState() {
        try {
            switch (state) {
                case "ch1":
                    _rbCh2 = false;
                    videoCh1 =  0;
                    rbCh1.setChecked(_rbCh1);
                    rbCh2.setChecked(_rbCh2);
                    break;
                case "ch2":
                    videoCh2 =  1;
                    rbCh1.setChecked(_rbCh1);
                    rbCh2.setChecked(_rbCh2);
                    break;
                case "dual":
                    rbReverse.setChecked(_rbReverse1);
                    rbReverse2.setChecked(_rbReverse2);
                    rbCh1.setChecked(_rbCh1);
                    rbCh2.setChecked(_rbCh2);
                    break;
                case "mirror1":
                    videoCh1 =  0;
                    reverseCh1 =  0;
                    rbCh1.setChecked(_rbCh1);
                    rbReverse.setChecked(_rbReverse1);
                    break;
                case "mirror2":
                    videoCh2 =  1;
                    reverseCh2 =  1;
                    rbCh2.setChecked(_rbCh2);
                    rbReverse2.setChecked(_rbReverse2);
                    break;
                default:
                    Toast.makeText(SetttingActivity.this,"Get Unknown Command",Toast.LENGTH_LONG).show();
                    break;
            }
        } catch (Exception _ex) {
            Tools.ExceptionMsgPrintOut(_ex, new Object(){}.getClass());
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Rebuilding the layout re-registers every listener and reapplies the state, and the
            // checked states come from the flag fields.
            ResetLayout();
        } catch (Exception _ex) {
            Tools.ExceptionMsgPrintOut(_ex, new Object(){}.getClass());
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if(keyCode == KeyEvent.KEYCODE_BACK){

                showWifiPrompt();

            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        // BACK is answered by the prompt, which leaves the screen itself
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Derives the result extras from the four codes; a later putExtra with the same key replaces
     * an earlier one. With both channels on, videoType is 2 and both mirror values are sent. With
     * channel one alone, videoType is 0, plus mirror1 = 0 if it is reversed. With channel two
     * alone, videoType is 1, plus mirror2 = 1 if it is reversed.
     */
    public void finishAct(Intent intentResult ){

        if(videoCh1 == 0 || (videoCh2 == 1 && reverseCh1 == -1 && reverseCh2== -1)) {

            if((videoCh1 == 0 && videoCh2 == 1)){
                intentResult.putExtra("videoType", 2);
                intentResult.putExtra("mirror1", reverseCh1);
                intentResult.putExtra("mirror2", reverseCh2);
            }else{
                if (videoCh1 == 0) {
                    intentResult.putExtra("videoType", videoCh1);
                }else if(videoCh2 == 1){
                    intentResult.putExtra("videoType", videoCh2);
                }
            }
        }

        if(videoCh1 == 0 && reverseCh1 == 0 && videoCh2 == -1){
            intentResult.putExtra("videoType", videoCh1);
            intentResult.putExtra("mirror1", reverseCh1);
        }

        if(videoCh2 == 1 && reverseCh2 == 1 && videoCh1 == -1){
            intentResult.putExtra("videoType", videoCh2);
            intentResult.putExtra("mirror2", reverseCh2);
        }

        // This runs last and overrides the blocks above: with channel one off and channel two not
        // reversed, videoType becomes videoCh2. For example, with channel two only and reverseCh1
        // = 0, none of the earlier blocks match, and this one gives videoType 1.
        if ((videoCh1 == -1 && reverseCh2 == -1) ){
            intentResult.putExtra("videoType", videoCh2);
        }

        this.setResult(RESULT_OK, intentResult);
        this.finish();
    }

    /**
     * Saves the trimmed names both in the result intent and in preferences, which initData reads
     * on the next launch, then hands the intent to finishAct to add the channel extras and finish.
     */
    public void closeActivity() {
        Intent intentResult = new Intent();
        intentResult.putExtra("cameraName1", editText1.getText().toString().trim());
        SPUtils.putData(this,"camera1",editText1.getText().toString().trim());

        intentResult.putExtra("cameraName2", editText2.getText().toString().trim());
        SPUtils.putData(this,"camera2",editText2.getText().toString().trim());

        Log.i("hhhh","come in");

         finishAct(intentResult);
    }


    public void initWifi(){
        try {
            getWifiInfo();
        }catch (Exception _ex){
            Tools.ExceptionMsgPrintOut(_ex,new Object(){}.getClass());
        }
    }

    /**
     * Fills SSID only when Wi-Fi is enabled, a non-loopback local IPv4 address exists and the
     * reported SSID starts with a quote character; otherwise SSID stays empty.
     */
    public void getWifiInfo() {
        WifiManager wiFiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info  = null;
        if(wiFiManager!=null){
            info = wiFiManager.getConnectionInfo();
        }
        if(wiFiManager!=null && wiFiManager.isWifiEnabled()) {
            if(!TextUtils.isEmpty(Tools.GetLocalIPv4Address()) && !"127.0.0.1".equals(Tools.GetLocalIPv4Address())) {
                if (info != null && info.getSSID().startsWith("\"")){
                    // Strip the surrounding quotes from the SSID
                    SSID = info.getSSID().substring(1,info.getSSID().length()-1);
                }

            }
        }
    }


    /**
     * Sends only an SSID of 1 to 32 characters that differs from the current one, so saving an
     * unchanged name sends nothing.
     */
    public void modifySSID() {

        String ssid = editWifiSSID.getText().toString();
        Log.i("modify",ssid + "  " );
        if (ssid != null && ssid.length() >= 1 && ssid.length() <= 32 && !ssid.equals(SSID)) {
            Log.i("modify",ssid + "  " );
            createUpdateWifiSSIDTimer(ssid);
        }
    }
    /**
     * Refuses to start without a non-loopback local address. A previous password timer is
     * cancelled first, and the new one runs its task at once and then every millisecond until
     * updateSSID or the exit dialog cancels it.
     */
    private void createUpdatePWDTimer(final String wifiName) {
        Log.i("setting", "ssid");
        String ip = Tools.GetLocalIPv4Address();
        if (TextUtils.isEmpty(ip) || "127.0.0.1".equals(ip)) {
            Toast.makeText(this, "please connect to device firstly", Toast.LENGTH_LONG).show();
            return;
        }

        if (timerPWD != null)
            timerPWD.cancel();
        timerPWD = new Timer();
        // The task holds its own Timer in a final local so that updateSSID cancels the timer that
        // is running it, even after timerPWD has been replaced or set to null.
        final Timer timer = timerPWD;
        timerPWD.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                modifySSID_or_PWD_action("SSID_PW", wifiName, timer);
            }
        }, 0, 1);
    }
    /**
     * Works like createUpdatePWDTimer but with its own timer field and the SSID_NAME command, so
     * an SSID send and a password send can run at the same time.
     */
    private void createUpdateWifiSSIDTimer(final String wifiName) {
        Log.i("setting", "ssid");
        String ip = Tools.GetLocalIPv4Address();
        if (TextUtils.isEmpty(ip) || "127.0.0.1".equals(ip)) {
            Toast.makeText(this, "please connect to device firstly", Toast.LENGTH_LONG).show();
            return;
        }

        if (timerSSID != null)
            timerSSID.cancel();
        timerSSID = new Timer();
        final Timer timer = timerSSID;
        timerSSID.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                modifySSID_or_PWD_action("SSID_NAME", wifiName,timer);
            }
        }, 0, 1);
    }

    /**
     * Builds the command object with cmd, method, port 31001, the local IP and the new value. Any
     * exception while building or sending is dropped here, and the timer fires again one
     * millisecond later.
     */
    private void modifySSID_or_PWD_action(String cmd,String value,Timer timer) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("cmd", cmd);
            jsonObject.put("method", "tcp");
            jsonObject.put("port",31001);
            jsonObject.put("ip", Tools.GetLocalIPv4Address());
            jsonObject.put("value", value);
            Log.i("setting", "----" + getWIFIName(SetttingActivity.this) + " " + Tools.GetLocalIPv4Address() + "  " + cmd);
            updateSSID(jsonObject, timer);

        } catch (Exception e) {

        }

    }

    /**
     * Asks for confirmation only while a timer field is non-null; otherwise it closes at once.
     * Choosing exit cancels both timers and closes the socket before closing the activity, and
     * choosing cancel leaves the sending and the screen as they are.
     */
    private void showWifiPrompt() {
        if (timerSSID != null || timerPWD != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("System Prompt");
            builder.setMessage("wifi has not be modified, are you sure exit! ");
            builder.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (timerSSID != null) {
                        timerSSID.cancel();
                    }
                    if (timerPWD != null) {
                        timerPWD.cancel();
                    }
                    // This takes the same lock as the synchronized updateSSID, so the socket is
                    // not closed in the middle of a send from the timer thread.
                    synchronized (SetttingActivity.this) {
                        if (datagramSocket != null) {
                            datagramSocket.close();
                            datagramSocket = null;
                        }
                    }
                    closeActivity();
                }
            });
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        } else {

            closeActivity();
        }
    }

    /**
     * Runs on a timer thread under the activity's lock, and it creates the socket on the first
     * call and reuses it for later ones. A loopback IP, or any exception, cancels the calling
     * timer, clears both timer fields whichever one was running, and closes the socket. In both
     * cases a success toast is posted to the main thread through handler.
     */
    public synchronized void updateSSID(JSONObject jsonObject,final Timer timer) {
       String str = jsonObject.toString();

        try {
            if (datagramSocket == null)
                datagramSocket = new DatagramSocket();
            String ip = jsonObject.optString("ip", "");
           if (ip.equals("127.0.0.1")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SetttingActivity.this, "modify success", Toast.LENGTH_LONG).show();
                    }
                });
                Log.i("setting", "exception");
                timer.cancel();

                timerPWD = null;
                timerSSID = null;
                Log.i("setting", "success" + ip);
                if (datagramSocket != null) {
                    datagramSocket.close();
                    datagramSocket = null;
                }
           } else {
                String[] arr_ip = ip.split("\\.");
                Log.i("setting", ":    ====" + arr_ip.length + "  " + ip);
                if (arr_ip.length == 4) {
                    // Send the command to the subnet broadcast address
                    arr_ip[3] = "255";
                    StringBuilder builder = new StringBuilder();
                    for (String arr : arr_ip) {
                        builder.append(arr).append(".");
                    }
                    builder.deleteCharAt(builder.length() - 1);
                    ip = builder.toString();
                    Log.i("setting", " kkkk:   ====" + ip);
                    InetAddress inetAddress = InetAddress.getByName(ip);
                    byte[] data = str.getBytes();
                    datagramPacket = new DatagramPacket(data,data.length,inetAddress,31000);
                    datagramSocket.send(datagramPacket);
                }
            }
        } catch (Exception e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SetttingActivity.this, "modify success!", Toast.LENGTH_LONG).show();
                }
            });
            Log.i("setting", e.toString());
            timer.cancel();
            timerPWD = null;
            timerSSID = null;
            if (datagramSocket != null) {
                datagramSocket.close();
                datagramSocket = null;
            }
            Log.i("setting", "success");
        }
    }

    /**
     * Returns the connected SSID with every quote character removed, or null when there is no
     * connection info; here it is used only in a log line.
     */
    public String getWIFIName(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.getWifiState();
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        return wifiInfo != null ? wifiInfo.getSSID().replace("\"", "") : null;
    }

    /**
     * Skips passwords shorter than 8 characters after trimming and the eight-asterisk text, so
     * leaving edit mode with either one starts no send.
     */
    public void modifyPassword() {
        String password = edtPwd.getText().toString().trim();
        if (password == null || password.length() < 8 || password.equals("********"))
            return;
        createUpdatePWDTimer(password);
    }


}
