/*
 * Holds a button's text style and click handler in public fields that are set directly or through
 * the setters. mergeAttribute sends onmousedown and onmouseup to the inherited touch fields and
 * passes every other key to UIModel. The matching accessors read and write those same inherited
 * fields, so both names always address one handler.
 */
package com.hp.eos.android.model;

/**
 * A button. Its mouse-down and mouse-up handlers are the touch-down and touch-up handlers.
 */
public class ButtonModel extends UIModel {
	private static final long serialVersionUID = 1L;

	public Object label;
	/**
	 * NaN until set, so readers can test Float.isNaN to tell an unset size from any real number.
	 */
	public float fontSize = Float.NaN;
	public String fontName;
	public Object color;
	public boolean bold;
	public String align;
	public boolean showsTouch;
	public Object onclick;

	@Override
	protected void mergeAttribute(String key, Object value) {
		// These two keys are checked before the parent's handling, so they never reach UIModel's
		// own handling.
		if ("onmousedown".equals(key)) {
			ontouchdown = value;
		} else if ("onmouseup".equals(key)) {
			ontouchup = value;
		} else {
			super.mergeAttribute(key, value);
		}
	}

	@Override
	public void destory() {
		// Also drops the click handler, so the model keeps no reference to it after UIModel's own
		// teardown.
		super.destory();
		onclick = null;
	}

	public Object getLabel() {
		return label;
	}

	public void setLabel(Object label) {
		this.label = label;
	}

	public float getFontSize() {
		return fontSize;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public boolean isBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public Object getColor() {
		return color;
	}

	public void setColor(Object color) {
		this.color = color;
	}

	public Object getOnclick() {
		return onclick;
	}

	public void setOnclick(Object onclick) {
		this.onclick = onclick;
	}

	public Object getOnmousedown() {
		return ontouchdown;
	}

	public void setOnmousedown(Object onmousedown) {
		this.ontouchdown = onmousedown;
	}

	public Object getOnmouseup() {
		return ontouchup;
	}

	public void setOnmouseup(Object onmouseup) {
		this.ontouchup = onmouseup;
	}
}
