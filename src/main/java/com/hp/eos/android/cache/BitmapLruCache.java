package com.hp.eos.android.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded bitmaps by key, up to a size in bytes, least recently used first out. An entry is found
 * only with the timestamp it was put with.
 */
public class BitmapLruCache {
	private final LruCache<String, Entry> entries;

	private static final class Entry {
		final Bitmap bitmap;
		final long timestamp;

		Entry(Bitmap bitmap, long timestamp) {
			this.bitmap = bitmap;
			this.timestamp = timestamp;
		}
	}

	public BitmapLruCache(int maxSize) {
		entries = new LruCache<String, Entry>(maxSize) {
			@Override
			protected int sizeOf(String key, Entry entry) {
				return entry.bitmap.getByteCount();
			}
		};
	}

	public Bitmap get(String key, long timestamp) {
		Entry entry = entries.get(key);
		return entry != null && entry.timestamp == timestamp ? entry.bitmap : null;
	}

	/**
	 * A null bitmap is not kept.
	 */
	public void put(String key, Bitmap bitmap, long timestamp) {
		if (bitmap == null) {
			entries.remove(key);
		} else {
			entries.put(key, new Entry(bitmap, timestamp));
		}
	}

	public void evictAll() {
		entries.evictAll();
	}
}
