package com.hp.eos.android.service;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Information on the device. Lua calls its methods.
 */
public class LUA_DeviceInfoService implements IService {
	/**
	 * The battery level in percent, "-1" when unknown; the launcher reads it at start.
	 */
	public static String batteryLevel = "-1";

	/**
	 * Custom typefaces by font name; a name that is not here gives the default typeface.
	 */
	public static Map<String, Typeface> TYPE_FACES = new HashMap<String, Typeface>();

	protected final Context context;

	public LUA_DeviceInfoService(Context context) {
		this.context = context;
	}
}
