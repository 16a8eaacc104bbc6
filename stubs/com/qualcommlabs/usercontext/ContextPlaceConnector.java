/*
 * Stand-in for the Gimbal context SDK's place connector. notifyPlaceEvent stands for the device
 * noticing that it arrives at or leaves a place: it hands the event to every listener.
 */
package com.qualcommlabs.usercontext;

import com.qualcommlabs.usercontext.protocol.PlaceEvent;

import java.util.LinkedHashSet;
import java.util.Set;

public class ContextPlaceConnector {
	private final Set<PlaceEventListener> listeners = new LinkedHashSet<PlaceEventListener>();

	public synchronized void addPlaceEventListener(PlaceEventListener listener) {
		listeners.add(listener);
	}

	public void notifyPlaceEvent(PlaceEvent event) {
		PlaceEventListener[] current;
		synchronized (this) {
			current = listeners.toArray(new PlaceEventListener[0]);
		}
		for (PlaceEventListener listener : current) {
			listener.placeEvent(event);
		}
	}
}
