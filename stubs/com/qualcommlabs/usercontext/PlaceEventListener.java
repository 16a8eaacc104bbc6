/* Stand-in for the Gimbal context SDK's PlaceEventListener (the vendor's SDK is not served by any registry). */
package com.qualcommlabs.usercontext;

import com.qualcommlabs.usercontext.protocol.PlaceEvent;

public interface PlaceEventListener {
	void placeEvent(PlaceEvent placeEvent);
}
