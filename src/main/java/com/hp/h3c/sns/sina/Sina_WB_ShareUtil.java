package com.hp.h3c.sns.sina;

import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the Weibo sharing SDK, which no registry serves: the page activity hands it the
 * results of the sign-in and the responses of a share, and it only logs them.
 */
public class Sina_WB_ShareUtil {
	private static final String TAG = Sina_WB_ShareUtil.class.getSimpleName();

	public void authCallBack(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "Weibo sign-in result " + requestCode + ": " + resultCode);
	}

	public void handleWeiboResponse(Intent intent) {
		Log.i(TAG, "Weibo response: " + intent);
	}
}
