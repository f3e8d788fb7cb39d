/*
 * Holds pure decision rules and tuning constants for which mobs flee a dragon, and how far and how
 * fast they run. Sheep get a wider radius, a longer escape and a higher speed.
 */
package com.vallerel.common.entity.dragon;

public final class DragonFearRules {

	public static final int FEAR_PULSE_INTERVAL_TICKS = 10;
	public static final double GENERAL_FEAR_RADIUS = 14.0;
	public static final double SHEEP_FEAR_RADIUS = 22.0;
	public static final double GENERAL_FLEE_SPEED = 1.25;
	public static final double SHEEP_FLEE_SPEED = 1.65;
	public static final int GENERAL_ESCAPE_DISTANCE = 10;
	public static final int SHEEP_ESCAPE_DISTANCE = 15;
	public static final int ESCAPE_VERTICAL_DISTANCE = 5;

	private DragonFearRules() {}

	/**
	 * Defenders never get fear context. For an owned threat, only the mob it targets does, so
	 * owned true with candidate false gives false.
	 */
	public static boolean hasFearContext(boolean defender, boolean threatOwned, boolean threateningCandidate) {
		return !defender && (!threatOwned || threateningCandidate);
	}

	public static double fearRadius(boolean sheep) {
		return sheep ? SHEEP_FEAR_RADIUS : GENERAL_FEAR_RADIUS;
	}

	public static double fleeSpeed(boolean sheep) {
		return sheep ? SHEEP_FLEE_SPEED : GENERAL_FLEE_SPEED;
	}

	public static int escapeDistance(boolean sheep) {
		return sheep ? SHEEP_ESCAPE_DISTANCE : GENERAL_ESCAPE_DISTANCE;
	}

	public static boolean shouldFlee(boolean alive, boolean hostile, boolean dragon, boolean allied,
			boolean noAi, double distance, boolean sheep) {
		// NaN, infinite or negative distances throw instead of returning false. The radius is
		// inclusive, so a sheep at distance 20 flees while another mob at 20 does not.
		if (!Double.isFinite(distance) || distance < 0.0) {
			throw new IllegalArgumentException("Dragon fear distance must be finite and non-negative");
		}
		return alive && !hostile && !dragon && !allied && !noAi && distance <= fearRadius(sheep);
	}
}
