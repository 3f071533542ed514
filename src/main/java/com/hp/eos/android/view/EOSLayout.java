package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;

/**
 * The container of widget views: children sit at absolute positions (their margins), and the
 * content is clipped to the corner radius.
 */
public class EOSLayout extends FrameLayout implements BorderInterFace {
	private float cornerRadius;

	private final Path clip = new Path();

	public EOSLayout(Context context) {
		super(context);
	}

	@Override
	public void setCornerRadius(float radius) {
		cornerRadius = radius;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (cornerRadius > 0) {
			clip.reset();
			clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornerRadius, cornerRadius,
					Path.Direction.CW);
			int count = canvas.save();
			canvas.clipPath(clip);
			super.dispatchDraw(canvas);
			canvas.restoreToCount(count);
		} else {
			super.dispatchDraw(canvas);
		}
	}

	/**
	 * A size (-1 for the parent's) and a position, in pixels.
	 */
	public static class LayoutParams extends FrameLayout.LayoutParams {

		public LayoutParams(float width, float height, float x, float y) {
			super((int) width, (int) height);
			leftMargin = (int) x;
			topMargin = (int) y;
		}
	}
}
