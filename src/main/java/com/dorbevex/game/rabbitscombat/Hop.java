/*
 * Looks up a jackal type's base hop speed and speed range in two parallel tables; type 3, for
 * example, gives base 2 and range 3.
 */
package com.dorbevex.game.rabbitscombat;

/**
 * How fast a hopping jackal of each type (0 to 5) comes down: a base step plus up to the range.
 */
public final class Hop {
	private static final int[] BASE_SPEED = { 1, 1, 2, 2, 3, 3 };
	private static final int[] SPEED_RANGE = { 1, 2, 2, 3, 3, 4 };

	public static int getBaseSpeed(int type) {
		return BASE_SPEED[type];
	}

	public static int getSpeedRange(int type) {
		return SPEED_RANGE[type];
	}
}
