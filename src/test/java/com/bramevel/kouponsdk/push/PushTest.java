/*
 * Checks KMAdvancedPush and its receiver, service and overlay against the GCM stub and the offers
 * server. Registration happens once for each app version, is stored in the app's preferences and
 * is reported as a pushreg event. A received message is broadcast inside the app and shown as a
 * notification. That notification opens either the launch activity or, when an sl URL is present,
 * the overlay activity, whose dialog finishes it on dismissal.
 */
package com.bramevel.kouponsdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bramevel.kouponsdk.Koupon;
import com.bramevel.kouponsdk.SdkTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends SdkTest {

	/** The launch class an app hands to setupAdvancedPush. */
	public static class LaunchActivity extends Activity {
	}

	private SharedPreferences prefs() {
		// The registration id and the app version are kept in the preferences named after the
		// package, so the tests poll them there.
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * Counts only this consumer's pushreg events, because the server's event list is shared by all
	 * tests in the process.
	 */
	private int registrations() throws Exception {
		int count = 0;
		for (JSONObject event : server.events()) {
			if (event.getString("type").equals("pushreg") && event.getString("consumerId").equals(Koupon.consumerId)) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void registersOnceAVersionAndSendsTheIdToTheServer() throws Exception {
		createConsumer();
		// Registration runs in the background, so the test waits until the id has been stored.
		KMAdvancedPush.getInstance().setupAdvancedPush(LaunchActivity.class);
		idleUntil(() -> prefs().contains(KMAdvancedPush.PROPERTY_REG_ID));
		String regId = prefs().getString(KMAdvancedPush.PROPERTY_REG_ID, null);
		// The GCM stub puts the sender ids first in the id it makes, so this shows the configured
		// sender was used.
		assertTrue(regId.startsWith(settings.getProperty("gcmSenderId")));
		assertEquals(regId, lastEvent().getString("device_id"));
		assertEquals("and", lastEvent().getString("platform"));

		// The same version keeps the stored id; after a fixed wait there is still only one
		// registration.
		KMAdvancedPush.getInstance().setupAdvancedPush(LaunchActivity.class);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, registrations());

		// Raising versionCode makes the stored id stale, so the next setup registers again and
		// stores version 2.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		KMAdvancedPush.getInstance().setupAdvancedPush(LaunchActivity.class);
		idleUntil(() -> prefs().getInt("appVersion", 0) == 2);
		assertEquals(2, registrations());
	}

	/** Sends a GCM message as the device does, then runs the service that the receiver started. */
	private void receive(Intent message) {
		// The GCM receive action is what routes this broadcast to the SDK's receiver.
		app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Skips services started earlier, such as KMLocationService, until the push service turns
		// up; if none does, getNextStartedService gives null and the loop throws.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(KMPushIntentService.class.getName()));
		// Robolectric does not run started services, so the intent is handled here by hand.
		Robolectric.buildIntentService(KMPushIntentService.class, started).create().handleIntent();
	}

	private Intent notificationTarget(Notification notification) {
		// The last saved intent of the pending intent is the one the notification opens.
		Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
		return intents[intents.length - 1];
	}

	@Test
	public void messageIsBroadcastAndNotified() throws Exception {
		createConsumer();
		KMAdvancedPush.getInstance().setupAdvancedPush(LaunchActivity.class);
		idleUntil(() -> prefs().contains(KMAdvancedPush.PROPERTY_REG_ID));
		// Registers the launch activity with the package manager so that an intent naming it
		// resolves.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, LaunchActivity.class));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		receive(new Intent().putExtra("text", "Half price today"));
		Intent broadcast = null;
		// Keeps the last broadcast with the push action, so other broadcasts sent earlier do not
		// matter.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			broadcast = KMPushIntentService.ACTION_PUSH_RECEIVED.equals(sent.getAction()) ? sent : broadcast;
		}
		assertEquals("Half price today", broadcast.getStringExtra("text"));
		// The package is set, which confines the broadcast to this app.
		assertEquals(app.getPackageName(), broadcast.getPackage());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Koupon SDK", shadowOf(notification).getContentTitle());
		assertEquals("Half price today", shadowOf(notification).getContentText());
		assertEquals(LaunchActivity.class.getName(), notificationTarget(notification).getComponent().getClassName());

		// An sl extra switches the target from the launch activity to the overlay, which gets the
		// URL as the same extra.
		receive(new Intent().putExtra("text", "See the offer").putExtra("sl", "http://127.0.0.1/offer"));
		Intent advanced = notificationTarget(shadowOf(notifications).getAllNotifications().get(0));
		assertEquals(KMAdvancedPushActivity.class.getName(), advanced.getComponent().getClassName());
		assertEquals("http://127.0.0.1/offer", advanced.getStringExtra("sl"));
	}

	@Test
	public void overlayShowsTheUrlAndClosesWithTheDialog() {
		Intent intent = new Intent(app, KMAdvancedPushActivity.class).putExtra("sl", "http://127.0.0.1/offer");
		ActivityController<KMAdvancedPushActivity> controller = Robolectric.buildActivity(KMAdvancedPushActivity.class, intent).setup();
		// The activity shows the dialog under the tag pushDialog, and the dialog's first child is
		// the WebView that loads the URL.
		KMAdvancedPushDialog dialog = (KMAdvancedPushDialog) controller.get().getFragmentManager().findFragmentByTag("pushDialog");
		WebView webView = (WebView) ((ViewGroup) dialog.getView()).getChildAt(0);
		assertEquals("http://127.0.0.1/offer", shadowOf(webView).getLastLoadedUrl());
		// Dismissing the dialog finishes the activity once the main looper has run.
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
	}
}
