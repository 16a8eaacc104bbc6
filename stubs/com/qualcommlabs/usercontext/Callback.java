/* Stand-in for the Gimbal context SDK's Callback (the vendor's SDK is not served by any registry). */
package com.qualcommlabs.usercontext;

public interface Callback<T> {
	void success(T result);

	void failure(int code, String message);
}
