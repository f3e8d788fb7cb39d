package com.vallerel.common.item;

import java.util.OptionalInt;

/**
 * Pure mechanics for the bolas: charge timing, range, collision inflation, damage, and the
 * entrapment durations - no Minecraft types.
 */
public final class BolasRules {

    /**
     * Holds only constants and static helpers; not instantiable.
     */
    private BolasRules() {}

    /** 1 hour of ticks - effectively unlimited, so holding right-click keeps the charge window open. */
    public static final int USE_DURATION = 72000;
    /** 1.5s of holding before the bolas is charged. */
    public static final int CHARGE_TICKS = 30;

    /** Maximum flight distance in blocks. */
    public static final double MAX_RANGE = 10.0;
    /** Extra margin added to entity hitboxes when checking for hits. */
    public static final double ENTITY_COLLISION_INFLATION = 0.3;

    /** Damage dealt on hit. */
    public static final float DAMAGE = 4.0f;

    /**
     * Durations are in ticks: 100 is 5 seconds, 160 is 8 seconds at 20 ticks per second.
     */
    public static final int PLAYER_ENTRAPMENT_TICKS = 100;
    public static final int WILD_MOB_ENTRAPMENT_TICKS = 160;
    public static final int WILD_DRAGON_ENTRAPMENT_TICKS = 160;

    /**
     * Inclusive: exactly 30 elapsed ticks already counts as charged.
     */
    public static boolean isCharged(int elapsedTicks) {
        return elapsedTicks >= CHARGE_TICKS;
    }

    /**
     * Clamped to 0..MAX_RANGE; a negative distance counts as zero, so remainingRange(-2) is 10 and
     * remainingRange(12) is 0.
     */
    public static double remainingRange(double distanceTraveled) {
        return Math.max(0.0, MAX_RANGE - Math.max(0.0, distanceTraveled));
    }

    public static boolean isOutOfRange(double distanceTraveled) {
        // Reaching exactly MAX_RANGE counts as out of range.
        return distanceTraveled >= MAX_RANGE;
    }

    /** Ticks of entrapment for a target class; empty = never entangled. */
    public static java.util.OptionalInt entrapmentDuration(TargetType targetType) {
        // The switch covers every TargetType, so adding a constant requires choosing its duration
        // here.
        return switch (targetType) {
            case PLAYER -> java.util.OptionalInt.of(PLAYER_ENTRAPMENT_TICKS);
            case WILD_MOB -> java.util.OptionalInt.of(WILD_MOB_ENTRAPMENT_TICKS);
            case DRAGON -> java.util.OptionalInt.of(WILD_DRAGON_ENTRAPMENT_TICKS);
            // tamed mobs and other entities are never entrapped
            case TAMED_MOB, OTHER -> java.util.OptionalInt.empty();
        };
    }

    public enum TargetType {
        DRAGON,
        PLAYER,
        WILD_MOB,
        TAMED_MOB,
        OTHER
    }
}
