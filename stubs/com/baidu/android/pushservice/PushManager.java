/*
 * Stand-in for the push SDK's PushManager (the SDK is not served by any registry). No push server
 * is reached: startWork only logs that the push work was started with the given key.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
	private static final String TAG = PushManager.class.getSimpleName();

	public static void startWork(Context context, int loginType, String key) {
		Log.i(TAG, "push work started, login type " + loginType + ", key " + key);
	}
}
