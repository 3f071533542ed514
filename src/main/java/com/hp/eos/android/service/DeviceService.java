package com.hp.eos.android.service;

import com.hp.eos.android.adapter.ESize;

/**
 * The device as the pages see it.
 */
public interface DeviceService {
	/**
	 * Implicitly public static final: one shared instance for every caller.
	 */
	DeviceService deviceService = new DeviceServiceImpl();

	/**
	 * The size of the app's window, in pixels.
	 */
	ESize getAppWindowSize();
}
