/*
 * Holds stage-based permissions and growth arithmetic for dragons, and every method taking a stage
 * rejects null. Riding, saddling, mounted flight, cargo and breeding need BROAD_WING. Combat and
 * ranged attacks need any stage past TINY_TOOTH, and autonomous flight is allowed at every stage.
 * tick advances the per-stage counter and returns a Growth naming the next stage once the duration
 * is reached. normalizeTicks and authoritativeVanillaAge clamp a saved counter and derive an age
 * from it.
 */
package com.vallerel.common.entity.dragon;

import java.util.Objects;

public final class DragonLifeStageRules {
    private DragonLifeStageRules() {
    }

    public static DragonLifeStage naturalSpawnStage() {
        return DragonLifeStage.BROAD_WING;
    }

    public static boolean canRideOrSaddle(DragonLifeStage pStage) {
        return Objects.requireNonNull(pStage, "stage") == DragonLifeStage.BROAD_WING;
    }

    public static boolean canUseMountedFlight(DragonLifeStage pStage) {
        return Objects.requireNonNull(pStage, "stage") == DragonLifeStage.BROAD_WING;
    }

    public static boolean canUseCargo(DragonLifeStage pStage) {
        return Objects.requireNonNull(pStage, "stage") == DragonLifeStage.BROAD_WING;
    }

    public static boolean canBreed(DragonLifeStage pStage) {
        return Objects.requireNonNull(pStage, "stage") == DragonLifeStage.BROAD_WING;
    }

    public static boolean canUseCombat(DragonLifeStage pStage) {
        return Objects.requireNonNull(pStage, "stage") != DragonLifeStage.TINY_TOOTH;
    }

    public static boolean canUseRangedAttack(DragonLifeStage pStage) {
        return canUseCombat(pStage);
    }

    public static boolean canUseAutonomousFlight(DragonLifeStage pStage) {
        Objects.requireNonNull(pStage, "stage");
        return true;
    }

    public static boolean canFly(DragonLifeStage pStage) {
        return canUseAutonomousFlight(pStage);
    }

    /**
     * True only when the target stage is BROAD_WING and the species match.
     */
    public static boolean mayCreateTinyToothFromEgg(
            DragonLifeStage pTargetStage,
            boolean pMatchingSpecies
    ) {
        return Objects.requireNonNull(pTargetStage, "targetStage") == DragonLifeStage.BROAD_WING
                && pMatchingSpecies;
    }

    /**
     * TINY_TOOTH at 23998 returns 23999 in the same stage. At 23999 the count reaches 24000, so it
     * returns SHORT_WING at 0 with changedStage set. BROAD_WING stays put at 0.
     */
    public static Growth tick(DragonLifeStage pStage, int pStageTicks) {
        Objects.requireNonNull(pStage, "stage");
        if (pStageTicks < 0) {
            throw new IllegalArgumentException("Dragon stage ticks cannot be negative");
        }
        if (pStage == DragonLifeStage.BROAD_WING) {
            return new Growth(pStage, 0, false);
        }
        int nextTicks = pStageTicks + 1;
        if (nextTicks < pStage.durationTicks()) {
            return new Growth(pStage, nextTicks, false);
        }
        DragonLifeStage nextStage = pStage == DragonLifeStage.TINY_TOOTH
                ? DragonLifeStage.SHORT_WING
                : DragonLifeStage.BROAD_WING;
        return new Growth(nextStage, 0, true);
    }

    public static int normalizeTicks(DragonLifeStage pStage, int pStageTicks) {
        Objects.requireNonNull(pStage, "stage");
        if (pStage == DragonLifeStage.BROAD_WING) {
            return 0;
        }
        // Keeps the count below the duration. SHORT_WING with 50000 becomes 47999 and advances on
        // its next tick.
        return Math.clamp(pStageTicks, 0, pStage.durationTicks() - 1);
    }

    public static int authoritativeVanillaAge(
            DragonLifeStage pStage,
            int pStageTicks,
            int pLoadedAdultCooldown
    ) {
        Objects.requireNonNull(pStage, "stage");
        // Juveniles get minus the ticks left, so TINY_TOOTH at 4000 gives -20000. The adult keeps
        // its loaded cooldown, floored at 0.
        if (pStage == DragonLifeStage.BROAD_WING) {
            return Math.max(0, pLoadedAdultCooldown);
        }
        int ticks = normalizeTicks(pStage, pStageTicks);
        return -Math.max(1, pStage.durationTicks() - ticks);
    }

    public record Growth(DragonLifeStage stage, int stageTicks, boolean changedStage) {
        public Growth {
            Objects.requireNonNull(stage, "stage");
            if (stageTicks < 0) {
                throw new IllegalArgumentException("Dragon stage ticks cannot be negative");
            }
        }
    }
}
