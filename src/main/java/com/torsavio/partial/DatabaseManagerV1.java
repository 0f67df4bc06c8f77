/*
 * Returns the app's version name from the package manager, or an empty string after logging a
 * failed lookup.
 */
package com.torsavio.partial;

import android.content.Context;

import com.torsavio.cloud.Tools;

public class DatabaseManagerV1 {

	public static String get_appver(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch ( Exception e ) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return "";
	}
}
