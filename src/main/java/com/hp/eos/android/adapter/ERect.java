/*
 * A mutable float rectangle with an origin and a size. setSize, setRect and offset change it in
 * place, while getSize, offsetCopy and union return new objects. equals uses Float.compare, so NaN
 * equals NaN and 0.0 differs from -0.0. hashCode folds the same float bits, which keeps it
 * consistent with equals.
 */
package com.hp.eos.android.adapter;

/**
 * A rectangle: origin and size. Two rectangles with the same values are equal.
 */
public class ERect {
	public float x;
	public float y;
	public float width;
	public float height;

	public ERect() {
	}

	public ERect(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public ERect(ERect other) {
		// Copies the four values, so later changes to either rectangle leave the other alone.
		this(other.x, other.y, other.width, other.height);
	}

	public ESize getSize() {
		return new ESize(width, height);
	}

	/**
	 * Keeps the origin.
	 */
	public void setSize(ESize size) {
		width = size.width;
		height = size.height;
	}

	public void setRect(ERect other) {
		x = other.x;
		y = other.y;
		width = other.width;
		height = other.height;
	}

	public void offset(float dx, float dy) {
		x += dx;
		y += dy;
	}

	public ERect offsetCopy(float dx, float dy) {
		return new ERect(x + dx, y + dy, width, height);
	}

	/**
	 * The smallest rectangle holding both.
	 */
	public ERect union(ERect other) {
		float left = Math.min(x, other.x);
		float top = Math.min(y, other.y);
		float right = Math.max(x + width, other.x + other.width);
		float bottom = Math.max(y + height, other.y + other.height);
		// Example: (0,0,10,10) and (5,5,10,10) give right 15 and bottom 15, so the result is
		// (0,0,15,15).
		return new ERect(left, top, right - left, bottom - top);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ERect)) {
			return false;
		}
		ERect r = (ERect) o;
		return Float.compare(x, r.x) == 0 && Float.compare(y, r.y) == 0
				&& Float.compare(width, r.width) == 0 && Float.compare(height, r.height) == 0;
	}

	@Override
	public int hashCode() {
		// Combines the four bit patterns with the multiplier 31, in the order that equals compares
		// them.
		int result = Float.floatToIntBits(x);
		result = 31 * result + Float.floatToIntBits(y);
		result = 31 * result + Float.floatToIntBits(width);
		return 31 * result + Float.floatToIntBits(height);
	}

	@Override
	public String toString() {
		return "ERect(" + x + ", " + y + ", " + width + ", " + height + ")";
	}
}
