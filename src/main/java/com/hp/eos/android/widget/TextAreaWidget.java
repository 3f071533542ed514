/*
 * Builds an editable multi-line EditText from the model's text, placeholder and style, and keeps
 * it in step with the model in both directions. When the user types, afterTextChanged copies the
 * new text into both model and stableModel and runs model.onchange with this widget. stableModel
 * holds the values last applied to the view, so onReload pushes only the fields that differ from
 * it. setText stores into model and calls reload.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.hp.eos.android.model.TextAreaModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.OSUtils;

/**
 * Multi-line text input built from a TextAreaModel; each change of the text calls onchange with
 * the widget.
 */
public class TextAreaWidget extends AbstractUIWidget<TextAreaModel> {

	private EditText area;

	public TextAreaWidget(TextAreaModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	@Override
	public View innerView() {
		return area;
	}

	@Override
	protected void onCreateView(Context context) {
		area = new EditText(context);
		area.setSingleLine(false);
		area.setGravity(Gravity.TOP | Gravity.LEFT);
		area.setBackgroundColor(Color.TRANSPARENT);
		// A null text shows as empty, and any other object shows through String.valueOf: for
		// example the number 5.0 shows as "5.0".
		area.setText(model.text == null ? "" : String.valueOf(model.text));
		area.setHint(model.placeholder);
		applyStyle();
		area.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				// onReload's own setText also arrives here; when model.text already holds that
				// same String, nothing is written and onchange is not fired.
				if (!text.equals(model.text)) {
					model.text = text;
					// Updating stableModel too keeps the next onReload from seeing a difference
					// and writing the text back into the view.
					stableModel.text = text;
					OSUtils.executeDirect(model.onchange, pageSandbox, TextAreaWidget.this);
				}
			}
		});
	}

	private void applyStyle() {
		area.setTextColor(model.color == null ? Color.BLACK
				: ColorUtils.getColorFromObject(model.color, Color.BLACK));
		// The size is set in pixels, using the value calcFontSize derives from the model.
		area.setTextSize(TypedValue.COMPLEX_UNIT_PX, calcFontSize(model.fontSize));
		area.setTypeface(model.fontName == null ? Typeface.DEFAULT
				: ButtonWidget.getFontNameType(model.fontName));
	}

	@Override
	protected void onReload() {
		String text = model.text == null ? "" : String.valueOf(model.text);
		if (!text.equals(area.getText().toString())) {
			stableModel.text = model.text;
			area.setText(text);
		}
		// The placeholder is compared by reference, so an equal but distinct String also reapplies
		// the hint.
		if (stableModel.placeholder != model.placeholder) {
			stableModel.placeholder = model.placeholder;
			area.setHint(model.placeholder);
		}
		// A change in any one of color, font name or size reapplies all three through applyStyle.
		if (stableModel.color != model.color || stableModel.fontName != model.fontName
				|| Float.compare(stableModel.fontSize, model.fontSize) != 0) {
			stableModel.color = model.color;
			stableModel.fontName = model.fontName;
			stableModel.fontSize = model.fontSize;
			applyStyle();
		}
	}

	public Object getText() {
		return model.text;
	}

	public void setText(Object text) {
		model.text = text;
		reload();
	}
}
