/*
 * Stores the combatant under one compound key as its UUID, dimension, coordinates and observation
 * tick. read checks the presence and type of each field before using any of them. It returns empty
 * rather than throwing on a missing, mistyped, stale or out-of-range entry.
 */
package com.vallerel.common.entity.boss;

import com.vallerel.common.entity.dragon.perception.DragonMemory;
import com.vallerel.common.entity.dragon.perception.DragonSenseGeometry;
import com.vallerel.common.entity.dragon.perception.DragonSenseProfile;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_2487;

/// Saves and restores the one combatant the Red Death remembers. A saved entry is read back only in
/// the same dimension and while it is still within the memory window at the given game time.
public final class RedDeathEncounterMemory {
    private static final String KEY = "RedDeathRememberedCombatant";

    public record Remembered(UUID id, class_243 position, long observedTick) {
    }

    private RedDeathEncounterMemory() {
    }

    /**
     * Replaces any earlier entry under the same key, so only one combatant is ever kept.
     */
    public static void save(class_2487 pTag, DragonMemory.Actor pActor, String pDimension) {
        var saved = new class_2487();
        saved.method_25927("Id", pActor.id());
        saved.method_10582("Dimension", pDimension);
        saved.method_10549("X", pActor.position().field_1352);
        saved.method_10549("Y", pActor.position().field_1351);
        saved.method_10549("Z", pActor.position().field_1350);
        saved.method_10544("Observed", pActor.observedTick());
        pTag.method_10566(KEY, saved);
    }

    public static Optional<Remembered> read(class_2487 pTag, String pDimension, long pNow) {
        var saved = pTag.method_10562(KEY);
        // Tag type 4 is long, 6 is double.
        if (!saved.method_25928("Id")
                || !pDimension.equals(saved.method_10558("Dimension"))
                || !saved.method_10573("Observed", 4)
                || !saved.method_10573("X", 6) || !saved.method_10573("Y", 6)
                || !saved.method_10573("Z", 6)) {
            return Optional.empty();
        }
        var observed = saved.method_10537("Observed");
        var position = new class_243(saved.method_10574("X"),
                saved.method_10574("Y"), saved.method_10574("Z"));
        // Rejects a negative tick and a pNow earlier than the observation (for example observed
        // 1000 at now 900). It also rejects an age above the Red Death's location memory,
        // non-finite coordinates, and an X or Z beyond 30,000,000 in magnitude; Y has no bound.
        if (observed < 0L || pNow < observed
                || pNow - observed > DragonSenseProfile.RED_DEATH.locationMemoryTicks()
                || !DragonSenseGeometry.finite(position)
                || Math.abs(position.field_1352) > 30_000_000.0D
                || Math.abs(position.field_1350) > 30_000_000.0D) {
            return Optional.empty();
        }
        return Optional.of(new Remembered(saved.method_25926("Id"), position, observed));
    }
}
