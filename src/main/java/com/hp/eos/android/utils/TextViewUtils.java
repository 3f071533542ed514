package com.hp.eos.android.utils;

import android.graphics.Paint;
import android.widget.TextView;

/**
 * The size of a text in the paint of a view, in pixels.
 */
public final class TextViewUtils {

	private TextViewUtils() {
	}

	public static float getTextViewLength(TextView view, String text) {
		return view.getPaint().measureText(text);
	}

	public static float getTextViewHeight(TextView view, String text) {
		Paint.FontMetrics metrics = view.getPaint().getFontMetrics();
		return metrics.descent - metrics.ascent;
	}
}
