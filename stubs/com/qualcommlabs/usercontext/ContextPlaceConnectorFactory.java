/* Stand-in for the Gimbal context SDK's ContextPlaceConnectorFactory: one place connector per process. */
package com.qualcommlabs.usercontext;

import android.content.Context;

public class ContextPlaceConnectorFactory {
	private static ContextPlaceConnector connector;

	public static synchronized ContextPlaceConnector get(Context context) {
		if (connector == null) {
			connector = new ContextPlaceConnector();
		}
		return connector;
	}
}
