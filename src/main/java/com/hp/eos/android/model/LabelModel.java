/*
 * Carries a label's text and style; fontSize starts as NaN to mark it unset.
 */
package com.hp.eos.android.model;

/**
 * A text label.
 */
public class LabelModel extends UIModel {
	private static final long serialVersionUID = 1L;

	public Object text;
	public Object color;
	public float fontSize = Float.NaN;
	public String fontName;
	public boolean bold;
	public String align;
	public String verticalAlign;
}
