/*
 * Throttles client requests per instance, with time measured in server ticks. Each tryAcquire
 * method asks canAcquire whether its cooldown has passed since the last accepted tick, and records
 * the tick only on acceptance. A refused call therefore never extends the wait. Recall requests
 * are tracked per dragon in a map that is pruned on each call. Plasma charge and boost remember
 * the last state they forwarded, so only on/off changes get through, plus periodic keepalives for
 * a held boost. Every method that reads or writes state is synchronized on the instance, so
 * concurrent callers cannot interleave updates.
 */
package com.vallerel.common.server.dragon;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class DragonProfileRequestLimiter {

    /**
     * All cooldowns are counted in server ticks.
     */
    static final long PROFILE_COOLDOWN_TICKS = 5L;
    static final long ROSTER_COOLDOWN_TICKS = 20L;
    static final long RECALL_COOLDOWN_TICKS = 20L;
    static final long MAP_COOLDOWN_TICKS = 20L;
    static final long COMMAND_COOLDOWN_TICKS = 2L;
    static final long MENU_COOLDOWN_TICKS = 5L;
    static final long MOUNTED_ACTION_COOLDOWN_TICKS = 2L;
    static final long BOOST_KEEPALIVE_COOLDOWN_TICKS = 5L;

    /**
     * Long.MIN_VALUE means nothing has been accepted yet, and canAcquire always accepts it.
     */
    private long lastProfileRequestTick = Long.MIN_VALUE;
    private long lastRosterRequestTick = Long.MIN_VALUE;
    private long lastRosterMoveTick = Long.MIN_VALUE;
    /**
     * Set by queueRosterAcknowledgement and cleared only when pollRosterAcknowledgement releases
     * it, so several queue calls before a poll collapse into one acknowledgement.
     */
    private boolean rosterAcknowledgementPending;
    /**
     * Maps dragon id to the tick its recall was accepted. It is capped at 64 live entries in
     * tryAcquireRecall.
     */
    private final Map<UUID, Long> lastRecallRequestTicks = new HashMap<>();
    private long lastMapRequestTick = Long.MIN_VALUE;
    private long lastCommandRequestTick = Long.MIN_VALUE;
    private long lastMenuRequestTick = Long.MIN_VALUE;
    private long lastTakeoffRequestTick = Long.MIN_VALUE;
    private long lastBarrelRollRequestTick = Long.MIN_VALUE;
    private long lastBiteRequestTick = Long.MIN_VALUE;
    private long lastPlasmaRequestTick = Long.MIN_VALUE;
    private long lastSecondaryRangedRequestTick = Long.MIN_VALUE;
    private long lastPlasmaChargeStartTick = Long.MIN_VALUE;
    private long lastBoostStartTick = Long.MIN_VALUE;
    private long lastBoostForwardTick = Long.MIN_VALUE;

    /**
     * While these flags are false, the first boost or non-continuous plasma call forwards
     * unconditionally and seeds the remembered state.
     */
    private boolean boostStateInitialized;
    private boolean boostRequested;
    private boolean plasmaChargeStateInitialized;
    private boolean plasmaChargeRequested;

    synchronized boolean tryAcquireProfile(long pServerTick) {
        if (!canAcquire(lastProfileRequestTick, pServerTick, PROFILE_COOLDOWN_TICKS)) {
            return false;
        }
        lastProfileRequestTick = pServerTick;
        return true;
    }

    synchronized boolean tryAcquireRoster(long pServerTick) {
        if (!canAcquire(lastRosterRequestTick, pServerTick, ROSTER_COOLDOWN_TICKS)) {
            return false;
        }
        lastRosterRequestTick = pServerTick;
        return true;
    }

    synchronized void queueRosterAcknowledgement() {
        rosterAcknowledgementPending = true;
    }

    /**
     * Releases a queued acknowledgement no more than once per COMMAND_COOLDOWN_TICKS. Example: the
     * last release was at tick 9 and a new one is queued at tick 10. The poll at 10 returns false
     * (10-9 < 2), and the poll at 11 returns true.
     */
    synchronized boolean pollRosterAcknowledgement(long tick) {
        if (rosterAcknowledgementPending && canAcquire(lastRosterMoveTick, tick, COMMAND_COOLDOWN_TICKS)) {
            rosterAcknowledgementPending = false;
            lastRosterMoveTick = tick;
            return true;
        }
        return false;
    }

    synchronized boolean tryAcquireRecall(UUID pDragonId, long pServerTick) {
        // First drops every entry whose cooldown has ended or whose tick lies after the current
        // one. Example: dragon A is accepted at 100 and refused at 110. At 120 its entry is
        // pruned, so A is accepted again.
        lastRecallRequestTicks.entrySet().removeIf(
                entry -> canAcquire(entry.getValue(), pServerTick, RECALL_COOLDOWN_TICKS)
        );
        // A request is refused while this dragon is still cooling down, or while 64 other dragons
        // are.
        if (lastRecallRequestTicks.containsKey(pDragonId) || lastRecallRequestTicks.size() >= 64) {
            return false;
        }
        lastRecallRequestTicks.put(pDragonId, pServerTick);
        return true;
    }

    synchronized boolean tryAcquireMap(long pServerTick) {
        if (!canAcquire(lastMapRequestTick, pServerTick, MAP_COOLDOWN_TICKS)) {
            return false;
        }
        lastMapRequestTick = pServerTick;
        return true;
    }

    synchronized boolean tryAcquireCommand(long pServerTick) {
        if (!canAcquire(lastCommandRequestTick, pServerTick, COMMAND_COOLDOWN_TICKS)) {
            return false;
        }
        lastCommandRequestTick = pServerTick;
        return true;
    }

    synchronized boolean tryAcquireMenu(long pServerTick) {
        if (!canAcquire(lastMenuRequestTick, pServerTick, MENU_COOLDOWN_TICKS)) {
            return false;
        }
        lastMenuRequestTick = pServerTick;
        return true;
    }

    synchronized boolean tryAcquireTakeoff(long pServerTick) {
        if (!canAcquire(lastTakeoffRequestTick, pServerTick, MOUNTED_ACTION_COOLDOWN_TICKS)) {
            return false;
        }
        lastTakeoffRequestTick = pServerTick;
        return true;
    }

    synchronized boolean tryAcquireBarrelRoll(long pServerTick) {
        if (!canAcquire(lastBarrelRollRequestTick, pServerTick, MOUNTED_ACTION_COOLDOWN_TICKS)) {
            return false;
        }
        lastBarrelRollRequestTick = pServerTick;
        return true;
    }

    synchronized boolean tryAcquireBite(long pServerTick) {
        if (!canAcquire(lastBiteRequestTick, pServerTick, MOUNTED_ACTION_COOLDOWN_TICKS)) {
            return false;
        }
        lastBiteRequestTick = pServerTick;
        return true;
    }

    synchronized boolean tryAcquirePlasma(long pServerTick) {
        if (!canAcquire(lastPlasmaRequestTick, pServerTick, MOUNTED_ACTION_COOLDOWN_TICKS)) {
            return false;
        }
        lastPlasmaRequestTick = pServerTick;
        return true;
    }

    synchronized boolean tryAcquireSecondaryRanged(long pServerTick) {
        if (!canAcquire(lastSecondaryRangedRequestTick, pServerTick, MOUNTED_ACTION_COOLDOWN_TICKS)) {
            return false;
        }
        lastSecondaryRangedRequestTick = pServerTick;
        return true;
    }

    synchronized boolean shouldForwardPlasmaCharge(boolean pCharging, long pServerTick) {
        return shouldForwardPlasmaCharge(pCharging, pServerTick, false);
    }

    /**
     * In continuous mode, a stop is always forwarded. A start is forwarded when state was never
     * seeded, when no charge is outstanding, or at least 4 ticks after the last forward. A held
     * charge therefore re-sends every 4 ticks.
     */
    synchronized boolean shouldForwardPlasmaCharge(
            boolean pCharging,
            long pServerTick,
            boolean pContinuous
    ) {
        if (pContinuous) {
            if (!pCharging) {
                plasmaChargeRequested = false;
                return true;
            }
            if (!plasmaChargeStateInitialized
                    || !plasmaChargeRequested
                    || canAcquire(
                            lastPlasmaChargeStartTick,
                            pServerTick,
                            4L
                    )) {
                plasmaChargeStateInitialized = true;
                plasmaChargeRequested = true;
                lastPlasmaChargeStartTick = pServerTick;
                return true;
            }
            return false;
        }

        // In edge mode, only real changes pass. A stop is forwarded only if a charge is
        // outstanding. A start is forwarded only if none is outstanding and 2 ticks have passed
        // since the last start. Example: start at 10, stop at 11, start at 11 refused, start at 12
        // forwarded.
        if (!plasmaChargeStateInitialized) {
            plasmaChargeStateInitialized = true;
            plasmaChargeRequested = pCharging;
            if (pCharging) {
                lastPlasmaChargeStartTick = pServerTick;
            }
            return true;
        }
        if (!pCharging) {
            if (!plasmaChargeRequested) {
                return false;
            }
            plasmaChargeRequested = false;
            return true;
        }
        if (!plasmaChargeRequested
                && canAcquire(lastPlasmaChargeStartTick, pServerTick, MOUNTED_ACTION_COOLDOWN_TICKS)) {
            plasmaChargeRequested = true;
            lastPlasmaChargeStartTick = pServerTick;
            return true;
        }
        return false;
    }

    /**
     * Forwards the first call, then on/off changes, then keepalives while the boost is held.
     * Example: start at 100. Held calls at 101 to 104 are dropped and the call at 105 is
     * forwarded. A release is forwarded once and repeated releases are dropped. A restart needs 2
     * ticks since the previous start.
     */
    synchronized boolean shouldForwardBoost(boolean pRequested, long pServerTick) {
        if (!boostStateInitialized) {
            boostStateInitialized = true;
            boostRequested = pRequested;
            lastBoostForwardTick = pServerTick;
            if (pRequested) {
                lastBoostStartTick = pServerTick;
            }
            return true;
        }
        if (!pRequested) {
            if (!boostRequested) {
                return false;
            }
            boostRequested = false;
            lastBoostForwardTick = pServerTick;
            return true;
        }
        if (!boostRequested) {
            if (!canAcquire(lastBoostStartTick, pServerTick, MOUNTED_ACTION_COOLDOWN_TICKS)) {
                return false;
            }
            boostRequested = true;
            lastBoostStartTick = pServerTick;
            lastBoostForwardTick = pServerTick;
            return true;
        }
        if (!canAcquire(
                lastBoostForwardTick,
                pServerTick,
                BOOST_KEEPALIVE_COOLDOWN_TICKS
        )) {
            return false;
        }
        lastBoostForwardTick = pServerTick;
        return true;
    }

    /**
     * Accepts when nothing was recorded, when the tick is earlier than the recorded one, or when
     * the elapsed ticks reach the cooldown. Example with last 10 and cooldown 5: tick 14 is
     * refused, tick 15 is accepted, and tick 3 is accepted.
     */
    private static boolean canAcquire(
            long pLastAcceptedTick,
            long pServerTick,
            long pCooldownTicks
    ) {
        return pLastAcceptedTick == Long.MIN_VALUE
                || pServerTick < pLastAcceptedTick
                || pServerTick - pLastAcceptedTick >= pCooldownTicks;
    }
}
