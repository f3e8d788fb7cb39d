package com.vallerel.common.entity.dragon;

import java.util.UUID;

/**
 * Invitation lease. One player may hold the invitation at a time, and the
 * lease expires unless it is renewed.
 */
public final class NaturalTamingInvitation {
    public static final double RANGE = 8D;
    public static final int REFRESH_TICKS = 4;
    /**
     * 12 ticks, so missing two refreshes in a row still keeps the lease.
     */
    public static final int LEASE_TICKS = REFRESH_TICKS * 3;
    public static final int APPROACH_TIMEOUT_TICKS = 240;
    public static final int CONTACT_SETTLE_TICKS = LEASE_TICKS;

    private UUID player;
    private long expires;

    public boolean renew(UUID candidate, long gameTime) {
        // A different player may take over only after the current lease has expired. The holder
        // can renew at any time.
        if (candidate == null || player != null && !player.equals(candidate) && gameTime < expires) {
            return false;
        }
        player = candidate;
        expires = gameTime + LEASE_TICKS;
        return true;
    }

    public boolean heldBy(UUID candidate, long gameTime) {
        return player != null && player.equals(candidate) && gameTime < expires;
    }

    public void release(UUID candidate) {
        if (player != null && player.equals(candidate)) {
            clear();
        }
    }

    public void clear() {
        player = null;
        expires = 0L;
    }

    /** Bonding lasts one lease plus the settled contact time. */
    public static int bondingDurationTicks(int settledContactTicks) {
        return LEASE_TICKS + settledContactTicks;
    }

    /** Smoothstep ramp from 0 to 1 over one lease length. */
    public static float contactBlend(double elapsedExactTicks) {
        if (!Double.isFinite(elapsedExactTicks)) {
            return 0F;
        }
        // 6 ticks gives t = 0.5 and a blend of 0.5.
        double t = Math.clamp(elapsedExactTicks / LEASE_TICKS, 0D, 1D);
        return (float) (t * t * (3D - 2D * t));
    }

    /** Inclusive check of a squared distance against RANGE. */
    public static boolean withinRange(double distanceSquared) {
        return Double.isFinite(distanceSquared) && distanceSquared >= 0D && distanceSquared <= RANGE * RANGE;
    }
}
