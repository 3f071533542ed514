package com.hp.eos.android.service;

/**
 * Helpers for network addresses.
 */
public interface NetworkService {
	/**
	 * Implicitly public static final: one shared instance for every caller.
	 */
	NetworkService networkService = new NetworkServiceImpl();

	/**
	 * The URL with its %-escapes decoded (UTF-8); unchanged when it does not decode.
	 */
	String urldecode(String url);
}
