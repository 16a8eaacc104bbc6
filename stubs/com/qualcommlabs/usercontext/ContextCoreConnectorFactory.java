/* Stand-in for the Gimbal context SDK's ContextCoreConnectorFactory: one core connector per process. */
package com.qualcommlabs.usercontext;

import android.content.Context;

public class ContextCoreConnectorFactory {
	private static ContextCoreConnector connector;

	public static synchronized ContextCoreConnector get(Context context) {
		if (connector == null) {
			connector = new ContextCoreConnector();
		}
		return connector;
	}
}
