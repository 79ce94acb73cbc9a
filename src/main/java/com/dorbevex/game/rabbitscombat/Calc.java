/*
 * Static double arithmetic; divide follows IEEE rules, so a zero divisor gives infinity or NaN
 * instead of throwing.
 */
package com.dorbevex.game.rabbitscombat;

/**
 * Plain double arithmetic for the game's geometry.
 */
public final class Calc {
	public static double add(double a, double b) {
		return a + b;
	}

	public static double subtract(double a, double b) {
		return a - b;
	}

	public static double multiply(double a, double b) {
		return a * b;
	}

	public static double divide(double a, double b) {
		return a / b;
	}
}
