/*
 * Every enabled provider except the passive one is registered in onCreate and removed in
 * onDestroy. Fixes are only logged here. They matter because LocationManager keeps them as last
 * known locations, which the passive provider then hands on. Nothing is read or kept in this
 * class, so readers go through LocationManager.
 */
package com.bramevel.kouponsdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Started by Koupon's constructor. While it runs it asks the LocationManager for fixes, so that
 * the passive provider that Koupon's signed requests read has a last known location.
 */
public class KMLocationService extends Service implements LocationListener {
	private static final String TAG = "KMLocationService";
	/**
	 * LocationManager takes these as its minTime and minDistance hints: an update at most about
	 * once a minute, and only after a 50 metre move.
	 */
	private static final long MIN_TIME_MS = 60000;
	private static final float MIN_DISTANCE_M = 50;

	private LocationManager locationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// getProviders(true) lists only the providers enabled right now, and onProviderEnabled
		// does nothing, so a provider switched on later gets no request until the service is
		// created again.
		for (String provider : locationManager.getProviders(true)) {
			// The passive provider only relays fixes that other requests produce, so asking it
			// would add no fixes of its own.
			if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
			// A missing permission is caught per provider, so one refused provider is logged and
			// the rest still get registered.
			try {
				locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
			} catch (SecurityException e) {
				Log.e(TAG, "No permission for " + provider + ": " + e.getMessage());
			}
		}
	}

	@Override
	public void onDestroy() {
		// Removes this listener from every provider it was registered with in onCreate.
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is started and never bound, and returning null refuses any binding.
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.i(TAG, "Location: " + location.getLatitude() + "," + location.getLongitude());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
