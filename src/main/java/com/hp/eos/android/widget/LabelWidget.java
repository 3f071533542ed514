/*
 * Shows a model's text in a TextView with no padding, building the view once in onCreateView and
 * applying text, color, font and gravity. onReload reapplies only the groups whose fields differ
 * by reference from stableModel, then records the new values; the setters write the model and call
 * reload.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.hp.eos.android.model.LabelModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.ColorUtils;

import org.apache.commons.lang.ObjectUtils;

/**
 * A text label built from a LabelModel.
 */
public class LabelWidget extends AbstractUIWidget<LabelModel> {

	private TextView label;

	public LabelWidget(LabelModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	@Override
	public View innerView() {
		return label;
	}

	@Override
	protected void onCreateView(Context context) {
		label = new TextView(context);
		label.setPadding(0, 0, 0, 0);
		applyText();
		applyColor();
		applyFont();
		applyGravity();
	}

	private void applyText() {
		// Null text shows as empty; other objects, such as numbers, are shown through
		// String.valueOf.
		label.setText(model.text == null ? "" : String.valueOf(model.text));
	}

	private void applyColor() {
		// Black when color is null; Color.BLACK is also passed to ColorUtils as the fallback.
		label.setTextColor(model.color == null ? Color.BLACK
				: ColorUtils.getColorFromObject(model.color, Color.BLACK));
	}

	private void applyFont() {
		// The size is set in raw pixels, so the display applies no further scaling to
		// calcFontSize's result.
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, calcFontSize(model.fontSize));
		Typeface face = model.fontName == null ? Typeface.DEFAULT
				: ButtonWidget.getFontNameType(model.fontName);
		label.setTypeface(face, model.bold ? Typeface.BOLD : Typeface.NORMAL);
	}

	/**
	 * align: left, center or right; verticalAlign: top, middle or bottom (the default).
	 */
	private void applyGravity() {
		// Example: align "right" with verticalAlign "top" gives RIGHT | TOP, while unset values
		// give LEFT | CENTER_VERTICAL.
		label.setGravity(horizontalGravity(model.align) | verticalGravity(model.verticalAlign));
	}

	static int horizontalGravity(String align) {
		if ("center".equals(align)) {
			return Gravity.CENTER_HORIZONTAL;
		} else if ("right".equals(align)) {
			return Gravity.RIGHT;
		}
		return Gravity.LEFT;
	}

	static int verticalGravity(String verticalAlign) {
		if ("top".equals(verticalAlign)) {
			return Gravity.TOP;
		} else if ("bottom".equals(verticalAlign)) {
			return Gravity.BOTTOM;
		}
		return Gravity.CENTER_VERTICAL;
	}

	@Override
	protected void onReload() {
		if (stableModel.text != model.text) {
			stableModel.text = model.text;
			applyText();
		}
		if (stableModel.color != model.color) {
			stableModel.color = model.color;
			applyColor();
		}
		// Size, name and bold are applied together by applyFont, so a change to any one of them
		// reapplies and records all three.
		if (Float.compare(stableModel.fontSize, model.fontSize) != 0
				|| stableModel.fontName != model.fontName || stableModel.bold != model.bold) {
			stableModel.fontSize = model.fontSize;
			stableModel.fontName = model.fontName;
			stableModel.bold = model.bold;
			applyFont();
		}
		if (stableModel.align != model.align || stableModel.verticalAlign != model.verticalAlign) {
			stableModel.align = model.align;
			stableModel.verticalAlign = model.verticalAlign;
			applyGravity();
		}
	}

	public Object getText() {
		return model.text;
	}

	public void setText(Object text) {
		// Skips the reload when the new text equals the current one, null included; setColor and
		// setFontSize always reload.
		if (!ObjectUtils.equals(model.text, text)) {
			model.text = text;
			reload();
		}
	}

	public Object getColor() {
		return model.color;
	}

	public void setColor(Object color) {
		model.color = color;
		reload();
	}

	public float getFontSize() {
		return model.fontSize;
	}

	public void setFontSize(float fontSize) {
		model.fontSize = fontSize;
		reload();
	}
}
