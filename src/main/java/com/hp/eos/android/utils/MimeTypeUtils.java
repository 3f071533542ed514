package com.hp.eos.android.utils;

import android.webkit.MimeTypeMap;

import org.apache.commons.lang.StringUtils;

/**
 * The MIME type of a file by the extension of its URL.
 */
public final class MimeTypeUtils {

	private MimeTypeUtils() {
	}

	/**
	 * The type, or null when the extension is unknown.
	 */
	public static String getMimeType(String url) {
		String path = StringUtils.substringBefore(StringUtils.substringBefore(url, "#"), "?");
		String extension = StringUtils.substringAfterLast(StringUtils.substringAfterLast(path, "/"), ".");
		if (StringUtils.isEmpty(extension)) {
			return null;
		}
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
	}
}
