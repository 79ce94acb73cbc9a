/*
 * Plain int and double constants shared by the game; rabbit, stone and phase states reuse the same
 * small numbers, so compare each only with its own kind.
 */
package com.dorbevex.game.rabbitscombat;

/**
 * States of rabbits, stones and the level, and the fixed speeds in px per tick.
 */
public final class Status {
	public static final int RABBIT_SAFE = 0;
	public static final int RABBIT_CAUGHT = 1;

	// A new stone rests at the anchor in state 0.
	public static final int STONE_HELD = 1;
	public static final int STONE_FLYING = 2;
	public static final int STONE_HIT = 3;
	public static final int STONE_LOST = 4;

	public static final int PHASE_START = 0;
	public static final int PHASE_PLAYING = 1;
	public static final int PHASE_CLEARED = 2;

	public static final double RUN_SPEED = 3;
	public static final double FALL_SPEED = 8;
	public static final double ESCAPE_SPEED = 4;
}
