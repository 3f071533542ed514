/*
 * Turns an Android network type constant into a short display name through one switch, falling
 * back to "UNKNOWN" for any value it does not list.
 */
package com.hp.eos.android.utils;

import android.telephony.TelephonyManager;

/**
 * Names of system values.
 */
public final class SysInfo {

	/**
	 * Private because the class holds only a static method and is never meant to be instantiated.
	 */
	private SysInfo() {
	}

	/**
	 * The name of a TelephonyManager network type, such as "LTE"; "UNKNOWN" for others.
	 */
	public static String getNetName(int networkType) {
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return "GPRS";
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return "EDGE";
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return "UMTS";
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return "CDMA";
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return "EVDO_0";
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			return "EVDO_A";
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			return "EVDO_B";
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return "1xRTT";
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			return "HSDPA";
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			return "HSUPA";
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return "HSPA";
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return "HSPAP";
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "IDEN";
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return "EHRPD";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "LTE";
		case TelephonyManager.NETWORK_TYPE_NR:
			return "NR";
		// Catches values not named above, such as NETWORK_TYPE_UNKNOWN or types missing from the
		// list, so the result is never null.
		default:
			return "UNKNOWN";
		}
	}
}
