/*
 * A mutable rabbit record whose state, bitmap and integer x each have a getter and setter; unlike
 * Sprite it has no y and keeps x as an int.
 */
package com.dorbevex.game.rabbitscombat;

import android.graphics.Bitmap;

/**
 * A rabbit in the row that the jackals come for.
 */
public class Target {
	private int state;
	private Bitmap bitmap;
	private int x;

	public Target(int state, Bitmap bitmap, int x) {
		this.state = state;
		this.bitmap = bitmap;
		this.x = x;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}
}
