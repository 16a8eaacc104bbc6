/*
 * Drives an arrival and a departure through the Gimbal place connector and checks what
 * GimbalManager makes of them. Listeners get enter and exit events with the right dwell time. The
 * exit's report reaches the offers server once the listener sends it. A removed listener hears
 * nothing more. activateGimbal must run first, because it grants the place permission.
 */
package com.bramevel.kouponsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bramevel.kouponsdk.Geofence.GimbalManager;
import com.bramevel.kouponsdk.Geofence.GimbalManagerListener;
import com.bramevel.kouponsdk.Geofence.KMGeofenceEvent;
import com.qualcommlabs.usercontext.ContextCoreConnectorFactory;
import com.qualcommlabs.usercontext.ContextPlaceConnector;
import com.qualcommlabs.usercontext.ContextPlaceConnectorFactory;
import com.qualcommlabs.usercontext.protocol.PlaceEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GimbalManagerTest extends SdkTest {

	@Test
	public void placeEventsReachListenersAndTheServer() throws Exception {
		// A consumer id is set first, because the event only carries a request while
		// Koupon.consumerId is set.
		String consumerId = createConsumer().getString("consumerId");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<KMGeofenceEvent> entered = new ArrayList<KMGeofenceEvent>();
		final List<KMGeofenceEvent> exited = new ArrayList<KMGeofenceEvent>();
		GimbalManagerListener listener = new GimbalManagerListener() {
			public void onGeofenceEnter(KMGeofenceEvent event) {
				entered.add(event);
			}

			public void onGeofenceExit(KMGeofenceEvent event) {
				exited.add(event);
				// Only the exit request is sent, and this send makes the server record the
				// fenceout event checked below. The enter request is only inspected.
				event.getRequest().sendRequest();
			}
		};
		// GimbalManager is a singleton, so listeners added here stay for the rest of the process
		// until they are removed.
		GimbalManager gimbal = GimbalManager.getInstance();
		gimbal.addListener(listener);
		// The core connector is one per process, so this holds only while no earlier test in the
		// same process has enabled it.
		assertFalse(ContextCoreConnectorFactory.get(activity).isPermissionEnabled());
		gimbal.activateGimbal(activity, koupon);
		assertTrue(ContextCoreConnectorFactory.get(activity).isPermissionEnabled());

		ContextPlaceConnector places = ContextPlaceConnectorFactory.get(activity);
		// Arrival at time 1000; the exit below at 61000 gives a dwell of 61000 - 1000 = 60000.
		PlaceEvent arrival = new PlaceEvent("AT", 1000, "p1", "Store");
		places.notifyPlaceEvent(arrival);
		KMGeofenceEvent in = entered.get(0);
		assertSame(arrival, in.getPlaceEvent());
		assertEquals(0.0, in.getDwellTime(), 0);
		// The enter request is built but never sent, so its URL and body are checked directly.
		assertTrue(in.getRequest().url.startsWith(settings.getProperty("appEventDomain") + consumerId + "/appevent/fencein?"));
		assertEquals("p1", in.getRequest().bodyDict.getString("fenceId"));
		assertEquals("Store", in.getRequest().bodyDict.getString("fenceName"));

		// A LEFT event reaches only the exit callback, so the entered list stays at one.
		places.notifyPlaceEvent(new PlaceEvent("LEFT", 61000, "p1", "Store"));
		assertEquals(1, entered.size());
		assertEquals(60000.0, exited.get(0).getDwellTime(), 0);
		// The server recorded the same dwell time, so the sent request carries the value worked
		// out from the two event times.
		assertEquals(60000, lastEvent().getLong("dwellTime"));
		assertEquals("p1", lastEvent().getString("fenceId"));
		assertEquals("fenceout", lastEvent().getString("type"));

		// Once the listener is removed, a repeat arrival still reaches GimbalManager but no longer
		// this listener.
		gimbal.removeListener(listener);
		places.notifyPlaceEvent(arrival);
		assertEquals(1, entered.size());
	}
}
