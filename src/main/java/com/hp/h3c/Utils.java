package com.hp.h3c;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Helpers of the app layer.
 */
public class Utils {
	private static final String TAG = Utils.class.getSimpleName();

	/**
	 * The application meta-data value of the name, or null when it is absent.
	 */
	public static String getMetaValue(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData == null ? null : info.metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "Unable to read the meta-data " + name, e);
			return null;
		}
	}
}
