/*
 * A mutable float x/y pair, the float counterpart of Point, reassigned in place by set.
 */
package com.mellaro.shared.common;

public final class PointF {
	public float x;
	public float y;

	public PointF() {
	}

	public PointF(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
