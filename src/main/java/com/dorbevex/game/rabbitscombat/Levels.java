/*
 * A shared static list that stays null until filled, so readers such as RabbitsWarrior.save check
 * it first.
 */
package com.dorbevex.game.rabbitscombat;

import java.util.ArrayList;

/**
 * One entry a level: the types (0 to 5) of the jackals that enter in it, filled by
 * GameView.setScreenSize.
 */
public final class Levels {
	public static ArrayList<int[]> list;
}
