/*
 * Each call gets a KMGeofenceEvent holding the place event, the request that reports it and the
 * dwell time.
 */
package com.bramevel.kouponsdk.Geofence;

/**
 * Told by GimbalManager of each geofence the device enters or leaves.
 */
public interface GimbalManagerListener {

	public void onGeofenceEnter(KMGeofenceEvent event);

	public void onGeofenceExit(KMGeofenceEvent event);
}
