package com.hp.eos.android.jni;

import android.util.LruCache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * File contents by path, up to a size in bytes, least recently used first out. An entry is found
 * only with the timestamp (the file's last modification) it was put with.
 */
public class CMemoryBlockLruCache {
	private final LruCache<String, Block> blocks;

	private static final class Block {
		final byte[] data;
		final long timestamp;

		Block(byte[] data, long timestamp) {
			this.data = data;
			this.timestamp = timestamp;
		}
	}

	public CMemoryBlockLruCache(int maxSize) {
		blocks = new LruCache<String, Block>(maxSize) {
			@Override
			protected int sizeOf(String key, Block block) {
				return block.data.length;
			}
		};
	}

	public byte[] get(String key, long timestamp) {
		Block block = blocks.get(key);
		return block != null && block.timestamp == timestamp ? block.data : null;
	}

	public InputStream getStream(String key, long timestamp) {
		byte[] data = get(key, timestamp);
		return data == null ? null : new ByteArrayInputStream(data);
	}

	public void put(String key, byte[] data, long timestamp) {
		if (data == null) {
			blocks.remove(key);
		} else {
			blocks.put(key, new Block(data, timestamp));
		}
	}
}
