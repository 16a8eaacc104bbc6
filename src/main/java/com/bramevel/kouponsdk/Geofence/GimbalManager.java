/*
 * Connects to the Gimbal place-event service and turns each place event into a Koupon app event
 * and a callback to every registered GimbalManagerListener. activateGimbal must run first. It
 * stores the activity and the Koupon instance, gets both connectors, and then starts listening,
 * either at once or after permission is granted. Every event goes through placeEventListener,
 * which reports "fencein" or "fenceout" through reportAppEvent and wraps the returned KMRequest in
 * a KMGeofenceEvent for listeners. The single instance shares mGeoEnterTime across all fences, so
 * an exit's dwell is measured from the most recent entry of any fence.
 */
package com.bramevel.kouponsdk.Geofence;

import android.app.Activity;
import android.util.Log;

import com.bramevel.kouponsdk.KMRequest;
import com.bramevel.kouponsdk.Koupon;
import com.qualcommlabs.usercontext.Callback;
import com.qualcommlabs.usercontext.ContextCoreConnector;
import com.qualcommlabs.usercontext.ContextCoreConnectorFactory;
import com.qualcommlabs.usercontext.ContextPlaceConnector;
import com.qualcommlabs.usercontext.ContextPlaceConnectorFactory;
import com.qualcommlabs.usercontext.PlaceEventListener;
import com.qualcommlabs.usercontext.protocol.PlaceEvent;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Singleton that connects to Gimbal and reports geofence enter and exit events
 * to the Koupon SDK and to registered listeners.
 */
public class GimbalManager {
	private Activity mActivity = null;
	private Koupon mKouponSDK = null;
	/**
	 * Time of the latest "AT" event. It stays 0 until one arrives, so an exit that comes first
	 * reports its own raw time as the dwell.
	 */
	private long mGeoEnterTime = 0;
	
	/**
	 * Listeners are called in the order they were added, and a listener added twice is called
	 * twice for each event.
	 */
	private ArrayList<GimbalManagerListener> listeners = new ArrayList<GimbalManagerListener>();

	/**
	 * Private (hidden) static object variable.
	 */
	private static GimbalManager instance = null;

	/**
	 * Protected rather than private, so code in this package or a subclass can still create
	 * instances outside getInstance.
	 */
	protected GimbalManager() {

	}

	/**
	 * Initialize the Gimbal SDK
	 * @param activity a valid instance of the android activity
	 */
	public void activateGimbal(Activity activity, Koupon kouponSDK) {
		mActivity = activity;
		mKouponSDK = kouponSDK;
		contextCoreConnector = ContextCoreConnectorFactory.get(mActivity);
		contextPlaceConnector = ContextPlaceConnectorFactory.get(mActivity);
		// The connectors must be assigned before this call because it dereferences them;
		// setActivity dereferences contextCoreConnector too, so it needs activateGimbal to have
		// run.
		checkContextConnectorStatus();
	}

	/**
	 * Returns the one and only instance of the GimbalManager object.  If the instance
	 * does not exist, it is allocated.
	 * 
	 * @return reference to the GimbalManager object
	 */
	public static GimbalManager getInstance() {
		if (instance == null) {
			instance = new GimbalManager();
		}
		return instance;
	}
	
	/**
	 * Add a listener to the list of listeners.  Null listeners are ignored.
	 * @param listener listener to add to the list
	 */
	public void addListener(GimbalManagerListener listener) {
		if(listener != null){
			listeners.add(listener);
		}
    }
	
	/**
	 * Remove a listener from the listeners list
	 * @param listener listener to remove
	 * @return true if removed, otherwise false
	 */
	public boolean removeListener(GimbalManagerListener listener) {
		if(listener != null){
			return listeners.remove(listener);
		}
		return false;
	}

	/*******************************************************************************************************/
	/** GIMBAL SPECIFIC VARIABLES AND METHODS **/
	private ContextCoreConnector contextCoreConnector;
	private ContextPlaceConnector contextPlaceConnector;

	private void checkContextConnectorStatus() {
		// With permission already on, listening starts immediately. Otherwise enable asks for it
		// with the stored activity, and only the success callback starts listening; a failure
		// registers no listener and just logs the message.
		if (contextCoreConnector.isPermissionEnabled()) {
			startListeningForGeofences();
		} else {
			contextCoreConnector.enable(mActivity, new Callback<Void>() {
				@Override
				public void success(Void arg0) {
					startListeningForGeofences();
				}

				@Override
				public void failure(int code, String msg) {
					Log.e("failed to enable", msg);
				}
			});
		}
	}

	private void startListeningForGeofences() {
		contextPlaceConnector.addPlaceEventListener(placeEventListener);
	}
	
	private PlaceEventListener placeEventListener = new PlaceEventListener() {

		@Override
		public void placeEvent(PlaceEvent placeEvent) {
			Log.i("GimbalManager", "Received Place Event");
			// Only the exact type "AT" counts as an entry; every other event type is handled as an
			// exit.
			if("AT".equals(placeEvent.getEventType())){
				mGeoEnterTime = placeEvent.getTime();
				JSONObject eventData = new JSONObject();
				// JSON put failures are swallowed, so the event is still reported with whatever
				// fields were added before the failure.
				try {
					eventData.put("fenceId", placeEvent.getPlaceId());
					eventData.put("fenceName", placeEvent.getName());
				}
				catch (Exception e) {
					//eat
				}	
				KMRequest request = mKouponSDK.reportAppEvent("fencein", eventData);
				// Entry events always carry a dwell of 0.0.
				KMGeofenceEvent geoEvent = new KMGeofenceEvent(placeEvent, request, 0.0);
				for (GimbalManagerListener listener : listeners){
					if(listener != null){
						listener.onGeofenceEnter(geoEvent);
					}
				}
			}
			else{
				JSONObject eventData = new JSONObject();
				try {
					eventData.put("fenceId", placeEvent.getPlaceId());
					eventData.put("fenceName", placeEvent.getName());
					// Dwell is the exit time minus the stored entry time, e.g. an entry at 1000
					// and an exit at 61000 give 60000.
					eventData.put("dwellTime", placeEvent.getTime() - mGeoEnterTime);
				}
				catch (Exception e) {
					//eat
				}	
				KMRequest request = mKouponSDK.reportAppEvent("fenceout", eventData);
				
				KMGeofenceEvent geoEvent = new KMGeofenceEvent(placeEvent, request, placeEvent.getTime() - mGeoEnterTime);
				for (GimbalManagerListener listener : listeners){
					if(listener != null){
						listener.onGeofenceExit(geoEvent);
					}
				}

			}
		}

	};
	
	/**
	 * 
	 * @return the Activity
	 */
	public Activity getActivity() {
		return mActivity;
	}
	/**
	 * 
	 * @param activity the Activity
	 */
	public void setActivity(Activity activity) {
		this.mActivity = activity;
		// Besides storing the activity, forwards it to the core connector, so the connector and
		// this manager refer to the same activity.
		contextCoreConnector.setCurrentActivity(mActivity);
	}
	
	/**
	 * 
	 * @return the Koupon
	 */
	public Koupon getKouponSDK() {
		return mKouponSDK;
	}
	/**
	 * 
	 * @param kouponSDK
	 */
	public void setKouponSDK(Koupon kouponSDK) {
		mKouponSDK = kouponSDK;
	}
}
