/*
 * Base of jackals and stones: a bitmap, a position kept in doubles so it can hold fractions, and
 * an int state that starts at 0; every field has a plain getter and setter.
 */
package com.dorbevex.game.rabbitscombat;

import android.graphics.Bitmap;

/**
 * What moves on the field: its frame, position and state.
 */
public abstract class Sprite {
	private Bitmap bitmap;
	private double x;
	private double y;
	private int state;

	protected Sprite(Bitmap bitmap, double x, double y) {
		this.bitmap = bitmap;
		this.x = x;
		this.y = y;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
