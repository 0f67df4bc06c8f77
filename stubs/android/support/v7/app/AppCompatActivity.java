/*
 * Stand-in for the support library's AppCompatActivity (served only as an AAR, which Maven puts on no class path):
 * the activities only use android.app.Activity's own members.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
