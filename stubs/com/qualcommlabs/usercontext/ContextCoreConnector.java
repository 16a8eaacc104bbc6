/*
 * Stand-in for the Gimbal context SDK's core connector, which stands for the device's place sensing
 * and its vendor's service: the place permission starts off and enable() grants it.
 */
package com.qualcommlabs.usercontext;

import android.app.Activity;

public class ContextCoreConnector {
	private boolean permissionEnabled = false;
	private Activity currentActivity;

	public boolean isPermissionEnabled() {
		return permissionEnabled;
	}

	public void enable(Activity activity, Callback<Void> callback) {
		currentActivity = activity;
		permissionEnabled = true;
		callback.success(null);
	}

	public void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}
}
