/*
 * Draws a pad of 3 by 3 points and records the points the finger joins. The widget creates the pad
 * in onCreateView and shows it through innerView. Down clears the pattern, moves add each point
 * under the finger once, and lifting the finger sends the pattern, as indexes joined by commas, to
 * the model's onchange before clearing it.
 */
package com.hp.h3c.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.h3c.model.GestureModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A pad of 3 by 3 points on which a pattern is drawn by joining points; when the finger lifts, the
 * pattern goes to onchange.
 */
public class GestureView extends AbstractUIWidget<GestureModel> {

	/**
	 * Null until onCreateView runs.
	 */
	private PatternPad pad;

	public GestureView(GestureModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	@Override
	public View innerView() {
		return pad;
	}

	@Override
	protected void onCreateView(Context context) {
		pad = new PatternPad(context);
	}

	private class PatternPad extends View {
		private final List<Integer> pattern = new ArrayList<Integer>();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		PatternPad(Context context) {
			super(context);
		}

		/**
		 * A third of the shorter side, so on a view that is not square the pad fills a square from
		 * the top left.
		 */
		private float cell() {
			return Math.min(getWidth(), getHeight()) / 3f;
		}

		/**
		 * The point under (x, y), or -1.
		 */
		private int pointAt(float x, float y) {
			float cell = cell();
			int column = (int) (x / cell);
			int row = (int) (y / cell);
			if (column < 0 || column > 2 || row < 0 || row > 2) {
				return -1;
			}
			float dx = x - (column + 0.5f) * cell;
			float dy = y - (row + 0.5f) * cell;
			// The hit area is a circle of radius cell/3 around the point, the size drawn: with
			// cell 90, point 4 is centred at (135, 135) and hit within 30 px.
			return dx * dx + dy * dy <= cell * cell / 9 ? row * 3 + column : -1;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			// Falls through to the move case so the point under the first touch counts.
			case MotionEvent.ACTION_DOWN:
				pattern.clear();
			case MotionEvent.ACTION_MOVE:
				int point = pointAt(event.getX(), event.getY());
				// Each point joins the pattern at most once, in the order reached.
				if (point >= 0 && !pattern.contains(point)) {
					pattern.add(point);
					invalidate();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!pattern.isEmpty()) {
					// The pattern [0, 4, 8] is sent as "0,4,8"; a lift that touched no point sends
					// nothing.
					OSUtils.executeDirect(model.onchange, pageSandbox, GestureView.this,
							StringUtils.join(pattern, ","));
				}
				pattern.clear();
				invalidate();
				return true;
			default:
				return true;
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float cell = cell();
			// Dark gray when the model gives no colour or one that cannot be read.
			paint.setColor(ColorUtils.getColorFromObject(model.color, Color.DKGRAY));
			paint.setStrokeWidth(cell / 12);
			for (int i = 0; i < 9; i++) {
				paint.setStyle(pattern.contains(i) ? Paint.Style.FILL : Paint.Style.STROKE);
				// i % 3 is the column and i / 3 the row, matching pointAt.
				canvas.drawCircle((i % 3 + 0.5f) * cell, (i / 3 + 0.5f) * cell, cell / 3, paint);
			}
			// Lines join consecutive points in the order drawn.
			for (int i = 1; i < pattern.size(); i++) {
				int from = pattern.get(i - 1);
				int to = pattern.get(i);
				canvas.drawLine((from % 3 + 0.5f) * cell, (from / 3 + 0.5f) * cell,
						(to % 3 + 0.5f) * cell, (to / 3 + 0.5f) * cell, paint);
			}
		}
	}
}
