package com.hp.eos.android.image;

import com.hp.eos.android.utils.RealtimeDrawable;

/**
 * Told when an image has loaded as a drawable, or has failed to.
 */
public interface DrawableLoadListener {
	void onSucceed(RealtimeDrawable drawable);

	void onFailed();
}
