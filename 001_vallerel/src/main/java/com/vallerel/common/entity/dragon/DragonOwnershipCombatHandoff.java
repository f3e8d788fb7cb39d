/*
 * Holds the target UUIDs the dragon may not newly attack after an ownership change, plus a
 * returning flag while it is still in the air. While returning, canAcquire refuses every target
 * and records it. tick ends the return once the dragon is settled and drops ids the predicate no
 * longer remembers. defend unblocks one target. Only the flag survives save and load.
 */
package com.vallerel.common.entity.dragon;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_2487;

/**
 * Defers new hostility after an ownership change until the dragon has landed.
 */
final class DragonOwnershipCombatHandoff {
    private final Set<UUID> deferred = new HashSet<>();
    private boolean returning;

    void begin(UUID formerTarget, boolean airborne) {
        this.deferred.clear();
        if (formerTarget != null) {
            this.deferred.add(formerTarget);
        }
        this.returning = airborne;
    }

    boolean canAcquire(UUID target) {
        if (this.returning) {
            // Targets seen in flight stay blocked after landing until pruned by tick or cleared by
            // defend.
            this.deferred.add(target);
            return false;
        }
        return !this.deferred.contains(target);
    }

    void tick(boolean settled, Predicate<UUID> stillRemembered) {
        if (!this.returning || settled) {
            this.returning = false;
            this.deferred.removeIf(id -> !stillRemembered.test(id));
        }
    }

    void defend(UUID target) {
        this.returning = false;
        this.deferred.remove(target);
    }

    void save(class_2487 tag) {
        if (this.returning) {
            tag.method_10556("DragonOwnershipLandingPending", true);
        } else {
            tag.method_10551("DragonOwnershipLandingPending");
        }
    }

    void load(class_2487 tag) {
        // The deferred set is not stored, so after loading nothing is blocked except through a
        // restored returning flag.
        this.deferred.clear();
        this.returning = tag.method_10577("DragonOwnershipLandingPending");
    }
}
