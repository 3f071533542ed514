package com.hp.eos.android.cache;

import android.util.Log;

import com.hp.eos.android.jni.CMemoryBlockLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Static facade over one native LRU cache. Entries are keyed by the normalized absolute path and
 * checked against the file's last-modified time, so an edited file misses instead of returning
 * stale bytes.
 */
public final class FileCache {

  private static final String                        TAG      = FileCache.class.getSimpleName();
  /**
   * Capacity is 10 * 1024 * 1024 = 10,485,760 bytes, shared by every caller in the process.
   */
  private static final CMemoryBlockLruCache          jniCache = new CMemoryBlockLruCache(10 * 1024 * 1024);

  /**
   * Returns the {@code InputStream} from file cache using given key and timestamp.
   * @param key
   *          cache key(path)
   * @param timestamp
   *          cache timestamp(last modified time)
   * @return {@code InputStream} or {@code null} if not found in cache
   */
  public static InputStream getStream(String key, long timestamp) {
    return jniCache == null ? null : jniCache.getStream(key, timestamp);
  }

  /**
   * Returns the file content as {@code InputStream}
   * @param file
   *          {@code File} reference
   * @return file content as {@code InputStream}
   */
  public static InputStream readFileStream(File file) {
    InputStream stream = null;
    if (file != null && file.exists() && file.isFile()) {
      try {
        // Normalizing lets different spellings of the same path share one cache entry.
        String key = FilenameUtils.normalize(file.getAbsolutePath());
        long timestamp = file.lastModified();
        stream = getStream(key, timestamp);
        if (stream == null) {// cache missed
          stream = FileUtils.openInputStream(file);
          // On a miss the caller gets a stream read from disk. Only files under 1,048,576 bytes
          // are also read whole into the cache, so such a file is read twice on its first access.
          if (file.length() < 1024 * 1024) {// 1MB
            put(key, timestamp, FileUtils.readFileToByteArray(file));
          }
        } else {// cache hit
          Log.i("loadimage", "[filecache]\thit " + file.getAbsolutePath());
        }
      } catch (IOException ex) {
        Log.w(TAG, ex.getLocalizedMessage());
        // Any I/O failure returns null, the same as a missing file.
        IOUtils.closeQuietly(stream);
        stream = null;
      }
    }
    return stream;
  }

  /**
   * Returns the {@code byte[]} from file cache using given key and timestamp.
   * @param key
   *          cache key(path)
   * @param timestamp
   *          cache timestamp(last modified time)
   * @return byte array or {@code null} if not found in cache
   */
  public static byte[] get(String key, long timestamp) {
    return jniCache == null ? null : jniCache.get(key, timestamp);
  }

  /**
   * Updates the {@code byte[]} of cached data, using the given key for file with
   * given timestamp.
   * @param key
   *          cache key
   * @param timestamp
   *          file timestamp
   * @param data
   *          data to be cached
   */
  public static void put(String key, long timestamp, byte[] data) {
    if (jniCache != null) {
      jniCache.put(key, data, timestamp);
    }
  }

  /**
   * Reads the file as byte array. First read from cache. if not hit the cache, read
   * from
   * file system and store in cache.
   * @param file
   *          source file
   * @return byte array or {@code null} if file not found
   */
  public static byte[] readFile(File file) {
    byte[] data = null;
    if (file != null && file.exists() && file.isFile()) {
      try {
        String key = FilenameUtils.normalize(file.getAbsolutePath());
        long timestamp = file.lastModified();
        data = get(key, timestamp);
        if (data == null) {// cache missed
          data = FileUtils.readFileToByteArray(file);
          // Unlike readFileStream, this caches every file whatever its size.
          put(key, timestamp, data);
        }
      } catch (IOException ex) {
        Log.w(TAG, ex.getLocalizedMessage());
        data = null;
      }
    }
    return data;
  }

  /**
   * Reads the file as byte array. First read from cache. if not hit the cache, read
   * from file system and store in cache.
   * @param filename
   *          absolute path of source file
   * @return byte array or {@code null} if file not found
   */
  public static byte[] readFile(String filename) {
    // A null or empty name returns null without touching the file system.
    return StringUtils.isEmpty(filename) ? null : readFile(new File(filename));
  }
}
