package com.vallerel.common.client.dragon;

/** Decides how mounted attack key input is routed. */
public final class MountedDragonAttackInputRules {
    private MountedDragonAttackInputRules() {
    }

    /**
     * A held attack when the dragon owns riding input. Otherwise an observed attack fires at once,
     * else vanilla handling applies.
     */
    public static PrimaryMode primaryMode(boolean dragonOwnsRidingInput, boolean attackObserved) {
        if (dragonOwnsRidingInput) return PrimaryMode.HELD;
        return attackObserved ? PrimaryMode.INSTANT : PrimaryMode.VANILLA;
    }

    public static RangedKeyMode rangedKeyMode(boolean dragonOwnsRidingInput, boolean secondaryKeyObserved) {
        // The secondary binding takes precedence when both are pressed.
        if (secondaryKeyObserved) return RangedKeyMode.SECONDARY;
        // With no secondary key, the primary key triggers ranged only when the dragon does not own
        // riding input.
        return dragonOwnsRidingInput ? RangedKeyMode.NONE : RangedKeyMode.PRIMARY;
    }

    public enum PrimaryMode { VANILLA, HELD, INSTANT }
    public enum RangedKeyMode { NONE, PRIMARY, SECONDARY }
}
