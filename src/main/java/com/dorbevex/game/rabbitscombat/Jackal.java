/*
 * Extends Sprite with a jackal's target rabbit, type, accumulated time, start delay and tumble
 * angle; addTime and rotate are the only mutators besides the setters.
 */
package com.dorbevex.game.rabbitscombat;

import android.graphics.Bitmap;

/**
 * A jackal. It waits just off the left edge at the given height until its delay has passed;
 * GameView then moves it through its states (0 waiting, 1 hopping, 2 hit and falling, 3 running,
 * 4 gone, 5 carrying a rabbit away). Past the target's x it starts to hop down.
 */
public class Jackal extends Sprite {
	private static final float ROTATION_STEP = 20;

	private Point target;
	private int type;
	private int time;
	private int delay;
	private float rotation;

	public Jackal(Bitmap bitmap, int top, Point target, int type) {
		// x is minus the bitmap width, so the sprite starts wholly off the left edge.
		super(bitmap, -bitmap.getWidth(), top);
		this.target = target;
		this.type = type;
	}

	public Point getTarget() {
		return target;
	}

	public int getType() {
		return type;
	}

	public int getTime() {
		return time;
	}

	public void addTime(int ms) {
		time += ms;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	/**
	 * Turns a falling jackal a step further; the angle is in degrees.
	 */
	public void rotate() {
		// Adds 20 degrees and wraps: from 340 the angle goes to 0, so a full turn takes 18 calls.
		rotation = (rotation + ROTATION_STEP) % 360;
	}

	public float getRotation() {
		return rotation;
	}
}
