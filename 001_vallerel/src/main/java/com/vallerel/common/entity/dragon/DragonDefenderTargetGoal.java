/*
 * A target goal lets a class_1439 defender attack a class_1308 threat passed in through observe.
 * observe sets the threat and an expiry 100 world ticks ahead. Start targets the threat.
 * Continuing re-validates and extends the expiry. Stop clears the target only if it is still the
 * threat, and always forgets the threat.
 */
package com.vallerel.common.entity.dragon;

import java.util.EnumSet;

import net.minecraft.class_1308;
import net.minecraft.class_1352;
import net.minecraft.class_1439;

/**
 * Lets a defender target an observed threat; the observation lapses after 100 ticks unless the threat stays
 * in sight while targeted.
 */
final class DragonDefenderTargetGoal extends class_1352 {
    private final class_1439 defender;
    private class_1308 threat;
    private long observedUntil;

    DragonDefenderTargetGoal(class_1439 defender) {
        this.defender = defender;
        method_6265(EnumSet.of(class_1352.class_4134.field_18408));
    }

    void observe(class_1308 newThreat) {
        // A live threat the defender is already targeting is not replaced by a different one.
        // Observing the same threat again just refreshes its window.
        if (threat != null && threat.method_5805() && defender.method_5968() == threat && threat != newThreat) return;
        threat = newThreat;
        observedUntil = defender.method_37908().method_8510() + 100L;
    }

    @Override
    public boolean method_6264() {
        // The goal can start only when the defender has no target or already targets this threat,
        // so it never overrides another target.
        return valid() && (defender.method_5968() == null || defender.method_5968() == threat);
    }

    @Override
    public boolean method_6266() {
        if (valid() && defender.method_5968() == threat && defender.method_6057(threat))
            observedUntil = defender.method_37908().method_8510() + 100L;
        return valid() && defender.method_5968() == threat;
    }

    private boolean valid() {
        return threat != null
                && threat.method_5805()
                && threat.method_37908() == defender.method_37908()
                && defender.method_5805()
                && !defender.method_5987()
                && !defender.method_5722(threat)
                && defender.method_18395(threat)
                && defender.method_5858(threat) <= 1600.0D
                && (!BdaDragonTargeting.isTamedOrOwned(threat) || DragonFearSystem.threatensDefenders(threat))
                && defender.method_37908().method_8510() <= observedUntil;
    }

    @Override public void method_6269() { defender.method_5980(threat); }

    @Override
    public void method_6270() {
        // The target is cleared only when it is still this threat, so a target set by other code
        // stays.
        if (defender.method_5968() == threat) defender.method_5980(null);
        threat = null;
    }
}
