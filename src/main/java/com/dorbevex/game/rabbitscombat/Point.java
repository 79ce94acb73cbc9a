/*
 * An integer x, y pair set once in the constructor; only x has a getter.
 */
package com.dorbevex.game.rabbitscombat;

public class Point {
	private int x;
	private int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}
}
