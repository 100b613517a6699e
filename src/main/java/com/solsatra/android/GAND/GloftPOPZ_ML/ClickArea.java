/*
 * Holds a rectangle with a kind tag and a priority, which defaults to 0 when not given, and tests
 * whether a point falls inside it.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

class ClickArea {
	public int x, y, width, height;
	public int kind;
	public int priority;

	ClickArea(int x, int y, int w, int h, int kind) {
		this.x = x;
		this.y = y;
		this.height = h;
		this.width = w;
		this.kind = kind;
		this.priority = 0;
	}

	ClickArea(int x, int y, int w, int h, int kind, int priority) {
		this.x = x;
		this.y = y;
		this.height = h;
		this.width = w;
		this.kind = kind;
		this.priority = priority;
	}

	public boolean contains(int x, int y) {
		// Bounds are strict, so edges miss: with x=0 and width=10, points 1 through 9 hit, but 0
		// and 10 do not.
		return (x > this.x && x < this.x + width && y > this.y && y < this.y + height);
	}

}
