/*
 * A mutable float rectangle stored as origin plus size, with derived right and bottom edges,
 * copying from another RectF, a half-open hit test and field-by-field value equality.
 */
package com.mellaro.shared.common;

/**
 * An origin and a size, not left/top/right/bottom like android.graphics.RectF.
 */
public final class RectF {
	public float x;
	public float y;
	public float width;
	public float height;

	public RectF() {
	}

	public RectF(float x, float y, float width, float height) {
		set(x, y, width, height);
	}

	public RectF(RectF rect) {
		set(rect);
	}

	public void set(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void set(RectF rect) {
		set(rect.x, rect.y, rect.width, rect.height);
	}

	/**
	 * Computed on each call from the current fields, so it follows any later change; x 10 and
	 * width 5 give 15.
	 */
	public float right() {
		return x + width;
	}

	public float bottom() {
		return y + height;
	}

	/**
	 * The left and top edges are inside, the right and bottom edges are not.
	 */
	public boolean contains(float x, float y) {
		return x >= this.x && x < right() && y >= this.y && y < bottom();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof RectF) {
			RectF rect = (RectF) o;
			return rect.x == x && rect.y == y && rect.width == width && rect.height == height;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Combines the raw float bits of the four fields with the usual 31 multiplier, in the same
		// x, y, width, height order that equals compares.
		int result = Float.floatToIntBits(x);
		result = 31 * result + Float.floatToIntBits(y);
		result = 31 * result + Float.floatToIntBits(width);
		return 31 * result + Float.floatToIntBits(height);
	}
}
