/*
 * Registers the device for GCM push and reports the registration to the Koupon backend as a
 * "pushreg" app event. setupAdvancedPush checks Play Services, reads a cached registration id from
 * shared preferences and, when none is usable, registers on a background thread. The id is cached
 * together with the app version code, so an app update forces a fresh registration. The singleton
 * also holds the activity class that ordinary push notifications open, which KMPushIntentService
 * reads. Koupon.context must be set before the first getInstance and before setupAdvancedPush,
 * since every step reads it.
 */
package com.bramevel.kouponsdk.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bramevel.kouponsdk.KMRequest;
import com.bramevel.kouponsdk.Koupon;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class KMAdvancedPush {
    
	/**
	 * Constants and private constructor and variables section
	 */
	private static final String TAG = "KMAdvancedPush";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Stays null until setupAdvancedPush runs; in that case KMPushIntentService falls back to the
	 * package's launch intent.
	 */
	private Class mLaunchActivityClass;


	/**
	 * Singleton instance.
	 */
	public static KMAdvancedPush instance = null;

	/* creates the Koupon SDK instance if a context is available */
	protected KMAdvancedPush() {
		// Checked only once: if Koupon.context is null at the first getInstance, kouponSDK stays
		// null for the life of this instance, because nothing else here assigns it.
		if(Koupon.context != null){
			kouponSDK = new Koupon(Koupon.context);
		}
	}

	/**
	 * Returns the one and only instance of the Koupon Advanced Push object.  If the instance
	 * does not exist, it is allocated.
	 * 
	 * @return reference to the Koupon Advanced Push object
	 */
	public static KMAdvancedPush getInstance() {

		if (instance == null) {
			instance = new KMAdvancedPush();
		}

		return instance;
	}


	/**
	 * Variables for GCM
	 */
	GoogleCloudMessaging gcm;
	AtomicInteger msgId = new AtomicInteger();
	SharedPreferences prefs;
	/**
	 * Last known registration id. It is empty when nothing is cached or when the cached id belongs
	 * to another app version.
	 */
	String regid;
	Koupon kouponSDK;

	/*
	 * Entry method from Koupon main SDK.  Sets up advanced push
	 * @param launchableClass the activity class launched when a regular push notification is opened.
	 */
	public void setupAdvancedPush(Class launchableClass){
		mLaunchActivityClass = launchableClass;
		
		// Check device for Play Services APK. If check succeeds, proceed with
		//  GCM registration.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(Koupon.context);
			regid = getRegistrationId(Koupon.context);

			// A usable cached id skips registration entirely; an empty one means either no cache
			// or a version mismatch.
			if (regid.isEmpty()) {
				registerInBackground();
			}
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		Log.i(TAG, "Found Registration.");
		// The MIN_VALUE default makes a missing stored version differ from the real version code,
		// so an id without a version counts as absent. E.g. stored 3 and current 4 return empty
		// and force registration.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(Koupon.context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		// GCM registration blocks on the network, so it runs in an AsyncTask; the returned status
		// message is only logged in onPostExecute.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(Koupon.context);
					}
					// Assigns the shared regid field, which the success callback below later
					// stores.
					regid = gcm.register(new String[]{Koupon.GCM_SENDER_ID});
					msg = "Device registered.";
					JSONObject consumerData = new JSONObject();
					try {
						consumerData.put("device_id", regid);	
						consumerData.put("platform", "and");
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
					// The id is cached only after the backend accepts the pushreg event, so if
					// reporting fails the next setup finds no cached id and registers again.
					KMRequest km = kouponSDK.reportAppEvent("pushreg", consumerData);
					km.sendRequestAsync(new KMRequest.AsyncTaskListener() {
						@Override
						public void onSuccess(JSONObject response) {	
							Log.i(TAG, response.toString() );
							storeRegistrationId(Koupon.context, regid);
						}					
						@Override
						public void onFailure(JSONObject response) {
							Log.i(TAG, response.toString() );
						}
					});
				} catch (IOException ex) {
					// Only IOException from registration is caught, and its message just goes to
					// the log.
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.i(TAG, msg);
			}
		}.execute(null, null, null);
	}

	/**
	 * Returns the shared preferences used to store the GCM registration.
	 * @param context the current context
	 * @return the shared preferences
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		// Preferences are always read from Koupon.context under its own package name, whatever
		// context is passed in.
		return Koupon.context.getSharedPreferences(Koupon.context.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. 
	 * If it doesn't, show a toast for recoverable errors or log that the device
	 * is not supported.
	 */
	private boolean checkPlayServices() {
		// Any result other than SUCCESS stops push setup. Recoverable cases show a toast, and all
		// other cases only write a log line.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Koupon.context);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Toast.makeText(Koupon.context,"Google Play Services is not installed.  Some functionality may not work correctly.", Toast.LENGTH_LONG).show();
			} else {
				Log.i(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// This version code is the value stored beside the id and compared in
			// getRegistrationId.
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The checked exception is rethrown unchecked, so callers need no handling of their
			// own.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// Both values are written in one commit, so the id and its version code stay paired.
		editor.commit();
	}

	/**
	 * 
	 * @return the Class
	 */
	public Class getLaunchActivityClass() {
		return mLaunchActivityClass;
	}
}
