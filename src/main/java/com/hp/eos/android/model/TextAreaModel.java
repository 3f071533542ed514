package com.hp.eos.android.model;

/**
 * Multi-line text input; onchange is called with the widget when the text changes.
 */
public class TextAreaModel extends UIModel {
	private static final long serialVersionUID = 1L;

	public Object text;
	public String placeholder;
	public Object color;
	public float fontSize = Float.NaN;
	public String fontName;
}
