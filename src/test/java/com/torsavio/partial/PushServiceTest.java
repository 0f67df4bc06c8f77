/*
 * Drives IOTCPushMessageService2's static registration calls against a local push server under
 * Robolectric. It checks three things: the requests the server records, the result broadcasts the
 * service sends, and the properties a later start reads back. Each test begins with cleared static
 * fields (newStart) and a fresh server whose URL is given to the service before any call. The
 * calls run on ThreadTPNS threads, so every step joins those threads and then idles the main
 * looper, because the broadcasts reach the receiver only when the looper runs.
 */
package com.torsavio.partial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.melvinex.wvos2tx.MainActivity;
import com.torsavio.cloud.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	private static final String PKG = "com.melvinex.wvos2tx";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver registered in setUp, one entry per result broadcast, in delivery
	 * order.
	 */
	private final List<String> results = new ArrayList<>();
	private PushServer server;

	@Before
	public void setUp() throws Exception {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e9f0c3b7d2e64");	// as on a phone
		// Port 0 lets the system choose a free port; url() reports it. _ServerURL is not among the
		// fields newStart clears, so it keeps pointing at this test's server.
		server = new PushServer(0);
		IOTCPushMessageService2._ServerURL = server.url();
		newStart();
		// Registered after newStart, so only broadcasts caused by the test's own calls land in
		// results. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getStringExtra("result"));
			}
		}, new IntentFilter(IOTCPushMessageService2._ServiceName), Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** the static state of a fresh process */
	private static void newStart() {
		// Emptying these fields means that, in the later checks, any value found must have come
		// from ReadProperies and not from an earlier call in the same test.
		IOTCPushMessageService2._Parent = null;
		IOTCPushMessageService2._PrevRegTime = "";
		IOTCPushMessageService2._GCMToken = "";
		IOTCPushMessageService2._SenderID = "";
		IOTCPushMessageService2._PackageName = "";
		IOTCPushMessageService2._UDID = "";
		IOTCPushMessageService2._DeviceInfoFileName = "";
	}

	/** waits for the service's TPNS threads, then delivers their broadcasts */
	private void awaitTPNS() throws InterruptedException {
		// getAllStackTraces lists only live threads, so a thread that has already ended is
		// skipped. Each join is capped at 20 s, so a send that hangs shows up as failed assertions
		// rather than a stuck test.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof IOTCPushMessageService2.ThreadTPNS) t.join(20000);
		// Broadcasts sent from those threads wait in the main looper's queue; idling it runs the
		// receiver and fills results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registryGCMRegistersTokenAndALaterStartReadsItBack() throws Exception {
		// RegistryGCM returns at once; the registration itself runs on a TPNS thread, which
		// awaitTPNS waits for.
		assertTrue(IOTCPushMessageService2.RegistryGCM(app, "sender1", "tok1", PKG, "DevInfo.dat"));
		awaitTPNS();
		// Read after the call, so it must equal the UDID the service sent, which derives from the
		// ANDROID_ID set in setUp.
		String udid = Tools.GetDeviceUDID(app);
		assertEquals(Arrays.asList("success"), results);
		assertEquals(PKG, server.clients.get("tok1").get("appid"));
		assertEquals(udid, server.clients.get("tok1").get("udid"));
		assertEquals("1.0", server.clients.get("tok1").get("appver"));

		// Clearing the fields and calling ReadProperies simulates a new process, so every value
		// checked here, the registration time included, must come from what the first start saved.
		newStart();
		IOTCPushMessageService2.ReadProperies(app);
		assertEquals("tok1", IOTCPushMessageService2._GCMToken);
		assertEquals("sender1", IOTCPushMessageService2._SenderID);
		assertEquals(PKG, IOTCPushMessageService2._PackageName);
		assertEquals("DevInfo.dat", IOTCPushMessageService2._DeviceInfoFileName);
		assertEquals(udid, IOTCPushMessageService2._UDID);
		assertTrue(Long.parseLong(IOTCPushMessageService2._PrevRegTime) > 0);
	}

	@Test
	public void deviceMappingIsRegisteredUpdatedAndRemovedWithEachResultBroadcast() throws Exception {
		// The server keys a mapping as package/UDID/camera UID and keeps the interval as its
		// value.
		String key = PKG + "/" + Tools.GetDeviceUDID(app) + "/CAM-UID-1";
		assertTrue(IOTCPushMessageService2.RegistryGCMByUUID(app, "sender1", "tok1", PKG, "CAM-UID-1", 30));
		awaitTPNS();
		assertEquals("30", server.mappings.get(key));
		// RegistryGCMByUUID yields two result broadcasts. Together with the three later calls, the
		// server counts four requests in all.
		assertEquals(Arrays.asList("success", "success"), results);

		IOTCPushMessageService2.UpdateDevice("CAM-UID-1", 60);
		awaitTPNS();
		assertEquals("60", server.mappings.get(key));
		assertEquals("updated", results.get(2));	// "updated" counts as done: asked once

		IOTCPushMessageService2.RemoveDevice("CAM-UID-1");
		awaitTPNS();
		assertFalse(server.mappings.containsKey(key));
		assertEquals(Arrays.asList("success", "success", "updated", "success"), results);
		assertEquals(4, server.requests.size());
	}

	@Test
	public void lastPushTimeIsKeptAcrossStarts() {
		IOTCPushMessageService2.ReadProperies(app);
		// The time comes back as its decimal string after the restart, so it must be written to
		// the saved properties, not only kept in memory.
		IOTCPushMessageService2.UpdateLastPushTime(1700000000L);
		newStart();
		IOTCPushMessageService2.ReadProperies(app);
		assertEquals("1700000000", IOTCPushMessageService2.GetLastPushTime());
	}

	@Test
	public void serviceCreatesItsChannelAndRunsInTheForeground() {
		// the manifest declares it where the messaging events go
		Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(PKG);
		// resolveService reads the manifest as Robolectric merged it. Without the declaration, the
		// null result would fail with a NullPointerException rather than this assertion.
		assertEquals(IOTCPushMessageService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);
		// create() alone must make the notification channel and enter the foreground with id 1,
		// using a notification whose tap opens MainActivity.
		IOTCPushMessageService service = Robolectric.buildService(IOTCPushMessageService.class).create().get();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(nm.getNotificationChannel("AcmePushMsg"));
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
		assertEquals("AcmePushMsg", n.getChannelId());
		assertNotNull(n.getSmallIcon());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void withoutNetworkNothingIsSentAndTheRegistrationIsMarkedFailed() throws Exception {
		// A null active network makes the service see the phone as offline before any request is
		// made.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		IOTCPushMessageService2.RegistryGCM(app, "sender1", "tok1", PKG, "DevInfo.dat");
		awaitTPNS();
		assertTrue(server.requests.isEmpty());
		assertTrue(results.isEmpty());
		assertEquals("", IOTCPushMessageService2._GCMToken);
		// A failed registration leaves the token empty and the registration time "0". The reload
		// shows that "0" is also what gets saved.
		assertEquals("0", IOTCPushMessageService2._PrevRegTime);
		newStart();
		IOTCPushMessageService2.ReadProperies(app);
		assertEquals("0", IOTCPushMessageService2._PrevRegTime);
	}

	@Test
	public void rejectedCallsAreTriedThreeTimes() throws Exception {
		// no package: the server refuses the client, three times, and the registration is marked failed
		IOTCPushMessageService2.RegistryGCM(app, "sender1", "tok1", "", "DevInfo.dat");
		awaitTPNS();
		assertEquals(Arrays.asList("reg_client", "reg_client", "reg_client"), server.requests);
		assertEquals(3, results.size());
		assertEquals("", IOTCPushMessageService2._GCMToken);
		assertEquals("0", IOTCPushMessageService2._PrevRegTime);

		// a mapping the server does not hold
		IOTCPushMessageService2._GCMToken = "tok1";
		// The token is set by hand because the failed registration left it empty, and with an
		// empty token nothing is sent (see emptyTokenSendsNothing).
		IOTCPushMessageService2.RemoveDevice("CAM-UID-9");
		awaitTPNS();
		// requests keeps every request in order, so the three unmapping tries sit after the three
		// registration tries.
		assertEquals(Arrays.asList("unreg_mapping", "unreg_mapping", "unreg_mapping"), server.requests.subList(3, 6));
	}

	@Test
	public void loginAnswerCountsAsRegistered() throws Exception {
		IOTCPushMessageService2.RegistryGCM(app, "sender1", "tok1", PKG, "DevInfo.dat");
		awaitTPNS();
		// RegGCMToken registers the kept token again. The server answers "login" for a client it
		// already holds, and the token and registration time must stay as after a success.
		IOTCPushMessageService2.RegGCMToken();
		awaitTPNS();
		assertEquals(Arrays.asList("success", "login"), results);
		assertEquals(Arrays.asList("reg_client", "reg_client"), server.requests);
		assertEquals("tok1", IOTCPushMessageService2._GCMToken);
		assertNotEquals("0", IOTCPushMessageService2._PrevRegTime);
	}

	@Test
	public void emptyTokenSendsNothing() throws Exception {
		// With an empty token RegistryGCMByUUID still returns true, yet neither it nor
		// RemoveDevice may send a request or broadcast a result.
		assertTrue(IOTCPushMessageService2.RegistryGCMByUUID(app, "sender1", "", PKG, "CAM-UID-1", 30));
		IOTCPushMessageService2.RemoveDevice("CAM-UID-1");
		awaitTPNS();
		assertTrue(server.requests.isEmpty());
		assertTrue(results.isEmpty());
	}
}
