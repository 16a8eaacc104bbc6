/* Stand-in for the Gimbal context SDK's PlaceEvent: "AT" on arriving at a place, another word on leaving it. */
package com.qualcommlabs.usercontext.protocol;

public class PlaceEvent {
	private final String eventType;
	private final long time;
	private final String placeId;
	private final String name;

	public PlaceEvent(String eventType, long time, String placeId, String name) {
		this.eventType = eventType;
		this.time = time;
		this.placeId = placeId;
		this.name = name;
	}

	public String getEventType() {
		return eventType;
	}

	public long getTime() {
		return time;
	}

	public String getPlaceId() {
		return placeId;
	}

	public String getName() {
		return name;
	}
}
