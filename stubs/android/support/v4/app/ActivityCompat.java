/*
 * Stand-in for the support library's ActivityCompat (served only as an AAR): the two permission calls the app makes,
 * over Activity's own permission methods.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static int checkSelfPermission(Activity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
