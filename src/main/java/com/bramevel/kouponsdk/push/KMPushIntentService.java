/*
 * Handles each GCM intent on the IntentService worker thread. It rebroadcasts the extras inside
 * the app as ACTION_PUSH_RECEIVED and, for data messages with a "text" extra, also posts a
 * notification. The notification opens KMAdvancedPushActivity when the message has an "sl" extra;
 * otherwise it opens the class given to KMAdvancedPush.setupAdvancedPush or, failing that, the
 * app's launch intent. Every path ends by releasing the wake lock taken in
 * KMPushBroadcastReceiver.
 */
package com.bramevel.kouponsdk.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bramevel.kouponsdk.Koupon;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code KMPushBroadcastReceiver} holds a partial wake lock for this service
 * while the service does its work.
 * When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class KMPushIntentService extends IntentService {

	public static final int NOTIFICATION_ID = 1;
	
	public static final String ACTION_PUSH_RECEIVED = "com.bramevel.kouponsdk.intent.action.PUSH_RECEIVED";
	public static final String ACTION_PUSH_REGISTERED = "com.bramevel.kouponsdk.intent.action.PUSH_REGISTERED";
	public static final String ACTION_ADVANCED_PUSH_OPENED = "com.bramevel.kouponsdk.intent.action.ADVANCED_PUSH_OPENED";
	private static final String TAG = "KMPushIntentService";

	/**
	 * Constructor
	 */
	public KMPushIntentService() {
		super("KMPushIntentService");
	}

	/**
	 * onHandleIntent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// An empty bundle skips all handling but still falls through to release the wake lock.
		if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; other message types
			 * are ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				// Send errors and deleted-message notices go out with the same action as real
				// messages, so receivers can tell them apart only by the extras.
				sendBroadcast(ACTION_PUSH_RECEIVED,extras);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendBroadcast(ACTION_PUSH_RECEIVED,extras);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// Messages without "text" post no notification but are still broadcast below.
				if(extras.getString("text") != null){
					// Post notification of received message.
					generateNotification(Koupon.context, extras);
				}
				
				sendBroadcast(ACTION_PUSH_RECEIVED,extras);

				Log.i(TAG, "Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		KMPushBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Sends a broadcast with the given action and extras to this app's own package only.
	 */
	private void sendBroadcast(String action, Bundle extras) {
		Intent intent = new Intent();
		intent.setAction(action);
		// setPackage limits delivery to receivers in this app's package.
		intent.setPackage(getPackageName());
		intent.putExtras(extras);
		sendBroadcast(intent);
	}

	/**
	 * Posts a notification in the notification bar for a received push message.
	 * If the user clicks the notification, control goes to the advanced push activity
	 * when the message has an "sl" extra, otherwise to the launcher class.
	 */
	private void generateNotification(Context context, Bundle extras) {

		Log.i(TAG,"context: "+context);
		if(context == null){
			context = getApplicationContext();
		}
		// Get the icon from an app resource
		@SuppressWarnings("deprecation")
		int icon = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
		// Get the notification time and the title from the app resource
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Icon and title are both looked up by resource name in the host app. A missing
		// "ic_launcher" gives id 0, and the title needs an "app_name" string resource.
		String title = context.getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));

		Class launcherClass = null;
		// If it's an advanced push then send it back with the advanced push class
		if(extras.getString("sl") != null){
			// Any non-null "sl" value, even an empty one, selects the overlay activity.
			launcherClass = KMAdvancedPushActivity.class;
		}
		else{
			// Otherwise, use the regular launcher class
			launcherClass = KMAdvancedPush.getInstance().getLaunchActivityClass();
			// A null class is only logged here; the launch-intent fallback below covers it.
			if(launcherClass == null){
				Log.e(TAG, "Launcher class is null!!");
			}
		}
		
		// Create an explicit content Intent that starts the main Activity.
		Intent notificationIntent;
		
		if(launcherClass != null){
			notificationIntent = new Intent(
	        		getApplicationContext(), 
	        		launcherClass);
		}
		else{
			PackageManager packageManager = getPackageManager();
			// Used only when no launcher class is known.
			notificationIntent = packageManager.getLaunchIntentForPackage(getApplicationContext().getPackageName());
		}
		notificationIntent.putExtras(extras);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		// These flags bring an existing instance of the target activity forward where possible
		// instead of stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Construct a task stack.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
		// Adds the parent activities declared for the target, so back navigation leads into the
		// app.
		stackBuilder.addNextIntentWithParentStack(notificationIntent);
		// Get a PendingIntent containing the entire back stack.
		PendingIntent notificationPendingIntent =
				stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each push replaces
		// the extras of the previous one.
		Notification notification;
		
		// Builder.setExtras needs API 20 (KITKAT_WATCH), so older devices use the deprecated
		// constructor instead.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
			Notification.Builder nBuilder =  new Notification.Builder(getApplicationContext())
		    .setContentTitle(title)
		    .setContentText(extras.getString("text"))
		    .setSmallIcon(icon)
		    .setWhen(when)
		    .setContentIntent(notificationPendingIntent)
		    .setExtras(extras);
			
			notification = nBuilder.build();
		}
		else{
			notification = new Notification(icon, extras.getString("text"), when);
			notification.setLatestEventInfo(getApplicationContext(), title, extras.getString("text"), notificationPendingIntent);
			// The extras field exists only from API 19, which is why the legacy branch checks the
			// version again.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				notification.extras = extras;
			}
		}
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		// Id 0 is reused for every push, so a new notification replaces the one already shown.
		notificationManager.notify(0, notification);
	}
}
