/*
 * A TextView that, when the global SystemConfig.isDebug flag is set, strokes a blue 5-pixel
 * outline around its bounds after the normal drawing. Both constructors set up the same Paint.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.widget.TextView;

import com.hp.eos.android.conf.SystemConfig;

public class EOSHScrollView extends TextView {
	
	//System Debug Area
	Paint paint = new Paint();
	private int width = 5;
	private int color = Color.BLUE;

	
	public EOSHScrollView(Context context) {
		super(context);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStyle(Style.STROKE);
	}
	
	public EOSHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStyle(Style.STROKE);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if(SystemConfig.isDebug){
			// The rectangle runs from 1 to size minus 1. The flag is read on every draw, so
			// changing it shows on the next redraw.
			canvas.drawRect(1, 1, getWidth()-1, getHeight()-1, paint);
		}
	}
	
	
}
