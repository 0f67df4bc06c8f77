/*
 * Stand-in for Firebase's FirebaseMessagingService (served only as an AAR, which Maven puts on no class path):
 * a plain Service that binds to nothing, as the push service overrides none of its message hooks.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
