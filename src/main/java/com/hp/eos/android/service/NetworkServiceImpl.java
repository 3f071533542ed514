/*
 * Implements NetworkService with URLDecoder, which also turns '+' into a space.
 */
package com.hp.eos.android.service;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * @see NetworkService
 */
class NetworkServiceImpl implements NetworkService {

	@Override
	public String urldecode(String url) {
		try {
			return URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return url;
		} catch (IllegalArgumentException e) {
			return url;
		}
	}
}
