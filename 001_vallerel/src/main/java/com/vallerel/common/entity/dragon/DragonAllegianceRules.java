/*
 * Decides whether another dragon counts as an ally: both must be tamed, and the three-argument
 * overload treats the allegiance setting as enabled.
 */
package com.vallerel.common.entity.dragon;

/**
 * Tamed dragons are allied with other tamed dragons while protection is enabled.
 */
public final class DragonAllegianceRules {
    private DragonAllegianceRules() {
    }

    public static boolean areTamedDragonsAllied(
            final boolean selfIsTamed,
            final boolean otherIsDragon,
            final boolean otherIsTamed
    ) {
        return areTamedDragonsAllied(selfIsTamed, otherIsDragon, otherIsTamed, true);
    }

    public static boolean areTamedDragonsAllied(
            final boolean selfIsTamed,
            final boolean otherIsDragon,
            final boolean otherIsTamed,
            final boolean dragonAllegianceEnabled
    ) {
        // Every flag must be true, so a disabled setting, an untamed self, a non-dragon or an
        // untamed dragon always yields false.
        return dragonAllegianceEnabled && selfIsTamed && otherIsDragon && otherIsTamed;
    }
}
