/*
 * The constructor sets the three parts once, and the getters only read them back, so an event
 * cannot change after it reaches the listeners.
 */
package com.bramevel.kouponsdk.Geofence;

import com.bramevel.kouponsdk.KMRequest;
import com.qualcommlabs.usercontext.protocol.PlaceEvent;

/**
 * One geofence enter or exit: Gimbal's place event, the app-event request that reports it (null
 * while Koupon.consumerId is unset; the listener sends it) and the dwell time, 0 on entering.
 */
public class KMGeofenceEvent {
	private PlaceEvent mPlaceEvent;
	private KMRequest mRequest;
	/**
	 * Uses the same unit as the place event times: the test's exit at 61000 after an arrival at
	 * 1000 gives 60000.
	 */
	private double mDwellTime;

	public KMGeofenceEvent(PlaceEvent placeEvent, KMRequest request, double dwellTime) {
		mPlaceEvent = placeEvent;
		mRequest = request;
		mDwellTime = dwellTime;
	}

	public PlaceEvent getPlaceEvent() {
		return mPlaceEvent;
	}

	public KMRequest getRequest() {
		return mRequest;
	}

	public double getDwellTime() {
		return mDwellTime;
	}
}
