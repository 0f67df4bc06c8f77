/*
 * Registers a Firebase push token and per-device mappings with a push server over HTTP, keeping
 * the registration state in static fields that are mirrored into the app's shared preferences.
 * Callers first fill those statics through RegistryGCM, RegistryGCMByUUID or ReadProperies, which
 * also set _Parent. Every preference read or write and every UDID lookup needs _Parent, and does
 * nothing or returns "" until it is set. RegGCMToken, UpdateDevice and RemoveDevice each start a
 * ThreadTPNS, which builds its request from the statics and retries through HttpTool up to three
 * times. When created, the service sets up a notification channel and runs in the foreground.
 */
package com.torsavio.partial;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torsavio.cloud.Tools;

import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Firebase messaging service that keeps the registration data in the shared
 * preferences and registers the token and device mappings with the TPNS server.
 */
public class IOTCPushMessageService2 extends FirebaseMessagingService {

	/**
	 * Preference keys for the registration statics. saveRegistryToPrefs writes the first six and
	 * ReadProperies reads them back; KEY_LAST_PUSH_TIME is used by UpdateLastPushTime and
	 * GetLastPushTime.
	 */
	private static final String KEY_PREV_REG_TIME		= "IOTC_REG_PREVREGTIME";
	private static final String KEY_GCM_ID				= "IOTC_REG_GCMID";
	private static final String KEY_SENDER_ID			= "IOTC_REG_SENDERID";
	private static final String KEY_PACKAGE				= "IOTC_REG_PACKAGE";
	private static final String KEY_TUTK_DEV_IMEI		= "IOTC_REG_TUTKDEVIMEI";
	private static final String KEY_DEV_INFO_FILE		= "IOTC_REG_DEVINFOFILE";
	private static final String KEY_LAST_PUSH_TIME		= "PUSH_MSG_LASTPUSHTIME";

	private static final Object classLock				= IOTCPushMessageService.class;
	private static PowerManager.WakeLock wakeLock		= null;

	/**
	 * Worker thread that makes one server call, chosen by method. It reads the static fields when
	 * it runs, not when it is built, so changes made after start() can still reach the request.
	 */
	public static class ThreadTPNS extends Thread {
		/**
		 * Values for method. Any other value matches no case, so result stays empty and run only
		 * logs a failure.
		 */
		public static final int reg_RegistryGCMToken	= 0;
		public static final int reg_UnRegistryDevice	= 1;
		public static final int reg_RegistryDevice		= 2;
		public static final int reg_SyncRegistryDevice	= 3;

		private Context context 						= null;
		private int method								= 0;
		/**
		 * interval is sent as the interval query parameter of the mapping calls; uid names the
		 * device being mapped or unmapped.
		 */
		private int interval							= 0;
		private String uid								= "";

		public ThreadTPNS(Context context, String uid, int interval, int method) {
			super();
			this.context = context;
			this.method = method;
			this.interval = interval;
			this.uid = uid;
		}

		@Override
		public void run() {
			try {
				// Without a context there is no network check, and no preference or UDID access,
				// so the call ends silently.
				if ( context == null ) return;

				TelephonyManager tm = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
				String appver = DatabaseManagerV1.get_appver(context);
				String udid = getDeviceUdid();
				String osVersion = android.os.Build.VERSION.RELEASE;
				// Spaces in the model become %20 so the name fits in the query string; the other
				// values are appended as they are.
				String deviceModel = android.os.Build.MODEL.replace(" ", "%20");
				String lang = Locale.getDefault().getLanguage();
				String result = "";

				switch(method) {
					case reg_RegistryGCMToken :
						// Up to three attempts. A reply counts only if it is non-empty and
						// contains "success" or "login" in any case. For example, "Login OK" stops
						// the loop, while "error" or "" leads to another try.
						for(int i=0; i<3; i++) {
							String response = new HttpTool(context).httpGet(_ServerURL + "?cmd=reg_client&token=" + _GCMToken + "&appid=" + _PackageName + "&dev=0&udid=" + udid + "&os=android&lang=" + lang + "&osver=" + osVersion + "&appver=" + appver + "&model=" + deviceModel);
							// The registration time is stamped in seconds on every attempt, failed
							// ones included; it is reset to 0 below if all three attempts fail.
							UpdateRegTime(System.currentTimeMillis()/1000);
							if ( response.length() > 0 && (response.toLowerCase().contains("success") || response.toLowerCase().contains("login")) ) {
								Tools.Log.Print(2, "IOTCPushMessageService RegistryGCMToken : Success");
								result = response;
								break;
							}
						}
						// After three failures the token is cleared and saved. RegGCMToken,
						// UpdateDevice and RemoveDevice then return early until a new token is
						// registered.
						if ( result.length() <= 0 ) {
							UpdateRegTime(0);
							_GCMToken = "";
							saveRegistryToPrefs();
							Tools.Log.Print(2, "IOTCPushMessageService RegistryGCMToken : Fail");
						}
						break;

					case reg_UnRegistryDevice :
						for(int i=0; i<3; i++) {
							String response = new HttpTool(context).httpGet(_ServerURL + "?cmd=unreg_mapping&appid=" + _PackageName + "&uid=" + this.uid + "&udid=" + udid + "&os=android&interval=" + interval);
							// Unmapping accepts "updated" as well as "success" as a positive
							// reply.
							if (response.length()>0 && (response.toLowerCase().contains("success") || response.toLowerCase().contains("updated")) ) {
								Tools.Log.Print(2, "IOTCPushMessageService UnRegistryDevice : Success");
								result = response;
								break;
							}
						}
						break;

					case reg_RegistryDevice :
						for(int i=0; i<3; i++) {
							String response = new HttpTool(context).httpGet(_ServerURL + "?cmd=reg_mapping&appid=" + _PackageName + "&uid=" + this.uid + "&udid=" + udid + "&os=android&interval=" + interval);
							if ( response.length() > 0 && (response.toLowerCase().contains("success") || response.toLowerCase().contains("updated")) ) {
								Tools.Log.Print(2, "IOTCPushMessageService Mapping : Success");
								result = response;
								break;
							}
						}
						break;

					case reg_SyncRegistryDevice :
						// The sync call posts a JSON body instead of a query string, and its udid
						// field is filled from the thread's uid argument.
						JSONObject jobj = new JSONObject();
						jobj.put("cmd", "sync");
						jobj.put("udid", this.uid);
						jobj.put("token", _GCMToken);
						jobj.put("appid", _PackageName);
						jobj.put("os", "android");

						for(int i=0; i<3; i++) {
							String resultStr =  new HttpTool(context).httpPost(_ServerURL, new StringEntity(jobj.toString()));
							if (resultStr.length() > 0 && (resultStr.toLowerCase().contains("success") || resultStr.toLowerCase().contains("updated"))) {
								result = resultStr;
								break;
							}
						}
						break;
				}

				// result is still empty if every attempt failed or if method matched no case.
				if ( result.length() <= 0 )
					Tools.Log.Print(3, "TPNS call API FAIL : method type --> " + method);

			} catch ( Exception e ) {
				// Exceptions that escape the switch, such as those thrown while building the JSON
				// body, are logged here and end the thread.
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}

		}
	}

	/**
	 * Shared registration state, read by ThreadTPNS at run time and mirrored into preferences.
	 * _Parent must be set before the preference and UDID helpers do anything.
	 */
	public static  Context _Parent			= null;
	public static  String _PrevRegTime		= "";
	public static  String _GCMToken			= "";
	public static  String _SenderID			= "";
	public static  String _PackageName		= "";
	public static  String _UDID				= "";
	public static  String _ServiceName		= "Acme_IOTCServers";
	public static  String _DeviceInfoFileName = "";
	public static  String _LastPushTime		= "";
	/**
	 * Server endpoint, taken from the tpns.url system property when the class loads, with a
	 * built-in default.
	 */
	public static  String _ServerURL		= System.getProperty("tpns.url", "http://push.example:8888/tpns/apns.php");

	private static Class<?> activityClass;

	/**
	 * Sets the static _ServiceName, which HttpTool uses as the broadcast action, and the activity
	 * class opened from the foreground notification. Both values are static, so the last instance
	 * built decides them for all.
	 */
	public IOTCPushMessageService2(String name, Class<?> baseActivityClass) {
		try {
			_ServiceName = name;
			activityClass = baseActivityClass;

			initServiceName();
		} catch ( Exception e ) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}

	/**
	 * Both overloads have empty bodies, so passing a message or an intent here has no effect.
	 */
	public static void onCustomMessage(RemoteMessage message) {

	}
	public static void onCustomMessage(Intent intent) {
	}


	@Override
	public void onCreate() {
		try {
			super.onCreate();
			// Notification channels exist only from Android O. This one uses IMPORTANCE_NONE, and
			// the builder below refers to it by the same id.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
				String id = "AcmePushMsg";
				CharSequence name = "AcmePushMsg";
				int importance = NotificationManager.IMPORTANCE_NONE;
				NotificationChannel channel = new NotificationChannel( id, name, importance );

				NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
				notificationManager.createNotificationChannel( channel );
			}

			Intent backIntent = new Intent(this, activityClass);
			// Tapping the notification opens activityClass. FLAG_IMMUTABLE satisfies the
			// mutability flag that newer Android versions require on PendingIntents.
			PendingIntent mPendingIntent = PendingIntent.getActivity( this, 0, backIntent, PendingIntent.FLAG_IMMUTABLE );
			Notification mNotification = new NotificationCompat.Builder( this , "AcmePushMsg" )
					.setSmallIcon( android.R.drawable.stat_notify_sync )
					.setContentIntent( mPendingIntent )
					.build();
			// Keeps the service in the foreground under notification id 1.
			startForeground(1, mNotification);
			
			Tools.Log.Print(2,  "IOTCGCMService Create");
		} catch ( Exception e ) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}

	/**
	 * Returns "" when _Parent is unset, when the key is absent, or on error.
	 */
	public static String GetLastPushTime() {
		try {
			return getFromPrefs(KEY_LAST_PUSH_TIME);
		} catch ( Exception e ) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return "";
	}

	/**
	 * Always refreshes _Parent when it is given a context. It reloads every field from preferences
	 * unless token, sender, package and UDID are all already non-empty. A null context keeps the
	 * old _Parent, and if none was set every read returns "".
	 */
	public static void ReadProperies(Context context) {
		try {
			initServiceName();
			if ( context != null )
				_Parent = context;
			if ( _GCMToken.length() > 0 && _SenderID.length() > 0 && _PackageName.length() > 0 && _UDID.length() > 0 ) return;

			_PrevRegTime =	getFromPrefs(KEY_PREV_REG_TIME);
			_SenderID =		getFromPrefs(KEY_SENDER_ID);
			_GCMToken =		getFromPrefs(KEY_GCM_ID);
			_PackageName =	getFromPrefs(KEY_PACKAGE);
			_DeviceInfoFileName =	getFromPrefs(KEY_DEV_INFO_FILE);
			_UDID =			getFromPrefs(KEY_TUTK_DEV_IMEI);
			// Falls back to the device UDID when none was stored.
			if ( _UDID.length() <= 0 )
				_UDID = getDeviceUdid();

			Tools.Log.Print(2, "------------------------------------------------------------------------");
			Tools.Log.Print(2, _ServiceName + " read GCM token : " + _GCMToken);
			Tools.Log.Print(2, _ServiceName + " read Sender ID : " + _SenderID);
			Tools.Log.Print(2, _ServiceName + " read Package : " + _PackageName);
			Tools.Log.Print(0, _ServiceName + " read UDID token : " + _UDID);
			Tools.Log.Print(0, _ServiceName + " read DeviceInfoFileName : " + _DeviceInfoFileName);

		} catch ( Exception e ) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}

	}

	/**
	 * Does nothing unless both the token and the UDID are non-empty. The request runs on its own
	 * thread, so this returns before the server answers.
	 */
	public static void RegGCMToken() {
		try {
			if ( _GCMToken.length() <= 0 || _UDID.length() <= 0 ) return;

			ThreadTPNS thTPNS = new ThreadTPNS(_Parent, "", 0, ThreadTPNS.reg_RegistryGCMToken);
			thTPNS.start();

		} catch ( Exception e ) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}

	}

	/**
	 * Overwrites every registration field, always recomputes the UDID, saves the fields and starts
	 * token registration. true means the request was started, not that the server accepted it.
	 */
	public static boolean RegistryGCM(Context context, String senderID, String gcmToken, String package_, String deviceInfoFileName) {
		try {
			initServiceName();

			if ( _ServiceName.length() > 0 ) {
				_Parent = context;
				_SenderID = senderID;
				_GCMToken = gcmToken;
				_PackageName = package_;
				_DeviceInfoFileName = deviceInfoFileName;
				_UDID = getDeviceUdid();

				saveRegistryToPrefs();
				RegGCMToken();

				Tools.Log.Print(2, _ServiceName + " get new GCM token : " + gcmToken);
				return true;
			}

		} catch ( Exception e ) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}

		return false;
	}

	/**
	 * Unlike RegistryGCM, this keeps an existing UDID, clears the device info file name, and also
	 * maps UUID with timeout as the interval. The two threads run independently, so their requests
	 * may reach the server in either order.
	 */
	public static boolean RegistryGCMByUUID(Context context, String senderID, String gcmToken, String package_, String UUID, int timeout) {
		try {
			initServiceName();

			if ( _ServiceName.length() > 0 ) {
				_Parent = context;
				_SenderID = senderID;
				_GCMToken = gcmToken;
				_PackageName = package_;
				_DeviceInfoFileName = "";
				if ( _UDID.length() <= 0 )
					_UDID = getDeviceUdid();

				saveRegistryToPrefs();
				RegGCMToken();
				UpdateDevice(UUID, timeout);

				Tools.Log.Print(2, _ServiceName + " registry GCM token : " + gcmToken);
				return true;
			}

		} catch ( Exception e ) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}

		return false;
	}

	/**
	 * Sends UUID as uid with interval 0, under the same token and UDID guard as RegGCMToken.
	 */
	public static void RemoveDevice(String UUID) {
		try {
			if ( _GCMToken.length() <= 0 || _UDID.length() <= 0 ) return;

			ThreadTPNS thTPNS = new ThreadTPNS(_Parent, UUID, 0, ThreadTPNS.reg_UnRegistryDevice);
			thTPNS.start();

		} catch ( Exception e ) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}

	}

	public static void UpdateDevice(String UUID, int timeout) {
		try {
			if ( _GCMToken.length() <= 0 || _UDID.length() <= 0 ) return;

			ThreadTPNS thTPNS = new ThreadTPNS(_Parent, UUID, timeout, ThreadTPNS.reg_RegistryDevice);
			thTPNS.start();

		} catch ( Exception e ) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}

	}

	/**
	 * Stored as a decimal string; for example, 42 becomes "42" both in memory and in preferences.
	 */
	public static void UpdateLastPushTime(long pushTime) {
		try {
			_LastPushTime = String.valueOf(pushTime);

			saveToPrefs(KEY_LAST_PUSH_TIME, _LastPushTime);
		} catch ( Exception e ) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}

	}

	/**
	 * ts is in seconds when it comes from ThreadTPNS; 0 marks a failed token registration.
	 */
	public static void UpdateRegTime(long ts) {
		try {

			_PrevRegTime = ts + "";
			saveToPrefs(KEY_PREV_REG_TIME, _PrevRegTime);

		} catch ( Exception e ) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}

	}


	private static void setServerUrl(String url) {
		try {
			_ServerURL = url;
		
		} catch ( Exception e ) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}

	}


	/**
	 * One-shot HTTP helper bound to the context it uses for the network check and for broadcasting
	 * results.
	 */
	private static class HttpTool {
		private Context context = null;
		public HttpTool (Context context) {
			this.context = context;
		}   
		@SuppressWarnings("deprecation")
		private String httpGet(String url) {
			String result = "";

            if (url != null) {
            	try {
            		// With no connected network it returns "" without sending anything, which the
            		// caller counts as one of its three attempts.
            		if ( !isNetworkAvailable() ) return result;

		            DefaultHttpClient client = new DefaultHttpClient();
		            HttpGet getRequest = new HttpGet(url);
		            getRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
		            String response;
		            try {
		            	// BasicResponseHandler throws for status codes of 300 and above, so those
		            	// replies land in the catch and "" is returned.
		            	response = client.execute(getRequest, new BasicResponseHandler());
		            } finally {
		            	// The connection manager is shut down whether or not execute throws; each
		            	// call builds a fresh client.
		            	client.getConnectionManager().shutdown();
		            }
		            
					if (response != null) {
						result = response;
			            // Each reply is broadcast with action _ServiceName and a "result" extra,
			            // and setPackage limits delivery to this app.
			            Intent intent = new Intent(_ServiceName);
			            intent.setPackage(context.getPackageName());
			            intent.putExtra("result", response);
			            context.sendBroadcast(intent);
					}

		            Tools.Log.Print(2, "Http Get : " + ((response != null) ? "SUCCESS" : "FAIL") + " --> " + url);
		            Tools.Log.Print(0, "Http Get result : " + result.trim());
		            
            	} catch (Exception e) {
            		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}
			}

			return result;
		}

		@SuppressWarnings("deprecation")
		private String httpPost(String url, StringEntity entity) {
			String result = "";

            if (url != null) {
            	try {
            		if ( !isNetworkAvailable() ) return result;

		            DefaultHttpClient client = new DefaultHttpClient();
		            HttpPost postRequest = new HttpPost(url);
		            postRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
		            // The sync call passes an entity that carries the JSON text of its request.
		            postRequest.setEntity(entity);
		            String response;
		            try {
		            	response = client.execute(postRequest, new BasicResponseHandler());
		            } finally {
		            	client.getConnectionManager().shutdown();
		            }
		            
					if (response != null) {
						result = response;
			            Intent intent = new Intent(_ServiceName);
			            intent.setPackage(context.getPackageName());
			            intent.putExtra("result", response);
			            context.sendBroadcast(intent);
					}

			        Tools.Log.Print(2, "Http Post : " + ((response != null) ? "SUCCESS" : "FAIL") + " --> " + url);
		            Tools.Log.Print(0, "Http Post result : " + result.trim());
		            

            	} catch (Exception e) {
            		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}
			}

			return result;
		}


		/**
		 * Returns true only when an active network reports itself connected. A null context, no
		 * active network, or an exception all count as unavailable.
		 */
		private boolean isNetworkAvailable() {
			try {
		        if ( context == null ) return false;

	        	ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	            NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
	            if (activeNetwork != null && activeNetwork.isConnected()) {
	                return true;
	            }
		        
			} catch ( Exception e ) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}

			return false;
		}			
	}

	private static void initServiceName() {
		try {
			// When no name is set, it falls back to the enclosing class's fully qualified name,
			// taken through an anonymous class.
			if ( _ServiceName == null || _ServiceName.length() <= 0  )
				_ServiceName = new Object(){}.getClass().getEnclosingClass().getName();
			
		} catch ( Exception e ) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		
	}
	
	/**
	 * Writes all six registration fields; each one is committed separately through saveToPrefs.
	 */
	private static void saveRegistryToPrefs() {
		try {
			saveToPrefs(KEY_PREV_REG_TIME, _PrevRegTime );
			saveToPrefs(KEY_SENDER_ID, _SenderID );
			saveToPrefs(KEY_GCM_ID, _GCMToken );
			saveToPrefs(KEY_PACKAGE, _PackageName );
			saveToPrefs(KEY_DEV_INFO_FILE, _DeviceInfoFileName );
			saveToPrefs(KEY_TUTK_DEV_IMEI, _UDID );

		} catch ( Exception e ) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}

	}

	private static void saveToPrefs(String key, String value) {
		try {
			if ( _Parent == null ) return;
			if ( key.length() <= 0 ) return;
				
	        // Reads and writes both use a private preferences file named after the app package.
	        SharedPreferences sharedPref = _Parent.getSharedPreferences(_Parent.getPackageName(), Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = sharedPref.edit();
	        editor.putString(key, value);
	        // commit writes synchronously, blocking the calling thread until the value is stored.
	        editor.commit();

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	
    /**
     * Returns "" when _Parent is unset or the key is absent, and null for an empty key.
     */
    private static String getFromPrefs(String key) {
    	try {
	        if ( _Parent == null ) return "";
	        
	        if ( key.length() <= 0 ) return null; 
	        
	        SharedPreferences sharedPref = _Parent.getSharedPreferences(_Parent.getPackageName(), Context.MODE_PRIVATE);
	        String value = sharedPref.getString(key, "");
	        if ( value.length() >= 0 )
	        	return value;
	        
    	} catch ( Exception e) {
    		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    	}

    	return "";
    }
	
	/**
	 * Returns "" until _Parent is set; otherwise the UDID comes from Tools.GetDeviceUDID.
	 */
	private static String getDeviceUdid() {
		try {
			if ( _Parent == null ) return "";
			
			return Tools.GetDeviceUDID(_Parent);
			
		} catch ( Exception e ) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}

		return "";
	}

}
