/*
 * Receives GCM broadcasts and forwards each one to KMPushIntentService through
 * startWakefulService. The wake lock it takes is held until the service calls
 * completeWakefulIntent.
 */
package com.bramevel.kouponsdk.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * This {@code WakefulBroadcastReceiver} takes care of creating and managing a 
 * partial wake lock for your app. It passes off the work of processing the GCM 
 * message to an {@code IntentService}, while ensuring that the device
 * does not go back to sleep in the transition. The {@code IntentService} calls
 * {@code KMPushBroadcastReceiver.completeWakefulIntent()} when it is ready to release the wake lock. 
 */
public class KMPushBroadcastReceiver extends WakefulBroadcastReceiver {
	
	/**
	 * onReceive
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// Explicitly specify that KMPushIntentService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(), KMPushIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		// setComponent above rewrote this same intent to target the service in this package;
		// RESULT_OK then marks the broadcast as handled.
		setResultCode(Activity.RESULT_OK);
	}
}
