package com.vallerel.common.entity.dragon;

/**
 * Decides which single party currently owns a Gronckle's movement.
 */
public final class GronckleActivityPolicy {
    private GronckleActivityPolicy() {
    }

    public enum Owner {
        /** A mounted rider is in control. */
        RIDER,
        /** A feeding or bonding interaction is in control. */
        TAMING,
        /** Normal autonomous behavior. */
        AUTONOMOUS
    }

    /**
     * A rider outranks taming, and taming outranks autonomous behavior.
     */
    public static Owner owner(final boolean mounted, final boolean feeding, final boolean bonding) {
        if (mounted) {
            return Owner.RIDER;
        }
        return feeding || bonding ? Owner.TAMING : Owner.AUTONOMOUS;
    }

    /**
     * Only AUTONOMOUS permits self-driven movement; a rider or taming blocks it.
     */
    public static boolean permitsAutonomousMovement(final Owner owner) {
        return owner == Owner.AUTONOMOUS;
    }
}
