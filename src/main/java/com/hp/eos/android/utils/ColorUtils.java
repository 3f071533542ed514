package com.hp.eos.android.utils;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Reads the colours of page data and Lua: "#RGB", "#RRGGBB", "#AARRGGBB", a colour name,
 * "rgb(r, g, b)", "rgba(r, g, b, a)" with a from 0 to 1, a list {r, g, b[, a]}, or a number
 * (RRGGBB, opaque).
 */
public final class ColorUtils {

	private ColorUtils() {
	}

	public static int getColorFromObject(Object color, int defaultColor) {
		Integer parsed = parse(color);
		return parsed == null ? defaultColor : parsed;
	}

	/**
	 * The colour with its alpha multiplied by alpha (0 to 1; NaN leaves it).
	 */
	public static int getColorFromObject(Object color, float alpha, int defaultColor) {
		int c = getColorFromObject(color, defaultColor);
		if (Float.isNaN(alpha)) {
			return c;
		}
		return Color.argb(Math.round(Color.alpha(c) * clamp(alpha)), Color.red(c), Color.green(c),
				Color.blue(c));
	}

	/**
	 * 0..1 to 0..255.
	 */
	public static int toNativeAlpha(float alpha) {
		return Math.round(clamp(alpha) * 255);
	}

	private static float clamp(float alpha) {
		return Math.max(0, Math.min(1, alpha));
	}

	private static Integer parse(Object color) {
		if (color instanceof Number) {
			long value = ((Number) color).longValue();
			return (int) (value <= 0xFFFFFFL && value >= 0 ? value | 0xFF000000L : value);
		} else if (color instanceof List) {
			List<?> parts = (List<?>) color;
			if (parts.size() < 3) {
				return null;
			}
			float[] values = new float[4];
			values[3] = 1;
			for (int i = 0; i < parts.size() && i < 4; i++) {
				if (!(parts.get(i) instanceof Number)) {
					return null;
				}
				values[i] = ((Number) parts.get(i)).floatValue();
			}
			return Color.argb(toNativeAlpha(values[3]), (int) values[0], (int) values[1], (int) values[2]);
		} else if (color instanceof String) {
			String text = StringUtils.deleteWhitespace((String) color).toLowerCase();
			try {
				if (text.matches("#[0-9a-f]{3}")) {
					text = "#" + text.charAt(1) + text.charAt(1) + text.charAt(2) + text.charAt(2)
							+ text.charAt(3) + text.charAt(3);
				} else if (text.startsWith("rgb(") || text.startsWith("rgba(")) {
					String[] parts = StringUtils.substringBetween(text, "(", ")").split(",");
					List<Object> values = new ArrayList<Object>();
					for (String part : parts) {
						values.add(Float.valueOf(part));
					}
					return parse(values);
				}
				return Color.parseColor(text);
			} catch (RuntimeException e) {
				return null;
			}
		}
		return null;
	}
}
