package com.hp.eos.android.adapter;

/**
 * A width and height, in reference units or pixels as the caller says.
 */
public class ESize {
	public float width;
	public float height;

	public ESize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		return "ESize(" + width + ", " + height + ")";
	}
}
