/*
 * Maps the elapsed fraction of a move's time to the fraction of its path covered; any type gives
 * the fraction back unchanged, so movement is linear in time.
 */
package com.branevia.wiflicontrol;

/**
 * Easing of a move: how far along its path a sprite is after a fraction of the move's time.
 */
public class Movement {
	/**
	 * The eased fraction of the move for the elapsed fraction of its time. Type 0, the only one,
	 * is a move at constant speed, so the position follows the time.
	 */
	public static float getPosition(float fraction, int type) {
		return fraction;
	}
}
