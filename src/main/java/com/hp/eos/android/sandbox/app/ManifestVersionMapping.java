package com.hp.eos.android.sandbox.app;

/**
 * The installed version of each app.
 */
public interface ManifestVersionMapping {
	/**
	 * The version of the installed app, or null when it is not installed.
	 */
	String getVersion(String appId);
}
