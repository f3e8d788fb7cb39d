/*
 * Tracks a bola restraint. begin marks the dragon restrained and remembers the thrower, but only
 * when neither a restraint nor a grace period is active. tick lowers grace by one per call and, on
 * the first call without a bola constraint, ends the restraint, starts a 200-tick grace and
 * returns the thrower once. load clamps the stored grace to the range 0 to 200.
 */
package com.vallerel.common.entity.dragon;

import java.util.UUID;

import net.minecraft.class_2487;

import org.jetbrains.annotations.Nullable;

public final class DragonBolaRecovery {
    public static final int GRACE_TICKS = 200;

    private boolean restrained;
    private int graceTicks;
    @Nullable private UUID thrower;

    public boolean canRestrain() { return !restrained && graceTicks == 0; }
    public boolean begin(@Nullable UUID throwerId) {
        if (!canRestrain()) return false;
        restrained = true;
        thrower = throwerId;
        return true;
    }

    /** Advances recovery state; returns the thrower once the restraint ends, otherwise null. */
    @Nullable
    public UUID tick(boolean hasBolaConstraint) {
        // Grace counts down before the release check, so a release starts the full 200 ticks on
        // that call. A null return also comes from a restraint begun without a thrower.
        if (graceTicks > 0) graceTicks--;
        if (!restrained || hasBolaConstraint) return null;
        restrained = false;
        graceTicks = GRACE_TICKS;
        UUID releasedThrower = thrower;
        thrower = null;
        return releasedThrower;
    }

    public int graceTicks() { return graceTicks; }

    public void save(class_2487 tag) {
        tag.method_10556("BdaBolaRecoveryPending", restrained);
        tag.method_10569("BdaBolaGraceTicks", graceTicks);
        if (thrower != null) tag.method_25927("BdaBolaThrower", thrower);
        else tag.method_10551("BdaBolaThrower");
    }
    public void load(class_2487 tag) {
        restrained = tag.method_10577("BdaBolaRecoveryPending");
        graceTicks = Math.clamp(tag.method_10550("BdaBolaGraceTicks"), 0, GRACE_TICKS);
        thrower = tag.method_25928("BdaBolaThrower") ? tag.method_25926("BdaBolaThrower") : null;
    }
}
