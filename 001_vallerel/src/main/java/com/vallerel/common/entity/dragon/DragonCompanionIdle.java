/*
 * Counts ticks during which a tame dragon's player owner stays near one anchor point under the
 * same non-SIT command, reporting readiness after a full minute. observe resets when the dragon or
 * owner fails its checks and otherwise feeds tick, which keeps the owner, command, anchor and
 * count as shared state between calls.
 */
package com.vallerel.common.entity.dragon;

import java.util.UUID;

import net.minecraft.class_1321;
import net.minecraft.class_1657;

/** Tracks how long a tame dragon's owner has stayed in place under the same command. */
public final class DragonCompanionIdle {
	/**
	 * 1200 ticks, one minute at 20 ticks per second.
	 */
	private static final int REQUIRED_IDLE_TICKS = 20 * 60;
	/**
	 * 0.0004 is 0.02 blocks squared.
	 */
	private static final double ACTIVITY_MOVEMENT_EPSILON_SQUARED = 0.0004D;

	private UUID owner;
	private DragonCommand command;
	private FlightVector activityPosition;
	private int idleTicks;

	public void observe(class_1321 pDragon, DragonCommand pCommand) {
		if (!pDragon.method_6181() || pDragon.method_5782()
			|| !(pDragon.method_35057() instanceof class_1657 player)
			|| !player.method_5805() || player.method_7325()) {
			reset();
			return;
		}
		tick(pCommand, player.method_5667(), new FlightVector(player.method_23317(), player.method_23318(), player.method_23321()), false);
	}

	boolean tick(DragonCommand pCommand, UUID pOwner, FlightVector pOwnerPosition, boolean pDragonActive) {
		if (pOwner == null || pOwnerPosition == null || pCommand == DragonCommand.SIT) {
			reset();
			return false;
		}
		// The anchor stays where counting started, so slow drift that adds up past 0.02 blocks
		// from it restarts the count, as does a new owner or command.
		if (!pOwner.equals(owner) || pCommand != command || activityPosition == null
			|| pOwnerPosition.subtract(activityPosition).lengthSquared() > ACTIVITY_MOVEMENT_EPSILON_SQUARED) {
			owner = pOwner;
			command = pCommand;
			activityPosition = pOwnerPosition;
			idleTicks = 0;
		} else {
			// Capped at the requirement, so the counter stops growing once ready.
			idleTicks = Math.min(REQUIRED_IDLE_TICKS, idleTicks + 1);
		}
		return ready();
	}

	public boolean ready() {
		return idleTicks >= REQUIRED_IDLE_TICKS;
	}

	private void reset() {
		owner = null;
		command = null;
		activityPosition = null;
		idleTicks = 0;
	}
}
