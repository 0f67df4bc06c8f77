package com.melvinex.wvos2tx;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, all in one preferences file. A value is read and written by the type of
 * the default or value given (String or Boolean); a missing key reads as the default.
 */
public class SPUtils {
    private static final String FILE_NAME = "share_data";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static Object get(Context context, String key, Object defaultObject) {
        if (defaultObject instanceof Boolean) {
            return prefs(context).getBoolean(key, (Boolean) defaultObject);
        }
        return prefs(context).getString(key, (String) defaultObject);
    }

    public static Object getData(Context context, String key, Object defaultObject) {
        return get(context, key, defaultObject);
    }

    public static void putData(Context context, String key, Object object) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else {
            editor.putString(key, String.valueOf(object));
        }
        editor.apply();
    }
}
