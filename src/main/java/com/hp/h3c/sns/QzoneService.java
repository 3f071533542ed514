package com.hp.h3c.sns;

import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the Qzone sharing SDK, which no registry serves: the page activity hands it the
 * results of the activities it started, and it only logs them.
 */
public class QzoneService {
	private static final String TAG = QzoneService.class.getSimpleName();

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "Qzone result " + requestCode + ": " + resultCode);
	}
}
