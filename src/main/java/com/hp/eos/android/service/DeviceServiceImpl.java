package com.hp.eos.android.service;

import android.util.DisplayMetrics;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;

/**
 * @see DeviceService
 */
class DeviceServiceImpl implements DeviceService {

	/**
	 * The window fills the screen: the activities have no title bar.
	 */
	@Override
	public ESize getAppWindowSize() {
		DisplayMetrics dm = RuntimeContext.getContext().getResources().getDisplayMetrics();
		return new ESize(dm.widthPixels, dm.heightPixels);
	}
}
