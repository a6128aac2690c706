/*
 * A mutable integer width and height with value equality, set from two numbers or copied from
 * another Size.
 */
package com.mellaro.shared.common;

public final class Size {
	public int width;
	public int height;

	public Size() {
		width = 0;
		height = 0;
	}

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void set(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void set(Size size) {
		width = size.width;
		height = size.height;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Size) {
			Size size = (Size) o;
			return size.width == width && size.height == height;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Width is weighted by 31, so swapped sizes differ: 2x3 gives 65 while 3x2 gives 95.
		return 31 * width + height;
	}
}
