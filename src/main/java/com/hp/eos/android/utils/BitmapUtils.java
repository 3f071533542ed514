package com.hp.eos.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.meta.ScreenScale;

import java.io.File;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * Decodes images and fits them to a frame. The scale modes are "fill" (stretched, the default),
 * "aspectfit" (whole, centred), "aspectfill" (covering, centred), "center" (natural size, in
 * reference units) and "repeat" (tiled).
 */
public final class BitmapUtils {

	private BitmapUtils() {
	}

	/**
	 * The decoded file, or null.
	 */
	public static Bitmap loadImage(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * Decodes a data URI such as "data:image/png;base64,...", or null.
	 */
	public static Bitmap loadDataImage(String dataUri) {
		String data = StringUtils.substringAfter(dataUri, ",");
		if (!StringUtils.substringBefore(dataUri, ",").endsWith(";base64")) {
			return null;
		}
		byte[] bytes = Base64.decodeBase64(data.getBytes());
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * The bitmap fitted to a frame of width by height reference units; the second argument is not
	 * used.
	 */
	public static <T> Drawable scaleImage(Bitmap bitmap, T unused, String scaleMode, int width,
			int height, ScreenScale scale) {
		if (bitmap == null) {
			return null;
		}
		if ("repeat".equals(scaleMode)) {
			BitmapDrawable tiled = new BitmapDrawable(RuntimeContext.getContext().getResources(), bitmap);
			tiled.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			return tiled;
		}
		int frameWidth = Math.max(1, scale.getActualLength(width));
		int frameHeight = Math.max(1, scale.getActualLength(height));
		float imageWidth = bitmap.getWidth();
		float imageHeight = bitmap.getHeight();
		if ("aspectfit".equals(scaleMode) || "aspectfill".equals(scaleMode)) {
			float fit = "aspectfit".equals(scaleMode)
					? Math.min(frameWidth / imageWidth, frameHeight / imageHeight)
					: Math.max(frameWidth / imageWidth, frameHeight / imageHeight);
			imageWidth *= fit;
			imageHeight *= fit;
		} else if ("center".equals(scaleMode)) {
			imageWidth = scale.getActualLength(imageWidth);
			imageHeight = scale.getActualLength(imageHeight);
		} else {
			imageWidth = frameWidth;
			imageHeight = frameHeight;
		}
		Bitmap frame = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
		int left = Math.round((frameWidth - imageWidth) / 2);
		int top = Math.round((frameHeight - imageHeight) / 2);
		new Canvas(frame).drawBitmap(bitmap, null, new Rect(left, top, left + Math.round(imageWidth),
				top + Math.round(imageHeight)), new Paint(Paint.FILTER_BITMAP_FLAG));
		return new BitmapDrawable(RuntimeContext.getContext().getResources(), frame);
	}

	public static Drawable scaleImage(RealtimeDrawable drawable, String scaleMode, int width,
			int height, ScreenScale scale) {
		return scaleImage(drawable.getBitmap(), null, scaleMode, width, height, scale);
	}
}
