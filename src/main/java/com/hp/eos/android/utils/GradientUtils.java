package com.hp.eos.android.utils;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.hp.eos.android.adapter.ERect;

import java.util.List;
import java.util.Map;

/**
 * Reads a background gradient: a list of colours from top to bottom, or a map with "colors" and
 * a "direction" (top-bottom, bottom-top, left-right, right-left).
 */
public final class GradientUtils {

	private GradientUtils() {
	}

	/**
	 * The gradient sized to the rectangle (pixels), or null when it cannot be read.
	 */
	public static Drawable getGradientDrawableFromObject(Object gradient, ERect pixelRect) {
		Object colors = gradient;
		Object direction = null;
		if (gradient instanceof Map) {
			colors = ((Map<?, ?>) gradient).get("colors");
			direction = ((Map<?, ?>) gradient).get("direction");
		}
		if (!(colors instanceof List) || ((List<?>) colors).size() < 2) {
			return null;
		}
		List<?> list = (List<?>) colors;
		int[] values = new int[list.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = ColorUtils.getColorFromObject(list.get(i), Color.TRANSPARENT);
		}
		GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
		if ("bottom-top".equals(direction)) {
			orientation = GradientDrawable.Orientation.BOTTOM_TOP;
		} else if ("left-right".equals(direction)) {
			orientation = GradientDrawable.Orientation.LEFT_RIGHT;
		} else if ("right-left".equals(direction)) {
			orientation = GradientDrawable.Orientation.RIGHT_LEFT;
		}
		GradientDrawable drawable = new GradientDrawable(orientation, values);
		if (pixelRect != null) {
			drawable.setSize((int) pixelRect.width, (int) pixelRect.height);
		}
		return drawable;
	}
}
