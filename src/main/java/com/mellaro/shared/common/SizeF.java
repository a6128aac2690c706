/*
 * Mutable float width and height pair that can be overwritten from raw values, another SizeF or an
 * integer Size. Equality compares both fields exactly, and any non-SizeF argument, including null,
 * compares unequal.
 */
package com.mellaro.shared.common;

public final class SizeF {
	public float width;
	public float height;
	
	public SizeF() {
		width = 0.0f;
		height = 0.0f;
	}
	
	public SizeF(float width, float height) {
		this.width = width;
		this.height = height;
	}
	
	public void set(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public void set(SizeF size) {
		width = size.width;
		height = size.height;
	}

	public void set(Size size) {
		width = size.width;
		height = size.height;
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof SizeF) {
			SizeF size = (SizeF)o;
			return size.width == width && size.height == height;
		}
		return super.equals(o);
	}
}
