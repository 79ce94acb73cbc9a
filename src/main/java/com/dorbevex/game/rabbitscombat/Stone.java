/*
 * Adds to Sprite a speed fixed at construction and a pull angle that stays 0.0 until setAngle is
 * called.
 */
package com.dorbevex.game.rabbitscombat;

import android.graphics.Bitmap;

/**
 * A stone of the slingshot: its centre, state, pull angle and flying speed in px per tick.
 */
public class Stone extends Sprite {
	private float speed;
	private double angle;

	public Stone(Bitmap bitmap, double x, double y, float speed) {
		super(bitmap, x, y);
		this.speed = speed;
	}

	public float getSpeed() {
		return speed;
	}

	public double getAngle() {
		return angle;
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}
}
