/*
 * A mutable pair of integer coordinates that set reassigns in place.
 */
package com.mellaro.shared.common;

public final class Point {
	public int x;
	public int y;

	public Point() {
	}

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void set(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
