/*
 * Shows a full-screen splash with an animated text view, then after a delay opens MainActivity
 * with a fade transition and finishes itself. The delayed handoff is posted in onResume and
 * cleared in onPause, so leaving before it fires cancels it and coming back starts the countdown
 * again. A static flag, kept for the life of the process, shortens the delay after the first
 * handoff. Each lifecycle method catches any exception and passes it to Tools.ExceptionMsgPrintOut
 * rather than letting it escape.
 */
package com.melvinex.wvos2tx;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.torsavio.cloud.Tools;

public class SplashScreenActivity extends AppCompatActivity {
    private static final int SPLASH_DISPLAY_TIME = 2000;  //2 seconds
    private static boolean isFirstLaunch = true;    //the splash screen shows longer on the first launch only
    private SplashTxt splashText;
    /**
     * Created with the activity on the main thread, so the posted handoff runs on that thread too.
     */
    private Handler handler = new Handler();
    public static boolean IsCheckedooted = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.splash);
            splashText = (SplashTxt)findViewById(R.id.splash);

            // The cast holds only while the splash view's parent in the layout is a LinearLayout.
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) splashText.getLayoutParams();
            // Width and height start from 160 and 42 and pass through DensityUtil.scaleValue and
            // then dip2px.
            linearParams.width = DensityUtil.dip2px(this, DensityUtil.scaleValue(this, 160));
            linearParams.height = DensityUtil.dip2px(this, DensityUtil.scaleValue(this, 42));
            splashText.setLayoutParams(linearParams);

            Log.i("splash", linearParams.width + " " + linearParams.height);
            // Requests full screen and clears the flag that would force the status bar to stay
            // visible.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            try {
                PackageManager packageManager = getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                String versionName = packageInfo.versionName;
            } catch (Exception e) {
                // The anonymous class's enclosing method and class tell the reporter where the
                // exception was caught.
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    protected void onResume() {
        try {
            super.onResume();

            // Waits 2000 ms on the first launch and 1000 ms afterwards. It is posted on every
            // resume and removed on pause, so only one handoff is pending at a time.
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
                        finish();
                        // Static, so later splashes in the same process use the shorter delay; it
                        // stays true if the lines above throw.
                        isFirstLaunch = false;
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                    }
                }
            }, isFirstLaunch ? SPLASH_DISPLAY_TIME : SPLASH_DISPLAY_TIME / 2);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            // The handoff is posted again on the next resume
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }
}
