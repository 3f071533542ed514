package com.hp.eos.android.image;

import android.graphics.Bitmap;

import com.hp.eos.android.service.HttpService;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.utils.ThreadPool;

import java.io.File;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Loads images from the network in the background, keeping each download in a cache folder. The
 * callback runs on the loading thread, with null when the image cannot be had.
 */
public final class ImageLoader {

	public interface BitmapCallBack {
		void onLoaded(Bitmap bitmap);
	}

	public interface DrawableCallBack {
		void onLoaded(RealtimeDrawable drawable);
	}

	private ImageLoader() {
	}

	public static void loadBitmap(final String url, final File cacheDir, final BitmapCallBack callBack) {
		ThreadPool.executeBack(new Runnable() {
			@Override
			public void run() {
				File file = fetch(url, cacheDir);
				callBack.onLoaded(file == null ? null : BitmapUtils.loadImage(file));
			}
		});
	}

	public static void loadDrawable(final String url, final File cacheDir, final DrawableCallBack callBack) {
		ThreadPool.executeBack(new Runnable() {
			@Override
			public void run() {
				File file = fetch(url, cacheDir);
				RealtimeDrawable drawable = null;
				if (file != null) {
					drawable = new RealtimeDrawable(file);
					if (drawable.getBitmap() == null) {
						drawable = null;
					}
				}
				callBack.onLoaded(drawable);
			}
		});
	}

	/**
	 * The cached download of the URL, fetched first when it is not there; null on failure.
	 */
	private static File fetch(String url, File cacheDir) {
		if (cacheDir == null) {
			return null;
		}
		cacheDir.mkdirs();
		File file = new File(cacheDir, DigestUtils.md5Hex(url));
		if (file.isFile() || HttpService.httpService.download(url, file, null)) {
			return file;
		}
		return null;
	}
}
