package com.hp.eos.android.image;

import android.graphics.Bitmap;

/**
 * Told when an image has loaded, or has failed to.
 */
public interface BitmapLoadListener {
	void onSucceed(Bitmap bitmap);

	void onFailed();
}
