package com.hp.eos.android.sandbox.meta;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;

import java.util.Properties;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Converts the reference units of an app's skin to device pixels: one unit is scale pixels, and
 * fonts are sized with the font scale.
 */
public class ScreenScale {
	private final float scale;
	private final float fontScale;
	private final float originalScale;

	private ScreenScale(float scale, float fontScale, float originalScale) {
		this.scale = scale;
		this.fontScale = fontScale;
		this.originalScale = originalScale;
	}

	public static ScreenScale createScale(float scale, float fontScale, float originalScale) {
		return new ScreenScale(scale, fontScale, originalScale);
	}

	/**
	 * Reads "scale", "scale.font" and "scale.original" (a skin.spec); the font and original scales
	 * default to the scale, and the scale to 1.
	 */
	public static ScreenScale parse(Properties properties) {
		float scale = NumberUtils.toFloat(properties.getProperty("scale"), 1f);
		float fontScale = NumberUtils.toFloat(properties.getProperty("scale.font"), scale);
		float originalScale = NumberUtils.toFloat(properties.getProperty("scale.original"), scale);
		return new ScreenScale(scale, fontScale, originalScale);
	}

	public float getDefaultScale() {
		return scale;
	}

	public float getFontScale() {
		return fontScale;
	}

	/**
	 * A font size in reference units, in pixels.
	 */
	public float getFontSize(float refSize) {
		return refSize * fontScale;
	}

	public int getActualLength(float refLength) {
		return Math.round(refLength * scale);
	}

	public float getRefLength(float length) {
		return length / scale;
	}

	public ESize getRefSize(ESize size) {
		return new ESize(getRefLength(size.width), getRefLength(size.height));
	}

	public ERect getActualRect(ERect ref) {
		return new ERect(getActualLength(ref.x), getActualLength(ref.y), getActualLength(ref.width),
				getActualLength(ref.height));
	}
}
